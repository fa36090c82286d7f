/*
 * Represents one row picked from an arbitrary caller-supplied SQL query, keeping the query text
 * and an Info string beside the Id and Descr held by DbObject. load runs that query as a subquery,
 * filtered by Id, and takes the row's Type column as the object's table id. The object can be sent
 * through a Parcel, and the read order must mirror the write order.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

class QueryObject : DbObject {
    var query: String = ""
    var Info: String = ""

    /**
     * Sets the table id to -1 and leaves Id, Descr, query and Info at their defaults.
     */
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, -1) {}
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String, Query: String, Info: String, idTable: Int) : super(dbParams, db, Id, Descr, idTable) {
        this.query = Query
        this.Info = Info
    }
    /**
     * Reads the table id first, then Id, Descr, query and Info, matching writeToParcel field for
     * field. Reordering either side would put values into the wrong fields.
     */
    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, parcel.readInt()) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        query = parcel.readString() ?: ""
        Info = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(super.getTableId())//ид таблица
        dest.writeString(Id);
        dest.writeString(Descr);

        dest.writeString(query)
        dest.writeString(Info)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QueryObject> = object: Parcelable.Creator<QueryObject>{
            override fun createFromParcel(source: Parcel): QueryObject {
                return QueryObject(source)
            }

            override fun newArray(size: Int): Array<QueryObject?> {
                return arrayOfNulls(size)
            }
        }

        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, query: String, id: String) = load(DrariLixContext(Globals.context, dbParams, db), query, id)
        fun load(contextDrariLix: DrariLixContext, query: String, id: String) : QueryObject {
            // The caller's query is pasted into the SQL text and only id is bound as a parameter.
            // The query must expose the columns Id, Descr, Info and Type.
            val strQuery: String = "SELECT SrcQuery.Descr, SrcQuery.Info,SrcQuery.Type FROM (${query}) AS SrcQuery WHERE SrcQuery.Id=?"
            val cursor: Cursor = contextDrariLix.db.rawQuery(strQuery, arrayOf(id))
            // If no row matches, the result keeps the query text but gets a blank Id, Descr and
            // Info and a table id of -1. In the matching case, Type is read with getInt and
            // becomes the table id.
            var res : QueryObject = if (cursor.moveToNext()) QueryObject(contextDrariLix.dbParams, contextDrariLix.db, id, cursor.getString(0), query, cursor.getString(1), cursor.getInt(2)) else QueryObject(contextDrariLix.dbParams, contextDrariLix.db, "","",query,"" , -1)
            cursor.close()
            return res
        }

        /**
         * Unlike load's fallback, this leaves query empty as well.
         */
        fun getEmpty(contextDrariLix: DrariLixContext) = QueryObject(contextDrariLix.dbParams, contextDrariLix.db, "","","","", -1)
    }
}
