/*
 * Shows a picture for a path inside a container that fills its parent, and loads it on the IO
 * dispatcher only after the container has a non-zero measured size. Paths with the barcode scheme
 * or a .pdf ending become previews sized to the container, and other paths go through
 * PhotoUtils.loadPhoto. If nothing loads, the outlined Image icon is shown instead. The
 * caller-owned stateImage holds the scale and image size. Its scale is set to a fit-to-container
 * value only while it is negative, and every draw sizes the content by that scale.
 */
package ru.drarilix.multiversion.photo

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.FixedScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.drarilix.multiversion.documents.DrariLixContext
import kotlin.math.roundToInt

@Composable
fun AsyncImage(
	contextDrariLix: DrariLixContext,
	path: String,
	uriBase: Uri?,
	stateImage: MutableState<AsyncImage.StateImage>,
	modifier: Modifier = Modifier
) {
	// Keyed on path, so a new path resets this to null and starts a fresh load.
	val imageState = remember(path) { mutableStateOf<Any?>(null) }
	val density = LocalDensity.current
	val sizeScreen = remember { mutableStateOf(IntSize.Zero) }

	Box(
		modifier = Modifier
			.fillMaxSize()
			.onSizeChanged { sizeScreen.value = it }
			.clipToBounds()
			.then(modifier),
		contentAlignment = Alignment.Center
	) {
		// Before the first measurement nothing is drawn, because the preview size and default
		// scale both need real container dimensions.
		if (sizeScreen.value.width == 0 || sizeScreen.value.height == 0) return@Box

		//если картинка еще не загружена то загружаем
		if (imageState.value == null) {
			// This runs only while nothing is loaded, and it restarts if path changes.
			LaunchedEffect(path) {
				withContext(Dispatchers.IO) {
					val bitmap = when {
						// Previews are requested at the container's pixel size and then turned
						// into an ImageBitmap.
						path.startsWith("barcode://") ->
							BitmapManager.createPreviewImage(
								contextDrariLix.context,
								Uri.parse(path),
								sizeScreen.value.width,
								sizeScreen.value.height
							)?.asImageBitmap()

						path.endsWith(".pdf") ->
							BitmapManager.createPreviewImage(
								contextDrariLix.context,
								Uri.parse(path),
								sizeScreen.value.width,
								sizeScreen.value.height
							)?.asImageBitmap()

						else ->
							PhotoUtils.loadPhoto(
								contextDrariLix,
								uriBase,
								path
							)
					}

					if (bitmap != null) {
						imageState.value = bitmap
						//устанавливаем размер первоначального скейла при условии текущий меньше 0
						if (stateImage.value.scale < 0f) {
							val sizeImage = IntSize(
								bitmap.width,
								bitmap.height
							)
							// Stores the fitted scale with the bitmap's pixel size, so a 2000x1000
							// bitmap in a 1000x800 container gets scale 0.5.
							stateImage.value = stateImage.value.copy(
								getImageDefaultScale(sizeImage, sizeScreen.value),
								sizeImage
							)
						}
						// Skips the placeholder fallback below.
						return@withContext
					}
					//если изображение не загружено - показываем default картинку
					imageState.value = Icons.Outlined.Image

					//устанавливаем размер первоначального скейла при условии текущий меньше 0
					if (stateImage.value.scale < 0f) {
						// The icon's dp size is turned into pixels so its scale uses the same
						// units as bitmaps; for example, 24dp at density 2 gives 48px.
						val sizeImage = IntSize(
							with(density) { Icons.Outlined.Image.defaultWidth.toPx().roundToInt() },
							with(density) { Icons.Outlined.Image.defaultHeight.toPx().roundToInt() }
						)
						stateImage.value = stateImage.value.copy(
							getImageDefaultScale(sizeImage, sizeScreen.value),
							sizeImage
						)
					}
				}
			}
		}

		when (val state = imageState.value) {
			is ImageBitmap -> {
				// The pixel size times the scale becomes the layout size in dp, and FixedScale
				// scales the drawing by the same factor.
				Image(
					bitmap = state,
					modifier = Modifier
						.clipToBounds()
						.requiredSize(
							width = with(density) { (state.width * stateImage.value.scale).toDp() },
							height = with(density) { (state.height * stateImage.value.scale).toDp() }
						),
					contentDescription = "",
					contentScale = FixedScale(stateImage.value.scale)
				)
			}

			is ImageVector -> {
				// Here the Dp size is scaled directly, and the icon is drawn faint white as a
				// placeholder.
				Image(
					imageVector = state,
					modifier = Modifier
						.clipToBounds()
						.requiredSize(
							width = state.defaultWidth * stateImage.value.scale,
							height = state.defaultHeight * stateImage.value.scale
						),
					contentDescription = "",
					contentScale = FixedScale(stateImage.value.scale),
					colorFilter = ColorFilter.tint(Color.White),
					alpha = 0.2f
				)
			}
		}
	}
}

/**
 * Takes the smaller axis ratio so the whole image fits inside the screen size while keeping its
 * aspect ratio.
 */
fun getImageDefaultScale(sizeImage: IntSize, sizeScreen: IntSize) =
	minOf(
		sizeScreen.width / sizeImage.width.toFloat(),
		sizeScreen.height / sizeImage.height.toFloat()
	)
