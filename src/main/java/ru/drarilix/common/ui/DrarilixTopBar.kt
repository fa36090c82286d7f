/*
 * Wraps a Material 3 TopAppBar so its text ignores the user's font-scale setting but keeps the
 * screen's pixel density.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

@Composable
fun DrarilixTopBar(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {}
) {
    // fontScale is pinned to 1, so sp sizes convert as if unscaled: 16sp at density 2 is always
    // 32px.
    val density =Density(density = LocalDensity.current.density, fontScale = 1f)

    // The override reaches only this bar's slots; the rest of the screen keeps the real font
    // scale.
    CompositionLocalProvider(
        LocalDensity provides density
    ) {
        TopAppBar(
            title = title,
            modifier = modifier,
            navigationIcon = navigationIcon,
            actions = actions
        )
    }
}
