/*
 * Spinner that keeps its selection in step with one field of a bound object through reflection.
 * Bind reads the field, selects the matching adapter item and arms skipEvent so that selection is
 * not echoed back. Later selections go through onItemSelected, which writes the item into the
 * field and notifies the listener. An adapter must be set before Bind or set, because both iterate
 * getAdapter().
 */
package ru.renmelio.dbwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.lang.reflect.Field;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;

public class SpinnerWidget extends Spinner implements DrariLixWidget, AdapterView.OnItemSelectedListener {

    private Object BindObject = null;
    private Field BindField = null;
    private OnSelectedListener onSelectedListener = null;
    /**
     * Armed by Bind so the one onItemSelected call caused by its own setSelection is dropped
     * instead of being written back and reported.
     */
    private boolean skipEvent = false;

    public SpinnerWidget(Context context) {
        super(context);
        Init();
    }

    public SpinnerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public SpinnerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    /**
     * Every constructor calls this, so the widget is always its own selection listener.
     */
    void Init() {
        setOnItemSelectedListener(this);
    }

    // DrariLixWidget

    @Override
    public void Bind(Object parent, Field field) throws IllegalArgumentException, IllegalAccessException {
        BindObject = parent;
        BindField = field;
        Object value = field.get(parent);

        // If no adapter item equals the field value, both the selection and skipEvent stay as they
        // were.
        SpinnerAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item.equals(value)) {
                // only a change of a shown selection fires the event that resets the flag
                skipEvent = getSelectedItemPosition() != i || getSelectedView() == null;
                setSelection(i);
                break;
            }
        }
    }


    @Override
    public void set(Object value) {
        SpinnerAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Calls value.equals, so a null value throws NullPointerException; a failed reflective
            // write, including on an unbound widget, is ignored and the selection still changes.
            if (value.equals(item)) {
                setSelection(i);
                try {
                    BindField.set(BindObject, value);
                } catch (Exception e) {}
                break;
            }
        }
    }

    @Override
    public Object get() {
        return getSelectedItem();
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    @Override
    public void setOnBeforeSelectListener( OnBeforeSelectListener onBeforeSelectListener ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHint(String s) {

    }


    // AdapterView.OnItemSelectedListener


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The flag is consumed by exactly one event, so the next user choice is written through
        // normally.
        if (skipEvent)
        {
            skipEvent = false;
            return;
        }
        try
        {
            // The listener runs only after the field write succeeds; any exception skips it
            // silently.
            BindField.set(BindObject,parent.getItemAtPosition(position));
            if (onSelectedListener!=null) onSelectedListener.onSelected(this);
        }
        catch (Exception e)
        {
        }
    }
}
