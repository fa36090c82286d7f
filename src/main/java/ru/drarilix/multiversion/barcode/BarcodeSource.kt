package ru.drarilix.multiversion.barcode

/** Where a barcode came from: the external (keyboard-like) scanner or the camera scanner. */
enum class BarcodeSource {
    SCANNER,
    CAMERA
}
