/*
 * Sends JSON requests to the Webkassa service and turns the answers into typed objects. Each
 * request goes either by HTTPS POST to the configured address or through an ApiServiceConnection,
 * as settings.useApiService chooses. The ApiServiceConnection route needs init to run first.
 * sendRequestGetObject checks the answer's error list, then maps its Data member to the requested
 * class. getToken keeps the auth token for later requests.
 */
package ru.drarilix.print.fr_driver.webkassa

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class WKConnection(private val context: Context, private val settings: WKSettings) {
    /**
     * Empty until the first getToken call succeeds; after that every request reuses it, and
     * nothing here clears it.
     */
    private var token = ""
    private var connectionApiService: ApiServiceConnection? = null

    /**
     * Must run before any request when useApiService is set, or sendRequestApiService finds no
     * connection and throws. Each call opens a new connection and replaces the old one.
     */
    fun init() {
        if (settings.useApiService) {
            connectionApiService = connectApiService()
        }
    }

    private fun connectApiService(): ApiServiceConnection {
        val conn = ApiServiceConnection()
        // Blocks the calling thread until the connection is made, which lets init stay a plain,
        // non-suspend call.
        runBlocking(Dispatchers.IO) { conn.connect(context) }
        return conn
    }

    private fun sendRequestHttp(path: String, body: String): String {
        // The service address is a setting (a test service in debug builds is set the same way).
        if (settings.address.isBlank()) throw IOException("Не задан адрес сервиса Webkassa")
        val url = URL("https://" + settings.address.trim().trimEnd('/') + "/" + path.trimStart('/'))
        val conn = url.openConnection() as HttpsURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                instanceFollowRedirects = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.write(body.toByteArray())
            // Any status other than 200 throws before the body is read.
            if (conn.responseCode != 200) {
                throw IOException("Invalid response code ${conn.responseCode}")
            }
            val answers = mutableListOf<ByteArray>()
            // The block is reused for every read, so each chunk is copied to its exact count
            // before the next read overwrites it. The chunks are joined once the stream ends.
            val block = ByteArray(1024 * 16)
            while (true) {
                val count = conn.inputStream.read(block)
                if (count < 0) break
                answers.add(block.copyOf(count))
            }
            val buf = ByteBuffer.allocate(answers.map(ByteArray::size).sum())
            answers.forEach { buf.put(it) }
            // The bytes are decoded with the platform default charset.
            return String(buf.array())
        } finally {
            conn.disconnect()
        }
    }

    private fun sendRequestApiService(path: String, body: String): String {
        // Blocks until the answer arrives. A null connection, or a null answer, becomes an
        // IOException.
        return runBlocking {
            connectionApiService?.sendRequest(path, body)
                    ?: throw IOException("Webkassa APIService не подключен")
        }
    }

    private fun sendRequest(path: String, body: String): String {
        if (settings.useApiService) {
            return sendRequestApiService(path, body)
        } else {
            return sendRequestHttp(path, body)
        }
    }

    /**
     * Runs on the IO dispatcher. The error check comes before parsing, so a service error surfaces
     * as WKException. Only the Data member is mapped to c, and Gson gives null when Data is
     * absent.
     */
    internal suspend fun <T> sendRequestGetObject(req: WKRequest, c: Class<T>): T {
        return withContext(Dispatchers.IO) {
            val answer = sendRequest(req.path, req.stringify())
            checkError(answer)
            val respObj = JsonParser.parseString(answer) as JsonObject
            return@withContext Gson().fromJson<T>(respObj["Data"], c)
        }
    }

    private fun checkError(answer: String) {
        // An answer with no errors list passes. Any error left after the filter throws, and all of
        // them are joined into one message.
        val ans = Gson().fromJson(answer, WKAnswer::class.java)
        // error code 14 is not treated as a failure
        val errors = ans.errors?.filter { it.code != 14 }
        if (!errors.isNullOrEmpty()) {
            throw WKException(errors)
        }
    }

    /**
     * The first call authenticates with the configured username and password. Later calls return
     * the cached token without a request.
     */
    internal suspend fun getToken(): String {
        if (token.isNotBlank()) {
            return token
        }
        val ans = sendRequestGetObject(ReqAuth(settings.username, settings.password), ResAuth::class.java)
        token = ans.token
        return token
    }
}
