/*
 * Shows the chosen Discount on a dropdown-styled button and lets the user pick from a
 * single-choice dialog listing every discount returned by getAll. The current choice lives in the
 * Discount field. After Bind, set also writes it into the bound object's field by reflection.
 * onClick rebuilds the adapter on each click, and the dialog's listener reads items from that same
 * adapter, so the dialog only works after onClick has built it.
 */
package ru.renmelio.dbwidgets;

import android.app.AlertDialog;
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

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.renmelio.dbobjects.Discount;

public class DiscountWidget extends Button implements View.OnClickListener, DrariLixWidget {

	private Discount Discount = null;
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	/**
	 * A new adapter replaces this on each click, and the selection listener indexes into it.
	 */
	private ArrayAdapter<Discount> Adapter;

	public DiscountWidget(Context context) {
		super(context);
		Init();
	}

	public DiscountWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public DiscountWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	void Init() {
		this.setOnClickListener(this);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(android.R.drawable.btn_dropdown);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	public void Bind(Object obj, Field fld) throws IllegalArgumentException,
			IllegalAccessException {
		this.BindObject = obj;
		this.BindField = fld;
		// The bound field must hold a Discount or null, because set casts the value.
		this.set(fld.get(obj));
	}

	@Override
	public Discount get() {
		return Discount;
	}

	@Override
	public void set(Object value) {
		this.Discount = (Discount) value;
		if (BindObject != null)
		try {
			// Write failures are swallowed, and the shown value changes anyway.
			BindField.set(BindObject, value);
		} catch (Exception ex) {
		}
		// A null discount shows empty text, and any other discount shows its Descr.
		if (value == null) {
			this.setText("");
		} else {
			this.setText(Discount.Descr);
		}
	}

	public void setActivityResult(Intent data) {
		
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		this.SelectListener = listener;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		Adapter = new ArrayAdapter<Discount>(getContext(), android.R.layout.select_dialog_singlechoice, Discount.getAll());
		
		// Matching uses equals. The index stays -1, leaving no item checked, when the current
		// discount is null or is not in the list.
		int selIndex = -1;
		for (int i = 0; i < Adapter.getCount(); i++) {
			if (Adapter.getItem(i).equals(Discount)) {
				selIndex = i;
				break;
			}
		}
		
		builder.setTitle("Выберите скидку");
		builder.setSingleChoiceItems(Adapter, selIndex, OnDiscountSelected); 
		
		builder.show();
		
	}
	
	private DialogInterface.OnClickListener OnDiscountSelected = new DialogInterface.OnClickListener() {

		// index is a position in the adapter built by the most recent onClick.
		@Override
		public void onClick(DialogInterface dialog, int index) {
			set(Adapter.getItem(index));
			if (SelectListener != null) {
				SelectListener.onSelected(DiscountWidget.this);
			}
			// The dialog is dismissed after the listener runs, so it closes on the first pick.
			dialog.dismiss();
		}
	}; 

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		// Always throws UnsupportedOperationException, so this widget cannot take a before-select
		// listener.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void setHint(String s) {
		super.setHint(s);
	}

}
