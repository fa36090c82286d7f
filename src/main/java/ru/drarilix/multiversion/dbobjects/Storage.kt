/*
 * Holds either one storage row from Storages or the special autoselect storage, which has an empty
 * id, a localized name and isAutoselect set. load looks a storage up by id, and getDefault takes
 * the id from UserSettings and passes it to load. getAll lists every row ordered by Sort, and an
 * unknown id gives an empty storage. Equality and hashing include the autoselect flag because the
 * empty and autoselect storages share the blank id. The parcel constructor mirrors writeToParcel's
 * order and needs Globals.CurrentDatabase to be set.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R

/**
 * Склад (строка таблицы Storages, TableID 39). Особый склад "автовыбор" (isAutoselect) означает,
 * что склад строки выбирается по остаткам.
 */
class Storage : DbObject {
    /** Склад "автовыбор", а не строка таблицы. */
    var isAutoselect: Boolean = false

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, TABLE_ID)

    /**
     * Reads the fields in writeToParcel's order; the flag travels as an int, so autoselect
     * survives the round trip.
     */
    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        isAutoselect = parcel.readInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeInt(if (isAutoselect) 1 else 0)
    }

    /**
     * Without the flag, the empty storage and the autoselect storage, both with Id "", would be
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is Storage && other.Id == Id && other.isAutoselect == isAutoselect

    override fun hashCode(): Int = Id.hashCode() * 31 + if (isAutoselect) 1 else 0

    companion object {
        const val TABLE_ID = 39

        @JvmField
        val CREATOR: Parcelable.Creator<Storage> = object : Parcelable.Creator<Storage> {
            override fun createFromParcel(source: Parcel): Storage = Storage(source)
            override fun newArray(size: Int): Array<Storage?> = arrayOfNulls(size)
        }

        /** Склад по ID; неизвестный ID - пустой склад. */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?): Storage {
            db.rawQuery("SELECT DESCR FROM Storages WHERE ID=?", arrayOf(id ?: "")).use { c ->
                if (c.moveToNext()) return Storage(dbParams, db, id ?: "", c.getString(0) ?: "")
            }
            // Reached for a null id or for an id with no row.
            return getEmpty(dbParams, db)
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, id: String?): Storage = load(contextDrariLix.dbParams, contextDrariLix.db, id)

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): Storage = getEmpty(contextDrariLix.dbParams, contextDrariLix.db)

        /**
         * Has a blank id and name; getAuto differs from it only by its name and the flag.
         */
        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): Storage = Storage(dbParams, db, "", "")

        /** Склад "автовыбор". */
        @JvmStatic
        fun getAuto(dbParams: DatabaseParams, db: SQLiteDatabase): Storage =
            Storage(dbParams, db, "", Globals.context.getString(R.string.storageAutoselect)).also { it.isAutoselect = true }

        @JvmStatic
        fun getAuto(contextDrariLix: DrariLixContext): Storage = getAuto(contextDrariLix.dbParams, contextDrariLix.db)

        /** Склад по умолчанию из настроек пользователя (или пустой). */
        @JvmStatic
        fun getDefault(dbParams: DatabaseParams, db: SQLiteDatabase): Storage {
            // A null setting returns the empty storage without a query, and a set id whose row is
            // gone also ends up empty through load.
            val id = UserSettings.getDefaultStorage(dbParams, db) ?: return getEmpty(dbParams, db)
            return load(dbParams, db, id)
        }

        @JvmStatic
        fun getDefault(contextDrariLix: DrariLixContext): Storage = getDefault(contextDrariLix.dbParams, contextDrariLix.db)

        /** Все склады в порядке сортировки. */
        @JvmStatic
        fun getAll(dbParams: DatabaseParams, db: SQLiteDatabase): Array<Storage> {
            val result = ArrayList<Storage>()
            // Only table rows are listed, so autoselect never appears here; no rows give an empty
            // array.
            db.rawQuery("SELECT ID, DESCR FROM Storages ORDER BY Sort", null).use { c ->
                while (c.moveToNext()) result.add(Storage(dbParams, db, c.getString(0) ?: "", c.getString(1) ?: ""))
            }
            return result.toTypedArray()
        }
    }
}
