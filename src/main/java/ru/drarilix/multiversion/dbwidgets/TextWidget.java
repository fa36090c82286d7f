/*
 * Keeps an editable text field in step with a bound value, bound either through a reflected field
 * or through a getter and setter pair. Binding loads the current value as text, and each later
 * text change is normalized and written back, with newlines turned into spaces in single-line
 * mode. The selected listener is told of every change whether or not the widget is bound.
 */
package ru.drarilix.multiversion.dbwidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;

public class TextWidget extends EditText implements DrariLixWidget {
    /**
     * Field binding target; when non-null it takes precedence over bindSetter in onTextChanged.
     */
    private Object BindObject = null;
    private Field BindField = null;
    /** Writes the text to the document when bound through a getter and a setter. */
    private Function1<Object, Unit> bindSetter = null;
    private OnSelectedListener onSelectedListener = null;
    private boolean singleLine = true;

    public TextWidget(Context context) {
        super(context);
        Init(null);
    }

    public TextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public TextWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    void Init(AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = new int[] {
                android.R.attr.singleLine
            };
            TypedArray ta = getContext().obtainStyledAttributes(attrs, attrsArray);
            // A missing attribute means true, as does construction without attributes, which keeps
            // the field's initial value.
            singleLine = ta.getBoolean(0, true);
            ta.recycle();
        }
    }

    @Override
    public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException {
        // Both fields are assigned before setText, so the change it triggers writes the string
        // form straight back into the field; a failure there is logged, not thrown.
        BindObject = object;
        BindField = field;
        bindSetter = null;

        Object value = BindField.get(BindObject);
        if (value != null)
            setText(value.toString());
        else
            setText("");
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        // All targets are cleared before setText and the setter is stored only afterwards, so
        // showing the initial value calls neither the old nor the new setter.
        BindObject = null;
        BindField = null;
        bindSetter = null;
        Object value = getter.invoke();
        setText(value != null ? value.toString() : "");
        bindSetter = setter;
    }

    @Override
    protected void onTextChanged(CharSequence characters, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(characters, start, lengthBefore, lengthAfter);

        if (BindObject != null || bindSetter != null) {
            try {
                String text = characters.toString();
                if (singleLine)
                    text = text.replace("\n", " ");

                // Tabs separate the fields of the exchange, so a tab in the text becomes a space.
                text = text.replace("\t", " ");

                if (BindObject != null)
                    BindField.set(BindObject, text);
                else
                    bindSetter.invoke(text);
            } catch (Exception e) {
                Log.logError(e);
            }
        }

        // Fires for every change, including the setText made while binding.
        if (onSelectedListener != null)
            onSelectedListener.onSelected(this);
    }

    @Override
    public void setError(String error) {
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener listener) {
        onSelectedListener = listener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(Object obj) {
        // A null argument throws NullPointerException; otherwise the new text flows through
        // onTextChanged into the bound target.
        setText(obj.toString());
    }

    @Override
    public Object get() {
        // Applies the same normalization as onTextChanged, so with singleLine the text "a\tb\nc"
        // comes back as "a b c".
        String s = getText().toString();
        if(singleLine){
            s = s.replace("\n", " ");
        }
        return s.replace("\t", " ");
    }

    @Override
    public void setHint(String hint) {
        super.setHint(hint);
    }
}
