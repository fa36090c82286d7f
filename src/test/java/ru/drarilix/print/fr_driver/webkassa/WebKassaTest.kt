/*
 * Runs the `WebKassa` driver and its request classes against a local HTTPS service started before
 * each test on a free port. Setup removes the Conscrypt providers, writes the service's keystore
 * to a temp file, and makes the service's SSL socket factory the default. It then saves settings
 * with the login, password, cashbox and service address. Teardown stops the service and restores
 * the factory and the providers in their old positions. Tests use either the driver that
 * `PrintAppPreferences` gives back, or raw requests sent through `WKConnection` with a fresh
 * token.
 */
package ru.drarilix.print.fr_driver.webkassa

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.drarilix.common.MessageException
import ru.drarilix.print.FROperationActivity
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.fr_driver.FRDriver
import ru.drarilix.print.io.FRWiFiInterface
import stubs.webkassa.WebKassaServer
import java.io.File
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * The Webkassa driver against the Webkassa stand-in (stubs/webkassa-server) on 127.0.0.1, which the
 * «Адрес сервиса Webkassa» setting points at: authorization and a check, the drawer's cash, the
 * shift's X/Z reports, and the taxpayer details read by setupFr.
 */
@RunWith(RobolectricTestRunner::class)
class WebKassaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service accepts this login and password for this cashbox; any other password is refused.
     */
    private val service = WebKassaServer("cashier@shop.kz", "secret", "SWK00012345")
    /**
     * Set by `startService`, and needed by the address stored in the settings.
     */
    private var port = 0
    private lateinit var defaultFactory: SSLSocketFactory
    /** Robolectric's Conscrypt providers, with their positions: the JVM's TLS does not start with them first. */
    private val conscrypt = Security.getProviders().withIndex().filter { it.value.javaClass.name.startsWith("org.conscrypt") }

    @Before
    fun startService() {
        // The providers are taken out before the service and its TLS context start.
        conscrypt.forEach { Security.removeProvider(it.value.name) }
        // Only the file name is reserved: the file is deleted, so `start` writes a new keystore
        // there.
        val store = File.createTempFile("webkassa", ".p12").apply { delete(); deleteOnExit() }
        // 0 lets the service choose a port, and the chosen one is returned.
        port = service.start(0, store)
        // The device trusts the service's certificate
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(service.sslContext.socketFactory)
        // Must come after `start`, because the stored address includes the chosen port.
        setPassword("secret")
    }

    @After
    fun stopService() {
        service.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        // `withIndex` counts from 0 but `insertProviderAt` counts from 1, hence `index + 1`.
        conscrypt.forEach { Security.insertProviderAt(it.value, it.index + 1) }
    }

    private fun setPassword(password: String) {
        val prefs = PrintAppPreferences(app, false)
        // The settings are stored as JSON under the driver's class.
        prefs.setFRDriverSettings(WebKassa::class.java,
            WKSettings.toJson(WKSettings("cashier@shop.kz", password, "SWK00012345", address = "127.0.0.1:$port")))
        prefs.save()
    }

    /** The driver as the register screen takes it from the settings. */
    private fun driver(): FRDriver {
        val prefs = PrintAppPreferences(app, false)
        // The activity is built but never set up; it only serves as the driver's context.
        val screen = Robolectric.buildActivity(FROperationActivity::class.java, Intent(app, FROperationActivity::class.java)).get()
        prefs.setFRDriver(WebKassa(screen))
        prefs.save()
        // Reads back the stored driver, as the screen would, and initialises it with an interface
        // and the preferences.
        return prefs.getFRDriver(screen)!!.also { it.init(screen, FRWiFiInterface(app), prefs) }
    }

    /**
     * Fetches a token first, then builds the request with it and waits for the decoded response.
     */
    private fun <T> request(make: (String) -> WKRequest, c: Class<T>): T = runBlocking {
        val cn = WKConnection(app, Utils.getSettings(app))
        cn.sendRequestGetObject(make(cn.getToken()), c)
    }

    private fun xReport() = request({ ReqXReport(it, "SWK00012345") }, ResXReport::class.java)

    @Test
    fun aWrongPasswordIsRefusedAndACheckIsRegisteredOnce() {
        setPassword("wrong")
        val denied = runCatching { driver().cashIn(FRWiFiInterface(app), 10.0, "Иванов") }.exceptionOrNull()
        // A wrong password surfaces from the driver as `MessageException` carrying the service's
        // text.
        assertTrue(denied.toString(), denied is MessageException && denied.message!!.contains("Неверный логин или пароль"))

        setPassword("secret")
        // Every call builds the same check with external number "doc-1", so a repeated send counts
        // as a duplicate.
        val check = { token: String ->
            ReqCheck(token, "SWK00012345", OPERATION_SALE,
                listOf(ReqPosition(2.0, 10.5, 0.0, 0.0, TAX_NONE, "Чай", "1", 1.0, 0.0, "0", false, false, false, 796, null)),
                listOf(ReqPayment(50.0, PAYMENT_CASH)), 0.0, 2, "doc-1", null, null)
        }
        val sale = request(check, ResSale::class.java)
        val history = request({ ReqHistoryByNumber(it, "SWK00012345", sale.CheckNumber, sale.ShiftNumber) }, ResHistorySale::class.java)
        assertEquals(20.0, history.Total, 0.0)
        // 50 is paid in cash against a total of 20, which leaves 30 in change.
        assertEquals(30.0, history.Change, 0.0)
        assertEquals("Чай", history.Positions.single().PositionName)
        // sent again under the same number, the check is not registered twice
        assertEquals(sale.CheckNumber, request(check, ResSale::class.java).CheckNumber)
        val x = xReport()
        assertEquals(1, x.Sell!!.Count)
        // The drawer holds the sale's 20 once, not twice.
        assertEquals(20.0, x.SumInCashbox, 0.0)
    }

    @Test
    fun cashOutPastTheDrawerIsRefused() {
        val driver = driver()
        val ifs = FRWiFiInterface(app)
        driver.cashIn(ifs, 100.0, "Иванов")
        // 100 in and 30 out leave 70.
        driver.cashOut(ifs, 30.0, "Иванов")

        // 80 is more than the 70 held.
        val refused = runCatching { driver.cashOut(ifs, 80.0, "Иванов") }.exceptionOrNull()
        assertTrue(refused.toString(), refused is MessageException && refused.message!!.contains("Недостаточно наличных"))
        // The refused payout leaves the drawer at 70.
        assertEquals(70.0, xReport().SumInCashbox, 0.0)
    }

    @Test
    fun zClosesTheShiftAndASecondZIsRefused() {
        // The cash-in opens shift 1.
        driver().cashIn(FRWiFiInterface(app), 10.0, "Иванов")
        assertEquals(1, xReport().ShiftNumber)

        val z = request({ ReqZReport(it, "SWK00012345") }, ResZReport::class.java)
        assertEquals(1, z.ShiftNumber)
        assertEquals(10.0, z.PutMoneySum, 0.0)
        val again = runCatching { request({ ReqZReport(it, "SWK00012345") }, ResZReport::class.java) }.exceptionOrNull()
        // A second Z with no open shift fails as `WKException`, not `MessageException`.
        assertTrue(again.toString(), again is WKException && again.message!!.contains("не открыта"))
        // the next shift starts empty, the drawer keeps its cash
        val x = xReport()
        assertEquals(2, x.ShiftNumber)
        // Sums paid in are counted per shift.
        assertEquals(0.0, x.PutMoneySum, 0.0)
        assertEquals(10.0, x.SumInCashbox, 0.0)
    }

    @Test
    fun setupReadsTheTaxpayerFromTheServiceAndKeepsIt() {
        // `setupFr` reports success and stores the details it read.
        assertTrue(driver().setupFr(FRWiFiInterface(app), "Иванов", PrintAppPreferences(app, false)))

        // Read again from storage, so the check covers what was saved.
        val stored = Utils.getSettings(app)
        assertEquals("ТОО «Стенд»", stored.taxPayerName)
        assertEquals("000000000000", stored.taxPayerIN)
        // the cashier's login and the cashbox are kept
        assertEquals("cashier@shop.kz", stored.username)
        assertEquals("SWK00012345", stored.cashbox)
    }
}
