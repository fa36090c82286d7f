/*
 * Holds the storage and transfer logic shared by orders and sales, whose header and row tables
 * (headerTable, tableTable) have the same columns. Load reads the header row by ID, then the rows
 * in Index order into a map keyed by good id. Save runs the base save and then doSave, which
 * replaces the header, deletes and reinserts every row and saves the categories in one
 * transaction. A backup save uses the negated number and skips validation. Serialize reads the
 * stored header, category ids and rows for the document number back from the database and builds
 * tab-separated lines; subclasses give the constructor that copyAs and newDocument call.
 */
package ru.pelsatro.documents.saleorder

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.text.TextUtils
import java.util.Date
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.common.paymentTypeFromId
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R

/** A constructor of an order or a sale: the parameters of [SaleOrderDocument], in order. */
typealias SaleOrderConstructor<T> = (
    DrariLixContext, Date, Int, String?, String?, String, Boolean, BackgroundSend, Boolean, String, Date, HashSet<String>,
    String, String, String, String, Int, Date?, Double?, Double?, Firm, Client, Contract, PriceType, Discount, Boolean,
    Boolean, Date, String?, String?, Storage, PaymentType, String, Map<String, GoodRow>
) -> T

/**
 * Common part of the order (Orders/OrderTables) and the sale (Invoices/InvoiceTables): both
 * tables have the same columns.
 *
 * @property selfDeliver      самовывоз
 * @property passable         проходной документ
 * @property delivery         дата доставки
 * @property clientAnketaForm анкета регистрации клиента
 * @property formAnswer       ответы на анкету документа
 * @property table            строки документа по ID товара
 */
