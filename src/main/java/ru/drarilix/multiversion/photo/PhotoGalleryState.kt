package ru.drarilix.multiversion.photo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Состояния составного [PhotoGallery] */
object PhotoGallery {
    /**
     * Картинка галереи: номер, путь, состояние загруженной картинки (масштаб, размер) и её сдвиг
     * на экране в пикселях.
     */
    data class ImageState(
        val idx: Int,
        val imagePath: String,
        val stateAsyncImage: MutableState<AsyncImage.StateImage>,
        val offset: Offset
    )
}
