package ru.drarilix.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The outlined combo box of the document screens: a ComboBoxWidget whose dialog is titled with
 * the field's hint.
 */
public class OutlinedComboBoxWidget extends ComboBoxWidget {

    public OutlinedComboBoxWidget(Context context) {
        super(context);
    }

    public OutlinedComboBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemsAdapter(ListAdapter adapter) {
        setAdapter(adapter, getTitle());
    }
}
