/*
 * Exercises the `ShtrihM` and `AtollFPrint11` fiscal drivers against a simulated register
 * reachable through `FRWiFiInterface` at a local address. The results are read from journals of
 * printed lines (`classic_interface.getJournal`, `Fptr.getJournal`). Each test notes the journal
 * size before acting and checks only the lines added after it. Screen tests save a driver and its
 * interface into `PrintAppPreferences`, open `FROperationActivity`, press its buttons, and wait in
 * `operate`. `operate` keeps running the main looper until the expected line appears and the
 * buttons are enabled again. Errors are checked either as a dialog's text or as a
 * `MessageException` thrown by `Sale`.
 */
package ru.drarilix.print.fr_driver

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.BuyerCheckRecipientType
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.print.Dialogs
import ru.drarilix.print.FROperationActivity
import ru.drarilix.print.FRSettingsActivity
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintData
import ru.drarilix.print.io.FRWiFiInterface
import ru.drarilix.resources.R
import ru.drarilix.testing.Ui
import ru.obvonex.drivers10.fptr.Fptr
import ru.obvonex.drivers10.fptr.settings.SettingsActivity
import ru.talrevo.fr_drv_ng.classic_interface.classic_interface

/**
 * The Shtrih-M fiscal register driver on the register stand-in (a simulated device): a sale's
 * receipt, and the reports and cash operations of the register screen; the same for the vendor's
 * driver library (its stand-in), chosen and set up in the register settings.
 */
