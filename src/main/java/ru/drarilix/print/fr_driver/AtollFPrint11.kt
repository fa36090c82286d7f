/*
 * Drives a fiscal register through a vendor library that keeps its own connection settings as a
 * string, so the app's interface arguments go unused. Every operation runs inside execute, which
 * creates a library object, applies the stored settings, opens the connection, prepares the
 * register for a new document if asked, and always closes and destroys the object afterwards.
 * Receipt operations fill an ExpressionEvaluator from the document in the order a printed form
 * would and turn its variables into text lines, positions and one payment. The resulting document
 * number then reaches the document on the main thread. The settings field is the link between the
 * library's settings screen, this object and the preferences.
 */
package ru.drarilix.print.fr_driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentTypeCard
import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintableDocument
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.resources.R
import ru.obvonex.drivers10.fptr.Fptr
import ru.obvonex.drivers10.fptr.IFptr
import ru.obvonex.drivers10.fptr.settings.SettingsActivity

/**
 * Fiscal register driver over the vendor's driver library ([IFptr]). The library connects by its
 * own settings (port, address), edited on its settings screen and stored as JSON, so the driver
 * needs no connection interface of the app.
 */
class AtollFPrint11(private val context: Context) : FRDriver() {
    /**
     * An empty value skips setSettings in execute, so the library connects with its own settings.
     */
    private var settings = ""
    /**
     * Created on first use. It runs the main-thread callbacks launched by printed, and stop
     * cancels them.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }
    /**
     * Set by stop, possibly from another thread, and reset by each execute. Only the exchange loop
     * in OfdExchange checks it.
     */
    @Volatile
    private var stop = false

    override fun toString(): String = context.getString(R.string.atolFPrint11)

    override val needsInterface: Boolean get() = false

    override fun getSettingsIntent(activity: Activity, ifs: PrinterInterface): Intent =
        Intent(activity, SettingsActivity::class.java).putExtra(SettingsActivity.DEVICE_SETTINGS, settings)

    /**
     * A cancelled screen, or a result without the settings extra, keeps the current settings.
     */
    override fun onSettingsIntentResult(c: Context, ifs: PrinterInterface, resultCode: Int, data: Intent) {
        if (resultCode != Activity.RESULT_OK) return
        settings = data.getStringExtra(SettingsActivity.DEVICE_SETTINGS) ?: return
    }

    override fun init(c: Activity, ifs: PrinterInterface, appPrefs: PrintAppPreferences) {
        // Missing stored settings become empty, which leaves the library's own settings in effect.
        settings = appPrefs.getFRDriverSettings(javaClass) ?: ""
    }

    /**
     * Stores the class name and the settings string under the per-class key, then calls save on
     * the preferences.
     */
    override fun save(appPrefs: PrintAppPreferences) {
        appPrefs.setFRDriver(this)
        appPrefs.setFRDriverSettings(javaClass, settings)
        appPrefs.save()
    }

