/*
 * Draws a fast-scroll thumb for a list driven by a LazyListState, assuming every item has the same
 * height and a 4 dp gap between items. The thumb's top offset is derived from the first visible
 * item and its offset, mapped proportionally from the scrollable content range onto the free track
 * height. Dragging inverts that mapping and launches a scroll by the difference from the current
 * position. The thumb shows while the list scrolls or the thumb is pressed or dragged, and hides
 * two seconds after all of these stop.
 */
package ru.drarilix.common.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Кастомный быстрый скроллер
 */
@Composable
fun FastScroller(
    state: LazyListState,
    heightItem: Dp
) {
    val scope = rememberCoroutineScope()
    // Параметры для расчёта прокрутки
    val itemHeightPx = LocalDensity.current.run { heightItem.toPx() }
    // The positions below are correct only while this matches the real spacing between the list's
    // items.
    val itemSpacingPx = LocalDensity.current.run { 4.dp.toPx() }
    // Must equal the thumb's 48 dp height set on the Box, or the thumb and the list will not reach
    // their ends together.
    val scrollThumbHeightPx = LocalDensity.current.run { 48.dp.toPx() }
    // Параметры для перетаскивания скроллера и прокрутки
    val thumbTopPosition = remember(state) {
        // Recomputes when the layout info or first visible item changes; readers are notified only
        // when the rounded Int changes.
        derivedStateOf {
            // An empty list pins the thumb at the top.
            if (state.layoutInfo.totalItemsCount > 0) {
                // Расчёт размеров контента
                val contentHeightPx =
                    state.layoutInfo.totalItemsCount * itemHeightPx + (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(
                        0
                    ) * itemSpacingPx
                // Worked example: 10 items of 100 px with 10 px spacing give 1090 px of content;
                // with a 500 px viewport, a 100 px thumb and 295 px scrolled, the top is 295 / 590
                // * 400 = 200 px.
                val viewportHeightPx = state.layoutInfo.viewportSize.height
                // Текущая позиция в прокручиваемом контенте
                val currentScrollPx =
                    state.firstVisibleItemIndex * itemHeightPx + (state.firstVisibleItemIndex * itemSpacingPx).coerceAtLeast(
                        0f
                    ) + state.firstVisibleItemScrollOffset
                // Расчёт отступа сверху
                val computedTopPx =
                    currentScrollPx / (contentHeightPx - viewportHeightPx) * (viewportHeightPx - scrollThumbHeightPx)
                // Rounded to whole pixels because the placement offset takes an Int.
                computedTopPx.roundToInt()
            } else {
                0
            }
        }
    }
    // Delta is the drag movement in pixels since the previous event. Continuing the example, a
    // thumb at 200 px dragged by 40 px maps to 240 / 400 * 590 = 354 px, so the list scrolls by
    // 354 - 295 = 59 px.
    val scrollerDraggableState = rememberDraggableState { delta ->
        val contentHeightPx =
            state.layoutInfo.totalItemsCount * itemHeightPx + (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(
                0
            ) * itemSpacingPx
        val viewportHeightPx = state.layoutInfo.viewportSize.height
        // Расчёт смещения контента
        val newPositionPx =
            (thumbTopPosition.value + delta) / (viewportHeightPx - scrollThumbHeightPx) * (contentHeightPx - viewportHeightPx)
        // Текущая позиция в прокручиваемом контенте
        val currentScrollPx =
            state.firstVisibleItemIndex * itemHeightPx + (state.firstVisibleItemIndex * itemSpacingPx).coerceAtLeast(
                0f
            ) + state.firstVisibleItemScrollOffset
        // Расчёт прокрутки
        val delPx = newPositionPx - currentScrollPx

        // Each drag event launches its own coroutine; state.scroll runs at default priority, so a
        // newer call cancels one still in progress.
        scope.launch {
            Log.d("FastScroll", "Start scroll")
            state.scroll {
                Log.d("FastScroll", "Start scrollBy")
                scrollBy(delPx)
                Log.d("FastScroll", "End scrollBy")
            }
            Log.d("FastScroll", "End scroll")
        }
    }

    // Shared by draggable and clickable so both drag and press states come from one source.
    val scrollerInteractionSource =
        remember { MutableInteractionSource() }
    val drag by scrollerInteractionSource.collectIsDraggedAsState()
    // The no-op clickable exists only to emit press interactions, keeping the thumb visible and
    // darker while touched.
    val press by scrollerInteractionSource.collectIsPressedAsState()
    val scrollerShape =
        remember { RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp) }
    // Параметры для автоматического отображения и скрытия скроллера
    val scrollerVisible = remember {
        mutableStateOf(false)
    }
    // Used as the effect key, so each change of activity restarts the effect.
    val anyScrollerIsActive = state.isScrollInProgress || drag || press
    LaunchedEffect(anyScrollerIsActive) {
        if (state.isScrollInProgress || drag || press) {
            scrollerVisible.value = true
        } else {
            // If activity resumes within these 2000 ms the effect restarts and this delay is
            // cancelled, so the thumb does not hide during use.
            delay(2000)
            scrollerVisible.value = false
        }
    }
    if (scrollerVisible.value) {
        Box(
            modifier = Modifier
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // The layout keeps the thumb's own size but shifts it to the right edge and
                    // down by the derived top offset; zIndex 1 draws it above siblings.
                    layout(placeable.width, placeable.height) {
                        // placeRelative mirrors the x position in right-to-left layouts.
                        placeable.placeRelative(
                            x = constraints.maxWidth - placeable.width,
                            y = thumbTopPosition.value,
                            zIndex = 1f
                        )
                    }
                }
                .draggable(
                    orientation = Orientation.Vertical,
                    interactionSource = scrollerInteractionSource,
                    state = scrollerDraggableState
                )
                .clickable(
                    interactionSource = scrollerInteractionSource,
                    indication = null,
                    onClick = {}
                )
                .width(36.dp)
                .height(48.dp)
                .clip(scrollerShape)
                .background(
                    Color(
                        128, 128, 128,
                        if (drag || press) 128 else 64
                    )
                )
        )
    }
}
