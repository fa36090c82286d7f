/*
 * Wraps a button that shows a Date and edits it through a DatePickerDialog. A click opens the
 * picker at the held date, and onDateSet builds the new value and passes it to set(). set() stores
 * the date, writes it through whichever binding is active, and refreshes the text. The two Bind
 * overloads are exclusive: each clears the other binding, then loads the starting value through
 * set(). Only a picked date notifies the selection listener.
 */
package ru.pelsatro.dbwidgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.core.content.ContextCompat;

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

/**
 * Date-only picker. It keeps the time-of-day part of the previous value when a new day is picked.
 */
public class DateWidget extends Button implements View.OnClickListener, DrariLixWidget {
    private Date date = null;

    private OnSelectedListener SelectListener = null;

    /**
     * When BindObject is non-null, set() writes to BindField by reflection and skips bindSetter.
     */
    private Object BindObject = null;
    private Field BindField = null;
    /** Writes the value to the document when bound through a getter and a setter. */
    private Function1<Object, Unit> bindSetter = null;

    /**
     * setOnSelectedListener stores the listener here, and onDateSet is the only caller. set() and
     * both Bind calls never fire it.
     */
    private OnSelectedListener onSelectedListener = null;

    private DatePickerDialog.OnDateSetListener onDateSelected = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int y, int m, int d) {
            // The hours, minutes and seconds of the old date carry over. Date takes years since
            // 1900 and a 0-based month.
            Date old = date != null ? date : Calendar.getInstance().getTime();
            // The picker's month argument is already 0-based, so it passes straight through.
            date = new Date(y - 1900, m, d, old.getHours(), old.getMinutes(), old.getSeconds());
            set(date);

            if (onSelectedListener != null) onSelectedListener.onSelected(DateWidget.this);
        }
    };

    public DateWidget(Context context) {
        super(context);

        Init();
    }

    public DateWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init();
    }

    public DateWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Init();
    }

    /**
     * All three constructors call this, so styling is the same however the widget is created.
     */
    void Init() {
        setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        setOnClickListener(this);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.widget);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Fixed width of 155dp, e.g. 310px at density 2.0.
        setWidth((int) (metrics.density * 155));
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        BindObject = obj;
        BindField = field;
        bindSetter = null;
        set(field.get(obj));
    }

    public Date get() { return date; }

    /**
     * Accepts only a Date or null; any other type throws ClassCastException before anything is
     * written. A failed reflective write is swallowed, but the text still updates, and null shows
     * an empty string.
     */
    public void set(Object value) {
        date = (Date) value;

        if (BindObject != null) {
            try {
                BindField.set(BindObject, value);

            } catch (Exception ex) {
                // Ошибка
            }
        } else if (bindSetter != null) {
            bindSetter.invoke(value);
        }

        setText(date == null ? "" : Formatter.formatDate(getContext(), date));
    }

    public void onClick(View v) {
        // A null value opens the picker at now; nothing is stored until a date is picked.
        Date shown = date != null ? date : Calendar.getInstance().getTime();

        // getYear() counts from 1900, hence the +1900. getMonth() is 0-based, as DatePickerDialog
        // expects.
        DatePickerDialog picker = new DatePickerDialog(getContext(), onDateSelected, shown.getYear() + 1900, shown.getMonth(), shown.getDate());

        picker.show();
    }

    public void setOnSelectedListener(OnSelectedListener SelectListener) {
        this.onSelectedListener = SelectListener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener SelectListener) {
        // Callers get an exception, so no before-select hook can be attached.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHint(String value) {
        super.setHint(value);
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        // Clearing the field binding makes set() fall through to bindSetter.
        BindObject = null;
        BindField = null;
        bindSetter = setter;
        set(getter.invoke());
    }

    @Override
    public void setError(String value) {

    }
}
