package ru.belrorex.documents.saleorder

import java.util.Date
import java.util.UUID
import ru.drarilix.common.PaymentType
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow

/**
 * The 5.5 order or sale: the 5.4 document, built also with the basis document it was made from and
 * its unique id.
 */
abstract class SaleOrderDocument(
    drarilixContext: DrariLixContext, date: Date, number: Int, numberSecondValue: String?, extId: String?,
    comment: String, sent: Boolean, backgroundSend: BackgroundSend, printed: Boolean, printedCheck: String,
    createDate: Date, categories: HashSet<String>, requisites: String, sentMessage: String, taskId: String,
    receivedNumber: String, workTimeCounter: Int, createDateTime: Date?, createLatitude: Double?,
    createLongitude: Double?, firm: Firm, client: Client, contract: Contract, priceType: PriceType,
    discount: Discount, selfDeliver: Boolean, passable: Boolean, delivery: Date, clientAnketaForm: String?,
    formAnswer: String?, storage: Storage,
    override var idDocReason: String,
    paymentType: PaymentType, bankCard: String,
    override var uniqueId: UUID,
    table: Map<String, GoodRow>
) : ru.pelsatro.documents.saleorder.SaleOrderDocument(
    drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck,
    createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
    createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery,
    clientAnketaForm, formAnswer, storage, paymentType, bankCard, table
)
