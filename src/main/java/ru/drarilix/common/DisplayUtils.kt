/*
 * Converts sp and dp to whole pixels: the value times scaledDensity or density, rounded; for
 * example, 10 dp at density 2.625 gives 26.
 */
package ru.drarilix.common

import android.content.Context
import kotlin.math.roundToInt

// Преобразование Sp в пикселы
fun spToPixels(context: Context, sp: Float): Int
{
    val density = context.resources.displayMetrics.scaledDensity
    return (sp * density).roundToInt()
}

// Преобразование Dp в пикселы
fun dpToPixels(context: Context, dp: Float): Int
{
    val density = context.resources.displayMetrics.density
    return (dp * density).roundToInt()
}
