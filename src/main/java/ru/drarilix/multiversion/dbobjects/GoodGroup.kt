/*
 * Holds one goods group row: its name, parent group id, items flag and sort order. load reads it
 * from GoodGroups, and it is passed between Android components as a Parcelable. load fills a group
 * when the id matches a row and otherwise returns an empty group with a blank id and name. The
 * parent property calls load again and turns a result whose isVoid is true into null.
 * writeToParcel and the parcel constructor must keep the same field order, and the parcel
 * constructor takes its database from Globals.CurrentDatabase, so that must be set when a group is
 * unparcelled.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Группа товаров (строка таблицы GoodGroups, TableID 3).
 */
class GoodGroup : DbObject {
    /**
     * An empty value marks a top-level group, and parent then returns null without running a
     * query.
     */
    var parentId: String = ""
    var hasItems: Boolean = false
    /** Порядок группы в списках (GoodGroups.Sort). */
    var sort: Int = 0

    /** Родительская группа (null - группа верхнего уровня). */
    val parent: GoodGroup?
        get() = if (parentId.isEmpty()) null else load(dbParams, db, parentId).takeIf { !it.isVoid }

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, TABLE_ID)

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the !! calls throw if there
     * is no current database.
     */
    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        parentId = parcel.readString() ?: ""
        hasItems = parcel.readInt() != 0
        sort = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeString(parentId)
        dest.writeInt(if (hasItems) 1 else 0)
        dest.writeInt(sort)
    }

    companion object {
        const val TABLE_ID = 3

        @JvmField
        val CREATOR: Parcelable.Creator<GoodGroup> = object : Parcelable.Creator<GoodGroup> {
            override fun createFromParcel(source: Parcel): GoodGroup = GoodGroup(source)
            override fun newArray(size: Int): Array<GoodGroup?> = arrayOfNulls(size)
        }

        /** Группа по ID; неизвестный ID - пустая группа. */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?): GoodGroup {
            db.rawQuery("SELECT DESCR, PARENT, HasItems, Sort FROM GoodGroups WHERE ID=?", arrayOf(id ?: "")).use { c ->
                if (c.moveToNext())
                    return GoodGroup(dbParams, db, id ?: "", c.getString(0) ?: "").also {
                        it.parentId = c.getString(1) ?: ""
                        // A NULL or 0 HasItems gives false, and any other number, such as 2, gives
                        // true.
                        it.hasItems = !c.isNull(2) && c.getInt(2) != 0
                        it.sort = if (c.isNull(3)) 0 else c.getInt(3)
                    }
            }
            // Reached when no row matches, including for a null id, which is queried as an empty
            // string.
            return getEmpty(dbParams, db)
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, id: String?): GoodGroup = load(contextDrariLix.dbParams, contextDrariLix.db, id)

        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): GoodGroup = GoodGroup(dbParams, db, "", "")

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): GoodGroup = getEmpty(contextDrariLix.dbParams, contextDrariLix.db)
    }
}
