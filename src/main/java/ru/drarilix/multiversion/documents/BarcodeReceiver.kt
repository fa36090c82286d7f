package ru.drarilix.multiversion.documents

import androidx.recyclerview.widget.RecyclerView
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup

/**
 * What a document screen gives to the barcode handling: the row for a found good, the goods list
 * and its filters.
 */
interface BarcodeReceiver {
    /** The row of the document for the good found by the barcode (an existing or a new one). */
    fun createRow(barcode: BarcodeUtils.BarcodeSearchResult): GoodRow

    fun getFilterShowOrder(): FilterGoodGroup

    fun getFilter(): FilterGoodGroup

    fun setFilter(filter: FilterGoodGroup)

    fun getGoodsView(): RecyclerView

    fun startExternalBarcodeAppAfterRowChange(value: Boolean)

    fun disableFilter()
}
