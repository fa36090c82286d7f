package ru.drarilix.common.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An outlined field that only shows a value: the text cannot be typed, and a tap on the field
 * goes to the click listener of the widget (which opens a picker, for example).
 */
public class OutlinedFieldWidget extends OutlinedTextWidget {

    private OnClickListener clickListener = null;

    public OutlinedFieldWidget(Context context) {
        this(context, null);
    }

    public OutlinedFieldWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindingLayout.textEdit.setInputType(InputType.TYPE_NULL);
        bindingLayout.textEdit.setKeyListener(null);
        bindingLayout.textEdit.setFocusable(false);
        bindingLayout.textEdit.setCursorVisible(false);
        bindingLayout.textEdit.setOnClickListener(v -> {
            if (clickListener != null && isEnabled()) clickListener.onClick(this);
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /** The field stays untypable; it only takes focus to show that it is the current one. */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        if (bindingLayout == null) return;
        bindingLayout.textEdit.setFocusable(false);
    }
}
