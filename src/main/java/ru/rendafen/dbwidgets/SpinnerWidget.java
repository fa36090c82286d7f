/*
 * A Spinner whose adapter supplies the choices and whose selection is tied to an object field.
 * Bind selects the item equal to the field's value. Each user selection writes the chosen item
 * into the field and notifies the select listener. skipEvent suppresses the selection callback
 * caused by Bind's own setSelection, so binding neither writes back nor notifies. An adapter must
 * be set before Bind or set.
 */
package ru.rendafen.dbwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;

public class SpinnerWidget extends Spinner implements DrariLixWidget, AdapterView.OnItemSelectedListener
{
	private Object BindObject=null;
	private Field BindField=null;
	private OnSelectedListener onSelectedListener=null;
	/**
	 * Set by Bind; the next onItemSelected clears it and returns without writing.
	 */
	private boolean skipEvent=false;
	
	public SpinnerWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	public SpinnerWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public SpinnerWidget(Context context)
	{
		super(context);
		Init();
	}
	
	void Init()
	{
		setOnItemSelectedListener(this);
		setBackgroundResource(R.drawable.widget);
	}
	
	@Override
	public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException 
	{
		BindObject=object;
		BindField=field;

		Object o = field.get(object);
		
		SpinnerAdapter adapter = getAdapter();
		
		// If no item equals the field value, the selection and skipEvent stay unchanged. Items
		// must be non-null because equals is called on each.
		for (int r=0; r<adapter.getCount();r++)
		{
			Object item = adapter.getItem(r);
			if (item.equals(o))
			{
				// only a change of a shown selection fires the event that resets the flag
				skipEvent=getSelectedItemPosition()!=r || getSelectedView()==null;
				setSelection(r);
				break;
			}
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) 
	{
		onSelectedListener=listener;
	}
	
	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) 
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// Consumes exactly one callback, the one triggered by Bind.
		if (skipEvent) 
		{
			skipEvent=false;
			return;
		}
		
		try
		{
			// Before Bind, BindField is null and the write throws. The catch drops the exception,
			// so the listener is not called either.
			BindField.set(BindObject, parent.getItemAtPosition(position));
			if (onSelectedListener!=null)
			{
				onSelectedListener.onSelected(this);
			}
		} catch (Exception E)
		{
			
		}
		
	}

	@Override
	public void set(Object value)
	{
		// value must be non-null. Because skipEvent is not raised here, a changed selection later
		// reaches onItemSelected and notifies the listener.
		SpinnerAdapter adapter = getAdapter(); 
		
		for (int r=0; r<adapter.getCount();r++)
		{
			if (value.equals(adapter.getItem(r)))
			{
				setSelection(r);
				try
				{
					BindField.set(BindObject, value);
				} catch (Exception E)
				{
					
				}
				break;
			}
		}
	}

	@Override
	public Object get()
	{
		// Reads the spinner's selection, not the bound field.
		return getSelectedItem();
	}

	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter)
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void setError(String descr) {

	}

	@Override
	public void setHint(String descr) {

	}

}
