package ru.drarilix.print.fr_driver.webkassa

import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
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
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.Collections
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * The Webkassa driver against a Webkassa service stand-in on 127.0.0.1 (HTTPS with a certificate
 * made for the test): authorization, cash operations, the taxpayer details read by setupFr, and
 * the service's errors.
 */
@RunWith(RobolectricTestRunner::class)
class WebKassaTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpsServer
    private val requests = Collections.synchronizedList(mutableListOf<Pair<String, JsonObject>>())
    /** The reply of the service by request path (the JSON the driver expects). */
    private val replies = mutableMapOf(
        "/api/Authorize" to """{"Data":{"Token":"T-1"}}""",
        "/api/MoneyOperation" to """{"Data":{"OfflineMode":false,"Sum":150.5,"DateTime":"15.12.2026 10:00:00"}}""",
        "/api/XReport" to """{"Data":{"TaxPayerName":"ТОО Ромашка","TaxPayerIN":"123456789012","TaxPayerVAT":true,
            "TaxPayerVATSeria":"12345","TaxPayerVATNumber":"0012345","ShiftNumber":7,"SumInCashbox":1000.0}}""",
    )
    private lateinit var defaultFactory: SSLSocketFactory
    private lateinit var defaultVerifier: HostnameVerifier
    /** Robolectric's Conscrypt providers, with their positions: the JVM's TLS does not start with them first. */
    private val conscrypt = Security.getProviders().withIndex().filter { it.value.javaClass.name.startsWith("org.conscrypt") }

    @Before
    fun startService() {
        conscrypt.forEach { Security.removeProvider(it.value.name) }
        val password = "changeit".toCharArray()
        val store = File.createTempFile("webkassa", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "wk", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null,
            )
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += exchange.requestURI.path to JsonParser.parseString(body).asJsonObject
            val reply = (replies[exchange.requestURI.path] ?: """{"Errors":[{"Code":404,"Text":"Нет метода"}]}""")
                .toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        // The device trusts the service's certificate
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)

        val prefs = PrintAppPreferences(app, false)
        prefs.setFRDriverSettings(
            WebKassa::class.java,
            WKSettings.toJson(WKSettings("cashier@shop.kz", "secret", "SWK00012345", address = "127.0.0.1:${server.address.port}"))
        )
        prefs.save()
    }

    @After
    fun stopService() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier)
        conscrypt.forEach { Security.insertProviderAt(it.value, it.index + 1) }
    }

    /** The driver as the register screen takes it from the settings. */
    private fun driver(): FRDriver {
        val prefs = PrintAppPreferences(app, false)
        val screen = Robolectric.buildActivity(FROperationActivity::class.java, Intent(app, FROperationActivity::class.java)).get()
        prefs.setFRDriver(WebKassa(screen))
        prefs.save()
        return prefs.getFRDriver(screen)!!.also { it.init(screen, FRWiFiInterface(app), prefs) }
    }

    @Test
    fun cashInAndOutAreSentWithTheTokenOfTheCashierSession() {
        val driver = driver()
        val ifs = FRWiFiInterface(app)

        driver.cashIn(ifs, 150.5, "Иванов")
        driver.cashOut(ifs, 20.0, "Иванов")

        assertEquals(listOf("/api/Authorize", "/api/MoneyOperation", "/api/Authorize", "/api/MoneyOperation"), requests.map { it.first })
        val auth = requests[0].second
        assertEquals("cashier@shop.kz", auth["Login"].asString)
        assertEquals("secret", auth["Password"].asString)
        val cashIn = requests[1].second
        assertEquals("T-1", cashIn["Token"].asString)
        assertEquals("SWK00012345", cashIn["CashboxUniqueNumber"].asString)
        assertEquals(150.5, cashIn["Sum"].asDouble, 0.0)
        assertEquals(0, cashIn["OperationType"].asInt)
        assertEquals(1, requests[3].second["OperationType"].asInt)
        assertEquals(20.0, requests[3].second["Sum"].asDouble, 0.0)
    }

    @Test
    fun setupReadsTheTaxpayerFromTheServiceAndKeepsIt() {
        assertTrue(driver().setupFr(FRWiFiInterface(app), "Иванов", PrintAppPreferences(app, false)))

        val stored = Utils.getSettings(app)
        assertEquals("ТОО Ромашка", stored.taxPayerName)
        assertEquals("123456789012", stored.taxPayerIN)
        assertTrue(stored.taxPayerVat)
        assertEquals("12345", stored.taxPayerVatSeria)
        assertEquals("0012345", stored.taxPayerVatNumber)
        // the cashier's login and the cashbox are kept
        assertEquals("cashier@shop.kz", stored.username)
        assertEquals("SWK00012345", stored.cashbox)
        assertEquals("/api/XReport", requests.last().first)
    }

    @Test
    fun theServicesErrorsReachTheUserExceptTheIgnoredCode14() {
        replies["/api/MoneyOperation"] = """{"Data":null,"Errors":[{"Code":11,"Text":"Смена превысила 24 часа"}]}"""
        val error = runCatching { driver().cashIn(FRWiFiInterface(app), 10.0, "Иванов") }.exceptionOrNull()
        assertTrue(error.toString(), error is MessageException)
        assertTrue(error!!.message, error.message!!.contains("11: Смена превысила 24 часа"))

        replies["/api/MoneyOperation"] = """{"Data":{"Sum":10.0},"Errors":[{"Code":14,"Text":"Автономный режим"}]}"""
        assertEquals("", driver().cashIn(FRWiFiInterface(app), 10.0, "Иванов"))

        replies["/api/Authorize"] = """{"Errors":[{"Code":2,"Text":"Неверный логин или пароль"}]}"""
        val denied = runCatching { driver().cashOut(FRWiFiInterface(app), 10.0, "Иванов") }.exceptionOrNull()
        assertTrue(denied!!.message, denied.message!!.contains("2: Неверный логин или пароль"))
        assertEquals("/api/Authorize", requests.last().first)
    }
}
