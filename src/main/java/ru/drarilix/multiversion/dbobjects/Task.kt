/*
 * Holds one agent task from Tasks, keyed by its id together with its date, along with type, extra
 * parameter, end date, client and color. load matches the date by its first 10 characters, parses
 * both dates from server strings and resolves the client through Client.load. The parcel stores
 * only the client id, and the parcel constructor loads the client again, querying the database
 * taken from Globals.CurrentDatabase. Equality and hashing use the id and date, so the same id on
 * two dates gives two distinct tasks. photoRequired follows from type and extra.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Задача агента (строка таблицы Tasks, TableID 34; ключ - ID и дата). type - номер таблицы
 * документа, которым задача выполняется (19 анкета, 37 инвентаризация, 35 фотоотчёт...), extra -
 * её параметр (форма анкеты, "GPS" для отметки координат).
 */
class Task : DbObject {
    var type: Int = 0
    var extra: String = ""
    /**
     * Stays at epoch zero when the column is NULL or Formatter returns null for its text.
     */
    var date: Date = Date(0)
    var endDate: Date = Date(0)
    var client: Client
    var color: Int = 0

    /** Задача выполняется фотоотчётом (тип 35, кроме отметки GPS) и требует фотографий. */
    val photoRequired: Boolean
        get() = type == TASK_REPORT_TYPE && extra != "GPS"

    /**
     * client is non-null, so each constructor starts it as an empty client.
     */
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID) {
        client = Client.getEmpty(dbParams, db)
    }

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, TABLE_ID) {
        client = Client.getEmpty(dbParams, db)
    }

    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        type = parcel.readInt()
        extra = parcel.readString() ?: ""
        date = Date(parcel.readLong())
        endDate = Date(parcel.readLong())
        // Only the client id is in the parcel, so the full client is loaded from the database,
        // which runs a query during unparcelling.
        client = Client.load(dbParams, db, parcel.readString())
        color = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeInt(type)
        dest.writeString(extra)
        dest.writeLong(date.time)
        dest.writeLong(endDate.time)
        dest.writeString(client.Id)
        dest.writeInt(color)
    }

    override fun equals(other: Any?): Boolean =
        other is Task && other.Id == Id && other.date == date

    override fun hashCode(): Int = Id.hashCode() * 31 + date.hashCode()

    companion object {
        const val TABLE_ID = 34

        /** Тип задачи, выполняемой фотоотчётом (номер таблицы TaskReports). */
        const val TASK_REPORT_TYPE = 35

        /** Подкаталог фотографий задач в каталоге фото базы. */
        const val staticPhotoSubdirectory = "Задачи"

        @JvmField
        val CREATOR: Parcelable.Creator<Task> = object : Parcelable.Creator<Task> {
            override fun createFromParcel(source: Parcel): Task = Task(source)
            override fun newArray(size: Int): Array<Task?> = arrayOfNulls(size)
        }

        /**
         * Задача по ID на дату (строка даты в формате сервера, сравниваются первые 10 символов);
         * если такой нет - пустая задача.
         */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?, date: String?): Task {
            // Matches when the first 10 characters of the stored Date and of the argument agree,
            // so a row whose time part differs still matches; a null id or date is queried as an
            // empty string.
            db.rawQuery(
                "SELECT DESCR, Type, Extra, Date, EndDate, Client, Color FROM Tasks WHERE ID=? AND SUBSTR(Date,1,10)=SUBSTR(?,1,10)",
                arrayOf(id ?: "", date ?: "")
            ).use { c ->
                if (c.moveToNext()) {
                    val task = Task(dbParams, db, id ?: "", c.getString(0) ?: "")
                    task.type = if (c.isNull(1)) 0 else c.getInt(1)
                    task.extra = c.getString(2) ?: ""
                    c.getString(3)?.let { s -> Formatter.ServerDateToDateTime(s)?.let { task.date = it } }
                    c.getString(4)?.let { s -> Formatter.ServerDateToDateTime(s)?.let { task.endDate = it } }
                    // Client.load receives the raw column value, which may be null.
                    task.client = Client.load(dbParams, db, c.getString(5))
                    task.color = if (c.isNull(6)) 0 else c.getInt(6)
                    return task
                }
            }
            // No matching row, including one whose date differs in its first 10 characters, gives
            // an empty task.
            return getEmpty(dbParams, db)
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, id: String?, date: String?): Task =
            load(contextDrariLix.dbParams, contextDrariLix.db, id, date)

        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): Task = Task(dbParams, db, "", "")

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): Task = getEmpty(contextDrariLix.dbParams, contextDrariLix.db)
    }
}
