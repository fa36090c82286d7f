package ru.drarilix.multiversion.dbwidgets

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeChar
import ru.drarilix.multiversion.barcode.BarcodeListener
import ru.drarilix.multiversion.barcode.BarcodeSource

/**
 * An invisible input that takes the keys of a keyboard (HID) barcode scanner: while it has the
 * focus, the keys typed are collected and Enter hands the barcode (its text and its key sequence)
 * to the [BarcodeListener]. It takes no room on the screen.
 */
class HiddenScannerWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val edit = EditText(context)
    private val chars = ArrayList<BarcodeChar>()
    private var listener: BarcodeListener? = null

    init {
        edit.inputType = InputType.TYPE_NULL
        edit.showSoftInputOnFocus = false
        edit.isFocusable = true
        edit.isFocusableInTouchMode = true
        edit.alpha = 0f
        addView(edit, LayoutParams(1, 1))
        edit.setOnKeyListener { _, _, event -> onKey(event) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, 1)
    }

    /** The receiver of the scanned barcodes; null stops the scanning. */
    fun setBarcodeListener(listener: BarcodeListener?) {
        this.listener = listener
        chars.clear()
    }

    /** Takes the focus, so that the keys of the scanner come here. */
    fun requestScannerFocus() {
        edit.requestFocus()
    }

    private fun onKey(event: KeyEvent): Boolean {
        val l = listener ?: return false
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (event.action == KeyEvent.ACTION_UP) {
                val sequence = chars.toTypedArray()
                chars.clear()
                val text = BarcodeChar.toBarcode(sequence).trim()
                if (text.isNotEmpty()) l.onBarcodeScanned(Barcode(text, sequence, BarcodeSource.SCANNER))
            }
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return false
        chars.add(BarcodeChar(event))
        return true
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
}
