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
import ru.renmelio.dbobjects.Firm;

/**
 * Button that picks one Firm from Firm.getAll() in a single-choice dialog and writes it into the
 * bound field.
 */
public class FirmWidget extends Button implements View.OnClickListener, DrariLixWidget {

	private Firm Firm = null;
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	private ArrayAdapter<Firm> Adapter;

	public FirmWidget(Context context) {
		super(context);
		Init();
	}

	public FirmWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public FirmWidget(Context context, AttributeSet attrs,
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
		this.set(fld.get(obj));
	}

	@Override
	public Firm get() {
		return Firm;
	}

	@Override
	public void set(Object value) {
		// Throws ClassCastException for a value that isn't a Firm; null shows empty text.
		this.Firm = (Firm) value;
		if (BindObject != null)
		try {
			// Reflection errors are ignored, so the text can show a Firm the bound field doesn't
			// hold.
			BindField.set(BindObject, value);
		} catch (Exception ex) {
		}
		if (value == null) {
			this.setText("");
		} else {
			this.setText(Firm.Descr);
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
		
		// The list is reloaded on each click; the adapter is stored so the callback gets items by
		// the same index.
		Adapter = new ArrayAdapter<Firm>(getContext(), android.R.layout.select_dialog_singlechoice, Firm.getAll());
		
		// With -1 nothing is checked, when the current Firm is null or no longer in the list.
		int selIndex = -1;
		for (int i = 0; i < Adapter.getCount(); i++) {
			// The match relies on Firm.equals, because getAll() gives new instances.
			if (Adapter.getItem(i).equals(Firm)) {
				selIndex = i;
				break;
			}
		}
		
		builder.setTitle("Выберите фирму");
		builder.setSingleChoiceItems(Adapter, selIndex, OnFirmSelected); 
		
		builder.show();
		
	}
	
	private DialogInterface.OnClickListener OnFirmSelected = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int index) {
			set(Adapter.getItem(index));
			if (SelectListener != null) {
				SelectListener.onSelected(FirmWidget.this);
			}
			dialog.dismiss();
		}
	}; 

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void setHint(String s) {
		super.setHint(s);
	}

}
