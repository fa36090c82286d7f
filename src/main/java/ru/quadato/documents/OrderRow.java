/*
 * Holds one order line as a set of display fields. Setting the good or unit pushes it into the
 * count, rest and merch fields. The ordered count and the bonus are kept apart in a CountBonus
 * stored on the count field's Tag, while that field shows their total. The sum field tracks price
 * times count, with the bonus left out. compareTo orders rows by group sort, then good sort, then
 * description.
 */
package ru.quadato.documents;

import ru.drarilix.common.CommonFormats;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.GoodGroup;
import ru.quadato.dbobjects.Unit;
import ru.quadato.dbwidgets.DoubleGoodCountField;
import ru.quadato.dbwidgets.GoodCountField;
import ru.quadato.dbwidgets.NumberField;

class OrderRow implements Comparable<OrderRow>
{
	int color = 0;
	public void setColor(int color) { this.color = color; }
	public int getColor() { return color; }
	
	Good good = new Good("","");
	public void setGood(Good good)
	{
		this.good = good;
		count.setGood(this.good);
		rest.setGood(this.good);
		merch.setGood(this.good);
	}
	public Good getGood()
	{
		return good;
	}

	Unit unit = new Unit("", "", "", 0.0, 0.0, 0, "");
	public void setUnit(Unit unit)
	{
		this.unit = unit;
		count.setUnit(this.unit);
		rest.setUnit(this.unit);
		merch.setUnit(this.unit);
	}
	public Unit getUnit()
	{
		return unit;
	}
	
	/**
	 * This field displays count plus bonus; the separate values live in its Tag, which setCount or
	 * setBonus creates on first use.
	 */
	GoodCountField count = new GoodCountField(null, null, false, false, false);
	public void setCount(double count)
	{
		// Goods that are not fractional are floored, so 2.7 becomes 2 and -0.5 becomes -1.
		if (!this.good.getFract())
			count = Math.floor(count);
		if (this.count.Tag == null)
			this.count.Tag = new OrderRow.CountBonus();
		OrderRow.CountBonus cb = (CountBonus) this.count.Tag;
		cb.count = count;
		this.count.setCount(cb.count + cb.bonus);
		// The sum uses count only: with price 10, count 3 and bonus 1, the field shows 4 and the
		// sum is 30.
		sum.setValue(getPrice() * count);
	}
	public void setBonus(double bonus)
	{
		if (!this.good.getFract())
			bonus = Math.floor(bonus);
		if (this.count.Tag == null)
			this.count.Tag = new OrderRow.CountBonus();
		OrderRow.CountBonus cb = (CountBonus) this.count.Tag;
		cb.bonus = bonus;
		// The sum is left unchanged, since the bonus is not priced.
		this.count.setCount(cb.count + cb.bonus);
	}
	public double getCount()
	{
		// Until setCount or setBonus runs, the Tag is null and 0.0 is returned.
		if (this.count.Tag == null)
			return 0.0;
		return ((OrderRow.CountBonus) this.count.Tag).count;
	}
	public double getBonus()
	{
		if (this.count.Tag == null)
			return 0.0;
		return ((OrderRow.CountBonus) this.count.Tag).bonus;
	}

	GoodCountField rest = new GoodCountField(null, null, false, false, true);
	public void setRest(double rest) { this.rest.setCount(rest); }
	public double getRest() { return this.rest.getCount(); }

	NumberField price = new NumberField(0.0, CommonFormats.INSTANCE.getFormatSum(), true);
	public void setPrice(double price)
	{
		this.price.setValue(price);
		// The sum is recomputed from the current count, so calling setPrice and setCount in either
		// order gives the same sum.
		sum.setValue(price * getCount());
	}
	public double getPrice() { return price.getValue(); }
	
	DoubleGoodCountField merch = new DoubleGoodCountField(null, null, false, false, false);
	public void setClientRest(Double clientRest)
	{
		// A null value is passed through unchanged; only non-null values are floored for goods
		// that are not fractional.
		if (clientRest != null)
			if (!getGood().getFract())
				clientRest = Math.floor(clientRest);
		this.merch.setCount1(clientRest);
	}
	public void setClientFacing(Double clientFacing)
	{
		if (clientFacing != null)
			if (!getGood().getFract())
				clientFacing = Math.floor(clientFacing);
		this.merch.setCount2(clientFacing);
	}
	public Double getClientRest() { return merch.getCount1(); }
	public Double getClientFacing() { return merch.getCount2(); }
	
	String requisites = "";
	public String getRequisites() { return requisites; }
	public void setRequisites(String text) { requisites = text; }
	
	NumberField sum = new NumberField(0.0, CommonFormats.INSTANCE.getFormatSum(), true);

	public OrderRow()
	{
	}

	@Override
	public int compareTo(OrderRow another)
	{
		Good good1 = getGood();
		GoodGroup g1 = good1.getGroup();
		Good good2 = another.getGood();
		GoodGroup g2 = good2.getGroup();
		// Rows without a group sort before grouped rows; if both lack a group or their group sorts
		// are equal, the good sort decides.
		if (g1 != null && g2 != null)
		{
			if (g1.getSort() < g2.getSort())
				return -1;
			else if (g1.getSort() > g2.getSort())
				return 1;
		}
		else if (g1 == null && g2 != null)
			return -1;
		else if (g1 != null && g2 == null)
			return 1;
		if (good1.getSort() < good2.getSort())
			return -1;
		else if (good1.getSort() > good2.getSort())
			return 1;		
		// The last tie-breaker is String.compareTo on descriptions, which is case-sensitive.
		return good1.Descr.compareTo(good2.Descr);
	}

	private class CountBonus
	{
		CountBonus()
		{
			count = 0.0;
			bonus = 0.0;
		}
		
		double count, bonus;
	}
}
