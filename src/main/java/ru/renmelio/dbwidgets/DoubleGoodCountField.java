/*
 * Builds display text for a pair of goods counts, joined as first|second. Each setter stores its
 * value and calls updateResult, and the count setters and setGood round the counts to whole
 * numbers when the good is not fractional. updateResult caches the text that toString returns. A
 * missing count shows as a dash, and two missing counts give empty text.
 */
package ru.renmelio.dbwidgets;

import ru.drarilix.common.Assert;
import ru.renmelio.app.Formatter;
import ru.renmelio.dbobjects.Good;
import ru.renmelio.dbobjects.Unit;

public class DoubleGoodCountField {
	Good good;
	Unit Unit;
	Double count1 = null;
	Double count2 = null;
	boolean ShowZero = false;
	boolean ShowUnit = true;
	String result = "";
	boolean baseCount = true;
	
	public DoubleGoodCountField(Good good, Unit Unit, boolean ShowUnit, boolean ShowZero, boolean baseCount) {
		this.good = good;
		this.Unit = Unit;
		this.ShowUnit = ShowUnit;
		this.ShowZero = ShowZero;
		this.baseCount = baseCount;
		if (good != null && ! good.getFract()) {
			if (this.count1 != null) {
				this.count1 =  (double)Math.round(this.count1);
			}
			if (this.count2 != null) {
				this.count2 =  (double)Math.round(this.count2);
			}
		} 
		
		updateResult();
	}

	public Double getCount1() {
		return count1;
	}

	public Double getCount2() {
		return count2;
	}

	public void setCount1(Double count1) {
		this.count1 = count1;
		Assert.assertTrue(good != null, "good is null");
		// Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2. A null count is left as
		// it is.
		if (good != null && ! good.getFract()) {
			if (this.count1 != null) {
				this.count1 =  (double)Math.round(this.count1);
			}
		} 
		updateResult();
	}

	public void setCount2(Double count2) {
		this.count2 = count2;
		Assert.assertTrue(good != null, "good is null");
		if (good != null && ! good.getFract()) {
			if (this.count2 != null) {
				this.count2 =  (double)Math.round(this.count2);
			}
		} 
		updateResult();
	}

	public Unit getUnit() {
		return Unit;
	}

	public void setUnit(Unit unit) {
		this.Unit = unit;
		// Changing the unit re-renders the text but does not re-round, because rounding depends
		// only on the good.
		updateResult();
	}

	public void setGood(Good good) {
		this.good = good;
		// A new good that is not fractional rounds the counts already stored.
		if (good != null && ! good.getFract()) {
			if (this.count1 != null) {
				this.count1 =  (double)Math.round(this.count1);
			}
			if (this.count2 != null) {
				this.count2 =  (double)Math.round(this.count2);
			}
		} 
		updateResult();
	}
	
	void updateResult() {
		if (count1 == null && count2 == null) {
			result = "";
		} else {
			String r1;
			if (count1 != null) {
				double c1 = count1;
				if (!baseCount) {
					// With baseCount false, the stored count is multiplied by the unit's Coef, and
					// a null unit counts as 1. A count of 2 with Coef 12 is formatted as 24.
					c1 *= Unit == null ? 1 : Unit.Coef;
				}
				r1 = Formatter.formatGoodCount(c1, good, Unit, ShowUnit, false, true);
			} else {
				r1 = "-";
			}
			
			String r2;
			if (count2 != null) {
				double c2 = count2;
				if (!baseCount) {
					c2 *= Unit == null ? 1 : Unit.Coef;
				}
				r2 = Formatter.formatGoodCount(c2, good, Unit, ShowUnit, false, true);
			} else {
				r2 = "-";
			}
				
			result = r1+"|"+r2;
			// Only the exact joined text 0|0 is cleared. A pair such as 0|- stays.
			if (!ShowZero && result.equals("0|0")) {
				result = "";
				}
			}
		}
	
	@Override
	public String toString() {
		return result;
	}
}
