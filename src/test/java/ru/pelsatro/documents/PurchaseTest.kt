/*
 * Exercises the purchase screen end to end: entering a line, saving or discarding on close, and
 * stock in van selling. It also covers printing to a file, to a network ESC/POS printer and
 * through sharing, and opening from the main form on a full load. Most tests start from
 * purchaseWithALine, which leaves an open, unsaved document holding three of G1. withAForm adds a
 * print form bound to the purchase table and the firm requisites. Printer settings are saved
 * through PrintAppPreferences before the screen is built, so the print dialog finds them. The
 * network test runs a local server socket that collects the bytes of each print job.
 */
package ru.pelsatro.documents

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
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
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.io.PrinterFileInterface
import ru.drarilix.print.io.WiFiInterface
import ru.drarilix.print.io.getDefaultFilePrinterFilePath
import ru.drarilix.print.printer_driver.EpsonEscPos203
import ru.drarilix.print.printer_driver.ImagePrinter
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The purchase job as the main menu starts it (doc_pokupka): client, a line, close and save, print (copies, send). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseTest {

    /** A new purchase from the menu, with client, contract and 3 × G1 entered in the line editor. */
    private fun purchaseWithALine(ctx: DrariLixContext): BuyActivity {
        DocumentsData.setting(ctx.db, "ИспользоватьДокументПокупка", "1")
        DocumentScreens.completeReferences(ctx)
        val intent = Intent(RuntimeEnvironment.getApplication(), BuyActivity::class.java).setAction("New")
        val buy = Robolectric.buildActivity(BuyActivity::class.java, intent).setup().get()

        // Before any input, the new document already shows the fixture's default price type and
        // firm.
        assertEquals("Оптовая", buy.findViewById<TextView>(R.id.SpinnerPriceType).text.toString())
        assertEquals("ООО Ромашка", buy.findViewById<TextView>(R.id.SpinnerFirm).text.toString())
        DocumentScreens.pickClient(buy, buy.findViewById(R.id.widgetClient), "ИП Иванов")
        buy.findViewById<View>(R.id.SpinnerContract).performClick()
        Ui.pickItem(0) // the client's contracts with the firm: "Договор 1"
        // Tab 1 is the goods page; the line editor opens from a row click on its table adapter.
        buy.tabHost.getTabAt(1)!!.select()
        val goods = buy.GoodsView.adapter as GoodsTableAdapter
        // getItemPos finds G1's row, so the click does not depend on the order of the list.
        goods.onRowClick(goods.getItemPos("G1"))
        DocumentScreens.enterCountInLineEditor(buy, "3")
        return buy
    }

    @Test
    fun aNewPurchaseIsSavedWithTheLineEnteredInTheLineEditor() {
        val ctx = DocumentsData.withReferences()
        val buy = purchaseWithALine(ctx)
        buy.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        assertTrue(buy.isFinishing)
        assertEquals("C1", value(ctx.db, "SELECT Client FROM ReceiptInvoices WHERE ID=1"))
        assertEquals("K1", value(ctx.db, "SELECT Contract FROM ReceiptInvoices WHERE ID=1"))
        // 3 × G1 gives 30.0, so the fixture prices G1 at 10.00 under this price type; the 0.001
        // delta absorbs floating rounding.
        assertEquals(30.0, value(ctx.db, "SELECT Sum FROM ReceiptInvoices WHERE ID=1")!!.toDouble(), 0.001)
        // Lines are stored in ReceiptInvoiceTables under the document id in Doc.
        assertEquals(3.0, value(ctx.db, "SELECT Count FROM ReceiptInvoiceTables WHERE Doc=1 AND Good='G1'")!!.toDouble(), 0.0)
    }

    @Test
    fun eachLineChangeKeepsABackupThatIsDroppedWhenTheUserDoesNotSave() {
        val ctx = DocumentsData.withReferences()
        val buy = purchaseWithALine(ctx)
        // The backup is stored under the negated number
        assertEquals(30.0, value(ctx.db, "SELECT Sum FROM ReceiptInvoices WHERE ID=-1")!!.toDouble(), 0.001)
        buy.finish()
        Ui.press(DialogInterface.BUTTON_NEGATIVE) // "Сохранить изменения?" - Нет
        assertTrue(buy.isFinishing)
        // Answering no drops both the backup row at ID=-1 and any document row, so the table ends
        // up empty.
        assertEquals("0", value(ctx.db, "SELECT COUNT(*) FROM ReceiptInvoices"))
    }

    @Test
    fun inVanSellingALineChangeOfASavedPurchaseLeavesTheStockOfItsGoodsAsSaved() {
        val ctx = DocumentsData.withReferences()
        DocumentsData.setting(ctx.db, "ТорговляСКолес", "1")
        val buy = purchaseWithALine(ctx)
        buy.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        // G1's Acts value after the saved purchase, the baseline for the check at the end.
        val saved = value(ctx.db, "SELECT Acts FROM Goods WHERE ID='G1'")

        // The saved purchase is opened again and its line changed: only a backup is written
        val intent = Intent(RuntimeEnvironment.getApplication(), BuyActivity::class.java).setAction("Open").putExtra("ID", 1)
        // Reopened by ID 1, the number the first save took.
        val again = Robolectric.buildActivity(BuyActivity::class.java, intent).setup().get()
        again.tabHost.getTabAt(1)!!.select()
        val goods = again.GoodsView.adapter as GoodsTableAdapter
        goods.onRowClick(goods.getItemPos("G1"))
        DocumentScreens.enterCountInLineEditor(again, "5")
        // The changed count 5 lands only in the backup line (Doc=-1), not in the saved line of
        // Doc=1.
        assertEquals(5.0, value(ctx.db, "SELECT Count FROM ReceiptInvoiceTables WHERE Doc=-1 AND Good='G1'")!!.toDouble(), 0.0)
        assertEquals(saved, value(ctx.db, "SELECT Acts FROM Goods WHERE ID='G1'"))
    }

    /** References, firm requisites and one print form of the purchase ("Накладная"). */
    private fun withAForm(): DrariLixContext {
        val ctx = DocumentsData.withReferences()
        // A minimal form: one column and one header row whose cell is an expression joining the
        // document's description and number.
        val form = """<Form><DocHeader FontSize="4"><Column Width="150"/>
            <Row Height="8"><Cell Text="Doc.Descr || ' ' || Doc.Number" LabelType="Expression"/></Row></DocHeader></Form>"""
        // ObjectId is the metadata id of the ReceiptInvoices table, which binds the form to
        // purchase documents.
        ctx.db.execSQL("INSERT INTO PrnForms(DESCR,ObjectId,Body) VALUES(?,?,?)",
            arrayOf<Any>("Накладная", ctx.dbParams.metadata!!.Tables["ReceiptInvoices"]!!.Id, form))
        DocumentsData.firmRequisites(ctx.db)
        return ctx
    }

    @Test
    fun thePrintMenuSavesThePurchaseAndPrintsTheChosenFormWithThePrinterOfTheSettings() {
        val ctx = withAForm()
        val file = File(ctx.context.filesDir, "print/buy.png")
        // The image driver on the file interface writes the printed page as an image to the given
        // path.
        PrintAppPreferences(ctx.context, false).apply {
            setPrinterDriver(ImagePrinter(ctx.context))
            filePrinterFilePath = file.path
            setPrinterInterface(PrinterFileInterface(ctx.context))
            save()
        }
        val buy = purchaseWithALine(ctx)
        shadowOf(buy).clickMenuItem(R.id.menuPrint)
        // The print menu saves the document first: the sum is already in ID=1 before any print
        // button is pressed.
        assertEquals(30.0, value(ctx.db, "SELECT Sum FROM ReceiptInvoices WHERE ID=1")!!.toDouble(), 0.001)
        Ui.latestDialog().findViewById<View>(R.id.buttonPrint).performClick()
        // The file gets its bytes later than the click, so the test keeps idling until it is
        // non-empty.
        Ui.idleUntil { file.length() > 0 }
        assertTrue(file.length() > 0)
    }

    @Test
    fun twoCopiesChosenInThePrintDialogReachTheEscPosPrinterTwice() {
        val ctx = withAForm()
        // Port 0 lets the system pick a free port, the backlog of 2 leaves room for both copies'
        // connections, and the socket listens on loopback only.
        val printer = ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))
        val jobs = Executors.newSingleThreadExecutor().submit<List<ByteArray>> {
            // The single background thread accepts two connections in turn and reads each until
            // the sender closes it, giving one byte array per copy.
            List(2) { printer.accept().use { it.getInputStream().readBytes() } }
        }
        val prefs = PrintAppPreferences(ctx.context, false)
        prefs.setPrinterDriver(EpsonEscPos203(ctx.context))
        // The WiFi interface points the ESC/POS driver at the port the local socket was given.
        WiFiInterface(ctx.context).apply { address = "127.0.0.1"; port = printer.localPort }.save(prefs)
        prefs.save()
        val buy = purchaseWithALine(ctx)
        shadowOf(buy).clickMenuItem(R.id.menuPrint)
        val dialog = Ui.latestDialog()
        val list = dialog.findViewById<ListView>(R.id.listForms)
        // The copy counter lives in the row view of the first form; one press of up moves it from
        // 1 to 2, shown as "2 экз.".
        val copies = list.adapter.getView(0, null, list).findViewById<Button>(R.id.buttonUp)
        copies.performClick()
        assertEquals("2 экз.", copies.text.toString())
        dialog.findViewById<View>(R.id.buttonPrint).performClick()

        // Waits at most 30 seconds for both jobs; if they do not arrive in time, get throws
        // TimeoutException and the test fails.
        val received = jobs.get(30, TimeUnit.SECONDS)
        printer.close()
        assertTrue(received[0].size > 8)
        // The two copies must be the same job byte for byte.
        assertArrayEquals(received[0], received[1])
    }

    @Test
    fun sendInThePrintDialogHandsTheWrittenFileToTheShareIntent() {
        val ctx = withAForm()
        PrintAppPreferences(ctx.context, false).apply {
            setPrinterDriver(EpsonEscPos203(ctx.context))
            save()
        }
        val buy = purchaseWithALine(ctx)
        shadowOf(buy).clickMenuItem(R.id.menuPrint)
        val dialog = Ui.latestDialog()
        assertEquals(listOf("Печать", "Отправить"),
            listOf(R.id.buttonPrint, R.id.buttonSent).map { dialog.findViewById<Button>(it).text.toString() })
        // The loop drains every started activity already queued, so the next one read is the one
        // that Send starts.
        while (shadowOf(buy).nextStartedActivity != null) Unit // the line editor started before
        dialog.findViewById<View>(R.id.buttonSent).performClick()
        // Send starts its activity later than the click, so the test idles until one is queued.
        Ui.idleUntil { shadowOf(buy).peekNextStartedActivity() != null }

        val chooser = shadowOf(buy).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("document.pdf"))
        // The PDF at the default file-printer path for "pdf" must be non-empty, as the file that
        // Send hands on.
        assertTrue(File(getDefaultFilePrinterFilePath(ctx.context, "pdf")).length() > 0)
    }

    @Test
    fun onAFullLoadThePurchaseOpensFromTheMainFormWithItsPagesOnTheGoodsOfTheFirstGroup() {
        val load = FullLoad.run(true)
        try {
            // Opened through the main form's menu icon for the purchase, as a user would open it.
            val buy = DocumentScreens.openFromMainForm(BuyActivity::class.java, ru.drarilix.resources.R.drawable.doc_pokupka)
            DocumentScreens.assertListsTheGoodsOfItsGroup(buy, load.ctx)
            // view1 to view4 are the pages, each paired with the views it must hold.
            DocumentScreens.assertPages(buy,
                R.id.view1 to listOf(R.id.textDocNum, R.id.SpinnerFirm, R.id.widgetClient, R.id.SpinnerContract, R.id.buttonSend),
                R.id.view2 to listOf(R.id.widgetFilter, R.id.buttonFilter, R.id.GoodsView),
                R.id.view3 to listOf(R.id.textSum, R.id.widgetComment, R.id.viewReq),
                R.id.view4 to listOf(R.id.anketaMain))
        } finally {
            load.stop()
        }
    }
}
