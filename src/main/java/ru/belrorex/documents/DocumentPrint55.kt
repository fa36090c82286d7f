/*
 * Shows the print-form dialog for a 5.5 document and reports which forms were chosen, with their
 * counts. The adapter holds the forms and their copy counts in parallel lists. The dialog reads
 * those lists both to enable the Sent button and to build the selection passed to the caller. The
 * Print and Sent buttons hand over the same selection and differ only in the boolean flag.
 */
package ru.belrorex.documents

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ListView
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocumentActivityHelper.SelectedPrintForm
import ru.pelsatro.documents.DocumentPrint

/** Printing of a 5.5 document: its print dialog lists the buyer's check only when a fiscal register is set up. */
open class DocumentPrint55(activity: CommonMaterialActivity, contextDrariLix: DrariLixContext, doc: DrariLixDocument) :
    DocumentPrint(activity, contextDrariLix, doc) {

    /**
     * Pairs each form name with the count at the same index. Forms with a count of zero are kept,
     * so the caller receives every listed form.
     */
    private fun getSelectedPrintForms(adapter: PrintFormsAdapter55): Array<SelectedPrintForm> {
        val result = mutableListOf<SelectedPrintForm>()

        for (i in 0 until adapter.count) {
            result.add(SelectedPrintForm(adapter.items[i].name, adapter.counts[i]))
        }

        return result.toTypedArray()
    }

    /**
     * The dialog is shown first so that its views can be found inside it.
     */
    override fun selectPrintForms(onSelected: (print: Boolean, dlg: Dialog, selected: Array<SelectedPrintForm>) -> Unit) {
        val builder = AlertDialogBuilder(activity)
        builder.setView(ru.pelsatro.R.layout.print_form_dialog_54)
        val dialog = builder.show()
        val listForm = dialog.findViewById<View>(ru.pelsatro.R.id.listForms) as ListView
        val buttonPrint = dialog.findViewById<View>(ru.pelsatro.R.id.buttonPrint) as Button
        val buttonSent = dialog.findViewById<View>(ru.pelsatro.R.id.buttonSent) as Button
        val buyerCheckStr = activity.getString(R.string.buyerCheck)

        // The variable is declared lateinit because the adapter's change callback reads the
        // adapter itself.
        lateinit var adapter: PrintFormsAdapter55
        adapter = PrintFormsAdapter55(contextDrariLix, doc, isFRPresent) {
            // Sent is enabled only while some form that is not a buyer's check has a positive
            // count. For example, a buyer's check with 1 and an invoice with 0 leaves Sent
            // disabled.
            buttonSent.isEnabled = adapter.items.zip(adapter.counts).any { !it.first.name.startsWith(buyerCheckStr) && it.second > 0 }
        }

        // The same check runs once before any change, so the initial counts set the button's
        // state.
        buttonSent.isEnabled = adapter.items.zip(adapter.counts).any { !it.first.name.startsWith(buyerCheckStr) && it.second > 0 }

        listForm.adapter = adapter
        builder.setTitle(R.string.printerForm)
        // When there are no forms, the list is hidden.
        if (listForm.adapter.count == 0)
            listForm.visibility = View.GONE

        buttonSent.setOnClickListener {
            // false marks sending rather than printing. The selection still includes buyer's
            // checks.
            onSelected.invoke(false, dialog, getSelectedPrintForms(adapter))
        }

        // true marks printing.
        buttonPrint.setOnClickListener {
            onSelected.invoke(true, dialog, getSelectedPrintForms(adapter))
        }
    }
}
