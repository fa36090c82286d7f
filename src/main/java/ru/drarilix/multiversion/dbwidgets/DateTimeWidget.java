/*
 * An Android view that holds one Date and keeps three copies of it in step: the date field, the
 * time field and a bound target. The pickers and the clear button all go through choose, which
 * asks the before-select listener, then calls set, which normalizes the value, refreshes the
 * fields through show and writes it back through store, and finally notifies the selected
 * listener. Bind only reads the target's value and shows it; nothing is written back until a value
 * is set.
 */
package ru.drarilix.multiversion.dbwidgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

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
import ru.drarilix.multiversion.databinding.DateTimeWidgetBinding;

/**
 * Date and time of a value (layout date_time_widget): the date and the time are shown in two
 * fields, each opening its picker, and the clear button empties the value (null). Seconds are
 * always 0. A value chosen by the user is written to the binding and reported through
 * OnSelectedListener, after the OnBeforeSelectListener has allowed it.
 */
public class DateTimeWidget extends FrameLayout implements DrariLixWidget {

    /**
     * Public so callers can reach the inflated views; it is assigned in the constructor before any
     * listener is wired.
     */
    public final DateTimeWidgetBinding binding;

    /**
     * The shown value; null means empty, which blanks both texts and hides the clear button.
     */
    private Date date = null;

    private OnSelectedListener selectedListener = null;
    private OnBeforeSelectListener beforeSelectListener = null;

    /**
     * The bind target is either this object with the reflected field or the setter lambda; each
     * Bind clears the other mode, and store tries the setter first.
     */
    private Object bindObject = null;
    private Field bindField = null;
    private Function1<Object, Unit> bindSetter = null;

    public DateTimeWidget(Context context) {
        this(context, null);
    }

    public DateTimeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        binding = DateTimeWidgetBinding.inflate(LayoutInflater.from(context), this, true);
        binding.buttonClear.setText("×");
        binding.widgetDate.setOnClickListener(v -> pickDate());
        binding.widgetTime.setOnClickListener(v -> pickTime());
        binding.buttonClear.setOnClickListener(v -> choose(null));
        show();
    }

    /**
     * Returns now or the held date with seconds and milliseconds zeroed, so picking one part keeps
     * the other: with no value at 14:37:52, choosing a date gives that day at 14:37:00.
     */
    private Calendar current() {
        Calendar c = Calendar.getInstance();
        if (date != null) c.setTime(date);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void pickDate() {
        Calendar c = current();
        // Months are zero-based in both DatePickerDialog and Calendar, so they pass through
        // unchanged; the captured calendar keeps its hour and minute.
        new DatePickerDialog(getContext(), (view, year, month, day) -> {
            c.set(year, month, day);
            choose(c.getTime());
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        Calendar c = current();
        new TimePickerDialog(getContext(), (view, hour, minute) -> {
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            choose(c.getTime());
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    /** A value chosen by the user. */
    private void choose(Date value) {
        // A false answer drops the pick and leaves the value, the fields and the target untouched;
        // clearing with null can be refused the same way.
        if (beforeSelectListener != null && !beforeSelectListener.onBeforeSelect(this, value)) return;
        set(value);
        if (selectedListener != null) selectedListener.onSelected(this);
    }

    private void show() {
        binding.widgetDate.setText(date == null ? "" : Formatter.formatDate(getContext(), date));
        binding.widgetTime.setText(date == null ? "" : DateFormat.getTimeFormat(getContext()).format(date));
        binding.buttonClear.setVisibility(date == null ? View.GONE : View.VISIBLE);
    }

    /**
     * With neither a setter nor a field bound, nothing is written.
     */
    private void store(Date value) {
        try {
            if (bindSetter != null) bindSetter.invoke(value);
            else if (bindField != null) bindField.set(bindObject, value);
        } catch (Exception ex) {
            // A field of another type is left as it was.
        }
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        bindObject = obj;
        bindField = field;
        bindSetter = null;
        Object value = field.get(obj);
        // A field holding anything but a Date, null included, is shown as empty.
        date = value instanceof Date ? (Date) value : null;
        show();
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        bindObject = null;
        bindField = null;
        bindSetter = setter;
        Object value = getter.invoke();
        date = value instanceof Date ? (Date) value : null;
        show();
    }

    /** Shows the value (a Date or null) and writes it to the binding, without reporting it. */
    @Override
    public void set(Object obj) {
        date = obj instanceof Date ? (Date) obj : null;
        show();
        // The normalized date is stored, so a non-Date argument writes null to the target.
        store(date);
    }

    @Override
    public Date get() {
        return date;
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
        beforeSelectListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // binding is still null if the FrameLayout constructor calls this before the inflate.
        if (binding == null) return;
        binding.widgetDate.setEnabled(enabled);
        binding.widgetTime.setEnabled(enabled);
        binding.buttonClear.setEnabled(enabled);
    }

    @Override
    public void setHint(String hint) {
        // The hint and the error go to the date field only; the time field gets neither.
        binding.widgetDate.setHint(hint);
    }

    @Override
    public void setError(String error) {
        binding.widgetDate.setError(error);
    }
}
