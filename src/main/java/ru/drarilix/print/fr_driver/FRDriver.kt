package ru.drarilix.print.fr_driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.MessageException
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.print.fr_driver.webkassa.WebKassa
import ru.drarilix.print.io.PrinterInterface

/**
 * Base of the fiscal register drivers. The register operations block the calling thread and must
 * not run on the UI thread; they report failures as [MessageException]. The chosen driver is
 * stored by class name (key FRDriver) and its settings as a JSON string per driver class.
 */
abstract class FRDriver {

    /** Receives progress messages of a long exchange (sending documents to the OFD). */
    fun interface OfdExchangeListener {
        fun onProgressChanged(message: String)
    }

    /** Loads the driver's settings. */
    abstract fun init(c: Activity, ifs: PrinterInterface, appPrefs: PrintAppPreferences)

    /** Stores the driver and its settings. */
    abstract fun save(appPrefs: PrintAppPreferences)

    /** Interrupts a running exchange. */
    abstract fun stop()

    /** Кассовый чек продажи (приход). */
    @Throws(MessageException::class)
    abstract fun Sale(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient)

    /** Чек по заявке (предоплата). */
    @Throws(MessageException::class)
    abstract fun Order(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient)

    /** Чек оплаты (ПКО). */
    @Throws(MessageException::class)
    abstract fun Payment(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient)

    /** Чек возврата прихода. */
    @Throws(MessageException::class)
    abstract fun Return(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient)

    /** X-отчёт (без гашения). */
    @Throws(MessageException::class)
    abstract fun xReport(ifs: PrinterInterface, agentName: String)

    /** Z-отчёт (закрытие смены). */
    @Throws(MessageException::class)
    abstract fun zReport(ifs: PrinterInterface, agentName: String)

    /** Открытие смены. */
    @Throws(MessageException::class)
    abstract fun openSession(ifs: PrinterInterface, agentName: String)

    /** Закрытие фискального режима (регистрации). */
    @Throws(MessageException::class)
    abstract fun closeRegistration(ifs: PrinterInterface, agentName: String)

    /** Повтор последнего документа. */
    @Throws(MessageException::class)
    abstract fun repeatLastDocument(ifs: PrinterInterface, agentName: String)

    /** Повтор чека документа. */
    @Throws(MessageException::class)
    abstract fun repeatDocument(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String)

    /** Внесение денег в кассу; returns the document number. */
    @Throws(MessageException::class)
    abstract fun cashIn(ifs: PrinterInterface, sum: Double, agentName: String): String

    /** Изъятие денег из кассы; returns the document number. */
    @Throws(MessageException::class)
    abstract fun cashOut(ifs: PrinterInterface, sum: Double, agentName: String): String

    /** Sends the unsent documents to the OFD, reporting progress to the listener. */
    @Throws(MessageException::class)
    abstract fun OfdExchange(ifs: PrinterInterface, agentName: String, listener: OfdExchangeListener): Boolean

    /** Additional setup of the register after its settings changed. */
    @Throws(MessageException::class)
    abstract fun setupFr(ifs: PrinterInterface, agentName: String, appPrefs: PrintAppPreferences): Boolean

    /** The screen that edits the driver settings, or null when it has none. */
    open fun getSettingsIntent(activity: Activity, ifs: PrinterInterface): Intent? = null

    /** Takes the result of the screen from [getSettingsIntent]. */
    open fun onSettingsIntentResult(c: Context, ifs: PrinterInterface, resultCode: Int, data: Intent) {}

    /** The journal of the register's documents, or null when the driver has none. */
    open fun getJournalIntent(c: Context): Intent? = null

    /** Whether the driver needs a connection interface (a network service does not). */
    open val needsInterface: Boolean get() = this !is WebKassa

    companion object {
        /** The drivers offered in the fiscal register settings. */
        @JvmStatic
        fun getDrivers(activity: CommonMaterialActivity): Array<FRDriver> =
            arrayOf(ShtrihM(activity), WebKassa(activity), AtollFPrint11(activity))
    }
}
