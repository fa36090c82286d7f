package ru.drarilix.multiversion.documents

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import java.util.Date
import java.util.UUID
import ru.drarilix.common.Formatter
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.PhotoOwner
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.preferences.UserSettings

/**
 * Base of all documents. A document is one row of its header table (keyed by ID = number) plus,
 * for documents with goods, the rows of its table part (keyed by Doc = number) and its categories
 * in Properties. A backup of an unsaved edit is stored under the negated number.
 *
 * Subclasses build the document in their companion New/Load, then call New()/Load(id) here, and
 * extend Save/Serialize/Delete/improveDoc/startActivity, calling the base first.
 */
abstract class DrariLixDocument(
    open val drarilixContext: DrariLixContext,
    open var date: Date,
    open var number: Int,
    open var numberSecondValue: String?,
    open var extId: String?,
    open var comment: String,
    open var sent: Boolean,
    open var backgroundSend: BackgroundSend,
    open var printed: Boolean,
    open var printedCheck: String,
    open var createDate: Date,
    open val categories: MutableSet<String>,
    open var requisites: String,
    open var sentMessage: String,
    open var taskId: String,
    open var receivedNumber: String,
    open var workTimeCounter: Int,
    open var createDateTime: Date?,
    open var createLatitude: Double?,
    open var createLongitude: Double?
) : Cloneable, PhotoOwner {

    /** Identity of this document across saves and devices, stored as UniqueId where the table has it. */
    open var uniqueId: UUID = UUID.randomUUID()

    abstract val headerTable: Metadata.Table

    /** The goods table of the document, null for documents without one. */
    abstract val tableTable: Metadata.Table?

    abstract val docInfo: DocInfo

    /** The client the document is made for, if it has one. */
    open val docClient: Client?
        get() = null

    /** The client whose location is compared with the device location when photos are taken. */
    override val clientIdForLocationCheck: String?
        get() = docClient?.Id

    /**
     * The id of the document among all documents, in the internal-id form
     * DrariLixInternalId_<header table id>_<number> (as in GoodActions.Doc and rest queries).
     */
    open val fullId: String
        get() = "DrariLixInternalId_" + headerTable.Id + "_" + number

    /** The document as the owner of photos: its number. */
    override val idPhotoOwner: String
        get() = number.toString()

    override val descrPhotoOwner: String
        get() = docInfo.descr + " № " + formatDocNumber(true)

    /** Paths of the photos attached to this document. */
    open val photos: List<String>
        get() {
            val result = ArrayList<String>()
            drarilixContext.db.rawQuery(
                "SELECT Path FROM Photos WHERE ObjectId=? AND ObjectType=?",
                arrayOf(idPhotoOwner, headerTable.Id.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) result.add(cursor.getString(0))
            }
            return result
        }

    /** Creation time and place of the document as header values (CreateDateTime, CreateLatitude, CreateLongitude). */
    val baseValues: ContentValues
        get() = getBaseValues(false)

    /**
     * @param skipEmpty true leaves out values that are not set; false writes them as NULL.
     */
    fun getBaseValues(skipEmpty: Boolean): ContentValues {
        val values = ContentValues()
        val dateTime = createDateTime
        if (dateTime != null) values.put("CreateDateTime", dateTime.time)
        else if (!skipEmpty) values.putNull("CreateDateTime")
        val latitude = createLatitude
        if (latitude != null) values.put("CreateLatitude", latitude)
        else if (!skipEmpty) values.putNull("CreateLatitude")
        val longitude = createLongitude
        if (longitude != null) values.put("CreateLongitude", longitude)
        else if (!skipEmpty) values.putNull("CreateLongitude")
        return values
    }

    /**
     * The creation time and place for the server, each field led by a tab: creation date-time
     * (empty when unknown), latitude, longitude.
     */
    fun serializeCreateAndSendLocations(createDateTime: Long, createLatitude: Double, createLongitude: Double): String {
        val result = StringBuilder()
        result.append("\t")
        if (createDateTime != 0L) result.append(Formatter.DateTimeToServerString(Date(createDateTime)))
        result.append("\t").append(Formatter.formatDoubleToServer(createLatitude))
        result.append("\t").append(Formatter.formatDoubleToServer(createLongitude))
        return result.toString()
    }

    /** Sets creation time and place read from the header; a zero time means they were never set. */
    fun setBaseValues(createDateTime: Long, createLatitude: Double, createLongitude: Double) {
        if (createDateTime == 0L) {
            this.createDateTime = null
            this.createLatitude = null
            this.createLongitude = null
        } else {
            this.createDateTime = Date(createDateTime)
            this.createLatitude = createLatitude
            this.createLongitude = createLongitude
        }
    }

    /** A new document gets the next free number of its header table and the current time. */
    open fun New() {
        var max = 0
        drarilixContext.db.rawQuery("SELECT MAX(ID) FROM " + headerTable.Name, null).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) max = cursor.getInt(0)
        }
        number = if (max < 1) 1 else max + 1
        date = Date()
        createDate = Date()
        createDateTime = Date()
        sent = false
        printed = false
        backgroundSend = BackgroundSend.None
    }

    /** The values are read by the subclass; a negative id is a backup of the document with the positive number. */
    protected open fun Load(id: Int) {
        number = Math.abs(id)
    }

    /**
     * The subclass writes the document after this. A real save (not a backup) first drops the
     * backup of the document.
     */
    @Throws(MessageException::class)
    open fun Save(backup: Boolean) {
        if (!backup) ClearBackup()
    }

    /** The subclass appends the text sent to the server. */
    @Throws(MessageException::class)
    open fun Serialize(): String = ""

    /** Deletes the document with its rows, categories and backup. A sent document is kept unless forced. */
    @Throws(MessageException::class)
    open fun Delete(force: Boolean) {
        if (sent && !force) throw MessageException(ru.drarilix.multiversion.Globals.context, ru.drarilix.resources.R.string.msgDeleteSentDocument)
        deleteRows(number)
        deleteRows(-number)
    }

    /** Fills the document from a document received from the server (same layout as Serialize). */
    @Throws(MessageException::class)
    open fun improveDoc(activity: Activity, docString: String) {
    }

    /** The screen that opens the document; null when the subclass opens its own screen itself. */
    protected open val activityClass: Class<*>?
        get() = null

    /** Opens [activityClass] (action "Open", the number as ID) for the document with this number. */
    @Throws(MessageException::class)
    open fun startActivity(activity: Activity, id: Int) {
        val screen = activityClass ?: return
        val intent = Intent()
        intent.setClass(Globals.context, screen)
        intent.action = "Open"
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }

    open fun getDocSum(): Double = 0.0

    /** A document can be changed until it is sent, and while printed only if the settings allow it. */
    open fun Editable(): Boolean =
        !sent && !(printed && UserSettings.isPrintedDocsNotEditable(drarilixContext.db))

    /**
     * The server's answer for this document: "<id>" when accepted, "<id>\t<error>" when refused
     * (the error is kept with the document and thrown).
     */
    @Throws(MessageException::class)
    open fun onDocumentSent(answer: String) {
        val fields = answer.split("\t")
        if (fields.size > 1) {
            saveSentMessage(fields[1])
            throw MessageException(fields[1])
        }
        drarilixContext.db.execSQL(
            "UPDATE " + headerTable.Name + " SET Sent=1, BackgroundSend=0 WHERE ID=?",
            arrayOf<Any>(number)
        )
        sent = true
        backgroundSend = BackgroundSend.None
    }

    /** Stores the reason why the document could not be sent. */
    fun saveSentMessage(message: String) {
        sentMessage = message
        drarilixContext.db.execSQL(
            "UPDATE " + headerTable.Name + " SET SentMessage=? WHERE ID=?",
            arrayOf<Any>(message, number)
        )
    }

    /**
     * The document number: the number received for it, else the numerator of the document type
     * (settings "Нумератор_<type>" and "НачНомер_<type>"). Without a numerator it is empty, or the
     * plain number when [full] is asked for (printing).
     */
    open fun formatDocNumber(full: Boolean): String {
        if (receivedNumber.isNotEmpty()) return receivedNumber
        val docName = docInfo.exportPrefix
        val numerator = UserSettings.getNumerator(drarilixContext.db, docName)
        if (numerator == null) return if (full) number.toString() else ""
        return numerator + (UserSettings.getStartNumber(drarilixContext.db, docName) + number - 1)
    }

    /** The number printed as a barcode. */
    open fun getNumberBarcode(): String = formatDocNumber(true)

    /** The id of the backup of this document, 0 when there is none. */
    fun GetBackupId(): Int {
        drarilixContext.db.rawQuery(
            "SELECT COUNT(*) FROM " + headerTable.Name + " WHERE ID=?",
            arrayOf((-number).toString())
        ).use { cursor ->
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) return -number
        }
        return 0
    }

    /** Reads the categories of the stored document [id] (Properties of the header table). */
    protected fun loadCategories(id: Int) {
        categories.clear()
        drarilixContext.db.rawQuery(
            "SELECT PropertyID FROM Properties WHERE TableID=? AND ObjectID=?",
            arrayOf(headerTable.Id.toString(), id.toString())
        ).use { c ->
            while (c.moveToNext()) categories.add(c.getString(0))
        }
    }

    /**
     * Replaces the categories stored for the document [num] (negated for a backup) with [categories];
     * [orThrow] inserts with insertOrThrow instead of insert.
     */
    protected fun saveCategories(num: Int, orThrow: Boolean) {
        val db = drarilixContext.db
        deleteCategories(num)
        for (category in categories) {
            val propValues = ContentValues()
            propValues.put("PropertyID", category)
            propValues.put("TableID", headerTable.Id)
            propValues.put("ObjectID", num.toString())
            propValues.put("Value", "")
            if (orThrow) db.insertOrThrow("Properties", null, propValues) else db.insert("Properties", null, propValues)
        }
    }

    /**
     * The header values the documents share: ID = [num] (negated for a backup), date, comment, the
     * sent and printed flags, requisites, first save time, background sending, external id (empty
     * when none), work time, task, received number, then the creation time and place.
     */
    protected fun commonHeaderValues(num: Int): ContentValues {
        val values = ContentValues()
        values.put("ID", num)
        values.put("Date", date.time)
        values.put("Comment", comment)
        values.put("Sent", sent)
        values.put("Printed", printed)
        values.put("Requisites", requisites)
        values.put("CreateDate", createDate.time)
        values.put("BackgroundSend", backgroundSend.toInt())
        values.put("ExtId", extId ?: "")
        values.put("WorkTime", workTimeCounter)
        values.put("Task", taskId)
        values.put("ReceivedNumber", receivedNumber)
        values.putAll(baseValues)
        return values
    }

    /**
     * Reads from the current row of [c], by column name, the header values that [commonHeaderValues]
     * writes (but ID) and SentMessage; a missing text is read as "".
     */
    protected fun readCommonHeader(c: Cursor) {
        date = Date(c.getLong(c.getColumnIndexOrThrow("Date")))
        comment = c.getString(c.getColumnIndexOrThrow("Comment")) ?: ""
        sent = c.getInt(c.getColumnIndexOrThrow("Sent")) > 0
        printed = c.getInt(c.getColumnIndexOrThrow("Printed")) > 0
        requisites = c.getString(c.getColumnIndexOrThrow("Requisites")) ?: ""
        createDate = Date(c.getLong(c.getColumnIndexOrThrow("CreateDate")))
        backgroundSend = BackgroundSend.fromInt(c.getInt(c.getColumnIndexOrThrow("BackgroundSend")))
        sentMessage = c.getString(c.getColumnIndexOrThrow("SentMessage")) ?: ""
        extId = c.getString(c.getColumnIndexOrThrow("ExtId")) ?: ""
        workTimeCounter = c.getInt(c.getColumnIndexOrThrow("WorkTime"))
        taskId = c.getString(c.getColumnIndexOrThrow("Task")) ?: ""
        receivedNumber = c.getString(c.getColumnIndexOrThrow("ReceivedNumber")) ?: ""
        setBaseValues(
            c.getLong(c.getColumnIndexOrThrow("CreateDateTime")),
            c.getDouble(c.getColumnIndexOrThrow("CreateLatitude")),
            c.getDouble(c.getColumnIndexOrThrow("CreateLongitude"))
        )
    }

    /**
     * Writes the document [num] (negated for a backup) in one transaction: the [header] (a failed
     * write throws), its goods rows, each written as [rowValues] makes it, and its categories.
     */
    @Throws(MessageException::class)
    protected fun writeDocument(num: Int, header: ContentValues, rows: Collection<GoodRow>, rowValues: (GoodRow) -> ContentValues) {
        val db = drarilixContext.db
        db.beginTransaction()
        try {
            if (db.replace(headerTable.Name, null, header) == -1L)
                throw MessageException(Globals.context, ru.drarilix.resources.R.string.msgErrorSavingDocument)

            val table = tableTable!!
            db.execSQL("DELETE FROM " + table.Name + " WHERE Doc=?", arrayOf<Any>(num))
            for (row in rows) db.insert(table.Name, null, rowValues(row))

            saveCategories(num, false)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Line breaks and tabs in a text sent to the server become 0x1E and 0x1F. */
    protected fun escapeText(s: String?): String = (s ?: "").replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F')

    /** The start of the header line sent to the server: date, number and document number, each followed by a tab. */
    protected fun appendHeaderStart(result: StringBuilder, c: Cursor) {
        result.append(Formatter.DateTimeToServerString(Date(c.getLong(0)))).append('\t')
        result.append(c.getInt(1)).append('\t')
        result.append(formatDocNumber(false)).append('\t')
    }

    /**
     * The end of the text sent to the server: a line of categories, one line per row read by
     * [rowsQuery] for this document's number (good, count, unit, coefficient, price or sum, a text
     * and an escaped text) and an empty line.
     */
    protected fun appendCategoriesAndRows(result: StringBuilder, rowsQuery: String) {
        result.append(categories.joinToString("\t")).append("\r\n")
        drarilixContext.db.rawQuery(rowsQuery, arrayOf(number.toString())).use { c ->
            while (c.moveToNext()) {
                result.append(c.getString(0)).append('\t')
                result.append(c.getDouble(1)).append('\t')
                result.append(c.getString(2)).append('\t')
                result.append(c.getDouble(3)).append('\t')
                result.append(c.getDouble(4)).append('\t')
                result.append(c.getString(5) ?: "").append('\t')
                result.append(escapeText(c.getString(6))).append("\r\n")
            }
        }
        result.append("\r\n")
    }

    fun ClearBackup() {
        if (number > 0) deleteRows(-number)
    }

    private fun deleteRows(id: Int) {
        val db = drarilixContext.db
        db.execSQL("DELETE FROM " + headerTable.Name + " WHERE ID=?", arrayOf<Any>(id))
        tableTable?.let { db.execSQL("DELETE FROM " + it.Name + " WHERE Doc=?", arrayOf<Any>(id)) }
        deleteCategories(id)
    }

    private fun deleteCategories(id: Int) {
        drarilixContext.db.execSQL(
            "DELETE FROM Properties WHERE ObjectID=? AND TableID=?",
            arrayOf<Any>(id.toString(), headerTable.Id)
        )
    }

    // Two objects are the same document when they are of the same document type and number, so a
    // document loaded again equals the one open in its screen.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DrariLixDocument) return false
        return headerTable.Name == other.headerTable.Name && number == other.number
    }

    public override fun clone(): Any = super.clone()

    override fun hashCode(): Int = headerTable.Name.hashCode() * 31 + number

    companion object {
        /** [doc] made new (its companion's New). */
        fun <T : DrariLixDocument> initNew(doc: T): T {
            doc.New()
            return doc
        }

        /** [doc] made new, then read from the stored document [number] (its companion's Load). */
        fun <T : DrariLixDocument> initLoaded(doc: T, number: Int): T {
            doc.New()
            doc.Load(number)
            return doc
        }
    }
}
