package ru.pelsatro.documents.saleorder

import android.app.Activity
import android.content.Intent
import java.util.Date
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeEmpty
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
import ru.drarilix.multiversion.preferences.UserSettings
import ru.pelsatro.documents.DocInfoFactory

/**
 * Заказ покупателя (tables Orders/OrderTables).
 */
open class OrderDocument(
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
    override var firm: Firm,
    override var client: Client,
    override var contract: Contract,
    override var priceType: PriceType,
    override var discount: Discount,
    override var selfDeliver: Boolean,
    override var passable: Boolean,
    override var delivery: Date,
    override var clientAnketaForm: String?,
    override var formAnswer: String?,
    override var storage: Storage,
    override var paymentType: PaymentType,
    override var bankCard: String,
    override var table: Map<String, GoodRow>
) : SaleOrderDocument(
    drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck,
    createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
    createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery,
    clientAnketaForm, formAnswer, storage, paymentType, bankCard, table
) {

    override val headerTable: Metadata.Table = Globals.CurrentDatabase!!.metadata!!.Tables["Orders"]!!

    override val tableTable: Metadata.Table? = Globals.CurrentDatabase!!.metadata!!.Tables["OrderTables"]

    override val docInfo: DocInfo by lazy { DocInfoFactory().fromClass(drarilixContext.dbParams, OrderDocument::class.java)!! }

    override val nameMinSum = "МинСуммаЗаказа"

    override fun copy(modifier: (SaleOrderDocument) -> Unit): SaleOrderDocument {
        val doc = OrderDocumentParcelable(
            drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck,
            createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
            createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery,
            clientAnketaForm, formAnswer, storage, paymentType, bankCard, table
        )
        doc.idDocReason = idDocReason
        doc.uniqueId = uniqueId
        modifier(doc)
        return doc
    }

    override fun startActivity(activity: Activity, id: Int) {
        super.startActivity(activity, id)
        val intent = Intent()
        intent.setClass(Globals.context, SaleOrderActivity::class.java)
        intent.action = "Open"
        intent.putExtra("DocType", "Order")
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }

    companion object {

        /**
         * A new document for the default client (else the empty one), the default firm, price
         * type, discount and storage, with a contract bound to the firm and client.
         */
        fun New(drarilixContext: DrariLixContext): OrderDocument {
            val defClient = UserSettings.getDefaultClient(drarilixContext.db)
            val client = if (defClient != null) Client.load(drarilixContext, defClient) else Client.getEmpty(drarilixContext)
            val firm = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            val contract = Contract(drarilixContext.dbParams, drarilixContext.db)
            contract.firmId = firm.Id
            contract.clientId = client.Id
            val doc = OrderDocumentParcelable(
                drarilixContext, Date(), 1, "", "", "", false, BackgroundSend.None, false, "", Date(), HashSet(),
                "", "", "", "", 0, null, null, null,
                firm, client, contract,
                PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db),
                Discount.getDefault(drarilixContext.dbParams, drarilixContext.db),
                false, true, Date(), "", "",
                Storage.getDefault(drarilixContext.dbParams, drarilixContext.db),
                PaymentTypeEmpty(), "", LinkedHashMap()
            )
            doc.New()
            return doc
        }

        /** The stored document with this id (a negative id reads the backup) over a new one. */
        fun Load(drarilixContext: DrariLixContext, id: Int): OrderDocument {
            val doc = New(drarilixContext)
            doc.Load(id)
            return doc
        }
    }
}
