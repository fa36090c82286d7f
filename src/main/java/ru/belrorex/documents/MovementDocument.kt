package ru.belrorex.documents

import android.content.ContentValues
import java.util.Date
import java.util.UUID
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Metadata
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
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R

/**
 * Movement of goods (5.5, van selling): goods moved from a storage of one firm to a storage of
 * another (Movements, rows in MovementTables keyed by good id, so a good appears once). The load
 * of the van ([LoadDocument]) and its unload ([UnloadDocument]) are movements too, kept in their
 * own tables. An autosave is kept under the negated number.
 */
open class MovementDocument(drarilixContext: DrariLixContext) : DrariLixDocument(
    drarilixContext, Date(), 0, "", "", "", false, BackgroundSend.None, false, "",
    Date(), HashSet(), "", "", "", "", 0, null, null, null
) {
    @JvmField
    var FirmSource: Firm = Firm.getEmpty(drarilixContext)

    @JvmField
    var StorageSource: Storage = Storage.getEmpty(drarilixContext)

    @JvmField
    var FirmDestination: Firm = Firm.getEmpty(drarilixContext)

    @JvmField
    var StorageDestination: Storage = Storage.getEmpty(drarilixContext)

    @JvmField
    var PriceType_2: PriceType = PriceType.getEmpty(drarilixContext)

    @JvmField
    var Passable: Boolean = false

    /** Rows by good id. */
    @JvmField
    var Table: MutableMap<String, GoodRow> = LinkedHashMap()

    @JvmField
    var AnketaForm: String = ""

    @JvmField
    var FormAnswer: String = ""

    /** Name of the header table; the rows are in the table of the same name with "Tables" for "s". */
    protected open val headerTableName: String
        get() = "Movements"

    protected open val tableTableName: String
        get() = "MovementTables"

    override val headerTable: Metadata.Table
        get() = drarilixContext.dbParams.metadata!!.Tables[headerTableName]!!

    override val tableTable: Metadata.Table?
        get() = drarilixContext.dbParams.metadata!!.Tables[tableTableName]

    override val docInfo: DocInfo
        get() = DocInfoFactory().fromClass(drarilixContext.dbParams, javaClass)!!

    /** The screen that opens the document. */
    override val activityClass: Class<*>
        get() = MovementActivity::class.java

    /** The van's storage: the default storage of the agent ("" when none is set). */
    protected val vanStorage: Storage
        get() = Storage.load(
            drarilixContext,
            UserSettings.getDefaultStorage(drarilixContext.dbParams, drarilixContext.db) ?: ""
        )

    /** Returns 0 when the table is empty, so the first new row gets index 1. */
    val maxRowIndex: Int
        get() = Table.values.maxOfOrNull { it.index } ?: 0

    override fun getDocSum(): Double = Table.values.sumOf { it.sum ?: 0.0 }

    override fun New() {
        super.New()
        uniqueId = UUID.randomUUID()
        FirmSource = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
        FirmDestination = FirmSource
        StorageSource = Storage.getEmpty(drarilixContext)
        StorageDestination = Storage.getEmpty(drarilixContext)
        PriceType_2 = PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db)
        Passable = false
        Table = LinkedHashMap()
        AnketaForm = ""
        FormAnswer = ""
    }

    public override fun Load(id: Int) {
        super.Load(id)
        val db = drarilixContext.db
        db.rawQuery(
            "SELECT Date,FirmSource,StorageSource,FirmDestination,StorageDestination,PriceType,Comment,Sent," +
                    "Printed,Passable,Form,FormAnswer,Requisites,CreateDate,BackgroundSend,SentMessage,ExtId," +
                    "WorkTime,Task,ReceivedNumber,CreateDateTime,CreateLatitude,CreateLongitude,NumberSecond," +
                    "UniqueId FROM " + headerTable.Name + " WHERE ID=?",
            arrayOf(id.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                readCommonHeader(c)
                FirmSource = Firm.load(drarilixContext, c.getString(1) ?: "")
                StorageSource = Storage.load(drarilixContext, c.getString(2))
                FirmDestination = Firm.load(drarilixContext, c.getString(3) ?: "")
                StorageDestination = Storage.load(drarilixContext, c.getString(4))
                PriceType_2 = PriceType.load(drarilixContext, c.getString(5) ?: "")
                Passable = c.getInt(9) > 0
                AnketaForm = c.getString(10) ?: ""
                FormAnswer = c.getString(11) ?: ""
                numberSecondValue = c.getString(23) ?: ""
                c.getString(24)?.takeIf { it.isNotEmpty() }?.let { uniqueId = UUID.fromString(it) }
            }
        }
        val rows = LinkedHashMap<String, GoodRow>()
        db.rawQuery(
            "SELECT `Index`,Good,Storage,Count,Unit,Sum,Requisites FROM " + tableTable!!.Name +
                    " WHERE Doc=? ORDER BY `Index`",
            arrayOf(id.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val row = GoodRow(drarilixContext.dbParams, db, c.getInt(0))
                row.good = Good.load(drarilixContext, c.getString(1))
                row.storage = Storage.load(drarilixContext, c.getString(2))
                row.count = c.getDouble(3)
                row.unit = GoodUnit.load(drarilixContext, row.good.Id, c.getString(4))
                val count = c.getDouble(3)
                // The price is not stored: it is the row sum per unit.
                row.price = if (count != 0.0) c.getDouble(5) / count else 0.0
                row.priceType = PriceType_2
                row.requisites = c.getString(6) ?: ""
                rows[row.good.Id] = row
            }
        }
        Table = rows
        loadCategories(id)
    }

    /**
     * A real save needs both storages, different ones, and at least one row with a count; an
     * autosave (backup) goes under the negated number without these checks.
     */
    @Throws(MessageException::class)
    override fun Save(backup: Boolean) {
        super.Save(backup)
        val num = if (backup) -number else number
        if (!backup) {
            if (StorageSource.Id.isEmpty() || StorageDestination.Id.isEmpty())
                throw MessageException(Globals.context, R.string.msgStorageEmpty)
            if (StorageSource.Id == StorageDestination.Id && FirmSource.Id == FirmDestination.Id)
                throw MessageException(Globals.context, R.string.msgStoragesEqual)
            if (Table.values.none { (it.count ?: 0.0) > 0 })
                throw MessageException(Globals.context, R.string.msgDocumentEmpty)
        }
        val values = commonHeaderValues(num)
        values.put("FirmSource", FirmSource.Id)
        values.put("StorageSource", StorageSource.Id)
        values.put("FirmDestination", FirmDestination.Id)
        values.put("StorageDestination", StorageDestination.Id)
        values.put("PriceType", PriceType_2.Id)
        values.put("Passable", Passable)
        values.put("Form", AnketaForm)
        values.put("FormAnswer", FormAnswer)
        values.put("SentMessage", sentMessage)
        values.put("NumberSecond", numberSecondValue ?: "")
        values.put("UniqueId", uniqueId.toString())
        writeDocument(num, values, Table.values) { row ->
            val rowValues = ContentValues()
            rowValues.put("`Index`", row.index)
            rowValues.put("Doc", num)
            rowValues.put("Good", row.good.Id)
            rowValues.put("Storage", row.storage?.Id ?: StorageSource.Id)
            rowValues.put("Count", row.count)
            rowValues.put("Unit", row.unit.Id)
            rowValues.put("Coef", row.unit.coef)
            rowValues.put("Sum", row.sum)
            rowValues.put("Form", "")
            rowValues.put("FormAnswer", "")
            rowValues.put("Requisites", row.requisites)
            rowValues
        }
        if (!backup) makeActs(false)
    }

    /** The document's stock actions are returned before it is removed. */
    override fun Delete(force: Boolean) {
        super.Delete(force)
        makeActs(true)
    }

    /**
     * Replaces the document's GoodActions rows (under [fullId]): the moved counts, in base units,
     * leave the source storage and reach the destination; with [clear] the rows are only removed.
     */
    private fun makeActs(clear: Boolean) {
        val db = drarilixContext.db
        db.execSQL("DELETE FROM GoodActions WHERE Doc=?", arrayOf(fullId))
        if (clear) return
        val counts = "SELECT Good, SUM(Count*Coef) AS Count FROM ${tableTable!!.Name} WHERE Doc=? GROUP BY Good"
        for ((storage, firm, sign) in listOf(Triple(StorageSource, FirmSource, -1), Triple(StorageDestination, FirmDestination, 1)))
            db.execSQL(
                "INSERT INTO GoodActions(Doc, Good, Storage, Firm, Count) SELECT ?, Good, ?, ?, ?*Count FROM ($counts)",
                arrayOf<Any>(fullId, storage.Id, firm.Id, sign, number)
            )
    }

    /**
     * The header line (date, number, document number, source firm and storage, destination firm
     * and storage, price type, comment, passable, form, answers, first save time, requisites, then
     * creation time and place), a line of categories, one line per row (good, count, unit,
     * coefficient, sum, storage, requisites) and an empty line. Line breaks and tabs in texts
     * become 0x1E and 0x1F.
     */
    @Throws(MessageException::class)
    override fun Serialize(): String {
        super.Serialize()
        val db = drarilixContext.db
        val result = StringBuilder()
        db.rawQuery(
            "SELECT Date,ID,FirmSource,StorageSource,FirmDestination,StorageDestination,PriceType,Comment," +
                    "Passable,Form,FormAnswer,CreateDate,Requisites,CreateDateTime,CreateLatitude,CreateLongitude" +
                    " FROM " + headerTable.Name + " WHERE ID=?",
            arrayOf(number.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                appendHeaderStart(result, c)
                for (i in 2..6) result.append(c.getString(i) ?: "").append('\t')
                result.append(escapeText(c.getString(7))).append('\t')
                result.append(c.getInt(8)).append('\t')
                result.append(c.getString(9) ?: "").append('\t')
                result.append(escapeText(c.getString(10))).append('\t')
                result.append(Formatter.DateTimeToServerString(Date(c.getLong(11)))).append('\t')
                result.append(escapeText(c.getString(12)))
                result.append(serializeCreateAndSendLocations(c.getLong(13), c.getDouble(14), c.getDouble(15)))
                result.append("\r\n")
            }
        }
        val table = tableTable!!.Name
        appendCategoriesAndRows(
            result,
            "SELECT Good,Count,Unit,Coef,Sum,Storage,Requisites FROM $table" +
                    " WHERE Doc=? ORDER BY `Index`"
        )
        return result.toString()
    }

    companion object {
        @JvmStatic
        fun New(drarilixContext: DrariLixContext): MovementDocument = initNew(MovementDocument(drarilixContext))

        @JvmStatic
        fun Load(drarilixContext: DrariLixContext, number: Int): MovementDocument =
            initLoaded(MovementDocument(drarilixContext), number)
    }
}

