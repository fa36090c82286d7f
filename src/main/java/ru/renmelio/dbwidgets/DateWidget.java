/*
 * Shows a date on a dropdown-styled button and lets the user change it through a DatePickerDialog
 * opened on click. The current value lives in the Date field. After Bind, every call to set also
 * writes the value into the bound object's field by reflection and refreshes the button text. A
 * date chosen in the dialog goes through set before the selected listener is told.
 */
package ru.renmelio.dbwidgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;

public class DateWidget extends Button implements View.OnClickListener, DrariLixWidget {

	private Date Date = null;
	private OnSelectedListener SelectListener = null;

	private Object BindObject = null;
	private Field BindField = null;

	public DateWidget(Context context) {
		super(context);
		Init();
	}

	public DateWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public DateWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	/**
	 * Every constructor runs this. The view is its own click listener, and the width of 155 is
	 * scaled by screen density, so a density of 2 gives 310 pixels.
	 */
	void Init() {
		this.setOnClickListener(this);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(android.R.drawable.btn_dropdown);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		this.setWidth((int)(155*getResources().getDisplayMetrics().density));
	}

	/**
	 * The target is stored before set is called, so the value read from the field is written back
	 * to it and shown. fld must hold a Date or null, because set casts it.
	 */
	@Override
	public void Bind(Object obj, Field fld) throws IllegalArgumentException,
			IllegalAccessException {
		this.BindObject = obj;
		this.BindField = fld;
		this.set(fld.get(obj));
	}

	@Override
	public Date get() {
		return Date;
	}

	@Override
	public void set(Object value) {
		Date = (Date) value;
		// Any exception from writing the bound field is swallowed, so the text still updates when
		// the write fails.
		if (BindObject != null)
		try {
			BindField.set(BindObject, value);
		} catch (Exception ex) {
		}
		this.setText(Formatter.formatDate(getContext(), Date));
	}
	
	@Override
	public void onClick(View v) {
		Date shown = Date;
		if (shown == null) {
			// With no date set, the picker opens at today.
			shown = Calendar.getInstance().getTime();
		}
		// Date counts years from 1900 and months from zero, and the dialog also counts months from
		// zero, so only the year needs the 1900 offset added back.
		DatePickerDialog picker = new DatePickerDialog(this.getContext(), onDateSelected, shown.getYear()+1900,shown.getMonth(), shown.getDate());
		picker.show();
	}

	private DatePickerDialog.OnDateSetListener onDateSelected = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker arg0, int year, int month, int day) {
			// The chosen day is written into the existing Date object in place. With no value yet,
			// a new one is made from the current moment, so its time of day is now.
			if (Date == null) {
				Date = Calendar.getInstance().getTime();
			}
			Date.setYear(year-1900);
			Date.setMonth(month);
			Date.setDate(day);
			set(Date);
			// The listener runs after set, so get already returns the new date.
			if (onSelectedListener != null) {
				onSelectedListener.onSelected(DateWidget.this);
			}
		}
	};
	
	private OnSelectedListener onSelectedListener = null;
	
	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		this.onSelectedListener = listener;
	}


	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void setHint(String s) {
		super.setHint(s);
	}
}
