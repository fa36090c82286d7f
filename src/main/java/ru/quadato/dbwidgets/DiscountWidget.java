/*
 * Button that shows a discount's description and lets the user pick one from a single-choice
 * dialog listing the discounts returned by Discount.getAll. A click builds the list and preselects
 * the row equal to the current value. A row tap goes through the selection handler, which stores
 * the value, notifies the listener and closes the dialog. When the widget is bound to an object
 * field by reflection, each stored value is also written back to that field.
 */
package ru.quadato.dbwidgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;
import ru.quadato.dbobjects.Discount;

public class DiscountWidget extends Button implements View.OnClickListener, DrariLixWidget {

	/**
	 * Rebuilt on every click; the selection handler reads the chosen item from it, so it is always
	 * the adapter of the dialog opened last.
	 */
	private ArrayAdapter<Discount>	Adapter;
	private Discount				discount		= null;
	private OnSelectedListener		SelectListener	= null;
	private Object					BindObject		= null;										// Object to bind object
	private Field					BindField		= null;										// Field to bind object

	public DiscountWidget(Context context) {
		super(context);
		Init();
	}

	public DiscountWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public DiscountWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	void Init() {
		setOnClickListener(this);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.widget);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	/**
	 * The target is stored before set is called, so the value read from the field passes through
	 * set and is written back into that same field.
	 */
	@Override
	public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
		BindObject = obj;
		BindField = field;
		set(field.get(obj));
	}

	@Override
	public Discount get() {
		return discount;
	}

	@Override
	public void set(Object value) {
		// The cast is unchecked; a value of another type throws ClassCastException before anything
		// is stored.
		discount = (Discount) value;
		// Errors from writing the bound field are ignored, and the text below is updated either
		// way.
		if (BindObject != null) try {
			BindField.set(BindObject, value);
		} catch (Exception e) {
		}
		if (value == null)
			setText("");
		else
			setText(discount.Descr);
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener callback) {
		SelectListener = callback;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener callback) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The value is stored before the listener runs, so get() in the listener already returns the
	 * tapped discount.
	 */
	private DialogInterface.OnClickListener	OnDiscountSelected	= new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														set(Adapter.getItem(which));
														if (SelectListener != null) SelectListener.onSelected(DiscountWidget.this);
														dialog.dismiss();
													}
												};

	@Override
	public void setHint(String str) {
		super.setHint(str);
	}

	@Override
	public void onClick(View v) {
		AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
		Adapter = new ArrayAdapter<Discount>(getContext(), android.R.layout.select_dialog_singlechoice, Discount.getAll());

		// Stays -1 when the current value is null or equals no item, so the dialog opens with no
		// row checked.
		int sel = -1;

		for (int i = 0; i < Adapter.getCount(); i++)
			if (Adapter.getItem(i).equals(discount)) {
				sel = i;
				break;
			}

		builder.setTitle("Выберите скидку");
		builder.setSingleChoiceItems(Adapter, sel, OnDiscountSelected);
		builder.show();

	}

	public void setActivityResult(Intent intent) {
	}

	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
	}

	@Override
	public void setError(String message) {
	}
}
