/*
 * Evaluates an expression string with ExpressionEvaluator each time toString is called and formats
 * the result at a fixed precision. setVariable passes values to that same evaluator, so they must
 * be set before the text is read.
 */
package ru.rendafen.dbwidgets;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;

public class ExpressionField
{
	String Expression = "";
	boolean ShowZero = false;
	int     Precision = 0;
	String FormatStr;

	ExpressionEvaluator Calc = new ExpressionEvaluator(Globals.context);

	public ExpressionField(String Expression, int Precision, boolean ShowZero)
	{
		this.Expression = Expression;
		this.Precision = Precision;
		this.ShowZero = ShowZero;

		FormatStr = "%." + Integer.toString(Precision) + "f";
	}

	public String getExpression()
	{
		return Expression;
	}

	public void setExpression(String value)
	{
		Expression = value;
	}

	public void setVariable(String tableId, String column, double value)
	{
		Calc.setVariable(tableId, column, value);
	}

	public String toString()
	{
		// A failed evaluation or a non-numeric result counts as 0, so with ShowZero off it shows
		// as "".
		double value = 0;
		try {
			value = Double.parseDouble(Calc.evaluate(Expression));
		} catch (Exception ex) {}

		if (!ShowZero && value == 0)
			return "";
		else if (Precision > 0)
			return String.format(FormatStr, value);
		else {
			// For Precision of zero or below, power is 10^-Precision. So -2 rounds 1234 to
			// round(12.34)*100 = 1200, and 0 rounds to whole numbers.
			double power = Math.pow(10, -Precision);
			return Formatter.formatDoubleTrimZeros(Math.round(value / power) * power);
		}
	}
}
