package ru.drarilix.multiversion.barcode

import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat

/** Base of the screens that take barcodes; holds the barcode types the camera scanner reads. */
abstract class BarcodeActivity : AppCompatActivity() {
    companion object {
        /** Types (zxing [BarcodeFormat] ordinals) read when a good is looked up by its barcode. */
        val typesBarcodeFindGood: IntArray = intArrayOf(
            BarcodeFormat.EAN_13.ordinal,
            BarcodeFormat.EAN_8.ordinal,
            BarcodeFormat.UPC_A.ordinal,
            BarcodeFormat.UPC_E.ordinal,
            BarcodeFormat.CODE_128.ordinal,
            BarcodeFormat.CODE_39.ordinal,
            BarcodeFormat.ITF.ordinal,
            BarcodeFormat.DATA_MATRIX.ordinal,
            BarcodeFormat.QR_CODE.ordinal
        )
    }
}
