package ru.drarilix.print.fr_driver

import android.content.Intent
import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.BuyerCheckRecipientType
import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.print.Dialogs
import ru.drarilix.print.FROperationActivity
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintData
import ru.drarilix.print.io.FRWiFiInterface
import ru.drarilix.resources.R
import ru.talrevo.fr_drv_ng.classic_interface.classic_interface

/**
 * The Shtrih-M fiscal register driver on the register stand-in (a simulated device): a sale's
 * receipt, and the reports and cash operations of the register screen.
 */
@RunWith(RobolectricTestRunner::class)
class ShtrihMTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ifs = FRWiFiInterface(app).apply { address = "127.0.0.1"; port = 7778 }
    private val cash = BuyerCheckRecipient(BuyerCheckRecipientType.NOWHERE, "", false, PaymentTypeCash(), "")

    private fun printedSince(start: Int) = classic_interface.getJournal().drop(start)

    @Test
    fun aSaleReceiptIsOpenedFilledPaidAndClosedUnderTheNextDocumentNumber() {
        val sale = PrintData.savedSale()
        val driver = ShtrihM(app)
        val before = driver.cashIn(ifs, 100.0, "Иванов").toInt()
        val start = classic_interface.getJournal().size

        driver.Sale(ifs, sale.printable, "Иванов", cash)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf((before + 1).toString()), sale.checkNumbers)
        val printed = printedSince(start)
        assertEquals("ПРИХОД", printed.first())
        assertTrue(printed.toString(), printed.any { it.endsWith(" 4.0 x 12.5 = 50.0") })
        assertTrue(printed.toString(), printed.any { it.endsWith(" 3.0 x 10.0 = 30.0") })
        assertEquals("ИТОГ 80.0 ОПЛАЧЕНО 80.0", printed.last())
    }

    @Test
    fun aReceiptLeftOpenOnTheRegisterIsCancelledBeforeTheSale() {
        val sale = PrintData.savedSale()
        ShtrihM(app).openSession(ifs, "Иванов")
        classic_interface().apply {
            Set_ConnectionURI("tcp://127.0.0.1:7778")
            Connect()
            Set_Password(30)
            assertEquals(0, OpenCheck())
            Disconnect()
        }
        val start = classic_interface.getJournal().size

        ShtrihM(app).Sale(ifs, sale.printable, "Иванов", cash)
        shadowOf(Looper.getMainLooper()).idle()

        val printed = printedSince(start)
        assertEquals(listOf("Чек аннулирован", "ПРИХОД"), printed.take(2))
        assertEquals("ИТОГ 80.0 ОПЛАЧЕНО 80.0", printed.last())
        assertEquals(1, sale.checkNumbers.size)
    }

    @Test
    fun theRegisterScreenTakesReportsAndMovesCashThroughTheChosenDriver() {
        val prefs = PrintAppPreferences(app, false)
        ShtrihM(app).save(prefs)
        ifs.save(prefs)
        prefs.save()
        val screen = Robolectric.buildActivity(
            FROperationActivity::class.java, Intent(app, FROperationActivity::class.java).putExtra("AgentName", "Иванов")
        ).setup().get()
        val button = { id: Int -> screen.findViewById<Button>(id) }
        val inDrawer = { line: String -> line.substringAfter("в кассе ").toDouble() }

        val before = inDrawer(operate(screen, "X-ОТЧЁТ") { button(R.id.buttonXReport).performClick() })
        operate(screen, "ВНЕСЕНИЕ 150.5") { button(R.id.buttonCashIn).performClick(); Dialogs.enterAndConfirm("150.5") }
        operate(screen, "ВЫПЛАТА 50.0") { button(R.id.buttonCashOut).performClick(); Dialogs.enterAndConfirm("50") }
        val after = inDrawer(operate(screen, "X-ОТЧЁТ") { button(R.id.buttonXReport).performClick() })
        assertEquals(before + 100.5, after, 0.001)

        operate(screen, "Z-ОТЧЁТ") { button(R.id.buttonZReport).performClick() }
        val reopened = operate(screen, "Открытие смены") { button(R.id.buttonCashIn).performClick(); Dialogs.enterAndConfirm("1") }
        assertEquals("Открытие смены", reopened)
    }

    /**
     * Does [action] on the screen and runs its main thread until the register has printed a line
     * starting with [prefix] and the screen's buttons are enabled again; returns that line.
     */
    private fun operate(screen: FROperationActivity, prefix: String, action: () -> Unit): String {
        val start = classic_interface.getJournal().size
        action()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val line = printedSince(start).firstOrNull { it.startsWith(prefix) }
            if (line != null && screen.findViewById<Button>(R.id.buttonXReport).isEnabled)
                return line
            Thread.sleep(20)
        }
        throw AssertionError("the register did not print \"$prefix\": ${printedSince(start)}")
    }
}
