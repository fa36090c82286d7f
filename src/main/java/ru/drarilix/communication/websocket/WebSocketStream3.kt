/*
 * Wraps an OkHttp WebSocket as a blocking InputStream and OutputStream pair. connect suspends
 * while openSocket builds a listener and request for each candidate host, and it keeps the first
 * host that succeeds. Reads then block on the current listener, and writes send binary frames on
 * the current socket. A background job checks once a second and closes the stream when no data has
 * arrived within the timeout. close, onError and the listener callbacks all lead to onClosed,
 * which clears the socket, listener and open flag.
 */
package ru.drarilix.communication.websocket

import android.os.SystemClock
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

class WebSocketStream3 internal constructor(
    private val host: String,
    private val path: String,
    private val headers: Map<String, String>,
    private val proxy: ProxyConfig?
) : Closeable {

    private val httpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .proxy(proxy?.toProxy())
        .build()

    /**
     * Zero or less turns off the idle check; openSocket overwrites it with secTimeout * 1000, so a
     * value set before connect is replaced.
     */
    private var noDataTimeoutMs: Int = 0
    private var open = false
    private var socket: WebSocket? = null
    private var listener: WebSocket3Listener? = null
    private var reconnectJob: Job? = null

    val streamInput : InputStream = object : InputStream() {
        override fun available(): Int {
            return listener?.available() ?: 0
        }
        // Blocks the calling thread until the listener returns; a byte of 0xFF comes back as 255,
        // because -1 is kept for a null listener or a zero-length read.
        override fun read(): Int = runBlocking(Dispatchers.IO) {
            val data = ByteArray(1)
            val len = listener?.read(data, 0, 1) ?: -1
            if(len <= 0) -1 else data[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int = runBlocking(Dispatchers.IO) {
            listener?.read(b, off, len) ?: -1
        }

        override fun read(b: ByteArray): Int = runBlocking(Dispatchers.IO) {
            listener?.read(b, 0, b.size) ?: -1
        }
    }

    val streamOutput : OutputStream = object : OutputStream() {
        override fun close() {
            socket?.close(1000, "")
        }

        override fun write(b: Int) {
            // Each single byte goes out as its own binary frame.
            socket?.send(byteArrayOf(b.toByte()).toByteString())
        }

        override fun flush() {}

        override fun write(b: ByteArray) {
            socket?.send(b.toByteString())
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            // Only the slice from off spanning len bytes is sent.
            socket?.send(b.toByteString(off, len))
        }
    }

    val isOpen: Boolean get() = open

    fun setNoDataTimeout(ms: Int) {
        noDataTimeoutMs = ms
    }

    override fun close() {
        socket?.close(1000, null)
        listener?.close()
        listener = null
        onClosed()
    }

    suspend fun connect(secTimeout: Int) {
        open = false
        socket = null
        reconnectJob?.cancel()
        // The monitor starts before any host connects and does nothing while listener is null.
        reconnectJob = GlobalScope.launch { monitorTimeout() }
        var ex: ConnectException? = null
        // hosts are tried in random order until one of them accepts the connection
        val hosts = listOf("relay1.example", "relay2.example").shuffled()
        for (host in hosts) {
            try {
                openSocket(secTimeout, "ws://${host}${path}")
                open = true
                // Clears an error left by an earlier host, so a later success does not throw.
                ex = null
                break
            } catch (t: Throwable) {
                listener?.close()
                listener = null
                ex = ConnectException(t.message)
                // This error stops the loop without trying the remaining hosts, and it is still
                // rethrown below.
                if (t.message?.contains("ERROR_NO_ACC_SYSTEM") == true) {
                    break
                }
            }
        }
        ex?.let { throw it }
    }

    private fun onError(t: Throwable) {
        close()
    }

    private fun onClosed() {
        socket = null
        open = false
        listener?.close()
        listener = null
        // Cancellation runs in a separate coroutine, so onClosed returns without waiting for it.
        GlobalScope.launch {
            reconnectJob?.cancel()
            reconnectJob = null
        }
    }

    private suspend fun monitorTimeout() {
        while (true) {
            listener?.let {
                // Example: with a 5000 ms timeout and last data at 10000 ms, the check closes the
                // stream once elapsedRealtime passes 15000.
                if (noDataTimeoutMs > 0 && SystemClock.elapsedRealtime() - it.msLastDataReceived > noDataTimeoutMs) {
                    close()
                }
            }
            delay(1000)
        }
    }

    private suspend fun openSocket(secTimeout: Int, uri: String) {
        suspendCoroutine{ c ->
            noDataTimeoutMs = secTimeout * 1000
            listener?.close()
            lateinit var newListener: WebSocket3Listener
            // The identity checks make callbacks from a replaced listener ignored, so they cannot
            // close the newer connection.
            newListener = WebSocket3Listener(
                { if (listener === newListener) onClosed() },
                { t -> if (listener === newListener) onError(t) }
            ).apply {
                // The listener receives the continuation, so openSocket stays suspended until the
                // listener resumes it.
                open(c)
            }
            val request = okhttp3.Request.Builder()
                .url(uri)
                .headers(headers.toHeaders())
                .build()
            socket = httpClient.newWebSocket(request, newListener)
            listener = newListener
        }
    }

    companion object {
        private fun fmt2(b: Byte): CharSequence = "%02X".format(b)

        /**
         * Prints 16 bytes per line as two-digit hex; for example, 20 bytes give one line of 16
         * values and one of 4.
         */
        fun dump(data: ByteArray) {
            data.asSequence().chunked(16).forEach { chunk ->
                println(chunk.joinToString(" ", transform = ::fmt2))
            }
        }
    }
}
