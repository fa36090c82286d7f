package ru.drarilix.multiversion.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.R
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.Screens
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import android.view.SurfaceView
import android.widget.Button
import java.io.File
import ru.pelsatro.dbwidgets.ClientActivity

@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aPhotoTakenOnTheClientCardJoinsItsPhotosAndOpensFullScreen() {
        DocumentsData.withReferences()
        val card = Robolectric.buildActivity(ClientActivity::class.java,
            Intent(app, ClientActivity::class.java).putExtra("ClientId", "C1")).setup().get()
        val photos = card.findViewById<CarouselPhotosWidget>(ru.pelsatro.R.id.widgetPhotos)

        photos.findViewById<android.view.View>(R.id.buttonTakePhoto).performClick()
        val camera = shadowOf(card).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        assertEquals("C1", camera.getStringExtra("ObjectId"))
        val pattern = camera.getStringExtra("FilePathPattern")!!
        assertTrue(pattern, pattern.contains("_<DATE_TIME>_C1_"))

        // The camera (a device) is stood in for: it reports the path of the picture it saved.
        val path = pattern.replace("<DATE_TIME>", "01022026_101500")
        @Suppress("DEPRECATION")
        camera.getParcelableExtra<ResultReceiver>("ResultReceiver")!!.send(Activity.RESULT_OK, Bundle().apply { putString("Photo", path) })
        Ui.idle()
        assertEquals(listOf(path), photos.getPhotos().toList())

        // A tap on the photo opens it full screen.
        val carousel = photos.findViewById<RecyclerView>(R.id.carousel_recycler_view)
        carousel.measure(0, 0); carousel.layout(0, 0, 1000, 400)
        carousel.getChildAt(0).findViewById<android.view.View>(R.id.carousel_image_view).performClick()
        val viewer = shadowOf(card).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, viewer.component!!.className)
        assertEquals(0, viewer.getIntExtra("ImageIndex", -1))
        val shown = android.net.Uri.decode(viewer.getStringArrayExtra("ImagePaths")!![0])
        assertTrue(shown, shown.endsWith(path.substringAfterLast('/')))
        val full = Robolectric.buildActivity(PhotoActivity::class.java, viewer).setup().get()
        assertTrue(Screens.texts(full).contains("ИП Иванов"))
    }

    @Test
    fun aPhotoTaskIsDoneByItsPhotoWhichLoadingPhotosKeepsAndSendingSends() {
        val load = FullLoad.run()
        try {
            val descr = "Проверить выкладку молочной продукции"
            val intent = load.fromMainForm("ООО «Ромашка»", descr)
            val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
            val surface = Ui.views(camera.window.decorView).filterIsInstance<SurfaceView>().single()
            shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
            Ui.views(camera.window.decorView).filterIsInstance<Button>().single().performClick()
            val path = DocumentsData.value(load.db.Database!!, "SELECT Path FROM Photos WHERE ObjectId='C001' AND Sent=0")!!
            // The camera stand-in gives no picture data: the picture is put in its file.
            val file = File(load.db.getPhotoDirUri(app).path, path)
            file.writeBytes(ByteArray(100) { it.toByte() })

            // The photo of today takes the task off the main form's list.
            val form = load.mainForm()
            assertTrue(Screens.texts(form).none { it == descr })
            form.finish()

            // Loading the server's photos keeps it; sending it marks it sent.
            load.exchange("LoadPhotos")
            assertTrue(file.exists())
            load.exchange("SendPhotos")
            assertEquals("1", DocumentsData.value(load.db.Database!!, "SELECT Sent FROM Photos WHERE Path=?", path))
            assertTrue(File(load.server.storeDir.toFile(), "photos/" + file.name.trim()).exists())
        } finally {
            load.stop()
        }
    }
}
