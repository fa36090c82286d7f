/*
 * Holds one measurement unit of a good from the Units table, identified by the good id together
 * with the unit id. All three queries select the same COLUMNS list, so fromCursor can map any of
 * their rows by position. load picks one unit, loadBase picks the unit with coefficient 1 or else
 * the smallest, and getAll returns every unit of the good. When no row matches, the result is an
 * empty unit with coefficient 1 that still carries the requested good id. Equality and hashing use
 * only the good id and unit id, and the parcel constructor reads fields in writeToParcel's order.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Единица измерения товара (строка таблицы Units, TableID 7). ID единицы уникален только в
 * пределах товара GoodId. coef - число базовых единиц в этой единице.
 */
class GoodUnit : DbObject {
    @JvmField
    var GoodId: String = ""
    /** Число базовых единиц в единице. */
    @get:JvmName("coefValue")
    var coef: Double = 1.0
    /**
     * The property getter is renamed to coefValue on the JVM, so this explicit function supplies a
     * getCoef method without a signature clash.
     */
    fun getCoef(): Double = coef
    var weight: Double = 0.0
    var type: Int = 0
    var code: String = ""
    var barCode: String = ""

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)

    constructor(
        dbParams: DatabaseParams,
        db: SQLiteDatabase,
        goodId: String,
        unitId: String,
        descr: String,
        coef: Double,
        weight: Double,
        type: Int,
        code: String,
        barCode: String
    ) : super(dbParams, db, unitId, descr, TABLE_ID) {
        this.GoodId = goodId
        this.coef = coef
        this.weight = weight
        this.type = type
        this.code = code
        this.barCode = barCode
    }

    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        GoodId = parcel.readString() ?: ""
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        coef = parcel.readDouble()
        weight = parcel.readDouble()
        type = parcel.readInt()
        code = parcel.readString() ?: ""
        barCode = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(GoodId)
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeDouble(coef)
        dest.writeDouble(weight)
        dest.writeInt(type)
        dest.writeString(code)
        dest.writeString(barCode)
    }

    /**
     * Description, coefficient and the other values are ignored: two units of the same good with
     * the same ID are equal, while the same unit ID under two different goods is not.
     */
    override fun equals(other: Any?): Boolean =
        other is GoodUnit && other.GoodId == GoodId && other.Id == Id

    override fun hashCode(): Int = GoodId.hashCode() * 31 + Id.hashCode()

    companion object {
        const val TABLE_ID = 7

        // fromCursor reads these columns by index 0 to 6, so their order here must match it.
        private const val COLUMNS = "ID, DESCR, Coef, Weight, Type, Code, BarCode"

        @JvmField
        val CREATOR: Parcelable.Creator<GoodUnit> = object : Parcelable.Creator<GoodUnit> {
            override fun createFromParcel(source: Parcel): GoodUnit = GoodUnit(source)
            override fun newArray(size: Int): Array<GoodUnit?> = arrayOfNulls(size)
        }

        // A NULL or zero Coef becomes 1.0, so a row with Coef 0 yields coefficient 1 while Coef 12
        // stays 12.0; Code is trimmed, so " 42 " becomes "42".
        private fun fromCursor(dbParams: DatabaseParams, db: SQLiteDatabase, goodId: String, c: Cursor): GoodUnit =
            GoodUnit(
                dbParams, db, goodId,
                c.getString(0) ?: "",
                c.getString(1) ?: "",
                if (c.isNull(2) || c.getDouble(2) == 0.0) 1.0 else c.getDouble(2),
                if (c.isNull(3)) 0.0 else c.getDouble(3),
                if (c.isNull(4)) 0 else c.getInt(4),
                c.getString(5)?.trim() ?: "",
                c.getString(6) ?: ""
            )

        /** Единица товара goodId по ID; если её нет - пустая единица с коэффициентом 1. */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, goodId: String?, unitId: String?): GoodUnit {
            db.rawQuery("SELECT $COLUMNS FROM Units WHERE Good=? AND ID=?", arrayOf(goodId ?: "", unitId ?: "")).use { c ->
                if (c.moveToNext()) return fromCursor(dbParams, db, goodId ?: "", c)
            }
            // The empty unit keeps the requested good id, so callers still know which good it
            // belongs to.
            return getEmpty(dbParams, db).also { it.GoodId = goodId ?: "" }
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, goodId: String?, unitId: String?): GoodUnit =
            load(contextDrariLix.dbParams, contextDrariLix.db, goodId, unitId)

        /** Базовая единица товара: с коэффициентом 1, иначе с наименьшим коэффициентом. */
        @JvmStatic
        fun loadBase(dbParams: DatabaseParams, db: SQLiteDatabase, goodId: String?): GoodUnit {
            // Rows with Coef exactly 1 sort first, then the rest by ascending Coef: coefficients
            // 10, 1 and 0.5 give the unit with 1, while 10 and 0.5 give 0.5. SQLite sorts NULL
            // first, and a NULL or 0 row picked this way is read as coefficient 1.
            db.rawQuery(
                "SELECT $COLUMNS FROM Units WHERE Good=? ORDER BY CASE WHEN Coef=1 THEN 0 ELSE 1 END, Coef",
                arrayOf(goodId ?: "")
            ).use { c ->
                if (c.moveToNext()) return fromCursor(dbParams, db, goodId ?: "", c)
            }
            return getEmpty(dbParams, db).also { it.GoodId = goodId ?: "" }
        }

        @JvmStatic
        fun loadBase(contextDrariLix: DrariLixContext, goodId: String?): GoodUnit =
            loadBase(contextDrariLix.dbParams, contextDrariLix.db, goodId)

        /** Все единицы товара, по возрастанию коэффициента. */
        @JvmStatic
        fun getAll(contextDrariLix: DrariLixContext, goodId: String?): Array<GoodUnit> {
            val result = ArrayList<GoodUnit>()
            // Returns an empty array when the good has no units; NULL or zero coefficients sort
            // first yet are read as 1.
            contextDrariLix.db.rawQuery("SELECT $COLUMNS FROM Units WHERE Good=? ORDER BY Coef", arrayOf(goodId ?: "")).use { c ->
                while (c.moveToNext()) result.add(fromCursor(contextDrariLix.dbParams, contextDrariLix.db, goodId ?: "", c))
            }
            return result.toTypedArray()
        }

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): GoodUnit = getEmpty(contextDrariLix.dbParams, contextDrariLix.db)

        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): GoodUnit =
            GoodUnit(dbParams, db, "", "", "", 1.0, 0.0, 0, "", "")
    }
}