abstract class SaleOrderDocument(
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
    override val categories: HashSet<String>,
    override var requisites: String,
    override var sentMessage: String,
    override var taskId: String,
    override var receivedNumber: String,
    override var workTimeCounter: Int,
    override var createDateTime: Date?,
    override var createLatitude: Double?,
    override var createLongitude: Double?,
    open var firm: Firm,
    open var client: Client,
    open var contract: Contract,
    open var priceType: PriceType,
    open var discount: Discount,
    open var selfDeliver: Boolean,
    open var passable: Boolean,
    open var delivery: Date,
    open var clientAnketaForm: String?,
    open var formAnswer: String?,
    open var storage: Storage,
    open var paymentType: PaymentType,
    open var bankCard: String,
    open var table: Map<String, GoodRow>
) : DrariLixDocument(
    drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed,
    printedCheck, createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter,
    createDateTime, createLatitude, createLongitude
) {

    /** The id of the basis document (archive of basis documents) the document was made from. */
    open var idDocReason: String = ""

    /** The client setting that holds the minimal sum of this kind of document. */
    abstract val nameMinSum: String

    /** A new document of the same kind with the same values, changed by [modifier]. */
    abstract fun copy(modifier: (SaleOrderDocument) -> Unit): SaleOrderDocument

    /** [copy] made by [create] (the parcelable class of the kind), with the basis document and unique id. */
    protected fun copyAs(create: SaleOrderConstructor<SaleOrderDocument>, modifier: (SaleOrderDocument) -> Unit): SaleOrderDocument {
        // The arguments follow the parameter order of SaleOrderConstructor, so any change to that
        // list must also be made here and in newDocument.
        val doc = create(
            drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck,
            createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
            createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery,
            clientAnketaForm, formAnswer, storage, paymentType, bankCard, table
        )
        // idDocReason and uniqueId are not constructor parameters, so they are copied after
        // construction; without this the copy's idDocReason would fall back to the empty string.
        doc.idDocReason = idDocReason
        doc.uniqueId = uniqueId
        // modifier runs last, so whatever it sets overrides the copied values.
        modifier(doc)
        return doc
    }

    /** Opens the 5.4 order/sale screen on the document [id]; [docType] ("Order", "Sale") is its kind. */
    protected fun startSaleOrderActivity(activity: Activity, id: Int, docType: String) {
        // The action "Open" with the DocType and ID extras is the combination that
        // SaleOrderController54.createDoc reads to load a stored document.
        val intent = Intent()
        // The target class is set with the context from Globals; the given activity is only used
        // to start the screen.
        intent.setClass(Globals.context, SaleOrderActivity::class.java)
        intent.action = "Open"
        intent.putExtra("DocType", docType)
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }

    // A getter, not a stored value, so it follows any later change of client.
    override val docClient: Client
        get() = client

    // Also read at each access, so a location check always uses the current client's id.
    override val clientIdForLocationCheck: String?
        get() = client.Id

    /** Returns 0 when the table is empty, so the first new row gets index 1. */
    val maxRowIndex: Int
        get() = table.values.maxOfOrNull { it.index } ?: 0

    // Adds the rows' sums and rounds to two decimals, e.g. rows of 3.333 and 1.111 give 4.444 →
    // 444.4 → 444 → 4.44; an empty table gives 0.0.
    override fun getDocSum(): Double {
        var sum = 0.0
        for (row in table.values) sum += row.sum
        return Math.round(sum * 100.0) / 100.0
    }

    // The base fields are loaded first. If no header row matches, the header fields keep their
    // current values, but the rows are still read.
    public override fun Load(id: Int) {
        super.Load(id)
        val db = drarilixContext.db
        db.rawQuery(
            "SELECT Date,Firm,Client,Contract,PriceType,SelfDeliv,Comment,Sent,Printed,Passable,Delivery,Discount,Form,FormAnswer," +
                "Requisites,BackgroundSend,SentMessage,ExtId,Storage,CreateDate,WorkTime,Task,ReceivedNumber,PrintedCheck," +
                "CreateDateTime,CreateLatitude,CreateLongitude,NumberSecond,PaymentType,BankCard " +
                "FROM " + headerTable.Name + " WHERE ID=?", arrayOf(id.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                // Dates are stored as epoch milliseconds, the same form doSave writes with
                // date.time.
                date = Date(c.getLong(0))
                firm = Firm.load(drarilixContext, c.getString(1))
                client = Client.load(drarilixContext, c.getString(2))
                // The contract is looked up by the client id (column 2), the contract id (3) and
                // the firm id (1).
                contract = Contract.load(drarilixContext, c.getString(2), c.getString(3), c.getString(1))
                priceType = PriceType.load(drarilixContext, c.getString(4))
                // Flags are stored as integers; any positive value reads as true.
                selfDeliver = c.getInt(5) > 0
                // Null text columns become empty strings here, while extId, the form fields and
                // numberSecondValue keep null.
                comment = c.getString(6) ?: ""
                sent = c.getInt(7) > 0
                printed = c.getInt(8) > 0
                passable = c.getInt(9) > 0
                delivery = Date(c.getLong(10))
                discount = Discount.load(drarilixContext, c.getString(11))
                clientAnketaForm = c.getString(12)
                formAnswer = c.getString(13)
                requisites = c.getString(14) ?: ""
                backgroundSend = BackgroundSend.fromInt(c.getInt(15))
                sentMessage = c.getString(16) ?: ""
                extId = c.getString(17)
                storage = Storage.load(drarilixContext, c.getString(18))
                createDate = Date(c.getLong(19))
                workTimeCounter = c.getInt(20)
                taskId = c.getString(21) ?: ""
                receivedNumber = c.getString(22) ?: ""
                printedCheck = c.getString(23) ?: ""
                // The creation time and coordinates are passed on together; doSave writes them
                // back through baseValues.
                setBaseValues(c.getLong(24), c.getDouble(25), c.getDouble(26))
                numberSecondValue = c.getString(27)
                // The payment type is stored as its integer id, which doSave writes from
                // paymentType.id.
                paymentType = paymentTypeFromId(c.getInt(28))
                bankCard = c.getString(29) ?: ""
            }
        }

        // A LinkedHashMap keeps the rows in the Index order returned by the query.
        val rows = LinkedHashMap<String, GoodRow>()
        // The !! throws NullPointerException when the document kind has no rows table.
        val tableName = tableTable!!.Name
        db.rawQuery(
            "SELECT Good,Count,Unit,BasePrice,Bonus,Requisites,FormAnswer,Storage,PriceTypeGood,Discount,DiscountSum,Series,[Index] " +
                "FROM " + tableName + " WHERE Doc=? ORDER BY [Index]", arrayOf(id.toString())
        ).use { c ->
            while (c.moveToNext()) {
                // The row is created with its stored Index (column 12), so onRowChanged does not
                // renumber loaded rows.
                val row = GoodRow(drarilixContext.dbParams, drarilixContext.db, c.getInt(12))
                row.good = Good.load(drarilixContext, c.getString(0))
                row.count = c.getDouble(1)
                // The unit is loaded after the good because the lookup needs the good's id.
                row.unit = GoodUnit.load(drarilixContext, row.good.Id, c.getString(2))
                // BasePrice holds the row's price for its unit, which is exactly what doSave
                // writes there.
                row.price = c.getDouble(3)
                row.bonus = c.getDouble(4)
                row.requisites = c.getString(5) ?: ""
                row.formAnswer = c.getString(6) ?: ""
                row.storage = Storage.load(drarilixContext, c.getString(7))
                row.priceType = PriceType.load(drarilixContext, c.getString(8))
                row.discount = Discount.load(drarilixContext, c.getString(9))
                row.discountSum = c.getDouble(10)
                // Series are stored as one newline-joined string, matching the join in doSave.
                row.setSeries(c.getString(11) ?: "")
                // Rows are keyed by good, so a good stored twice keeps its last row.
                rows[row.good.Id] = row
            }
        }
        // The whole map is replaced, so rows left from earlier contents are dropped.
        table = rows

        // Categories are loaded last, after the header and rows.
        loadCategories(id)
    }

    // Any exception thrown in doSave reaches the caller.
    override fun Save(backup: Boolean) {
        super.Save(backup)
        doSave(backup)
    }

    /** Writes the document; a backup goes under the negated number and skips the checks. */
    open fun doSave(backup: Boolean) {
        // Example: document 17 is backed up under ID -17, so the backup and the stored document
        // occupy separate rows.
        var num = number
        if (backup) {
            num = -num
        } else {
            // These checks run only on a real save. A row counts as content when its count or
            // bonus is positive or its requisites are not empty.
            if (client.Id.isEmpty()) throw MessageException(Globals.context, R.string.msgClientEmpty)
            if (table.values.none { it.count > 0 || it.bonus > 0 || it.requisites.isNotEmpty() })
                throw MessageException(Globals.context, R.string.msgDocumentEmpty)
        }
        val db = drarilixContext.db
        // The header, rows, categories and received number are committed together or not at all.
        db.beginTransaction()
        try {
            val cv = ContentValues()
            // The ID column takes the document number, so saving again under the same number
            // replaces the earlier header.
            cv.put("ID", num)
            cv.put("Date", date.time)
            cv.put("ExtId", extId)
            cv.put("Firm", firm.Id)
            cv.put("Client", client.Id)
            cv.put("Contract", contract.Id)
            cv.put("PriceType", priceType.Id)
            // The stored sum is the two-decimal total from getDocSum.
            cv.put("Sum", getDocSum())
            cv.put("SelfDeliv", selfDeliver)
            cv.put("Comment", comment)
            cv.put("Sent", sent)
            cv.put("Printed", printed)
            cv.put("PrintedCheck", printedCheck)
            cv.put("Passable", passable)
            cv.put("PKOSum", 0.0)
            cv.put("Delivery", delivery.time)
            cv.put("Discount", discount.Id)
            cv.put("Form", clientAnketaForm ?: "")
            cv.put("FormAnswer", formAnswer ?: "")
            cv.put("Requisites", requisites)
            cv.put("BackgroundSend", backgroundSend.toInt())
            cv.put("SentMessage", "")
            cv.put("Storage", storage.Id)
            cv.put("CreateDate", createDate.time)
            cv.put("WorkTime", workTimeCounter)
            cv.put("Task", taskId)
            cv.put("ReceivedNumber", receivedNumber)
            cv.put("NumberSecond", numberSecondValue)
            cv.put("PaymentType", paymentType.id)
            cv.put("BankCard", bankCard)
            cv.put("UniqueId", uniqueId.toString())
            // baseValues is added last, so any key it shares with the values above overrides them.
            cv.putAll(baseValues)
            // replace returns -1 on failure, and the error is logged before being thrown.
            if (db.replace(headerTable.Name, null, cv) == -1L) {
                Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument))
                throw MessageException(Globals.context, R.string.msgErrorSavingDocument)
            }

            val tableName = tableTable!!.Name
            // Deleting every row of the document first means that rows removed from the map
            // disappear from the table.
            db.execSQL("DELETE FROM $tableName WHERE Doc=?", arrayOf<Any>(num))
            for (row in table.values) {
                val rv = ContentValues()
                rv.put("Doc", num)
                rv.put("[Index]", row.index)
                rv.put("Good", row.good.Id)
                rv.put("Count", row.count)
                rv.put("Unit", row.unit.Id)
                // The unit coefficient is stored with each row, and Serialize sends it.
                rv.put("Coef", row.unit.coef)
                rv.put("BasePrice", row.price)
                rv.put("Sum", row.sum)
                rv.put("ClientRest", row.clientRest)
                rv.put("Form", "")
                rv.put("FormAnswer", row.formAnswer)
                rv.put("Bonus", row.bonus)
                rv.put("Facing", row.clientFacing)
                rv.put("Requisites", row.requisites)
                // A row without its own storage or price type is saved with the document's.
                rv.put("Storage", row.storage?.Id ?: storage.Id)
                rv.put("PriceTypeGood", row.priceType?.Id ?: priceType.Id)
                rv.put("Discount", row.discount?.Id ?: "")
                rv.put("DiscountSum", row.discountSum)
                rv.put("Series", row.series?.joinToString("\n") ?: "")
                // insertOrThrow raises on failure; the catch below wraps the error, and the
                // transaction is left unmarked, so endTransaction rolls it back.
                db.insertOrThrow(tableName, null, rv)
            }

            // Categories are saved under the same number as the header, so a backup keeps its own
            // set.
            saveCategories(num, true)

            // The received number is given once, on the first real save where it is still empty.
            if (!backup && receivedNumber.isEmpty()) {
                // A received number is written only when formatDocNumber returns a non-empty one.
                receivedNumber = formatDocNumber(false)
                if (receivedNumber.isNotEmpty()) {
                    db.execSQL(
                        "UPDATE " + headerTable.Name + " SET ReceivedNumber=?1 WHERE ID=?2",
                        arrayOf<Any>(receivedNumber, num)
                    )
                }
            }
            // This is reached only when no step threw, so only then does endTransaction commit.
            db.setTransactionSuccessful()
        } catch (ex: MessageException) {
            throw ex
        } catch (ex: Exception) {
            throw MessageException(ex)
        } finally {
            // Runs on every path and closes the transaction that beginTransaction opened.
            db.endTransaction()
        }
    }

    override fun Delete(force: Boolean) {
        // Sent documents can never be deleted. Printed ones are blocked only while the user
        // setting makes printed documents read-only.
        if (sent) throw MessageException(Globals.context, R.string.msgDeleteSentDocument)
        if (printed && UserSettings.isPrintedDocsNotEditable(drarilixContext.db))
            throw MessageException(Globals.context, R.string.msgDeletePrintedDocument)
        super.Delete(force)
    }

    override fun Serialize(): String {
        // The base call runs before the client check, so an exception it throws comes first.
        super.Serialize()
        // A client with an "NC_" id has not been sent yet, so the document cannot refer to it.
        if (client.Id.startsWith("NC_")) throw MessageException(Globals.context, R.string.msgClientNotSent)

        val db = drarilixContext.db
        val buffer = StringBuilder()
        // The data is read from the database by number, not from the fields, so changes that were
        // not saved are not serialized.
        db.rawQuery(
            "SELECT Date,ID,Firm,Client,Contract,SelfDeliv,Comment,PriceType,Passable,PKOSum,Delivery,Discount,Form,FormAnswer,CreateDate,Requisites,Task " +
                "FROM " + headerTable.Name + " WHERE ID=?", arrayOf(number.toString())
        ).use { c ->
            if (c.moveToNext()) {
                // The fields follow the query's column order, except that the formatted document
                // number is inserted as the third field.
                buffer.append(Formatter.DateTimeToServerString(Date(c.getLong(0))))
                buffer.append("\t").append(c.getInt(1))
                buffer.append("\t").append(formatDocNumber(false))
                buffer.append("\t").append(c.getString(2))
                buffer.append("\t").append(c.getString(3))
                buffer.append("\t").append(c.getString(4))
                buffer.append("\t").append(c.getInt(5))
                // Free-text fields such as comments, form answers and requisites go through
                // escapeText so they cannot break the tab-and-line layout.
                buffer.append("\t").append(escapeText(c.getString(6)))
                buffer.append("\t").append(c.getString(7))
                buffer.append("\t").append(c.getInt(8))
                buffer.append("\t").append(Formatter.formatDoubleToServer(c.getDouble(9)))
                buffer.append("\t").append(Formatter.DateTimeToServerString(Date(c.getLong(10))))
                buffer.append("\t").append(c.getString(11))
                buffer.append("\t").append(c.getString(12))
                buffer.append("\t").append(escapeText(c.getString(13)))
                buffer.append("\t").append(Formatter.DateTimeToServerString(Date(c.getLong(14))))
                buffer.append("\t").append(escapeText(c.getString(15)))
                buffer.append("\t").append(c.getString(16))
                buffer.append("\t").append(TextUtils.join("\u001f", photos))
                buffer.append("\r\n")
            }
        }
        // Second line: the category ids, tab-separated; empty when there are none.
        db.rawQuery(
            "SELECT PropertyID FROM Properties WHERE TableID=? AND ObjectID=?",
            arrayOf(headerTable.Id.toString(), number.toString())
        ).use { c ->
            var first = true
            // The first flag puts tabs only between ids, never before the first one.
            while (c.moveToNext()) {
                if (!first) buffer.append('\t')
                buffer.append(c.getString(0))
                first = false
            }
        }
        // The line break is written even with no categories, so the second line is always present,
        // if empty.
        buffer.append("\r\n")

        val tableName = tableTable!!.Name
        // The INNER JOIN leaves out rows whose good is missing from Goods.
        db.rawQuery(
            "SELECT Good,Count,Unit,Coef,BasePrice,Sum,ClientRest,$tableName.Form,FormAnswer,Bonus,Facing,Requisites " +
                "FROM $tableName INNER JOIN Goods ON (Goods.ID=$tableName.Good) WHERE Doc=? ORDER BY [Index]",
            arrayOf(number.toString())
        ).use { c ->
            while (c.moveToNext()) {
                buffer.append(c.getString(0))
                buffer.append("\t").append(Formatter.formatDoubleToServer(c.getDouble(1)))
                buffer.append("\t").append(c.getString(2))
                buffer.append("\t").append(Formatter.formatDoubleToServer(c.getDouble(3)))
                buffer.append("\t").append(Formatter.formatDoubleToServer(c.getDouble(4)))
                buffer.append("\t").append(Formatter.formatDoubleToServer(c.getDouble(5)))
                buffer.append("\t")
                // A null client rest leaves the field empty, so "not entered" stays different from
                // 0; Facing is handled the same way below.
                if (!c.isNull(6)) buffer.append(Formatter.formatDoubleToServer(c.getDouble(6)))
                buffer.append("\t").append(c.getString(7))
                buffer.append("\t").append(c.getString(8))
                buffer.append("\t").append(Formatter.formatDoubleToServer(c.getDouble(9)))
                buffer.append("\t")
                if (!c.isNull(10)) buffer.append(Formatter.formatDoubleToServer(c.getDouble(10)))
                buffer.append("\t").append(escapeText(c.getString(11)))
                buffer.append("\r\n")
            }
        }
        // An empty line ends the document.
        buffer.append("\r\n")
        // The text ends with the last row's line break followed by the empty line that closes the
        // document.
        return buffer.toString()
    }

    companion object {
        /**
         * A new document made by [create] (the parcelable class of the kind) for the default client
         * (else the empty one), the default firm, price type, discount and storage, with a contract
         * bound to the firm and client.
         */
        fun <T : SaleOrderDocument> newDocument(drarilixContext: DrariLixContext, create: SaleOrderConstructor<T>): T {
            // The client from the user settings is used when one is set; otherwise the document
            // starts with the empty client.
            val defClient = UserSettings.getDefaultClient(drarilixContext.db)
            val client = if (defClient != null) Client.load(drarilixContext, defClient) else Client.getEmpty(drarilixContext)
            val firm = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            val contract = Contract(drarilixContext.dbParams, drarilixContext.db)
            // The new contract is bound to the chosen firm and client, so setFirm and setClient
            // keep it until either one changes.
            contract.firmId = firm.Id
            contract.clientId = client.Id
            // The arguments are positional: number 1, today's dates, passable true, no payment
            // type and an empty LinkedHashMap that onRowChanged later fills.
            val doc = create(
                drarilixContext, Date(), 1, "", "", "", false, BackgroundSend.None, false, "", Date(), HashSet(),
                "", "", "", "", 0, null, null, null,
                firm, client, contract,
                PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db),
                Discount.getDefault(drarilixContext.dbParams, drarilixContext.db),
                false, true, Date(), "", "",
                Storage.getDefault(drarilixContext.dbParams, drarilixContext.db),
                PaymentTypeEmpty(), "", LinkedHashMap()
            )
            // New() is called on the finished object before it is returned, so every document from
            // this method has gone through it.
            doc.New()
            return doc
        }
    }
}
