/*
 * Edits a decimal number as text and keeps a double field of a bound object in step with each
 * edit. A RuEnDecimalFormat set up in init both formats values for display and parses typed text.
 * Bind fills in the text before it marks the object as bound. From then on, onTextChanged parses
 * every change, writes it with setDouble and notifies the selected listener.
 */
package ru.renmelio.dbwidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Locale;

import ru.drarilix.common.RuEnDecimalFormat;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.renmelio.R;

public class DecimalWidget extends EditText implements DrariLixWidget {

	private Object BindObject = null;
	private Field BindField = null;
	private RuEnDecimalFormat f;
	/**
	 * Only layout attributes set this. Without attrs it stays false, while a layout that omits
	 * show_zero gives true.
	 */
	private boolean showZero;
	
	private OnSelectedListener onSelectedListener = null;
	private Locale locale = Locale.getDefault();

	public DecimalWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	public DecimalWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public DecimalWidget(Context context) {
		super(context);
		init(context, null);
	}

	@Override
	public Double get() {
		// Text that does not parse, including an empty field, yields 0 instead of an exception.
		try {
			return f.parse(this.getText().toString()).doubleValue();
		} catch (Exception ex) {
			return 0d;
		}
	}

	@Override
	public void set(Object value) {
		// Write failures are ignored. When bound, the setText below also passes through
		// onTextChanged, which writes the parsed value a second time.
		if (BindObject != null)
		try {
			BindField.set(BindObject, value);
		} catch (Exception ex) {
		}
		this.setText(f.format(value));
	}
	
	void init(Context context, AttributeSet attrs) {
		int precision = 2;
		if (attrs != null) {
			// The array and the indices read both come from DecimalWidget.
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DecimalWidget);
			precision = array.getInt(R.styleable.DecimalWidget_precision, 2);
			showZero = array.getBoolean(R.styleable.DecimalWidget_show_zero, true);
			array.recycle();
		}
		// f is created also without attrs, with the default precision of 2.
		f = new RuEnDecimalFormat();
		// Both limits get the same value, so the format is asked for exactly precision fraction
		// digits.
		f.setMaximumFractionDigits(precision);
		f.setMinimumFractionDigits(precision);
		
		this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The minimum width of 100 is scaled to pixels by the screen density.
		this.setMinimumWidth((int)(100*getResources().getDisplayMetrics().density));
	}

	@Override
	public void Bind(Object obj, Field fld) throws IllegalArgumentException,
			IllegalAccessException {
		// fld must be readable with getDouble. Clearing BindObject first also detaches any object
		// from an earlier Bind while the new text goes in.
		this.BindObject = null;
		this.BindField = fld;
			double v = fld.getDouble(obj);
			if (!showZero && v == 0) {
				// With show_zero false, a zero is shown as empty text; the field is not yet bound,
				// so onTextChanged leaves it alone.
				this.setText("");
			} else {
				this.setText(f.format(v));
			}
			this.BindObject = obj;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int count) {
		super.onTextChanged(text, start, before, count);
		// This runs only after Bind. Each edit that leaves parseable text updates the field and
		// fires the listener.
		if (BindObject != null) {
			try {
				double v = f.parse(text.toString()).doubleValue();
				this.BindField.setDouble(BindObject, v);
				if (onSelectedListener != null) {
					onSelectedListener.onSelected(this);
				}
			} catch (Exception ex) {
				// On text that does not parse, the field keeps its last value and the view shows
				// an error.
				this.setError("Неверное значение");
			}
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		this.onSelectedListener = listener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		// Always throws UnsupportedOperationException, so this widget cannot take a before-select
		// listener.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void setHint(String s) {
		super.setHint(s);
	}
}
