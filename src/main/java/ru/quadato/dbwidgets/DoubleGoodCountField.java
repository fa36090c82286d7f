/*
 * Formats a pair of good quantities as first|second text, rebuilding the cached string in every
 * setter so that toString only returns it. Counts are rounded to whole numbers when the good is
 * not fractional and scaled by the unit coefficient unless baseCount is set, and a missing count
 * shows as a dash.
 */
package ru.quadato.dbwidgets;

import ru.drarilix.common.Log;
import ru.quadato.app.Formatter;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.Unit;

public class DoubleGoodCountField {

	Good	good	= null;
	Double	count1	= null;
	Double	count2	= null;
	Unit	Unit	= null;
    
	boolean ShowUnit    = false;
    boolean ShowZero    = false;
    boolean baseCount   = false; 
    	
	String result = "";
		
	public DoubleGoodCountField(Good good, ru.quadato.dbobjects.Unit unit, boolean showUnit, boolean showZero, boolean baseCount) {
		this.good = good;
		this.Unit = unit;
		this.ShowUnit = showUnit;
		this.ShowZero = showZero;
        this.baseCount = baseCount;
		
		if (good!=null && good.getFract()==false) {
			if (count1!=null) count1 = (double)Math.round(count1);
			if (count2!=null) count2 = (double)Math.round(count2);
		}
		
		updateResult();
	}

	public Double getCount1() {
		return count1;
	}

	public Double getCount2() {
		return count2;
	}

	/**
	 * For a non-fractional good, 2.6 is stored as 3.0; null stays null.
	 */
	public void setCount1(Double count1) {
		this.count1 = count1;
		
		Log.assertTrue(good!=null, "good is null");
		
		if (good!=null && good.getFract()==false) {
			if (this.count1!=null) this.count1 = (double)Math.round(this.count1);
		}
		
		updateResult();
	}

	public void setCount2(Double count2) {
		this.count2 = count2;

		Log.assertTrue(good!=null, "good is null");
		
		if (good!=null && good.getFract()==false) {
			if (this.count2!=null) this.count2 = (double)Math.round(this.count2);
		}
		
		updateResult();
	}
	
	public Unit getUnit() {
		return Unit;
	}

	public void setUnit(Unit unit) {
		Unit = unit;
		updateResult();
	}

	/**
	 * Counts already stored are rounded again, since the new good may not allow fractions.
	 */
	public void setGood(Good good) {
		this.good = good;
		
		if (good!=null && good.getFract()==false) {
			if (count1!=null) count1 = (double)Math.round(count1);
			if (count2!=null) count2 = (double)Math.round(count2);
		}
		
		updateResult();
	}

	void updateResult() {
	
		// Both counts null gives empty text, whatever ShowZero says.
		if (count1==null && count2==null) {
			result = "";
			return; 
		}
	
		String s1 = "-";
		String s2 = "-";
		
		if (count1!=null) {
			// With baseCount false and a unit coefficient of 12, a count of 2 is formatted as 24;
			// with no unit the factor is 1.
			double d1 = baseCount ? count1 : count1 * (Unit==null ? 1.0 : Unit.Coef);
			s1 = Formatter.formatGoodCount(d1, good, Unit, ShowUnit, false, true);
		}

		if (count2!=null) {
			double d2 = baseCount ? count2 : count2 * (Unit==null ? 1.0 : Unit.Coef);
			s2 = Formatter.formatGoodCount(d2 , good, Unit, ShowUnit, false, true);
		}
		
		result = s1 + "|" + s2;
		
		// The check compares formatted text, so the pair is hidden only when the formatter printed
		// both counts as exactly 0.
		if (!ShowZero && result.equals("0|0"))
			result = "";
	}
	
	@Override
	public String toString() {
		return result;
	}
}
