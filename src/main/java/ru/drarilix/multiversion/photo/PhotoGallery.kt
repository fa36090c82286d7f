/*
 * A full-screen photo pager that shows one image per page and lets the user zoom and pan each
 * image. Every path becomes an ImageState in a snapshot list. That state pairs a shared AsyncImage
 * state, whose scale is written in place, with a pixel offset from the centred position, which is
 * changed by replacing the list element. Double-tap, drag and pinch gestures compute a new
 * ImageState through stepZoomImage, zoomImage and panImage, then store it back at the same index.
 * When a scroll stops between pages, an animation snaps the row to the nearer page, and resizing
 * the surface resets scales and offsets.
 */
package ru.drarilix.multiversion.photo

import android.net.Uri
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.photo.PhotoGallery.ImageState

/**
 * Each page is as large as the measured surface, so firstVisibleItemScrollOffset is a pixel
 * distance into a page one screen wide. idxPhoto only sets the starting position of the default
 * stateLazy.
 */
@Composable
fun PhotoGallery(contextDrariLix: DrariLixContext, uriBase: Uri?,
                      paths: Array<String>, idxPhoto: Int, modifier: Modifier = Modifier, stateLazy: LazyListState = rememberLazyListState(idxPhoto))
{
    // Surface size in pixels; it stays Zero until the first measure, and all content is skipped
    // until then.
    var sizeScreen by remember { mutableStateOf(IntSize.Zero)}
    // Built once, without a key, so each element keeps the position of its path in paths.
    val list = remember { paths.mapIndexed{ idx, path ->
        ImageState(idx, path, mutableStateOf(AsyncImage.StateImage(-1.0f, IntSize.Zero)), Offset.Zero)
    }.toMutableStateList() }
    val scope = rememberCoroutineScope()

    val density = LocalDensity.current
    val itemSize = DpSize(
        width = with(density) { sizeScreen.width.toDp() },
        height = with(density) { sizeScreen.height.toDp() }
    )
    // On resize, images whose size is already known get the default scale for the new surface.
    // Every offset then returns to zero, so no image keeps a shift computed for the old bounds.
    Surface(modifier = Modifier.fillMaxSize().onSizeChanged {
        sizeScreen = it
        list.forEach { elem ->
            if (elem.stateAsyncImage.value.size != IntSize.Zero)
                elem.stateAsyncImage.value = elem.stateAsyncImage.value.copy(scale = getImageDefaultScale(elem.stateAsyncImage.value.size, it))
        }

        list.indices.forEach { idx ->
            list[idx] = list[idx].copy(offset = Offset.Zero)
        }
    }.then(modifier)) {
        // Before measuring, itemSize would be zero, so nothing is laid out.
        if (sizeScreen.width == 0 || sizeScreen.height == 0)
            return@Surface

        var isScrollToItemInProgress by remember { mutableStateOf<Boolean>(false) }
        // Derived so that this block reacts only to changes in the offset value.
        val offsetLazyState by remember { derivedStateOf { stateLazy.firstVisibleItemScrollOffset } }

        // Snaps to a page when user scrolling has stopped partway into one, and the flag prevents
        // a second launch while an animation runs. With a width of 1080, an offset of 400 is below
        // 540 and scrolls back by 400, while an offset of 700 scrolls forward by 380.
        if (!stateLazy.isScrollInProgress && offsetLazyState != 0 && !isScrollToItemInProgress) {
            isScrollToItemInProgress = true
            LaunchedEffect(1) {
                scope.launch {
                    try {
                        if (stateLazy.firstVisibleItemScrollOffset < sizeScreen.width/2)
                            stateLazy.animateScrollBy(-stateLazy.firstVisibleItemScrollOffset.toFloat())
                        else
                            stateLazy.animateScrollBy((sizeScreen.width.toFloat() - stateLazy.firstVisibleItemScrollOffset))
                    } finally {
                        // Cleared in finally, so snapping can trigger again even if the animation
                        // is cancelled by a new drag.
                        isScrollToItemInProgress = false
                    }
                }
            }
        }

        //TODO: move image to the center after scrolling, if it is scaled
        LazyRow(modifier = Modifier.fillMaxSize(), state = stateLazy) {
            // Double-tap steps the zoom, and the second handler takes raw pointer events for pan
            // and pinch. That handler is keyed on sizeScreen, so it restarts with the new bounds
            // after a resize.
            items(list.size) { idxItem ->
                val modifierImage = Modifier.requiredSize(itemSize).pointerInput(Unit) {
                    detectTapGestures(onDoubleTap = {
                        list[idxItem] = stepZoomImage(list[idxItem], it, sizeScreen)
                    })
                }.pointerInput(idxItem, sizeScreen) { awaitPointerEventScope { onImagePointerEvent(idxItem, sizeScreen, list) } }
                Box(modifier = modifierImage, contentAlignment = Alignment.TopStart) {
                    val state = list[idxItem]
                    // The pixel offset is converted to dp so that the image shifts by exactly the
                    // pixels the gesture code computed.
                    AsyncImage(contextDrariLix, state.imagePath, uriBase, state.stateAsyncImage,
                        modifier = Modifier.fillMaxSize()
                            .offset(x = with(density) { state.offset.x.toDp() }, y = with(density) { state.offset.y.toDp() })
                    )
                }
            } //items
        } //LazyRow
    } //Surface
}

