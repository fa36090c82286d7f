package ru.drarilix.multiversion.barcode

/**
 * One scanned barcode: its text, the raw key sequence it was typed with (null for the camera),
 * and its source.
 */
class Barcode(
    val barcode: String,
    val chars: Array<BarcodeChar>?,
    val source: BarcodeSource
) {
    override fun toString(): String = barcode
}
