package ru.drarilix.multiversion.barcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import ru.drarilix.multiversion.photo.CameraActivity
import ru.drarilix.multiversion.photo.CameraActivityK

/**
 * Delivers barcodes from the external scanner (keyboard or Bluetooth HID, read by
 * ScannerWidgetCompose) and from the camera scanner to the screen that listens for them. Only the
 * listener attached last (the top screen) receives a barcode.
 */
object ExternalBarcodeSource {
    private val listeners = ArrayList<BarcodeListener>()

    @Synchronized
    fun attachBarcodeListener(listener: BarcodeListener) {
        listeners.remove(listener)
        listeners.add(listener)
    }

    @Synchronized
    fun detachBarcodeListener(listener: BarcodeListener) {
        listeners.remove(listener)
    }

    /** Hands a barcode to the current listener as if a scanner had read it. */
    fun simulateBarcodeScanned(barcode: Barcode) {
        val listener = synchronized(this) { listeners.lastOrNull() } ?: return
        listener.onBarcodeScanned(barcode)
    }

    /**
     * Opens the camera scanner for one barcode of the given types (zxing BarcodeFormat ordinals).
     * The barcode read goes to the current listener with the source [BarcodeSource.CAMERA].
     */
    fun startCameraBarcodeScanner(context: Context, types: IntArray) {
        val intent = Intent(context, CameraActivity::class.java)
        intent.action = CameraActivityK.ACTION_SCAN_BARCODES
        intent.putExtra("BarcodeMessenger", Messenger(CameraHandler()))
        intent.putExtra("BarcodesToSkip", arrayOf<String>())
        intent.putExtra("BarcodeTypes", types)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private class CameraHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what != 0) return
            val text = msg.data.getString("Barcode") ?: return
            // One barcode per start: the camera closes, and the screen restarts it if it wants more.
            msg.replyTo?.send(Message().apply { what = CameraActivityK.BarcodeAction.COMPLETED.ordinal })
            simulateBarcodeScanned(Barcode(text, null, BarcodeSource.CAMERA))
        }
    }
}
