/*
 * The photo widget starts CameraActivity with the object's id in ObjectId and a FilePathPattern
 * containing <DATE_TIME>. The result comes back through the ResultReceiver extra, with the path
 * under "Photo". The tests play the camera's part by filling the pattern, writing the file where
 * needed and sending RESULT_OK. They then check the carousel and the full screen viewer, the
 * Photos table, and which files SendPhotos and LoadPhotos leave in the server's store.
 */
package ru.drarilix.multiversion.photo

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.R
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import android.view.SurfaceView
import android.widget.Button
import java.io.File
import ru.pelsatro.dbwidgets.ClientActivity
import ru.pelsatro.documents.pko.PKOActivity

@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aPhotoTakenOnTheClientCardJoinsItsPhotosAndOpensFullScreen() {
        // The card opens client C1 from these reference rows through the ClientId extra.
        DocumentsData.withReferences()
        val card = Robolectric.buildActivity(ClientActivity::class.java,
            Intent(app, ClientActivity::class.java).putExtra("ClientId", "C1")).setup().get()
        val photos = card.findViewById<CarouselPhotosWidget>(ru.pelsatro.R.id.widgetPhotos)

        photos.findViewById<android.view.View>(R.id.buttonTakePhoto).performClick()
        val camera = shadowOf(card).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        assertEquals("C1", camera.getStringExtra("ObjectId"))
        val pattern = camera.getStringExtra("FilePathPattern")!!
        // The pattern holds the date-time placeholder followed by the client id.
        assertTrue(pattern, pattern.contains("_<DATE_TIME>_C1_"))

        // The camera (a device) is stood in for: it reports the path of the picture it saved.
        val path = pattern.replace("<DATE_TIME>", "01022026_101500")
        @Suppress("DEPRECATION")
        camera.getParcelableExtra<ResultReceiver>("ResultReceiver")!!.send(Activity.RESULT_OK, Bundle().apply { putString("Photo", path) })
        Ui.idle()
        assertEquals(listOf(path), photos.getPhotos().toList())

        // A tap on the photo opens it full screen.
        val carousel = photos.findViewById<RecyclerView>(R.id.carousel_recycler_view)
        // Measuring and laying the RecyclerView out at 1000×400 makes it create the first child
        // that getChildAt(0) needs.
        carousel.measure(0, 0); carousel.layout(0, 0, 1000, 400)
        carousel.getChildAt(0).findViewById<android.view.View>(R.id.carousel_image_view).performClick()
        val viewer = shadowOf(card).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, viewer.component!!.className)
        assertEquals(0, viewer.getIntExtra("ImageIndex", -1))
        // The viewer gets URI-encoded paths, so the first one is decoded before its file name is
        // compared.
        val shown = android.net.Uri.decode(viewer.getStringArrayExtra("ImagePaths")!![0])
        assertTrue(shown, shown.endsWith(path.substringAfterLast('/')))
        val full = Robolectric.buildActivity(PhotoActivity::class.java, viewer).setup().get()
        // The full screen viewer shows the name of client C1.
        assertTrue(Screens.texts(full).contains("ИП Иванов"))
    }

    @Test
    fun photosTakenOnAClientCardAndOnACashReceiptReachTheServerThroughThePhotoUpload() {
        val load = FullLoad.run()
        try {
            val cardIntent = Intent(app, ClientActivity::class.java).putExtra("ClientId", "C001")
            val card = Robolectric.buildActivity(ClientActivity::class.java, cardIntent).setup().get()
            val clientPhoto = takePhoto(card, card.findViewById(ru.pelsatro.R.id.widgetPhotos))
            // The card opened again shows it.
            val again = Robolectric.buildActivity(ClientActivity::class.java, cardIntent).setup().get()
            assertTrue(again.findViewById<CarouselPhotosWidget>(ru.pelsatro.R.id.widgetPhotos).getPhotos().contains(clientPhoto))

            val pkoIntent = Intent(app, PKOActivity::class.java).setAction("New").putExtra("Client", "C001")
            val pko = Robolectric.buildActivity(PKOActivity::class.java, pkoIntent).setup().get()
            // The sum is typed into the first EditText of the sum widget.
            Ui.views(pko.bindingLayout.widgetSum).filterIsInstance<EditText>().first().setText("100")
            val pkoPhoto = takePhoto(pko, pko.bindingLayout.widgetPhotos)
            pko.finish()
            // Finishing the receipt asks whether to save, and the positive button saves it.
            Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да

            // Runs the exchange's SendPhotos job, after which both files must exist in the store's
            // photos folder.
            load.exchange("SendPhotos")
            // The stand-in stores each under its file name (trimmed).
            for (path in listOf(clientPhoto, pkoPhoto))
                assertTrue(path, File(load.server.storeDir.toFile(), "photos/" + File(path).name.trim()).exists())
        } finally {
            load.stop()
        }
    }

    @Test
    fun aPhotoTaskIsDoneByItsPhotoWhichLoadingPhotosKeepsAndSendingSends() {
        val load = FullLoad.run()
        try {
            val descr = "Проверить выкладку молочной продукции"
            // The intent the main form gives for this client's photo task starts the camera
            // screen.
            val intent = load.fromMainForm("ООО «Ромашка»", descr)
            val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
            val surface = Ui.views(camera.window.decorView).filterIsInstance<SurfaceView>().single()
            // The surfaceCreated callbacks on the SurfaceView's holder are called by hand so that
            // the camera screen can take a shot.
            shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
            Ui.views(camera.window.decorView).filterIsInstance<Button>().single().performClick()
            // The shot leaves an unsent Photos row for C001 whose Path names the picture file.
            val path = DocumentsData.value(load.db.Database!!, "SELECT Path FROM Photos WHERE ObjectId='C001' AND Sent=0")!!
            // The camera stand-in gives no picture data: the picture is put in its file.
            val file = File(load.db.getPhotoDirUri(app).path, path)
            // Fills the file with 100 bytes, 0 to 99.
            file.writeBytes(ByteArray(100) { it.toByte() })

            // The photo of today takes the task off the main form's list.
            val form = load.mainForm()
            // The task description is no longer among the main form's texts.
            assertTrue(Screens.texts(form).none { it == descr })
            form.finish()

            // Loading the server's photos keeps it; sending it marks it sent.
            load.exchange("LoadPhotos")
            assertTrue(file.exists())
            load.exchange("SendPhotos")
            // After SendPhotos the row is marked sent and the file is in the store.
            assertEquals("1", DocumentsData.value(load.db.Database!!, "SELECT Sent FROM Photos WHERE Path=?", path))
            assertTrue(File(load.server.storeDir.toFile(), "photos/" + file.name.trim()).exists())
        } finally {
            load.stop()
        }
    }

    /** Takes a photo with the widget's button; the camera (a device) is stood in for: it saves a picture and reports its path. */
    private fun takePhoto(screen: Activity, photos: CarouselPhotosWidget): String {
        photos.findViewById<View>(R.id.buttonTakePhoto).performClick()
        val camera = shadowOf(screen).nextStartedActivity
        val path = camera.getStringExtra("FilePathPattern")!!.replace("<DATE_TIME>", "01022026_101500")
        // The file goes under the current database's photo folder, and mkdirs creates any missing
        // parent folders first.
        val file = File(Globals.CurrentDatabase!!.getPhotoDirUri(app).path!!, path)
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 0xFF.toByte(), 0xD9.toByte()))
        @Suppress("DEPRECATION")
        camera.getParcelableExtra<ResultReceiver>("ResultReceiver")!!.send(Activity.RESULT_OK, Bundle().apply { putString("Photo", path) })
        Ui.idle()
        return path
    }
}
