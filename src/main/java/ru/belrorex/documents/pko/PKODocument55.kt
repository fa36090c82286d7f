/*
 * Defines a document type that extends PKODocument54 with a payment type, a bank card string and a
 * UUID, stored as one row of the "PKOs" table plus rows in Properties that hold its category IDs.
 * doSave checks the client and sum, writes the header row with replace, rewrites the category
 * rows, then fills ReceivedNumber when it is blank. Load reads the same columns back and rebuilds
 * firm, client, contract and reason objects before adding categories. doSerialize turns the stored
 * row into one tab-separated line, whose trailing fields depend on the protocol version, followed
 * by a line of category IDs. New, Load and copy all return PKODocument55Parcelable instances.
 */
package ru.belrorex.documents.pko

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.text.TextUtils
import java.util.Date
import java.util.HashSet
import java.util.UUID
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.common.paymentTypeFromId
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
import ru.drarilix.multiversion.documents.DocUtil
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.pelsatro.documents.pko.PKODocument54
import ru.belrorex.documents.DocInfoFactory

/**
 * Every constructor parameter overrides an inherited property and is passed up to PKODocument54,
 * except uniqueId, which only this class knows.
 */
open class PKODocument55(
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
        override var firm: Firm,
        @get:RequisiteClient override var client: Client,
        @RequisiteContract override var contract: Contract,
        override var docReasons: DocReasons,
        override var sum: Double,
        override var passable: Boolean,
        override var paymentType: PaymentType,
        override var bankCard: String,
        override var uniqueId: UUID
) : PKODocument54(
        drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed,
        printedCheck, createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter,
        createDateTime, createLatitude, createLongitude, firm, client, contract, docReasons, sum, passable,
        paymentType, bankCard) {

    // Assigned once in init from the current database metadata, so constructing any instance
    // throws a NullPointerException when there is no current database, no metadata or no "PKOs"
    // table.
    final override val headerTable: Metadata.Table
    // A null table means the document has only a header row and no line items.
    override val tableTable: Nothing? = null
    // Resolved on first access only; the !! throws if the factory returns no DocInfo for the
    // parcelable class.
    override val docInfo: DocInfo by lazy { DocInfoFactory().fromClass(drarilixContext.dbParams, PKODocument55Parcelable::class.java)!! }

    init {
        headerTable = Globals.CurrentDatabase!!.metadata!!.Tables["PKOs"]!!
    }

    // The activity class is resolved against Globals.context, but the caller's activity starts it,
    // passing the "Open" action and the document ID as the "ID" extra.
    override fun doOpen(activity: Activity, id: Int) {
        val intent = Intent()
        intent.setClass(Globals.context, PKOActivity::class.java)
        intent.action = "Open"
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }

    @Throws(MessageException::class)
    override fun doSerialize(): String {
        // A client whose Id starts with "NC_" makes serialization fail with msgClientNotSent
        // before any query runs.
        if (client.Id.startsWith("NC_")) {
            throw MessageException(Globals.context, R.string.msgClientNotSent)
        }
        val serAll = StringBuilder()

        // The order of these names fixes the cursor indexes read below: Date 0, ID 1, Firm 2,
        // Client 3, Contract 4, DocReason 5, Comment 6, Passable 7, Sum 8, CreateDate 9, WorkTime
        // 10, Requisites 11, Task 12, CreateDateTime 13, CreateLatitude 14, CreateLongitude 15,
        // PaymentType 16, BankCard 17, UniqueId 18. Inserting or reordering a name shifts every
        // later getX call.
        var fields = ""
        fields += (if (fields != "") "," else "") + "Date"
        fields += (if (fields != "") "," else "") + "ID"
        fields += (if (fields != "") "," else "") + "Firm"
        fields += (if (fields != "") "," else "") + "Client"
        fields += (if (fields != "") "," else "") + "Contract"
        fields += (if (fields != "") "," else "") + "DocReason"
        fields += (if (fields != "") "," else "") + "Comment"
        fields += (if (fields != "") "," else "") + "Passable"
        fields += (if (fields != "") "," else "") + "Sum"
        fields += (if (fields != "") "," else "") + "CreateDate"
        fields += (if (fields != "") "," else "") + "WorkTime"
        fields += (if (fields != "") "," else "") + "Requisites"
        fields += (if (fields != "") "," else "") + "Task"
        fields += (if (fields != "") "," else "") + "CreateDateTime"
        fields += (if (fields != "") "," else "") + "CreateLatitude"
        fields += (if (fields != "") "," else "") + "CreateLongitude"
        fields += (if (fields != "") "," else "") + "PaymentType"
        fields += (if (fields != "") "," else "") + "BankCard"
        fields += (if (fields != "") "," else "") + "UniqueId"

        // The row is matched on ID equal to number. If no row matches, the header line is left out
        // entirely, but the properties line below is still appended.
        val query = "\n" +
                "            SELECT\n" +
                "                " + fields + "\n" +
                "            FROM " + headerTable.Name + "\n" +
                "            WHERE ID='" + number + "'\n" +
                "            "
        val q = drarilixContext.db.rawQuery(query, null)
        if (q.moveToNext()) {
            // The stored reason ID is converted for sending by DocUtil, using a fresh
            // ru.belrorex.database.Metadata instance.
            val docReasonId = DocUtil.convertDocReasonIdOnSend(drarilixContext, q.getString(5), ru.belrorex.database.Metadata())
            // Dates are stored as epoch milliseconds and formatted to the server's date-time text.
            val date = Date(q.getLong(0))
            // Line breaks and tabs inside requisites are escaped with the record and unit separators
            serAll.append(Formatter.DateTimeToServerString(date)).append("\t")
                    .append(q.getInt(1)).append("\t")
                    .append(formatDocNumber(false)).append("\t")
                    .append(q.getString(2)).append("\t")
                    .append(q.getString(3)).append("\t")
                    .append(q.getString(4)).append("\t")
                    .append(docReasonId).append("\t")
                    .append(escapeText(q.getString(6))).append("\t")
                    .append(q.getInt(7)).append("\t")
                    .append(Formatter.formatDoubleToServer(q.getDouble(8))).append("\t")
                    .append(Formatter.DateTimeToServerString(Date(q.getLong(9)))).append("\t")
                    .append(q.getInt(10)).append("\t")
                    .append(q.getString(11).replace("\r\n", "\u001e").replace('\t', '\u001f')).append("\t")
                    .append(q.getString(12)).append("\t")
                    .append(TextUtils.join("\u001f", photos))
            // Creation time and coordinates come from columns 13 to 15 and are appended by the
            // inherited serializeCreateAndSendLocations, which controls their separators.
            serAll.append(serializeCreateAndSendLocations(q.getLong(13), q.getDouble(14), q.getDouble(15)))

            // Later columns are sent only to newer protocols. For example, version 5050060 gets
            // PaymentType and BankCard but no UniqueId, while 5050090 or above gets all three.
            val protocolVersion = UserSettings.getProtocolVersion(drarilixContext.db)
            if (protocolVersion.toInt() >= 5050055) {
                serAll.append("\t").append(q.getInt(16)).append("\t").append(q.getString(17))
            }
            if (protocolVersion.toInt() >= 5050090) {
                serAll.append("\t").append(q.getString(18))
            }
            // CRLF ends the header line, so the receiver can split the header from the properties
            // line.
            serAll.append("\r\n")
        }
        q.close()

        // The second line lists property IDs separated by tabs, with no leading tab. For IDs A and
        // B it is "A\tB\r\n", and with no properties it is just "\r\n".
        var first = true
        val queryProperties = "SELECT PropertyID FROM Properties WHERE TableID=" + headerTable.Id + " AND ObjectID='" + number + "'"
        val qProperties = drarilixContext.db.rawQuery(queryProperties, null)
        while (qProperties.moveToNext()) {
            if (!first) {
                serAll.append('\t')
            }
            first = false
            serAll.append(qProperties.getString(0))
        }
        qProperties.close()
        serAll.append("\r\n")
        return serAll.toString()
    }

    @Throws(MessageException::class)
    override fun doSave(backup: Boolean) {
        // Validation runs before anything is written: an empty client Id, or a sum of 0.0 or
        // below, throws a MessageException and leaves the database unchanged.
        if (this.client.Id.isEmpty()) {
            throw MessageException(Globals.context, R.string.msgClientEmpty)
        }
        if (sum <= 0.0) {
            throw MessageException(Globals.context, R.string.msgZeroSum)
        }

        // Keys are column names of the header table, and the ID column holds the document number.
        val values = ContentValues()
        values.put("ID", number)
        values.put("Date", date.time)
        values.put("ExtId", extId)
        values.put("Firm", firm.Id)
        values.put("Client", client.Id)
        values.put("Contract", contract.Id)
        // A null reason Id is stored as an empty string.
        values.put("DocReason", if (docReasons.Id != null) docReasons.Id else "")
        values.put("Sum", sum)
        values.put("Sent", sent)
        values.put("Printed", printed)
        values.put("PrintedCheck", printedCheck)
        values.put("Comment", comment)
        values.put("Passable", passable)
        values.put("Requisites", requisites)
        values.put("CreateDate", createDate.time)
        values.put("WorkTime", workTimeCounter)
        values.put("BackgroundSend", backgroundSend.toInt())
        // Every save clears SentMessage, whatever the in-memory value is.
        values.put("SentMessage", "")
        values.put("Task", taskId)
        values.put("ReceivedNumber", receivedNumber)
        values.put("NumberSecond", numberSecondValue)
        values.put("PaymentType", paymentType.id)
        values.put("BankCard", bankCard)
        values.put("UniqueId", uniqueId.toString())

        // The superclass's base values are merged last, so any key they share with the values
        // above replaces the value set here.
        val baseValues = this.baseValues
        values.putAll(baseValues)

        // The replace call is keyed on ID and rewrites an existing row. A failure is logged and
        // aborts the save before the property rewrite below.
        if (drarilixContext.db.replace(headerTable.Name, null, values) == -1L) {
            Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument))
            throw MessageException(Globals.context, R.string.msgErrorSavingDocument)
        }

        // Category rows are deleted and then reinserted from the categories set, so categories
        // removed in memory do not stay in the database. Value is always stored empty; only
        // PropertyID matters.
        drarilixContext.db.delete("Properties", "ObjectID=? AND TableID=?", arrayOf("" + number, "" + headerTable.Id))
        for (property in categories) {
            val propertyValues = ContentValues()
            propertyValues.put("PropertyID", property)
            propertyValues.put("TableID", headerTable.Id)
            propertyValues.put("ObjectID", number.toString())
            propertyValues.put("Value", "")
            drarilixContext.db.insert("Properties", null, propertyValues)
        }

        // A blank receivedNumber is filled from formatDocNumber(false) in memory. The row gets a
        // separate UPDATE only when that formatted number is non-empty.
        if (receivedNumber.isEmpty()) {
            receivedNumber = formatDocNumber(false)
            if (receivedNumber.isNotEmpty()) {
                drarilixContext.db.execSQL("UPDATE " + headerTable.Name + " SET ReceivedNumber=?1 WHERE ID=?2",
                        arrayOf<Any>(receivedNumber, number))
            }
        }
    }

    companion object {
        /**
         * Builds an unsaved document with these defaults: the current date, number 1, empty
         * strings, not sent or printed, BackgroundSend.None, sum 0.0, passable true, an empty
         * payment type and a random UUID. Because the sum is 0.0, doSave rejects the document
         * until a positive sum is set.
         */
        fun New(drarilixContext: DrariLixContext): PKODocument55Parcelable {
            val defClientId = UserSettings.getDefaultClient(drarilixContext.db)
            val firm = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            return PKODocument55Parcelable(
                    drarilixContext, Date(), 1, "", "", "", false, BackgroundSend.None, false, "",
                    Date(), HashSet(),
                    "", "", "", "", 0, null, null, null,
                    firm,
                    if (defClientId != null) Client.load(drarilixContext.dbParams, drarilixContext.db, defClientId) else Client(drarilixContext.dbParams, drarilixContext.db),
                    Contract(drarilixContext.dbParams, drarilixContext.db).also { it.firmId = firm.Id },
                    DocReasons.getEmpty(drarilixContext),
                    0.0, true,
                    PaymentTypeEmpty(), "", UUID.randomUUID())
                    .apply {
                        New()
                    }
        }

        /**
         * Column indexes used below: Date 0, Firm 1, Client 2, Contract 3, DocReason 4, Sum 5,
         * Comment 6, Sent 7, Printed 8, Passable 9, Requisites 10, CreateDate 11, BackgroundSend
         * 12, SentMessage 13, Task 14, ExtId 15, ReceivedNumber 16, WorkTime 17, PrintedCheck 18,
         * CreateDateTime 19, CreateLatitude 20, CreateLongitude 21, NumberSecond 22, PaymentType
         * 23, BankCard 24, uniqueId 25.
         */
        fun Load(drarilixContext: DrariLixContext, id: Int): PKODocument55Parcelable {
            val table = Globals.CurrentDatabase!!.metadata!!.Tables["PKOs"]!!
            val query = "SELECT Date,Firm,Client,Contract,DocReason,Sum,Comment,Sent,Printed,Passable,\n" +
                    "                Requisites,CreateDate,BackgroundSend,SentMessage,\n" +
                    "                Task, ExtId, ReceivedNumber, WorkTime, PrintedCheck,\n" +
                    "                CreateDateTime, CreateLatitude, CreateLongitude, NumberSecond,\n" +
                    "                PaymentType, BankCard, uniqueId\n" +
                    "                FROM " + table.Name + "\n" +
                    "                WHERE ID=" + id
            val doc: PKODocument55Parcelable
            val q = drarilixContext.db.rawQuery(query, null)
            if (q.moveToFirst()) {
                val firm = Firm.load(drarilixContext, q.getString(1))
                val client = Client.load(drarilixContext.dbParams, drarilixContext.db, q.getString(2))
                val contract = Contract.load(drarilixContext, q.getString(2), q.getString(3), q.getString(1))
                // The loaded contract is realigned to the loaded firm and client, so the document
                // never holds a contract that points at different ones.
                if (firm.Id != contract.firmId) {
                    contract.firmId = firm.Id
                }
                if (client.Id != contract.clientId) {
                    contract.clientId = client.Id
                }
                // The query uses id as given, while the document number is its absolute value. For
                // id -7, row ID=-7 is read, number becomes 7, and doc.Load receives -7.
                val number = Math.abs(id)
                // Creation time and coordinates are passed as null here and set right after from
                // columns 19 to 21 by setBaseValues. Integer flags count as true when greater than
                // 0.
                doc = PKODocument55Parcelable(drarilixContext, Date(q.getLong(0)), number, q.getString(22), q.getString(15), q.getString(6), q.getInt(7) > 0, BackgroundSend.fromInt(q.getInt(12)),
                        q.getInt(8) > 0,
                        q.getString(18), Date(q.getLong(11)), HashSet(),
                        q.getString(10), q.getString(13), q.getString(14), q.getString(16), q.getInt(17), null, null, null, firm, client,
                        contract,
                        DocReasons.load(drarilixContext, q.getString(4)),
                        q.getDouble(5), q.getInt(9) > 0, paymentTypeFromId(q.getInt(23)),
                        q.getString(24),
                        UUID.fromString(q.getString(25)))
                doc.setBaseValues(q.getLong(19), q.getDouble(20), q.getDouble(21))
                doc.Load(id)
            } else {
                // With no matching row, a fresh default document is returned instead, and the
                // category query below uses that document's number.
                doc = New(drarilixContext)
            }
            q.close()

            // Categories are added to the set that was created empty in the constructor call
            // above.
            val queryProperties = "SELECT PropertyID\n                FROM Properties\n                WHERE TableID=" + table.Id + " AND ObjectID='" + doc.number + "'"
            val qProperties = drarilixContext.db.rawQuery(queryProperties, null)
            while (qProperties.moveToNext()) {
                doc.categories.add(qProperties.getString(0))
            }
            qProperties.close()

            return doc
        }
    }

    // A copy of this document with no payment data; this document keeps its own
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // Only the payment type and bank card are reset here; every other field is whatever the
        // PKODocument54 clone produces.
        val copy = super<PKODocument54>.clone() as PKODocument55
        copy.paymentType = PaymentTypeEmpty()
        copy.bankCard = ""
        return copy
    }

    // Builds a new parcelable document from the current field values. It passes the same
    // categories set, firm, client, contract and reason objects, plus the same uniqueId, then
    // applies modifier to the new document only.
    override fun copy(modifier: (PKODocument54) -> Unit): PKODocument55 {
        val doc = PKODocument55Parcelable(
                drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate, categories,
                requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime, createLatitude,
                createLongitude, firm, client, contract=contract, docReasons=docReasons, sum=sum, passable=passable, paymentType=paymentType, bankCard=bankCard, uniqueId=uniqueId)
        modifier(doc)
        return doc
    }
}
