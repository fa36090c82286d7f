/*
 * Keeps a double and its text from a DecimalFormat, cached by the constructor and setValue so
 * toString just returns it; zero gives an empty string unless ShowZero is set.
 */
package ru.quadato.dbwidgets;

import java.text.DecimalFormat;

public class NumberField {
	public NumberField(double value, DecimalFormat format, boolean showZero) {
		this.Value = value;
		this.ShowZero = showZero;
		this.f = format;
		updateResult();
	}
	boolean ShowZero;
	double Value;
	DecimalFormat f;
	String result; 
	public double getValue() {
		return Value;
	}
	public void setValue(double value) {
		Value = value;
		updateResult();
	}
	void updateResult() {
		// Format is not called on this branch.
		if (!ShowZero && (Value==0.0)) result = "";
		else result = f.format(Value);
	}
		
	public String toString() {
		return result;
	}
}
