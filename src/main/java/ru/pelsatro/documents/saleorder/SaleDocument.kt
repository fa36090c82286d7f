/*
 * Ties the shared sale/order document logic to the invoice tables. Every constructor value goes
 * unchanged to SaleOrderDocument. This class adds only what differs from an order: the header and
 * line tables taken from the current database metadata, its document info, the minimum-sum name,
 * the parcelable class used for copies and new documents, and the "Sale" type its screen opens
 * with.
 */
package ru.pelsatro.documents.saleorder

import android.app.Activity
import java.util.Date
import ru.drarilix.common.PaymentType
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow
import ru.pelsatro.documents.DocInfoFactory

/**
 * Продажа (реализация) (tables Invoices/InvoiceTables).
 */
open class SaleDocument(
    drarilixContext: DrariLixContext, date: Date, number: Int, numberSecondValue: String?, extId: String?,
    comment: String, sent: Boolean, backgroundSend: BackgroundSend, printed: Boolean, printedCheck: String,
    createDate: Date, categories: HashSet<String>, requisites: String, sentMessage: String, taskId: String,
    receivedNumber: String, workTimeCounter: Int, createDateTime: Date?, createLatitude: Double?,
    createLongitude: Double?, firm: Firm, client: Client, contract: Contract, priceType: PriceType,
    discount: Discount, selfDeliver: Boolean, passable: Boolean, delivery: Date, clientAnketaForm: String?,
    formAnswer: String?, storage: Storage, paymentType: PaymentType, bankCard: String, table: Map<String, GoodRow>
) : SaleOrderDocument(
    drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck,
    createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
    createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery,
    clientAnketaForm, formAnswer, storage, paymentType, bankCard, table
) {

    /**
     * Read once per instance, during construction. If there is no current database, no metadata or
     * no Invoices table, the constructor throws a NullPointerException.
     */
    override val headerTable: Metadata.Table = Globals.CurrentDatabase!!.metadata!!.Tables["Invoices"]!!

    /**
     * Unlike the header, a missing InvoiceTables entry does not fail here but gives null.
     */
    override val tableTable: Metadata.Table? = Globals.CurrentDatabase!!.metadata!!.Tables["InvoiceTables"]

    /**
     * Built on first use and then kept. A null result from the factory throws at that first use,
     * not at construction.
     */
    override val docInfo: DocInfo by lazy { DocInfoFactory().fromClass(drarilixContext.dbParams, SaleDocument::class.java)!! }

    override val nameMinSum = "МинСуммаРеализации"

    /**
     * Builds the copy through copyAs with the SaleDocumentParcelable constructor, so the caller
     * gets a new object. The screen state depends on getting a different document to notice the
     * change, and callers save that copy rather than the original.
     */
    override fun copy(modifier: (SaleOrderDocument) -> Unit): SaleOrderDocument = copyAs(::SaleDocumentParcelable, modifier)

    override fun startActivity(activity: Activity, id: Int) {
        super.startActivity(activity, id)
        // The base step runs first. Then the sale/order screen starts with "Sale", the DocType
        // value that makes it work with a sale. Its line editor also checks for this type, sending
        // table id 13 for a sale instead of 15.
        startSaleOrderActivity(activity, id, "Sale")
    }

    /**
     * Load goes through New, so a loaded sale has the same type as a new one, with the stored
     * fields read into it afterwards by Load(id).
     */
    companion object {

        /** A new document: see [SaleOrderDocument.newDocument]. */
        fun New(drarilixContext: DrariLixContext): SaleDocument = newDocument(drarilixContext, ::SaleDocumentParcelable)

        /** The stored document with this id (a negative id reads the backup) over a new one. */
        fun Load(drarilixContext: DrariLixContext, id: Int): SaleDocument = New(drarilixContext).apply { Load(id) }
    }
}
