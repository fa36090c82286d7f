/*
 * Holds a quantity of a good and keeps its display text ready for toString, rebuilding that text
 * after the constructor and after each setter. When a good is set and its getFract is false,
 * setCount and setGood round the count to a whole number. The text comes from
 * Formatter.formatGoodBaseCount, which receives the good, the unit and the show flags.
 */
package ru.drarilix.multiversion.dbwidgets;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;

public class GoodCountField
{
	/**
	 * A null count means there is no quantity, and updateResult then makes the text empty.
	 */
	Double count=null;
	/**
	 * This cached text is what toString returns, so every change of state must go through
	 * updateResult.
	 */
	String result="";
	Good good;
	GoodUnit unit;
	boolean showUnit;
	boolean showZero;
	/**
	 * When true, count is shown as stored, without the unit coefficient.
	 */
	boolean baseCount;
	
	public Object Tag;
	
	public Double getCount(){return count;}
	
	public void setCount(Double count) 
	{
		this.count = count;

		Log.assertTrue(good!=null, "good is null");

		// Math.round rounds half up, so 2.5 becomes 3.0 and -2.5 becomes -2.0.
		if(good!=null && !good.getFract() && this.count!=null)
			this.count = (double)Math.round(this.count);

		updateResult(); 
	}
	
	public GoodUnit getUnit(){return unit;}

	public Good getGood(){return good;}

	public void setUnit(GoodUnit unit) 
	{
		this.unit = unit; 
		updateResult(); 
	}

	public void setGood(Good good) 
	{
		this.good = good;
		// An existing count is re-rounded here, so switching to a non-fractional good turns 2.7
		// into 3.0.
		if(good!=null && !good.getFract() && count!=null)
			count = (double)Math.round(count);
		updateResult(); 
	}
	
	void updateResult()
	{
		if(count==null)
		{
			result = "";
		}
		else
		{
			double c = count;
			// Unless baseCount is set, the shown value is count times unit.getCoef(), e.g. 3 with Coef
			// 12 shows 36; with no unit the factor is 1.
			if(!baseCount)
				c *= unit==null? 1 : unit.getCoef();
			// The fractional flag is true only when a good is set and its getFract is true.
			result = Formatter.formatGoodBaseCount(c, good, unit, showUnit, good != null && good.getFract(), showZero, false);
		}
	}

	public GoodCountField(Good good, GoodUnit unit, boolean showUnit, boolean showZero, boolean baseCount)
	{
		this.good       = good;
		this.unit       = unit;
		this.showUnit   = showUnit;
		this.showZero   = showZero;
		this.baseCount  = baseCount;
		
		// Округлять вещество до целых
		if(good!=null && !good.getFract() && this.count!=null)
			this.count = (double)Math.round(this.count);

		updateResult();
	}
	
	@Override
	public String toString()
	{return result;}
}
