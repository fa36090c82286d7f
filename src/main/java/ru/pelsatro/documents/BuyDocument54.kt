/*
 * Keeps one goods document: a header (date, number, firm, client, contract, price type, discount,
 * flags) and a map of goods rows keyed by good Id. The header is stored in the ReceiptInvoices
 * table, the rows in ReceiptInvoiceTables, and category links in Properties. The companion's New
 * and Load build instances and then hand them to the base class's New or Load. The editing methods
 * change rows in memory, and Save writes header, rows and categories in one database transaction,
 * adjusting Goods.Acts when van selling is on. Serialize turns the stored document into
 * tab-separated text, and improveDoc rebuilds the header and rows from a text of the same kind.
 */
package ru.pelsatro.documents

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.text.TextUtils
import java.util.Calendar
import java.util.Date
import java.util.UUID
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R

/**
 * The constructor is protected, so instances come from the companion's New and Load, which build
 * BuyDocument54Parcelable objects. The base fields go up to DrariLixDocument, while the header
 * references and the rows map stay in this class.
 */
open class BuyDocument54 protected constructor(
    override val drarilixContext: DrariLixContext,
    override var date: Date = Date(),
    override var number: Int = 1,
    override var numberSecondValue: String? = "",
    override var extId: String? = "",
    override var comment: String = "",
    override var sent: Boolean = false,
    override var backgroundSend: BackgroundSend = BackgroundSend.None,
    override var printed: Boolean = false,
    override var printedCheck: String = "",
    override var createDate: Date = Date(),
    override val categories: MutableSet<String> = mutableSetOf(),
    override var requisites: String = "",
    override var sentMessage: String = "",
    override var taskId: String = "",
    override var receivedNumber: String ="",
    override var workTimeCounter: Int = 0,
    override var createDateTime: Date? = null,
    override var createLatitude: Double? = null,
    override var createLongitude: Double? = null,
    override var uniqueId: UUID,
    open var firm: Firm,
    open var client: Client,
    open var contract: Contract,
    open var priceType: PriceType,
    open var discount: Discount,
    open var storage: Storage,
    open var passable: Boolean,
    open var clientAnketaForm: String,
    open var formAnswer: String,
    open var paymentType: PaymentType,
    open var bankCard: String,
    open var table: MutableMap<String, GoodRow>
) : DrariLixDocument(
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
    createLongitude
) {

    // Both tables are resolved once, when the object is built, from the current database metadata;
    // the !! calls throw if no database is open or a table name is missing.
    override val headerTable: Metadata.Table = Globals.CurrentDatabase!!.metadata!!.Tables["ReceiptInvoices"]!!
    override val tableTable: Metadata.Table = Globals.CurrentDatabase!!.metadata!!.Tables["ReceiptInvoiceTables"]!!

    // Scans every row each time it is read and starts from 0, so an empty table or rows with only
    // negative indexes give 0. For example, indexes 0, 3 and 1 give 3.
    val maxRowIndex: Int
        get() {
            var r = 0
            for (row in table.values) {
                r = Math.max(r, row.index)
            }
            return r
        }

    companion object {

        /**
         * Builds an unsaved document with default values and returns it after the base New has run
         * on it.
         */
        fun New(drarilixContext: DrariLixContext): BuyDocument54Parcelable {
            var client: Client

            // With no default client in the user settings, the document starts with the empty
            // client.
            val defClient = UserSettings.getDefaultClient(drarilixContext.db)
            if (defClient != null) {
                client = Client.load(drarilixContext, defClient)
            } else {
                client = Client.getEmpty(drarilixContext)
            }

            val firm = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            val contract = Contract(drarilixContext.dbParams, drarilixContext.db)
            contract.firmId = firm.Id
            contract.clientId = client.Id
            // The price type falls back in three steps: contract, then client, then the database
            // default. For example, a contract with no price type and a client whose price type is
            // void end up with PriceType.getDefault.
            var pt = contract.priceType
            if (pt == null || pt.isVoid) {
                pt = client.priceType
            }
            if (pt.isVoid)
                pt = PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db)
            // The discount uses the same contract, client, default fallback as the price type.
            var disc = contract.discount
            if (disc == null || disc.isVoid) {
                disc = client.discount
            }
            if (disc.isVoid) {
                disc = Discount.getDefault(drarilixContext.dbParams, drarilixContext.db)
            }

            val doc = BuyDocument54Parcelable(
                date = Date(),
                number = 1,
                numberSecondValue = "",
                extId = "",
                comment = "",
                categories = hashSetOf(),
                sent = false,
                backgroundSend = BackgroundSend.None,
                printed = false,
                printedCheck = "",
                requisites = "",
                createDate = Date(),
                sentMessage = "",
                taskId = "",
                receivedNumber = "",
                workTimeCounter = 0,
                createDateTime = null,
                firm = firm,
                client = client,
                contract = contract,
                priceType = pt,
                discount = disc,
                storage = Storage.getDefault(drarilixContext),
                passable = true,
                clientAnketaForm = "",
                formAnswer = "",
                paymentType = PaymentTypeEmpty(drarilixContext.context),
                bankCard="",
                uniqueId = UUID.randomUUID(),
                table = mutableMapOf(),
                drarilixContext = drarilixContext
            )
            // Runs only after every field is set, so the base New sees the chosen firm, client and
            // defaults.
            doc.New()
            return doc
        }

        /**
         * Reads the document stored under number; a negative number reads a copy written by a
         * backup save. The header comes first, then the rows, then the categories, and the base
         * Load runs last.
         */
        fun Load(drarilixContext: DrariLixContext, number: Int): BuyDocument54Parcelable {
            var doc: BuyDocument54Parcelable

            var t: Metadata.Table = Globals.CurrentDatabase!!.metadata!!.Tables["ReceiptInvoices"]!!
            var tblTable = Globals.CurrentDatabase!!.metadata!!.Tables["ReceiptInvoiceTables"]
            // Column positions in this SELECT are the cursor indexes used below, for example 18
            // for ExtId and 21 for PrintedCheck.
            var cur = drarilixContext.db.rawQuery("SELECT Date,Firm,Client,Contract,Sum,Comment,Sent,Printed,PriceType,Passable,Discount,Form,FormAnswer,Requisites,CreateDate,BackgroundSend,SentMessage,Task, ExtId, ReceivedNumber,WorkTime, PrintedCheck FROM " + t.Name + " WHERE ID=" + number, null)

            if (cur.moveToFirst()) {
                // A backup copy stored under -7 still gets the document number 7.
                val docNumber = Math.abs(number)

                // Storage, payment type and bank card are not read from the header; they get
                // defaults, and uniqueId is new on every load.
                doc = BuyDocument54Parcelable(
                    date = Date(cur.getLong(0)),
                    number = docNumber,
                    numberSecondValue = "",
                    extId = cur.getString(18),
                    comment = cur.getString(5),
                    categories = hashSetOf(),
                    sent = cur.getInt(6) > 0,
                    backgroundSend = BackgroundSend.fromInt(cur.getInt(15)),
                    printed = cur.getInt(7) > 0,
                    printedCheck = cur.getString(21),
                    requisites = cur.getString(13),
                    createDate = Date(cur.getLong(14)),
                    sentMessage = cur.getString(16),
                    taskId = cur.getString(17),
                    receivedNumber = cur.getString(19),
                    workTimeCounter = cur.getInt(20),
                    createDateTime = null,
                    firm = Firm.load(drarilixContext, cur.getString(1)),
                    client = Client.load(drarilixContext, cur.getString(2)),
                    contract = Contract.load(drarilixContext, cur.getString(2), cur.getString(3), cur.getString(1)),
                    priceType = PriceType.load(drarilixContext, cur.getString(8)),
                    discount = Discount.load(drarilixContext, cur.getString(10)),
                    storage = Storage.getDefault(drarilixContext),
                    passable = cur.getInt(9) > 0,
                    clientAnketaForm = cur.getString(11),
                    formAnswer = cur.getString(12),
                    paymentType = PaymentTypeEmpty(drarilixContext.context),
                    bankCard="",
                    uniqueId = UUID.randomUUID(),
                    table = mutableMapOf(),
                    drarilixContext = drarilixContext
                )
            } else {
                // If no header row exists, a fresh document is built, and the rows and categories
                // stored under that number are still read into it.
                doc = New(drarilixContext)
            }
            cur.close()

            // Rows are read in the order the query returns them, and the counter n goes up by one
            // for each row.
            cur = drarilixContext.db.rawQuery("SELECT Good,Count,Unit,BasePrice,Sum,Form,FormAnswer,Bonus,Requisites FROM " + tblTable!!.Name + " WHERE Doc=" + number, null)
            var n = 0
            while (cur.moveToNext()) {
                val row = GoodRow(drarilixContext.dbParams, drarilixContext.db, n)
                row.good = Good.load(drarilixContext, cur.getString(0))
                row.count = cur.getDouble(1)
                row.unit = GoodUnit.load(drarilixContext, row.good.Id, cur.getString(2))
                row.price = cur.getDouble(3)
                row.bonus = cur.getDouble(7)
                row.requisites = cur.getString(8)
                // Rows are keyed by good Id, so a later row for the same good replaces the earlier
                // one.
                doc.table.put(row.good.Id, row)
                n++
            }
            cur.close()

            cur =
                drarilixContext.db.rawQuery("SELECT PropertyID FROM Properties WHERE TableID=" + t.Id + " AND ObjectID='" + number + "'", null)
            while (cur.moveToNext()) {
                doc.categories.add(cur.getString(0))
            }

            cur.close()

            // Runs after the header, rows and categories are in place.
            doc.Load(number)
            return doc
        }

    }

    /** The companion's [Load] reads the header and rows, then calls this on the new document. */
    public override fun Load(id: Int) = super.Load(id)

    // Built on first use, and always from the BuyDocument54 class, also when the object is a
    // subclass.
    override val docInfo: DocInfo by lazy {
        DocInfoFactory().fromClass(drarilixContext.dbParams, BuyDocument54::class.java)!!
    }

    override val docClient: Client
        get() = client

    // Opens BuyActivity with the "Open" action, DocType "Sale" and the number as ID.
    open fun doOpen(activity: Activity, number: Int) {
        var i = Intent()
        i.setClass(Globals.context, BuyActivity::class.java)
        i.action = "Open"
        i.putExtra("DocType", "Sale")
        i.putExtra("ID", number)
        activity.startActivity(i)
    }

    // The base startActivity runs first, then doOpen starts the screen.
    override fun startActivity(activity: Activity, number: Int) {
        super.startActivity(activity, number)

        doOpen(activity,number)
    }


    // A normal save needs a client with a non-empty Id and at least one row that has content. A
    // backup save skips both checks and Goods.Acts, and writes under the negated number, so
    // document 7 is backed up as ID -7.
    open fun doSave(backup: Boolean) {
        var num = number
        if (!backup) {
            if (client == null || client!!.Id.length == 0)
                throw MessageException(Globals.context, R.string.msgClientEmpty)
        } else {
            num = -num
        }
        // docSumInt is null when no row has a positive count, a positive bonus or requisites; such
        // a document can only be saved as a backup.
        var docSum = docSumInt
        val notEmpty = docSum != null
        if (docSum == null) {
            docSum = 0.0
        }
        if (!backup && !notEmpty) {
            throw MessageException(Globals.context, R.string.msgDocumentEmpty)
        }
        drarilixContext.db.beginTransaction()
        try {
            if (!backup)
                // Reads the rows still stored for this document and adds their quantities back to
                // Goods.Acts, before they are deleted and written again below.
                makeActs(true)
            val cv = ContentValues()
            cv.put("ID", num)
            cv.put("Date", date.time)
            cv.put("ExtId", extId)
            cv.put("Firm", if (firm == null) "" else firm.Id)
            cv.put("Client", if (client == null) "" else client!!.Id)
            cv.put("Contract", if (contract == null) "" else contract.Id)
            cv.put("PriceType", if (priceType == null) "" else priceType.Id)
            cv.put("Sum", docSum)
            cv.put("Sent", sent)
            cv.put("Printed", printed)
            cv.put("PrintedCheck", printedCheck)
            cv.put("Comment", comment)
            cv.put("Passable", passable)
            cv.put("Discount", if (discount == null) "" else discount.Id)
            cv.put("Form", clientAnketaForm)
            cv.put("FormAnswer", formAnswer)
            cv.put("Requisites", requisites)
            cv.put("CreateDate", createDate.time)
            cv.put("WorkTime", workTimeCounter)
            cv.put("BackgroundSend", backgroundSend.toInt())
            // SentMessage is cleared on every save.
            cv.put("SentMessage", "")
            cv.put("Task", taskId)
            cv.put("ReceivedNumber", receivedNumber)

            // replace rewrites the header row that has the same ID. A failure is logged and aborts
            // the transaction, so no rows are written.
            if (drarilixContext.db.replace(headerTable.Name, null, cv) == -1L) {
                Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument))
                throw MessageException(Globals.context, R.string.msgErrorSavingDocument)
            }
            // Rows are rewritten rather than updated: all stored rows of this ID are deleted, then
            // each row of the map is inserted.
            drarilixContext.db.execSQL("DELETE FROM " + tableTable.Name + " WHERE Doc=" + num.toString())

            for (i in table.values) {
                val cv = ContentValues()
                cv.put("Doc", num)
                cv.put("[Index]", i.index)
                cv.put("Good", i.good.Id)
                cv.put("Count", i.count)
                cv.put("Unit", i.unit.Id)
                cv.put("Coef", i.unit.coef)
                cv.put("BasePrice", i.price)
                // The stored row Sum is price times count, with no rounding and no discount,
                // unlike getDocSum.
                cv.put("Sum", i.price * i.count)
                cv.put("Form", "")
                cv.put("FormAnswer", "")
                cv.put("Bonus", i.bonus)
                cv.put("Requisites", i.requisites)

                drarilixContext.db.insertOrThrow(tableTable.Name, null, cv)
            }
            // Category links are rewritten the same way, keyed by the ID as text and the header
            // table's Id.
            drarilixContext.db.execSQL("DELETE FROM Properties WHERE ObjectID='" + num.toString() + "' AND TableID=" + headerTable.Id.toString())

            for (propertyID in categories) {
                val cv = ContentValues()
                cv.put("PropertyID", propertyID)
                cv.put("TableID", headerTable.Id)
                cv.put("ObjectID", num.toString())
                cv.put("Value", "")
                drarilixContext.db.insertOrThrow("Properties", null, cv)
            }

            if (!backup)
                // Subtracts the quantities of the rows just written. For example, a stored row of
                // count 5, bonus 1, coef 2 first adds 12, and a new row of count 4, bonus 0, coef
                // 2 then takes 8, a net change of +4.
                makeActs(false)

            // A received number is made only once; when formatDocNumber returns empty text, the
            // field stays empty and the next save tries again.
            if (receivedNumber.length == 0) {
                receivedNumber = formatDocNumber(false)
                if (receivedNumber.length > 0) {
                    drarilixContext.db.execSQL(
                        "UPDATE " + headerTable.Name + " SET ReceivedNumber=?1 WHERE ID=?2",
                        arrayOf<Any>(receivedNumber, num)
                    )
                }
            }

            drarilixContext.db.setTransactionSuccessful()
        } catch (ex: Exception) {
            throw MessageException(ex)
        } finally {
            drarilixContext.db.endTransaction()
        }
    }

    // The base Save runs before this class writes its tables.
    @Throws(MessageException::class)
    override fun Save(backup: Boolean) {
        super.Save(backup)
        doSave(backup)
    }

    // Reads the stored copy under the positive number, not the fields in memory. The text has one
    // header line, one line of category Ids, one line per row in Index order, and an empty line at
    // the end.
    open fun doSerialize(): String {
        // A client whose Id starts with "NC_" blocks serializing.
        if (client.Id.startsWith("NC_"))
            throw MessageException(Globals.context, R.string.msgClientNotSent)

        val sql = StringBuilder()

        val query = """
            SELECT Date,ID,Firm,Client,Contract,PriceType,Comment,Passable,CreateDate,Discount,Form,FormAnswer,Requisites,Task,WorkTime
            FROM ${headerTable.Name}
            WHERE ID='${number}'
            """.trimIndent()
        var cur = drarilixContext.db.rawQuery(query, null)
        if (cur.moveToNext()) {
            // Takes the calendar day from Date and the time of day from CreateDate. For example, a
            // Date at midnight and a CreateDate at 14:30:15 give that day at 14:30:15.
            var docDateTime = Calendar.getInstance()
            docDateTime.setTime(Date(cur.getLong(0)))
            var createTime = Calendar.getInstance()
            createTime.setTime(Date(cur.getLong(8)))
            docDateTime.set(Calendar.HOUR_OF_DAY, createTime.get(Calendar.HOUR_OF_DAY))
            docDateTime.set(Calendar.MINUTE, createTime.get(Calendar.MINUTE))
            docDateTime.set(Calendar.SECOND, createTime.get(Calendar.SECOND))

            var workTime = cur.getInt(14)
            // The end time is CreateDate plus WorkTime seconds; for example, WorkTime 90 gives 1.5
            // minutes after creation.
            val end = Date(createTime.getTime().getTime() + workTime * 1000)

            // Fields go out in this order: date, ID, formatted number, firm, client, contract,
            // price type, comment, passable, end time, discount, form, form answer, requisites,
            // task, photos. If no header row is found, this line is left out and only the category
            // and row sections follow.
            sql.append(Formatter.DateTimeToServerString(docDateTime.getTime()))
            sql.append("\t").append(cur.getInt(1))
            sql.append("\t").append(formatDocNumber(false))
            sql.append("\t").append(cur.getString(2))
            sql.append("\t").append(cur.getString(3))
            sql.append("\t").append(cur.getString(4))
            sql.append("\t").append(cur.getString(5))
            sql.append("\t").append(escapeText(cur.getString(6)))
            sql.append("\t").append(cur.getInt(7))
            sql.append("\t").append(Formatter.DateTimeToServerString(end))
            sql.append("\t").append(cur.getString(9))
            sql.append("\t").append(cur.getString(10))
            sql.append("\t").append(cur.getString(11)!!.replace("\r\n", "\u001e").replace('\t', '\u001f'))
            sql.append("\t").append(cur.getString(12).replace("\r\n", "\u001e").replace('\t', '\u001f'))
            sql.append("\t").append(cur.getString(13))
            sql.append("\t").append(TextUtils.join("\u001f", photos))
            sql.append("\r\n")
        }
        cur.close()
        // Category Ids are joined by tabs; the line ends with CR LF even when there are none.
        cur = drarilixContext.db.rawQuery("SELECT PropertyID FROM Properties WHERE TableID=" + headerTable.Id.toString() + " AND ObjectID='" + number.toString() + "'", null)
        var isFirst = true
        while (cur.moveToNext()) {
            if (!isFirst)
                sql.append('\t')
            sql.append(cur.getString(0))
            isFirst = false
        }
        cur.close()
        sql.append("\r\n")

        // The INNER JOIN leaves out rows whose good has no entry in Goods.
        cur =
            drarilixContext.db.rawQuery("SELECT Good,Count,Unit,Coef,BasePrice,Sum," + tableTable.Name + ".Form,FormAnswer,Bonus,Requisites  " +
                    "\nFROM " + tableTable.Name + " INNER JOIN Goods  ON (Goods.ID=" + tableTable.Name + ".Good) " +
                    "\nWHERE Doc='" + number.toString() + "' " +
                    "\nORDER BY [Index]", null)
        while (cur.moveToNext()) {
            sql.append(cur.getString(0))
            sql.append("\t").append(Formatter.formatDoubleToServer(cur.getDouble(1)))
            sql.append("\t").append(cur.getString(2))
            sql.append("\t").append(Formatter.formatDoubleToServer(cur.getDouble(3)))
            sql.append("\t").append(Formatter.formatDoubleToServer(cur.getDouble(4)))
            sql.append("\t").append(Formatter.formatDoubleToServer(cur.getDouble(5)))
            sql.append("\t").append(cur.getString(9).replace("\r\n", "\u001e").replace('\t', '\u001f'))
            sql.append("\r\n")
        }
        cur.close()
        sql.append("\r\n")
        return sql.toString()
    }

    // The returned text comes from doSerialize alone; the base result is not used.
    override fun Serialize(): String {
        super.Serialize()

        return doSerialize()
    }

    // Sent documents cannot be deleted, and printed ones cannot when the printed-docs-not-editable
    // setting is on. Before the base delete, the stored quantities are added back to Goods.Acts.
    override fun Delete(force: Boolean) {
        if (sent)
            throw MessageException(Globals.context, R.string.msgDeleteSentDocument)

        if (printed && UserSettings.isPrintedDocsNotEditable(drarilixContext.db))
            throw MessageException(Globals.context, R.string.msgDeletePrintedDocument)

        makeActs(true)
        super.Delete(force)
    }

    // Does nothing unless van selling is on. For each stored row it moves Goods.Acts by (Count +
    // Bonus) × Coef: clear adds, otherwise subtracts. For example, count 3, bonus 0, coef 12 gives
    // 36.
    protected open fun makeActs(clear: Boolean) {
        if (!UserSettings.isVanSelling(drarilixContext.db)) {
            return
        }
        // Reads rows from the database under the current number, not the in-memory map, so the
        // result depends on when it runs within doSave.
        var cur =
            drarilixContext.db.rawQuery("SELECT Good,Count+Bonus,Coef FROM " + tableTable.Name + " WHERE Doc=" + number, null)
        while (cur.moveToNext()) {
            drarilixContext.db.execSQL(
                "UPDATE Goods SET Acts=Acts" + (if (clear) "+" else "-") +
                        (cur.getDouble(1) * cur.getDouble(2)).toString() + " WHERE ID=?",
                arrayOf<Any?>(cur.getString(0))
            )
        }
        cur.close()
    }

    override val clientIdForLocationCheck: String?
        get() = if (client == null) null else client!!.Id

    // An empty text changes nothing. Otherwise the header fields are set and the rows map is
    // replaced by the rows parsed from the following lines.
    protected open fun doImproveDoc(activity: Activity?, docString: String) {
        try {
            if (docString.length != 0) {
                // Заголовок: 3:ID фирмы 4:ID клиента 5:ID договора 6:вид цен 8:признак Passable 11:ID скидки 14:реквизиты
                // Строки: 0:товар 1:количество 2:ед.изм 4:цена 6:реквизиты
                val table = docString.split("\r\n").dropLastWhile { it.isEmpty() }.toTypedArray()
                // Fields are assigned as parsing goes, so an error on a later row leaves the
                // header already changed and the table partly rebuilt.
                if (table.isNotEmpty()) {
                    // The limit of 17 keeps any extra tabs inside the last field. A header with
                    // fewer than 15 fields throws, and that error is logged and reported.
                    var header = table[0].split("\t", limit = 17).toTypedArray()
                    firm = Firm.load(drarilixContext, header[3])
                    client = Client.load(drarilixContext, header[4])
                    contract = Contract.load(
                        drarilixContext,
                        client.Id,
                        header[5],
                        firm.Id
                    )
                    priceType = PriceType.load(drarilixContext, header[6])
                    // Only the text "1" counts as passable.
                    passable = header[8] == "1"
                    discount = Discount.load(drarilixContext, header[11])
                    requisites = header[14].replace("\u001e", "\r\n").replace('\u001f', '\t')
                    // The old rows are dropped before parsing, so lines that fail parsing are not
                    // replaced by the earlier rows.
                    this.table.clear()
                    for (i in 1 until table.size) {
                        // A row line with fewer than seven fields, or a number that does not
                        // parse, throws, and that error is logged and wrapped below.
                        val row = table[i].split("\t", limit = 12).toTypedArray()
                        val good = Good.load(drarilixContext, row[0])
                        // An unknown good or unit stops parsing with its own message.
                        if (good.isVoid) {
                            throw MessageException(Globals.context, R.string.msgInvalidGoodId)
                        }
                        val docRow = GoodRow(drarilixContext.dbParams, drarilixContext.db, i)
                        docRow.good = good
                        docRow.count = row[1].toDouble()
                        val unit = GoodUnit.load(drarilixContext, good.Id, row[2])
                        if (unit.isVoid) {
                            throw MessageException(Globals.context, R.string.msgInvalidUnitId)
                        }
                        docRow.unit = unit
                        docRow.price = row[4].toDouble()
                        docRow.requisites = row[6].replace("\u001e", "\r\n").replace('\u001f', '\t')
                        // A second line for the same good replaces the first one.
                        this.table.put(good.Id, docRow)
                    }
                }
            }
        } catch (ex: MessageException) {
            // Messages already meant for the user pass through without being logged again.
            throw ex
        } catch (ex: Exception) {
            Log.logError(ex)
            throw MessageException(ex)
        }
    }

    // The base improveDoc runs first, then this class parses the text.
    override fun improveDoc(activity: Activity, docString: String) {
        super.improveDoc(activity, docString)

        doImproveDoc(activity, docString)
    }

    // Returns false here; subclasses may override it.
    protected open fun isStorageInHead(): Boolean = false

    // Returns 0.0 when no row has content.
    override fun getDocSum(): Double {
        val sum = docSumInt
        return sum ?: 0.0
    }

    // Each row is rounded to cents, reduced by the document discount percent, and rounded again
    // before it is added. For example, price 3.333 and count 3 give 9.999, rounded to 10.00; with
    // a 7% discount that gives 9.30.
    private val docSumInt: Double?
        get() {
            var sum = 0.0
            var hasRows = false
            for (row in table.values) {
                var rowSum = Math.round(row.price * row.count * 100.0) / 100.0
                rowSum -= rowSum * discount.discount / 100.0
                sum += Math.round(rowSum * 100.0) / 100.0

                // A row counts as content when it has a positive count, a positive bonus or any
                // requisites; without such a row the result is null, even if the sum is not zero.
                if (row.count > 0 || row.bonus > 0 || row.requisites.length > 0) {
                    hasRows = true
                }
            }
            return if (hasRows) sum else null
        }

    // Ids that are not in the map are ignored; afterwards the document is saved as a backup under
    // its negated number.
    fun deleteRows(ids: Set<String>) {
        for (id in ids) {
            table.remove(id)
        }
        Save(true)
    }

    // Rows already in the document get the new count and have their own discount applied again.
    // Goods that are listed by the adapter but not yet in the document are priced, indexed and
    // added. The document is then saved as a backup.
    fun setItemsCount(
        ids: Set<String>,
        adapter: GoodsTableAdapter,
        count: Double
    ) {
        for (id in ids) {
            if (table.contains(id)) {
                val row = table[id]
                row!!.count = count
                row!!.applyDiscount(row!!.discount)
                row!!.updateColor(drarilixContext.context, row!!.good.color, false)

            }
        }

        // When the user settings name an MR price type, each new row also gets the good's base
        // price for that type.
        var puid  = UserSettings.getMRPriceType(drarilixContext.db)

        // Ids already in the map were handled above and are skipped here. Ids that neither the map
        // nor the adapter contains are ignored.
        for (i in 0 until adapter.itemCount) {
            val row = adapter.getItem(i)
            if (row != null) {
                val id = row.good.Id
                if (ids.contains(id)) {
                    if (!table.containsKey(id)) {
                        row.count = count
                        row.priceType = priceType
                        // The price is the good's base price for the document's price type, taken
                        // as is.
                        row.price = row.good.getBasePrice(priceType.Id)

                        if (puid!=null) {
                            row.setMRPrice(row.good.getBasePrice(puid))
                        }

                        row.discount = discount
                        row.applyDiscount(row.discount)
                        row.updateColor(drarilixContext.context, row!!.good.color, false)

                        // Rows without an index go after the last one: with a highest index of 3,
                        // the next new rows get 4, then 5, because maxRowIndex is read again after
                        // each put.
                        if (row.index < 0) {
                            row.index = maxRowIndex + 1
                        }
                        row.requisites = RequisitesUtils.updateDefaultValues(
                            drarilixContext.dbParams,
                            drarilixContext.db,
                            "",
                            row,
                            tableTable.Id
                        )
                        table.put(id, row)
                    }
                }
            }
        }
        Save(true)
    }

    // Sets one price on every listed row that exists and applies that row's discount again; the
    // document is not saved.
    fun setItemsPrice(
        ids: Set<String>,
        price: Double
    ) {
        for (id in ids) {
            if (table.contains(id)) {
                val row = table[id]
                row!!.price = price
                row!!.applyDiscount(row!!.discount)
            }
        }
    }

    // Passes the percent, negated, to MoneyUtils.applyDiscount to get the new price, then applies
    // the row's discount again; it does not save.
    fun changeItemsPrice(
        ids: Set<String>,
        percent: Double
    ) {
        for (id in ids) {
            if (table.contains(id)) {
                val row = table[id]
                row!!.price = MoneyUtils.applyDiscount(row!!.price, -percent)
                row.applyDiscount(row.discount)
            }
        }
    }

    // Each listed row gets the new price type and a price rebuilt from its unit and the good's
    // base price for that type.
    fun setItemsPricetype(
        ids: Set<String>,
        pricetype: PriceType
    ) {
        for (id in ids) {
            if (table.contains(id)) {
                val row = table[id]
                row!!.priceType = pricetype
                // For example, a unit coef of 6 and a base price of 1.25 give 7.50.
                row!!.price = MoneyUtils.roundMoney(
                    row!!.unit.coef * row!!.good.getBasePrice(
                        row!!.priceType.Id
                    )
                )
                row!!.applyDiscount(row!!.discount)
            }
        }
    }

    // Passes the given discount to each listed row's applyDiscount; the document's own discount
    // field is not changed, and nothing is saved.
    fun setItemsDiscount(ids: Set<String>, discount: Discount) {
        for (id in ids) {
            if (table.contains(id)) {
                val row = table[id]
                row!!.applyDiscount(discount)
            }
        }
    }

    // Only the storage of the listed rows changes; prices, counts and the database are not
    // touched.
    fun setItemsStorage(ids: Set<String>, storage: Storage) {
        for (id in ids) {
            if (table.contains(id)) {
                val row = table[id]!!
                row.storage = storage
            }
        }
    }
}
