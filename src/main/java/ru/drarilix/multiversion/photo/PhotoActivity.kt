/*
 * Shows a swipeable full-screen gallery of the photos passed in the intent. Each pager page loads
 * its bitmap off the main thread with PhotoUtils.loadPhoto, in a LaunchedEffect keyed on the page,
 * and stays blank until the bitmap arrives. All pages use the database that was current when the
 * activity was created.
 */
package ru.drarilix.multiversion.photo

import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.drarilix.common.ui.DrarilixTopBar
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.DrariLixTheme

/**
 * Shows photos full screen, one page each: "ImagePaths" (URIs or paths below "ImageRoot"), starting
 * at "ImageIndex", titled "ImageDescr".
 */
class PhotoActivity : DrariLixMaterialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val paths = intent.getStringArrayExtra("ImagePaths") ?: arrayOf()
        // A missing root becomes an empty Uri; how each path resolves against it is up to
        // loadPhoto.
        val root = Uri.parse(intent.getStringExtra("ImageRoot") ?: "")
        val descr = intent.getStringExtra("ImageDescr") ?: ""
        // The start index is clamped to the list: with 3 paths, 7 becomes 2 and -1 becomes 0. With
        // no paths it is 0, and the pager shows no page.
        val index = intent.getIntExtra("ImageIndex", 0).coerceIn(0, (paths.size - 1).coerceAtLeast(0))
        // The database is read once here, so switching it later does not affect this screen;
        // without one no photo loads.
        val dbParams = Globals.CurrentDatabase
        setContent {
            DrariLixTheme {
                Scaffold(topBar = { DrarilixTopBar(title = { Text(descr) }) }) { padding ->
                    val pager = rememberPagerState(initialPage = index) { paths.size }
                    HorizontalPager(state = pager, modifier = Modifier.padding(padding).fillMaxSize()) { page ->
                        val image = remember(page) { mutableStateOf<ImageBitmap?>(null) }
                        LaunchedEffect(page) {
                            if (dbParams != null) {
                                // Loading runs on the IO dispatcher, and the result is stored back
                                // in the page's state.
                                image.value = withContext(Dispatchers.IO) {
                                    // A new DrariLixContext is built for each page from the
                                    // database captured above.
                                    PhotoUtils.loadPhoto(DrariLixContext(this@PhotoActivity, dbParams, dbParams.Database), root, paths[page])
                                }
                            }
                        }
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            image.value?.let {
                                // ContentScale.Fit shows the whole photo inside the page, with
                                // empty bands when the aspect ratios differ.
                                Image(bitmap = it, contentDescription = descr, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                            }
                        }
                    }
                }
            }
        }
    }
}
