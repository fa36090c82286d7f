package ru.drarilix.print.printer_driver

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.form_render.GraphicsCanvas
import ru.drarilix.print.io.PrinterInterface
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** The ESC/POS 180 dpi driver's output for a known page: ESC * bit images of 24-dot bands. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpsonEscPos180Test {
    private val app = RuntimeEnvironment.getApplication()

    /** The bytes a job writes, as a printer connection would receive them. */
    private class Capture : PrinterInterface(RuntimeEnvironment.getApplication()) {
        val bytes = ByteArrayOutputStream()
        override fun getStream(n: Int): OutputStream = bytes
        override fun save(appPrefs: PrintAppPreferences) {}
    }

    @Test
    fun eachBandOfAPageIsFollowedByAFeedOfItsHeight() {
        val driver = EpsonEscPos180(app)
        val canvas = driver.getCanvas() as GraphicsCanvas
        // 12 dots wide and 30 dot rows high at the top left: a full band and 6 rows of the next
        canvas.canvas.setMatrix(Matrix())
        canvas.canvas.drawRect(0f, 0f, 12f, 30f, Paint().apply { color = Color.BLACK })
        val out = Capture()

        driver.Print(1, 1, canvas, out, app)

        val image = byteArrayOf(0x1B, 0x2A, 0x21, 12, 0)
        val feed = byteArrayOf(0x1B, 0x4A, 24)
        val full = ByteArray(36) { 0xFF.toByte() }
        val top6 = ByteArray(36) { if (it % 3 == 0) 0xFC.toByte() else 0 }
        // then the closing white band: no image, only its feed
        assertArrayEquals(image + full + feed + image + top6 + feed + feed, out.bytes.toByteArray())
    }
}
