/*
 * Shows a dialog for editing a signed decimal number digit by digit. It has a free-text field and
 * a plus and minus button for each of up to six integer and three fraction digit columns. The
 * number lives in the shared field value. Button clicks turn into a signed step for updateValue,
 * which rounds to three decimals, writes the text field and redraws the digit labels through
 * updateTextFields. Typing reparses value through the text watcher. One touch listener turns
 * press-and-hold into repeated clicks, and OK hands value to the registered listener before
 * dismissing.
 */
package ru.pelsatro.dbwidgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.drarilix.multiversion.Formatter;
import ru.pelsatro.R;

public class PlusMinusDialog extends Dialog {
	
	public interface OnValueChangedListener {
		public void onValueChanged(double newValue);
	}

	/**
	 * Null until set; OK then only dismisses without reporting anything.
	 */
	OnValueChangedListener listener = null;
	/**
	 * Current number, read and written by the click handler, the text watcher and the label
	 * refresh; a null initial value starts as 0.
	 */
	double value;
	String header;

	/**
	 * length minus precision gives how many integer columns stay visible, and precision how many
	 * fraction columns.
	 */
	int length;
	int precision;

	EditText editValue;
	View viewMinus;
	/**
	 * I1 to I6 are the units to hundred-thousands places and F1 to F3 the tenths to thousandths,
	 * as the step values in onPlusMinusClick show.
	 */
	Button buttonPlusI6;
	Button buttonPlusI5;
	Button buttonPlusI4;
	Button buttonPlusI3;
	Button buttonPlusI2;
	Button buttonPlusI1;
	Button buttonPlusF1;
	Button buttonPlusF2;
	Button buttonPlusF3;
	TextView textI6;
	TextView textI5;
	TextView textI4;
	TextView textI3;
	TextView textI2;
	TextView textI1;
	TextView textF1;
	TextView textF2;
	TextView textF3;
	Button buttonMinusI6;
	Button buttonMinusI5;
	Button buttonMinusI4;
	Button buttonMinusI3;
	Button buttonMinusI2;
	Button buttonMinusI1;
	Button buttonMinusF1;
	Button buttonMinusF2;
	Button buttonMinusF3;
	
	public PlusMinusDialog(Context context, Double value, String header, int length, int precision) {
		super(context);
		this.value = (value == null ? 0 : value.doubleValue());
		this.header = header;
		this.length = length;
		this.precision = precision;
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plus_minus_54);

		editValue = (EditText)findViewById(R.id.editValue);
		// The watcher is attached before updateValue(0) runs, so the first setText already
		// reparses value through it.
		editValue.addTextChangedListener(onValueChanged);
		
		viewMinus = findViewById(R.id.viewMinus);
		buttonPlusI6 = (Button)findViewById(R.id.buttonPlusI6);
		buttonPlusI5 = (Button)findViewById(R.id.buttonPlusI5);
		buttonPlusI4 = (Button)findViewById(R.id.buttonPlusI4);
		buttonPlusI3 = (Button)findViewById(R.id.buttonPlusI3);
		buttonPlusI2 = (Button)findViewById(R.id.buttonPlusI2);
		buttonPlusI1 = (Button)findViewById(R.id.buttonPlusI1);
		buttonPlusF1 = (Button)findViewById(R.id.buttonPlusF1);
		buttonPlusF2 = (Button)findViewById(R.id.buttonPlusF2);
		buttonPlusF3 = (Button)findViewById(R.id.buttonPlusF3);
		textI6 = (TextView)findViewById(R.id.textI6);
		textI5 = (TextView)findViewById(R.id.textI5);
		textI4 = (TextView)findViewById(R.id.textI4);
		textI3 = (TextView)findViewById(R.id.textI3);
		textI2 = (TextView)findViewById(R.id.textI2);
		textI1 = (TextView)findViewById(R.id.textI1);
		textF1 = (TextView)findViewById(R.id.textF1);
		textF2 = (TextView)findViewById(R.id.textF2);
		textF3 = (TextView)findViewById(R.id.textF3);
		buttonMinusI6 = (Button)findViewById(R.id.buttonMinusI6);
		buttonMinusI5 = (Button)findViewById(R.id.buttonMinusI5);
		buttonMinusI4 = (Button)findViewById(R.id.buttonMinusI4);
		buttonMinusI3 = (Button)findViewById(R.id.buttonMinusI3);
		buttonMinusI2 = (Button)findViewById(R.id.buttonMinusI2);
		buttonMinusI1 = (Button)findViewById(R.id.buttonMinusI1);
		buttonMinusF1 = (Button)findViewById(R.id.buttonMinusF1);
		buttonMinusF2 = (Button)findViewById(R.id.buttonMinusF2);
		buttonMinusF3 = (Button)findViewById(R.id.buttonMinusF3);

