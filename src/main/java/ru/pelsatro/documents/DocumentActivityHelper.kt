package ru.pelsatro.documents

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.BuyerCheckRecipientType
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.multiversion.DrariLixEditionEnum
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeListener
import ru.drarilix.multiversion.barcode.BarcodeSource
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocUtil
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.documents.GoodsTableAdapter.ListViewMode
import ru.drarilix.multiversion.documents.Warning
import ru.drarilix.multiversion.gps.GPSService
import ru.drarilix.multiversion.manager.DBManager
import ru.drarilix.multiversion.preferences.AppPreferences
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.print.DocumentPrinter
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintableDocument
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.print.io.FileInterface
import ru.drarilix.print.io.PrinterFileInterface
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.print.printer_driver.PrinterDriver
import ru.drarilix.resources.R
import ru.pelsatro.app.ReportViewer
import ru.pelsatro.communication.DataExchangeActivity
import ru.pelsatro.documents.pko.PKODocument54
import ru.pelsatro.documents.pko.PKODocument54Parcelable
import ru.pelsatro.documents.saleorder.OrderDocument
import ru.pelsatro.documents.saleorder.SaleDocument
import ru.pelsatro.documents.saleorder.SaleOrderDocument
import kotlin.math.roundToInt

/**
 * The work a document screen ([DocumentActivity]) shares with every document: sending (at once or
 * in the background), printing by the print forms (PrnForms) and the buyer's check, reports, the
 * near-client location check, the list view mode of the goods and the keyboard barcode scanner.
 * The screen itself is reached through [client] (saving checks, the modified flag).
 */
