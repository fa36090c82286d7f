package ru.drarilix.print.fr_driver.webkassa

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.drarilix.print.PrintableDocument

/**
 * Returns null for any operation type other than the four listed, so callers must handle
 * unsupported journal entries.
 */
internal suspend fun loadDoc(
    context: Context,
    conn: WKConnection,
    settings: WKSettings,
    shift: Int,
    item: ResControlTapeItem
): PrintableDocument? {
    return withContext(Dispatchers.IO) {
        // Matches the exact Russian labels from the control tape; any difference in wording falls
        // through to null.
        when (item.operationTypeText) {
            "Продажа" -> return@withContext SaleHistoryDocument.load(
                conn,
                settings,
                shift,
                item.number,
                true
            )

            "Возврат продажи" -> return@withContext ReturnSaleHistoryDocument.load(
                conn,
                settings,
                shift,
                item.number,
                true
            )

            "Внесение денег в кассу" -> return@withContext CashInDocument.load(
                conn,
                shift,
                item
            )

            "Изъятие денег из кассы" -> return@withContext CashOutDocument.load(
                conn,
                shift,
                item
            )

            else -> return@withContext null
        }
    }
}
