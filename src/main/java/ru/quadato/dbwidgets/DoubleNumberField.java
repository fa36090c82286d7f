/*
 * Formats two numbers as a/b at a fixed precision, rebuilding the cached text whenever a value
 * changes so that toString just returns it.
 */
package ru.quadato.dbwidgets;

import ru.drarilix.multiversion.Formatter;

public class DoubleNumberField {

	double	value1	= 0;
	double	value2	= 0;

	String FormatStr = "";

	boolean ShowZero = false;
	int 	Precision = 0;

	String result = "";
		
	public DoubleNumberField(double value1, double value2, int precision, boolean showZero) {
		this.value1 = value1;
		this.value2 = value2;
		this.Precision = precision;
		this.ShowZero = showZero;
		// Built once from the constructor's precision; with 2 it is %.2f, so 3.14159 prints as
		// 3.14 in the default locale's number format.
		this.FormatStr = "%."+Integer.toString(precision)+"f";
		updateResult();
	}

	public double getValue1() {
		return value1;
	}

	public double getValue2() {
		return value2;
	}
	
	public void setValue1(double value1) {
		this.value1 = value1;
		updateResult();
	}

	public void setValue2(double value2) {
		this.value2 = value2;
		updateResult();
	}

	void updateResult() {
	
		String s1 = "-";
		String s2 = "-";
		
		// A zero value prints as a dash unless ShowZero is set.
		if (ShowZero || value1!=0) {
			if (Precision>0) {
				s1 = String.format(FormatStr, value1);
			} else {
				// For Precision <= 0, the value is rounded to 10^-Precision and the zeros are
				// trimmed. With -2, 1234 becomes 12.34, then 12, then 1200. With 0 it rounds to
				// whole numbers.
				double p = Math.pow(10, Precision);
				double v1 = Math.round(value1 * p) / p;
				s1 = Formatter.formatDoubleTrimZeros(v1);
			}
		}

		if (ShowZero || value2!=0) {
			if (Precision>0) {
				s2 = String.format(FormatStr, value2);
			} else {
				double p = Math.pow(10, Precision);
				double v2 = Math.round(value2 * p) / p;
				s2 = Formatter.formatDoubleTrimZeros(v2);
			}
		}
		
		// Without ShowZero, two zeros give empty text, while a single zero keeps its dash next to
		// the other value.
		if (ShowZero)
			result = s1 + "/" + s2;
		else 
			if (s1.equals("-") && s2.equals("-"))
				result = "";
			else
				result = s1 + "/" + s2;
	}
	
	@Override
	public String toString() {
		return result;
	}
}
