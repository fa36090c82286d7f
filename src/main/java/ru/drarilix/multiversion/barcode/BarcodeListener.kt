package ru.drarilix.multiversion.barcode

/** Receives the barcodes read by [ExternalBarcodeSource]. */
fun interface BarcodeListener {
    fun onBarcodeScanned(barcode: Barcode)
}
