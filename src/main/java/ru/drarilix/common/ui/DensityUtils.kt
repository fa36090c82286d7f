package ru.drarilix.common.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** Converts a size in pixels (e.g. a measured text height) to dp with this density. */
fun Density.toDp(px: Int): Dp = px.toDp()
