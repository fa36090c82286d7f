package ru.drarilix.multiversion.photo

import android.hardware.Camera
import java.util.concurrent.atomic.AtomicInteger

/**
 * Picks default resolutions of a camera: the largest supported preview size and the largest
 * picture size (by pixel count). The indexes go into the supported-size lists; -1 when none.
 */
@Suppress("DEPRECATION")
fun getResolutions(camera: Camera, indexPreview: AtomicInteger, indexPic: AtomicInteger) {
    val parameters = camera.parameters
    indexPreview.set(parameters.supportedPreviewSizes?.withIndex()?.maxByOrNull { it.value.width * it.value.height }?.index ?: -1)
    indexPic.set(parameters.supportedPictureSizes?.withIndex()?.maxByOrNull { it.value.width * it.value.height }?.index ?: -1)
}
