/*
 * Holds one order line as a set of display fields: count, stock, price, client figures and a sum.
 * Setting the good or unit passes it to each count field so they format with that good and unit.
 * Count and bonus are stored apart in a CountBonus kept in the count field's Tag, while the field
 * shows their total; sum is price times count only, so bonus is not charged. Rows sort by group
 * sort order, then good sort order, then description.
 */
package ru.rendafen.documents;

import ru.drarilix.common.CommonFormats;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.GoodGroup;
import ru.rendafen.dbobjects.Unit;
import ru.rendafen.dbwidgets.DoubleGoodCountField;
import ru.rendafen.dbwidgets.GoodCountField;
import ru.rendafen.dbwidgets.NumberField;

class OrderRow implements Comparable<OrderRow> {

	int color = 0;
	Good good = new Good("", "");
	GoodCountField count = new GoodCountField(null, null, false, false, false);
	Unit unit = new Unit("", "", "", 0, 0, 0, "");
	GoodCountField rest = new GoodCountField(null, null, false, false, true);
	NumberField price = new NumberField(0, CommonFormats.INSTANCE.getFormatSum(), true);
	/**
	 * Holds client rest as count1 and client facing as count2.
	 */
	DoubleGoodCountField merch = new DoubleGoodCountField(null, null, false, false, false);
	String requisites = "";
	
	
	//Сумма строки: цена * количество
	NumberField sum = new NumberField(0, CommonFormats.INSTANCE.getFormatSum(), true);
	
	public OrderRow() {
	}
	
	public void setColor(int color) {
		this.color=color;
	}
	
	public int getColor() {
		return color;
	}
	public void setGood(Good good) {
		this.good=good;
		this.count.setGood(good);
		this.rest.setGood(good);
		this.merch.setGood(good);
	}
	public Good getGood() {
		return good;
	}
	
	public void setUnit(Unit unit) {
		this.unit=unit;
		this.count.setUnit(unit);
		this.rest.setUnit(unit);
		this.merch.setUnit(unit);
	}
	public Unit getUnit() {
		return unit;
	}
	
	//Устанавливаем сумму как слагаемое
	// count и bonus складываем и в count_tag кладём их слогаемые
	public void setCount(double count){
		// Whole-unit goods drop the fraction, so 2.7 becomes 2; the check reads the current good,
		// so setGood should come first.
		if (!good.getFract()) {
			count = Math.floor(count);
		}
		// The CountBonus is created by whichever of setCount or setBonus runs first.
		if(this.count.Tag==null){
			this.count.Tag = new CountBonus();
		}
		CountBonus cb=(CountBonus)this.count.Tag;
		cb.count = count;
		
		// Count 5 with bonus 2 shows as 7, while sum uses only the count: price 10 gives 50.
		this.count.setCount(cb.count+cb.bonus);
		this.sum.setValue(getPrice()*count);
	}
	//Устанавливаем сумму как слагаемое
	// count и bonus складываем и в count_tag кладём их слогаемые
	public void setBonus(double bonus){
		if (!good.getFract()) {
			bonus = Math.floor(bonus);
		}
		if(this.count.Tag==null){
			this.count.Tag = new CountBonus();
		}
		CountBonus cb=(CountBonus)this.count.Tag;
		cb.bonus = bonus;
		
		// Sum is left alone, since it excludes the bonus.
		this.count.setCount(cb.count+cb.bonus);
	}
	//Возвращает count из count_tag
	public double getCount(){
		// 0 until setCount or setBonus has run.
		return (this.count.Tag==null)?0:((CountBonus)this.count.Tag).count;
	}
	//Возвращает bonus из count_tag
	public double getBonus(){
		return (this.count.Tag==null)?0:((CountBonus)this.count.Tag).bonus;
	}
	public void setRest(double rest) {
		this.rest.setCount(rest);
	}
	public double getRest() {
		return this.rest.getCount();
	}
	
	
	public void setPrice(double price) {
		this.price.setValue(price);
		// Recomputes sum from the current count, so price and count can be set in either order.
		this.sum.setValue(price*getCount());
	}
	public double getPrice() {
		return this.price.getValue();
	}

	/**
	 * Остаток ТТ
	 */
	public void setClientRest(Double clientRest) {
		// null passes through unchanged, meaning no value entered.
		if (clientRest != null) {
			if (!getGood().getFract()) {
				clientRest = Math.floor(clientRest);
			}
		}
		this.merch.setCount1(clientRest);
	}
	/**
	 * Выставлено
	 */
	public void setClientFacing(Double clientFacing) {
		if (clientFacing != null) {
			if (!getGood().getFract()) {
				clientFacing = Math.floor(clientFacing);
			}
		}
		this.merch.setCount2(clientFacing);
	}
	/**
	 * Остаток ТТ
	 */
	public Double getClientRest() {
		return this.merch.getCount1();
	}
	/**
	 * Выставлено
	 */
	public Double getClientFacing() {
		return this.merch.getCount2();
	}

	/**
	 * Реквизиты
	 */
	public String getRequisites() {
		return this.requisites;
	}
	/**
	 * Реквизиты
	 */
	public void setRequisites(String requisites) {
		this.requisites = requisites;
	}
	
	//Сравнение строк. Сначала сортируем по группе, потом по товару
	public int compareTo(OrderRow another) {
		Good good1 = getGood();
		GoodGroup group1 = good1.getGroup();
		Good good2 = another.getGood();
		GoodGroup group2 = good2.getGroup();
		// Ungrouped rows sort before grouped ones. Two ungrouped rows, or groups of equal sort,
		// fall through to the good's sort and then its name.
		if ((group1 != null) && (group2 != null)) {
			if (group1.getSort() < group2.getSort()) {
				return -1;
			}
			if (group1.getSort() > group2.getSort()) {
				return 1;
			}
		} else if ((group1 == null) && (group2 != null)) {
			return -1;
		} else if ((group1 != null) && (group2 == null)) {
			return 1;
		}
		if (good1.getSort() < good2.getSort()) {
			return -1;
		}
		if (good1.getSort() > good2.getSort()) {
			return 1;
		}
		return good1.Descr.compareTo(good2.Descr);
	}
}
