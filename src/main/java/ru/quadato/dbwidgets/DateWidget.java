/*
 * Shows a date on a button and edits it with the platform DatePickerDialog. onClick opens the
 * dialog on the held date. onDateSelected writes the chosen day into the held Date and passes it
 * to set, which updates the bound field after Bind and the label. Then the listener registered
 * through setOnSelectedListener is called.
 */
package ru.quadato.dbwidgets;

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

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.resources.R;

public class DateWidget extends Button implements View.OnClickListener, DrariLixWidget {

	private Date date = null;
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	private OnSelectedListener onSelectedListener = null;
	
	public DateWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	
	public DateWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public DateWidget(Context context) {
		super(context);
		Init();
	}

	void Init() {
		this.setOnClickListener(this);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(R.drawable.widget);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// 155 dp converted to pixels, e.g. 310 px at density 2.0.
		setWidth((int)(155*this.getResources().getDisplayMetrics().density));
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
		setText(Formatter.formatDate(getContext(), date));
	}
	
	@SuppressWarnings("deprecation")
	public void onClick(View view) {
		// A null date opens the dialog on today; nothing is stored until a date is chosen.
		Date shown = date!=null ? date : Calendar.getInstance().getTime();
		DatePickerDialog dlg 
		    = new DatePickerDialog(getContext(), onDateSelected, shown.getYear()+1900, shown.getMonth(), shown.getDate());
		dlg.show();
	}
	
	private DatePickerDialog.OnDateSetListener onDateSelected = new DatePickerDialog.OnDateSetListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The Date object is changed in place, so the time of day is kept and any holder of
			// the same instance sees the change.
			if (date==null)
				date = Calendar.getInstance().getTime();
			// The day is moved to 1 first so that changing year and month cannot roll over. From
			// 31 January, picking 15 February with setMonth(1) on day 31 would land in March,
			// while day 1 keeps February until the 15 is set.
			date.setDate(1);
			date.setYear(year-1900);
			date.setMonth(monthOfYear);
			date.setDate(dayOfMonth);
			set(date);
			if (onSelectedListener!=null)
				onSelectedListener.onSelected(DateWidget.this);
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
