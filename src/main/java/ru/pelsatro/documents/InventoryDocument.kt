/*
 * Holds an inventory's header (firm, storage or client, price type, form and its answers) and a
 * map of good rows. New fills in defaults, and Load reads the header and rows from the two
 * metadata tables. Save checks the data, then writes the header values and one value set per row
 * through writeDocument. Serialize re-reads the saved records by number, so it sends what was last
 * saved, not unsaved edits in Table. The companion factories wrap construction in initNew and
 * initLoaded.
 */
package ru.pelsatro.documents

import android.content.ContentValues
import java.util.Date
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.resources.R

/**
 * Inventory ("Наличие и цены"): the counts and prices of goods found at a storage or at a client
 * (Inventories, rows in InventoryTables keyed by good id, so a good appears once). An autosave is
 * kept under the negated number.
 */
open class InventoryDocument(drarilixContext: DrariLixContext) : DrariLixDocument(
    drarilixContext, Date(), 0, "", "", "", false, BackgroundSend.None, false, "",
    Date(), HashSet(), "", "", "", "", 0, null, null, null
) {
    /**
     * Starts as an empty firm; New replaces it with the default firm.
     */
    @JvmField
    var Firm_2: Firm = Firm.getEmpty(drarilixContext)

    /**
     * Null until New or Load; Save treats a null storage and an empty Id alike.
     */
    @JvmField
    var Storage_2: Storage? = null

    @JvmField
    var Client_2: Client? = null

    @JvmField
    var PriceType_2: PriceType = PriceType.getEmpty(drarilixContext)

    /** Rows by good id. */
    @JvmField
    var Table: MutableMap<String, GoodRow> = LinkedHashMap()

    /**
     * Stored in and read from the header column Form.
     */
    @JvmField
    var AnketaForm: String = ""

    @JvmField
    var FormAnswer: String = ""

    val client: Client?
        get() = Client_2

    override val docClient: Client?
        get() = Client_2

    /**
     * Throws if the metadata or its Inventories table is missing, because of the two non-null
     * assertions.
     */
    override val headerTable: Metadata.Table
        get() = drarilixContext.dbParams.metadata!!.Tables["Inventories"]!!

    /**
     * Nullable, yet Load and Serialize assert it non-null.
     */
    override val tableTable: Metadata.Table?
        get() = drarilixContext.dbParams.metadata!!.Tables["InventoryTables"]

    override val docInfo: DocInfo
        get() = DocInfoFactory().fromClass(drarilixContext.dbParams, InventoryDocument::class.java)!!

    /** The screen that opens the document. */
    override val activityClass: Class<*>
        get() = InventoryActivity::class.java

    /**
     * Returns 0 for an empty table. For rows indexed 1, 2 and 3 it returns 3.
     */
    val maxRowIndex: Int
        get() = Table.values.maxOfOrNull { it.index } ?: 0

    /**
     * Storage and client become empty objects, not null, so Save's check sees empty Ids.
     */
    override fun New() {
        super.New()
        Firm_2 = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
        Storage_2 = Storage.getEmpty(drarilixContext)
        Client_2 = Client.getEmpty(drarilixContext)
        PriceType_2 = PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db)
        Table = LinkedHashMap()
        AnketaForm = ""
        FormAnswer = ""
    }

    public override fun Load(id: Int) {
        super.Load(id)
        val db = drarilixContext.db
        // Columns are read by position, so the select list must keep the order used by the
        // getString calls below. If no row matches, the header fields keep their previous values.
        db.rawQuery(
            "SELECT Date,Firm,Storage,Client,PriceType,Comment,Sent,Printed,Form,FormAnswer,Requisites," +
                    "CreateDate,BackgroundSend,SentMessage,ExtId,WorkTime,Task,ReceivedNumber," +
                    "CreateDateTime,CreateLatitude,CreateLongitude FROM " + headerTable.Name + " WHERE ID=?",
            arrayOf(id.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                readCommonHeader(c)
                // A null firm or price type Id is passed on as an empty string.
                Firm_2 = Firm.load(drarilixContext, c.getString(1) ?: "")
                Storage_2 = Storage.load(drarilixContext, c.getString(2))
                Client_2 = Client.load(drarilixContext, c.getString(3))
                PriceType_2 = PriceType.load(drarilixContext, c.getString(4) ?: "")
                AnketaForm = c.getString(8) ?: ""
                FormAnswer = c.getString(9) ?: ""
            }
        }
        // Rows are collected in a fresh map and swapped into Table only after the cursor is read.
        val rows = LinkedHashMap<String, GoodRow>()
        db.rawQuery("SELECT Good,Count,Unit,Price FROM " + tableTable!!.Name + " WHERE Doc=?", arrayOf(id.toString())).use { c ->
            var index = 0
            while (c.moveToNext()) {
                val row = GoodRow(drarilixContext.dbParams, db, ++index)
                row.good = Good.load(drarilixContext, c.getString(0))
                row.count = c.getDouble(1)
                // The unit is looked up for the row's good, so the good must be loaded first.
                row.unit = GoodUnit.load(drarilixContext, row.good.Id, c.getString(2))
                row.price = c.getDouble(3)
                // Every row shares the document's price type, and also its storage when that is
                // not null.
                row.priceType = PriceType_2
                Storage_2?.let { row.storage = it }
                // A good repeated in the rows keeps only its last row. Two rows of one good leave
                // one entry, with index 2.
                rows[row.good.Id] = row
            }
        }
        Table = rows
        // Categories are loaded after the rows are in place.
        loadCategories(id)
    }

    companion object {
        @JvmStatic
        fun New(drarilixContext: DrariLixContext): InventoryDocument = initNew(InventoryDocument(drarilixContext))

        @JvmStatic
        fun Load(drarilixContext: DrariLixContext, number: Int): InventoryDocument =
            initLoaded(InventoryDocument(drarilixContext), number)
    }

    /**
     * A real save needs a storage or a client and at least one row with a count, price or
     * requisites; an autosave (backup) goes under the negated number without these checks.
     */
    @Throws(MessageException::class)
    override fun Save(backup: Boolean) {
        super.Save(backup)
        // For number 15, a backup is written under -15, and its rows get Doc -15 too.
        val num = if (backup) -number else number
        if (!backup) {
            // Either a storage or a client is enough. The document is refused only when both Ids
            // are null or empty.
            if (Storage_2?.Id.isNullOrEmpty() && Client_2?.Id.isNullOrEmpty())
                throw MessageException("Не указан ни склад ни клиент")
            // A row with count 0, price 0 and no requisites does not count. If every row is like
            // that, the document is empty.
            if (Table.values.none { it.count > 0 || it.price > 0 || it.requisites.isNotEmpty() })
                throw MessageException(Globals.context, R.string.msgDocumentEmpty)
        }
        val values = commonHeaderValues(num)
        values.put("Firm", Firm_2.Id)
        values.put("Storage", Storage_2?.Id ?: "")
        values.put("Client", Client_2?.Id ?: "")
        values.put("PriceType", PriceType_2.Id)
        values.put("Form", AnketaForm)
        values.put("FormAnswer", FormAnswer)
        // The 5.5 schema has no DateFirstSave: it is written only where the table has it.
        if (headerTable.Fields.containsKey("DateFirstSave")) values.put("DateFirstSave", createDate.time)
        // Cleared on every save.
        values.put("SentMessage", "")
        // The lambda turns each row into its row record. Coef is taken from the row's unit, and
        // the row-level Form and FormAnswer are always blank.
        writeDocument(num, values, Table.values) { row ->
            val rowValues = ContentValues()
            rowValues.put("Doc", num)
            rowValues.put("Good", row.good.Id)
            rowValues.put("Count", row.count)
            rowValues.put("Unit", row.unit.Id)
            rowValues.put("Coef", row.unit.coef)
            rowValues.put("Price", row.price)
            rowValues.put("Form", "")
            rowValues.put("FormAnswer", "")
            rowValues
        }
    }

    /**
     * The header line (date, number, document number, firm, storage, client, price type, comment,
     * form, answers, first save time, requisites, then creation time and place), a line of
     * categories, one line per row (good, count, unit, coefficient, price, form, answers) and an
     * empty line. Line breaks and tabs in texts become 0x1E and 0x1F.
     */
    @Throws(MessageException::class)
    override fun Serialize(): String {
        super.Serialize()
        // A client whose Id starts with NC_ stops serialization with msgClientNotSent.
        if (Client_2 != null && Client_2!!.Id.startsWith("NC_"))
            throw MessageException(Globals.context, R.string.msgClientNotSent)
        val db = drarilixContext.db
        val result = StringBuilder()
        db.rawQuery(
            "SELECT Date,ID,Firm,Storage,Client,PriceType,Comment,Form,FormAnswer,CreateDate,Requisites," +
                    "CreateDateTime,CreateLatitude,CreateLongitude FROM " + headerTable.Name + " WHERE ID=?",
            arrayOf(number.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                appendHeaderStart(result, c)
                // Columns 2 to 5 are Firm, Storage, Client and PriceType, written as stored, each
                // followed by a tab.
                for (i in 2..5) result.append(c.getString(i) ?: "").append('\t')
                // Comment and FormAnswer are escaped, but Form (column 7) is written as stored.
                result.append(escapeText(c.getString(6))).append('\t')
                result.append(c.getString(7) ?: "").append('\t')
                result.append(escapeText(c.getString(8))).append('\t')
                // CreateDate is stored as milliseconds and sent as a server date-time string.
                result.append(Formatter.DateTimeToServerString(Date(c.getLong(9)))).append('\t')
                result.append(escapeText(c.getString(10)))
                // The creation part follows the requisites with no tab added here.
                result.append(serializeCreateAndSendLocations(c.getLong(11), c.getDouble(12), c.getDouble(13)))
                result.append("\r\n")
            }
        }
        // The inner join drops rows whose good is not in Goods, and orders the rest by Goods.Sort.
        // Form and FormAnswer are qualified so that they come from the row table.
        val table = tableTable!!.Name
        appendCategoriesAndRows(
            result,
            "SELECT Good,Count,Unit,Coef,Price,$table.Form,$table.FormAnswer FROM $table" +
                    " INNER JOIN Goods ON (Goods.ID=$table.Good) WHERE Doc=? ORDER BY Goods.Sort"
        )
        return result.toString()
    }
}
