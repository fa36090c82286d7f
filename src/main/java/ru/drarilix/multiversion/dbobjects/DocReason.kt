/*
 * Loads document-basis rows from DocReasons67 when that table exists in sqlite_master, and from
 * DocReasons otherwise. Columns are read by name, so a column one layout lacks yields "", 0.0 or
 * 0. In the DocReasons67 layout each basis also gets its goods lines from DocReasonTables joined
 * to Goods. In the older layout debt copies sum and goods stays empty. A Parcel holds only ID,
 * description and reasonTableId, and CREATOR reloads the rest from the current database.
 * DocReasons.getAll reuses isTable67 and fromCursor.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams

/**
 * Документ-основание (строка DocReasons, в базах с протоколом 5.5.67 и новее - DocReasons67 со
 * строками товаров в DocReasonTables): для какой таблицы документа он (reasonTableId), фирма,
 * клиент, договор, сумма и долг. ID внутренних (ещё не отправленных) оснований имеет вид
 * "DrariLixInternalId_<номер таблицы>_<ID документа>".
 */
class DocReason : DbObject {

    /** Строка товара основания (или строка аванса с goodId null). */
    data class DocReasonGood(
        var index: Int,
        var good: String,
        var count: Double,
        var sum: Double,
        var vatRate: Double,
        var vat: Double,
        var isCreditShipment: Boolean,
        var isShipmentToday: Boolean,
        var docTableId: Int,
        var goodId: String?,
        var unitId: String?,
        var coef: Double?,
        var storageId: String?,
        var priceTypeId: String?,
        var discountId: String?,
        var discountSum: Double?,
        var markingCodes: String?,
        var docId: String?,
        /** Вид документа-основания (DocType из DocReasons67, 1 - заказ, товар ещё не отгружен). */
        var typeDoc: Int = 0
    )

    /**
     * TableID of the document this basis serves.
     */
    var reasonTableId: Int = 0
    var date: String = ""
    var number: String = ""
    var contractId: String = ""
    var storageId: String = ""
    var priceTypeId: String = ""
    var discountId: String = ""
    var sum: Double = 0.0
    var debt: Double = 0.0
    var comment: String = ""
    /**
     * Set only from DocReasons67; stays 0 in the older layout.
     */
    var docType: Int = 0
    /**
     * Set only from the older DocReasons layout, together with dateShipment.
     */
    var isCreditShipment: Boolean = false
    var dateShipment: String = ""

    var clientId: String = ""

    /**
     * The getter is renamed for the JVM so the explicit getFirmId() below does not clash.
     */
    @get:JvmName("firmIdValue")
    var firmId: String = ""
    fun getFirmId(): String = firmId