/**
 * Convenience overload that takes the static photo paths of the Good loaded by idGood.
 */
@Composable
fun PhotoGallery(contextDrariLix: DrariLixContext, uriBase: Uri?, idGood: String, idxPhoto: Int) {
    PhotoGallery(contextDrariLix, uriBase, Good.load(contextDrariLix, idGood).staticPhotos, idxPhoto)
}

/**
 * Cycles from the default scale to 2x, then 4x, then back to default; with a default of 0.5, the
 * scales go 0.5 → 1.0 → 2.0 → 0.5. The 0.1 and 2.1 margins let scales that a pinch left slightly
 * off still count as a step.
 */
private fun stepZoomImage(stateImage: ImageState, pivot: Offset, sizeScreen: IntSize): ImageState {
    val currentScale = stateImage.stateAsyncImage.value.scale
    val defaultScale = getImageDefaultScale(stateImage.stateAsyncImage.value.size, sizeScreen)
    var scaleNew = defaultScale

    if (currentScale <= defaultScale + 0.1f)
        scaleNew = 2.0f * defaultScale
    else if (currentScale <= 2.1f*defaultScale)
        scaleNew = 4.0f * defaultScale

    return zoomImage(scaleNew, pivot, stateImage, sizeScreen)
}

/**
 * Rescales while keeping the screen point under the pivot fixed, clamping the scale to the range
 * from default to 4x default. The image's left edge on screen is its offset plus half the screen
 * minus half the current scaled width. sizeScreen halves use integer division, so odd sizes lose
 * half a pixel.
 */
private fun zoomImage(scaleNew: Float, pivotOnScreen: Offset, stateImage: ImageState, sizeScreen: IntSize): ImageState  {
    val scaleCurrent = stateImage.stateAsyncImage.value.scale
    val sizeImageScaleCurrent = IntSize(
        (stateImage.stateAsyncImage.value.size.width * scaleCurrent).roundToInt(),
        (stateImage.stateAsyncImage.value.size.height * scaleCurrent).roundToInt()
    )

    val defaultScale = getImageDefaultScale(stateImage.stateAsyncImage.value.size, sizeScreen)
    val scaleFitted = scaleNew.coerceIn(defaultScale, 4.0f * defaultScale)

    //calculate pivot point:
    //1) relative to image
    val pivotPoint = Offset(
        pivotOnScreen.x - (stateImage.offset.x + sizeScreen.width/2 - sizeImageScaleCurrent.width/2),
        pivotOnScreen.y - (stateImage.offset.y + sizeScreen.height/2 - sizeImageScaleCurrent.height/2)
    )
    //2) relative to image with new scale
    val pivotPointWithoutScale = Offset(pivotPoint.x*scaleFitted/scaleCurrent, pivotPoint.y*scaleFitted/scaleCurrent)

    //3) new size of image
    val sizeTargetImageRounded = Size(
        Math.rint((stateImage.stateAsyncImage.value.size.width*scaleFitted).toDouble()).toFloat(),
        Math.rint((stateImage.stateAsyncImage.value.size.height*scaleFitted).toDouble()).toFloat()
    )

    // Puts the pivot back at its screen position, then turns that left edge into a centre-relative
    // offset. With a 1000-pixel screen and a 500-pixel image at offset 0, a tap at x=500 is 250
    // into the image. At double scale that point is 500 into a 1000-pixel image, so x = 0 + 500 −
    // 500 = 0.
    val x = (pivotOnScreen.x - pivotPointWithoutScale.x) + sizeTargetImageRounded.width / 2.0f - sizeScreen.width/2
    val y = (pivotOnScreen.y - pivotPointWithoutScale.y) + sizeTargetImageRounded.height / 2.0f - sizeScreen.height/2

    // An axis on which the image fits inside the screen is recentred to zero.
    val offsetNew = Offset(
        if (sizeTargetImageRounded.width > sizeScreen.width) x else 0f,
        if (sizeTargetImageRounded.height > sizeScreen.height) y else 0f
    )

    // The scale goes straight into the shared MutableState, so it is visible before the caller
    // stores the returned copy.
    stateImage.stateAsyncImage.value = stateImage.stateAsyncImage.value.copy(scale = scaleFitted)

    return stateImage.copy(offset = offsetNew)
}

/**
 * Loops until the pointer-input coroutine is cancelled. It reads the Initial pass, so it sees each
 * event before the tap detector and the row's own scrolling, and consuming a change lets handlers
 * that check consumption ignore that move.
 */
