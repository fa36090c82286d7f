/*
 * Shows one value of a list in a field that cannot be typed into, and lets the user replace it
 * through a single-choice dialog built over the list adapter. The value comes from a binding (a
 * reflected field or a getter) and is shown as its toString. Each accepted change goes through
 * apply, which writes the binding first and only then updates the shown value. A dialog choice
 * passes the before-select listener, then apply, then the selected listener, while set() uses
 * apply alone and reports nothing.
 */
package ru.drarilix.common.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A read-only field showing one item of a list; a tap opens a single-choice dialog over the
 * adapter. The chosen item is written to the binding (field or setter) and reported through
 * OnSelectedListener; OnBeforeSelectListener may refuse it.
 */
public class ComboBoxWidget extends FrameLayout implements DrariLixWidget {

    protected final TextInputLayout textLayout;
    protected final TextInputEditText textValue;

    private ListAdapter adapter = null;
    private String title = null;
    private Object value = null;

    private OnSelectedListener selectedListener = null;
    private OnBeforeSelectListener beforeSelectListener = null;

    private Object bindObject = null;
    private Field bindField = null;
    private Function1<Object, Unit> bindSetter = null;

    public ComboBoxWidget(Context context) {
        this(context, null);
    }

    public ComboBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        textLayout = new TextInputLayout(context);
        textLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        textValue = new TextInputEditText(textLayout.getContext());
        // TYPE_NULL with no focus keeps the soft keyboard away, so a tap reaches the click
        // listener that opens the dialog instead of starting to type.
        textValue.setInputType(InputType.TYPE_NULL);
        textValue.setFocusable(false);
        textValue.setSingleLine();
        textLayout.addView(textValue, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(textLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // Only the hint attribute is read; it labels the field and becomes the dialog title
            // until setAdapter replaces it.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            CharSequence hint = a.getText(0);
            if (hint != null) {
                textLayout.setHint(hint);
                title = hint.toString();
            }
            a.recycle();
        }

        textValue.setOnClickListener(v -> showChoice());
    }

    /** Sets the items and the title of the choice dialog. */
    public void setAdapter(ListAdapter adapter, String title) {
        this.adapter = adapter;
        this.title = title;
        show();
    }

    protected ListAdapter getItemsAdapter() {
        return adapter;
    }

    protected String getTitle() {
        return title;
    }

    /**
     * Matches by equals against each adapter item. It returns -1 for a null value, no adapter or
     * no match, and the dialog then opens with no row checked; for example, items A, B, C with
     * value B give 1.
     */
    private int indexOf(Object item) {
        if (adapter == null || item == null) return -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) return i;
        }
        return -1;
    }

    private void showChoice() {
        // A disabled widget, or one whose items are not set yet, ignores taps.
        if (!isEnabled() || adapter == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (title != null) builder.setTitle(title);
        builder.setSingleChoiceItems(adapter, indexOf(value), (dialog, which) -> {
            // The dialog closes before the listeners run, so a refused or failed choice also
            // closes it and keeps the old value.
            dialog.dismiss();
            Object item = adapter.getItem(which);
            if (beforeSelectListener != null && !beforeSelectListener.onBeforeSelect(this, item)) return;
            // If writing the binding throws, the value stays as it was and the selected listener
            // is not told.
            if (!apply(item)) return;
            if (selectedListener != null) selectedListener.onSelected(this);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void show() {
        textValue.setText(value == null ? "" : value.toString());
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        bindObject = obj;
        bindField = field;
        bindSetter = null;
        // Reads the field's current value without writing it back; an inaccessible field makes
        // field.get throw IllegalAccessException out of Bind.
        value = field.get(obj);
        show();
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        bindObject = null;
        bindField = null;
        bindSetter = setter;
        value = getter.invoke();
        show();
    }

    /** Shows the value and writes it to the binding, without reporting a change. */
    @Override
    public void set(Object value) {
        apply(value);
    }

    private boolean apply(Object value) {
        try {
            // The setter takes precedence over the field, and each Bind clears the other kind, so
            // only one is active; with no binding the value is only shown.
            if (bindSetter != null) bindSetter.invoke(value);
            else if (bindField != null) bindField.set(bindObject, value);
        } catch (Exception ex) {
            // A value that does not fit the binding leaves the widget and the field as they were.
            return false;
        }
        this.value = value;
        show();
        return true;
    }

    @Override
    public Object get() {
        return value;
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
        // Guards a call made while the super constructor runs, before the final inner views are
        // assigned.
        if (textLayout == null) return;
        textLayout.setEnabled(enabled);
        textValue.setEnabled(enabled);
    }

    @Override
    public void setHint(String hint) {
        textLayout.setHint(hint);
        // A title already set by setAdapter or the hint attribute is kept; the hint becomes the
        // dialog title only when there is none.
        if (title == null) title = hint;
    }

    @Override
    public void setError(String error) {
        // An empty message clears the error, the same as null.
        textLayout.setError(error == null || error.isEmpty() ? null : error);
    }
}
