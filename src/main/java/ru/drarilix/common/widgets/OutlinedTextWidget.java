package ru.drarilix.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A Material outlined text field (TextInputLayout with a TextInputEditText) that works as a
 * DrariLixWidget: it can be bound to a String field or to a getter/setter pair, and every change
 * typed by the user is written back and reported through OnSelectedListener (after the
 * OnBeforeSelectListener has allowed it). Values put in with set()/setText() are not reported.
 */
public class OutlinedTextWidget extends FrameLayout implements DrariLixWidget {

    /** The inner views, so callers can reach the edit field itself. */
    public static final class Binding {
        public final TextInputLayout textLayout;
        public final TextInputEditText textEdit;

        Binding(TextInputLayout textLayout, TextInputEditText textEdit) {
            this.textLayout = textLayout;
            this.textEdit = textEdit;
        }
    }

    public final Binding bindingLayout;

    private OnSelectedListener selectedListener = null;
    private OnBeforeSelectListener beforeSelectListener = null;

    private Object bindObject = null;
    private Field bindField = null;
    private Function1<Object, Unit> bindSetter = null;

    // Set while the text is changed from code, so the watcher does not report it as a user edit.
    private boolean updating = false;
    // The text before the user's change, shown again when OnBeforeSelectListener refuses it.
    private String previous = "";

    public OutlinedTextWidget(Context context) {
        this(context, null);
    }

    public OutlinedTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        TextInputLayout layout = new TextInputLayout(context);
        layout.setBoxBackgroundMode(getBoxBackgroundMode());
        TextInputEditText edit = new TextInputEditText(layout.getContext());
        edit.setSingleLine();
        layout.addView(edit, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindingLayout = new Binding(layout, edit);

        if (attrs != null) {
            // The attribute ids must be in ascending order for obtainStyledAttributes.
            int[] wanted = {android.R.attr.text, android.R.attr.hint, android.R.attr.inputType};
            TypedArray a = context.obtainStyledAttributes(attrs, wanted);
            CharSequence hint = a.getText(1);
            if (hint != null) layout.setHint(hint);
            int inputType = a.getInt(2, InputType.TYPE_NULL);
            if (inputType != InputType.TYPE_NULL) edit.setInputType(inputType);
            CharSequence text = a.getText(0);
            if (text != null) edit.setText(text);
            a.recycle();
        }

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previous = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) return;
                if (beforeSelectListener != null && !beforeSelectListener.onBeforeSelect(OutlinedTextWidget.this, s.toString())) {
                    show(previous);
                    return;
                }
                store(s.toString());
                if (selectedListener != null) selectedListener.onSelected(OutlinedTextWidget.this);
            }
        });
    }

    /** Outline box; FilledTextWidget overrides it. */
    protected int getBoxBackgroundMode() {
        return TextInputLayout.BOX_BACKGROUND_OUTLINE;
    }

    /** Writes the typed text to the bound field or setter, converted to the field's type. */
    private void store(String value) {
        try {
            if (bindSetter != null) {
                bindSetter.invoke(value);
            } else if (bindField != null) {
                Class<?> type = bindField.getType();
                if (type == double.class || type == Double.class) {
                    bindField.set(bindObject, value.isEmpty() ? 0.0 : Double.parseDouble(value.replace(',', '.')));
                } else if (type == int.class || type == Integer.class) {
                    bindField.set(bindObject, value.isEmpty() ? 0 : Integer.parseInt(value));
                } else {
                    bindField.set(bindObject, value);
                }
            }
        } catch (Exception ex) {
            // A value that does not fit the field leaves the field as it was.
        }
    }

    private void show(Object value) {
        updating = true;
        try {
            bindingLayout.textEdit.setText(value == null ? "" : value.toString());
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
    public void set(Object value) {
        show(value);
        store(value == null ? "" : value.toString());
    }

    @Override
    public Object get() {
        return getText().toString();
    }

    public CharSequence getText() {
        CharSequence text = bindingLayout.textEdit.getText();
        return text == null ? "" : text;
    }

    /** Shows the text without reporting it as a user change. */
    public void setText(CharSequence text) {
        show(text);
    }

    public void setTitle(CharSequence title) {
        bindingLayout.textLayout.setHint(title);
    }

    @Override
    public void setHint(String hint) {
        bindingLayout.textLayout.setHint(hint);
    }

    @Override
    public void setError(String error) {
        bindingLayout.textLayout.setError(error == null || error.isEmpty() ? null : error);
    }

    public void setInputType(int type) {
        bindingLayout.textEdit.setInputType(type);
    }

    public void setKeyListener(KeyListener listener) {
        bindingLayout.textEdit.setKeyListener(listener);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        bindingLayout.textEdit.addTextChangedListener(watcher);
    }

    public void setTextColor(int color) {
        bindingLayout.textEdit.setTextColor(color);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        bindingLayout.textEdit.setOnKeyListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        if (bindingLayout == null) {
            super.setOnFocusChangeListener(listener);
            return;
        }
        bindingLayout.textEdit.setOnFocusChangeListener(listener);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // The View constructor may get here before the inner views exist.
        if (bindingLayout == null) return;
        bindingLayout.textEdit.setFocusable(focusable);
        bindingLayout.textEdit.setFocusableInTouchMode(focusable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (bindingLayout == null) return;
        bindingLayout.textLayout.setEnabled(enabled);
        bindingLayout.textEdit.setEnabled(enabled);
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
        beforeSelectListener = listener;
    }
}
