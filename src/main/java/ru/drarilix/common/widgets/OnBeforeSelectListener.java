package ru.drarilix.common.widgets;

import android.view.View;

/**
 * Asked by a widget before a new value is accepted; returning false keeps the old value.
 */
public interface OnBeforeSelectListener {
    boolean onBeforeSelect(View view, Object value);
}