private suspend fun AwaitPointerEventScope.onImagePointerEvent(idxItem: Int, sizeScreen: IntSize, list: SnapshotStateList<ImageState>) {
    var enabledPan = true
    var enabledZoom = false
    // Last known position of each pressed pointer; a pointer is removed when it lifts.
    var pointers = mutableMapOf<PointerId, Offset>()

    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // A shallow copy, so stateAsyncImage is still the same object as the list's.
        var stateImage = list[idxItem].copy()
        val scaleCurrent = stateImage.stateAsyncImage.value.scale
        val sizeImageScaled = Size(
            stateImage.stateAsyncImage.value.size.width * scaleCurrent,
            stateImage.stateAsyncImage.value.size.height * scaleCurrent
        )

        event.changes.forEach { change ->
            if (change.pressed) {
                pointers[change.id] = change.position
            }
            if (change.changedToDown()) {
                // Pointer count picks the mode: fewer than two pointers pan, and two or more zoom.
                enabledZoom = pointers.size >= 2
                enabledPan = pointers.size < 2
            } else if (change.changedToUp()) {
                pointers.remove(change.id)
                enabledZoom = pointers.size >= 2
                enabledPan = pointers.size < 2
            }

            if (change.positionChanged()) {
                // The pan delta applies only while exactly one pointer is down.
                val offset = if (pointers.size == 1)  change.positionChange() else Offset.Zero

                // Ratio of this finger's distance to the other finger, now against before; moving
                // from 200 to 240 pixels gives 1.2. The ratio is computed only with exactly two
                // pointers.
                val scaleStepZoom = if (pointers.size == 2) {
                    val otherFinger = pointers.keys.firstOrNull { it != change.id }!!
                    val pointerPosition = pointers[otherFinger]!!

                    val distanceCurrent = distance(change.position, pointerPosition)
                    val distancePrev = distance(change.previousPosition, pointerPosition)

                    distanceCurrent / distancePrev
                } else 1f

                // Zoom pivots around the midpoint between the two fingers.
                val pivotZoomPoint = if (pointers.size == 2) {
                    val otherFinger = pointers.keys.firstOrNull { it != change.id }!!
                    val pointerPosition = pointers[otherFinger]!!

                    val pivotX = (change.position.x + pointerPosition.x) / 2f
                    val pivotY = (change.position.y + pointerPosition.y) / 2f

                    Offset(pivotX, pivotY)
                } else {
                    Offset.Zero
                }

                // When panImage reports a boundary, including an image that fits on the x axis,
                // the change is left unconsumed so the row can scroll to the next page.
                if (enabledPan) {
                    val pair = panImage(offset, stateImage, sizeImageScaled, sizeScreen)
                    stateImage = pair.first
                    if (pair.second) // disable pan of image in one direction after reaching the screen boundary
                        enabledPan = false
                }

                if (enabledPan || enabledZoom)
                    change.consume()

                if (scaleStepZoom != 1.0f)
                    stateImage = zoomImage(stateImage.stateAsyncImage.value.scale * scaleStepZoom, pivotZoomPoint, stateImage, sizeScreen)

                list[idxItem] = stateImage
            }
        }
    } while (true)
}

/**
 * Clamps the offset so the image edges never move inside the screen: the limit is half of (image −
 * screen). An image 2000 wide on a 1000-wide screen stays within −500..500. The flag is false only
 * when the image is wider than the screen and the new x is within bounds.
 */
private fun panImage(offset: Offset, stateImage: ImageState, sizeImageScaled: Size, sizeScreen: IntSize): Pair<ImageState, Boolean> {
    var sizeChanged = true

    val offsetX = if (sizeImageScaled.width.roundToInt() > sizeScreen.width) {
        val x = stateImage.offset.x  + offset.x

        if (x + sizeImageScaled.width/2.0f < sizeScreen.width/2) {
            sizeChanged = true
            sizeScreen.width / 2.0f - sizeImageScaled.width / 2.0f
        } else if (x + sizeScreen.width/2 > sizeImageScaled.width / 2.0f) {
            sizeImageScaled.width /2.0f - sizeScreen.width / 2.0f
        } else {
            sizeChanged = false
            x
        }
    } else {
        stateImage.offset.x
    }

    // The same clamp is applied on y, but it does not affect the flag.
    val offsetY = if (sizeImageScaled.height.roundToInt() > sizeScreen.height) {
        val y = stateImage.offset.y + offset.y

        if (y + sizeImageScaled.height /2.0f < sizeScreen.height/2)
            sizeScreen.height / 2.0f - sizeImageScaled.height / 2.0f
        else if (y  + sizeScreen.height/2 > sizeImageScaled.height / 2.0f)
            sizeImageScaled.height /2.0f - sizeScreen.height / 2.0f
        else
            y
    } else {
        stateImage.offset.y
    }

    val stateImageNew = stateImage.copy(offset = Offset(offsetX, offsetY))
    return Pair(stateImageNew, sizeChanged)
}

/**
 * Straight-line distance in pixels, used for the pinch ratio.
 */
private fun distance(from: Offset, to: Offset): Float {
    return sqrt((from.x - to.x)*(from.x - to.x) + (from.y - to.y)*(from.y - to.y))
}
