/*
 * Keeps a purchase document whose header lives in the ReceiptInvoices table and whose goods rows
 * live in ReceiptInvoiceTables, linked by the document number. The companion New builds a fresh
 * document from user defaults, while Load reads the header, its rows in [Index] order and its
 * category properties back into memory. doSave writes the in-memory state back in one transaction
 * and, when van selling is on, rebuilds the GoodActions stock rows through makeActs. doSerialize
 * turns the saved rows into CRLF-separated, tab-separated text, and doImproveDoc reads text with
 * the same cell positions back into the header and goods table. In memory, goods rows sit in a map
 * keyed by good ID, so one good has at most one row.
 */
package ru.belrorex.documents

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.text.TextUtils
import java.util.Date
import java.util.UUID
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.common.paymentTypeFromId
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
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DocUtil
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.pelsatro.documents.BuyDocument54

/**
 * Constructed only by this class, its subclasses and the companion, which hands out
 * BuyDocument55Parcelable instances; every constructor argument is also passed up to
 * BuyDocument54, with uniqueId placed ahead of firm in that call.
 */
open class BuyDocument55 protected constructor(
    drarilixContext: DrariLixContext,
    date: Date,
    number: Int,
    numberSecondValue: String?,
    extId: String?,
    comment: String,
    sent: Boolean,
    backgroundSend: BackgroundSend,
    printed: Boolean,
    printedCheck: String,
    createDate: Date,
    categories: MutableSet<String>,
    requisites: String,
    sentMessage: String,
    taskId: String,
    receivedNumber: String,
    workTimeCounter: Int,
    createDateTime: Date?,
    createLatitude: Double?,
    createLongitude: Double?,
    firm: Firm,
    client: Client,
    contract: Contract,
    priceType: PriceType,
    discount: Discount,
    storage: Storage,
    passable: Boolean,
    clientAnketaForm: String,
    formAnswer: String,
    paymentType: PaymentType,
    bankCard: String,
    uniqueId: UUID,
    table: MutableMap<String, GoodRow>
) : BuyDocument54(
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
    uniqueId,
    firm,
    client,
    contract,
    priceType,
    discount,
    storage,
    passable,
    clientAnketaForm,
    formAnswer,
    paymentType,
    bankCard,
    table
) {

    /**
     * Each overridden property below gets its own backing field, set from the constructor argument
     * of the same name, and this class reads and writes those fields.
     */
    override val drarilixContext: DrariLixContext = drarilixContext
    override var date: Date = date
    override var number: Int = number
    override var numberSecondValue: String? = numberSecondValue
    override var extId: String? = extId
    override var comment: String = comment
    override var sent: Boolean = sent
    override var backgroundSend = backgroundSend
    override var printed: Boolean = printed
    override var printedCheck: String = printedCheck
    /**
     * Resolved on first access from the database parameters and the runtime class; the !! throws
     * if the factory returns null for that class.
     */
    override val docInfo: DocInfo by lazy { DocInfoFactory().fromClass(this.drarilixContext.dbParams, this.javaClass)!! }
    override var createDate: Date = createDate;
    override val categories: MutableSet<String> = categories
    override var requisites: String = requisites
    override var sentMessage: String = sentMessage
    override var taskId: String = taskId
    override var receivedNumber: String = receivedNumber
    override var workTimeCounter: Int = workTimeCounter
    override var createDateTime: Date? = createDateTime
    override var createLatitude: Double? = createLatitude
    override var createLongitude: Double? = createLongitude

    override var firm: Firm = firm
    override var client: Client = client
    override var contract: Contract = contract
    override var priceType: PriceType = priceType
    override var discount: Discount = discount
    override var storage: Storage = storage
    override var passable: Boolean = passable
    override var clientAnketaForm = clientAnketaForm
    override var formAnswer = formAnswer
    override var paymentType: PaymentType = paymentType
    override var bankCard: String = bankCard

    override var uniqueId: UUID = uniqueId;

    /**
     * Keyed by good ID, so putting a second row for the same good replaces the first; New and Load
     * pass a LinkedHashMap, which keeps rows in insertion order.
     */
    override var table: MutableMap<String, GoodRow> = table;

    /**
     * Looked up in the current database metadata when the object is built; a missing database,
     * metadata or table name throws during construction.
     */
    override val headerTable: Metadata.Table = Globals.CurrentDatabase!!.getMetadata()!!.Tables["ReceiptInvoices"]!!
    override val tableTable: Metadata.Table = Globals.CurrentDatabase!!.getMetadata()!!.Tables["ReceiptInvoiceTables"]!!

    /**
     * Replaces the header references and the whole goods table from text laid out as doSerialize
     * writes it: lines split on CRLF, cells on tab, the first line the header and each later line
     * a goods row. Header cells 3 to 7, 9, 12 and 15 match the firm, client, contract, storage,
     * price type, passable, discount and requisites cells that doSerialize emits; other header
     * cells are ignored. On success the activity, which must be a BuyActivity, is marked modified
     * and its title refreshed.
     */
    @Throws(MessageException::class)
    override fun doImproveDoc(activity: Activity?, docString: String) {
        try {
            // Empty input leaves the document untouched and does not mark the activity modified.
            if (docString.isEmpty())
                return

            // Trailing empty pieces are dropped, so text ending in CRLF, such as "H\r\nR1\r\n",
            // gives two lines rather than three.
            val lines = docString.split("\r\n").dropLastWhile { it.isEmpty() }.toTypedArray()
            if (lines.isEmpty())
                return

            // Read once here; it decides below whether each row carries a labels cell at position
            // 8.
            val protocolVersion = UserSettings.getProtocolVersion(drarilixContext.db)

            val cell = lines[0].split("\t").toTypedArray()

            // Header fields are taken by fixed position; a shorter line throws, and the exception
            // is logged and reported.
            firm = Firm.load(drarilixContext, cell[3])
            client = Client.load(drarilixContext, cell[4])
            // The contract is looked up against the client and firm just loaded, so those two must
            // be set first.
            contract = Contract.load(drarilixContext, client.Id, cell[5], firm.Id)
            storage = Storage.load(drarilixContext, cell[6])
            priceType = PriceType.load(drarilixContext, cell[7])
            // Only the exact cell text "1" counts as passable; "0", "true" or an empty cell give
            // false.
            passable = (cell[9] == "1")
            discount = Discount.load(drarilixContext, cell[12])
            requisites = cell[15].replace("\u001E", "\r\n").replace('\u001F', '\t')

            // Rows are cleared before parsing, so a failure partway leaves the header fields
            // already replaced and only the rows parsed so far.
            table.clear()
            run {
                var i = 1
                val size = lines.size
                while (i < size) {
                    val line = lines[i].split("\t").toTypedArray()

                    // An unknown good, or below an unknown unit, stops the whole import with a
                    // user message.
                    val good = Good.load(drarilixContext, line.get(0))
                    if (good.isVoid)
                        throw MessageException(Globals.context, R.string.msgInvalidGoodId)

                    val row = GoodRow(drarilixContext.dbParams, drarilixContext.db, i)
                    row.good = good
                    row.count = line[1].toDouble()
                    val unit = GoodUnit.load(drarilixContext, good.Id, line[2])
                    if (unit.isVoid)
                        throw MessageException(Globals.context, R.string.msgInvalidUnitId)

                    row.unit = unit
                    // Cells 3 and 6 are skipped; in doSerialize output they hold the unit
                    // coefficient and the row sum, which doSave later writes from the unit and
                    // from price times count.
                    row.storage = Storage.load(drarilixContext, line[4])
                    row.price = line[5].toDouble()
                    row.requisites = line[7].replace("\u001E", "\r\n").replace('\u001F', '\t')

                    // Older protocol versions carry no labels cell, so line[8] is read only when
                    // the version is at least 5050060.
                    if (protocolVersion.toInt() >= 5050060) {
                        row.series = DocUtil.importLabels(line[8])
                    }

                    // A repeated good ID overwrites the earlier row with the later line's values.
                    table.put(good.Id, row)
                    i++
                }
            }

            (activity as BuyActivity?)!!.isModified = true
            (activity!! as BuyActivity).updateTitle()
        } catch (e: MessageException) {
            // User-facing messages are passed on; any other parse failure is logged and
            // reported as a message too.
            throw e
        } catch (e: Exception) {
            Log.logError(e)
            throw MessageException(e)
        }
    }

    @Throws(MessageException::class)
    override fun doSerialize(): String {
        // Clients whose ID starts with "NC_" are rejected before anything is read.
        if (client.Id.startsWith("NC_"))
            throw MessageException(Globals.context, R.string.msgClientNotSent)

        val protocolVersion = UserSettings.getProtocolVersion(drarilixContext.db)

        val data = StringBuilder()
        val sql = """
            SELECT
                Date, ID,
                Firm, Client, Contract,
                Storage,
                PriceType,
                Comment,
                Passable,
                CreateDate,
                WorkTime,
                Discount,
                Form, FormAnswer,
                Requisites,
                Task,
                CreateDateTime, CreateLatitude, CreateLongitude,
                PaymentType, BankCard, UniqueId
            FROM ${headerTable.Name}
            WHERE ID='${number}'
            """.trimIndent()

        // If no header row has this ID, the header line is left out entirely, but the category
        // line and row lines are still written.
        val cursor = drarilixContext.db.rawQuery(sql, null)
        if (cursor.moveToNext()) {
            // The Task column is converted for sending and placed in the header after requisites.
            val plan = DocUtil.convertDocReasonIdOnSend(drarilixContext, cursor.getString(15), ru.belrorex.database.Metadata())
            // Cell order is the one doImproveDoc reads: firm at 3, client at 4, contract at 5,
            // storage at 6, price type at 7, passable at 9, discount at 12, requisites at 15.
            data.append(Formatter.DateTimeToServerString(Date(cursor.getLong(0))))
                    .append("\t").append(cursor.getInt(1))
                    .append("\t").append(formatDocNumber(false))
                    .append("\t").append(cursor.getString(2))
                    .append("\t").append(cursor.getString(3))
                    .append("\t").append(cursor.getString(4))
                    .append("\t").append(cursor.getString(5))
                    .append("\t").append(cursor.getString(6))
                    .append("\t").append(escapeText(cursor.getString(7)))
                    .append("\t").append(cursor.getInt(8))
                    .append("\t").append(Formatter.DateTimeToServerString(Date(cursor.getLong(9))))
                    .append("\t").append(cursor.getInt(10))
                    .append("\t").append(cursor.getString(11))
                    .append("\t").append(cursor.getString(12))
                    .append("\t").append(cursor.getString(13)!!.replace("\r\n", "\u001E").replace('\t', '\u001F'))
                    .append("\t").append(cursor.getString(14).replace("\r\n", "\u001E").replace('\t', '\u001F'))
                    .append("\t").append(plan)
                    .append("\t").append(TextUtils.join("\u001F", photos))
                    .append(serializeCreateAndSendLocations(cursor.getLong(16), cursor.getDouble(17), cursor.getDouble(18)))
            // Payment type and bank card always follow the location cells; the unique ID is
            // appended only for protocol version 5050090 or above, so older receivers get one cell
            // fewer.
            data.append("\t").append(cursor.getInt(19))
                    .append("\t").append(cursor.getString(20))
            if (protocolVersion.toInt() >= 5050090) {
                data.append("\t").append(cursor.getString(21))
            }

            data.append("\r\n")
        }
        cursor.close()

        val sqlGetCategories = ("SELECT PropertyID " +
                "FROM Properties " +
                "WHERE TableID=" + headerTable.Id + " AND ObjectID='" + number + "'")
        val cursorCat = drarilixContext.db.rawQuery(sqlGetCategories, null)
        // Joins property IDs with tabs; a document with no categories still gets an empty line
        // here, so row lines keep their place.
        var first = true
        while (cursorCat.moveToNext()) {
            if (!first)
                data.append('\t')
            data.append(cursorCat.getString(0))
            first = false
        }
        cursorCat.close()
        data.append("\r\n")

        // The inner join with Goods leaves out rows whose good is not in Goods; rows come out in
        // [Index] order.
        val sqlGetRows = ("SELECT Good,Count,Unit,Coef,Storage,BasePrice,Sum," + tableTable.Name + ".Form,FormAnswer,Bonus,Requisites,Series  \n"
                + "FROM " + tableTable.Name + " INNER JOIN Goods  ON (Goods.ID=" + tableTable.Name + ".Good) \n"
                + "WHERE Doc='" + number + "' \n"
                + "ORDER BY [Index]")
        val cursorRow = drarilixContext.db.rawQuery(sqlGetRows, null)
        while (cursorRow.moveToNext()) {
            // Row cells are good, count, unit, coefficient, storage, base price, sum, escaped
            // requisites and, for newer protocols, labels; these are the positions doImproveDoc
            // reads, and numbers go through Formatter.formatDoubleToServer.
            data.append(cursorRow.getString(0)).append("\t")
                    .append(Formatter.formatDoubleToServer(cursorRow.getDouble(1))).append("\t")
                    .append(cursorRow.getString(2)).append("\t")
                    .append(Formatter.formatDoubleToServer(cursorRow.getDouble(3))).append("\t")
                    .append(cursorRow.getString(4)).append("\t")
                    .append(Formatter.formatDoubleToServer(cursorRow.getDouble(5))).append("\t")
                    .append(Formatter.formatDoubleToServer(cursorRow.getDouble(6))).append("\t")
                    .append(cursorRow.getString(10).replace("\r\n", "\u001E").replace('\t', '\u001F'))
            if (protocolVersion.toInt() >= 5050060) {
                // Series text stored by doSave is parsed back into labels and exported in the form
                // doImproveDoc hands to DocUtil.importLabels.
                val labels = DocUtil.labelsFromDocTableString(cursorRow.getString(11))
                data.append("\t")
                        .append(DocUtil.exportLabels(labels))
            }
            data.append("\r\n")
        }
        cursorRow.close()

        // The extra CRLF leaves an empty line that closes the document text.
        return data.append("\r\n").toString()
    }

    /**
     * Starts BuyActivity for the document with the given ID, passing the action "Open" and the
     * DocType and ID extras.
     */
    override fun doOpen(activity: Activity, id: Int) {
        val intent = Intent()
        intent.setClass(Globals.context, BuyActivity::class.java)
        intent.action = "Open"
        intent.putExtra("DocType", "Sale")
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // The copy starts with no payment type and bank card; this document keeps its own.
        val copy = super.clone() as BuyDocument55
        copy.paymentType = PaymentTypeEmpty()
        copy.bankCard = ""
        return copy
    }

    /**
     * Rebuilds this document's GoodActions rows, keyed by fullId, only when van selling is on and
     * a default storage is set; otherwise nothing is touched. With clear true it only deletes the
     * old rows. Otherwise it writes one row per goods row stored under this document number and
     * that default storage, which is why doSave calls it after the goods rows are inserted.
     */
    protected override fun makeActs(clear: Boolean) {
        if (!UserSettings.isVanSelling(drarilixContext.db))
            return

        val storageId = UserSettings.getDefaultStorage(drarilixContext.dbParams, drarilixContext.db)
            ?: return

        // Old actions go first, so a repeated save does not add a second set of rows.
        drarilixContext.db.execSQL("DELETE FROM GoodActions WHERE Doc=?", arrayOf(fullId))

        if (clear)
            return

        class GoodCount {
            var idGood: String? = null
            var count: Double = 0.0
        }

        val counts = ArrayList<GoodCount>()

        // Quantity in base units: a count of 3 with bonus 1 and coefficient 12 gives (3+1)*12 =
        // 48. Rows kept in any other storage produce no action.
        val cursor = drarilixContext.db.rawQuery("SELECT Good, (Count+Bonus)*Coef FROM ${tableTable.Name}"
                    + " WHERE Doc=?1 AND Storage=?2",
            arrayOf(number.toString(), storageId))
        // Results are gathered into a list and the cursor is closed before any insert starts.
        while (cursor.moveToNext()) {
            val gc = GoodCount()
            gc.idGood = cursor.getString(0)
            gc.count = cursor.getDouble(1)
            counts.add(gc)
        }
        cursor.close()

        if (counts.size == 0)
            return

        // Doc, Storage and Firm are bound once and stay bound across executions; only Good and
        // Count are rebound per row.
        val statement = drarilixContext.db.compileStatement("INSERT INTO GoodActions(Doc, Good, Storage, Firm, Count) VALUES(?1, ?2, ?3, ?4, ?5)")
        statement.bindString(1, fullId)
        statement.bindString(3, storageId)
        statement.bindString(4, firm.Id)
        for (gc in counts) {
            statement.bindString(2, gc.idGood)
            statement.bindDouble(5, gc.count)
            statement.execute()
        }
    }

    /**
     * Writes the header, goods rows and categories in one transaction; any exception inside rolls
     * it back through endTransaction and comes out as a MessageException. A backup save writes
     * under the negated number, skips the client and emptiness checks and leaves stock acts alone;
     * Load turns such a negative ID back into a positive number.
     */
    @Throws(MessageException::class)
    override fun doSave(backup: Boolean) {
        // A local copy, so negating it for a backup does not change the document's own number
        // field.
        var number = number
        // При резервном сохранении номер документа записывается с отрицательным знаком
        if (backup) {
            number = -number
        } else {
            if (client == null || client.Id.length == 0)
                throw MessageException(Globals.context, R.string.msgClientEmpty)
        }

        // Получим сумму документа с учётом скидки на весь документ
        val discount = discount.discount
        // Each row is rounded separately: price 10.5 and count 3 give 31.5, and with a 10 percent
        // discount 31.5 - 3.15 = 28.35 is added.
        var sum = 0.0
        var goodCount = false
        for (row in table.values) {
            sum += MoneyUtils.roundMoney(MoneyUtils.roundMoney(row.price * row.count) -
                    MoneyUtils.roundMoney(row.price * row.count) * discount / 100)
            // A row counts as filled if it has a positive count or bonus or any requisites text,
            // so a document of only empty rows is refused unless this is a backup.
            if (row.count > 0 || row.bonus > 0 || row.requisites.length > 0)
                goodCount = true
        }
        if (goodCount == false && backup == false)
            throw MessageException(Globals.context, R.string.msgDocumentEmpty)

        drarilixContext.db.beginTransaction()
        // True when settings keep storage per goods row; the header Storage is then written empty.
        val vanSelling = UserSettings.hasStorageInBuyTable(drarilixContext.db)
        try {
            // удалим старые акты
            if (!backup)
                // Acts are cleared before the rows they were built from are replaced; makeActs
                // uses the number field, which equals the local number whenever this is not a
                // backup.
                makeActs(true)

            val cv = ContentValues()
            cv.put("ID", number)
            cv.put("Date", date.time)
            cv.put("ExtId", extId)
            cv.put("Firm", if (firm == null) "" else firm.Id)
            cv.put("Client", if (client == null) "" else client.Id)
            cv.put("Contract", if (contract == null) "" else contract.Id)
            cv.put("Storage", if (vanSelling || storage == null) "" else storage.Id)
            cv.put("PriceType", if (priceType == null) "" else priceType.Id)
            cv.put("Sum", sum)
            cv.put("Sent", sent)
            cv.put("Printed", printed)
            cv.put("PrintedCheck", printedCheck)
            cv.put("Comment", comment)
            cv.put("Passable", passable)
            cv.put("Discount", if (this.discount == null) "" else this.discount.Id)
            cv.put("Form", clientAnketaForm)
            cv.put("FormAnswer", formAnswer)
            cv.put("Requisites", requisites)
            cv.put("CreateDate", createDate.time)
            cv.put("WorkTime", workTimeCounter)
            cv.put("BackgroundSend", backgroundSend.toInt())
            cv.put("SentMessage", "")
            cv.put("Task", taskId)
            cv.put("ReceivedNumber", receivedNumber)
            cv.put("NumberSecond", numberSecondValue)
            cv.put("PaymentType", paymentType.id)
            cv.put("BankCard", bankCard)
            cv.put("UniqueId", uniqueId.toString())
            // Added last, so any key that baseValues shares with the values above overrides them.
            cv.putAll(baseValues)
            // A failed replace is logged and aborts the transaction; no rows are written.
            if (drarilixContext.db.replace(headerTable.Name, null, cv) == -1L) {
                Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument))
                throw MessageException(Globals.context, R.string.msgErrorSavingDocument)
            }

            // удаляем табличную часть
            drarilixContext.db.execSQL("DELETE FROM " + tableTable.Name + " WHERE Doc=" + number)

            // записываем табличную часть
            for (row in table.values) {
                val cv = ContentValues()
                cv.put("Doc", number)
                cv.put("[Index]", row.index)
                cv.put("Good", row.good.Id)
                cv.put("Storage", row.storage.Id)
                cv.put("Count", row.count)
                cv.put("Unit", row.unit.Id)
                cv.put("Coef", row.unit.coef)
                cv.put("BasePrice", row.price)
                // Row Sum is price times count with no discount or rounding, unlike the header
                // Sum.
                cv.put("Sum", row.price * row.count)
                cv.put("Form", "")
                cv.put("FormAnswer", "")
                cv.put("Bonus", row.bonus)
                cv.put("Requisites", row.requisites)
                cv.put("Series", DocUtil.labelsToDocTableString(row.series))
                // insertOrThrow makes a failed row insert throw, which rolls back the whole save.
                drarilixContext.db.insertOrThrow(tableTable.Name, null, cv)
            }

            // сохраняем категории
            drarilixContext.db.execSQL("DELETE FROM Properties WHERE ObjectID='" + number + "' AND TableID=" + headerTable.Id)
            for (cat in categories) {
                val categoryValues = ContentValues()
                categoryValues.put("PropertyID", cat)
                categoryValues.put("TableID", headerTable.Id)
                categoryValues.put("ObjectID", number.toString())
                categoryValues.put("Value", "")

                drarilixContext.db.insertOrThrow("Properties", null, categoryValues)
            }

            // создадим акты
            if (!backup)
                // Must run after the goods rows are written, because makeActs reads them back from
                // the table.
                makeActs(false)

            // сгенерим номер документа, если он ещё не задан
            if (receivedNumber.length == 0) {
                // The generated number is kept in the field and written to the header only when
                // formatDocNumber returns non-empty text.
                receivedNumber = formatDocNumber(false)
                if (receivedNumber.length > 0) {
                    drarilixContext.db.execSQL(
                        "UPDATE " + headerTable.Name + " SET ReceivedNumber=?1 WHERE ID=?2",
                        arrayOf<Any>(receivedNumber, number)
                    )
                }
            }

            // Reached only when every step succeeded; otherwise endTransaction in finally rolls
            // everything back.
            drarilixContext.db.setTransactionSuccessful()
        } catch (e: Exception) {
            throw MessageException(e)
        } finally {
            drarilixContext.db.endTransaction()
        }
    }

    /**
     * True when storage belongs to the header, the inverse of the per-row storage setting that
     * doSave also checks.
     */
    protected override fun isStorageInHead(): Boolean {
        return !UserSettings.hasStorageInBuyTable(drarilixContext.db)
    }

    companion object {

        /**
         * Builds an unsaved document from user defaults: the settings' default client or an empty
         * one, the default firm and storage, and a new contract tied to that firm and client.
         * Price type and discount fall back in turn from the contract to the client to the
         * database default whenever the earlier one is null or void. The document starts with
         * number 1, passable set, no payment type and a random unique ID.
         */
        fun New(drarilixContext: DrariLixContext): BuyDocument55Parcelable {
            val clientId = UserSettings.getDefaultClient(drarilixContext.db)
            val client = if (clientId != null) Client.load(drarilixContext, clientId) else Client.getEmpty(drarilixContext)

            val firm = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)

            val contractObj = Contract(drarilixContext.dbParams, drarilixContext.db)
            contractObj.firmId = firm.Id
            contractObj.clientId = client.Id

            var priceType = contractObj.priceType
            if (priceType == null || priceType.isVoid)
                priceType = client.priceType

            if (priceType.isVoid)
                priceType = PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db)

            var discount = contractObj.discount
            if (discount == null || discount.isVoid)
                discount = client.discount

            if (discount.isVoid)
                discount = Discount.getDefault(drarilixContext.dbParams, drarilixContext.db)

            val doc = BuyDocument55Parcelable(
                    drarilixContext,  // drarilixContext_
                    Date(), // date
                    1, // number
                    "",  // numberSecond
                    "",  // extId
                    "", // comment
                    false, // sent
                    BackgroundSend.None, // backgroundSend
                    false, // printed
                    "", // printedCheck
                    Date(), // createDate
                    HashSet(), // categories
                    "",  // requisites
                    "", // sentMessage
                    "", // taskId
                    "", // receivedNumber
                    0, // workTimeCounter
                    null, // createDateTime
                    null, // createLatitude
                    null, // createLongitude
                    firm, // firm
                    client, // client
                    contractObj, // contract
                    priceType, // priceType
                    discount, // discount
                    Storage.getDefault(drarilixContext.dbParams, drarilixContext.db), // storage
                    true,// passable
                    "",  // clientAnketaForm
                    "", // formAnswer
                    PaymentTypeEmpty(), // paymentType
                    "", // bankCard
                    UUID.randomUUID(), // uniqueId
                    LinkedHashMap()) // table

            doc.New()

            return doc
        }

        /**
         * Rebuilds a document from the database by ID; if no header row exists, a New document is
         * used instead, but rows and categories are still read under the given ID.
         * doc.Load(idDocument) runs last, after the table and categories are filled.
         */
        fun Load(drarilixContext: DrariLixContext, idDocument: Int): BuyDocument55Parcelable {
            val headerTable = Globals.CurrentDatabase!!.getMetadata()!!.Tables["ReceiptInvoices"]!!
            val tableTable = Globals.CurrentDatabase!!.getMetadata()!!.Tables["ReceiptInvoiceTables"]

            val doc: BuyDocument55Parcelable
            val sql = ("SELECT Date,Firm,Client,Contract,Storage,Sum,Comment,Sent,Printed,PriceType,Passable,Discount,Form,FormAnswer,Requisites,CreateDate,BackgroundSend,SentMessage,Task, ExtId, ReceivedNumber, WorkTime, PrintedCheck, CreateDateTime, CreateLatitude, CreateLongitude, NumberSecond, PaymentType, BankCard, UniqueId"
                    + " FROM " + headerTable.Name
                    + " WHERE ID=" + idDocument)

            val cursor: Cursor = drarilixContext.db.rawQuery(sql, null)
            if (cursor.moveToFirst()) {
                // A negative ID, as doSave writes for backups, loads with its absolute value: ID
                // -7 gives number 7.
                val docFirst = Math.abs(idDocument)
                val docDate = Date(cursor.getLong(0))
                val firm = Firm.load(drarilixContext, cursor.getString(1))
                val client = Client.load(drarilixContext, cursor.getString(2))
                // Contract lookup takes client ID, contract ID and firm ID, read here from columns
                // 2, 3 and 1.
                val contract = Contract.load(
                        drarilixContext,
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(1)
                )
                val storage = Storage.load(drarilixContext, cursor.getString(4))
                val comment = cursor.getString(6)
                val sent = cursor.getInt(7) > 0
                val printed = cursor.getInt(8) > 0
                val priceType = PriceType.load(drarilixContext, cursor.getString(9))
                val passable = cursor.getInt(10) > 0
                val discount = Discount.load(drarilixContext, cursor.getString(11))
                val clientAnketaForm = cursor.getString(12)
                val formAnswer = cursor.getString(13)
                val requisites = cursor.getString(14)
                val createDate = Date(cursor.getLong(15))
                val backgroundSend: BackgroundSend = BackgroundSend.fromInt(cursor.getInt(16))
                val sentMessage = cursor.getString(17)
                val taskId = cursor.getString(18)
                val extId = cursor.getString(19)
                val receivedNumber = cursor.getString(20)
                val workTimeCounter = cursor.getInt(21)
                val printedCheck = cursor.getString(22)
                val createDateTime = Date(cursor.getLong(23))
                val createLatitude = cursor.getDouble(24)
                val createLongitude = cursor.getDouble(25)
                val numberSecond: String? = cursor.getString(26)
                // Payment type is stored as its integer id and mapped back with paymentTypeFromId.
                val paymentType = paymentTypeFromId(cursor.getInt(27))
                val bankCard = cursor.getString(28)
                // UUID.fromString throws if the stored text is not a UUID.
                val uniqueId = UUID.fromString(cursor.getString(29))

                // Both collections start empty and are filled after the header cursor is closed.
                val table = LinkedHashMap<String, GoodRow>()
                val categories = HashSet<String>()

                doc = BuyDocument55Parcelable(
                        drarilixContext,
                        docDate,
                        docFirst,
                        numberSecond,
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
                        priceType,
                        discount,
                        storage,
                        passable,
                        clientAnketaForm,
                        formAnswer,
                        paymentType,
                        bankCard,
                        uniqueId,
                        table)
            } else {
                doc = New(drarilixContext)
            }
            cursor.close()

            val dbSql = """
               SELECT Good,Storage,Count,Unit,BasePrice,Sum,Form,FormAnswer,Bonus,Requisites,Series
               FROM ${tableTable!!.Name}
               WHERE Doc=$idDocument
               ORDER BY [Index]
               """.trimIndent()
            val dbCursor: Cursor = drarilixContext.db.rawQuery(dbSql, null)
            // Rows are numbered from 0 in [Index] order; the stored Index value itself is not read
            // back.
            var rowIndex = 0
            while (dbCursor.moveToNext()) {
                val row = GoodRow(drarilixContext.dbParams, drarilixContext.db, rowIndex)
                row.good = Good.load(drarilixContext, dbCursor.getString(0))
                row.storage = Storage.load(drarilixContext, dbCursor.getString(1))
                row.count = dbCursor.getDouble(2)
                row.unit = GoodUnit.load(drarilixContext, row.good.Id, dbCursor.getString(3))
                row.price = dbCursor.getDouble(4)
                row.bonus = dbCursor.getDouble(8)
                row.requisites = dbCursor.getString(9)
                row.series = DocUtil.labelsFromDocTableString(dbCursor.getString(10))

                // Keyed by good ID as elsewhere, so two stored rows for one good collapse into the
                // later one.
                doc.table.put(row.good.Id, row)
                rowIndex++
            }
            dbCursor.close()

            val sqlGetCategories =
                "SELECT PropertyID FROM Properties WHERE TableID=" + headerTable.Id + " AND ObjectID='" + idDocument + "'"
            val cursorCat: Cursor = drarilixContext.db.rawQuery(sqlGetCategories, null)
            while (cursorCat.moveToNext()) {
                doc.categories.add(cursorCat.getString(0))
            }
            cursorCat.close()

            doc.Load(idDocument)
            return doc
        }
    }
}