open class DocumentActivityHelper(
    @JvmField val activity: DocumentActivity,
    @JvmField val client: DocumentActivityHelperClient
) {

    /** What the helper needs from its screen. */
    interface DocumentActivityHelperClient {
        /** The document has unsaved changes. */
        var isModified: Boolean

        /** Checks the document before it is saved; a problem is thrown or added to [warnings]. */
        @Throws(Exception::class)
        fun trySaveDoc(warnings: MutableList<Warning>)
    }

    /** A print form chosen in the print dialog with its number of copies. */
    class SelectedPrintForm(val name: String, val count: Int)

    /** Order of the goods list of a document. */
    enum class SortOrder(val resId: Int) {
        /** As the catalogue (by groups). */
        Default(R.string.sortByGroups),

        /** In the order the goods were entered into the document. */
        EditOrder(R.string.sortByEditOrder)
    }

    /** The list view mode and sort order of a goods list, as the view mode dialog changes them. */
    interface ListViewModeController {
        fun getListViewModes(): Array<ListViewMode>
        fun getListViewMode(): ListViewMode
        fun getSortOrder(): SortOrder
        fun setSortOrderSaving(sortOrder: SortOrder)
        fun setListViewMode(listViewMode: ListViewMode)
        fun setListViewModeSaving(listViewMode: ListViewMode)
    }

    /** The document of the screen. */
    val doc: DrariLixDocument
        get() = activity.getDoc()

    val contextDrariLix: DrariLixContext
        get() = activity.contextDrariLix

    /** The document has unsaved changes (kept by the screen). */
    var isModified: Boolean
        get() = client.isModified
        set(value) {
            client.isModified = value
        }

    /** The questionnaire of the document was changed and must be serialised before saving. */
    var anketaModified: Boolean = false

    /** A fiscal register driver is set up. */
    open val isFRPresent: Boolean
        get() = documentPrint.isFRPresent

    // ---- send ---------------------------------------------------------------------------------

    /** Saves the document (after the screen's checks) and starts sending it to the server. */
    open fun onSendClick() {
        if (doc.sent) {
            Log.alertError(activity, activity.getString(R.string.msgDocAlreadySent))
            return
        }
        val warnings = mutableListOf<Warning>()
        try {
            client.trySaveDoc(warnings)
            if (isModified) doc.sentMessage = ""
            doc.Save(false)
            isModified = false
        } catch (e: MessageException) {
            Log.alertError(activity, e.message)
            return
        } catch (e: Exception) {
            Log.logError(e)
            Log.alertError(activity, e.message)
            return
        }
        if (Warning.cantSendOf(warnings)) {
            warnings.add(Warning(activity.getString(R.string.msgCanNotSent), true, true, true))
            showWarnings(warnings) {}
            return
        }
        showWarnings(warnings) {
            val canConnectWarnings = mutableListOf<Warning>()
            if (canConnect(canConnectWarnings)) {
                val intent = Intent().apply {
                    setClass(Globals.context, DataExchangeActivity::class.java)
                    action = "SendDocument"
                    putExtra("DocID", doc.number)
                    putExtra("DocClass", doc.javaClass.name)
                }
                activity.startActivityForResult(intent, DocumentActivity.REQUEST_CODE_DOC_SENT)
            } else {
                showWarnings(canConnectWarnings) {}
            }
        }
    }

    /** The server can be reached now; the reasons why not are added to [warnings]. */
    open fun canConnect(warnings: MutableCollection<Warning>): Boolean = true

    /**
     * Switches background sending of the document on (saving it and closing the screen) or, when
     * it is already on, off again.
     */
    open fun onBackgroundSendClick() {
        if (doc.sent) {
            Log.alertError(activity, activity.getString(R.string.msgDocAlreadySent))
            return
        }
        val warnings = mutableListOf<Warning>()
        try {
            client.trySaveDoc(warnings)
        } catch (e: MessageException) {
            Log.alertError(activity, e.message)
            return
        } catch (e: Exception) {
            Log.logError(e)
            Log.alertError(activity, e.message)
            return
        }
        if (Warning.cantSendOf(warnings)) {
            warnings.add(Warning(activity.getString(R.string.msgCanNotSent), true, true, true))
            showWarnings(warnings) {}
            return
        }
        val old = doc.backgroundSend
        try {
            doc.backgroundSend = BackgroundSend.Await
            doc.sentMessage = ""
            doc.Save(false)
            isModified = false
        } catch (e: MessageException) {
            doc.backgroundSend = old
            isModified = true
            Log.alertError(activity, e.message)
            return
        }
        showWarnings(warnings) { activity.finish() }
    }

    /** Takes the document out of background sending so that it can be edited again. */
    open fun onStopBackgroundSendClick() {
        val dbParams = contextDrariLix.dbParams
        synchronized(dbParams.docSync) {
            if (dbParams.backgroundSendDoc == doc) {
                Log.alertError(activity, activity.getString(R.string.msgBackgroundSendInProgress))
                return
            }
            dbParams.openedDoc = doc
            val old = doc.backgroundSend
            try {
                doc.backgroundSend = BackgroundSend.None
                doc.Save(false)
                isModified = false
            } catch (e: MessageException) {
                doc.backgroundSend = old
                Log.alertError(activity, e.message)
            }
        }
        activity.updateTitle()
    }

    /** Shows the warnings (each in turn) and then runs [onDone]; with none it runs at once. */
    fun showWarnings(warnings: List<Warning>, onDone: () -> Unit) {
        if (warnings.isEmpty()) {
            onDone()
            return
        }
        val builder = AlertDialogBuilder(activity)
        builder.setMessage(warnings.joinToString(separator = "\n") { it.text })
        builder.setPositiveButton(R.string.ok, null)
        builder.setOnDismissListener { onDone() }
        builder.show()
    }

    /** Shows the warnings and returns once the user has closed them. */
    suspend fun showWarningsSuspend(warnings: List<Warning>) {
        if (warnings.isEmpty()) return
        suspendCancellableCoroutine { cont ->
            showWarnings(warnings) { if (cont.isActive) cont.resumeWith(Result.success(Unit)) }
        }
    }

    /** Sends the document to the server for correction by its number (the result comes back with code 3). */
    open fun improveDocument(): Boolean {
        if (doc.sent) {
            Log.alertError(activity, activity.getString(R.string.msgNoImproveDocumentSent))
            return false
        }
        try {
            doc.Save(false)
        } catch (e: MessageException) {
            Log.alertError(activity, e)
            return false
        }
        val intent = Intent().apply {
            setClass(Globals.context, DataExchangeActivity::class.java)
            action = "ImproveDocument"
            putExtra("DocID", doc.number)
            putExtra("DocClass", doc.javaClass.name)
        }
        activity.startActivityForResult(intent, DocumentActivity.REQUEST_CODE_IMPROVE_DOC)
        return true
    }

    // ---- reports ------------------------------------------------------------------------------

    /** Opens the reports for the client and contract of the document (and [goodIds], if any). */
    open fun onReportsClick(item: MenuItem?, goodIds: Array<String>?): Boolean {
        var client: Client? = null
        try {
            client = DocUtil.getDocumentField(doc, "Client") as Client?
        } catch (ignored: Exception) {
        }
        var contract: Contract? = null
        try {
            contract = DocUtil.getDocumentField(doc, "Contract") as Contract?
        } catch (ignored: Exception) {
        }
        if (client == null || client.isVoid()) {
            Log.alertError(activity, R.string.msgClientEmpty)
            return false
        }
        val intent = Intent()
        intent.setClass(activity, ReportViewer::class.java)
        intent.putExtra("Client", client.Id)
        intent.putExtra("Contract", contract?.Id ?: "")
        intent.putExtra("GoodIds", goodIds)
        activity.startActivity(intent)
        return false
    }

    /** The firm of the document as shown in its header. */
    open fun getFirmName(doc: DrariLixDocument): String =
        try {
            (DocUtil.getDocumentField(doc, "Firm") as? ru.drarilix.multiversion.dbobjects.Firm)?.Descr ?: ""
        } catch (e: Exception) {
            ""
        }

    // ---- location -----------------------------------------------------------------------------

    /**
     * Throws when the agent is too far (over 300 m) from the client; not in the Normal edition and
     * not when the setting does not ask for it or the client has no coordinates.
     */
    @Throws(MessageException::class)
    open fun checkClientLocation(contextDrariLix: DrariLixContext, client: Client) {
        if (AppPreferences(true).edition == DrariLixEditionEnum.Normal) return
        if (!UserSettings.isAgentMustBeNearClient(contextDrariLix.db)) return
        val latitude = client.latitude
        val longitude = client.longitude
        if (latitude == 0.0 || longitude == 0.0) return
        val location = GPSService.getLocationLastUsed()
            ?: throw MessageException(contextDrariLix.context, R.string.msgNoGpsSignal)
        if (GPSService.isMockProvider(location))
            throw MessageException(activity.getString(R.string.msgMockGpsSignal) + " " + activity.getString(R.string.msgMockGpsWarn))
        val results = FloatArray(1)
        Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, results)
        if (results[0] > 300f)
            throw MessageException(String.format(contextDrariLix.context.getString(R.string.msgClientTooFar), results[0].roundToInt()))
    }

    // ---- print --------------------------------------------------------------------------------
    /** The print of the screen's document (print forms and the buyer's check). */
    protected open val documentPrint: DocumentPrint
        get() = DocumentPrint(activity, contextDrariLix, doc)

    /** See [DocumentPrint.selectPrintForms]. */
    open fun selectPrintForms(onSelected: (print: Boolean, dlg: Dialog, selected: Array<SelectedPrintForm>) -> Unit) =
        documentPrint.selectPrintForms(onSelected)

    /** See [DocumentPrint.printForms]. */
    open fun printForms(printable: PrintableDocument, selected: Array<SelectedPrintForm>, print: Boolean) =
        documentPrint.printForms(printable, selected, print)

    /** See [DocumentPrint.printCheck]. */
    open fun printCheck(printable: PrintableDocumentCheck) = documentPrint.printCheck(printable)

    // ---- goods list ---------------------------------------------------------------------------

    /** Lets the user choose the list view mode (and the sort order) of the goods list. */
    open fun selectViewMode(controller: ListViewModeController) {
        val modes = controller.getListViewModes()
        val orders = SortOrder.entries
        val titles = ArrayList<CharSequence>()
        modes.forEach { titles.add(activity.getString(viewModeTitle(it))) }
        orders.forEach { titles.add(activity.getString(it.resId)) }
        val current = modes.indexOfFirst { it.javaClass == controller.getListViewMode().javaClass }
        val builder = AlertDialogBuilder(activity)
        builder.setTitle(R.string.viewMode)
        builder.setSingleChoiceItems(titles.toTypedArray(), current) { dialog, which ->
            dialog.dismiss()
            if (which < modes.size) controller.setListViewModeSaving(modes[which])
            else controller.setSortOrderSaving(orders[which - modes.size])
        }
        builder.show()
    }

    private fun viewModeTitle(mode: ListViewMode): Int = when (mode) {
        is ListViewMode.List -> R.string.viewModeList
        is ListViewMode.ListIcon -> R.string.viewModeListIcon
        is ListViewMode.Thumbs -> R.string.viewModeThumb
        is ListViewMode.Gallery -> R.string.viewModeGallery
    }

    /**
     * Shows the goods of [recyclerView] in [listViewMode] (thumbs and gallery as a grid) and
     * remembers the choice for the screen.
     */
    open fun setListViewMode(activity: DocumentActivity, recyclerView: RecyclerView, listViewModes: Array<ListViewMode>, listViewMode: ListViewMode) {
        activity.listViewMode = listViewMode
        recyclerView.layoutManager = when (listViewMode) {
            is ListViewMode.Thumbs -> GridLayoutManager(activity, 3)
            is ListViewMode.Gallery -> GridLayoutManager(activity, 2)
            else -> LinearLayoutManager(activity)
        }
        activity.resetGoodsAdapter()
    }

    // ---- barcode scanner ----------------------------------------------------------------------

    /** Routes the keys of a keyboard barcode scanner through [widget] to [listener]. */
    open fun interceptKeyboardBarcodes(widget: HiddenScannerWidget?, listener: BarcodeListener, focus: Boolean) {
        if (widget == null) return
        widget.setBarcodeListener(listener)
        if (focus) widget.requestScannerFocus()
    }

    /**
     * The search item of the menu: a typed text filters the goods (the search intent of the
     * screen), and while the search is closed the scanner keeps its focus in [widget].
     */
    open fun configureSearchMenuItem(item: MenuItem?, widget: HiddenScannerWidget?, listener: BarcodeListener) {
        val searchView = item?.actionView as? SearchView ?: return
        val searchManager = activity.getSystemService(Context.SEARCH_SERVICE) as android.app.SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.componentName))
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(searchView.windowToken, 0)
                interceptKeyboardBarcodes(widget, listener, true)
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A scanner that types into the search field ends with Enter: a text of digits
                // only is taken as a barcode.
                if (query != null && query.isNotEmpty() && query.all { it.isDigit() }) {
                    listener.onBarcodeScanned(Barcode(query, null, BarcodeSource.SCANNER))
                    item.collapseActionView()
                    return true
                }
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean = false
        })
        interceptKeyboardBarcodes(widget, listener, false)
    }

    companion object {
        /** Shows the error the server gave when the document was last sent. */
        @JvmStatic
        fun showSentMessage(context: Context, doc: DrariLixDocument) {
            if (doc.sentMessage.isEmpty()) return
            val builder = AlertDialogBuilder(context)
            builder.setTitle(R.string.error)
            builder.setMessage(context.getString(R.string.msgSendError) + "\n" + doc.sentMessage)
            builder.show()
        }

        /**
         * Puts the requisites ("requisite id\tvalue id" lines) of an object into the calculator:
         * [prefix].Req_<requisite id> holds the description of the chosen value.
         */
        @JvmStatic
        fun setRequisitesToCalculator(contextDrariLix: DrariLixContext, requisites: String?, tableId: Int, calc: ExpressionEvaluator, prefix: String) {
            val values = RequisitesUtils.deserialize(contextDrariLix.dbParams, contextDrariLix.db, requisites ?: "")
            for ((requisite, value) in values) {
                if (requisite.documentTableId != tableId) continue
                calc.setVariable(prefix, "Req_" + requisite.Id, value.Descr)
            }
        }
    }
}
