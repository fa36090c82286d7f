/*
 * Builds display text for one goods count, optionally converted by the unit's coefficient, and
 * caches it for toString. setCount and setGood round the count to a whole number when the good is
 * not fractional. Each change to the count, unit or good calls updateResult.
 */
package ru.renmelio.dbwidgets;

import ru.drarilix.common.Assert;
import ru.renmelio.app.Formatter;
import ru.renmelio.dbobjects.Good;
import ru.renmelio.dbobjects.Unit;

public class GoodCountField {
	Good good;
	Unit unit;
	Double count = null;
	boolean showZero = false;
	boolean showUnit = true;
	String result = "";
	boolean baseCount = true;
	
	public Object Tag;
	
	public GoodCountField(Good good, Unit Unit, boolean ShowUnit, boolean ShowZero, boolean baseCount) {
		this.good = good;
		this.unit = Unit;
		this.showUnit = ShowUnit;
		this.showZero = ShowZero;
		this.baseCount = baseCount;
		if (good != null && ! good.getFract()) {
			if (this.count != null) {
				this.count =  (double)Math.round(this.count);
			}
		} 
		updateResult();
	}

	public Double getCount() {
		return count;
	}

	public void setCount(Double count) {
		this.count = count;
		Assert.assertTrue(good != null, "good is null");
		// Math.round rounds half up, so 4.5 becomes 5.
		if (good != null && ! good.getFract()) {
			if (this.count != null) {
				this.count =  (double)Math.round(this.count);
			}
		} 
		updateResult();
	}

	public Unit getUnit() {
		return unit;
	}

	public Good getGood() {
		return good;
	}
	
	public void setUnit(Unit unit) {
		this.unit = unit;
		updateResult();
	}

	public void setGood(Good good) {
		this.good = good;
		if (good != null && ! good.getFract()) {
			if (this.count != null) {
				this.count =  (double)Math.round(this.count);
			}
		} 
		updateResult();
	}
	
	void updateResult() {
		// A null count gives empty text whatever showZero says.
		if (count == null) {
			result = "";
		} else {
			double c1 = count;
			if (!baseCount) {
				// With baseCount false, the count is multiplied by Coef, and a null unit counts as
				// 1. A count of 3 with Coef 6 is formatted as 18.
				c1 *= unit == null ? 1 : unit.Coef;
			}
			// Unlike the paired field, this one passes showZero to the formatter, which decides
			// how a zero is shown.
			result = Formatter.formatGoodCount(c1, good, unit, showUnit, false, showZero);
			
		}
	}
	
	@Override
	public String toString() {
		return result;
	}
}
