/*
 * Shows a date and time on a dropdown-style button and lets the user change it in a dialog holding
 * a date picker and a time picker. A click builds the dialog from the latest value; the OK handler
 * reads both pickers back into a Date and passes it through set. set updates the button text and,
 * once Bind has been called, writes the value into the bound field by reflection. The dialog is
 * kept in one field shared by the click, OK, Cancel and date-change handlers.
 */
package ru.renmelio.dbwidgets;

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

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.renmelio.R;

public class DateTimeWidget extends Button implements DatePicker.OnDateChangedListener, View.OnClickListener, DrariLixWidget {

    /**
     * Set to the current time in Init; becomes null if set is given null.
     */
    private Date Date = null;

    private OnSelectedListener SelectListener = null;

    private Dialog dlg = null;

    private Object BindObject = null;
    private Field BindField = null;

    private OnSelectedListener onSelectedListener = null;

    public DateTimeWidget(Context context) {
        super(context);
        Init();
    }

    public DateTimeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public DateTimeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    void Init() {
        this.setOnClickListener(this);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setBackgroundResource(android.R.drawable.btn_dropdown);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        Date = Calendar.getInstance().getTime();

        float scale = this.getResources().getDisplayMetrics().density;
        // 195 dp converted to pixels by display density.
        setWidth((int) (195.f * scale));
    }

    @Override
    public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException {

        // The target is stored before set runs, so the value read from the field is written
        // straight back into it.
        BindObject = object;
        BindField = field;

        set(field.get(object));
    }

    @Override
    public Date get() {
        return Date;
    }

    @Override
    public void set(Object value) {
        Date = (Date) value;
        // Failures writing the bound field are ignored, and the button text is updated either way.
        if (BindObject != null)
            try {
                BindField.set(BindObject, value);
            } catch (Exception e) {
            }

        setText(Formatter.formatDateTime(getContext(), Date));
    }

    @Override
    public void onClick(View arg0) {
        dlg = new Dialog(getContext());
        dlg.setContentView(R.layout.datetimepicker_51);
        DatePicker dp = (DatePicker) dlg.findViewById(R.id.DatePicker);
        // Falls back to the current time when no value is held.
        Date d = Date != null ? Date : Calendar.getInstance().getTime();
        // Date.getYear counts from 1900, hence the added 1900; months are zero-based in both Date
        // and DatePicker, so getMonth passes straight through. Passing this makes onDateChanged
        // keep the weekday label current.
        dp.init(d.getYear() + 1900, d.getMonth(), d.getDate(), this);
        TimePicker tp = (TimePicker) dlg.findViewById(R.id.TimePicker);
        tp.setCurrentHour(d.getHours());
        tp.setCurrentMinute(d.getMinutes());
        tp.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        ((TextView) dlg.findViewById(R.id.TextWeekDay)).setText(new SimpleDateFormat("E")
                .format(d));
        ((Button) dlg.findViewById(R.id.ButtonOK)).setOnClickListener(OnOKClick);
        ((Button) dlg.findViewById(R.id.ButtonCancel)).setOnClickListener(OnCancelClick);
        dlg.show();
    }

    private OnClickListener OnOKClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DatePicker dp = (DatePicker) v.getRootView().findViewById(R.id.DatePicker);
            TimePicker tp = (TimePicker) v.getRootView().findViewById(R.id.TimePicker);
            dp.clearFocus();
            tp.clearFocus();
            // The reverse conversion subtracts 1900 from the picker year, and seconds are set to
            // 0.
            Date = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth(), tp
                    .getCurrentHour(), tp.getCurrentMinute(), 0);
            set(Date);
            // The listener runs after set, so get already returns the new value.
            if(onSelectedListener!=null) onSelectedListener.onSelected(DateTimeWidget.this);
            dlg.dismiss();
        }
    };

    private OnClickListener OnCancelClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dlg.dismiss();
        }
    };

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Uses the dialog from the latest onClick; the pattern E gives the abbreviated weekday
        // name.
        TextView Text = (TextView) dlg.findViewById(R.id.TextWeekDay);
        Date d = new Date(year - 1900, monthOfYear, dayOfMonth);
        Text.setText(new SimpleDateFormat("E").format(d));
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener l) {
        onSelectedListener = l;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener l) {
        // Before-select listeners are not supported by this widget.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHint(String s) {
        super.setHint(s);
    }


}
