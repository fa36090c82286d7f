package ru.belrorex.documents.saleorder

import android.content.Intent
import android.os.Parcelable
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.DocReason
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.resources.R
import ru.pelsatro.documents.saleorder.DialogsVisible
import ru.pelsatro.documents.saleorder.GoodsFilter
import ru.pelsatro.documents.saleorder.SaleOrderController54
import ru.pelsatro.documents.saleorder.SaleOrderState54

/**
 * Logic of the 5.5 sales order / sale screen: the 5.4 logic over the 5.5 documents and state, plus
 * the row operations of the 5.5 goods page (row edit, storage per row, barcodes, client prices).
 */
open class SaleOrderController55(contextDrariLix: DrariLixContext) :
    SaleOrderController54<SaleOrderState55>(contextDrariLix) {

    /** Result of [createRowForBarcode]: the row to fill, the new state and a message to show (or null). */
    class RowForBarcode(val row: GoodRow, val stateNew: SaleOrderState55, val msg: String?)

    /**
     * As in 5.4 ("DocType" Sale/Order; actions New with an optional "Task", Open with "ID", Import
     * with "Doc"), with the 5.5 documents. "DocType" "DocReason" shows the basis document
     * "DocReasonId" of the archive as a sale that cannot be changed.
     */
    override fun createDoc(
        contextDrariLix: DrariLixContext,
        listViewMode: GoodsTableAdapter.ListViewMode,
        intent: Intent
    ): Result<SaleOrderState55> {
        return try {
            val docType = intent.getStringExtra("DocType")
            val isSale = docType == "Sale"
            val doc: SaleOrderDocument = when {
                docType == "DocReason" -> docFromReason(contextDrariLix, intent.getStringExtra("DocReasonId") ?: "")
                intent.action == "Open" -> {
                    val id = intent.getIntExtra("ID", 0)
                    if (isSale) SaleDocument.Load(contextDrariLix, id) else OrderDocument.Load(contextDrariLix, id)
                }
                intent.action == "Import" -> intent.getParcelableExtra<Parcelable>("Doc") as SaleOrderDocument
                else -> (if (isSale) SaleDocument.New(contextDrariLix) else OrderDocument.New(contextDrariLix)).also { doc ->
                    intent.getStringExtra("Task")?.let { doc.taskId = it }
                }
            }
            Result.success(newState(doc, listViewMode))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The basis document as an unsaved sale: its header and its lines of goods known here. It is
     * marked sent, so the screen does not let it be changed, saved or sent.
     */
    protected open fun docFromReason(contextDrariLix: DrariLixContext, idDocReason: String): SaleOrderDocument {
        val docReason = DocReason.load(contextDrariLix.dbParams, contextDrariLix.db, idDocReason)
            ?: throw MessageException(contextDrariLix.context.getString(R.string.msgDocumentEmpty))
        val doc = SaleDocument.New(contextDrariLix)
        doc.firm = Firm.load(contextDrariLix, docReason.firmId)
        doc.client = Client.load(contextDrariLix, docReason.clientId)
        doc.contract = Contract.load(contextDrariLix, docReason.clientId, docReason.contractId, docReason.firmId)
        doc.comment = docReason.comment
        doc.priceType = PriceType.load(contextDrariLix, docReason.priceTypeId)
        doc.discount = Discount.load(contextDrariLix, docReason.discountId)
        doc.storage = Storage.load(contextDrariLix, docReason.storageId)
        val table = LinkedHashMap<String, GoodRow>()
        for ((index, reasonGood) in docReason.goods.withIndex()) {
            val goodId = reasonGood.goodId ?: continue
            val row = GoodRow(contextDrariLix.dbParams, contextDrariLix.db, index)
            row.good = Good.load(contextDrariLix, goodId)
            row.count = reasonGood.count
            row.unit = GoodUnit.load(contextDrariLix, goodId, reasonGood.unitId ?: "")
            row.price = if (reasonGood.count != 0.0) reasonGood.sum / reasonGood.count else 0.0
            row.priceType = PriceType.load(contextDrariLix, reasonGood.priceTypeId ?: "")
            row.storage = Storage.load(contextDrariLix, reasonGood.storageId ?: "")
            row.discount = Discount.load(contextDrariLix, reasonGood.discountId ?: "")
            table[if (table.containsKey(goodId)) "$goodId#$index" else goodId] = row
        }
        doc.table = table
        doc.sent = true
        return doc
    }

    override fun newState(
        doc: ru.pelsatro.documents.saleorder.SaleOrderDocument,
        listViewMode: GoodsTableAdapter.ListViewMode
    ): SaleOrderState55 = SaleOrderState55Parcelable(
        doc = doc as SaleOrderDocument,
        error = null,
        dialogsVisible = DialogsVisible(false, false, false, null, false, null),
        filter = GoodsFilter(false, null, false, false, false, null, null,
            FilterGoodGroup(null, null), arrayOf(), mapOf(), Pair(null, null)),
        storageLastEdit = null,
        listViewMode = listViewMode,
        goodsChanged = SaleOrderState54.GoodsChangeTypeAll(),
        idGoodToHighlight = null,
        isAnketaChanged = false,
        positionEdit = -1,
        isModified = false,
        idxCurrentTab = 0
    )

    /** Remembers the position of the row being edited (-1: none). */
    open fun setEditPosition(state: SaleOrderState55, position: Int): SaleOrderState55 =
        state.copy(positionEdit = position) as SaleOrderState55

    /** Remembers the storage of the last edited row; later new rows start with it. */
    open fun setStorageLastEdit(state: SaleOrderState55, storage: Storage?): SaleOrderState55 =
        state.copy(storageLastEdit = storage) as SaleOrderState55

    /**
     * The row for a good found by a barcode: the document's row of that good, or a new row with the
     * found unit, the document's price type and price, the last edited discount and the storage
     * of the barcode (else the last edited one). The found quantity is added to the row's count.
     */
    open fun createRowForBarcode(state: SaleOrderState55, barcode: BarcodeUtils.BarcodeSearchResult): RowForBarcode {
        val doc = state.doc
        val msg = if (doc.client.isVoid()) contextDrariLix.context.getString(R.string.msgClientEmpty) else null
        val existing = doc.table[barcode.good.Id]
        val row = existing ?: GoodRow(contextDrariLix.dbParams, contextDrariLix.db, doc.table.size + 1).apply {
            good = barcode.good
            unit = barcode.unit
            priceType = doc.priceType
            price = MoneyUtils.roundMoney(barcode.good.getBasePrice(doc.priceType.Id) * barcode.unit.coef)
            applyDiscount(getDiscountLastEdit(state))
            storage = barcode.storageId?.takeIf { it.isNotEmpty() }
                ?.let { Storage.load(contextDrariLix.dbParams, contextDrariLix.db, it) }
                ?: getStorageLastEdit(state)
        }
        row.count = (row.count ?: 0.0) + barcode.count
        val stateNew = state.copy(
            storageLastEdit = row.storage,
            highlightedGood = barcode.good.Id
        ) as SaleOrderState55
        return RowForBarcode(row, stateNew, msg)
    }
}
