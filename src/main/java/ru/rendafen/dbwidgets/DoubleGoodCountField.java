/*
 * Holds two optional quantities of one good and keeps a display string of the form "first|second"
 * in step with them. Each setter stores the value, rounds it to a whole number when the good does
 * not allow fractions, and rebuilds the string that toString returns.
 */
package ru.rendafen.dbwidgets;

import ru.drarilix.common.Log;
import ru.rendafen.app.Formatter;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.Unit;

public class DoubleGoodCountField
{
	Good 	Good;
	Unit 	Unit;
	Double	count1	= null;
	Double 	count2	= null;
	String	result = "";
	boolean	ShowUnit;
	boolean ShowZero;
	boolean baseCount;

	public DoubleGoodCountField(Good good, Unit unit, boolean showUnit, boolean showZero, boolean baseCount)
	{
		Good = good;
		Unit = unit;
		ShowUnit = showUnit;
		ShowZero = showZero;
		this.baseCount = baseCount;

		if (good != null && !good.getFract()) {
			if (count1 != null)
				count1 = (double) Math.round(count1);
			if (count2 != null)
				count2 = (double) Math.round(count2);
		}

		updateResult();
	}

	public Double getCount1()
	{
		return count1;
	}

	public Double getCount2()
	{
		return count2;
	}

	/**
	 * Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2. A missing good is reported
	 * through Log.assertTrue, and rounding is then skipped.
	 */
	public void setCount1(Double value)
	{
		count1 = value;

		Log.assertTrue(Good != null, "good is null");

		if (Good != null && !Good.getFract()) {
			if (count1 != null)
				count1 = (double) Math.round(count1);
		}

		updateResult();
	}

	public void setCount2(Double value)
	{
		count2 = value;

		Log.assertTrue(Good != null, "good is null");

		if (Good != null && !Good.getFract()) {
			if (count2 != null)
				count2 = (double) Math.round(count2);
		}

		updateResult();
	}

	public Unit getUnit()
	{
		return Unit;
	}

	public void setUnit(Unit unit)
	{
		Unit = unit;
		updateResult();
	}

	/**
	 * Switching to a good without fractions also rounds the counts already stored.
	 */
	public void setGood(Good good)
	{
		Good = good;

		if (good != null && !Good.getFract()) {
			if (count1 != null)
				count1 = (double) Math.round(count1);
			if (count2 != null)
				count2 = (double) Math.round(count2);
		}

		updateResult();
	}

	/**
	 * A null count shows as "-", and with both null the text is empty. Unless baseCount is set,
	 * each count is multiplied by the unit's Coef first (1.0 without a unit), so 2 with Coef 12 is
	 * formatted as 24. With ShowZero off, text that comes out exactly "0|0" is blanked.
	 */
	void updateResult()
	{
		if (count1 == null && count2 == null) {
			result = "";
			return;
		}

		String str1 = "-", str2 = "-";
		if (count1 != null)
			str1 = Formatter.formatGoodCount(baseCount? count1 : count1 * (Unit == null? 1.0 : Unit.Coef), Good, Unit, ShowUnit, false, true);
		if (count2 != null)
			str2 = Formatter.formatGoodCount(baseCount? count2 : count2 * (Unit == null? 1.0 : Unit.Coef), Good, Unit, ShowUnit, false, true);
		result = str1 + "|" + str2;
		if (!ShowZero && result.equals("0|0"))
			result = "";
	}

	public String toString()
	{
		return result;
	}
}
