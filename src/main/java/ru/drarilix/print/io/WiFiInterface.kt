/*
 * Sends print jobs over a TCP socket to address and port. Both are read from preferences under the
 * constructor's keys at construction and written back by save. connect opens the socket on first
 * use and reuses it while it is connected and not closed. getStream wraps its output so that
 * closing the stream closes the socket. getStreams returns the raw socket streams, leaving the
 * socket to close(context).
 */
package ru.drarilix.print.io

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import ru.drarilix.common.MessageException
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.resources.R

/**
 * A network printer reached over TCP (raw port 9100 by default). Every job opens one socket; the
 * printer's replies are not read by any driver.
 */
open class WiFiInterface protected constructor(
    context: Context,
    private val keyAddress: String,
    private val keyPort: String
) : PrinterInterface(context) {
    /**
     * The public constructor with the printer's keys, found by PrinterInterface.create through its
     * single Context parameter.
     */
    constructor(context: Context) : this(context, "WiFiInterfaceAddress", "WiFiInterfacePort")

    var address: String = ""
    var port: Int = DEFAULT_PORT

    private var socket: Socket? = null

    init {
        load(PrintAppPreferences(context, false))
    }

    private fun load(prefs: PrintAppPreferences) {
        address = prefs.getString(keyAddress, "") ?: ""
        // A port that was never stored reads as 9100.
        port = prefs.getInt(keyPort, DEFAULT_PORT)
    }

    @Throws(MessageException::class)
    private fun connect(): Socket {
        socket?.let { if (it.isConnected && !it.isClosed) return it }
        if (address.isBlank())
            throw MessageException("Не задан адрес принтера")
        try {
            val s = Socket()
            // Both connecting and every read on the socket give up after TIMEOUT, 15 000 ms,
            // instead of blocking indefinitely.
            s.connect(InetSocketAddress(address, port), TIMEOUT)
            s.soTimeout = TIMEOUT
            socket = s
            return s
        } catch (e: Exception) {
            throw MessageException("Нет связи с принтером $address:$port: ${e.message}", e)
        }
    }

    @Throws(MessageException::class)
    override fun getStream(n: Int): OutputStream {
        val s = connect()
        // Closing the stream a driver got ends the job, so the socket is closed with it.
        return object : java.io.FilterOutputStream(s.getOutputStream()) {
            // Forwards the whole range at once rather than using FilterOutputStream's byte-by-byte
            // default.
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
            }

            override fun close() {
                // Flushing is enough before the socket is closed, since closing a socket also
                // closes its streams.
                runCatching { out.flush() }
                this@WiFiInterface.close(context)
            }
        }
    }

    @Throws(MessageException::class)
    override fun getStreams(copies: Int): PrinterStreams {
        val s = connect()
        return try {
            // These raw streams do not close the socket, so the caller must end the job with
            // close(context).
            PrinterStreams(s.getOutputStream(), s.getInputStream())
        } catch (e: Exception) {
            throw MessageException(e.message, e)
        }
    }

    override fun close(context: Context) {
        socket?.let { runCatching { it.close() } }
        socket = null
    }

    override fun save(appPrefs: PrintAppPreferences) {
        appPrefs.printerInterface = this
        saveSettings(appPrefs)
    }

    protected fun saveSettings(appPrefs: PrintAppPreferences) {
        appPrefs.setString(keyAddress, address)
        appPrefs.setInt(keyPort, port)
    }

    override fun getSettingsIntent(activity: Activity): Intent {
        return Intent(activity, WiFiInterfaceSettingsActivity::class.java).apply {
            putExtra("Address", address)
            putExtra("Port", port)
        }
    }

    override fun onSettingsIntentResult(context: Context, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) return
        // A missing address keeps the current one, and a missing port keeps the current port. save
        // must be called to store them.
        address = data.getStringExtra("Address") ?: address
        port = data.getIntExtra("Port", port)
    }

    override fun toString(): String = context.getString(R.string.wifiInterface)

    companion object {
        const val DEFAULT_PORT = 9100
        private const val TIMEOUT = 15000
    }
}
