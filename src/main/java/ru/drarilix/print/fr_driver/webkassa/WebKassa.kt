/*
 * Carries out cash-register operations by talking to a remote service over a WKConnection rather
 * than to a local printer, so the PrinterInterface argument goes unused in every method. Each
 * working operation follows the same path: build a connection from the in-memory settings, call
 * init, obtain a token, send one typed request, and for printable results load a named print form
 * and render a PDF with showPdf. The settings field is the only shared state; init fills it from
 * storage, onSettingsIntentResult and setupFr replace it, and save or setupFr write it back
 * through PrintAppPreferences. Every failure is logged and rethrown as a MessageException.
 */
package ru.drarilix.print.fr_driver.webkassa

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.print.fr_driver.FRDriver
import ru.drarilix.print.io.PrinterInterface

/**
 * The constructor's context, not the Activity passed to init, is the one used for connections,
 * print forms, preferences and PDF display.
 */
class WebKassa(val context: CommonMaterialActivity) : FRDriver() {

    /**
     * Holds default WKSettings until init or onSettingsIntentResult runs, so any operation called
     * earlier works with those defaults; the type is non-null, so the `!!` uses below never throw.
     */
    private var settings: WKSettings = WKSettings()

    override fun init(c: Activity, ifs: PrinterInterface, appPrefs: PrintAppPreferences) {
        // Replaces the in-memory settings with the stored ones; the appPrefs argument is not read
        // here.
        settings = Utils.getSettings(c)
    }

    override fun save(appPrefs: PrintAppPreferences) {
        // The appPrefs argument is ignored: a fresh PrintAppPreferences on context records this
        // driver and its settings as JSON, and only save() writes them.
        val appPrefs2 = PrintAppPreferences(context, false)
        appPrefs2.setFRDriver(this)
        appPrefs2.setFRDriverSettings(this::class.java, WKSettings.toJson(settings))
        appPrefs2.save()
    }

