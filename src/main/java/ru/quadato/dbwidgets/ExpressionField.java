/*
 * Holds an expression and the evaluator for its variables, and evaluates and formats the result on
 * each toString call, so a variable set in between shows up on the next call.
 */
package ru.quadato.dbwidgets;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;

public class ExpressionField {

	String Expression = "";
	String FormatStr;    
	boolean ShowZero = false;
	int Precision = 0;
	ExpressionEvaluator Calc = new ExpressionEvaluator(Globals.context);
		
	public ExpressionField(String expression, int precision, boolean showZero) {
		this.Expression = expression;
		this.Precision = precision;
		this.ShowZero = showZero;
		// Fixed here from the constructor's precision; setExpression does not change it.
		this.FormatStr = "%."+Integer.toString(precision)+"f";
	}

	public String getExpression() {
		return Expression;
	}

	public void setExpression(String expression) {
		this.Expression = expression;
	}
		
	public void setVariable(String name, String type, double value) {
		Calc.setVariable(name, type, value);
	}
	
	@Override
	public String toString() {
		
		double e;
		
		// Any evaluation or number-parsing failure counts as 0, which is then hidden unless
		// ShowZero is set.
		try {
			e = Double.parseDouble(Calc.evaluate(Expression));
		} catch (Exception ex) {
			e = 0.0;
		}
		
		if (!ShowZero && e==0) return "";
		
		if (Precision>0) {
			return String.format(FormatStr, e);
		} else {
			// Precision <= 0 rounds to 10^-Precision, with zeros trimmed. With -1, p is 10,
			// so 47 shows as 50.
			double p = Math.pow(10, -Precision); 
			return Formatter.formatDoubleTrimZeros(Math.round(e / p) * p);
		}
		
	}
}
