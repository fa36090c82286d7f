/*
 * Evaluates an expression with an ExpressionEvaluator each time toString is called and formats the
 * number at a fixed precision. Variables given through setVariable stay in the evaluator, so they
 * apply to every later evaluation.
 */
package ru.renmelio.dbwidgets;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;

public class ExpressionField {
	String Expression = "";
	boolean ShowZero = false;
	int Precision = 0;
	String FormatStr;
	
	ExpressionEvaluator Calc = new ExpressionEvaluator(Globals.context);
	
	public ExpressionField(String expression, int Precision, boolean ShowZero) {
		this.Expression= expression;
		this.Precision = Precision;
		this.ShowZero = ShowZero;
		FormatStr = "%." + Integer.toString(Precision)+"f";
	}

	public String getExpression() {
		return Expression;
	}

	public void setExpression(String Expression) {
		this.Expression = Expression;
	}
	
	public void setVariable(String name, String alias, double value) {
		this.Calc.setVariable(name, alias, value);
	}
	
	@Override
	public String toString() {
		double value = 0;
		try {
			// Any evaluation or parse failure leaves value at 0, which shows as empty text unless
			// ShowZero is set.
			value = Double.parseDouble(Calc.evaluate(Expression));
		} catch (Exception ex) {
			
		}
		if (!ShowZero && value == 0d) {
			return "";
		} else {
			if (Precision > 0) {
				return String.format(FormatStr, value);
			} else {
				// Precision 0 gives an m of 1, so 7.6 shows as 8.
				double m = Math.pow(10, -Precision);
				return Formatter.formatDoubleTrimZeros(Math.round(value/m)*m);
			}
		}
	}
}
