package ru.drarilix.multiversion.photo

import androidx.compose.ui.unit.IntSize

/** Состояния составного [AsyncImage] */
object AsyncImage {
    /**
     * Масштаб показа картинки и её размер в пикселях; масштаб меньше 0 - ещё не задан (картинка
     * не загружена).
     */
    data class StateImage(val scale: Float, val size: IntSize)
}
