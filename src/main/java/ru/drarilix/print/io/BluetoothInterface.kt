/*
 * Sends print jobs to the Bluetooth device at deviceAddress over an RFCOMM socket. The address and
 * speed are read from preferences under the constructor's keys when the object is built. They are
 * replaced from the settings screen's result and written back by save. connect opens the socket on
 * first use and hands back the same one while it stays connected. getStream wraps it so that
 * closing the stream closes the socket, whereas getStreams returns raw streams and leaves closing
 * to close(context).
 */
package ru.drarilix.print.io

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import java.io.OutputStream
import java.util.UUID
import ru.drarilix.common.MessageException
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.resources.R

/**
 * A Bluetooth printer reached over the serial port profile (SPP) of a bonded device. Output is
 * paced by [BluetoothOutputStream] according to [speed].
 */
open class BluetoothInterface protected constructor(
    context: Context,
    private val keyDevice: String,
    private val keySpeed: String
) : PrinterInterface(context) {
    /**
     * The public constructor with the printer's keys. PrinterInterface.create finds it by its
     * single Context parameter.
     */
    constructor(context: Context) : this(context, "BluetoothInterfaceDevice", "BluetoothInterfaceSpeed")

    var deviceAddress: String = ""
    var speed: BluetoothOutputStream.Speed = BluetoothOutputStream.Speed.MIDDLE

    private var socket: BluetoothSocket? = null

    init {
        load(PrintAppPreferences(context, false))
    }

    private fun load(prefs: PrintAppPreferences) {
        deviceAddress = prefs.getString(keyDevice, "") ?: ""
        // An empty or unknown stored name makes valueOf throw, and the speed falls back to MIDDLE.
        speed = runCatching { BluetoothOutputStream.Speed.valueOf(prefs.getString(keySpeed, "") ?: "") }
            .getOrDefault(BluetoothOutputStream.Speed.MIDDLE)
    }

    @SuppressLint("MissingPermission")
    @Throws(MessageException::class)
    private fun connect(): BluetoothSocket {
        // A socket that is no longer connected is not reused; a new one is opened below.
        socket?.let { if (it.isConnected) return it }
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw MessageException(context, R.string.bluetoothRequiredForPrinting)
        if (!adapter.isEnabled)
            throw MessageException(context, R.string.bluetoothRequiredForPrinting)
        if (deviceAddress.isBlank())
            throw MessageException("Не выбрано устройство Bluetooth")
        try {
            // Discovery is stopped first, since an ongoing scan slows an RFCOMM connection.
            adapter.cancelDiscovery()
            val device = adapter.getRemoteDevice(deviceAddress)
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            try {
                s.connect()
            } catch (e: Exception) {
                // A failed connect must not leave the socket open. Errors while closing it are
                // ignored, so the connect error is the one reported.
                runCatching { s.close() }
                throw e
            }
            socket = s
            return s
        } catch (e: Exception) {
            throw MessageException("Нет связи с устройством Bluetooth: ${e.message}", e)
        }
    }

    @Throws(MessageException::class)
    override fun getStream(n: Int): OutputStream {
        val s = connect()
        // Closing the stream a driver got ends the job, so the socket is closed with it.
        return object : java.io.FilterOutputStream(BluetoothOutputStream(s.outputStream, CHUNK, speed)) {
            // Passes the whole range on at once, since FilterOutputStream would otherwise write it
            // one byte at a time.
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
            }

            override fun close() {
                runCatching { out.close() }
                // Also drops the socket reference, so the next job's connect opens a fresh socket.
                this@BluetoothInterface.close(context)
            }
        }
    }

    @Throws(MessageException::class)
    override fun getStreams(copies: Int): PrinterStreams {
        val s = connect()
        // There is no closing wrapper here, so the caller must call close(context) to release the
        // socket.
        return PrinterStreams(BluetoothOutputStream(s.outputStream, CHUNK, speed), s.inputStream)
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
        appPrefs.setString(keyDevice, deviceAddress)
        appPrefs.setString(keySpeed, speed.name)
    }

    override fun getSettingsIntent(activity: Activity): Intent {
        return Intent(activity, BluetoothInterfaceSettings::class.java).apply {
            putExtra("CurrentDevice", deviceAddress)
            putExtra("Speed", speed.name)
        }
    }

    override fun onSettingsIntentResult(context: Context, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) return
        // Missing extras keep the current values, and an unknown speed name keeps the current
        // speed. Nothing is stored until save is called.
        deviceAddress = data.getStringExtra("CurrentDevice") ?: deviceAddress
        data.getStringExtra("Speed")?.let { name ->
            speed = runCatching { BluetoothOutputStream.Speed.valueOf(name) }.getOrDefault(speed)
        }
    }

    override fun toString(): String = context.getString(R.string.bluetoothInterface)

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val CHUNK = 512
    }
}
