/*
 * Reads rows of the Discounts table, each with a percentage, by ID, as a default zero discount or
 * as a full list. Every lookup that finds no row returns the same empty discount: Id "", Descr ""
 * and 0.0. A Parcel carries ID, description and percentage, and the Parcel constructor reads them
 * back in that order. Each DrariLixContext overload passes the context's dbParams and db to the
 * matching overload.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Скидка (строка таблицы Discounts, TableID 9): discount - процент скидки.
 */
class Discount : DbObject {
    /**
     * Percentage of the discount; 0.0 both for a new object and for the empty discount.
     */
    var discount: Double = 0.0

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String, discount: Double) : super(dbParams, db, Id, Descr, TABLE_ID) {
        this.discount = discount
    }

    /**
     * The order matches writeToParcel. The database comes from Globals.CurrentDatabase, and !!
     * throws if it is not set.
     */
    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        discount = parcel.readDouble()
    }

    /**
     * Replaces the DbObject version so the percentage survives the Parcel round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeDouble(discount)
    }

    companion object {
        const val TABLE_ID = 9

        @JvmField
        val CREATOR: Parcelable.Creator<Discount> = object : Parcelable.Creator<Discount> {
            override fun createFromParcel(source: Parcel): Discount = Discount(source)
            override fun newArray(size: Int): Array<Discount?> = arrayOfNulls(size)
        }

        /** Скидка по ID; неизвестный ID - пустая скидка (0%). */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?): Discount {
            // The Id of the result is the requested id and is not read from the row. Only DESCR
            // and Discount come from the query.
            db.rawQuery("SELECT DESCR, Discount FROM Discounts WHERE ID=?", arrayOf(id ?: "")).use { c ->
                if (c.moveToNext()) return Discount(dbParams, db, id ?: "", c.getString(0) ?: "", c.getDouble(1))
            }
            // An unknown or null id gives the empty discount, not null.
            return getEmpty(dbParams, db)
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, id: String?): Discount = load(contextDrariLix.dbParams, contextDrariLix.db, id)

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): Discount = getEmpty(contextDrariLix.dbParams, contextDrariLix.db)

        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): Discount = Discount(dbParams, db, "", "", 0.0)

        /** Скидка по умолчанию: нулевая скидка из справочника, иначе пустая. */
        @JvmStatic
        fun getDefault(dbParams: DatabaseParams, db: SQLiteDatabase): Discount {
            // Takes the first row with Discount 0. With no ORDER BY, the row returned among
            // several zero rows is whichever SQLite yields first. The percentage is set to 0.0
            // directly because the WHERE clause ensures it.
            db.rawQuery("SELECT ID, DESCR, Discount FROM Discounts WHERE Discount=0", null).use { c ->
                if (c.moveToNext()) return Discount(dbParams, db, c.getString(0) ?: "", c.getString(1) ?: "", 0.0)
            }
            return getEmpty(dbParams, db)
        }

        @JvmStatic
        fun getDefault(contextDrariLix: DrariLixContext): Discount = getDefault(contextDrariLix.dbParams, contextDrariLix.db)

        /** Все скидки по возрастанию процента. */
        @JvmStatic
        fun getAll(dbParams: DatabaseParams, db: SQLiteDatabase): Array<Discount> {
            val result = ArrayList<Discount>()
            // Sorted by percentage ascending, e.g. 0, 5, 10; an empty table gives an empty array.
            db.rawQuery("SELECT ID, DESCR, Discount FROM Discounts ORDER BY Discount", null).use { c ->
                while (c.moveToNext()) result.add(Discount(dbParams, db, c.getString(0) ?: "", c.getString(1) ?: "", c.getDouble(2)))
            }
            return result.toTypedArray()
        }

        @JvmStatic
        fun getAll(contextDrariLix: DrariLixContext): Array<Discount> = getAll(contextDrariLix.dbParams, contextDrariLix.db)
    }
}
