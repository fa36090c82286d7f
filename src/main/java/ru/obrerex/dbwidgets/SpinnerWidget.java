/*
 * Spinner that keeps an object's field, reached by reflection, equal to its selected adapter item.
 * Bind stores the target object and field, then moves the selection to the adapter item equal to
 * the field's current value. The selection event that move causes is swallowed through skipEvent,
 * so the value is not written back. User selections arrive in onItemSelected, which writes the
 * item into the bound field and then notifies the OnSelectedListener. An adapter must be set
 * before Bind or set is called.
 */
package ru.obrerex.dbwidgets;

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

	private Object					BindObject			= null;
	private Field					BindField			= null;
	private OnSelectedListener		onSelectedListener	= null;
	// В onItemSelected() не реагируем на событие, если значение установлено через Bind()
	private boolean                 skipEvent           = false;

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
	 * Every constructor ends here, so selection events always reach this widget's own
	 * onItemSelected.
	 */
	void Init() {
		this.setOnItemSelectedListener(this);
	}

	@Override
	public void Bind(Object dataSource, Field field) throws IllegalArgumentException, IllegalAccessException {
		BindObject = dataSource;
		BindField = field;
		// Выставляем выбранное значение спиннера, соответствующее привязанному полю
		Object drariLixField = field.get(dataSource);
		SpinnerAdapter adapter = this.getAdapter();
		// Linear search using equals on the adapter items; if nothing matches, both the selection
		// and skipEvent stay as they were.
		for (int i=0; i<adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(drariLixField)) {
				// only a change of a shown selection fires the event that resets the flag
				skipEvent = getSelectedItemPosition() != i || getSelectedView() == null;
				this.setSelection(i);
				break;
			}
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		onSelectedListener = listener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener onBeforeSelectListener) {
		throw new UnsupportedOperationException();
	}

	// OnItemSelectedListener
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Consumes the flag set in Bind, so the one event Bind causes is ignored; events after it
		// write through.
		if (!skipEvent) {
			try {
				BindField.set(BindObject, parent.getItemAtPosition(position));
				if (onSelectedListener != null)
					onSelectedListener.onSelected(this);
			} catch (Exception e) {
				;;
			}
		}
		else
			skipEvent = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
			
	}
	
	@Override
	public void setHint(String arg0) {
	}

	@Override
	public Object get() {
		// Reads the spinner's current item, not the bound field; the two differ until a selection
		// event has written it.
		return this.getSelectedItem();
	}

	@Override
	public void set(Object object) {
		// Unlike Bind, this leaves skipEvent alone, so a changed selection writes the item into
		// the bound field and notifies the listener as a user choice would.
		SpinnerAdapter adapter = this.getAdapter();
		for (int i=0; i<adapter.getCount(); i++) {
			if (object.equals(adapter.getItem(i))) {
				this.setSelection(i);
				break;
			}
		}
	}
}
