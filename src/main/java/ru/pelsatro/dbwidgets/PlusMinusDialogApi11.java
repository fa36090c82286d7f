/*
 * Shows a dialog that edits a signed decimal number through nine digit wheels, six integer and
 * three fraction places, next to a free-text field. The shared field value drives everything: a
 * wheel change rebuilds the number with that digit replaced, updateValue rounds it and writes the
 * text, and updateTextFields sets every wheel from the digits. Typing reparses value through the
 * text watcher. OK reports value to the listener, Clear reports null when enabled, and Cancel only
 * dismisses.
 */
package ru.pelsatro.dbwidgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import ru.drarilix.multiversion.Formatter;
import ru.pelsatro.R;

public class PlusMinusDialogApi11 extends Dialog {
	
	public interface OnValueChangedListener {
		/**
		 * Receives the number on OK or null on Clear, hence Double rather than double.
		 */
		public void onValueChanged(Double newValue);
	}

	private OnValueChangedListener listener = null;
	private double value;
	private final String header;

	private final int length;
	private final int precision;
	/**
	 * Controls whether the Clear button, which reports null, is shown.
	 */
	private final boolean isClearable;
	
	
	private EditText editValue;
	private View viewMinus;
	private NumberPicker pickerI6;
	private NumberPicker pickerI5;
	private NumberPicker pickerI4;
	private NumberPicker pickerI3;
	private NumberPicker pickerI2;
	private NumberPicker pickerI1;
	private NumberPicker pickerF1;
	private NumberPicker pickerF2;
	private NumberPicker pickerF3;
	
	public PlusMinusDialogApi11(Context context, Double value, String header, int length, int precision, boolean isClearable) {
		super(context);
		this.value = (value == null ? 0 : value.doubleValue());
		this.header = header;
		this.length = length;
		this.precision = precision;
		this.isClearable = isClearable;
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plus_minus_54_11);

		editValue = (EditText)findViewById(R.id.editValue);
		editValue.addTextChangedListener(onValueChanged);
		
		viewMinus = findViewById(R.id.viewMinus);
		pickerI6 = (NumberPicker)findViewById(R.id.pickerI6);
		pickerI5 = (NumberPicker)findViewById(R.id.pickerI5);
		pickerI4 = (NumberPicker)findViewById(R.id.pickerI4);
		pickerI3 = (NumberPicker)findViewById(R.id.pickerI3);
		pickerI2 = (NumberPicker)findViewById(R.id.pickerI2);
		pickerI1 = (NumberPicker)findViewById(R.id.pickerI1);
		pickerF1 = (NumberPicker)findViewById(R.id.pickerF1);
		pickerF2 = (NumberPicker)findViewById(R.id.pickerF2);
		pickerF3 = (NumberPicker)findViewById(R.id.pickerF3);

		pickerI6.setMaxValue(9);
		pickerI6.setMinValue(0);
		pickerI5.setMaxValue(9);
		pickerI5.setMinValue(0);
		pickerI4.setMaxValue(9);
		pickerI4.setMinValue(0);
		pickerI3.setMaxValue(9);
		pickerI3.setMinValue(0);
		pickerI2.setMaxValue(9);
		pickerI2.setMinValue(0);
		pickerI1.setMaxValue(9);
		pickerI1.setMinValue(0);
		pickerF1.setMaxValue(9);
		pickerF1.setMinValue(0);
		pickerF2.setMaxValue(9);
		pickerF2.setMinValue(0);
		pickerF3.setMaxValue(9);
		pickerF3.setMinValue(0);

		pickerI6.setOnValueChangedListener(onPlusMinusClick);
		pickerI5.setOnValueChangedListener(onPlusMinusClick);
		pickerI4.setOnValueChangedListener(onPlusMinusClick);
		pickerI3.setOnValueChangedListener(onPlusMinusClick);
		pickerI2.setOnValueChangedListener(onPlusMinusClick);
		pickerI1.setOnValueChangedListener(onPlusMinusClick);
		pickerF1.setOnValueChangedListener(onPlusMinusClick);
		pickerF2.setOnValueChangedListener(onPlusMinusClick);
		pickerF3.setOnValueChangedListener(onPlusMinusClick);

