/*
 * Formats a number with the given DecimalFormat and caches the text, which is empty for zero
 * unless ShowZero was set; setValue refreshes it.
 */
package ru.obrerex.dbwidgets;

import java.text.DecimalFormat;

public class NumberField {

	double Value = 0;
	String result;
	boolean ShowZero = false;
	DecimalFormat format; 
	
	public NumberField(double v, DecimalFormat fmt, boolean showzero) {
		Value = v;
		ShowZero = showzero;
		format = fmt;
		updateResult();
	}

	public double getValue(){ return Value; }
	
	public void setValue(double v){
		Value = v;
		updateResult();
	}
	
	void updateResult(){
		if (ShowZero || Value != 0) 
		    result = format.format(Value);
		else
			 result = ""; 
	}
	
	@Override
	public String toString() {
		return result;
	}
	
	
}
