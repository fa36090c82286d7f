package ru.drarilix.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The filled variant of OutlinedTextWidget, used for values shown rather than typed (plan, rest).
 */
public class FilledTextWidget extends OutlinedTextWidget {

    public FilledTextWidget(Context context) {
        super(context);
    }

    public FilledTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getBoxBackgroundMode() {
        return TextInputLayout.BOX_BACKGROUND_FILLED;
    }
}
