/*
 * Runs the exchange protocol over a WebSocketStream3. Connect builds two chains: outgoing data
 * goes through a DeflaterOutputStream into EncryptedOutputStream, and incoming data comes from
 * EncryptedInputStream through InflatedStreams, one inflated stream per reply. SendFinish and
 * Flush each end the current deflate stream and start a new one on the same encrypted output, so
 * the peer sees a separate deflate stream for each message. Connect must come before every other
 * call, and initCrypto after it turns on encryption in both directions. stop sets a flag that the
 * send and receive calls check, then closes the socket.
 */
package ru.drarilix.communication.websocket

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.runBlocking
import ru.drarilix.communication.CommunicationChannel
import ru.drarilix.communication.EncryptedInputStream
import ru.drarilix.communication.EncryptedOutputStream
import ru.drarilix.communication.InflatedStreams
import ru.drarilix.communication.R

/**
 * Connection to the exchange server through the relay: binary WebSocket frames carry the same
 * compressed (and, after initCrypto, encrypted) streams as the direct TCP connection. The relay
 * learns the accounting system (login), the device and the relay password from the request path.
 */
open class WsChannel3(
    private val context: Context,
    private val charset: Charset,
    private var timeout: Int,
    private val host: String,
    private val login: String,
    private val deviceId: String,
    private val password: String?,
    private val proxy: ProxyConfig?
) : CommunicationChannel {

    private var stream: WebSocketStream3? = null
    private var encryptedInput: EncryptedInputStream? = null
    private var encryptedOutput: EncryptedOutputStream? = null
    private var compressedOutput: DeflaterOutputStream? = null
    private var decodedInput: InputStream? = null
    private lateinit var inflatedStreams: InflatedStreams

    /**
     * Volatile so that a send or receive running on one thread sees a stop() made on another.
     */
    @Volatile
    private var stopped = false

    private fun path(): String {
        // Each value is URL-encoded, and a null password becomes an empty parameter; for example
        // "a b&c" is sent as "a+b%26c".
        val enc = { s: String? -> URLEncoder.encode(s ?: "", "UTF-8") }
        return "/?login=${enc(login)}&device=${enc(deviceId)}&password=${enc(password)}"
    }

    private fun checkStopped() {
        if (stopped)
            throw IOException(context.getString(R.string.msgDeInterruptedByUser))
    }

    @Throws(IOException::class)
    override fun Connect() {
        val ws = WebSocketStream3(host, path(), emptyMap(), proxy)
        try {
            // A timeout of 0 or less is replaced by 60, and runBlocking holds the calling thread
            // until the handshake ends.
            runBlocking { ws.connect(if (timeout > 0) timeout else 60) }
        } catch (e: ConnectException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is rethrown as ConnectException so callers handle one type, with
            // the server-not-found text when there is no message.
            throw ConnectException(e.message ?: context.getString(R.string.msgServerNotFound))
        }
        // A stop() made during the handshake ends Connect here, before any stream is set up.
        checkStopped()
        stream = ws
        encryptedInput = EncryptedInputStream(ws.streamInput)
        encryptedOutput = EncryptedOutputStream(ws.streamOutput)
        compressedOutput = DeflaterOutputStream(encryptedOutput)
        inflatedStreams = InflatedStreams(encryptedInput)
        decodedInput = inflatedStreams.next()
    }

    private fun connected(): WebSocketStream3 = stream ?: throw IOException(context.getString(R.string.msgConnectionLost))

    /**
     * Before Connect both encrypted streams are null, so this call then does nothing.
     */
    override fun initCrypto(crypt0key: String, gp: String, pp: String) {
        encryptedInput?.initCrypto(context, crypt0key, gp, pp)
        encryptedOutput?.initCrypto(context, crypt0key, gp, pp)
    }

    @Throws(IOException::class)
    override fun ReceiveData(buffer: ByteArray, maxLen: Int): Int {
        connected()
        // Unlike ReceiveString, this never moves on to the next inflated stream, so -1 marks the
        // end of the current reply.
        val n = decodedInput!!.read(buffer, 0, maxLen)
        checkStopped()
        return if (n < 0) -1 else n
    }

    @Throws(IOException::class)
    override fun ReceiveString(): String {
        val ws = connected()
        val bytes = ByteArrayOutputStream()
        // Counts consecutive stream ends with no byte read between them.
        var emptyStreams = 0
        while (true) {
            checkStopped()
            val ch = decodedInput!!.read()
            if (ch == -1) {
                // End of one reply stream: the next one starts with a new inflater, first on the
                // bytes of it that the old one had already read. A stream that ends at once twice
                // in a row means the socket is gone.
                if (!ws.isOpen || ++emptyStreams > 1)
                    throw IOException(context.getString(R.string.msgConnectionLost))
                decodedInput = inflatedStreams.next()
                continue
            }
            emptyStreams = 0
            if (ch == '\n'.code)
                break
            bytes.write(ch)
        }
        // A trailing CR is dropped, so "OK\r\n" gives "OK".
        return String(bytes.toByteArray(), charset).trimEnd('\r', '\n')
    }

    /**
     * Any error from available() is reported as no data rather than thrown.
     */
    override fun DataPresent(): Boolean = try {
        (decodedInput?.available() ?: 0) > 0
    } catch (e: Exception) {
        false
    }

    @Throws(IOException::class)
    override fun SendData(buffer: ByteArray, len: Int) {
        checkStopped()
        connected()
        compressedOutput!!.write(buffer, 0, len)
    }

    @Throws(IOException::class)
    override fun SendString(s: String) {
        val b = s.toByteArray(charset)
        SendData(b, b.size)
    }

    override fun Disconnect() {
        stream?.close()
        stream = null
    }

    override fun setTimeout(timeoutSeconds: Int) {
        timeout = timeoutSeconds
        // Seconds are kept for later and converted to milliseconds for the live stream: 30 becomes
        // 30000.
        stream?.setNoDataTimeout(timeoutSeconds * 1000)
    }

    @Throws(IOException::class)
    override fun SendFinish() {
        connected()
        // A zero byte ends the message before the deflate stream is finished; a finished
        // DeflaterOutputStream cannot take more data, hence the new one.
        compressedOutput!!.write(0)
        compressedOutput!!.finish()
        compressedOutput = DeflaterOutputStream(encryptedOutput)
    }

    @Throws(IOException::class)
    override fun Flush() {
        connected()
        compressedOutput!!.finish()
        // Same as SendFinish but without the zero byte.
        compressedOutput!!.flush()
        compressedOutput = DeflaterOutputStream(encryptedOutput)
    }

    override fun stop() {
        stopped = true
        // The flag is set first, so the checks after an interrupted read report the user
        // interruption.
        Disconnect()
    }
}
