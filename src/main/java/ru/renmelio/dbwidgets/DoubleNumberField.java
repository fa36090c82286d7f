/*
 * Formats two numbers as value1/value2 at a fixed precision and recomputes the cached text
 * whenever either value changes.
 */
package ru.renmelio.dbwidgets;

import ru.drarilix.multiversion.Formatter;

public class DoubleNumberField {
	double value1 = 0d;
	double value2 = 0d;
	boolean ShowZero = false;
	int Precision = 0;
	String result;
	String FormatStr;
	
	public DoubleNumberField(double value1, double value2, int Precision, boolean ShowZero) {
		this.value1 = value1;
		this.value2 = value2;
		this.Precision = Precision;
		this.ShowZero = ShowZero;
		// Precision 2 gives %.2f. This pattern is used only when Precision is positive.
		FormatStr = "%." + Integer.toString(Precision)+"f";
		updateResult();
	}

	public double getValue1() {
		return value1;
	}

	public double getValue2() {
		return value2;
	}

	public void setValue1(double value) {
		this.value1 = value;
		updateResult();
	}

	public void setValue2(double value) {
		this.value2 = value;
		updateResult();
	}
	
	void updateResult() {
		String r1;
		// With ShowZero false, a zero prints as a dash.
		if (!ShowZero && value1 == 0d) {
			r1 = "-";
		} else {
			if (Precision > 0) {
				r1 = String.format(FormatStr, value1);
			} else {
				// Precision 0 gives an m of 1, so 2.6 rounds to 3 before trailing zeros are
				// trimmed.
				double m = Math.pow(10, Precision);
				r1 = Formatter.formatDoubleTrimZeros(Math.round(value1*m)/m);
			}
		}
		
		String r2;
		if (!ShowZero && value2 == 0d) {
			r2 = "-";
		} else {
			if (Precision > 0) {
				r2 = String.format(FormatStr, value2);
			} else {
				double m = Math.pow(10, Precision);
				r2 = Formatter.formatDoubleTrimZeros(Math.round(value2*m)/m);
			}
		}
		
		if (ShowZero) {
			result = r1+"/"+r2;
		} else {
			// When both values are zero and zeros are hidden, the text is empty. Values 5 and 0
			// give 5/-.
			if (r1.equals("-") && r2.equals("-")) {
				result = "";
			} else {
				result = r1+"/"+r2;
			}
		}
	}
	
	@Override
	public String toString() {
		return result;
	}
}
