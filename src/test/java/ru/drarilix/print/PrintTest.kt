package ru.drarilix.print

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.print.io.PrinterFileInterface
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.print.io.WiFiInterface
import ru.drarilix.print.io.WiFiInterfaceSettingsActivity
import ru.drarilix.print.printer_driver.EpsonEscPos203
import ru.drarilix.print.printer_driver.ImagePrinter
import ru.drarilix.print.printer_driver.PrinterDriver
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Printing a saved sale through a print form: with the image driver into the file of the printer
 * settings (the PDF driver needs Android's native PdfDocument, which Robolectric does not
 * have), and, after the printer settings screen has chosen the ESC/POS driver and a Wi-Fi
 * printer, as raster bytes to that printer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The document screen the print is started from. */
    private fun screen() = Robolectric.buildActivity(CommonMaterialActivity::class.java).setup().get()

    /** Prints as the document screen does: driver and interface from the printer settings, at once. */
    private fun printAsTheDocumentScreen(screen: CommonMaterialActivity, printable: PrintableDocument, vararg forms: String) {
        val prefs = PrintAppPreferences(screen, false)
        val driver = PrinterDriver.load(prefs, screen)!!
        val ifs = PrinterInterface.loadPrinterInterface(prefs, screen)
        val printer = DocumentPrinter(screen, screen.contextBase, printable)
        for (form in forms) printer.printNow("Продажа", form, driver, ifs, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aSavedSaleIsPrintedByItsFormIntoTheFileAtThePathOfThePrinterSettings() {
        val sale = PrintData.savedSale()
        val file = File(app.filesDir, "print/sale.png")
        val prefs = PrintAppPreferences(app, false)
        prefs.setPrinterDriver(ImagePrinter(app))
        prefs.filePrinterFilePath = file.path
        prefs.setPrinterInterface(PrinterFileInterface(app))
        prefs.save()

        printAsTheDocumentScreen(screen(), sale.printable, PrintData.saleForm)

        val page = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(listOf(2280, 3300), listOf(page.width, page.height))
        // the form's text is on the page: dark dots in the header and none below the footer
        val dark = { y: Int -> (0 until page.width).any { x -> Color.green(page.getPixel(x, y)) < 128 } }
        assertTrue((0 until 200).any(dark))
        assertTrue((2000 until 2100).none(dark))
        assertEquals(1, sale.completed)
    }

    @Test
    fun thePrinterChosenInTheSettingsScreenReceivesTheNextPrintAsEscPosRaster() {
        val sale = PrintData.savedSale()
        val printer = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val received = Executors.newSingleThreadExecutor().submit<ByteArray> {
            printer.accept().use { it.getInputStream().readBytes() }
        }

        // Printer settings: driver ESC/POS 203 dpi, interface Wi-Fi, its address and port
        val settings = Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()
        val list = (settings.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ListView
        list.performItemClick(null, 0, 0)
        Dialogs.choose(3)
        list.performItemClick(null, 1, 1)
        Dialogs.choose(1)
        list.performItemClick(null, 2, 2)
        val request = shadowOf(settings).nextStartedActivityForResult
        val wifi = Robolectric.buildActivity(WiFiInterfaceSettingsActivity::class.java, request.intent).setup().get()
        val wifiList = (wifi.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ListView
        wifiList.performItemClick(null, 0, 0)
        Dialogs.enterAndConfirm("127.0.0.1")
        wifiList.performItemClick(null, 1, 1)
        Dialogs.enterAndConfirm(printer.localPort.toString())
        wifi.finish()
        shadowOf(settings).receiveResult(request.intent, shadowOf(wifi).resultCode, shadowOf(wifi).resultIntent)
        settings.finish()

        val global = app.getSharedPreferences("Global", Context.MODE_PRIVATE)
        assertEquals(EpsonEscPos203::class.java.name, global.getString("PrinterDriver", null))
        assertEquals(WiFiInterface::class.java.name, global.getString("PrinterInterface", null))
        assertEquals("127.0.0.1", global.getString("WiFiInterfaceAddress", null))
        assertEquals(printer.localPort, global.getInt("WiFiInterfacePort", 0))

        // The next print of the document goes to that printer
        DocumentPrinter(screen(), null, sale.printable).print("Продажа", PrintData.saleForm)
        val bytes = received.get(30, TimeUnit.SECONDS)
        printer.close()

        val gsV0 = byteArrayOf(0x1D, 0x76, 0x30, 0x00)
        assertArrayEquals(gsV0, bytes.copyOf(4))
        // bands of 24 dot rows, as wide (in bytes) as their rightmost black dot
        val widths = (0..bytes.size - 8).filter { i -> (0 until 4).all { bytes[i + it] == gsV0[it] } && bytes[i + 6] == 24.toByte() }
            .map { i -> (bytes[i + 4].toInt() and 0xFF) + 256 * bytes[i + 5] }
        assertTrue("bands: $widths", widths.size > 1 && widths.none { it == 0 })
        // a blank band, as the closing white one, is a feed of its height
        assertArrayEquals(byteArrayOf(0x1B, 0x4A, 24), bytes.copyOfRange(bytes.size - 3, bytes.size))
    }
}
