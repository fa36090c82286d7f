/*
 * Turns a sale order into the print variables of an expression evaluator for a print form or
 * fiscal receipt. onStartDocument must run first: it takes the row snapshot and zeroes the Doc
 * totals. onStartPage zeroes the Page totals, and setDocRowVariables then adds each row's values
 * to both levels. The header variables come from the document, its client, firm, storage and
 * header requisites. The check number, the recipient and the completion are passed on to the
 * handlers given to the constructor.
 */
package ru.pelsatro.documents.saleorder

import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.MoneyUtils
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.print.PrintableDocumentCheck
import ru.pelsatro.documents.DocumentActivityHelper

/**
 * Sales order / sale as a printable document (print forms and the fiscal receipt). The rows are
 * printed in the order of their index; the page and document totals are summed row by row.
 * The fiscal number, the receipt recipient and the end of printing go to the handlers.
 */
open class SaleOrderDocumentPrintable54(
    protected val contextDrariLix: DrariLixContext,
    val doc: SaleOrderDocument,
    protected val onCheckNumberHandler: (String) -> Unit,
    protected val onRecipientHandler: (BuyerCheckRecipient) -> Unit,
    protected val onCompleteHandler: () -> Unit
) : PrintableDocumentCheck {

    /**
     * Holds the rows taken at the start of the document; getRowCount and setDocRowVariables read
     * only this snapshot, so they need onStartDocument to have run.
     */
    protected val printState = GoodsTableAdapter.PrintState()

    /** Totals summed per page and per document by [setDocRowVariables]. */
    protected val totals = arrayOf("Count", "CountWeight", "Bonus", "BonusWeight", "Sum", "VAT", "DiscountSum")

    override fun onStartDocument(calc: ExpressionEvaluator, docType: String?) {
        // Rows are sorted once here, so a row added to doc.table later is not printed in this run.
        printState.rows = doc.table.values.sortedBy { it.index }
        calc.setVariable("Doc", "Type", doc.headerTable.Id)
        // A failing query is only logged, and printing goes on; Agent.Descr is left unset then,
        // and also when no agent row matches.
        try {
            contextDrariLix.db.rawQuery(
                "SELECT DESCR FROM Agents WHERE ID=?", arrayOf(contextDrariLix.dbParams.agentCode.toString())
            ).use { cursor ->
                if (cursor.moveToNext()) calc.setVariable("Agent", "Descr", cursor.getString(0))
            }
        } catch (e: Exception) {
            Log.logError(e)
        }
        // The Doc totals start from 0.0 on each document start, so a reprint does not add to the
        // previous sums.
        totals.forEach { calc.setVariable("Doc", it, 0.0) }
    }

    override fun onStartPage(pageNumber: Int, calc: ExpressionEvaluator) {
        // Only the Page totals are reset, while the Doc totals keep growing across pages.
        totals.forEach { calc.setVariable("Page", it, 0.0) }
    }

    /**
     * The count comes from the snapshot of onStartDocument, not from the live table.
     */
    override fun getRowCount(): Int = printState.rows.size

    override fun setDocHeaderVariables(calc: ExpressionEvaluator) {
        calc.setVariable("Doc", "Descr", doc.docInfo.descr)
        calc.setVariable("Doc", "Number", doc.formatDocNumber(true))
        calc.setVariable("Doc", "Date", Formatter.formatDate(contextDrariLix.context, doc.date))
        calc.setVariable("Doc", "DeliveryDate", Formatter.formatDate(contextDrariLix.context, doc.delivery))
        calc.setVariable("Doc", "Comment", doc.comment)
        calc.setVariable("Doc", "NumberBarcode", doc.getNumberBarcode())
        // A void contract gives an empty name, so the form prints a blank instead of the
        // description of an empty reference.
        calc.setVariable("Contract", "Name", if (doc.contract.isVoid) "" else doc.contract.Descr)

        val client = doc.client
        calc.setVariable("Client", "OfficialName", client.officialName)
        calc.setVariable("Client", "Address", client.address)
        calc.setVariable("Client", "OfficialAddress", client.officialAddress)
        calc.setVariable("Client", "PaymentReq", client.paymentReq)
        calc.setVariable("Client", "INN", client.inn)
        calc.setVariable("Client", "KPP", client.kpp)
        calc.setVariable("Client", "OKPO", client.okpo)
        calc.setVariable("Client", "Discount", doc.discount.discount)

        val firm = doc.firm
        calc.setVariable("Firm", "OfficialName", firm.officialName)
        calc.setVariable("Firm", "OfficialAddress", firm.officialAddress)
        calc.setVariable("Firm", "Address", firm.officialAddress)
        calc.setVariable("Firm", "PaymentReq", firm.paymentReq)
        calc.setVariable("Firm", "INN", firm.inn)
        calc.setVariable("Firm", "KPP", firm.kpp)
        calc.setVariable("Firm", "OKPO", firm.okpo)

        calc.setVariable("Storage", "Name", if (doc.storage.isVoid) "" else doc.storage.Descr)

        // The header requisites go into the evaluator under the "Doc" prefix, alongside the fields
        // set above.
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, doc.requisites, doc.headerTable.Id, calc, "Doc")
    }

    override fun setDocRowVariables(rowIndex: Int, calc: ExpressionEvaluator) {
        val row: GoodRow = printState.rows[rowIndex]
        val good = row.good
        val unit = row.unit
        // A missing count, bonus or price counts as 0.0, so the row still prints, with zero sums.
        val count = row.count ?: 0.0
        val bonus = row.bonus ?: 0.0
        val price = row.price ?: 0.0
        // The line sum is rounded first, then the discount and the VAT included in it are taken.
        val sum = MoneyUtils.roundMoney(price * count)
        val discountSum = MoneyUtils.getDiscount(sum, row.discount.discount)
        // For example, price 12.5 and count 3 give a sum of 37.5; if getDiscount returns 3.75, the
        // printed sum is 33.75.
        val sumWithDiscount = sum - discountSum
        // VAT is extracted from the discounted sum, not added to it.
        val vat = MoneyUtils.extractVat(sumWithDiscount, good.getFirmVatRate(doc.firm))

        // Row numbers shown on the form start at 1.
        calc.setVariable("Row", "Number", rowIndex + 1)
        calc.setVariable("Row", "GoodFullName", good.fullName)
        calc.setVariable("Row", "GoodDescr", good.Descr)
        calc.setVariable("Row", "UnitDescr", unit.Descr)
        calc.setVariable("Row", "Count", count)
        calc.setVariable("Row", "Bonus", bonus)
        calc.setVariable("Row", "Price", price)
        calc.setVariable("Row", "Sum", sumWithDiscount)
        calc.setVariable("Row", "DiscountSum", discountSum)
        calc.setVariable("Row", "VAT", vat)

        // Weights are the quantities times the unit weight: 4 units of weight 0.5 add 2.0 to
        // CountWeight.
        val values = mapOf(
            "Count" to count, "CountWeight" to count * unit.weight,
            "Bonus" to bonus, "BonusWeight" to bonus * unit.weight,
            "Sum" to sumWithDiscount, "VAT" to vat, "DiscountSum" to discountSum
        )
        for ((name, value) in values) {
            // Each value is added to the current total, which must already be 0.0 from onStartPage
            // or onStartDocument.
            calc.setVariable("Page", name, calc.getDoubleVariable("Page", name) + value)
            calc.setVariable("Doc", name, calc.getDoubleVariable("Doc", name) + value)
        }

        // Row requisites are set only when the document has a row table description.
        doc.tableTable?.let {
            DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, row.requisites, it.Id, calc, "Row")
        }
    }

    override fun setDocFooterVariables(calc: ExpressionEvaluator) {}

    override fun setPageHeaderVariables(calc: ExpressionEvaluator) {}

    override fun setPageFooterVariables(calc: ExpressionEvaluator) {}

    override fun onComplete() {
        onCompleteHandler()
    }

    /**
     * The number stored on the document when the receipt was printed.
     */
    override fun getCheckNumber(): String = doc.printedCheck

    override fun onCheckNumber(checkNumber: String) {
        onCheckNumberHandler(checkNumber)
    }

    override fun onRecipient(recipient: BuyerCheckRecipient) {
        onRecipientHandler(recipient)
    }
}
