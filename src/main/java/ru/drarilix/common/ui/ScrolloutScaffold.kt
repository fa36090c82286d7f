/*
 * Builds a Scaffold whose top bar slides up out of view as nested content scrolls and slides back
 * when the scroll reverses, with a gradient scrim over the status bar. A NestedScrollConnection
 * takes vertical scroll first and stores it as a pixel offset. That offset shrinks the top bar
 * slot, which lowers the top padding that Scaffold passes to the content. StatusBarProtection
 * reads its gradient height through a lambda, by default one from calculateGradientHeight.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection

@Composable
fun ScrolloutScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    floatingActionButtonPosition: FabPosition = FabPosition.End,
    containerColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = contentColorFor(containerColor),
    content: @Composable (PaddingValues) -> Unit
) {
    val statusBarHeight = WindowInsets.statusBars.getTop(LocalDensity.current)
    val baseHeightPx =
        with(LocalDensity.current) { TopAppBarDefaults.TopAppBarExpandedHeight.toPx() }
    // This is the full distance the bar travels, bar plus status bar; for example 168 px + 63 px =
    // 231 px.
    val maxPx = baseHeightPx + statusBarHeight

    // Stays between -maxPx (hidden) and 0 (fully shown), and is shared by the scroll connection
    // and the top bar height.
    var offsetTopBarPx by remember { mutableFloatStateOf(0f) }
    val offsetTopBarDp = with(LocalDensity.current) { offsetTopBarPx.toDp() }
    val statusBarHeightDp = with(LocalDensity.current) { statusBarHeight.toDp() }

    // Moves the top bar out of view (down to -maxPx) and consumes the vertical scroll it used
    val nestedScrollConnection = remember(statusBarHeight) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                val delta = available.y
                // A negative delta hides the bar and a positive one shows it. With offset -200,
                // maxPx 231 and delta -50, the result is -231, so only -31 is consumed and -19 is
                // left for the child.
                val newOffset = (offsetTopBarPx + delta).coerceIn(-maxPx, 0f)
                val consumed = newOffset - offsetTopBarPx
                offsetTopBarPx = newOffset
                // Because this runs before the child scrolls, the bar moves first in both
                // directions.
                return Offset(0f, consumed)
            }
        }
    }

    // Scaffold measures the top bar slot to work out the content's top padding, so the content
    // follows the bar as it leaves.
    Scaffold(
        modifier = Modifier.nestedScroll(nestedScrollConnection).then(modifier),
        topBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .requiredHeight(
                        TopAppBarDefaults.TopAppBarExpandedHeight + statusBarHeightDp + offsetTopBarDp
                    )
                    .wrapContentHeight(align = Alignment.Bottom, unbounded = true),
                contentAlignment = Alignment.BottomStart
            ) {
                // The outer slot shrinks by the offset while this box keeps the full height.
                // Bottom-aligned unbounded wrapping lets its top overflow above the slot, so the
                // bar looks pushed up rather than squashed. At -maxPx the slot is 0 dp tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .requiredHeight(
                            TopAppBarDefaults.TopAppBarExpandedHeight + statusBarHeightDp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    topBar()
                }
            }
        },
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        floatingActionButtonPosition = floatingActionButtonPosition,
        containerColor = containerColor,
        contentColor = contentColor,
    ) { paddings ->
        val layoutDirection = LocalLayoutDirection.current
        // Resolves each side to a fixed Dp for the current layout direction.
        content(
            PaddingValues(
                start = paddings.calculateStartPadding(layoutDirection),
                top = paddings.calculateTopPadding(),
                end = paddings.calculateEndPadding(layoutDirection),
                bottom = paddings.calculateBottomPadding()
            )
        )

    }
    // Emitted after the Scaffold so that, in a parent that stacks its children, the scrim draws
    // over the sliding bar.
    StatusBarProtection()
}

@Composable
fun StatusBarProtection(
    color: Color = MaterialTheme.colorScheme.surfaceContainer,
    heightProvider: () -> Float = calculateGradientHeight()
) {
    // Rebuilt only when the provider or colour changes, while the height is read on every draw.
    val protectionColor = remember<DrawScope.() -> Unit>(heightProvider, color) {
        {
            val scrimHeight = heightProvider()
            // The three stops are spread evenly, so a 75.6 px scrim has alpha 0.8 at 37.8 px.
            val colors = listOf(
                color.copy(alpha = 1f),
                color.copy(alpha = 0.8f),
                Color.Transparent
            )
            // Only this top strip is painted, although the canvas fills the whole area.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = colors,
                    startY = 0f,
                    endY = scrimHeight
                ),
                size = Size(size.width, scrimHeight)
            )
        }
    }
    Canvas(
        modifier = Modifier.fillMaxSize(),
        onDraw = protectionColor
    )
}

@Composable
private fun calculateGradientHeight(): () -> Float {
    val statusBarsInsets = WindowInsets.statusBars
    val density = LocalDensity.current
    // The inset is read each time the lambda is called; a 63 px status bar gives 75.6 px.
    return remember(statusBarsInsets, density) {
        { statusBarsInsets.getTop(density) * 1.2f }
    }
}
