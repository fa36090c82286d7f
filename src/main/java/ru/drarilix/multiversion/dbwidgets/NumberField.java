/*
 * Wraps a double with a DecimalFormat and caches the formatted text for toString. Each setValue
 * reformats the value. When showZero is false, a zero value shows as an empty string.
 */
package ru.drarilix.multiversion.dbwidgets;

import java.text.DecimalFormat;

public class NumberField
{
	double Value;
	boolean ShowZero;
	DecimalFormat f;
	String result;
	
	public double getValue(){return Value;}
	
	public void setValue(double value)
	{
		this.Value = value; 
		updateResult(); 
	}
	
	void updateResult()
	{
		if(!ShowZero && this.Value==0d)
		{
			result = "";
		}
		else
		{
			result = f.format(Value);
		}
	}
	
	public NumberField(double value, DecimalFormat format, boolean showZero)
	{
		Value = value;
		ShowZero = showZero;
		f = format;
		
		updateResult();
	}
	
	@Override
	public String toString()
	{return result;}
}
