/*
 * Builds the app's Material 3 theme from color resources and adds one extra color through a
 * composition local. The light or dark choice defaults to the app's theme preference, which is
 * read once per Context. The chosen flag picks both the color scheme and the widget background
 * color, and both are provided around the content. Composables read the extra color through
 * LocalCustomColorsPalette, which falls back to a default CustomColorsPalette outside this theme.
 */
package ru.drarilix.resources

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import ru.drarilix.common.CommonAppPreferences

/** Дополнительные цвета текущей темы */
val LocalCustomColorsPalette = staticCompositionLocalOf { CustomColorsPalette() }

/** То же, что [LocalCustomColorsPalette] */
@get:JvmName("getLocalCustomColorsPaletteAlias")
val localCustomColorsPalette = LocalCustomColorsPalette

/**
 * Тема приложения (Material 3). По умолчанию тёмная или светлая по настройке темы приложения.
 */
@Composable
fun DrariLixTheme(
    darkTheme: Boolean = currentDarkTheme(),
    content: @Composable () -> Unit,
) {
    // In the dark scheme the tertiary roles reuse the secondary colors, and the surface matches
    // the background.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(R.color.DrariLixPrimaryColorDark),
            onPrimary = colorResource(R.color.DrariLixOnPrimaryColorDark),
            primaryContainer = colorResource(R.color.DrariLixPrimaryContainerColorDark),
            secondary = colorResource(R.color.DrariLixSecondaryColorDark),
            onSecondary = colorResource(R.color.DrariLixOnSecondaryColorDark),
            secondaryContainer = colorResource(R.color.DrariLixSecondaryContainerColorDark),
            tertiary = colorResource(R.color.DrariLixSecondaryColorDark),
            onTertiary = colorResource(R.color.DrariLixOnSecondaryColorDark),
            tertiaryContainer = colorResource(R.color.DrariLixSecondaryContainerColorDark),
            background = colorResource(R.color.DrariLixBackgroundColorDark),
            surface = colorResource(R.color.DrariLixBackgroundColorDark),
            onSurfaceVariant = colorResource(R.color.DrariLixOnSurfaceVariantColorDark),
            error = colorResource(R.color.error),
        )
    } else {
        // The light scheme sets fewer roles: onPrimary, onSecondary, onSurfaceVariant and every
        // other role not named keep the lightColorScheme defaults.
        lightColorScheme(
            primary = colorResource(R.color.DrariLixPrimaryColorLight),
            onPrimary = colorResource(R.color.DrariLixOnPrimaryColorLight),
            primaryContainer = colorResource(R.color.DrariLixPrimaryContainerColorLight),
            secondary = colorResource(R.color.DrariLixSecondaryColorLight),
            secondaryContainer = colorResource(R.color.DrariLixSecondaryContainerColorLight),
            tertiary = colorResource(R.color.DrariLixSecondaryColorLight),
            tertiaryContainer = colorResource(R.color.DrariLixSecondaryContainerColorLight),
            background = colorResource(R.color.DrariLixBackgroundColorLight),
            surface = colorResource(R.color.DrariLixBackgroundColorLight),
            error = colorResource(R.color.error),
        )
    }
    // The extra palette follows the same flag as the color scheme, so the widget background always
    // matches the light or dark choice.
    val palette = CustomColorsPalette(
        colorWidgetBackground = colorResource(
            if (darkTheme) R.color.DrariLixWidgetBackgroundColorDark else R.color.DrariLixWidgetBackgroundColorLight
        ),
    )
    // Because the local is static, providing a new palette recomposes all content under it rather
    // than only the composables that read it.
    CompositionLocalProvider(LocalCustomColorsPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

/** Тёмная ли тема по настройке приложения ("Light", "Black" или "System") */
@Composable
private fun currentDarkTheme(): Boolean {
    val context = LocalContext.current
    // The preference is read once per Context and kept across recompositions, so a theme change in
    // the settings shows only after the Context changes, as when the activity is recreated.
    return remember(context) { CommonAppPreferences(context, false).isDarkTheme() }
}
