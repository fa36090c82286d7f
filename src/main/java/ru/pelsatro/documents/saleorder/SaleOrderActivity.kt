package ru.pelsatro.documents.saleorder

import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.Fragment
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocumentActivityHelper

/**
 * Sales order and sale screen of 5.4, started from the main menu, the journal and the archive of
 * basis documents. The intent action is "New", "Open" (extra "ID") or "Import" (extra "Doc"), and
 * the extra "DocType" ("Order" or "Sale") chooses the document; optional extras "Client" and
 * "Good" preset the client and the good to highlight. The screen itself is the Compose one; its
 * View pages ([SaleOrderGoods]) reach the database, the state and the goods list view mode here.
 */
open class SaleOrderActivity : SaleOrderActivityCompose() {

    @JvmField
    val dbParams: DatabaseParams = contextDrariLix.dbParams

    @JvmField
    val db: SQLiteDatabase = contextDrariLix.db

    /** The view mode of the goods list of the View pages. */
    @JvmField
    var listViewMode: GoodsTableAdapter.ListViewMode = getListViewModes()[0]

    /** The state shown by the screen, known once the content is composed. */
    private var stateHolder: MutableState<SaleOrderState54>? = null

    /** The current state; setting it shows the new state. */
    var state: SaleOrderState54
        get() = stateHolder!!.value
        set(value) {
            stateHolder!!.value = value
        }

    @Composable
    override fun Content(state: MutableState<SaleOrderState54>) {
        stateHolder = state
        super.Content(state)
    }

    /** The page is the one the user sees (barcodes and menus go to it only). */
    fun isCurrentFragment(fragment: Fragment): Boolean = fragment.isResumed && fragment.isVisible

    /** Lets the user choose the view mode or the sort order of the goods list. */
    fun selectViewMode(controller: DocumentActivityHelper.ListViewModeController) {
        val modes = controller.getListViewModes()
        val orders = DocumentActivityHelper.SortOrder.entries
        val titles = modes.map {
            getString(
                when (it) {
                    is GoodsTableAdapter.ListViewMode.List -> R.string.viewModeList
                    is GoodsTableAdapter.ListViewMode.ListIcon -> R.string.viewModeListIcon
                    is GoodsTableAdapter.ListViewMode.Thumbs -> R.string.viewModeThumb
                    is GoodsTableAdapter.ListViewMode.Gallery -> R.string.viewModeGallery
                }
            )
        } + orders.map { getString(it.resId) }
        val current = modes.indexOfFirst { it.javaClass == controller.getListViewMode().javaClass }
        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.viewMode)
        builder.setSingleChoiceItems(titles.toTypedArray<CharSequence>(), current) { dialog, which ->
            dialog.dismiss()
            if (which < modes.size) controller.setListViewModeSaving(modes[which])
            else controller.setSortOrderSaving(orders[which - modes.size])
        }
        builder.show()
    }
}