	        // Same column rule as the button dialog; e.g. length 5 and precision 3 leave i = 2,
	        // hiding I3 to I6 and no fraction wheel.
	        int i = length - precision;
		if (i < 6) {
			pickerI6.setVisibility(View.GONE);
		}
		if (i < 5) {
			pickerI5.setVisibility(View.GONE);
		}
		if (i < 4) {
			pickerI4.setVisibility(View.GONE);
		}
		if (i < 3) {
			pickerI3.setVisibility(View.GONE);
		}
		if (i < 2) {
			pickerI2.setVisibility(View.GONE);
		}
		if (i < 1) {
			pickerI1.setVisibility(View.GONE);
		}
		if (precision < 3) {
			pickerF3.setVisibility(View.GONE);
		}
		if (precision < 2) {
			pickerF2.setVisibility(View.GONE);
		}
		if (precision < 1) {
			pickerF1.setVisibility(View.GONE);
		}

		// Snaps the starting value to three decimals and fills text and wheels; needs the views
		// found above.
		updateValue();
		
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onValueChanged(value);
				}
				dismiss();
			}
		});
	
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	
		View buttonClear = findViewById(R.id.buttonClear);
		buttonClear.setVisibility(isClearable ? View.VISIBLE : View.GONE);
		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onValueChanged(null);
				}
				dismiss();
			}
		});
	
		setTitle(header);
	}

	private final NumberPicker.OnValueChangeListener onPlusMinusClick = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker sender, int oldVal, int newVal) {
			// the leading 1 keeps a fixed 10-character layout: six integer digits at 1..6, three fraction digits at 7..9
			long inputValue = Math.round(Math.abs(value) * 1000) + 1000000000;
			char[] inputNumber = Long.toString(inputValue).toCharArray();
			if (sender == pickerI6) {
				inputNumber[1] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerI5) {
				inputNumber[2] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerI4) {
				inputNumber[3] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerI3) {
				inputNumber[4] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerI2) {
				inputNumber[5] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerI1) {
				inputNumber[6] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerF1) {
				inputNumber[7] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerF2) {
				inputNumber[8] = Character.forDigit(newVal, 10);
			}
			else if (sender == pickerF3) {
				inputNumber[9] = Character.forDigit(newVal, 10);
			}
			// The marker digit becomes a space, which Double.parseDouble trims.
			inputNumber[0] = ' ';
			// The sign comes from the old value, so wheels never change it and a zero value stays
			// non-negative.
			double signValue = (value >= 0 ? 1 : -1);
			value = signValue * Double.parseDouble(new String(inputNumber)) / 1000.0;
			updateValue();
		}
	};

	void updateValue() {
		// Cuts to three decimals; the 0.1 thousandth of slack absorbs drift, e.g.
		// 0.30000000000000004 becomes 0.3.
		value = Math.floor(value * 1000 + .1) / 1000;
		// Normalised for parseDouble; setText fires the watcher, which reparses value from this
		// text.
		editValue.setText(Formatter.formatDoubleTrimZeros(value).replace(',', '.').replaceAll("\\s", ""));
		updateTextFields();
	}

	private final TextWatcher onValueChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Unparseable text, such as an empty field or a lone minus sign, sets value to 0.
				value = Double.parseDouble(editValue.getText().toString().replace(',', '.'));
			}
			catch (Exception ex) {
				value = 0;
			}
			updateTextFields();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	void updateTextFields() {
		viewMinus.setVisibility((value < 0) ? View.VISIBLE : View.GONE);
		// Every wheel is reset first because the loop below stops after the highest non-zero
		// digit.
		pickerI6.setValue(0);
		pickerI5.setValue(0);
		pickerI4.setValue(0);
		pickerI3.setValue(0);
		pickerI2.setValue(0);
		pickerI1.setValue(0);
		pickerF1.setValue(0);
		pickerF2.setValue(0);
		pickerF3.setValue(0);
		NumberPicker np = null;
		// Least significant digit first: 7.05 gives 7050, setting F3 to 0, F2 to 5, F1 to 0 and I1
		// to 7.
		long intValue = Math.round(Math.abs(value) * 1000);
		for (int n = -3; intValue != 0; n++, intValue /= 10) {
			int modulo = (int)(intValue % 10);
			switch (n) {
			case -3:
				np = pickerF3;
				break;
			case -2:
				np = pickerF2;
				break;
			case -1:
				np = pickerF1;
				break;
			case 0:
				np = pickerI1;
				break;
			case 1:
				np = pickerI2;
				break;
			case 2:
				np = pickerI3;
				break;
			case 3:
				np = pickerI4;
				break;
			case 4:
				np = pickerI5;
				break;
			case 5:
				np = pickerI6;
				break;
			// Digits above the hundred-thousands place have no wheel and are skipped.
			default:
				np = null;
				break;
			}
			if (np != null) {
				np.setValue(modulo);
			}
		}
	}

}
