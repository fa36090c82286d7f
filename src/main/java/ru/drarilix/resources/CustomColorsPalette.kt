/*
 * Holds a widget background color, Color.Unspecified when none is given.
 */
package ru.drarilix.resources

import androidx.compose.ui.graphics.Color

data class CustomColorsPalette(
    val colorWidgetBackground: Color = Color.Unspecified
)
