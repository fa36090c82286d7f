/*
 * Edits a double held in a reflected field as text formatted by RuEnDecimalFormat with a fixed
 * number of fraction digits. Bind reads the field and shows it, or leaves the text blank for zero
 * when show_zero is false. After that, every text change is parsed, written back with setDouble
 * and reported to onSelectedListener. get parses the current text on demand, and set formats a
 * value into the text, which then goes through the same text-change path.
 */
package ru.rendafen.dbwidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.RuEnDecimalFormat;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;

public class DecimalWidget extends EditText implements DrariLixWidget {
    private RuEnDecimalFormat f;

    /**
     * Read only from attributes, where it defaults to true. The constructor without attributes
     * leaves it false, so Bind then shows zero as blank.
     */
    private boolean showZero;

    private Object BindObject = null;
    private Field BindField = null;

    private OnSelectedListener onSelectedListener = null;

    private Locale locale = Locale.getDefault();


    public DecimalWidget(Context context) {
        super(context);

        init(context, null);
    }

    public DecimalWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public DecimalWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public Double get() {
        try {
            // Parses the text on each call. Any failure, such as empty or non-numeric text, yields
            // 0.0.
            return f.parse(getText().toString()).doubleValue();
        } catch (Exception e) {
            return 0.0;
        }

    }

    public void set(Object value) {
        if (BindObject != null) {
            try {
                // The value is written as given. setText below then triggers onTextChanged, which,
                // while bound, parses the text, writes it again with setDouble and fires the
                // listener.
                BindField.set(BindObject, value);

            } catch (Exception ex) {
                // Ошибка
            }
        }

        setText(f.format(value));
    }

    /**
     * The format object f is always created. Without attributes the default precision of 2 is used.
     */
    void init(Context context, AttributeSet attrs) {
        int precision = 2;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrariLix);
            precision = a.getInt(R.styleable.DrariLix_precision, 2);
            showZero = a.getBoolean(R.styleable.DrariLix_show_zero, true);
            a.recycle();
        }

        f = new RuEnDecimalFormat();
        // Equal minimum and maximum fraction digits make every value show exactly precision
        // digits; for example, 3.5 with precision 2 gets 50 after the separator.
        f.setMaximumFractionDigits(precision);
        f.setMinimumFractionDigits(precision);

        // Asks for a numeric keyboard that allows a decimal point.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setMinimumWidth((int) (metrics.density * 100));
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        // BindObject stays null while the text is filled, so the onTextChanged raised by setText
        // neither writes back nor fires the listener. BindObject is set only at the end.
        BindObject = null;
        BindField = field;
        // getDouble accepts any primitive field that widens to double, but later writes use
        // setDouble, which needs a double field.
        double value = field.getDouble(obj);
        // For example, zero with show_zero false leaves the field empty instead of showing zero
        // with precision digits.
        if (!showZero && value == 0) setText("");
        else setText(f.format(value));
        BindObject = obj;
    }

    @Override
    protected void onTextChanged(CharSequence newValue, int start, int before, int count) {
        super.onTextChanged(newValue, start, before, count);

        if (BindObject != null) {
            try {
                // Runs on every keystroke once bound. For example, clearing the text fails to
                // parse, so the field keeps its last value and setError is called instead of the
                // listener.
                double value = f.parse(newValue.toString()).doubleValue();
                BindField.setDouble(BindObject, value);

                if (onSelectedListener != null) onSelectedListener.onSelected(this);

            } catch (Exception ex) {
                setError("Неверное значение");
            }
        }
    }

    public void setOnSelectedListener(OnSelectedListener SelectListener) {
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