    /** Строки товаров основания. */
    var goods: Array<DocReasonGood> = arrayOf()

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, TABLE_ID)

    /**
     * Only three values are written; the other fields are rebuilt by CREATOR from the database.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeInt(reasonTableId)
    }

    companion object {
        const val TABLE_ID = 41

        @JvmField
        val CREATOR: Parcelable.Creator<DocReason> = object : Parcelable.Creator<DocReason> {
            // Reads in the order writeToParcel writes. A basis not found by ID and table becomes a
            // bare object with ID and description only, and its reasonTableId is 0 because that
            // value is not kept.
            override fun createFromParcel(source: Parcel): DocReason {
                val params = Globals.CurrentDatabase!!
                val id = source.readString() ?: ""
                val descr = source.readString() ?: ""
                val tableId = source.readInt()
                return load(params, params.Database!!, id, tableId) ?: DocReason(params, params.Database!!, id, descr)
            }

            override fun newArray(size: Int): Array<DocReason?> = arrayOfNulls(size)
        }

        /** Основания хранятся в DocReasons67 (протокол 5.5.67 и новее), иначе в DocReasons. */
        @JvmStatic
        fun isTable67(db: SQLiteDatabase): Boolean =
            db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='DocReasons67'", null).use { it.moveToNext() }

        /**
         * getColumnIndex returns -1 for a missing column. A missing column or a NULL gives a
         * default, which lets one reader serve both layouts; d and i follow the same rule.
         */
        private fun s(c: Cursor, name: String): String = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) "" else c.getString(it) }
        private fun d(c: Cursor, name: String): Double = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) 0.0 else c.getDouble(it) }
        private fun i(c: Cursor, name: String): Int = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) 0 else c.getInt(it) }

        /** Основание из строки запроса SELECT * по DocReasons или DocReasons67. */
        internal fun fromCursor(dbParams: DatabaseParams, db: SQLiteDatabase, c: Cursor, table67: Boolean): DocReason {
            val r = DocReason(dbParams, db, s(c, "ID"), s(c, "DESCR"))
            r.reasonTableId = i(c, "TableID")
            r.firmId = s(c, "Firm")
            r.clientId = s(c, "Client")
            r.contractId = s(c, "Contract")
            r.sum = d(c, "Sum")
            // Columns read only in DocReasons67; the older layout fills the other branch.
            if (table67) {
                r.date = s(c, "Date")
                r.number = s(c, "Number")
                r.storageId = s(c, "Storage")
                r.priceTypeId = s(c, "PriceType")
                r.debt = d(c, "Debt")
                r.comment = s(c, "Comment")
                r.discountId = s(c, "Discount")
                r.docType = i(c, "DocType")
                // Costs one more query per basis row.
                r.goods = loadGoods(db, r.Id, r.reasonTableId, r.docType)
            } else {
                // В DocReasons долг - сумма основания, комментарий - Info
                r.debt = r.sum
                r.comment = s(c, "Info")
                // Any nonzero value counts as true, e.g. 1 or 2.
                r.isCreditShipment = i(c, "CreditShipment") != 0
                r.dateShipment = s(c, "DateShipment")
            }
            return r
        }

        /** Строки товаров основания из DocReasonTables. */
        private fun loadGoods(db: SQLiteDatabase, docId: String, docTableId: Int, docType: Int): Array<DocReasonGood> {
            // Filters only by document ID; docTableId and docType are copied into each line, not
            // used in the query. The LEFT OUTER JOIN keeps lines whose good is missing from Goods,
            // and COALESCE gives them the name "".
            val result = ArrayList<DocReasonGood>()
            db.rawQuery(
                """
                SELECT DocReasonTables.[Index], COALESCE(Goods.DESCR, ''), DocReasonTables.Count, DocReasonTables.Sum,
                       DocReasonTables.Good, DocReasonTables.Unit, DocReasonTables.Coef, DocReasonTables.Storage,
                       DocReasonTables.PriceType, DocReasonTables.Discount, DocReasonTables.DiscountSum, DocReasonTables.MarkingCodes
                FROM DocReasonTables
                    LEFT OUTER JOIN Goods ON Goods.ID=DocReasonTables.Good
                WHERE DocReasonTables.Doc=?
                ORDER BY DocReasonTables.[Index]
                """, arrayOf(docId)
            ).use { c ->
                while (c.moveToNext()) {
                    // vatRate and vat are always 0.0 and both flags false. Coef and DiscountSum
                    // are checked with isNull, so a NULL becomes null rather than 0.0.
                    result.add(
                        DocReasonGood(
                            c.getInt(0), c.getString(1) ?: "", c.getDouble(2), c.getDouble(3),
                            0.0, 0.0, false, false, docTableId,
                            c.getString(4), c.getString(5), if (c.isNull(6)) null else c.getDouble(6),
                            c.getString(7), c.getString(8), c.getString(9),
                            if (c.isNull(10)) null else c.getDouble(10), c.getString(11), docId, docType
                        )
                    )
                }
            }
            return result.toTypedArray()
        }

        /**
         * Основание по ID (и номеру таблицы документа, если он известен, иначе 0 - любой); null,
         * если такого нет.
         */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String, tableId: Int = 0): DocReason? {
            val table67 = isTable67(db)
            val table = if (table67) "DocReasons67" else "DocReasons"
            // tableId is bound twice as text. CAST(? AS INTEGER)=0 lets 0 match any TableID, while
            // tableId 3 matches only rows with TableID 3. Only the first row is used.
            db.rawQuery("SELECT * FROM $table WHERE ID=? AND (CAST(? AS INTEGER)=0 OR TableID=CAST(? AS INTEGER))", arrayOf(id, tableId.toString(), tableId.toString())).use { c ->
                if (c.moveToNext()) return fromCursor(dbParams, db, c, table67)
            }
            // null means no row matched, e.g. an internal basis not yet in the table.
            return null
        }
    }
}