@RunWith(RobolectricTestRunner::class)
class ShtrihMTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ifs = FRWiFiInterface(app).apply { address = "127.0.0.1"; port = 7778 }
    /**
     * A check that is sent nowhere and paid with the cash payment type.
     */
    private val cash = BuyerCheckRecipient(BuyerCheckRecipientType.NOWHERE, "", false, PaymentTypeCash(), "")

    /**
     * Lines printed after index start; earlier tests' lines are skipped.
     */
    private fun printedSince(start: Int) = classic_interface.getJournal().drop(start)

    @Test
    fun aSaleReceiptIsOpenedFilledPaidAndClosedUnderTheNextDocumentNumber() {
        val sale = PrintData.savedSale()
        val driver = ShtrihM(app)
        // `cashIn` returns a document number, which serves as the baseline the sale must follow by
        // one.
        val before = driver.cashIn(ifs, 100.0, "Иванов").toInt()
        val start = classic_interface.getJournal().size

        driver.Sale(ifs, sale.printable, "Иванов", cash)
        // Runs whatever the driver posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one check number is recorded, and it is the next after the cash-in's.
        assertEquals(listOf((before + 1).toString()), sale.checkNumbers)
        val printed = printedSince(start)
        assertEquals("ПРИХОД", printed.first())
        assertTrue(printed.toString(), printed.any { it.endsWith(" 4.0 x 12.5 = 50.0") })
        assertTrue(printed.toString(), printed.any { it.endsWith(" 3.0 x 10.0 = 30.0") })
        assertEquals("ИТОГ 80.0 ОПЛАЧЕНО 80.0", printed.last())
    }

    @Test
    fun aSaleAfterTheDriverWasStoppedStillGetsItsCheckNumber() {
        val sale = PrintData.savedSale()
        val driver = ShtrihM(app)
        // A stopped driver must still be able to run a sale and record its number.
        driver.stop()

        driver.Sale(ifs, sale.printable, "Иванов", cash)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, sale.checkNumbers.size)
    }

    @Test
    fun aReceiptLeftOpenOnTheRegisterIsCancelledBeforeTheSale() {
        val sale = PrintData.savedSale()
        // Opens a shift, then a separate raw connection opens a check and disconnects without
        // closing it.
        ShtrihM(app).openSession(ifs, "Иванов")
        classic_interface().apply {
            Set_ConnectionURI("tcp://127.0.0.1:7778")
            Connect()
            Set_Password(30)
            // 0 is success, so the register really has an open check.
            assertEquals(0, OpenCheck())
            Disconnect()
        }
        val start = classic_interface.getJournal().size

        ShtrihM(app).Sale(ifs, sale.printable, "Иванов", cash)
        shadowOf(Looper.getMainLooper()).idle()

        val printed = printedSince(start)
        // `Sale` first cancels the leftover check, and only then opens the sale.
        assertEquals(listOf("Чек аннулирован", "ПРИХОД"), printed.take(2))
        assertEquals("ИТОГ 80.0 ОПЛАЧЕНО 80.0", printed.last())
        assertEquals(1, sale.checkNumbers.size)
    }

    /** Saves the Shtrih-M driver on [frIfs] as the register of the settings and opens the register screen. */
    private fun registerScreen(frIfs: FRWiFiInterface = ifs): FROperationActivity {
        // Stores the driver class and its connection, which the register screen reads when it
        // starts.
        val prefs = PrintAppPreferences(app, false)
        ShtrihM(app).save(prefs)
        frIfs.save(prefs)
        prefs.save()
        // `setup` runs the activity up to resumed, passing the cashier name as AgentName.
        return Robolectric.buildActivity(
            FROperationActivity::class.java, Intent(app, FROperationActivity::class.java).putExtra("AgentName", "Иванов")
        ).setup().get()
    }

    @Test
    fun theRegisterScreenTakesReportsAndMovesCashThroughTheChosenDriver() {
        val screen = registerScreen()
        val button = { id: Int -> screen.findViewById<Button>(id) }
        // The drawer's amount is the number that follows "в кассе " in an X-report line.
        val inDrawer = { line: String -> line.substringAfter("в кассе ").toDouble() }
        // every button shows its word
        assertEquals(listOf("Внесение", "Изъятие", "Закрыть фискальный режим", "Журнал", "Обмен с ОФД", "Настройка кассы", "X-отчёт", "Z-отчёт"),
            listOf(R.id.buttonCashIn, R.id.buttonCashOut, R.id.buttonCloseRegistration, R.id.buttonJournal, R.id.buttonOfdExchange,
                R.id.buttonSetupFr, R.id.buttonXReport, R.id.buttonZReport).map { button(it).text.toString() })

        // Buttons are pressed one at a time; each waits in `operate` until the previous operation
        // has finished.
        val before = inDrawer(operate(screen, "X-ОТЧЁТ") { button(R.id.buttonXReport).performClick() })
        operate(screen, "ВНЕСЕНИЕ 150.5") { button(R.id.buttonCashIn).performClick(); Dialogs.enterAndConfirm("150.5") }
        operate(screen, "ВЫПЛАТА 50.0") { button(R.id.buttonCashOut).performClick(); Dialogs.enterAndConfirm("50") }
        val after = inDrawer(operate(screen, "X-ОТЧЁТ") { button(R.id.buttonXReport).performClick() })
        // 150.5 paid in minus 50 paid out leaves 100.5 more than before.
        assertEquals(before + 100.5, after, 0.001)

        operate(screen, "Z-ОТЧЁТ") { button(R.id.buttonZReport).performClick() }
        // After a Z-report the shift is closed, so the next cash-in opens a shift first; `operate`
        // returns that line.
        val reopened = operate(screen, "Открытие смены") { button(R.id.buttonCashIn).performClick(); Dialogs.enterAndConfirm("1") }
        assertEquals("Открытие смены", reopened)
    }

    @Test
    fun whatTheRegisterRefusesIsShownAndLeftUndone() {
        val screen = registerScreen()
        val button = { id: Int -> screen.findViewById<Button>(id) }
        // All text in the newest dialog's window, where the screen shows a register error.
        val shown = { Ui.texts(Ui.latestDialog().window!!.decorView) }
        val inDrawer = operate(screen, "X-ОТЧЁТ") { button(R.id.buttonXReport).performClick() }.substringAfter("в кассе ").toDouble()
        val start = classic_interface.getJournal().size
        // paying out more than the drawer holds
        button(R.id.buttonCashOut).performClick()
        // One more than the drawer holds.
        Dialogs.enterAndConfirm((inDrawer + 1).toString())
        // The button is enabled again once the refused operation has finished.
        Ui.idleUntil { button(R.id.buttonXReport).isEnabled }
        // The dialog shows the register's code and message.
        assertTrue(shown().toString(), shown().contains("70: Не хватает наличности в кассе"))

        // a connection naming no host
        val noHost = registerScreen(FRWiFiInterface(app).apply { address = ""; port = 7778 })
        noHost.findViewById<Button>(R.id.buttonXReport).performClick()
        Ui.idleUntil { noHost.findViewById<Button>(R.id.buttonXReport).isEnabled }
        assertTrue(shown().toString(), shown().contains("-1: Нет связи с ККТ"))
        // Neither the refused payout nor the failed connection printed anything.
        assertEquals(listOf<String>(), printedSince(start))

        // a sale's check paid less than its total: the driver cancels it
        val unpaid = BuyerCheckRecipient(BuyerCheckRecipientType.NOWHERE, "", false, PaymentTypeEmpty(), "")
        // Called directly rather than from the screen, `Sale` throws the register's refusal to the
        // caller.
        val refused = assertThrows(MessageException::class.java) { ShtrihM(app).Sale(ifs, PrintData.savedSale().printable, "Иванов", unpaid) }
        assertEquals("69: Сумма всех типов оплаты меньше итога чека", refused.message)
        // The unpaid check is left cancelled, not open.
        assertEquals("Чек аннулирован", classic_interface.getJournal().last())
    }

    /**
     * Does [action] on the screen and runs its main thread until the register has printed a line
     * starting with [prefix] and the screen's buttons are enabled again; returns that line.
     */
    private fun operate(screen: FROperationActivity, prefix: String, journal: () -> List<String> = classic_interface::getJournal,
                        action: () -> Unit): String {
        // Only lines printed after the action count, so an older line with the same prefix cannot
        // match.
        val start = journal().size
        action()
        // Gives up after ten seconds, so a stuck operation fails the test instead of hanging it.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // The operation reports back through the main looper, so it must be idled on every
            // pass.
            shadowOf(Looper.getMainLooper()).idle()
            val line = journal().drop(start).firstOrNull { it.startsWith(prefix) }
            // The line alone is not enough: the buttons being enabled again shows the screen has
            // finished handling the result.
            if (line != null && screen.findViewById<Button>(R.id.buttonXReport).isEnabled)
                return line
            // Gives the worker thread time to move on between polls.
            Thread.sleep(20)
        }
        throw AssertionError("the register did not print \"$prefix\": ${journal().drop(start)}")
    }

    @Test
    fun theVendorDriverRegistersASalePaidInCashUnderTheNextDocumentNumber() {
        val sale = PrintData.savedSale()
        // The vendor library keeps its own journal, separate from the register's.
        val start = Fptr.getJournal().size

        AtollFPrint11(app).Sale(ifs, sale.printable, "Иванов", cash)
        shadowOf(Looper.getMainLooper()).idle()

        val printed = Fptr.getJournal().drop(start)
        // This journal prints sums with two decimals.
        assertTrue(printed.toString(), printed.containsAll(listOf("ПРИХОД", "Кассир Иванов", "ИТОГ 80.00 ОПЛАЧЕНО 80.00")))
        assertTrue(printed.toString(), printed.any { it.endsWith(" 4.0 x 12.5 = 50.00") })
        // The last line is "ФД " followed by the number recorded as the check number.
        assertEquals(listOf(printed.last().removePrefix("ФД ")), sale.checkNumbers)
    }

    @Test
    fun theVendorDriverChosenInTheRegisterSettingsOpensItsSettingsScreenAndServesTheRegisterScreen() {
        // Register settings: the vendor's driver, then its own settings screen, left with Back
        val settings = Robolectric.buildActivity(FRSettingsActivity::class.java).setup().get()
        // The settings screen's first content child is its preference list.
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Item 0 opens the driver choice; the chosen entry is the driver's position in
        // `getDrivers` plus one.
        list.performItemClick(null, 0, 0)
        Dialogs.choose(FRDriver.getDrivers(settings).indexOfFirst { it is AtollFPrint11 } + 1)
        // Item 1 starts the chosen driver's own settings screen for a result.
        list.performItemClick(null, 1, 1)
        val request = shadowOf(settings).nextStartedActivityForResult
        // The vendor settings screen is built from the very intent that was started, then closed
        // with Back.
        val vendor = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        vendor.onBackPressed()
        // Hands the vendor screen's result back to the register settings, as the system would.
        shadowOf(settings).receiveResult(request.intent, shadowOf(vendor).resultCode, shadowOf(vendor).resultIntent)
        settings.finish()
        val global = app.getSharedPreferences("Global", Context.MODE_PRIVATE)
        // The choice is stored as the driver's class name under "FRDriver" in the Global
        // preferences.
        assertEquals(AtollFPrint11::class.java.name, global.getString("FRDriver", null))

        // A new register screen reads the stored driver.
        val screen = Robolectric.buildActivity(
            FROperationActivity::class.java, Intent(app, FROperationActivity::class.java).putExtra("AgentName", "Иванов")
        ).setup().get()
        val button = { id: Int -> screen.findViewById<Button>(id) }
        val inDrawer = { line: String -> line.substringAfter("в кассе ").toDouble() }
        val journal = Fptr::getJournal
        // The cash-in comes first, so the drawer holds money for the payout checks.
        operate(screen, "ВНЕСЕНИЕ 100.00", journal) { button(R.id.buttonCashIn).performClick(); Dialogs.enterAndConfirm("100") }
        val before = inDrawer(operate(screen, "X-ОТЧЁТ", journal) { button(R.id.buttonXReport).performClick() })
        // paying out more than the drawer holds is refused
        button(R.id.buttonCashOut).performClick()
        Dialogs.enterAndConfirm((before + 1).toString())
        // The refused payout prints nothing, so the test only waits for the buttons.
        Ui.idleUntil { button(R.id.buttonXReport).isEnabled }
        operate(screen, "ВЫПЛАТА 50.00", journal) { button(R.id.buttonCashOut).performClick(); Dialogs.enterAndConfirm("50") }
        // The Z-report's drawer amount shows that only the 50 payout was taken, not the refused
        // one.
        assertEquals(before - 50, inDrawer(operate(screen, "Z-ОТЧЁТ", journal) { button(R.id.buttonZReport).performClick() }), 0.001)
    }
}
