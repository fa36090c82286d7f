/*
 * Formats a pair of numbers as "first/second" at a fixed precision, rebuilding the string on every
 * setter call so that toString only returns it.
 */
package ru.rendafen.dbwidgets;

import ru.drarilix.multiversion.Formatter;

public class DoubleNumberField
{
	double	value1;
	double 	value2;
	String	result;
	String  FormatStr;
	int     Precision;
	boolean ShowZero;

	public DoubleNumberField(double value1, double value2, int Precision, boolean ShowZero)
	{
		this.value1 = value1;
		this.value2 = value2;
		this.Precision = Precision;
		this.ShowZero = ShowZero;

		FormatStr = "%." + Integer.toString(Precision) + "f";

		updateResult();
	}

	public double getValue1()
	{
		return value1;
	}

	public double getValue2()
	{
		return value2;
	}

	public void setValue1(double value)
	{
		value1 = value;

		updateResult();
	}

	public void setValue2(double value)
	{
		value2 = value;

		updateResult();
	}

	/**
	 * A positive Precision uses "%.Nf", so 2 turns 3.14159 into 3.14 (the decimal separator
	 * follows the default locale). A Precision of zero or below rounds to a multiple of
	 * 10^-Precision and trims zeros, so 0 turns 2.6 into "3". With ShowZero off a zero shows as
	 * "-": 0 and 5 at Precision 2 give "-/5.00", and two zeros give "".
	 */
	void updateResult()
	{
		String value1Text = null, value2Text = null;

		if (!ShowZero && value1 == 0)
			value1Text = "-";
		else if (Precision > 0)
			value1Text = String.format(FormatStr, value1);
		else {
			double power = Math.pow(10, Precision);
			value1Text = Formatter.formatDoubleTrimZeros(Math.round(value1 * power) / power);
		}

		if (!ShowZero && value2 == 0)
			value2Text = "-";
		else if (Precision > 0)
			value2Text = String.format(FormatStr, value2);
		else {
			double power = Math.pow(10, Precision);
			value2Text = Formatter.formatDoubleTrimZeros(Math.round(value2 * power) / power);
		}

		if (ShowZero)
			result = value1Text + "/" + value2Text;
		else if (value1Text.equals("-") && value2Text.equals("-"))
			result = "";
		else
			result = value1Text + "/" + value2Text;
	}

	public String toString()
	{
		return result;
	}
}
