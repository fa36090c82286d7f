/*
 * An EditText that mirrors its text into a field of a bound object through reflection. Bind reads
 * the field once to fill the box, and every later text change writes the current string back to
 * that same field and then notifies the selected listener, if one is set.
 */
package ru.renmelio.dbwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;

public class TextWidget extends EditText implements DrariLixWidget {

	void Init(){
	}

	public TextWidget(Context context) {
		super(context);
		Init();
	}

	public TextWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public TextWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private Object BindObject = null;
	private Field BindField = null;
	@Override
	public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException {
		BindObject = object;
		BindField = field;
		Object value = field.get(object);
		// A null field value shows as an empty box rather than the word null.
		if (value!=null){
			setText(value.toString());
		}
		else
			setText("");
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		super.onTextChanged(text, start, before, after);
		// Until Bind runs, BindObject is null and edits are written nowhere; any exception from
		// the reflective set, such as a field that cannot hold a String, is ignored so typing goes
		// on.
		if (BindObject!=null){
			try {
				BindField.set(BindObject, text.toString());
			} catch (Exception e) {
			}
		}
		if (onSelectedListener!=null){
			onSelectedListener.onSelected(this);
		}
	}

	private OnSelectedListener onSelectedListener = null;
	@Override
	public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
		this.onSelectedListener = onSelectedListener;
	}

	@Override
	public void setOnBeforeSelectListener(
			OnBeforeSelectListener onBeforeSelectListener) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public Object get() {
		// Returns the live Editable, not a String copy.
		return getText();
	}

	@Override
	public void set(Object value) {
		setText(value.toString());
	}

	@Override
	public void setHint(String hint) {
		super.setHint(hint);
	}
}
