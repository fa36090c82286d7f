package ru.belrorex.documents.saleorder

import android.app.Activity
import android.content.Intent

import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

import ru.drarilix.common.MessageException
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
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.belrorex.documents.DocInfoFactory

open class OrderDocument protected constructor(
    override val drarilixContext: DrariLixContext, override var Date: Date, override var Number: Int, override var numberSecondValue: String?,
    override var ExtId: String?, override var Comment: String, override var Sent: Boolean, override var backgroundSend: BackgroundSend,
    override var Printed: Boolean, override var PrintedCheck: String, override var createDate: Date, override val Categories: HashSet<String>,
    override var Requisites: String, override var sentMessage: String, override var TaskId: String, override var ReceivedNumber: String,
    override var workTimeCounter: Int, override var CreateDateTime: Date?, override var CreateLatitude: Double?, override var CreateLongitude: Double?,
    override var Firm: Firm, override var Client: Client, override var Contract: Contract, override var PriceType: PriceType, override var Discount: Discount,
    override var SelfDeliver: Boolean, override var Passable: Boolean, override var Delivery: Date, override var ClientAnketaForm: String?,
    override var FormAnswer: String?, override var storage: Storage, override var idDocReason: String, override var paymentType: PaymentType,
    override var bankCard: String, override var uniqueId: UUID, override var Table: MutableMap<String, GoodRow>
) : SaleOrderDocument(
    drarilixContext, Date, Number, numberSecondValue, ExtId, Comment, Sent, backgroundSend, Printed, PrintedCheck, createDate, Categories, Requisites, sentMessage, TaskId,
    ReceivedNumber, workTimeCounter, CreateDateTime, CreateLatitude, CreateLongitude,
    Firm, Client, Contract, PriceType, Discount, SelfDeliver, Passable, Delivery, ClientAnketaForm,
    FormAnswer, storage, idDocReason, paymentType, bankCard, uniqueId, Table
) {
    // The header table must exist in the current database metadata; the !! chain throws at
    // construction when no database is open or "Orders" is absent.
    override val HeaderTable: Metadata.Table = Globals.CurrentDatabase!!.metadata!!.Tables["Orders"]!!
    // Unlike the header table, a missing "OrderTables" entry leaves this null instead of failing
    // construction.
    override val TableTable: Metadata.Table? = Globals.CurrentDatabase!!.metadata!!.Tables["OrderTables"]

    // Resolved lazily from the runtime class, so a subclass such as OrderDocumentParcelable gets
    // the info for its own class; the !! throws on first access if the factory finds none.
    override val docInfo: DocInfo by lazy { DocInfoFactory().fromClass(drarilixContext.dbParams, this::class.java)!! }

    override val nameMinSum = "МинСуммаЗаказа"

    // Builds a new OrderDocumentParcelable from the current field values and then applies the
    // modifier to it, so the modifier's changes land on the new object.
    override fun copy(modifier: ru.pelsatro.documents.saleorder.SaleOrderDocument.() -> Unit): ru.pelsatro.documents.saleorder.SaleOrderDocument =
        OrderDocumentParcelable(drarilixContext, Date, Number, numberSecondValue, ExtId, Comment, Sent, backgroundSend, Printed, PrintedCheck, createDate, Categories, Requisites, sentMessage, TaskId, ReceivedNumber, workTimeCounter, CreateDateTime, CreateLatitude, CreateLongitude, Firm, Client, Contract, PriceType, Discount, SelfDeliver, Passable, Delivery, ClientAnketaForm, FormAnswer, storage, idDocReason, paymentType, bankCard, uniqueId, Table).apply(modifier)

    @Throws(MessageException::class)
    override fun startActivity(activity: Activity, id: Int) {
        // The base class runs first; if it throws MessageException, no activity is opened.
        super.startActivity(activity, id)
        val intent = Intent()
        intent.setClass(Globals.context, SaleOrderActivity::class.java)
        intent.action = "Open"
        // SaleOrderActivity reads "DocType" and "ID" from the intent to open this order by its id.
        intent.putExtra("DocType", "Order")
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }

    companion object {

        /**
         * Creates an unsaved order with the empty client, the default firm, price type, discount
         * and storage, a contract bound to the default firm, number 1, and a fresh random UUID.
         */
        fun New(drarilixContext: DrariLixContext): OrderDocument {
            val clientEmpty = Client.getEmpty(drarilixContext)
            val firmDefault = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            val contract = Contract(drarilixContext.dbParams, drarilixContext.db).apply {
                // Ties the blank contract to the same firm the document starts with.
                firmId = firmDefault.Id
            }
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
         * Builds a default document and then loads the stored order over it, so any field Load
         * does not set keeps its New value.
         */
        fun Load(drarilixContext: DrariLixContext, id: Int): OrderDocument = New(drarilixContext).apply { Load(id) }
    }

}