/** Load of the van (Loads/LoadTables): goods moved from a storage to the van's storage. */
open class LoadDocument(drarilixContext: DrariLixContext) : MovementDocument(drarilixContext) {
    override val headerTableName: String
        get() = "Loads"

    override val tableTableName: String
        get() = "LoadTables"

    override val activityClass: Class<*>
        get() = LoadActivity::class.java

    override fun New() {
        super.New()
        StorageDestination = vanStorage
    }

    companion object {
        @JvmStatic
        fun New(drarilixContext: DrariLixContext): LoadDocument = initNew(LoadDocument(drarilixContext))

        @JvmStatic
        fun Load(drarilixContext: DrariLixContext, number: Int): LoadDocument =
            initLoaded(LoadDocument(drarilixContext), number)
    }
}

/** Unload of the van (Unloads/UnloadTables): goods moved from the van's storage to a storage. */
open class UnloadDocument(drarilixContext: DrariLixContext) : MovementDocument(drarilixContext) {
    override val headerTableName: String
        get() = "Unloads"

    override val tableTableName: String
        get() = "UnloadTables"

    override val activityClass: Class<*>
        get() = UnloadActivity::class.java

    override fun New() {
        super.New()
        StorageSource = vanStorage
    }

    companion object {
        @JvmStatic
        fun New(drarilixContext: DrariLixContext): UnloadDocument = initNew(UnloadDocument(drarilixContext))

        @JvmStatic
        fun Load(drarilixContext: DrariLixContext, number: Int): UnloadDocument =
            initLoaded(UnloadDocument(drarilixContext), number)
    }
}
