/*
 * Shows a date and time on a button and edits them in a custom dialog holding a DatePicker, a
 * TimePicker and a weekday label. onClick loads the held date into the pickers, and onDateChanged
 * keeps the weekday label in step while the date is changed. OnOKClick builds a new Date from both
 * pickers and passes it to set, which updates the held date, the bound field after Bind and the
 * label. The dialog is kept in the dlg field, so the picker callback and the OK and Cancel
 * handlers reach the same instance.
 */
package ru.quadato.dbwidgets;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.quadato.R;

public class DateTimeWidget extends Button implements DatePicker.OnDateChangedListener, View.OnClickListener, DrariLixWidget {

	private Date date = null;
	private Dialog dlg = null;
	private Object BindObject = null;
	private Field BindField = null;
	private OnSelectedListener onSelectedListener = null;
	
	public DateTimeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	
	public DateTimeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public DateTimeWidget(Context context) {
		super(context);
		Init();
	}

	void Init() {
		this.setOnClickListener(this);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(ru.drarilix.resources.R.drawable.widget);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Starts at the current moment, though Bind replaces it with the bound value, which may be
		// null.
		date = Calendar.getInstance().getTime();
		// 195 dp converted to pixels: at density 2.0 the width is 390 px.
		setWidth((int)(195*this.getResources().getDisplayMetrics().density));
	}

	@Override
	public void Bind(Object bindObject, Field bindField)
			throws IllegalArgumentException, IllegalAccessException {
		BindObject = bindObject;
		BindField = bindField;
		set(bindField.get(bindObject));
	}
	
	public Date get() {
		return date;
	}
	
	public void set(Object obj) {
		date = (Date)obj;
		if (BindObject!=null)
			try {
				BindField.set(BindObject, obj);
			} catch (Exception e) {
			}
		setText(Formatter.formatDateTime(getContext(), date));
	}
	
	@SuppressWarnings("deprecation")
	public void onClick(View v) {
		// A null date opens the pickers on the current time without changing the held value.
		Date date = this.date != null ? this.date : Calendar.getInstance().getTime();
		dlg = new Dialog(getContext());
		dlg.setContentView(R.layout.datetimepicker_52);
		DatePicker datePicker = (DatePicker)dlg.findViewById(R.id.DatePicker);
		// Date.getYear counts from 1900, and months are zero-based in both Date and DatePicker, so
		// only the year needs adjusting.
		datePicker.init(date.getYear()+1900, date.getMonth(), date.getDate(), this);
		TimePicker timePicker = (TimePicker)dlg.findViewById(R.id.TimePicker);
		timePicker.setCurrentHour(date.getHours());		
		timePicker.setCurrentMinute(date.getMinutes());
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		((TextView)dlg.findViewById(R.id.TextWeekDay))
			.setText(new SimpleDateFormat("E").format(date));
		Button buttonOK = (Button)dlg.findViewById(R.id.ButtonOK);
		Button buttonCancel = (Button)dlg.findViewById(R.id.ButtonCancel);
		buttonOK.setOnClickListener(OnOKClick);
		buttonCancel.setOnClickListener(OnCancelClick);
		dlg.show();
	}

	/**
	 * Uses dlg, so it relies on the dialog opened by onClick; the weekday is recomputed from a
	 * midnight Date of the picked day.
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		TextView textWeekDay = (TextView)dlg.findViewById(R.id.TextWeekDay);
		Date d = new Date(year-1900, monthOfYear, dayOfMonth);
		textWeekDay.setText(new SimpleDateFormat("E").format(d));
	}
	
	private OnClickListener OnOKClick = new OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			DatePicker datePicker = (DatePicker)v.getRootView().findViewById(R.id.DatePicker);
			TimePicker timePicker = (TimePicker)v.getRootView().findViewById(R.id.TimePicker);
			// Clearing focus takes in a value still being typed into a picker field before it is
			// read.
			datePicker.clearFocus();
			timePicker.clearFocus();
			// Seconds are always 0, so the result has minute precision.
			date = new Date(datePicker.getYear()-1900, datePicker.getMonth(), datePicker.getDayOfMonth(),
					timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
			set(date);
			if (onSelectedListener!=null)
				onSelectedListener.onSelected(DateTimeWidget.this);
			dlg.dismiss();
		}
	};

	private OnClickListener OnCancelClick = new OnClickListener() {
		public void onClick(View v) {
			dlg.dismiss();
		}
	};
	
	@Override
	public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
		this.onSelectedListener = onSelectedListener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHint(String s) {
		super.setHint(s);
	}
	
	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
	}

    @Override
    public void setError(String error) {
    }
}
