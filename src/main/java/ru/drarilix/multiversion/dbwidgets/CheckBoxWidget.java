package ru.drarilix.multiversion.dbwidgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;

/**
 * A check box that works as a DrariLixWidget: bound to a boolean field or to a getter/setter
 * pair, it writes every change made by the user back and reports it through OnSelectedListener
 * (after the OnBeforeSelectListener has allowed it). Values put in with set() are not reported.
 */
public class CheckBoxWidget extends MaterialCheckBox implements DrariLixWidget {

    private OnSelectedListener selectedListener = null;
    private OnBeforeSelectListener beforeSelectListener = null;

    private Object bindObject = null;
    private Field bindField = null;
    private Function1<Object, Unit> bindSetter = null;

    // Set while the value is changed from code, so the change is not reported as a user edit.
    private boolean updating = false;

    public CheckBoxWidget(Context context) {
        this(context, null);
    }

    public CheckBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((button, checked) -> {
            if (updating) return;
            if (beforeSelectListener != null && !beforeSelectListener.onBeforeSelect(this, checked)) {
                show(!checked);
                return;
            }
            store(checked);
            if (selectedListener != null) selectedListener.onSelected(this);
        });
    }

    private void store(boolean value) {
        try {
            if (bindSetter != null) {
                bindSetter.invoke(value);
            } else if (bindField != null) {
                bindField.set(bindObject, value);
            }
        } catch (Exception ex) {
            // A field of another type is left as it was.
        }
    }

    private void show(Object value) {
        updating = true;
        try {
            setChecked(Boolean.TRUE.equals(value));
        } finally {
            updating = false;
        }
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        bindObject = obj;
        bindField = field;
        bindSetter = null;
        show(field.get(obj));
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        bindObject = null;
        bindField = null;
        bindSetter = setter;
        show(getter.invoke());
    }

    /** Shows the value and writes it to the binding, without reporting a change. */
    @Override
    public void set(Object obj) {
        boolean value = Boolean.TRUE.equals(obj);
        show(value);
        store(value);
    }

    @Override
    public Object get() {
        return isChecked();
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
        beforeSelectListener = listener;
    }

    /** The label of the check box. */
    @Override
    public void setHint(String hint) {
        setText(hint);
    }

    @Override
    public void setError(String error) {
        super.setError(error == null || error.isEmpty() ? null : error);
    }
}