    override fun xReport(ifs: PrinterInterface, agentName: String) {
        // runBlocking holds the calling thread until the whole network exchange and PDF step
        // finish, so the override stays synchronous for callers.
        runBlocking {
            try {
                val cn = WKConnection(context, settings)
                // init comes before getToken in every operation; the token is then passed into
                // each request object.
                cn.init()
                val token = cn.getToken()
                val cashbox = settings!!.cashbox
                val req = ReqXReport(token, cashbox)
                val rep = cn.sendRequestGetObject(req, ResXReport::class.java)
                val form = Utils.loadForm(context, "X-отчёт")
                // A missing form raises a MessageException inside the try, so the catch below logs
                // it and wraps it a second time.
                form ?: throw MessageException("Не настроена печатная форма X-отчёта.")
                val doc = XReportDocument(settings, rep)
                showPdf(context, doc, form)
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
        }
    }

    override fun zReport(ifs: PrinterInterface, agentName: String) {
        runBlocking {
            try {
                val cn = WKConnection(context, settings)
                cn.init()
                val token = cn.getToken()
                val cashbox = settings!!.cashbox
                val req = ReqZReport(token, cashbox)
                val rep = cn.sendRequestGetObject(req, ResZReport::class.java)
                val form = Utils.loadForm(context, "Z-отчёт")
                form ?: throw MessageException("Не настроена печатная форма Z-отчёта.")
                val doc = XReportDocument(settings, rep)
                showPdf(context, doc, form)
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun repeatDocument(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String) {
        runBlocking {
            try {
                val cn = WKConnection(context, settings)
                cn.init()
                val token = cn.getToken()
                // Both the request and the expected response class are chosen from the document
                // being repeated, so the same code serves different document kinds.
                val req = createRepeatRequest(context, token, settings!!, doc)
                val clazz = getRepeatResponseClass(doc)
                val rep = cn.sendRequestGetObject(req, clazz)
                val form = loadRepeatForm(context, doc)
                // The printable document is built from the service's response together with the
                // original document, not from the local document alone.
                val doc2 = createRepeatPrintableDoc(context, settings, doc, rep)
                showPdf(context, doc2, form)
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
        }
    }

    /**
     * Left empty, so calling it does nothing and reports no error.
     */
    override fun repeatLastDocument(ifs: PrinterInterface, agentName: String) {}

    @Throws(InterruptedException::class)
    override fun cashIn(ifs: PrinterInterface, sum: Double, agentName: String): String = runBlocking {
            try {
                val cn: WKConnection = WKConnection(context, settings)
                cn.init()
                val token = cn.getToken()
                val cashbox = settings!!.cashbox
                val req = ReqCashIn(token, cashbox, sum)
                val rep = cn.sendRequestGetObject(req, ResCashIn::class.java)
                ""
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
    }

    @Throws(InterruptedException::class)
    override fun cashOut(ifs: PrinterInterface, sum: Double, agentName: String): String = runBlocking {
            try {
                val cn: WKConnection = WKConnection(context, settings)
                cn.init()
                val token = cn.getToken()
                val cashbox = settings!!.cashbox
                val req = ReqCashOut(token, cashbox, sum)
                val rep = cn.sendRequestGetObject(req, ResCashOut::class.java)
                ""
            } catch (e: Exception) {
                Log.logError(e)
                throw MessageException(e)
            }
    }

    override fun closeRegistration(ifs: PrinterInterface, agentName: String) {}

    override fun openSession(ifs: PrinterInterface, agentName: String) {}

    @Throws(InterruptedException::class)
    override fun setupFr(ifs: PrinterInterface, agentName: String, appPrefs: PrintAppPreferences): Boolean = runBlocking {
            try {
                val cn: WKConnection = WKConnection(context, settings)
                cn.init()
                val token = cn.getToken()
                val cashbox = settings!!.cashbox
                // An X-report request is sent only to read the taxpayer fields from its response;
                // nothing is printed.
                val req = ReqXReport(token, cashbox)
                val rep: ResXReport = cn.sendRequestGetObject(req, ResXReport::class.java)

                // copy keeps the credentials, cashbox, service flag and address, and replaces only
                // the five taxpayer fields.
                settings = settings!!.copy(
                    taxPayerName = rep.TaxPayerName,
                    taxPayerIN = rep.TaxPayerIN,
                    taxPayerVat = rep.TaxPayerVAT,
                    taxPayerVatSeria = rep.TaxPayerVATSeria,
                    taxPayerVatNumber = rep.TaxPayerVATNumber
                )

                val appPrefs2: PrintAppPreferences = PrintAppPreferences(context, false)
                // Only the settings are written, not setFRDriver as in save, and the appPrefs
                // argument is not used.
                appPrefs2.setFRDriverSettings(this@WebKassa::class.java, WKSettings.toJson(settings))
                appPrefs2.save()

                // Returns true only on success; any failure throws instead of returning false.
                true
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
    }

    override fun stop() {}

    override fun Sale(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient)  {
        runBlocking {
            try {
                val cn = WKConnection(context, settings)
                cn.init()
                // A fresh random UUID per call serves as the document number; the same value is
                // written into the local document and into the request.
                val numDoc = UUID.randomUUID().toString()
                // Filling the document runs on the Main dispatcher, while the network calls stay
                // on the runBlocking thread.
                withContext(Dispatchers.Main) {
                    Utils.fillSaleDocument(doc, numDoc)
                }
                val token = cn.getToken()
                val req =
                    createSaleRequest(context, token, settings!!, numDoc, recipient.address, doc)
                // The response's shift and check numbers are used to reload the registered check
                // from the service, and that reloaded check is printed instead of the local
                // document.
                val rep: ResSale = cn.sendRequestGetObject(req, ResSale::class.java)
                val form = Utils.loadForm(context, "Продажа")
                form ?: throw MessageException("Не настроена печатная форма Продажа.")
                val doc2 = SaleHistoryDocument.load(cn, settings!!, rep.ShiftNumber, rep.CheckNumber, false)
                showPdf(context, doc2, form)
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
        }
    }

    override fun Payment(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient) {
        runBlocking {
            try {
                val cn = WKConnection(context, settings)
                cn.init()
                val numDoc = UUID.randomUUID().toString()
                withContext(Dispatchers.Main) {
                    Utils.fillPaymentDocument(doc, numDoc)
                }
                val token = cn.getToken()
                val req =
                    createPaymentRequest(context, token, settings!!, numDoc, recipient.address, doc)
                // Payment reuses the sale response type, the "Продажа" form and
                // SaleHistoryDocument; only the fill step and the request builder differ from
                // Sale.
                val rep: ResSale = cn.sendRequestGetObject(req, ResSale::class.java)
                val form = Utils.loadForm(context, "Продажа")
                form ?: throw MessageException("Не настроена печатная форма Продажа.")
                val doc2 = SaleHistoryDocument.load(cn, settings!!, rep.ShiftNumber, rep.CheckNumber, false)
                showPdf(context, doc2, form)
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
        }
    }

    override fun Return(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient) {
        runBlocking {
            try {
                val cn: WKConnection = WKConnection(context, settings)
                cn.init()
                val numDoc = UUID.randomUUID().toString()
                withContext(Dispatchers.Main) {
                    Utils.fillReturnDocument(doc, numDoc)
                }
                val token = cn.getToken()
                val req =
                    createReturnSaleRequest(context, token, settings!!, numDoc, recipient.address, doc)
                val rep: ResReturnSale = cn.sendRequestGetObject(req, ResReturnSale::class.java)
                val form = Utils.loadForm(context, "Возврат продажи")
                form ?: throw MessageException("Не настроена печатная форма Возврат продажи.")

                val doc2 =
                    ReturnSaleHistoryDocument.load(cn, settings!!, rep.ShiftNumber, rep.CheckNumber, false)
                showPdf(context, doc2, form)
            } catch (e: Throwable) {
                Log.logError(e)
                throw MessageException(e)
            }
        }
    }

    @Throws(MessageException::class)
    override fun Order(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String, recipient: BuyerCheckRecipient) {
        // Always throws, so callers get a user-facing message instead of a silent no-op.
        throw MessageException("Такая операция не предусмотрена")
    }

    @Throws(MessageException::class)
    override fun OfdExchange(ifs: PrinterInterface, agentName: String, listener: FRDriver.OfdExchangeListener): Boolean {
        // Always throws, and returns no Boolean.
        throw MessageException("Данная операция не реализована")
    }

    override fun getJournalIntent(c: Context): Intent? {
        // The journal screen is offered only in debug mode; otherwise null means no journal.
        return if (ru.drarilix.print.Utils.isDebugMode()) Intent(c, WKJournalActivity::class.java) else null
    }

    override fun getSettingsIntent(activity: Activity, ifs: PrinterInterface): Intent {
        // These extra keys must match the ones read back in onSettingsIntentResult, or the
        // returned values will be missing.
        val intent = Intent(activity, WKSettingsActivity::class.java)
        intent.putExtra("USERNAME", settings!!.username)
        intent.putExtra("PASSWORD", settings!!.password)
        intent.putExtra("CASHBOX", settings!!.cashbox)
        intent.putExtra("USE_APISERVICE", settings!!.useApiService)
        intent.putExtra("ADDRESS", settings!!.address)

        intent.putExtra("TAX_PAYER_NAME", settings!!.taxPayerName)
        intent.putExtra("TAX_PAYER_IN", settings!!.taxPayerIN)
        intent.putExtra("TAX_PAYER_VAT", settings!!.taxPayerVat)
        intent.putExtra("TAX_PAYER_VAT_SERIA", settings!!.taxPayerVatSeria)
        intent.putExtra("TAX_PAYER_VAT_NUMBER", settings!!.taxPayerVatNumber)

        return intent
    }

    override fun onSettingsIntentResult(c: Context, ifs: PrinterInterface, resultCode: Int, data: Intent) {
        super.onSettingsIntentResult(c, ifs, resultCode, data)
        // Any missing string extra makes `!!` throw a NullPointerException, except ADDRESS, which
        // falls back to an empty string; missing boolean extras become false.
        val username = data.getStringExtra("USERNAME")!!
        val password = data.getStringExtra("PASSWORD")!!
        val cashbox = data.getStringExtra("CASHBOX")!!
        val useApiService = data.getBooleanExtra("USE_APISERVICE", false)

        val taxPayerName = data.getStringExtra("TAX_PAYER_NAME")!!
        val taxPayerIn = data.getStringExtra("TAX_PAYER_IN")!!
        val taxPayerVat = data.getBooleanExtra("TAX_PAYER_VAT", false)
        val taxPayerVatSeria = data.getStringExtra("TAX_PAYER_VAT_SERIA")!!
        val taxPayerVatNumber = data.getStringExtra("TAX_PAYER_VAT_NUMBER")!!

        // The arguments are positional, so their order must match the WKSettings constructor, with
        // the address last. The new settings stay in memory until save is called.
        settings = WKSettings(
            username,
            password,
            cashbox,
            useApiService,
            taxPayerName,
            taxPayerIn,
            taxPayerVat,
            taxPayerVatSeria,
            taxPayerVatNumber,
            data.getStringExtra("ADDRESS") ?: ""
        )
    }

    /**
     * This name is what the driver shows wherever it is converted to text.
     */
    override fun toString() = "Webkassa"
}
