/*
 * Wraps rows of the PriceTypes table (ID and DESCR) as parcelable DbObject instances and provides
 * companion factories that read them from SQLite. load fetches one type by id, getDefault resolves
 * the type named by dbParams with fallbacks, and getAll returns every row. When nothing matches,
 * the factories return an empty instance with blank id and description instead of null. The Parcel
 * constructor rebuilds an object against the global current database, not the one it was created
 * with.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

class PriceType : DbObject {
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, 10)

    /**
     * Reads Id then Descr, the same order writeToParcel writes them. Both Globals.CurrentDatabase
     * and its Database must be non-null here, or the !! operators throw.
     */
    constructor(parcel: Parcel) : this(
        Globals.CurrentDatabase!!,
        Globals.CurrentDatabase!!.Database!!,
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id);
        dest.writeString(Descr);
    }



    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PriceType> = object: Parcelable.Creator<PriceType>{
            override fun createFromParcel(source: Parcel): PriceType {
                return PriceType(source)
            }

            override fun newArray(size: Int): Array<PriceType?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Wraps the database pair in a DrariLixContext built on Globals.context and delegates to
         * the context overload.
         */
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String) = load(DrariLixContext(Globals.context, dbParams, db), id)

        fun load(contextDrariLix: DrariLixContext, id: String) : PriceType {
            val cursor: Cursor = contextDrariLix.db.rawQuery("SELECT DESCR FROM PriceTypes WHERE ID=?", arrayOf(id))
            // A missing id does not keep the requested id: it yields getEmpty, whose Id and Descr
            // are both "".
            var res : PriceType = if (cursor.moveToNext()) PriceType(contextDrariLix.dbParams, contextDrariLix.db, id, cursor.getString(0)) else getEmpty(contextDrariLix)
            cursor.close()
            return res
        }

        fun getEmpty(contextDrariLix: DrariLixContext) = PriceType(contextDrariLix.dbParams, contextDrariLix.db, "","")

        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase) = PriceType(dbParams, db, "","")

        /**
         * Tries three steps in turn: the row whose ID equals dbParams.getDefaultPriceType() as a
         * string, then the first row of the table, then an empty PriceType.
         */
        fun getDefault(dbParams: DatabaseParams, db: SQLiteDatabase) : PriceType {
            var res : PriceType? = null
            var cursor : Cursor = db.rawQuery("SELECT ID,DESCR FROM PriceTypes WHERE ID=?", arrayOf(dbParams.getDefaultPriceType().toString()))
            if (cursor.moveToNext()) {
                res = PriceType(dbParams, db, cursor.getString(0), cursor.getString(1))
            }
            cursor.close()

            // fall back to the first price type when the default one is missing
            if (res == null) {
                // The query has no ORDER BY, so SQL does not specify which row comes first.
                cursor = db.rawQuery("SELECT ID,DESCR FROM PriceTypes", null)
                if (cursor.moveToNext()) {
                    res = PriceType(dbParams, db, cursor.getString(0), cursor.getString(1))
                }
                cursor.close()
            }

            if (res == null)
                return getEmpty(dbParams, db)
            else
                return res
        }

        fun getAll(contextDrariLix: DrariLixContext) = getAll(contextDrariLix.dbParams, contextDrariLix.db)

        /**
         * Collects one PriceType per row, and returns an empty array when the table has no rows.
         */
        fun getAll(dbParams: DatabaseParams, db: SQLiteDatabase) : Array<PriceType> {
            var opers: ArrayList<PriceType> = ArrayList()
            var cursor : Cursor = db.rawQuery("SELECT ID,DESCR FROM PriceTypes", null)
            while (cursor.moveToNext())
                opers.add(PriceType(dbParams, db, cursor.getString(0), cursor.getString(1)))
            cursor.close()
            return opers.toTypedArray()
        }
    }
}
