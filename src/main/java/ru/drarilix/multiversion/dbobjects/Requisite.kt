package ru.drarilix.multiversion.dbobjects

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams

/**
 * Дополнительный реквизит документа (строка таблицы Requisites, TableID 32): к какой таблице
 * документа он относится (tableId), от какого поля документа зависят его значения (fieldId,
 * например "Client"), тип данных и обязательность. Реквизиты равны по ID.
 */
class Requisite(
    dbParams: DatabaseParams,
    db: SQLiteDatabase,
    Id: String,
    Descr: String,
    tableId: Int = 0,
    val fieldId: String? = null,
    val dataType: Int = 0,
    val required: Boolean = false
) : DbObject(dbParams, db, Id, Descr, TABLE_ID) {

    /** Номер таблицы документа, к которой относится реквизит. */
    val documentTableId: Int = tableId

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeInt(documentTableId)
        dest.writeString(fieldId)
        dest.writeInt(dataType)
        dest.writeInt(if (required) 1 else 0)
    }

    companion object {
        const val TABLE_ID = 32

        @JvmField
        val CREATOR: Parcelable.Creator<Requisite> = object : Parcelable.Creator<Requisite> {
            override fun createFromParcel(source: Parcel): Requisite = Requisite(
                Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!,
                source.readString() ?: "", source.readString() ?: "",
                source.readInt(), source.readString(), source.readInt(), source.readInt() != 0
            )

            override fun newArray(size: Int): Array<Requisite?> = arrayOfNulls(size)
        }
    }
}
