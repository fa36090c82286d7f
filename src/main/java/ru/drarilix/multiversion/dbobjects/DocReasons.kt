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
 * Набор документов-оснований документа (например, ПКО по нескольким накладным). Id набора - ID
 * оснований через символ 0x1F, как он хранится в поле DocReason документа.
 */
class DocReasons : DbObject {
    private val reasons = ArrayList<DocReason>()

    /** Число оснований. */
    val count: Int
        get() = reasons.size

    fun getDocReason(index: Int): DocReason = reasons[index]

    /** Общий долг по основаниям. */
    val debt: Double
        get() = reasons.sumOf { it.debt }

    /** Строки товаров всех оснований; null, если их нет. */
    val goods: Array<DocReason.DocReasonGood>?
        get() = reasons.flatMap { it.goods.asList() }.takeIf { it.isNotEmpty() }?.toTypedArray()

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, DocReason.TABLE_ID)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
    }

    companion object {
        /** Разделитель ID оснований в Id набора. */
        const val SEPARATOR = '\u001f'

        @JvmField
        val CREATOR: Parcelable.Creator<DocReasons> = object : Parcelable.Creator<DocReasons> {
            override fun createFromParcel(source: Parcel): DocReasons {
                val params = Globals.CurrentDatabase!!
                return load(params, params.Database!!, source.readString())
            }

            override fun newArray(size: Int): Array<DocReasons?> = arrayOfNulls(size)
        }

        /**
         * Набор по Id (ID оснований через 0x1F). Основание, которого нет в базе, остаётся в наборе
         * с одним ID (внутреннее основание или уже удалённое).
         */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?): DocReasons {
            val result = DocReasons(dbParams, db)
            result.Id = id ?: ""
            if (result.Id.isEmpty()) return result
            val descrs = ArrayList<String>()
            for (reasonId in result.Id.split(SEPARATOR)) {
                if (reasonId.isEmpty()) continue
                val reason = DocReason.load(dbParams, db, reasonId) ?: DocReason(dbParams, db, reasonId, reasonId)
                result.reasons.add(reason)
                descrs.add(reason.Descr)
            }
            result.Descr = descrs.joinToString(", ")
            return result
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, id: String?): DocReasons = load(contextDrariLix.dbParams, contextDrariLix.db, id)

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): DocReasons = DocReasons(contextDrariLix.dbParams, contextDrariLix.db)

        /**
         * Основания для документа таблицы tableId: клиента, договора и фирмы (пустые - без отбора),
         * вида docType (только DocReasons67), на дату не позже date (если задана).
         */
        @JvmStatic
        fun getAll(
            contextDrariLix: DrariLixContext,
            tableId: Int,
            date: Date?,
            client: Client,
            contract: Contract,
            firm: Firm,
            docType: Int
        ): List<DocReason> {
            val db = contextDrariLix.db
            val table67 = DocReason.isTable67(db)
            val sql = StringBuilder("SELECT * FROM ")
                .append(if (table67) "DocReasons67" else "DocReasons")
                .append(" WHERE TableID=CAST(?1 AS INTEGER) AND (?2='' OR Client=?2) AND (?3='' OR Contract=?3) AND (?4='' OR Firm=?4)")
            val args = arrayListOf(tableId.toString(), client.Id, contract.Id, firm.Id)
            if (table67) {
                sql.append(" AND DocType=CAST(?5 AS INTEGER)")
                args.add(docType.toString())
                if (date != null) {
                    sql.append(" AND SUBSTR(Date,1,10)<=?6")
                    args.add(Formatter.DateToServerString(date))
                }
                sql.append(" ORDER BY Date, Number")
            } else {
                sql.append(" ORDER BY Sort")
            }
            val result = ArrayList<DocReason>()
            db.rawQuery(sql.toString(), args.toTypedArray()).use { c ->
                while (c.moveToNext()) result.add(DocReason.fromCursor(contextDrariLix.dbParams, db, c, table67))
            }
            return result
        }
    }
}
