/*
 * Tests the cash receipt screen in four ways. It checks that client, contract and sum are saved on
 * a confirmed close. It checks that the buyer's check prints on a fiscal register through the
 * ShtrihM driver. It opens the screen from the main form on a full load, and it prints a form the
 * load supplies through the image driver. The sum is typed into the first EditText inside the sum
 * widget, and Ui.idle follows so the screen processes the entries before the next step. Register
 * output is read from classic_interface's journal, whose size is taken before printing so only the
 * new lines are checked.
 */
package ru.pelsatro.documents.pko

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import org.robolectric.annotation.GraphicsMode
import ru.drarilix.print.io.PrinterFileInterface
import ru.drarilix.print.printer_driver.ImagePrinter
import ru.drarilix.testing.FullLoad
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.fr_driver.ShtrihM
import ru.drarilix.print.io.FRWiFiInterface
import ru.talrevo.fr_drv_ng.classic_interface.classic_interface
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.DocumentScreens

/** The cash receipt job as the main menu starts it (doc_pko): client, sum, close and save; the buyer's check, paid in cash. */
@RunWith(RobolectricTestRunner::class)
class CashReceiptTest {

    @Test
    fun aNewCashReceiptIsSavedWithItsClientAndSumWhenTheScreenCloses() {
        val ctx = DocumentsData.withReferences()
        DocumentsData.setting(ctx.db, "ИспользоватьДокументПКО", "1")
        val intent = Intent(RuntimeEnvironment.getApplication(), PKOActivity::class.java).setAction("New")
        val pko = Robolectric.buildActivity(PKOActivity::class.java, intent).setup().get()

        DocumentScreens.pickClient(pko, pko.bindingLayout.widgetClient, "ИП Иванов")
        // The sum widget is searched for its first EditText, so the text goes into the editable
        // part whatever views wrap it.
        Ui.views(pko.bindingLayout.widgetSum).filterIsInstance<EditText>().first().setText("150.5")
        // Idling lets the screen react to the client pick before the contract is read.
        Ui.idle()
        // The client's only contract with the firm is taken
        assertEquals("Договор 1", pko.bindingLayout.widgetContract.get()!!.Descr)

        pko.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        assertTrue(pko.isFinishing)
        assertEquals("C1", value(ctx.db, "SELECT Client FROM PKOs WHERE ID=1"))
        assertEquals("K1", value(ctx.db, "SELECT Contract FROM PKOs WHERE ID=1"))
        // A delta of 0.0 means 150.5 must come back exactly.
        assertEquals(150.5, value(ctx.db, "SELECT Sum FROM PKOs WHERE ID=1")!!.toDouble(), 0.0)
    }

    @Test
    fun thePrintMenuPrintsTheBuyersCheckOnTheRegisterAndKeepsItsNumber() {
        val ctx = DocumentsData.withReferences()
        DocumentsData.setting(ctx.db, "ИспользоватьДокументПКО", "1")
        DocumentsData.firmRequisites(ctx.db)
        PrintAppPreferences(ctx.context, false).apply {
            setFRDriver(ShtrihM(ctx.context))
            // The register driver is set to reach its device over WiFi at the given host and port,
            // saved into these preferences.
            FRWiFiInterface(ctx.context).apply { address = "127.0.0.1"; port = 7778 }.save(this)
            save()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), PKOActivity::class.java).setAction("New")
        val pko = Robolectric.buildActivity(PKOActivity::class.java, intent).setup().get()
        DocumentScreens.pickClient(pko, pko.bindingLayout.widgetClient, "ИП Иванов")
        Ui.views(pko.bindingLayout.widgetSum).filterIsInstance<EditText>().first().setText("150.5")
        Ui.idle()
        // Journal lines that exist before the print are skipped by drop(start) below.
        val start = classic_interface.getJournal().size

        shadowOf(pko).clickMenuItem(ru.pelsatro.R.id.menuPrint)
        Ui.latestDialog().findViewById<View>(ru.pelsatro.R.id.buttonPrint).performClick()
        // A filled PrintedCheck marks the end of the print, so the test idles until the column has
        // a value.
        Ui.idleUntil { !value(ctx.db, "SELECT PrintedCheck FROM PKOs WHERE ID=1").isNullOrEmpty() }

        assertTrue(value(ctx.db, "SELECT PrintedCheck FROM PKOs WHERE ID=1")!!.isNotEmpty())
        val printed = classic_interface.getJournal().drop(start)
        // The check carries a single advance line of quantity 1.0 at 150.5, which gives 150.5.
        assertTrue(printed.toString(), printed.containsAll(listOf("ПРИХОД", "ПКО №1", "Аванс 1.0 x 150.5 = 150.5")))
        // a cash receipt is paid in cash
        assertEquals("ИТОГ 150.5 ОПЛАЧЕНО 150.5", printed.last { it.startsWith("ИТОГ") })
    }

    @Test
    fun onAFullLoadTheCashReceiptOpensFromTheMainFormWithItsNumberInTheHeader() {
        val load = FullLoad.run(true)
        try {
            val pko = DocumentScreens.openFromMainForm(PKOActivity::class.java, ru.drarilix.resources.R.drawable.doc_pko)
            val header = pko.bindingLayout.textDocNum.text.toString()
            // The header must be some text, then " №" and a positive number with no leading zero,
            // for example "ПКО №12".
            assertTrue(header, Regex(".+ №[1-9][0-9]*").matches(header))
            DocumentScreens.assertPages(pko, ru.pelsatro.R.id.view1 to listOf(ru.pelsatro.R.id.textDocNum,
                ru.pelsatro.R.id.widgetClient, ru.pelsatro.R.id.widgetSum, ru.pelsatro.R.id.buttonSend))
        } finally {
            load.stop()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onTheLoadedDataThePrintDialogOffersTheServedFormAndPrintsIt() {
        val load = FullLoad.run(true)
        try {
            val file = File(load.ctx.context.filesDir, "print/pko.png")
            PrintAppPreferences(load.ctx.context, false).apply {
                setPrinterDriver(ImagePrinter(load.ctx.context))
                filePrinterFilePath = file.path
                setPrinterInterface(PrinterFileInterface(load.ctx.context))
                save()
            }
            val intent = Intent(RuntimeEnvironment.getApplication(), PKOActivity::class.java).setAction("New")
            val pko = Robolectric.buildActivity(PKOActivity::class.java, intent).setup().get()
            // The client is one from the loaded data, not from the reference fixture.
            DocumentScreens.pickClient(pko, pko.bindingLayout.widgetClient, "ООО «Ромашка»")
            Ui.views(pko.bindingLayout.widgetSum).filterIsInstance<EditText>().first().setText("500")
            Ui.idle()

            shadowOf(pko).clickMenuItem(ru.pelsatro.R.id.menuPrint)
            val dialog = Ui.latestDialog()
            val forms = dialog.findViewById<ListView>(ru.pelsatro.R.id.listForms)
            // The dialog must list the receipt form that comes with the load; the row texts become
            // the failure message.
            assertTrue(Ui.rows(forms).toString(), Ui.rows(forms).any { it.contains("Квитанция к ПКО") })
            dialog.findViewById<View>(ru.pelsatro.R.id.buttonPrint).performClick()
            // The wait ends when one receipt has Printed=1, read from the load's own database.
            Ui.idleUntil { value(load.db.Database!!, "SELECT COUNT(*) FROM PKOs WHERE Printed=1") == "1" }
            assertTrue(file.length() > 0)
        } finally {
            load.stop()
        }
    }
}
