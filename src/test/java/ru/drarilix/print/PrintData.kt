package ru.drarilix.print

import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.documents.saleorder.SaleDocument
import ru.pelsatro.documents.saleorder.SaleOrderDocumentPrintable54

/**
 * Test data of the print tests: a saved 5.4 sale (client C1, tea 4 × 12.50 and coffee 3 × 10.00,
 * 80.00 in cash) loaded back as the journal opens it, and the sale as the program prints it.
 */
object PrintData {
    class Sale(val ctx: DrariLixContext, val doc: SaleDocument) {
        val checkNumbers = mutableListOf<String>()
        var completed = 0

        /** The sale as its screen prints it and hands it to the fiscal register. */
        val printable: PrintableDocumentCheck =
            SaleOrderDocumentPrintable54(ctx, doc, { checkNumbers += it }, {}, { completed++ })
    }

    fun savedSale(): Sale {
        val ctx = DocumentsData.withReferences()
        DocumentsData.firmRequisites(ctx.db, "ООО «Ромашка»", "г. Москва", "7701234567")
        val sale = SaleDocument.New(ctx)
        sale.client = DocumentsData.client(ctx)
        sale.contract = DocumentsData.contract(ctx)
        sale.paymentType = PaymentTypeCash(ctx.context)
        sale.table = linkedMapOf(
            "G1" to DocumentsData.row(ctx, "G1", 1, 12.5, 4.0),
            "G2" to DocumentsData.row(ctx, "G2", 2, 10.0, 3.0),
        )
        sale.Save(false)
        return Sale(ctx, SaleDocument.Load(ctx, sale.number))
    }

    /** A print form of a sale: header, one line per goods row, the total in figures and in words. */
    val saleForm = """<?xml version="1.0" encoding="utf-8"?>
        <Form>
          <DocHeader FontSize="4"><Column Width="150"/>
            <Row Height="8"><Cell Text="'Продажа № ' || Doc.Number" LabelType="Expression"/></Row>
            <Row Height="6"><Cell Text="Client.OfficialName" LabelType="Expression"/></Row>
          </DocHeader>
          <DocRow FontSize="4"><Column Width="10"/><Column Width="90"/><Column Width="25"/><Column Width="25"/>
            <Row Height="6"><Cell Text="Row.Number" LabelType="Expression"/><Cell Text="Row.GoodDescr" LabelType="Expression"/>
              <Cell Text="Row.Count" LabelType="Expression" MaxPrecision="3"/><Cell Text="Row.Sum" LabelType="Expression" FixPrecision="2"/></Row>
          </DocRow>
          <DocFooter FontSize="4"><Column Width="150"/>
            <Row Height="6"><Cell Text="Doc.Sum" LabelType="Expression" FixPrecision="2"/></Row>
            <Row Height="6"><Cell Text="Doc.Sum" LabelType="Expression" InWords="Sum"/></Row>
          </DocFooter>
        </Form>"""
}

/** The dialog the screen showed last (platform or AppCompat/Material). */
object Dialogs {
    fun latest(): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        ?: throw AssertionError("no dialog shown")

    /** Types [text] into the dialog's edit field and presses its positive button. */
    fun enterAndConfirm(text: String) {
        val dialog = latest()
        val edit = views(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().first()
        edit.setText(text)
        val button = when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
            is android.app.AlertDialog -> dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
            else -> throw AssertionError("not an alert dialog: $dialog")
        }
        button.performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Picks item [index] of the dialog's choice list. */
    fun choose(index: Int) {
        val list = when (val dialog = latest()) {
            is androidx.appcompat.app.AlertDialog -> dialog.listView
            is android.app.AlertDialog -> dialog.listView
            else -> throw AssertionError("not an alert dialog: $dialog")
        }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun views(v: android.view.View): List<android.view.View> =
        if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
}