    /**
     * Cancelling the scope's children drops any number callback from printed that has not run yet.
     */
    override fun stop() {
        stop = true
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Library calls return 0 on success. Any other code becomes a MessageException carrying the
     * library's error description.
     */
    private fun check(fptr: IFptr, result: Int) {
        if (result != 0) throw MessageException(fptr.errorDescription())
    }

    /**
     * Connects with the stored settings (the library's own when none are stored), brings the
     * register to a state for a new document when [prepare] (cancels a receipt left open, opens a
     * closed shift) and runs [body]; the connection is closed afterwards.
     */
    @Throws(MessageException::class)
    private fun <T> execute(agentName: String, prepare: Boolean = true, body: (IFptr) -> T): T {
        // Each run starts unstopped, so an earlier stop does not cut short the next operation.
        stop = false
        val fptr: IFptr = Fptr(context)
        try {
            // Applied before open so that the connection uses them.
            if (settings.isNotEmpty()) check(fptr, fptr.setSettings(settings))
            check(fptr, fptr.open())
            if (prepare) {
                // A receipt left open is cancelled first, so the new document does not add to it.
                if (fptr.isReceiptOpened) check(fptr, fptr.cancelReceipt())
                when (fptr.shiftState()) {
                    // An expired shift is not reopened here; the operation fails until zReport
                    // closes it.
                    IFptr.SHIFT_EXPIRED -> throw MessageException("Необходимо снять Z-отчёт")
                    IFptr.SHIFT_CLOSED -> check(fptr, fptr.openShift(agentName))
                }
            }
            return body(fptr)
        } catch (e: MessageException) {
            Log.logError(e)
            throw e
        } catch (e: Throwable) {
            Log.logError(e)
            throw MessageException(e.message, e)
        } finally {
            fptr.close()
            fptr.destroy()
        }
    }

    /** Hands the receipt's number to the document on the main thread. */
    private fun printed(doc: PrintableDocumentCheck, number: String) {
        // The number is computed on the calling thread; only the callback moves to Main.
        scope.launch(Dispatchers.Main) { doc.onFiscalCheckPrinted(number) }
    }

    /**
     * A receipt of [receiptType] for the document: its title, the buyer, one position per row
     * (a PKO without rows: one advance position of its sum) and the payment of its sum by the
     * buyer's payment type. Returns the document number.
     */
    private fun printReceipt(fptr: IFptr, doc: PrintableDocument, receiptType: Int, agentName: String,
                             recipient: BuyerCheckRecipient): String {
        // A fresh evaluator for each receipt. It is closed in finally, and a failing close is
        // ignored.
        val expr = ExpressionEvaluator(context)
        try {
            // Same order as form printing: document start, page number 1, document header, page
            // start and page header, then rows, then footers.
            doc.onStartDocument(expr, null)
            expr.setVariable("Page", "Number", 1)
            doc.setDocHeaderVariables(expr)
            doc.onStartPage(1, expr)
            doc.setPageHeaderVariables(expr)

            check(fptr, fptr.openReceipt(receiptType, agentName))
            val docNumber = expr.getStringVariable("Doc", "Number")
            // Example: Descr "Sale" and Number "15" give "Sale №15". An empty number leaves only
            // the description and a trailing space.
            check(fptr, fptr.printText("${expr.getStringVariable("Doc", "Descr")} ${if (docNumber.isNotEmpty()) "№$docNumber" else ""}"))
            val buyer = expr.getStringVariable("Client", "OfficialName")
            if (buyer.isNotBlank())
                check(fptr, fptr.printText("${context.getString(R.string.buyer)}: $buyer"))
            // The card line is printed only for card payments with a non-blank card text.
            if (recipient.paymentType is PaymentTypeCard && recipient.paymentCard.isNotBlank())
                check(fptr, fptr.printText("Банковская карта: ${recipient.paymentCard}"))

            val rows = doc.getRowCount()
            for (row in 0 until rows) {
                expr.setVariable("Row", "Number", row + 1)
                doc.setDocRowVariables(row, expr)
                // Dashes are trimmed from both ends of GTD, so a value made only of dashes becomes
                // empty before the name is built.
                val name = FRUtils.getGoodFullName(
                    expr.getStringVariable("Row", "GoodFullName"),
                    expr.getStringVariable("Row", "GTD").trim('-'),
                    expr.getStringVariable("Row", "Country")
                )
                val count = expr.getDoubleVariable("Row", "Count")
                val bonus = expr.getDoubleVariable("Row", "Bonus")
                if (count > 0.0)
                    // The price is derived from the row sum. For example, Sum 300 with Count 3
                    // registers 3 at price 100. Rows with a count of zero or less register nothing
                    // here, which also avoids dividing by zero.
                    check(fptr, fptr.registration(name, expr.getDoubleVariable("Row", "Sum") / count, count))
                if (bonus > 0.0)
                    // The bonus quantity is registered as a separate position under the same name
                    // at zero price.
                    check(fptr, fptr.registration(name, 0.0, bonus))
            }
            doc.setPageFooterVariables(expr)
            doc.setDocFooterVariables(expr)
            // Read after both footer calls, so any value they set for Doc Sum is the one paid.
            val sum = expr.getDoubleVariable("Doc", "Sum")
            if (rows == 0)
                check(fptr, fptr.registration("Аванс", sum, 1.0))

            // The whole document sum is paid in one payment of the buyer's type.
            when (recipient.paymentType) {
                is PaymentTypeCash -> check(fptr, fptr.payment(IFptr.PAYMENT_CASH, sum))
                is PaymentTypeCard -> check(fptr, fptr.payment(IFptr.PAYMENT_ELECTRONICALLY, sum))
                // With no payment type nothing is paid, and the register does not close the receipt.
                else -> {}
            }
            check(fptr, fptr.closeReceipt())
            // The number comes from the register after closing, not from the document's own
            // number.
            return fptr.documentNumber().toString()
        } finally {
            runCatching { expr.close() }
        }
    }

    @Throws(MessageException::class)
    override fun Sale(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient) {
        // Sale, Order and Payment all register a sell receipt; only Return uses the return type.
        printed(doc, execute(agentName) { printReceipt(it, doc, IFptr.RECEIPT_SELL, agentName, recipient) })
    }

    @Throws(MessageException::class)
    override fun Order(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient) {
        printed(doc, execute(agentName) { printReceipt(it, doc, IFptr.RECEIPT_SELL, agentName, recipient) })
    }

    @Throws(MessageException::class)
    override fun Payment(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient) {
        printed(doc, execute(agentName) { printReceipt(it, doc, IFptr.RECEIPT_SELL, agentName, recipient) })
    }

    @Throws(MessageException::class)
    override fun Return(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient) {
        printed(doc, execute(agentName) { printReceipt(it, doc, IFptr.RECEIPT_SELL_RETURN, agentName, recipient) })
    }

    @Throws(MessageException::class)
    override fun xReport(ifs: PrinterInterface, agentName: String) {
        // Reports run without preparation, so no shift is opened and no open receipt is cancelled
        // first.
        execute(agentName, false) { check(it, it.reportX(agentName)) }
    }

    @Throws(MessageException::class)
    override fun zReport(ifs: PrinterInterface, agentName: String) {
        execute(agentName, false) {
            // Because preparation is off, an open receipt is cancelled here before the shift is
            // closed.
            if (it.isReceiptOpened) check(it, it.cancelReceipt())
            check(it, it.closeShift(agentName))
        }
    }

    @Throws(MessageException::class)
    override fun openSession(ifs: PrinterInterface, agentName: String) {
        // Opening the shift is done by the preparation.
        execute(agentName) {}
    }

    @Throws(MessageException::class)
    override fun closeRegistration(ifs: PrinterInterface, agentName: String) {
        // Runs without preparation, so fiscal mode is closed with the register in its current
        // state.
        execute(agentName, false) { check(it, it.closeFiscalMode(agentName)) }
    }

    @Throws(MessageException::class)
    override fun repeatLastDocument(ifs: PrinterInterface, agentName: String) {
        execute(agentName, false) { check(it, it.reprintLastDocument()) }
    }

    @Throws(MessageException::class)
    override fun repeatDocument(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String) {
        // Always fails. Only the last document can be reprinted, through repeatLastDocument.
        throw MessageException("Касса не поддерживает повторную печать чека")
    }

    @Throws(MessageException::class)
    override fun cashIn(ifs: PrinterInterface, sum: Double, agentName: String): String =
        execute(agentName) {
            // Runs with preparation, so a closed shift is opened first. The returned number is the
            // register's document number after the operation; cashOut below works the same way.
            check(it, it.cashIncome(sum))
            it.documentNumber().toString()
        }

    @Throws(MessageException::class)
    override fun cashOut(ifs: PrinterInterface, sum: Double, agentName: String): String =
        execute(agentName) {
            check(it, it.cashOutcome(sum))
            it.documentNumber().toString()
        }

    @Throws(MessageException::class)
    override fun OfdExchange(ifs: PrinterInterface, agentName: String, listener: OfdExchangeListener): Boolean =
        execute(agentName, false) {
            // Runs one exchange per round and re-reads the count, so each progress message shows
            // what remains before that round. A stop ends the loop between rounds. The result is
            // true only when nothing is left; for example, 3 unsent with a stop after the first
            // round returns false.
            var unsent = it.unsentDocuments()
            while (unsent > 0 && !stop) {
                listener.onProgressChanged("Осталось отправить документов: $unsent")
                check(it, it.exchangeOfd())
                unsent = it.unsentDocuments()
            }
            if (unsent == 0) listener.onProgressChanged("Все документы отправлены")
            unsent == 0
        }

    // Дополнительная настройка кассы не выполняется
    override fun setupFr(ifs: PrinterInterface, agentName: String, appPrefs: PrintAppPreferences): Boolean = true
}
