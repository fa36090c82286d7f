/*
 * Edits a double field as text with a fixed number of fraction digits. Bind fills the text from
 * the bound field. After that, each text change is parsed, written straight back with setDouble
 * and reported to the listener, so the field tracks the text as it is typed.
 */
package ru.quadato.dbwidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.RuEnDecimalFormat;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;

public class DecimalWidget extends EditText implements DrariLixWidget {

	private Object BindObject = null;
	private Field BindField = null;
	private OnSelectedListener onSelectedListener = null;
	private RuEnDecimalFormat decimalFormat;
	private Locale locale = Locale.getDefault();
	private boolean showZero;
	
	public DecimalWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DecimalWidget(Context context) {
		super(context);
		init(context, null);
	}
	
	public DecimalWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Text that does not parse, including an empty field, reads as 0.0.
	 */
	public Double get() {
		try {
			return decimalFormat.parse(getText().toString()).doubleValue();
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	/**
	 * The bound field gets obj as given; the setText below then fires onTextChanged, which writes
	 * the parsed value again.
	 */
	public void set(Object obj) {
		if (BindObject!=null)
			try {
				BindField.set(BindObject, obj);
			} catch (Exception e) {
			}
		setText(decimalFormat.format(obj));
	}
	
	void init(Context ctx, AttributeSet attrs) {
		// Minimum and maximum fraction digits are both set to this precision, so with the default
		// of 2 a value of 3 is shown with two fraction digits.
		int decimalcount = 2;
		
		if (attrs!=null) {
			TypedArray a = ctx.obtainStyledAttributes(attrs,R.styleable.DrariLix);
			decimalcount = a.getInt(R.styleable.DrariLix_precision, 2);
			// Without attributes, showZero keeps its field default of false, so a zero bound value
			// then shows as empty text.
			showZero = a.getBoolean(R.styleable.DrariLix_show_zero, true);
			a.recycle();
		}
		decimalFormat = new RuEnDecimalFormat();
		decimalFormat.setMaximumFractionDigits(decimalcount);
		decimalFormat.setMinimumFractionDigits(decimalcount);
					
		this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		setMinimumWidth((int)(100*this.getResources().getDisplayMetrics().density));
	}
	
	@Override
	public void Bind(Object bindObject, Field bindField)
			throws IllegalArgumentException, IllegalAccessException {
		// BindObject stays null while the text is filled, so onTextChanged neither writes back nor
		// fires the listener during Bind; it is set only afterwards.
		BindObject = null;
		BindField = bindField;
		double value = bindField.getDouble(bindObject);
		if (!showZero && value==0) setText("");
		else setText(decimalFormat.format(value));
		BindObject = bindObject;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// This guard also covers text set before Bind, including any set during the superclass
		// constructor.
		if (BindObject == null) return;
		try {
			double value = decimalFormat.parse(text.toString()).doubleValue();
			BindField.setDouble(BindObject, value);
			if (onSelectedListener!=null)
				onSelectedListener.onSelected(this);
		} catch (Exception e) {
			setError("Неверное значение");
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
		this.onSelectedListener = onSelectedListener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHint(String s) {
		super.setHint(s);
	}
	
	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
	}

	@Override
    public void setError(String error) {
    }
}
