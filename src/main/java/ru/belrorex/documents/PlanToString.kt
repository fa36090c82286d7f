package ru.belrorex.documents

import android.content.Context
import ru.drarilix.common.CommonFormats
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.SalesHelp

/**
 * The sales plan of the row's good as a quantity in the row's unit (cell "<План> <Ед>"). The plan
 * is a script of the sales help; a plan that uses the client's rest ("КонОстаток") is not shown,
 * a negative result is shown as zero and a failing script leaves the cell empty.
 */
fun planToString(context: Context, row: GoodRow, salesHelp: SalesHelp, showRestAsUpSht: Boolean): String {
    if (salesHelp.plan.isEmpty() || salesHelp.plan.contains("КонОстаток")) return ""
    val evaluator = ExpressionEvaluator(context)
    return try {
        evaluator.setVariable("Rest", "КонОстаток", row.clientRest ?: 0.0)
        val planCount = CommonFormats.formatDoubleToServer.parse(evaluator.evaluate(salesHelp.plan))
        val plan = Math.max(0.0, planCount?.toDouble() ?: 0.0)
        Formatter.formatGoodBaseCount(plan, row.good, row.unit, true, false, false, showRestAsUpSht)
    } catch (e: Exception) {
        ""
    } finally {
        evaluator.close()
    }
}
