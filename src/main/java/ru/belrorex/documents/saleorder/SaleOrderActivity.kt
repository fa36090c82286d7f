package ru.belrorex.documents.saleorder

import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentContainerView
import ru.drarilix.print.PrintableDocumentCheck
import ru.belrorex.documents.DocumentPrint55
import ru.pelsatro.documents.DocumentPrint
import ru.pelsatro.documents.saleorder.SaleOrderController54
import ru.pelsatro.documents.saleorder.SaleOrderState54

/**
 * Sales order and sale screen of 5.5 (menu, journal, task reports and the archive of basis
 * documents start it): action "New", "Open" (extra "ID") or "Import" (extra "Doc"), extra
 * "DocType" "Order" or "Sale", optional "Client" and "Good". It is the 5.4 screen driven by
 * [SaleOrderController55], so its documents and states are the 5.5 ones; its goods tab is the
 * 5.5 goods page ([SaleOrderGoods]), where rows are edited.
 */
open class SaleOrderActivity : ru.pelsatro.documents.saleorder.SaleOrderActivity() {

    /** The state shown by the screen, known once the content is composed. */
    private var stateHolder: MutableState<SaleOrderState54>? = null

    @Suppress("UNCHECKED_CAST")
    override fun createController(): SaleOrderController54<SaleOrderState54> =
        SaleOrderController55(contextDrariLix) as SaleOrderController54<SaleOrderState54>

    val controller55: SaleOrderController55
        get() = controller as SaleOrderController55

    /** The current state; setting it shows the new state. */
    var state55: SaleOrderState55
        get() = stateHolder!!.value as SaleOrderState55
        set(value) {
            stateHolder!!.value = value
        }

    override fun printable(doc: ru.pelsatro.documents.saleorder.SaleOrderDocument): PrintableDocumentCheck =
        SaleOrderDocumentPrintable55(contextDrariLix, doc as SaleOrderDocument, ::onCheckNumber, ::onRecipient, ::onPrintComplete)

    override fun documentPrint(): DocumentPrint = DocumentPrint55(this, contextDrariLix, state.doc)

    override val exchangeScreen: Class<*>
        get() = ru.belrorex.communication.DataExchangeActivity::class.java

    @Composable
    override fun Content(state: MutableState<SaleOrderState54>) {
        stateHolder = state
        super.Content(state)
    }

    @Composable
    override fun GoodsTab(modifier: Modifier, state: MutableState<SaleOrderState54>) {
        val containerId = rememberSaveable { View.generateViewId() }
        AndroidView({ FragmentContainerView(it).apply { id = containerId } }, modifier.fillMaxSize())
        DisposableEffect(containerId) {
            // A new page each time, also in place of one the fragment manager restored without its view.
            val page = SaleOrderGoods()
            supportFragmentManager.beginTransaction().replace(containerId, page).commitNowAllowingStateLoss()
            onDispose {
                if (!isDestroyed) supportFragmentManager.beginTransaction().remove(page).commitNowAllowingStateLoss()
            }
        }
    }
}