		buttonPlusI6.setOnClickListener(onPlusMinusClick);
		buttonPlusI5.setOnClickListener(onPlusMinusClick);
		buttonPlusI4.setOnClickListener(onPlusMinusClick);
		buttonPlusI3.setOnClickListener(onPlusMinusClick);
		buttonPlusI2.setOnClickListener(onPlusMinusClick);
		buttonPlusI1.setOnClickListener(onPlusMinusClick);
		buttonPlusF1.setOnClickListener(onPlusMinusClick);
		buttonPlusF2.setOnClickListener(onPlusMinusClick);
		buttonPlusF3.setOnClickListener(onPlusMinusClick);
		
		buttonMinusI6.setOnClickListener(onPlusMinusClick);
		buttonMinusI5.setOnClickListener(onPlusMinusClick);
		buttonMinusI4.setOnClickListener(onPlusMinusClick);
		buttonMinusI3.setOnClickListener(onPlusMinusClick);
		buttonMinusI2.setOnClickListener(onPlusMinusClick);
		buttonMinusI1.setOnClickListener(onPlusMinusClick);
		buttonMinusF1.setOnClickListener(onPlusMinusClick);
		buttonMinusF2.setOnClickListener(onPlusMinusClick);
		buttonMinusF3.setOnClickListener(onPlusMinusClick);

		buttonPlusI1.setOnTouchListener(buttonTouchListener);
		buttonPlusI2.setOnTouchListener(buttonTouchListener);
		buttonPlusI3.setOnTouchListener(buttonTouchListener);
		buttonPlusI4.setOnTouchListener(buttonTouchListener);
		buttonPlusI5.setOnTouchListener(buttonTouchListener);
		buttonPlusI6.setOnTouchListener(buttonTouchListener);
		buttonPlusF1.setOnTouchListener(buttonTouchListener);
		buttonPlusF2.setOnTouchListener(buttonTouchListener);
		buttonPlusF3.setOnTouchListener(buttonTouchListener);

		buttonMinusI1.setOnTouchListener(buttonTouchListener);
		buttonMinusI2.setOnTouchListener(buttonTouchListener);
		buttonMinusI3.setOnTouchListener(buttonTouchListener);
		buttonMinusI4.setOnTouchListener(buttonTouchListener);
		buttonMinusI5.setOnTouchListener(buttonTouchListener);
		buttonMinusI6.setOnTouchListener(buttonTouchListener);
		buttonMinusF1.setOnTouchListener(buttonTouchListener);
		buttonMinusF2.setOnTouchListener(buttonTouchListener);
		buttonMinusF3.setOnTouchListener(buttonTouchListener);
		
		// Hides integer columns above the available places; e.g. length 7 and precision 2 give i =
		// 5, so only I6 is hidden. An i above 6 adds no columns.
		int i = length - precision;
		if (i < 6) {
			buttonPlusI6.setVisibility(View.GONE);
			buttonMinusI6.setVisibility(View.GONE);
			textI6.setVisibility(View.GONE);
		}
		if (i < 5) {
			buttonPlusI5.setVisibility(View.GONE);
			buttonMinusI5.setVisibility(View.GONE);
			textI5.setVisibility(View.GONE);
		}
		if (i < 4) {
			buttonPlusI4.setVisibility(View.GONE);
			buttonMinusI4.setVisibility(View.GONE);
			textI4.setVisibility(View.GONE);
		}
		if (i < 3) {
			buttonPlusI3.setVisibility(View.GONE);
			buttonMinusI3.setVisibility(View.GONE);
			textI3.setVisibility(View.GONE);
		}
		if (i < 2) {
			buttonPlusI2.setVisibility(View.GONE);
			buttonMinusI2.setVisibility(View.GONE);
			textI2.setVisibility(View.GONE);
		}
		if (i < 1) {
			buttonPlusI1.setVisibility(View.GONE);
			buttonMinusI1.setVisibility(View.GONE);
			textI1.setVisibility(View.GONE);
		}
		if (precision < 3) {
			buttonPlusF3.setVisibility(View.GONE);
			buttonMinusF3.setVisibility(View.GONE);
			textF3.setVisibility(View.GONE);
		}
		if (precision < 2) {
			buttonPlusF2.setVisibility(View.GONE);
			buttonMinusF2.setVisibility(View.GONE);
			textF2.setVisibility(View.GONE);
		}
		if (precision < 1) {
			buttonPlusF1.setVisibility(View.GONE);
			buttonMinusF1.setVisibility(View.GONE);
			textF1.setVisibility(View.GONE);
		}

		// A zero step only snaps the starting value to three decimals and fills the text and
		// labels; it has to follow the view lookups above.
		updateValue(0);
		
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
	
