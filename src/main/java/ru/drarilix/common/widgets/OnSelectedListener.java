package ru.drarilix.common.widgets;

import android.view.View;

/**
 * Called by a widget after the user has chosen or changed its value; the view is the widget itself.
 */
public interface OnSelectedListener {
    void onSelected(View view);
}
