package ru.drarilix.print.fr_driver.webkassa

import android.content.Context
import ru.drarilix.multiversion.Globals
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintableDocumentCheck

/**
 * Helpers of the Webkassa driver: its settings, the print forms of its receipts and reports,
 * and the check identifier written to a document before its check is sent.
 */
object Utils {
    /** The driver settings stored in the print preferences (empty settings when none). */
    @JvmStatic
    fun getSettings(c: Context): WKSettings =
        WKSettings.fromJson(PrintAppPreferences(c, false).getFRDriverSettings(WebKassa::class.java))

    /**
     * The body of the print form named [name] ("Продажа", "Возврат продажи", "X-отчёт", ...)
     * from the print forms of the current database, or null when there is none.
     */
    @JvmStatic
    fun loadForm(context: Context, name: String): String? {
        val db = Globals.CurrentDatabase?.Database ?: return null
        db.rawQuery("SELECT Body FROM PrnForms WHERE DESCR=? LIMIT 1", arrayOf(name)).use { cursor ->
            return if (cursor.moveToNext()) cursor.getString(0) else null
        }
    }

    /** Writes the identifier of the sale check to the document (before the check is sent). */
    suspend fun fillSaleDocument(doc: PrintableDocumentCheck, numDoc: String) {
        SaleCheckNumber(doc, numDoc)()
    }

    /** Writes the identifier of the payment check to the document. */
    suspend fun fillPaymentDocument(doc: PrintableDocumentCheck, numDoc: String) {
        PaymentCheckNumber(doc, numDoc)()
    }

    /** Writes the identifier of the return check to the document. */
    suspend fun fillReturnDocument(doc: PrintableDocumentCheck, numDoc: String) {
        ReturnCheckNumber(doc, numDoc)()
    }
}
