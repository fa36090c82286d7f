/*
 * Models a cash receipt document kept as one row of the PKOs table plus category rows in
 * Properties. The companion either builds a fresh document with defaults or reads a row by id,
 * realigning the contract with the loaded firm and client. Save checks the client, sum and
 * reasons, then replaces the header row and rewrites its categories. Serialize reads the stored
 * row back by number and emits tab-separated text for sending, so it reflects the last save and
 * not unsaved edits. Each overriding entry point calls the base class first and then an open
 * do-method that subclasses can replace.
 */
package ru.pelsatro.documents.pko

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.text.TextUtils
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import kotlinx.parcelize.IgnoredOnParcel
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.RequisiteClient
import ru.drarilix.multiversion.dbobjects.RequisiteContract
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocInfoFactory

/**
 * The first twenty constructor parameters are passed unchanged to the base document; the last
 * eight (firm through bankCard) are this receipt's own fields.
 */
open class PKODocument54 protected constructor(
        override val drarilixContext: DrariLixContext,
        override var date: Date,
        override var number: Int,
        override var numberSecondValue: String?,
        override var extId: String?,
        override var comment: String,
        override var sent: Boolean,
        override var backgroundSend: BackgroundSend,
        override var printed: Boolean,
        override var printedCheck: String,
        override var createDate: Date,
        override var categories: MutableSet<String>,
        override var requisites: String,
        override var sentMessage: String,
        override var taskId: String,
        override var receivedNumber: String,
        override var workTimeCounter: Int,
        override var createDateTime: Date?,
        override var createLatitude: Double?,
        override var createLongitude: Double?,
        open var firm: Firm,
        @get:RequisiteClient open var client: Client,
        @RequisiteContract open var contract: Contract,
        open var docReasons: DocReasons,
        open var sum: Double,
        open var passable: Boolean,
        open var paymentType: PaymentType,
        open var bankCard: String
) : DrariLixDocument(drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend,
    printed, printedCheck, createDate, categories, requisites, sentMessage, taskId, receivedNumber,
    workTimeCounter, createDateTime, createLatitude, createLongitude) {

    /**
     * Resolved when the object is built; the chained !! throw if no database, metadata or PKOs
     * table is present. The table's Name and numeric Id key both the header row and the category
     * rows.
     */
    @IgnoredOnParcel
    override val headerTable: Metadata.Table =
            Globals.CurrentDatabase!!.metadata!!.Tables["PKOs"]!!

    /**
     * A receipt has only a header, so there is no line table.
     */
    @IgnoredOnParcel
    override val tableTable: Metadata.Table? = null

    /** The companion's [Load] reads the header, then calls this on the new document. */
    public override fun Load(id: Int) = super.Load(id)

    /**
     * Built on first access and then reused, described through the parcelable subclass.
     */
    @IgnoredOnParcel
    override val docInfo: DocInfo by lazy { DocInfoFactory().fromClass(drarilixContext.dbParams, PKODocument54Parcelable::class.java)!! }

    /**
     * The base step runs first, then doOpen launches this document's screen.
     */
    override fun startActivity(Activity: Activity, id: Int) {
        super.startActivity(Activity, id)
        doOpen(Activity, id)
    }

    /**
     * Builds a new parcelable document from every current field and applies modifier to that new
     * object only, so the receiver's own fields are left as they were.
     */
    open fun copy(modifier: (PKODocument54) -> Unit): PKODocument54 {
        val copy = PKODocument54Parcelable(
            drarilixContext,
            date,
            number,
            numberSecondValue,
            extId,
            comment,
            sent,
            backgroundSend,
            printed,
            printedCheck,
            createDate,
            categories,
            requisites,
            sentMessage,
            taskId,
            receivedNumber,
            workTimeCounter,
            createDateTime,
            createLatitude,
            createLongitude,
            firm,
            client,
            contract,
            docReasons,
            sum,
            passable,
            paymentType,
            bankCard
        )

        // The modifier runs after construction, so it can overwrite any field of the copy before
        // it is returned.
        modifier.invoke(copy)
        return copy
    }

    override val docClient: Client
        get() = client

    /**
     * Base saving runs first; the receipt-specific checks and writes follow in doSave.
     */
    override fun Save(backup: Boolean) {
        super.Save(backup)
        doSave(backup)
    }

    /**
     * Checks run in a fixed order, and any failure throws before anything is written: the client
     * must be set, the sum must be positive, and every reason must belong to the document's firm.
     */
    open fun doSave(backup: Boolean) {
        if (client.Id.isEmpty()) {
            throw MessageException(Globals.context ,R.string.msgClientEmpty)
        }

        // Zero and negative sums are both rejected, so a document from New with its 0.0 sum cannot
        // be saved until a sum is entered.
        if (sum <= 0) {
            throw MessageException(Globals.context, R.string.msgZeroSum)
        }

        // Collects the firm id of each reason and keeps those equal to the document's firm; any
        // mismatch makes the counts differ. With three reasons where one has another firm, 2 != 3
        // and the save fails. With no reasons both counts are 0, so the check passes.
        docReasons.let {
            val ids = ArrayList<String>()
            for (i in 0 until it.count) {
                ids.add(it.getDocReason(i).getFirmId())
            }

            val firms = ids.filter { firmId -> firmId == firm.Id }

            if (firms.size != it.count) {
                throw MessageException(Globals.context, R.string.msgInvalidFirm)
            }
        }

        // The document number is written as the row ID, so replace overwrites any earlier row with
        // the same number. SentMessage is written as an empty string on every save.
        val docReasonValues = ContentValues()
        docReasonValues.put("ID", number)
        docReasonValues.put("Date", date.time)
        docReasonValues.put("ExtId", extId)
        docReasonValues.put("Firm", firm.Id)
        docReasonValues.put("Client", client.Id)
        docReasonValues.put("Contract", contract.Id)
        docReasonValues.put("DocReason", docReasons?.Id.orEmpty())
        docReasonValues.put("Sum", sum)
        docReasonValues.put("Sent", sent)
        docReasonValues.put("Printed", printed)
        docReasonValues.put("PrintedCheck", printedCheck)
        docReasonValues.put("Comment", comment)
        docReasonValues.put("Passable", passable)
        docReasonValues.put("Requisites", requisites)
        docReasonValues.put("CreateDate", createDate.time)
        docReasonValues.put("WorkTime", workTimeCounter)
        docReasonValues.put("BackgroundSend", backgroundSend.toInt())
        docReasonValues.put("SentMessage", "")
        docReasonValues.put("Task", taskId)
        docReasonValues.put("ReceivedNumber", receivedNumber)

        // A failed replace is logged and aborts the save before the category rows are rewritten.
        if (drarilixContext.db.replace(headerTable.Name, null, docReasonValues) == -1L) {
            Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument))
            throw MessageException(Globals.context, R.string.msgErrorSavingDocument)
        }

        // Old category rows for this number are deleted before every current category is inserted
        // again, so removed categories do not remain. insertOrThrow throws if a row cannot be
        // added.
        drarilixContext.db.execSQL("DELETE FROM Properties WHERE ObjectID='$number' AND TableID=${headerTable.Id}")
        for (docCategory in categories) {
            val propertiesValues = ContentValues()
            propertiesValues.put("PropertyID", docCategory)
            propertiesValues.put("TableID", headerTable.Id)
            propertiesValues.put("ObjectID", number.toString())
            propertiesValues.put("Value", "")
            drarilixContext.db.insertOrThrow("Properties", null, propertiesValues)
        }

        // Only a document without a received number gets one. The header row was just written with
        // the empty value, so the separate UPDATE is needed to store the new value, and it runs
        // only when formatDocNumber returns a non-empty string.
        if (receivedNumber.isEmpty()) {
            receivedNumber = formatDocNumber(false)
            if (receivedNumber.isNotEmpty()) {
                drarilixContext.db.execSQL("UPDATE ${headerTable.Name} SET ReceivedNumber=?1 WHERE ID=?2", arrayOf(receivedNumber, number))
            }
        }
    }

    /**
     * Opens the receipt screen with action "Open" and the id in the "ID" extra, started from the
     * given activity.
     */
    protected open fun doOpen(Activity: Activity, id: Int) {
        val intent = Intent()
        intent.setClass(Globals.context, PKOActivity::class.java)
        intent.action = "Open"
        intent.putExtra("ID", id)
        Activity.startActivity(intent)
    }

    /**
     * Output is one tab-separated header line followed by one line of category ids, each ending in
     * CRLF. If no row has this number, only the category line is produced.
     */
    protected open fun doSerialize(): String {
        // A client id with the NC_ prefix is refused before anything is read.
        if (client.Id.startsWith("NC_"))
            throw MessageException(Globals.context, R.string.msgClientNotSent)

        val data = StringBuilder()

        var docReasonsStr: String

        val docDate: Calendar
        val startWorkDate: Calendar
        val endWorkDate: Date

        val query = """
            SELECT Date,ID,Firm,Client,Contract,DocReason,Comment,Passable,Sum,CreateDate,Requisites,Task,WorkTime
            FROM ${headerTable.Name}
            WHERE ID='$number'
            """

        val cursor = drarilixContext.db.rawQuery(query, null)
        if (cursor.moveToNext()) {
            val sbReasons = StringBuilder()
            // Reasons are reloaded from the stored DocReason column, not taken from the in-memory
            // docReasons field.
            val docReasons = DocReasons.load(drarilixContext, cursor.getString(5))
            var i = 0
            val count = docReasons.count
            while (i < count) {
                val reason = docReasons.getDocReason(i)
                if (sbReasons.isNotEmpty())
                    // The 0x1F separator goes between reasons, never before the first.
                    sbReasons.append('\u001f')

                // Internal ids have the form DrariLixInternalId_<tableId>_<id> and are sent as the ExtId of that object
                if (reason.Id.startsWith("DrariLixInternalId_")) {
                    val reasonParts = reason.Id.split("_").toTypedArray()
                    // An id such as DrariLixInternalId_12_345 splits into three parts, giving
                    // table 12 and row 345. An id that splits any other way falls through and is
                    // sent as it is.
                    if (reasonParts.size == 3) {
                        val tableId = reasonParts[1].toInt()
                        val id = reasonParts[2].toInt()
                        var tableName: String? = null
                        // Finds the table name whose numeric id matches; when none matches, the
                        // raw internal id is appended and the loop moves on.
                        val objects: Collection<Metadata.Table> = ru.pelsatro.database.Metadata().Tables.values
                        for (table in objects) {
                            if (table.Id == tableId) {
                                tableName = table.Name
                                break
                            }
                        }
                        if (tableName == null) {
                            sbReasons.append(reason.Id)
                            ++i
                            continue
                        }
                        var extId = ""
                        val cur = drarilixContext.db.rawQuery("SELECT ExtId FROM $tableName WHERE ID=$id", null)
                        if (cur.moveToNext()) {
                            extId = cur.getString(0)
                        }
                        cur.close()

                        // A referenced object with no ExtId yet stops serialization; the outer
                        // cursor is closed first because the throw skips the close after the loop.
                        if (extId.isEmpty()) {
                            cursor.close()
                            throw MessageException(
                                Globals.context.getString(R.string.msgDocReasonMustBeSentBeforePKO).format(reason.Descr))
                        }

                        sbReasons.append(extId)

                        ++i
                        continue
                    }
                }

                sbReasons.append(reason.Id)
                i++
            }

            docReasonsStr = sbReasons.toString()

            // CreateDate (column 9) is both the start of work and the source of the document's
            // time of day.
            startWorkDate = Calendar.getInstance()
            startWorkDate.time = Date(cursor.getLong(9))

            // The document date takes its time of day from the creation time
            docDate = Calendar.getInstance()
            docDate.time = Date(cursor.getLong(0))
            // For example, a stored date at midnight and a creation time of 14:05:30 give that
            // date at 14:05:30. The milliseconds of the stored date are not changed.
            docDate.set(Calendar.HOUR_OF_DAY, startWorkDate.get(Calendar.HOUR_OF_DAY))
            docDate.set(Calendar.MINUTE, startWorkDate.get(Calendar.MINUTE))
            docDate.set(Calendar.SECOND, startWorkDate.get(Calendar.SECOND))

            // WorkTime is stored in seconds
            endWorkDate = Date(startWorkDate.time.time + cursor.getInt(12) * 1000)

            // Field order: date, number, formatted number, firm, client, contract, reasons,
            // comment, passable flag, sum, end of work, requisites, task, photos.
            data.append(Formatter.DateTimeToServerString(docDate.time))
            data.append("\t")
            data.append(cursor.getInt(1))   //Number
            data.append("\t")
            data.append(formatDocNumber(false))
            data.append("\t")
            data.append(cursor.getString(2))   //Firm
            data.append("\t")
            data.append(cursor.getString(3))   //Client
            data.append("\t")
            data.append(cursor.getString(4))   //Contract
            data.append("\t")
            data.append(docReasonsStr)
            data.append("\t")
            data.append(escapeText(cursor.getString(6)))   //Comment
            data.append("\t")
            data.append(cursor.getInt(7))   //Passable
            data.append("\t")
            data.append(Formatter.formatDoubleToServer(cursor.getDouble(8)))
            data.append("\t")
            data.append(Formatter.DateTimeToServerString(endWorkDate))
            data.append("\t")
            // CRLF and tab inside the requisites are replaced by 0x1E and 0x1F, so the field
            // cannot break the tab-separated line.
            data.append(cursor.getString(10).replace("\r\n", "\u001e")
                .replace('\t', '\u001f'))
            data.append("\t")
            data.append(cursor.getString(11))   //Task
            data.append("\t")
            // Photo entries are joined with 0x1F so they fill a single field.
            data.append(TextUtils.join("\u001f", photos))
            data.append("\r\n")
        }

        cursor.close()

        val propertiesQuery =
                """SELECT PropertyID
                FROM Properties
                WHERE TableID=${headerTable.Id} AND ObjectID='$number'"""
        val curProperties = drarilixContext.db.rawQuery(propertiesQuery, null)

        // Category ids are tab-separated with no leading tab; with no categories the line is empty
        // but still ends in CRLF.
        var first = true
        while (curProperties.moveToNext()) {
            if (!first)
                data.append('\t')
            first = false
            data.append(curProperties.getString(0))
        }

        curProperties.close()
        data.append("\r\n")
        return data.toString()
    }

    /**
     * The base serializer runs for its effects only; its result is discarded and this document's
     * text is returned.
     */
    override fun Serialize(): String {
        super.Serialize()
        return doSerialize()
    }

    override fun getDocSum() = sum

    override val clientIdForLocationCheck: String?
        get() = client.Id

    companion object {
        /**
         * The default client is loaded when one is configured, otherwise a blank client is used.
         * The number starts at 1, the sum at 0.0 and passable at true, and the base New is called
         * before the document is returned.
         */
        fun New(drarilixContext: DrariLixContext): PKODocument54Parcelable {
            val clientId = UserSettings.getDefaultClient(drarilixContext.db)
            val firm = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            val date = Date()
            val docReasons = DocReasons.getEmpty(drarilixContext)
            val backgroundSend = BackgroundSend.None
            val createDateTime = Date()
            val docCategories = HashSet<String>()
            val contract = Contract(drarilixContext.dbParams, drarilixContext.db)
            val client = if (clientId != null) {
                Client.load(drarilixContext.dbParams, drarilixContext.db, clientId)
            } else {
                Client(drarilixContext.dbParams, drarilixContext.db)
            }
            // The fresh contract is tied to the default firm, so the reasons and contract start
            // out matching the document's firm.
            contract.firmId = firm.Id
            // A 5.4 cash receipt is paid in cash (its screen offers no payment type).
            val paymentType = PaymentTypeCash(drarilixContext.context)

            val pko = PKODocument54Parcelable(
                drarilixContext,
                date,
                1,
                "",
                "",
                "",
                false,
                backgroundSend,
                false,
                "",
                createDateTime,
                docCategories,
                "",
                "",
                "",
                "",
                0,
                null,
                null,
                null,
                firm,
                client,
                contract,
                docReasons,
                0.0,
                true,
                paymentType,
                ""
            )

            pko.New()
            return pko
        }

        /**
         * When no row has the id, a fresh document from New is returned instead, and categories
         * are then read for its number.
         */
        fun Load(drarilixContext: DrariLixContext, id: Int): PKODocument54Parcelable {
            val tableObject = Globals.CurrentDatabase!!.metadata!!.Tables["PKOs"]!!

            val docQuery =
             """SELECT Date,Firm,Client,Contract,DocReason,Sum,Comment,Sent,Printed,Passable,
                Requisites,CreateDate,BackgroundSend,SentMessage,Task, ExtId, ReceivedNumber, WorkTime, PrintedCheck
                FROM PKOs
                WHERE ID=$id"""
            val cursorDoc = drarilixContext.db.rawQuery(docQuery, null)
            val pko: PKODocument54Parcelable

            if (cursorDoc.moveToFirst()) {
                val firmId = cursorDoc.getString(1)
                val firm = Firm.load(drarilixContext, firmId)
                val clientId = cursorDoc.getString(2)
                val client = Client.load(drarilixContext.dbParams, drarilixContext.db, clientId)
                val contractId = cursorDoc.getString(3)
                val contract = Contract.load(drarilixContext, clientId, contractId, firmId)

                // The document's firm and client take precedence: if the loaded contract names
                // others, it is updated in memory to match.
                if (firm.Id != contract.firmId) {
                    contract.firmId = firm.Id
                }

                if (client.Id != contract.clientId) {
                    contract.clientId = client.Id
                }

                // The number is the absolute value of the id, so id -7 and id 7 both give number
                // 7, while the instance Load still receives the signed id.
                val number = abs(id)
                val date = Date(cursorDoc.getLong(0))
                val docReason = DocReasons.load(drarilixContext, cursorDoc.getString(4))
                val sum = cursorDoc.getDouble(5)
                val comment = cursorDoc.getString(6)
                val sent = cursorDoc.getInt(7) > 0
                val printed = cursorDoc.getInt(8) > 0
                val passable = cursorDoc.getInt(9) > 0
                val requisites = cursorDoc.getString(10)
                val createDate = Date(cursorDoc.getLong(11))
                val backgroundSend = BackgroundSend.fromInt(cursorDoc.getInt(12))
                val sentMessage = cursorDoc.getString(13)
                val taskId = cursorDoc.getString(14)
                val extId = cursorDoc.getString(15)
                val receivedNumber = cursorDoc.getString(16)
                val workTimeCounter = cursorDoc.getInt(17)
                val printedCheck = cursorDoc.getString(18)

                // Categories start empty and are filled from Properties after the cursor is
                // closed.
                val docCategories = HashSet<String>()
                // Bank card and payment type are not stored in this table: a 5.4 cash receipt is
                // paid in cash, with no card.
                val bankCard = ""
                // Every loaded receipt gets cash payment regardless of what was used when it was
                // saved.
                val paymentType = PaymentTypeCash(drarilixContext.context)

                pko = PKODocument54Parcelable(
                    drarilixContext,
                    date,
                    number,
                    "",
                    extId,
                    comment,
                    sent,
                    backgroundSend,
                    printed,
                    printedCheck,
                    createDate,
                    docCategories,
                    requisites,
                    sentMessage,
                    taskId,
                    receivedNumber,
                    workTimeCounter,
                    null,
                    null,
                    null,
                    firm,
                    client,
                    contract,
                    docReason,
                    sum,
                    passable,
                    paymentType,
                    bankCard
                )
            } else {
                // The fallback document has number 1, so the categories query below looks up
                // object 1.
                pko = New(drarilixContext)
            }

            cursorDoc.close()

            val propertiesQuery =
             """SELECT PropertyID 
                FROM Properties
                WHERE TableID=${tableObject.Id} AND ObjectID='${pko.number}'"""
            val cursorProperties = drarilixContext.db.rawQuery(propertiesQuery, null)
            while (cursorProperties.moveToNext())
                // Categories are added to the set already held by the document, whichever branch
                // built it.
                pko.categories.add(cursorProperties.getString(0))
            cursorProperties.close()
            pko.Load(id)
            return pko
        }
    }
}
