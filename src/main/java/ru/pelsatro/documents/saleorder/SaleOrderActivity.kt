package ru.pelsatro.documents.saleorder

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.fragment.app.Fragment
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.Log
import ru.drarilix.common.MoneyUtils
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.Warning
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.resources.R
import ru.pelsatro.communication.DataExchangeActivity
import ru.pelsatro.documents.DocumentActivity
import ru.pelsatro.documents.DocumentActivityHelper
import ru.pelsatro.documents.DocumentPrint
import ru.pelsatro.documents.OrderFilterActivity
import ru.pelsatro.documents.OrderFilterDialog
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.IntentInput
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.IntentOutput

/**
 * Sales order and sale screen of 5.4, started from the main menu, the journal and the archive of
 * basis documents. The intent action is "New", "Open" (extra "ID") or "Import" (extra "Doc"), and
 * the extra "DocType" ("Order" or "Sale") chooses the document; optional extras "Client" and
 * "Good" preset the client and the good to highlight. The screen itself is the Compose one; its
 * View pages ([SaleOrderGoods]) reach the database, the state and the goods list view mode here.
 * A goods row opens the line editor; leaving the screen with changes asks whether to save them, and
 * the send button saves the document and sends it.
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
        val dialogs = state.value.dialogsVisible
        LaunchedEffect(dialogs) { showDialogs(dialogs) }
    }

    /** The dialog the state asks for: the client's messages, or whether to recalculate the lines. */
    private fun showDialogs(dialogs: DialogsVisible) {
        val builder = AlertDialogBuilder(this)
        builder.setCancelable(false)
        when {
            dialogs.isVisibleClientMessages -> {
                builder.setTitle(state.doc.client.Descr)
                builder.setMessage(state.doc.client.comment)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    state = state.copy(dialogsVisible = state.dialogsVisible.copy(isVisibleClientMessages = false))
                }
            }
            dialogs.isVisibleRecalcPrices || dialogs.isVisibleRecalcDiscount -> {
                val recalc = { yes: Boolean ->
                    state = if (dialogs.isVisibleRecalcPrices) controller.recalcPriceType(state, yes)
                    else controller.recalcDiscount(state, yes)
                }
                builder.setMessage(R.string.msgRecalcPrices)
                builder.setPositiveButton(R.string.yes) { _, _ -> recalc(true) }
                builder.setNegativeButton(R.string.no) { _, _ -> recalc(false) }
            }
            else -> return
        }
        builder.show()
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

    /** The row open in the line editor of the goods tab, until its result comes. */
    private var rowEdit: GoodRow? = null

    @Composable
    override fun GoodsTab(modifier: Modifier, state: MutableState<SaleOrderState54>) {
        TabGoods54(modifier, contextDrariLix, state, controller) { editRow(it) }
    }

    /** Opens the goods filter for the document's goods; its result is applied in [onActivityResult]. */
    fun openFilter() {
        val doc = state.doc
        val intent = Intent(this, OrderFilterActivity::class.java)
            .putExtra(OrderFilterActivity.IntentInput.FILTER.name, state.filter)
            .putExtra(OrderFilterActivity.IntentInput.NAME_TABLE_DOC_HEADER.name, doc.headerTable.Name)
            .putExtra(OrderFilterActivity.IntentInput.NAME_TABLE_DOC_TABLE.name, doc.tableTable!!.Name)
            .putExtra(OrderFilterActivity.IntentInput.NUMBER_DOC.name, doc.number)
            .putExtra(OrderFilterActivity.IntentInput.IDS_GOODS.name, doc.table.keys.toTypedArray())
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_CODE_FILTER)
    }

    /** Opens the line editor for [row]; a new row starts with the last edited discount. */
    private fun editRow(row: GoodRow) {
        val doc = state.doc
        if (doc.client.isVoid()) {
            alertClientIsEmpty()
            return
        }
        if (row.isEmpty()) row.discount = controller.getDiscountLastEdit(state)
        rowEdit = row
        val coef = row.unit.coef
        val editable = doc.Editable()
        // A filled row keeps its price type while its price still is that type's price.
        val priceType = if (row.isEmpty()) doc.priceType else row.priceType?.takeIf {
            MoneyUtils.equalMoney(row.price, row.good.getBasePrice(it.Id) * coef)
        }
        val intent = Intent(this, OrderItemActivityCompose::class.java).setAction("EditRow")
            .putExtra(IntentInput.GOOD.name, row.good.Id)
            .putExtra(IntentInput.FIRM.name, doc.firm.Id)
            .putExtra(IntentInput.CLIENT_ID.name, doc.client.Id)
            .putExtra(IntentInput.COUNT.name, row.count ?: 0.0)
            .putExtra(IntentInput.BONUS.name, row.bonus ?: 0.0)
            .putExtra(IntentInput.BASE_PRICE.name, if (coef != 0.0) row.price / coef else row.price)
            .putExtra(IntentInput.UNIT_ID.name, row.unit.Id)
            .putExtra(IntentInput.PRICE_TYPE_ID.name, priceType?.Id ?: "")
            .putExtra(IntentInput.DISCOUNT_ID.name, row.discount.Id)
            .putExtra(IntentInput.STORAGE_ID.name, doc.storage.Id)
            .putExtra(IntentInput.STORAGE_EDITABLE.name, false)
            .putExtra(IntentInput.TABLE_ID.name, if (doc is SaleDocument) 13 else 15)
            .putExtra(IntentInput.EDITABLE.name, editable)
            .putExtra(IntentInput.PRICE_EDITABLE.name,
                editable && row.good.priceEditable && doc.client.priceTypeEditable)
            .putExtra(IntentInput.TYPE_PRICE_EDITABLE.name,
                editable && row.good.typePriceEditable && doc.client.priceTypeEditable)
            .putExtra(IntentInput.DISCOUNT_EDITABLE.name,
                editable && row.good.discountEditable && doc.client.discountEditable)
            .putExtra(IntentInput.ID_DOC.name, doc.headerTable.Name + "_" + doc.number)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_CODE_EDIT_ROW)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DocumentActivity.REQUEST_CODE_DOC_SENT && resultCode == RESULT_OK) {
            // A new document object, so that the screen sees the change and hides the send button.
            val doc = state.doc.copy { it.sent = true }
            doc.Save(false)
            state = state.copy(doc = doc)
        }
        if (requestCode == REQUEST_CODE_FILTER && resultCode == RESULT_OK && data != null) {
            val filter = data.getParcelableExtra<GoodsFilter>(OrderFilterActivity.IntentOutput.FILTER.name) ?: return
            OrderFilterDialog.saveFilter(this, filter, data.getBooleanExtra(OrderFilterActivity.IntentOutput.REMEMBER.name, false), javaClass.name)
            state = controller.setFilter(state, filter)
        }
        if (requestCode != REQUEST_CODE_EDIT_ROW) return
        val row = rowEdit ?: return
        rowEdit = null
        if (resultCode != RESULT_OK || data == null) return
        controller.applyEditorResult(row, data)
        state = controller.onRowChanged(state, row, false, data.getBooleanExtra(IntentOutput.REMOVE.name, false), false)
    }

    /** Checks the document on its goods pages and saves it; a problem is shown and false returned. */
    fun saveDoc(): Boolean = try {
        val warnings = mutableListOf<Warning>()
        supportFragmentManager.fragments.filterIsInstance<SaleOrderGoods>().forEach { it.trySaveDoc(warnings) }
        state.doc.Save(false)
        state = state.copy(isModified = false)
        true
    } catch (e: Exception) {
        Log.alertError(this, e.message)
        false
    }

    /** The exchange screen of the version, which sends the document. */
    protected open val exchangeScreen: Class<*>
        get() = DataExchangeActivity::class.java

    /** Saves the document and sends it through the exchange screen; its result marks it sent. */
    fun sendDoc() {
        if (!saveDoc()) return
        val doc = state.doc
        val intent = Intent(this, exchangeScreen).setAction("SendDocument")
            .putExtra("DocID", doc.number).putExtra("DocClass", doc.javaClass.name)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, DocumentActivity.REQUEST_CODE_DOC_SENT)
    }

    /** The document as the printer and the fiscal register see it; a later version prints its own way. */
    protected open fun printable(doc: SaleOrderDocument): PrintableDocumentCheck =
        SaleOrderDocumentPrintable54(contextDrariLix, doc, ::onCheckNumber, ::onRecipient, ::onPrintComplete)

    /** The print of the document; a later version shows its own print dialog. */
    protected open fun documentPrint(): DocumentPrint = DocumentPrint(this, contextDrariLix, state.doc)

    /** Saves the document and prints it by the print forms the user chooses (and a sale's buyer's check). */
    fun printDoc() {
        if (state.doc.Editable() && !saveDoc()) return
        val print = documentPrint()
        print.selectPrintForms { toPrinter, dlg, selected ->
            dlg.dismiss()
            print.printForms(printable(state.doc), selected, toPrinter)
        }
    }

    /** Changes the document by [change] as a new object and saves it. */
    private fun changeDoc(change: (SaleOrderDocument) -> Unit) = runOnUiThread {
        val doc = state.doc.copy(change)
        try {
            doc.Save(false)
            state = state.copy(doc = doc)
        } catch (e: Exception) {
            Log.alertError(this, e.message)
        }
    }

    /** The fiscal number of the buyer's check is kept in the document. */
    protected fun onCheckNumber(checkNumber: String) = changeDoc { it.printedCheck = checkNumber }

    /** The buyer's check was paid this way: the document keeps the payment type and card. */
    protected fun onRecipient(recipient: BuyerCheckRecipient) = changeDoc {
        it.paymentType = recipient.paymentType
        it.bankCard = recipient.paymentCard
    }

    /** A printed document is saved as printed. */
    protected fun onPrintComplete() = changeDoc { it.printed = true }

    /** Makes a sent (or printed) document editable again; it is saved unsent, to be sent anew. */
    fun reactivateDoc() = changeDoc {
        it.sent = false
        it.printed = false
    }

    /**
     * Takes the document out of background sending, so that it can be changed again (the cash
     * receipt screen's stop of background sending); not while it is being sent.
     */
    fun backgroundSendDoc() {
        synchronized(dbParams.docSync) {
            if (dbParams.backgroundSendDoc == state.doc) {
                Log.alertError(this, getString(R.string.msgBackgroundSendInProgress))
                return
            }
            val doc = state.doc.copy { it.backgroundSend = BackgroundSend.None }
            try {
                doc.Save(false)
            } catch (e: Exception) {
                Log.alertError(this, e.message)
                return
            }
            dbParams.openedDoc = doc
            state = state.copy(doc = doc)
        }
    }

    /** Asks to save unsaved changes; "no" drops them, and leaving drops the backup copy. */
    override fun finish() {
        val current = stateHolder?.value
        if (current != null && current.isModified && current.doc.Editable()) {
            with(AlertDialogBuilder(this)) {
                setMessage(R.string.msgSave)
                setPositiveButton(R.string.yes) { _, _ -> if (saveDoc()) finish() }
                setNegativeButton(R.string.no) { _, _ ->
                    state = current.copy(isModified = false)
                    finish()
                }
                show()
            }
            return
        }
        try {
            current?.doc?.ClearBackup()
        } catch (e: Exception) {
            Log.logError(e)
        }
        super.finish()
    }

    companion object {
        /** Request code of the line editor. */
        const val REQUEST_CODE_EDIT_ROW = 2

        /** Request code of the goods filter. */
        const val REQUEST_CODE_FILTER = 3
    }
}
