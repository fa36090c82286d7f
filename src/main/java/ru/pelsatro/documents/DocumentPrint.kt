package ru.pelsatro.documents

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.BuyerCheckRecipientType
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.manager.DBManager
import ru.drarilix.print.DocumentPrinter
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintableDocument
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.print.io.FileInterface
import ru.drarilix.print.io.PrinterFileInterface
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.print.printer_driver.PrinterDriver
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocumentActivityHelper.SelectedPrintForm
import ru.pelsatro.documents.pko.PKODocument54
import ru.pelsatro.documents.pko.PKODocument54Parcelable
import ru.pelsatro.documents.saleorder.OrderDocument
import ru.pelsatro.documents.saleorder.SaleDocument
import ru.pelsatro.documents.saleorder.SaleOrderDocument

/**
 * Printing of the document [doc] of a screen ([activity]): its print forms (PrnForms), printed or
 * sent as files, and its buyer's check on the fiscal register. The document screens reach it
 * through their [DocumentActivityHelper]; the sales order screen uses it itself.
 */
open class DocumentPrint(
    @JvmField val activity: CommonMaterialActivity,
    @JvmField val contextDrariLix: DrariLixContext,
    @JvmField val doc: DrariLixDocument
) {

    /** A fiscal register driver is set up. */
    val isFRPresent: Boolean
        get() = PrintAppPreferences(activity, false).getFRDriver(activity) != null

    /**
     * Shows the print forms of the document with their copy counts; [onSelected] gets the choice
     * (print = true for the printer, false to send the forms as files).
     */
    open fun selectPrintForms(onSelected: (print: Boolean, dlg: Dialog, selected: Array<SelectedPrintForm>) -> Unit) {
        val builder = AlertDialogBuilder(activity)
        builder.setTitle(R.string.printerForm)
        builder.setView(ru.pelsatro.R.layout.print_form_dialog_54)
        val dialog = builder.show()
        val listForm = dialog.findViewById<View>(ru.pelsatro.R.id.listForms) as ListView
        val buttonPrint = dialog.findViewById<View>(ru.pelsatro.R.id.buttonPrint) as Button
        val buttonSent = dialog.findViewById<View>(ru.pelsatro.R.id.buttonSent) as Button
        val adapter = PrintFormsAdapter54(contextDrariLix, doc)
        listForm.adapter = adapter
        if (adapter.count == 0) listForm.visibility = View.GONE
        val selected = {
            adapter.items.indices.map { SelectedPrintForm(adapter.items[it].name, adapter.counts[it]) }.toTypedArray()
        }
        buttonSent.setOnClickListener { onSelected(false, dialog, selected()) }
        buttonPrint.setOnClickListener { onSelected(true, dialog, selected()) }
    }

    /**
     * Prints the chosen forms (copy counts are remembered per form); a buyer's check goes to the
     * fiscal register. With [print] false the forms are written to files and handed to another
     * application to send.
     */
    open fun printForms(printable: PrintableDocument, selected: Array<SelectedPrintForm>, print: Boolean) {
        val dbParams = contextDrariLix.dbParams
        val buyerCheck = activity.getString(R.string.buyerCheck)
        for (form in selected) {
            dbParams.setPrinterFormCopyCount(doc.headerTable.Id, form.name, form.count)
        }
        val forms = selected.filter { it.count > 0 && !it.name.startsWith(buyerCheck) }
            .mapNotNull { form -> loadFormBody(form.name)?.let { Triple(form.name, it, form.count) } }
        val check = selected.firstOrNull { it.count > 0 && it.name.startsWith(buyerCheck) }

        if (print && check != null && printable is PrintableDocumentCheck) printCheck(printable)
        if (forms.isEmpty()) return
        val printer = DocumentPrinter(activity, activity.contextBase, printable)
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val prefs = PrintAppPreferences(activity, false)
            try {
                val drv = PrinterDriver.load(prefs, activity)
                    ?: throw MessageException(activity.getString(R.string.msgCantConnectPrinter))
                // Printing goes to the printer of the settings; sending, to a file handed on to
                // the share intent once all forms are written (not by each driver's page).
                val ifs = if (print) PrinterInterface.loadPrinterInterface(prefs, activity)
                else FileInterface(activity).also {
                    it.action = Intent.ACTION_SEND
                    it.startExternalApplication = false
                    PrinterFileInterface.updatePrinterInterfaceByDriver(activity, drv, it)
                }
                for ((name, body, copies) in forms) printer.printNow(name, body, drv, ifs, copies)
                if (!print && ifs is FileInterface) withContext(Dispatchers.Main) {
                    ifs.startExternalApplication = true
                    ifs.onPagePrinted(activity)
                }
            } catch (e: Exception) {
                Log.logError(e)
                printer.interrupt()
                activity.runOnUiThread { Log.alertError(activity, e) }
            }
        }
    }

    /** The body of the print form [name] of this document type, null when there is none. */
    protected fun loadFormBody(name: String): String? =
        contextDrariLix.db.rawQuery(
            "SELECT Body FROM PrnForms WHERE ObjectId=? AND DESCR=? LIMIT 1",
            arrayOf(doc.headerTable.Id.toString(), name)
        ).use { if (it.moveToNext()) it.getString(0) else null }

    /** Prints the buyer's check of the document on the fiscal register (in the background). */
    open fun printCheck(printable: PrintableDocumentCheck) {
        val prefs = PrintAppPreferences(activity, false)
        val driver = prefs.getFRDriver(activity) ?: return
        val document = doc
        val agentName = DBManager.getAgentName(contextDrariLix)
        // A sale, an order or a cash receipt is paid as its document says (in cash where it gives no
        // payment type, as a 5.4 sale); others carry no payment type.
        val (paymentType, bankCard) = when (document) {
            is SaleOrderDocument -> (document.paymentType.takeIf { it !is PaymentTypeEmpty } ?: PaymentTypeCash(activity)) to document.bankCard
            is PKODocument54 -> document.paymentType to document.bankCard
            else -> PaymentTypeEmpty() to ""
        }
        val recipient = BuyerCheckRecipient(BuyerCheckRecipientType.NOWHERE, "", false, paymentType, bankCard)
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val ifs = PrinterInterface.loadFRInterface(prefs, activity)
                driver.init(activity, ifs, prefs)
                try {
                    when (document) {
                        is PKODocument54 -> driver.Payment(ifs, printable, agentName, recipient)
                        is OrderDocument -> driver.Order(ifs, printable, agentName, recipient)
                        is SaleDocument -> driver.Sale(ifs, printable, agentName, recipient)
                        else -> driver.Return(ifs, printable, agentName, recipient)
                    }
                } finally {
                    // The driver hands the check number on through the main thread; it is stopped
                    // after that, since stopping cancels what it has not handed on yet.
                    withContext(Dispatchers.Main) { driver.stop() }
                }
            } catch (e: Exception) {
                Log.logError(e)
                activity.runOnUiThread { Log.alertError(activity, e) }
            }
        }
    }
}
