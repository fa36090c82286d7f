/*
 * Holds one line of an inventory list: a good, its count, unit, price, derived sum, a requisites
 * string and a display color. Setting the good or unit also passes it to the count field, and
 * setting the price or count recomputes the sum as price times count. Rows sort by the good's
 * group sort value, then the good's own sort value, then its Descr.
 */
package ru.rendafen.documents;

import ru.drarilix.common.CommonFormats;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.GoodGroup;
import ru.rendafen.dbobjects.Unit;
import ru.rendafen.dbwidgets.GoodCountField;
import ru.rendafen.dbwidgets.NumberField;

class InventoryRow implements Comparable<InventoryRow> {
    int color = 0;
    Good good;
    GoodCountField count;
    Unit unit;
    NumberField price;
    String requisites;
    NumberField sum;


    /**
     * Every field starts as a blank or zero object, so getters and setCount can run before real
     * data is set.
     */
    public InventoryRow() {
        good = new Good("", "");
        count = new GoodCountField(null, null, false, true, false);
        unit = new Unit("", "", "", 0, 0, 0, "");
        price = new NumberField(0.0, CommonFormats.INSTANCE.getFormatSum(), true);
        requisites = "";
        sum = new NumberField(0.0, CommonFormats.INSTANCE.getFormatSum(), true);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * Call before setCount, since setCount checks this good's getFract to decide whether to round.
     */
    public void setGood(Good good) {
        this.good = good;
        this.count.setGood(good);
    }

    public Good getGood() {
        return good;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
        this.count.setUnit(unit);
    }

    public Unit getUnit() {
        return unit;
    }

    public void setCount(Double Count) {
        // Goods without fractional counts are floored, e.g. 3.7 becomes 3.0; a null count is kept
        // so hasCount can report it as absent.
        if (!good.getFract() && Count != null) Count = Math.floor(Count);

        this.count.setCount(Count);
        sum.setValue(getPrice() * getCount());
    }

    /**
     * An absent count reads as 0.0, so the sum for a row without a count comes out as 0.
     */
    public double getCount() {
        Double Count = count.getCount();
        if (Count == null) Count = 0.0;

        return Count;
    }

    public boolean hasCount() {
        return count.getCount() != null;
    }

    public void setPrice(double price) {
        this.price.setValue(price);

        // getCount never returns null, so the sum is price × count, e.g. 12.5 × 4 = 50.0. The sum
        // is recalculated whenever the price or the count is set.
        Double count = getCount();
        if (count == null) count = 0D;

        sum.setValue(price * count);
    }

    public double getPrice() {
        return price.getValue();
    }

    public String getRequisites() {
        return requisites;
    }

    public void setRequisites(String r) {
        requisites = r;
    }

    /**
     * Example: group sort values 1 and 2 put the first row first whatever the goods are; when both
     * the group and good sort values are equal, Descr decides via String.compareTo. Each good must
     * have a group.
     */
    @Override
    public int compareTo(InventoryRow other) {
        Good g1 = getGood();
        GoodGroup grp1 = g1.getGroup();
        Good g2 = other.getGood();
        GoodGroup grp2 = g2.getGroup();

        if (grp1.getSort() < grp2.getSort()) return -1;
        else if (grp1.getSort() > grp2.getSort()) return 1;
        else {
            if (g1.getSort() < g2.getSort()) return -1;
            else if (g1.getSort() > g2.getSort()) return 1;
            else
                return g1.Descr.compareTo(g2.Descr);
        }
    }
}
