package ru.drarilix.print.fr_driver

import android.content.Context
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.MoneyUtils
import ru.drarilix.print.PrintableDocument

/**
 * Helpers shared by the fiscal drivers: item names and the payment sign (tag 1214) of payment
 * (PKO) receipts, whose rows are the goods of the documents being paid for.
 */
object FRUtils {
    /** Признак способа расчёта (тег 1214). */
    const val CALC_FULL_PREPAYMENT = 1
    const val CALC_PARTIAL_PREPAYMENT = 2
    const val CALC_ADVANCE = 3
    const val CALC_FULL_PAYMENT = 4
    const val CALC_CREDIT_PAYMENT = 7

    /**
     * typeDoc of a row that comes from an order (the goods are not shipped yet): DocType of
     * DocReasons67 is the table of the basis document's kind, Orders = 14.
     */
    const val TYPE_DOC_ORDER = 14

    /**
     * The name printed on the receipt: the full name, then the customs declaration number and the
     * country when they are known.
     */
    @JvmStatic
    fun getGoodFullName(fullName: String, gtd: String, country: String): String {
        val sb = StringBuilder(fullName.trim())
        if (gtd.isNotBlank()) sb.append(" ГТД ").append(gtd.trim())
        if (country.isNotBlank()) sb.append(" ").append(country.trim())
        return sb.toString()
    }

    private fun forEachRow(context: Context, doc: PrintableDocument, body: (ExpressionEvaluator) -> Unit) {
        val expr = ExpressionEvaluator(context)
        doc.onStartDocument(expr, null)
        expr.setVariable("Page", "Number", 1)
        doc.setDocHeaderVariables(expr)
        doc.onStartPage(1, expr)
        doc.setPageHeaderVariables(expr)
        for (i in 0 until doc.getRowCount()) {
            expr.setVariable("Row", "Number", i + 1)
            doc.setDocRowVariables(i, expr)
            body(expr)
        }
    }

    /** Sum of the rows of the document. */
    @JvmStatic
    fun getDocRowsSum(context: Context, doc: PrintableDocument): Double {
        var sum = 0.0
        forEachRow(context, doc) { expr -> sum += expr.getDoubleVariable("Row", "Sum") }
        return MoneyUtils.roundMoney(sum)
    }

    /** Sum of the rows that come from orders, i.e. are paid in advance. */
    @JvmStatic
    fun getDocAdvanceSum(context: Context, doc: PrintableDocument): Double {
        var sum = 0.0
        forEachRow(context, doc) { expr ->
            if (expr.getIntVariable("Row", "typeDoc") == TYPE_DOC_ORDER)
                sum += expr.getDoubleVariable("Row", "Sum")
        }
        return MoneyUtils.roundMoney(sum)
    }

    /** A payment with no goods rows (or rows summing to nothing) is an advance ("Аванс"). */
    @JvmStatic
    fun isAdvance(context: Context, doc: PrintableDocument, docRowsSum: Double): Boolean {
        return doc.getRowCount() == 0 || docRowsSum < 0.005
    }

    /**
     * The payment sign of a row: goods of an order are prepaid (in full when the payment covers
     * the order sum, else partly); shipped goods with a debt are a payment of credit; otherwise a
     * full payment.
     */
    @JvmStatic
    fun getCalcMethod(goodFullName: String, docSum: Double, sumDocReason: Double, debtDocReason: Double, typeDoc: Int): Int {
        if (typeDoc == TYPE_DOC_ORDER)
            return if (docSum + 0.005 >= sumDocReason) CALC_FULL_PREPAYMENT else CALC_PARTIAL_PREPAYMENT
        if (debtDocReason > 0.005)
            return CALC_CREDIT_PAYMENT
        return CALC_FULL_PAYMENT
    }
}