		setTitle(header);
	}

	View.OnClickListener onPlusMinusClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			double step = 0;
			if (v == buttonPlusI1) {
				step = 1;
			}
			else if (v == buttonPlusI2) {
				step = 10;
			}
			else if (v == buttonPlusI3) {
				step = 100;
			}
			else if (v == buttonPlusI4) {
				step = 1000;
			}
			else if (v == buttonPlusI5) {
				step = 10000;
			}
			else if (v == buttonPlusI6) {
				step = 100000;
			}
			else if (v == buttonPlusF1) {
				step = 0.1;
			}
			else if (v == buttonPlusF2) {
				step = 0.01;
			}
			else if (v == buttonPlusF3) {
				step = 0.001;
			}
			else if (v == buttonMinusI1) {
				step = -1;
			}
			else if (v == buttonMinusI2) {
				step = -10;
			}
			else if (v == buttonMinusI3) {
				step = -100;
			}
			else if (v == buttonMinusI4) {
				step = -1000;
			}
			else if (v == buttonMinusI5) {
				step = -10000;
			}
			else if (v == buttonMinusI6) {
				step = -100000;
			}
			else if (v == buttonMinusF1) {
				step = -0.1;
			}
			else if (v == buttonMinusF2) {
				step = -0.01;
			}
			else if (v == buttonMinusF3) {
				step = -0.001;
			}
			// the digit wraps around within 0..9 instead of carrying into the next position
			int digit = (int)Math.floor(Math.abs(value / step) + 0.00001) % 10 + (step > 0 ? 1 : -1);
			// For a negative value the step flips so plus grows the magnitude: -5 with plus on I1
			// becomes -6.
			if (value < 0) {
				step *= -1;
			}
			// Wrap from 9 to 0: step becomes -9 times itself, so 19 plus 1 on I1 adds -9 and gives
			// 10, leaving the tens digit alone.
			if (digit >= 10) {
				step -= step * 10;
			}
			else if (digit < 0 && value != 0) {
				step = step - (step * 10);
			}
			updateValue(step);
		}
	};

	void updateValue(double addValue) {
		// Adding 0.1 before flooring absorbs binary drift: 0.1 + 0.2 = 0.30000000000000004 gives
		// floor(300.1) = 300, i.e. 0.3; anything beyond three decimals is cut off.
		value = Math.floor((value + addValue) * 1000 + .1) / 1000;
		// Commas become dots and whitespace is removed so Double.parseDouble can read the text
		// back; setText fires the text watcher, which reparses value before the labels are redrawn
		// here.
		editValue.setText(Formatter.formatDoubleTrimZeros(value).replace(',', '.').replaceAll("\\s", ""));
		updateTextFields();
	}

	TextWatcher onValueChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the whole field rather than the changed range; text parseDouble rejects, such
			// as an empty field or a lone minus sign, sets value to 0 without rewriting the field.
			try {
				value = Double.parseDouble(editValue.getText().toString().replace(',', '.'));
			}
			catch (Exception ex) {
				value = 0;
			}
			// Only labels are refreshed here, not the text, so typing does not re-enter this
			// watcher.
			updateTextFields();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	void updateTextFields() {
		viewMinus.setVisibility((value < 0) ? View.VISIBLE : View.GONE);
		// Places above the units start blank and the rest start at 0, so leading zeros stay hidden
		// once the loop stops.
		textI6.setText("");
		textI5.setText("");
		textI4.setText("");
		textI3.setText("");
		textI2.setText("");
		textI1.setText("0");
		textF1.setText("0");
		textF2.setText("0");
		textF3.setText("0");
		TextView tv = null;
		// Digits are peeled off the rounded thousandths, least significant first: 123.45 gives
		// 123450, writing 0 to F3, 5 to F2, 4 to F1, 3 to I1, 2 to I2 and 1 to I3.
		long intValue = Math.round(Math.abs(value) * 1000);
		for (int n = -3; intValue != 0; n++, intValue /= 10) {
			int modulo = (int)(intValue % 10);
			switch (n) {
			case -3:
				tv = textF3;
				break;
			case -2:
				tv = textF2;
				break;
			case -1:
				tv = textF1;
				break;
			case 0:
				tv = textI1;
				break;
			case 1:
				tv = textI2;
				break;
			case 2:
				tv = textI3;
				break;
			case 3:
				tv = textI4;
				break;
			case 4:
				tv = textI5;
				break;
			case 5:
				tv = textI6;
				break;
			// Digits above the hundred-thousands place have no label and are dropped.
			default:
				tv = null;
				break;
			}
			if (tv != null) {
				tv.setText(Integer.toString(modulo));
			}
		}
	}
	
	// repeats the click every 300 ms while the button is held down
	View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		// One listener instance serves all eighteen buttons, so these fields allow one repeat at a
		// time; pressing another button while one is held is consumed and ignored.
		private Runnable mAction;
		private Handler mHandler;
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mHandler != null)
					return true;
				// One click fires at once on press; the posted runnable then clicks and reposts
				// itself.
				v.performClick();
				mHandler = new Handler();
				mHandler.postDelayed(mAction = new Runnable() {
					@Override
					public void run() {
						v.performClick();
						mHandler.postDelayed(this, 300);
					}
				}, 300);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mHandler == null)
					return true;
				// The runnable keeps reposting itself, so removing it is what ends the repeat.
				mHandler.removeCallbacks(mAction);
				mHandler = null;
				mAction = null;
				break;
			default:
				break;
			}			
			// Returning true consumes every event, so the button's own click on release does not
			// fire in addition to performClick.
			return true;
		}
	};

}
