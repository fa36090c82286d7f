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
import ru.drarilix.print.io.PrinterStreams
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * The ESC/POS drivers' output for a known page: GS v 0 raster bands of 24 dots at 203 dpi, ESC *
 * bit images of 24-dot bands at 180 dpi.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpsonEscPosTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The bytes a job writes, as a printer connection would receive them. */
    private class Capture : PrinterInterface(RuntimeEnvironment.getApplication()) {
        val bytes = ByteArrayOutputStream()
        override fun getStream(n: Int): OutputStream = bytes
        override fun getStreams(copies: Int) = PrinterStreams(bytes, null)
        override fun save(appPrefs: PrintAppPreferences) {}
    }

    @Test
    fun aPageIsSentAsRasterBandsUpToItsLastBlackRowThenOneWhiteBand() {
        val driver = EpsonEscPos203(app)
        val canvas = driver.getCanvas() as GraphicsCanvas
        // 12 black dots at the left of the top dot row, in printer dots
        canvas.canvas.setMatrix(Matrix())
        canvas.canvas.drawRect(0f, 0f, 12f, 1f, Paint().apply { color = Color.BLACK })
        val out = Capture()

        driver.Print(1, 1, canvas, out, app)

        val band = ByteArray(2 * 24).also { it[0] = 0xFF.toByte(); it[1] = 0xF0.toByte() }
        val expected = byteArrayOf(0x1D, 0x76, 0x30, 0x00, 2, 0, 24, 0) + band + ByteArray(3) +
            // the closing white band: no dots wide
            byteArrayOf(0x1D, 0x76, 0x30, 0x00, 0, 0, 24, 0) + ByteArray(3)
        assertArrayEquals(expected, out.bytes.toByteArray())
    }

    @Test
    fun aPageAt180DpiIsSentAsBitImageBandsEachFollowedByAFeedOfItsHeight() {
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
