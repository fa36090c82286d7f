/*
 * Shows a date and time as a button and edits it in a Dialog built from the datetimepicker_53
 * layout, which holds a date picker, a time picker, a weekday label and OK and Cancel buttons.
 * onClick creates the dialog and stores it in dlg, which the OK, Cancel and date-change handlers
 * then use. OK reads both pickers into a new Date and passes it to set, which writes the reflected
 * bound field and the text, and then notifies onSelectedListener. The weekday label is refreshed
 * whenever the picked date changes.
 */
package ru.rendafen.dbwidgets;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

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
import ru.rendafen.R;

public class DateTimeWidget extends Button implements DatePicker.OnDateChangedListener, View.OnClickListener, DrariLixWidget {
    private Date date = null;

    private OnSelectedListener SelectListener = null;

    private Dialog dlg = null;

    private Object BindObject = null;
    private Field BindField = null;

    private OnSelectedListener onSelectedListener = null;


    private View.OnClickListener OnOKClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Looked up from the OK button's root view, which is the dialog's content holding both
            // pickers.
            DatePicker dp = (DatePicker) v.getRootView().findViewById(R.id.DatePicker);
            TimePicker tp = (TimePicker) v.getRootView().findViewById(R.id.TimePicker);

            // Текущий код
            dp.clearFocus();
            tp.clearFocus();
            // The legacy Date constructor takes the year minus 1900 and a 0-based month, which
            // DatePicker already returns. Seconds are set to zero and the value is taken in the
            // default time zone.
            date = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour().intValue(), tp.getCurrentMinute().intValue(), 0);
            set(date);

            // Обработчик выбора новой даты
            if (onSelectedListener != null) onSelectedListener.onSelected(DateTimeWidget.this);

            // Dismissed last, after set and the listener have run.
            dlg.dismiss();
        }
    };


    private View.OnClickListener OnCancelClick = new View.OnClickListener() {
        public void onClick(View v) {
            dlg.dismiss();
        }
    };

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
        setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        setOnClickListener(this);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setBackgroundResource(ru.drarilix.resources.R.drawable.widget);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // Starts at the current moment, but the text stays empty until set is called.
        date = Calendar.getInstance().getTime();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A fixed width of 195 dp in pixels; for example, density 2.0 gives 390 px, and the cast
        // drops any fraction.
        setWidth((int) (metrics.density * 195));
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        BindObject = obj;
        // set writes the value read from the field straight back to it.
        BindField = field;
        set(field.get(obj));
    }

    public Date get() { return date; }

    /**
     * Null is accepted; onClick then opens the pickers at the current moment.
     */
    public void set(Object value) {
        date = (Date) value;

        // Only the field binding is used here; there is no setter path.
        if (BindObject != null) {
            try {
                BindField.set(BindObject, value);

            } catch (Exception ex) {
                // Ошибка
            }
        }

        setText(Formatter.formatDateTime(getContext(), date));
    }

    public void onClick(View v) {
        // The local date shadows the field and falls back to now when the field is null, without
        // changing the field.
        Date date = this.date != null ? this.date : Calendar.getInstance().getTime();
        dlg = new Dialog(getContext());
        dlg.setContentView(R.layout.datetimepicker_53);
        ((DatePicker) dlg.findViewById(R.id.DatePicker)).init(date.getYear() + 1900, date.getMonth(), date.getDate(), DateTimeWidget.this);

        // The time picker is seeded from the same date, with hours from 0 to 23 taken from the
        // legacy Date getters.
        TimePicker tp = (TimePicker) dlg.findViewById(R.id.TimePicker);
        tp.setCurrentHour(date.getHours());
        tp.setCurrentMinute(date.getMinutes());
        // The clock style follows the device's 24-hour setting.
        tp.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        ((TextView) dlg.findViewById(R.id.TextWeekDay)).setText((new SimpleDateFormat("E")).format(date));
        ((Button) dlg.findViewById(R.id.ButtonOK)).setOnClickListener(OnOKClick);
        ((Button) dlg.findViewById(R.id.ButtonCancel)).setOnClickListener(OnCancelClick);
        dlg.show();
    }


    /**
     * Called by the DatePicker set up in onClick, so dlg is the open dialog. The label shows the
     * short weekday name of the new date in the default locale.
     */
    public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
        ((TextView) dlg.findViewById(R.id.TextWeekDay)).setText((new SimpleDateFormat("E")).format(new Date(year - 1900, monthOfYear, dayOfMonth)));
    }

    public void setOnSelectedListener(OnSelectedListener SelectListener) {
        // Stored where OnOKClick reads it, so the listener fires only after OK is pressed.
        this.onSelectedListener = SelectListener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener SelectListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHint(String value) {
        super.setHint(value);
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {

    }

    @Override
    public void setError(String value) {
    }
}
