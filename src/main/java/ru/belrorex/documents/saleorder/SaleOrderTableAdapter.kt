package ru.belrorex.documents.saleorder

import android.view.View
import androidx.annotation.LayoutRes
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.pelsatro.documents.saleorder.GoodsFilter
import ru.belrorex.documents.GoodRowAdapter

/**
 * Goods list of the 5.5 sales order / sale: the goods chosen by the filter
 * ([SaleOrderGoodsLazyAdapter55]), each shown as the document's row of that good or, for goods not
 * yet in the document, a new row with its price, rests and sales help ([GoodRowAdapter]).
 *
 * @param docSupplier         the current document (it is replaced on every change of the state)
 * @param itemsFilterSupplier storage, firm and goods filter the list is read with
 */
class SaleOrderTableAdapter(
    contextDrariLix: DrariLixContext,
    @LayoutRes idresLayout: Int,
    private val docSupplier: () -> SaleOrderDocument,
    private val storageInTable: Boolean,
    private val idDefaultPriceType: String,
    private val idPriceTypeMR: String,
    private val showMRPrice: Boolean,
    private val itemsFilterSupplier: () -> ItemsFilter,
    onLongClick: View.OnLongClickListener?
) : GoodsTableAdapter(contextDrariLix, idresLayout, docSupplier().headerTable.Id, onLongClick) {

    /** What the list is read with: the storage and firm of the rests ("" for all) and the goods filter. */
    data class ItemsFilter(val storageId: String, val firmId: String, val filter: GoodsFilter)

    private var goodsList: SaleOrderGoodsLazyAdapter55? = null
    private var rowAdapter: GoodRowAdapter? = null

    override fun initCursor() {
        close()
        val itemsFilter = itemsFilterSupplier()
        goodsList = SaleOrderGoodsLazyAdapter55(
            contextDrariLix, docSupplier(), itemsFilter.filter, itemsFilter.storageId, itemsFilter.firmId,
            storageInTable, idDefaultPriceType, idPriceTypeMR, showMRPrice
        )
        rowAdapter = GoodRowAdapter(
            contextDrariLix, docSupplier, storageInTable, idDefaultPriceType, idPriceTypeMR, showMRPrice,
            itemsFilter
        )
    }

    override fun getItemCount(): Int {
        if (goodsList == null) initCursor()
        return goodsList?.count ?: 0
    }

    override fun getItem(position: Int): GoodRow? {
        if (goodsList == null) initCursor()
        val list = goodsList ?: return null
        if (position < 0 || position >= list.count) return null
        val good = list.getRow(position).good
        return docSupplier().table[good.Id] ?: rowAdapter?.getItem(good)
    }

    override fun getCellText(cellInfo: CellInfo, row: GoodRow): String =
        rowAdapter?.getCellText(cellInfo, row) ?: ""

    override fun close() {
        super.close()
        goodsList?.close()
        goodsList = null
        rowAdapter?.close()
        rowAdapter = null
    }
}
