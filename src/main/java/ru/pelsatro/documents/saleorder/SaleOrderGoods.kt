package ru.pelsatro.documents.saleorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeActivity
import ru.drarilix.multiversion.barcode.BarcodeListener
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.Warning
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.GoodGroupWidget
import ru.pelsatro.documents.DocumentActivityHelper

/**
 * The goods page of the sales order screen as a View fragment (layout order_goods_54): the goods
 * of the group chosen in the group widget, shown in the screen's view mode, with the barcode
 * scanner. A version supplies the table adapter, the barcode handling and the result of the line
 * editor (request code 1); a camera scan goes on after the edited row is taken.
 */
abstract class SaleOrderGoods : SaleOrderFragment() {

    /** The screen of the page, from attaching it on. */
    @JvmField
    protected var activity: SaleOrderActivity? = null

    protected lateinit var viewRoot: View

    /** A camera scan opened the line editor: the scanner starts again after the row changes. */
    @JvmField
    protected var startExternalBarcodeAppAfterRowChange = false

    /** The view mode and sort order of the goods list, as the view mode dialog changes them. */
    @JvmField
    protected val listViewModeController: DocumentActivityHelper.ListViewModeController =
        object : DocumentActivityHelper.ListViewModeController {
            override fun getListViewModes(): Array<GoodsTableAdapter.ListViewMode> = activity!!.getListViewModes()

            override fun getListViewMode(): GoodsTableAdapter.ListViewMode = activity!!.listViewMode

            override fun getSortOrder(): DocumentActivityHelper.SortOrder = activity!!.state.sortOrder

            override fun setSortOrderSaving(sortOrder: DocumentActivityHelper.SortOrder) {
                activity!!.state = activity!!.state.copy(sortOrder = sortOrder)
                updateGoods()
            }

            override fun setListViewMode(listViewMode: GoodsTableAdapter.ListViewMode) {
                activity!!.listViewMode = listViewMode
                activity!!.state = activity!!.state.copy(listViewMode = listViewMode)
                updateGoods()
            }

            override fun setListViewModeSaving(listViewMode: GoodsTableAdapter.ListViewMode) {
                // The list keeps its place across the change of its layout.
                val goodsView = viewRoot.findViewById<RecyclerView>(R.id.GoodsView)
                val position = goodsView.layoutManager?.onSaveInstanceState()
                setListViewMode(listViewMode)
                goodsView.layoutManager?.onRestoreInstanceState(position)
            }
        }

    /** Barcodes of the scanners (keyboard, Bluetooth, camera) while the page is resumed. */
    private val listenerBarcode = BarcodeListener { goToBarcode(it) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as SaleOrderActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
        viewRoot = inflater.inflate(R.layout.order_goods_54, container, false)
        viewRoot.findViewById<GoodGroupWidget>(R.id.widgetFilter).setOnSelectedListener { updateGoods() }
        viewRoot.findViewById<HiddenScannerWidget>(R.id.layoutBarcode).setBarcodeListener(listenerBarcode)
        updateGoods()
        setSearchParams()
        return viewRoot
    }

    override fun onResume() {
        super.onResume()
        ExternalBarcodeSource.attachBarcodeListener(listenerBarcode)
    }

    override fun onPause() {
        ExternalBarcodeSource.detachBarcodeListener(listenerBarcode)
        super.onPause()
    }

    /** Shows the goods of the filter group again, in the current view mode. */
    protected open fun updateGoods() {
        val goodsView = viewRoot.findViewById<RecyclerView>(R.id.GoodsView)
        goodsView.layoutManager = when (activity!!.listViewMode) {
            is GoodsTableAdapter.ListViewMode.Thumbs -> GridLayoutManager(requireContext(), 3)
            is GoodsTableAdapter.ListViewMode.Gallery -> GridLayoutManager(requireContext(), 2)
            else -> LinearLayoutManager(requireContext())
        }
        goodsView.adapter = createTableAdapter(viewRoot.findViewById<GoodGroupWidget>(R.id.widgetFilter).get() ?: FilterGoodGroup(null, null))
        // The filter bar is shown while the special offers or the low labels filter is on.
        viewRoot.findViewById<View>(R.id.layoutFilterBar).visibility =
            if (isFilterSpecial() == true || isFilterLowLabels() == true) View.VISIBLE else View.GONE
    }

    /** The adapter of the goods list for the good group [filter]. */
    protected abstract fun createTableAdapter(filter: FilterGoodGroup): GoodsTableAdapter

    /** Parameters of the goods search suggestions; none by default. */
    protected open fun setSearchParams() {}

    /** Only the special offers are listed; null when the filter is not offered. */
    protected open fun isFilterSpecial(): Boolean? = activity!!.state.filter.filterSpecial

    /** Only the goods short of marks are listed; null when the filter is not offered. */
    protected open fun isFilterLowLabels(): Boolean? = activity!!.state.filter.filterLowLabels

    /** A barcode read by the scanner while the page is shown. */
    protected abstract fun goToBarcode(barcodeBCD: Barcode)

    /** Checks of the page before the document is saved: a problem is thrown or added to [warnings]. */
    @Throws(Exception::class)
    open fun trySaveDoc(warnings: MutableList<Warning>) {
    }

    /** The result of the line editor for the row being edited. */
    open fun onRequestCodeRowChanged(data: Intent) {}

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuBarcode) {
            ExternalBarcodeSource.startCameraBarcodeScanner(requireContext(), BarcodeActivity.typesBarcodeFindGood)
            return true
        }
        @Suppress("DEPRECATION")
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            onRequestCodeRowChanged(data)
            if (startExternalBarcodeAppAfterRowChange) {
                startExternalBarcodeAppAfterRowChange = false
                ExternalBarcodeSource.startCameraBarcodeScanner(requireContext(), BarcodeActivity.typesBarcodeFindGood)
            }
        }
    }
}
