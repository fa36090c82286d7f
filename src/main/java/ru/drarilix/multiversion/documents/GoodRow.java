/*
 * Represents one goods line of a document: the good, its unit, storage and price type, the ordered
 * count and bonus, stock levels, client shelf data, series and a discount. It can travel between
 * Android components as a Parcelable, and it can be duplicated with copy(). The nullable numeric
 * fields are wrapped by getters that return 0 or a zero Countable, so sums, the stock check and
 * colouring never see null. setCount, setBonus, setClientRest and setClientFacing read the current
 * good, so setGood must run before them. updateColor combines the stock check with sales hints to
 * pick the row colour.
 */
package ru.drarilix.multiversion.documents;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.Countable;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.database.GoodRest;
import ru.drarilix.multiversion.dbobjects.Discount;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodGroup;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.PriceType;
import ru.drarilix.multiversion.dbobjects.Storage;
import ru.drarilix.multiversion.dbwidgets.GoodCountField;
import ru.drarilix.multiversion.dbwidgets.NumberField;
import ru.drarilix.resources.R;

/**
 * Строка с товаром
 */
@SuppressWarnings("unused")
public class GoodRow implements Comparable<GoodRow>, Parcelable, Serializable {

    /**
     * Database handle and parameters are passed on to copy() and packed into the parcel, so a
     * restored row keeps working against the same database.
     */
    protected final SQLiteDatabase db;
    protected final DatabaseParams dbParams;
    /**
     * Primary sort key in compareTo; rows with different indexes never fall through to group or
     * good ordering.
     */
    private int index;
    /**
     * Zero means no highlight; updateColor writes either a resource colour or zero here.
     */
    private int color = 0;
    public String requisites = "";
    private String formAnswer = "";
    private Storage storage;
    private Good good;
    private GoodUnit unit;
    private PriceType priceType;
    /**
     * The numeric fields below stay null until set; their getters substitute 0 (except
     * getClientRest/getClientFacing), while isEmpty treats null and 0 alike.
     */
    private Double price    = null;
    private Double count    = null;
    private Double bonus    = null;
    private GoodRest rest   = null;
    private GoodRest restMainStorage   = null;
    private GoodRest restTotal = null;
    private Double clientRest   = null;
    private Double clientFacing = null;
    private Double priceMinRec = null;
    private String[] series = null;
    private Discount discount;
    /**
     * Starts at 0 rather than null, so getSum can subtract it without a null check.
     */
    private Double discountSum = 0D;
    private SalesHelp salesHelp;

    //region Parcel

