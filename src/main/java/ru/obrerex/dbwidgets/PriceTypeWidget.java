/*
 * Button that shows a price type's description and, on click, offers all price types in a
 * single-choice dialog. Picking one stores it through set, which also writes it into the field
 * given to Bind. The selection listener is then notified only if the price type's Id changed. The
 * adapter field is rebuilt on every click and read by the dialog listener, so a choice always
 * indexes the list that was shown.
 */
package ru.obrerex.dbwidgets;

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
import ru.obrerex.dbobjects.PriceType;

public class PriceTypeWidget extends Button implements View.OnClickListener, DrariLixWidget {

	public PriceTypeWidget(Context context) {
		super(context);
		Init();
	}

	public PriceTypeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public PriceTypeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	private PriceType priceType = null;
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	private ArrayAdapter<PriceType> adapter;
	
	void Init()
	{
		this.setOnClickListener(this);
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(android.R.drawable.btn_dropdown);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	public void Bind(Object obj, Field f) throws IllegalArgumentException,
			IllegalAccessException {
		BindObject = obj;
		BindField = f;
		set(f.get(obj));
	}

	@Override
	public PriceType get() {
		return priceType;
	}

	@Override
	public void set(Object value) {
		// The value is cast, so only a PriceType or null may be passed, including the value read
		// from the bound field in Bind.
		priceType = (PriceType) value;
		if (BindObject != null)
			try {
				BindField.set(BindObject, value);
			} catch (Exception e) {
			}
		if (value == null){
			this.setText("");
		}else {
			this.setText(priceType.Descr);
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		// Устанавливаем обработчик события, возникающего при изменении
		// значения
		SelectListener = listener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
	}

	private DialogInterface.OnClickListener OnPriceTypeSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// A null type compares as an empty Id, and picking the type that is already selected
			// does not fire the listener.
			String curpricetype = (priceType != null ? priceType.Id: "");
			set(adapter.getItem(which));
			String newtype = (priceType != null ? priceType.Id: "");
			if (SelectListener != null && !curpricetype.equals(newtype)){
				SelectListener.onSelected(PriceTypeWidget.this);
			}
			dialog.dismiss();
		}
	};

	@Override
	public void onClick(View v) {
		// Stays -1 when the current type is null or not in the list, so the dialog opens with no
		// row checked.
		int selected = -1;
		adapter = new ArrayAdapter<PriceType>(getContext(), android.R.layout.select_dialog_singlechoice, PriceType.getAll());
		for (int i=0; i<adapter.getCount(); i++){
			// The stored object is matched against the freshly loaded list with PriceType.equals.
			if (adapter.getItem(i).equals(priceType)){
				selected = i;
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Выберите тип цены");
		builder.setSingleChoiceItems(adapter, selected, OnPriceTypeSelected);
		builder.show();
	}
	
	public void setActivityResult(Intent data){
	}
	
	public void setHint(String hint){
		super.setHint(hint);
	}

}
