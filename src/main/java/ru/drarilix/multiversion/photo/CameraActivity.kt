package ru.drarilix.multiversion.photo

/** The camera screen: photos and barcode scanning (see [CameraActivityK]). */
class CameraActivity : CameraActivityK() {
    companion object {
        /** Set while a picture is being taken; touches on the preview are ignored then. */
        @JvmField
        @Volatile
        var takingPhoto = false
    }
}