    protected GoodRow(Parcel in) {
        // The first value read must be the context written first by writeToParcel; every later
        // read follows the same field order as the writer.
        DrariLixContext mobiscontext = in.readParcelable(DrariLixContext.class.getClassLoader());
        db = mobiscontext.getDb();
        dbParams = mobiscontext.getDbParams();
        index = in.readInt();
        color = in.readInt();
        requisites = in.readString();
        formAnswer = in.readString();
        storage = in.readParcelable(Storage.class.getClassLoader());
        good = in.readParcelable(Good.class.getClassLoader());
        unit = in.readParcelable(GoodUnit.class.getClassLoader());
        priceType = in.readParcelable(PriceType.class.getClassLoader());
        // A leading byte of 0 means the nullable value was null and nothing follows; 1 means the
        // value follows.
        price = in.readByte() == 0 ? null :  in.readDouble();
        count = in.readByte() == 0 ? null :  in.readDouble();
        bonus = in.readByte() == 0 ? null :  in.readDouble();
        rest            = in.readByte() == 0 ? null :  in.readParcelable(GoodRest.class.getClassLoader());
        restMainStorage = in.readByte() == 0 ? null :  in.readParcelable(GoodRest.class.getClassLoader());
        restTotal       = in.readByte() == 0 ? null :  in.readParcelable(GoodRest.class.getClassLoader());
        clientRest = in.readByte() == 0 ? null :  in.readDouble();
        clientFacing = in.readByte() == 0 ? null :  in.readDouble();
        priceMinRec = in.readByte() == 0 ? null :  in.readDouble();
        series = in.createStringArray();
        discount = in.readParcelable(Discount.class.getClassLoader());
        // A null flag restores 0 rather than null, matching the field's initial value.
        discountSum = in.readByte() == 0 ? 0D :  in.readDouble();
        salesHelp = in.readParcelable(SalesHelp.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Packs the current application context with the database handle so the reading
        // constructor can recover db and dbParams.
        dest.writeParcelable(new DrariLixContext(Globals.context, dbParams, db), 0);
        dest.writeInt(index);
        dest.writeInt(color);
        dest.writeString(requisites);
        dest.writeString(formAnswer);
        dest.writeParcelable(storage, flags);
        dest.writeParcelable(good, flags);
        dest.writeParcelable(unit, flags);
        dest.writeParcelable(priceType, flags);
        // Each nullable field is written as a presence byte followed by the value only when it is
        // present, which is the layout the Parcel constructor expects.
        if (price == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(price);
        }
        if (count == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(count);
        }
        if (bonus == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(bonus);
        }
        if (rest == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeParcelable(rest, flags);
        }
        if (restMainStorage == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeParcelable(restMainStorage, flags);
        }
        if (restTotal == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeParcelable(restTotal, flags);
        }
        if (clientRest == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(clientRest);
        }
        if (clientFacing == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(clientFacing);
        }
        if (priceMinRec == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(priceMinRec);
        }
        // Written without a presence byte; a null array is carried through createStringArray on
        // the reading side.
        dest.writeStringArray(series);
        dest.writeParcelable(discount, flags);
        if (discountSum == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(discountSum);
        }
        dest.writeParcelable(salesHelp, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoodRow> CREATOR = new Creator<GoodRow>() {
        @Override
        public GoodRow createFromParcel(Parcel in) {
            return new GoodRow(in);
        }

        @Override
        public GoodRow[] newArray(int size) {
            return new GoodRow[size];
        }
    };

    //endregion

    public GoodRow(DatabaseParams dbParams, SQLiteDatabase db, int index) {
        this.db = db;
        this.dbParams = dbParams;
        this.index = index;
        // Defaults (auto storage, empty good, unit, discount and price type) keep these references
        // non-null, which setCount and compareTo depend on.
        storage = Storage.Companion.getAuto(dbParams, db);
        good = Good.Companion.getEmpty(dbParams, db);
        unit = GoodUnit.Companion.getEmpty(dbParams, db);
        discount = Discount.Companion.getEmpty(dbParams, db);
        priceType = PriceType.Companion.getEmpty(dbParams, db);
        salesHelp = null;
    }

    public GoodRow copy() {
        // Building through the public constructor resets salesHelp to null, so sales hints are
        // deliberately left out of the copy.
        final GoodRow result = new GoodRow(dbParams, db, index);
        result.color = color;
        result.requisites = requisites;
        result.formAnswer = formAnswer;
        // Storage, good, unit, price type and the rests are shared references, not new objects;
        // only the series array is cloned.
        result.storage = storage;
        result.good = good;
        result.unit = unit;
        result.priceType = priceType;
        result.price = price;
        result.count = count;
        result.bonus = bonus;
        result.rest = rest;
        result.restMainStorage = restMainStorage;
        result.restTotal = restTotal;
        result.clientRest = clientRest;
        result.clientFacing = clientFacing;
        result.priceMinRec = priceMinRec;
        if (series != null) {
            result.series = series.clone();
        } else {
            result.series = null;
        }
        // Скидки
        result.discount = discount;
        result.discountSum = discountSum;
        // Старые продажи не копируем
        return result;
    }

    /* вспомогательные функции для работы со строками таблицы */

    public boolean isEmpty() {
        // A row counts as empty only when count, bonus, facing and client rest are all null or
        // zero; price and discount are ignored.
        return (count == null || count == 0)
                && (bonus == null || bonus == 0)
                && (clientFacing == null || clientFacing == 0)
                && (clientRest == null || clientRest == 0);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return this.color;
    }

    public void setRequisites(String requisites) {
        this.requisites = requisites;
    }

    public String getRequisites() {
        return requisites;
    }

    public void setSeries(final String text) {
        // An empty text leaves an empty array. Otherwise the text is split on newlines, so "A\nB"
        // gives two entries and trailing empty lines are dropped by split. text must not be null.
        series = new String[0];

        if (!text.isEmpty()) {
            series = text.split("\n");
        }
    }

    public void setSeries(final String[] series) {
        this.series = series;
    }

    public String[] getSeries() {
        // Returns a fresh empty array instead of null, so callers can iterate without a check.
        return series != null ? series : new String[0];
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setGood(Good good) {
        this.good = good;
    }

    public Good getGood() {
        return good;
    }

    public void setUnit(GoodUnit unit) {
        this.unit = unit;
    }

    public GoodUnit getUnit() {
        return unit;
    }

    public void setPriceType(PriceType priceType) {
        this.priceType = priceType;
    }

    public PriceType getPriceType() {
        return priceType;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getPrice() {
        // Yields 0 when no price was set, so getSum and applyDiscount stay numeric.
        return price != null ? price : 0;
    }

    public void setCount(Double count) {
        // When the good is not fractional the count is floored, e.g. 2.7 becomes 2.0 and -1.5
        // becomes -2.0; null passes through unchanged.
        this.count = (count != null) && !good.getFract() ? Math.floor(count) : count;
    }

    public Double getCount() {
        return count != null ? count : 0;
    }

    public void setBonus(Double bonus) {
        this.bonus = (bonus != null) && !good.getFract() ? Math.floor(bonus) : bonus;
    }

    public Double getBonus() {
        return bonus != null ? bonus : 0;
    }

    public Double getTotal() {
        // Ordered plus bonus quantity in the row's unit, with each missing part counted as 0.
        return getCount() + getBonus();
    }

    public void setRest(GoodRest rest) {
        this.rest = rest;
    }

    /* Может отсутствовать */
    public GoodRest getRest() {
        // Falls back to a zero Countable, so isNotValidCount takes its Countable branch even when
        // no rest was loaded.
        return rest != null ? rest : new Countable(0.0);
    }

    public void setRestMainStorage(GoodRest rest) {
        this.restMainStorage = rest;
    }

    public GoodRest getRestMainStorage() {
        return restMainStorage != null ? restMainStorage : new Countable(0.0);
    }

    public void setRestTotal(GoodRest rest) {
        this.restTotal = rest;
    }

    public GoodRest getRestTotal() {
        return restTotal != null ? restTotal : new Countable(0.0);
    }

    public void setClientRest(Double clientRest) {
        // Same flooring rule as setCount, applied against the good currently held.
        this.clientRest = (clientRest != null) && !getGood().getFract() ? (Double) Math.floor(clientRest) : clientRest;
    }

    public void setClientFacing(Double clientFacing) {
        this.clientFacing = (clientFacing != null) && !getGood().getFract() ? (Double) Math.floor(clientFacing) : clientFacing;
    }


    public Double getClientRest() {
        // Unlike the count getters, returns null when unset.
        return clientRest;
    }

    public Double getClientFacing() {
        return clientFacing;
    }

    public Double getSum() {
        // Price times count minus the stored discount, rounded as money; e.g. 10.5 × 3 − 1.58 =
        // 29.92. The bonus quantity is not charged.
        return MoneyUtils.Companion.roundMoney((getPrice() * getCount()) - getDiscountSum());
    }

    public void setFormAnswer(String formAnswer) {
        this.formAnswer = formAnswer;
    }

    public String getFormAnswer() {
        return formAnswer;
    }

    public static String FormatSum(Double v) {
        // Formats through a NumberField configured with the shared sum format, so output matches
        // the sum widgets.
        NumberField n = new NumberField(0.0, CommonFormats.INSTANCE.getFormatSum(), true);
        n.setValue(v);
        return n.toString();
    }

    public static String FormatCount(GoodRow row, Double count, boolean fract) {
        // Builds a throw-away count field carrying the row's good and unit so the text is
        // formatted in that unit.
        GoodCountField n = new GoodCountField(null, null, false, false, fract);
        n.setGood(row.good);
        n.setUnit(row.unit);
        n.setCount(count);
        return n.toString();
    }

    public static String FormatCount(GoodRow row, GoodRest rest) {
        // Formats a stock value in base units for the good and unit; the final flag comes from the
        // current database setting.
        return Formatter.formatGoodBaseCount(
                Globals.context,
                rest,
                row.good,
                row.unit,
                false,
                false,
                false,
                Globals.CurrentDatabase.showRestAsUpSht()
        );
    }

    @Override
    public int compareTo(GoodRow row) {
        // A null argument sorts before this row.
        if (row == null) return 1;

        if (row.index != index) {
            if (index > row.index) {
                return 1;
            } else {
                return -1;
            }
        }

        Good g1 = getGood();
        GoodGroup grp1 = g1.getGroup();
        Good g2 = row.getGood();
        GoodGroup grp2 = g2.getGroup();

        if ((grp1 != null) && (grp2 != null)) {
            if (grp1.getSort() < grp2.getSort()) return -1;
            if (grp1.getSort() > grp2.getSort()) return 1;
        } else {
            // A good without a group sorts before a grouped one; two ungrouped goods fall through
            // to the good's own sort value.
            if ((grp1 == null) && (grp2 != null)) return -1;
            if ((grp1 != null) && (grp2 == null)) return 1;
        }

        if (g1.getSort() < g2.getSort()) return -1;
        if (g1.getSort() > g2.getSort()) return 1;

        // The last tie-breaker is the good's description in natural string order.
        return g1.Descr.compareTo(g2.Descr);
    }

    public boolean isNotValidCount() {
        boolean result;
        GoodRest goodRest = getRest();
        // The stock check applies only to Countable rests; any other GoodRest kind is never
        // reported as invalid.
        result = goodRest instanceof Countable;
        if (result) {
            // Invalid when a positive total quantity, converted by the unit coefficient, exceeds
            // the stock, e.g. (2 + 1) × 6 = 18 against a stock of 12.
            result = ((getCount() + getBonus()) > 0.0)
                    && ((getCount() + getBonus()) * getUnit().getCoef() > ((Countable) goodRest).getRest());
        }
        return result;
    }

    public void setMRPrice(Double priceMinRec) {
        this.priceMinRec = priceMinRec;
    }

    public Double getMRPrice() {
        // The minimum recommended price wins only when it is positive; otherwise the price is
        // used, or 0 when neither is set.
        return (this.priceMinRec != null && this.priceMinRec > 0) ? this.priceMinRec : (this.price != null ? this.price : 0D);
    }

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    public void applyDiscount(Discount action) {
        this.discount = action;
        // The action's discount is treated as a percent and rounded to two decimals: 3 × 10.5 × 5
        // = 157.5, which rounds to 158 and then becomes 1.58. It uses the current count and price,
        // so call it after they are set.
        this.discountSum =
                (double) Math.round(getCount() * getPrice() * action.getDiscount()) / 100;
    }

    public Double getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(Double discountSum) {
        // Overrides the computed value directly; a null here would make getSum fail when it
        // unboxes the value.
        this.discountSum = discountSum;
    }

    public SalesHelp getSalesHelp() {
        return salesHelp;
    }

    public void setSalesHelp(SalesHelp salesHelp) {
        this.salesHelp = salesHelp;
    }

    /**
     * Обновить цвет строки
     *
     * @param context          Context
     * @param successfullyColor цвет, если позиция добавлена удачно (можно передать 0)
     * @param isMarketGift     товар акционный? если да, выставляется соответствующий цвет
     */
    public void updateColor(final Context context, final int successfullyColor, final Boolean isMarketGift) {
        // The checks run in priority order: stock shortage (red) overrides everything, then an
        // explicit success colour, then the channel hint (blue), promo gift (purple), sales
        // history or plan (green), and finally no colour.
        if (isNotValidCount()) { // Строки с недопустимым остатком -- красные
            this.color = context.getResources().getColor(R.color.red);
            return;
        }

        if (successfullyColor != 0) {
            this.color = successfullyColor;
            return;
        }

        if (salesHelp != null && salesHelp.getChannel()) {
            this.color = context.getResources().getColor(R.color.blue);
        } else if (isMarketGift) {
            this.color = context.getResources().getColor(R.color.purple);
        } else if (salesHelp != null && (!salesHelp.getHistory().isEmpty() || !salesHelp.getPlan().isEmpty())) {
            this.color = context.getResources().getColor(R.color.unigreen);
        } else {
            // Resets to no highlight, so a colour from an earlier call does not stay on the row.
            this.color = 0;
        }
    }
}
