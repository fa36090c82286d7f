package ru.drarilix.print.printer_driver

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.drarilix.common.MessageException
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.form_render.GraphicsCanvas
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.print.io.PrinterStreams
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * The ESC/POS drivers' output for a known page: GS v 0 raster bands of 24 dots at 203 dpi, ESC *
 * bit images of 24-dot bands at 180 dpi, each blank band a feed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpsonEscPosTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The bytes a job writes, as a printer connection would receive them (or [stream], when given). */
    private class Capture(private val stream: OutputStream? = null) : PrinterInterface(RuntimeEnvironment.getApplication()) {
        val bytes = ByteArrayOutputStream()
        override fun getStream(n: Int): OutputStream = stream ?: bytes
        override fun getStreams(copies: Int) = PrinterStreams(stream ?: bytes, null)
        override fun save(appPrefs: PrintAppPreferences) {}
    }

    /** The driver's page canvas with [rects] drawn black, in printer dots. */
    private fun page(driver: PrinterDriver, vararg rects: RectF): GraphicsCanvas {
        val canvas = driver.getCanvas() as GraphicsCanvas
        canvas.canvas.setMatrix(Matrix())
        rects.forEach { canvas.canvas.drawRect(it, Paint().apply { color = Color.BLACK }) }
        return canvas
    }

    @Test
    fun aPageIsSentAsRasterBandsUpToItsLastBlackRowABlankBandAsAFeedOfItsHeight() {
        val driver = EpsonEscPos203(app)
        // 12 black dots at the left of the top dot row and of the third band's
        val canvas = page(driver, RectF(0f, 0f, 12f, 1f), RectF(0f, 48f, 12f, 49f))
        val out = Capture()

        driver.Print(1, 1, canvas, out, app)

        val band = byteArrayOf(0x1D, 0x76, 0x30, 0x00, 2, 0, 24, 0) +
            ByteArray(2 * 24).also { it[0] = 0xFF.toByte(); it[1] = 0xF0.toByte() } + ByteArray(3)
        val feed = byteArrayOf(0x1B, 0x4A, 24)
        // the blank second band and the closing white band: only their feeds
        assertArrayEquals(band + feed + band + feed, out.bytes.toByteArray())
    }

    @Test
    fun aWriteThatFailsMidPageFailsTheJob() {
        val driver = EpsonEscPos203(app)
        val canvas = page(driver, RectF(0f, 0f, 12f, 1f))
        // the connection drops: every write fails
        val out = Capture(object : OutputStream() {
            override fun write(b: Int) = throw IOException("Broken pipe")
        })

        val error = assertThrows(MessageException::class.java) { driver.Print(1, 1, canvas, out, app) }
        assertEquals("Broken pipe", error.message)
    }

    @Test
    fun aPageAt180DpiIsSentAsBitImageBandsEachFollowedByAFeedOfItsHeight() {
        val driver = EpsonEscPos180(app)
        // 12 dots wide and 30 dot rows high at the top left: a full band and 6 rows of the next
        val canvas = page(driver, RectF(0f, 0f, 12f, 30f))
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
