/*
 * Defines the order kind of sale-order document. It binds the shared sale-order fields to the
 * Orders and OrderTables tables and opens the sale-order screen in "Order" mode. It can also store
 * a sent order as a basis document together with its goods lines. The companion's New builds a
 * blank order from default firm, price type, discount and storage with an empty client, then calls
 * New() on it. Load builds the same blank order and then runs Load(id) on it. The constructor is
 * protected, so callers outside subclasses obtain instances through the companion.
 */
package ru.belrorex.documents.saleorder

import android.app.Activity
import android.content.ContentValues
import android.content.Intent

import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

import ru.drarilix.common.Formatter
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.DocReason
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.belrorex.documents.DocInfoFactory

open class OrderDocument protected constructor(
    override val drarilixContext: DrariLixContext, override var date: Date, override var number: Int, override var numberSecondValue: String?,
    override var extId: String?, override var comment: String, override var sent: Boolean, override var backgroundSend: BackgroundSend,
    override var printed: Boolean, override var printedCheck: String, override var createDate: Date, override val categories: HashSet<String>,
    override var requisites: String, override var sentMessage: String, override var taskId: String, override var receivedNumber: String,
    override var workTimeCounter: Int, override var createDateTime: Date?, override var createLatitude: Double?, override var createLongitude: Double?,
    override var firm: Firm, override var client: Client, override var contract: Contract, override var priceType: PriceType, override var discount: Discount,
    override var selfDeliver: Boolean, override var passable: Boolean, override var delivery: Date, override var clientAnketaForm: String?,
    override var formAnswer: String?, override var storage: Storage, override var idDocReason: String, override var paymentType: PaymentType,
    override var bankCard: String, override var uniqueId: UUID, override var table: Map<String, GoodRow>
) : SaleOrderDocument(
    drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate, categories, requisites, sentMessage, taskId,
    receivedNumber, workTimeCounter, createDateTime, createLatitude, createLongitude,
    firm, client, contract, priceType, discount, selfDeliver, passable, delivery, clientAnketaForm,
    formAnswer, storage, idDocReason, paymentType, bankCard, uniqueId, table
) {
    // Resolved when the object is constructed, so a missing current database, metadata or Orders
    // table throws NullPointerException here, while a missing OrderTables entry just leaves the
    // row table null.
    override val headerTable: Metadata.Table = Globals.CurrentDatabase!!.metadata!!.Tables["Orders"]!!
    override val tableTable: Metadata.Table? = Globals.CurrentDatabase!!.metadata!!.Tables["OrderTables"]

    // Lazy, so DocInfoFactory is asked only on first access and with the runtime class, letting a
    // subclass get its own DocInfo; the !! throws if the factory returns null.
    override val docInfo: DocInfo by lazy { DocInfoFactory().fromClass(drarilixContext.dbParams, this::class.java)!! }

    override val nameMinSum = "МинСуммаЗаказа"

    // Builds an OrderDocumentParcelable from the current field values and then runs the modifier
    // on that new object, so assignments made inside the modifier change the copy's fields, not
    // this document's.
    override fun copy(modifier: ru.pelsatro.documents.saleorder.SaleOrderDocument.() -> Unit): ru.pelsatro.documents.saleorder.SaleOrderDocument =
        OrderDocumentParcelable(drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime, createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery, clientAnketaForm, formAnswer, storage, idDocReason, paymentType, bankCard, uniqueId, table).apply(modifier)

    @Throws(MessageException::class)
    override fun startActivity(activity: Activity, id: Int) {
        // The base call runs first; if it throws MessageException, no intent is built or started.
        super.startActivity(activity, id)
        val intent = Intent()
        // The target class is resolved against the global context, but the launch itself goes
        // through the given activity.
        intent.setClass(Globals.context, SaleOrderActivity::class.java)
        intent.action = "Open"
        // SaleOrderActivity receives the document kind and the row id through these extras.
        intent.putExtra("DocType", "Order")
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }

    /**
     * Keeps the sent order as a basis document until the accounting system sends it back: a
     * DocReasons67 row under the order's internal id ([fullId]) of kind Orders (TableID and DocType
     * 14), owing its whole sum, with its goods lines in DocReasonTables. Nothing is kept in a
     * database without DocReasons67 (protocol older than 5.5.67).
     */
    fun saveDocReason67() {
        val db = drarilixContext.db
        if (!DocReason.isTable67(db)) return
        // Computed once before the transaction starts and reused for both Sum and Debt.
        val sum = getDocSum()
        db.beginTransaction()
        try {
            val cv = ContentValues()
            cv.put("ID", fullId)
            cv.put("DESCR", descrPhotoOwner)
            cv.put("Date", Formatter.DateTimeToServerString(date))
            cv.put("Number", formatDocNumber(true))
            cv.put("TableID", headerTable.Id)
            cv.put("Firm", firm.Id)
            cv.put("Client", client.Id)
            cv.put("Contract", contract.Id)
            cv.put("Storage", storage.Id)
            cv.put("PriceType", priceType.Id)
            cv.put("Sum", sum)
            cv.put("Debt", sum)
            cv.put("Comment", comment)
            cv.put("Discount", discount.Id)
            cv.put("DocType", headerTable.Id)
            cv.put("PaymentType", paymentType.id)
            cv.put("BankCard", bankCard)
            cv.put("UniqueId", uniqueId.toString())
            // replace instead of insert, so saving the same fullId again overwrites the existing
            // header row rather than failing on the key.
            db.replace("DocReasons67", null, cv)
            // Old lines are removed first because the lines below use insertOrThrow; without this
            // delete, a second save would duplicate every line.
            db.execSQL("DELETE FROM DocReasonTables WHERE Doc=?", arrayOf<Any>(fullId))
            // Index counts only the rows kept by the filter, so rows with counts 3, 0 and 2 are
            // stored with indexes 0 and 1.
            var index = 0
            for (row in table.values.filter { it.count > 0 }) {
                val rv = ContentValues()
                rv.put("[Index]", index++)
                rv.put("Doc", fullId)
                rv.put("Good", row.good.Id)
                // A line without its own storage or price type inherits the header's; a line
                // without a discount is stored with an empty string.
                rv.put("Storage", row.storage?.Id ?: storage.Id)
                rv.put("Count", row.count)
                rv.put("Unit", row.unit.Id)
                rv.put("PriceType", row.priceType?.Id ?: priceType.Id)
                rv.put("Coef", row.unit.coef)
                rv.put("Sum", row.sum)
                rv.put("Discount", row.discount?.Id ?: "")
                rv.put("DiscountSum", row.discountSum)
                // Marking codes are joined with the ASCII unit separator into one column; a null
                // series is stored as an empty string.
                rv.put("MarkingCodes", row.series?.joinToString("\u001f") ?: "")
                // A failing insert throws past setTransactionSuccessful, so endTransaction rolls
                // back the header row, the delete and any inserted lines together.
                db.insertOrThrow("DocReasonTables", null, rv)
            }
            // Only reached when every write succeeded; endTransaction then commits.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {

        fun New(drarilixContext: DrariLixContext): OrderDocument {
            val clientEmpty = Client.getEmpty(drarilixContext)
            // The new contract is tied to the default firm so the blank order starts with a firm
            // and contract that agree.
            val firmDefault = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            val contract = Contract(drarilixContext.dbParams, drarilixContext.db).apply {
                firmId = firmDefault.Id
            }
            // Starting values: number 1, no create coordinates, delivery set to the epoch via
            // Date(0), passable true, an empty payment type and a fresh random UUID.
            return OrderDocumentParcelable(
                drarilixContext,
                Date(),
                1,
                "",
                "",
                "",
                false,
                BackgroundSend.None,
                false,
                "",
                Date(),
                HashSet(),
                "",
                "",
                "",
                "",
                0,
                null,
                null,
                null,
                firmDefault,
                clientEmpty,
                contract,
                PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db),
                Discount.getDefault(drarilixContext.dbParams, drarilixContext.db),
                false,
                true,
                Date(0),
                "",
                "",
                Storage.getDefault(drarilixContext.dbParams, drarilixContext.db),
                "",
                PaymentTypeEmpty(),
                "",
                UUID.randomUUID(),
                HashMap()
            ).apply { New() }
        }

        /**
         * Load reuses New, so the object first gets the defaults and New() initialisation, and
         * only afterwards does Load(id) run on it.
         */
        fun Load(drarilixContext: DrariLixContext, id: Int): OrderDocument = New(drarilixContext).apply { Load(id) }
    }

}
