/*
 * Covers the sale order screen, which serves both orders and sales, chosen by the DocType extra
 * and the Open or New action. Tests build the screen with start, which idles so its content
 * settles. They read it through Screens.texts, or through shows, which searches the Compose
 * semantics trees. references switches on the document's right first. savedOrder writes an order
 * of 4 × G1 at 12.50, which the Open intents then load by number. Further tests cover the line
 * editor, sending and reactivating, background sending, the goods filter round trip and price type
 * recalculation. They also cover the day kept across time zones and printing the check on a fiscal
 * register.
 */
package ru.pelsatro.documents.saleorder

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DocumentsData.client
import ru.drarilix.multiversion.documents.DocumentsData.contract
import ru.drarilix.multiversion.documents.DocumentsData.row
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.fr_driver.ShtrihM
import ru.drarilix.print.io.FRWiFiInterface
import ru.drarilix.resources.R
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.DocumentScreens
import ru.pelsatro.documents.OrderFilterActivity
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose
import ru.talrevo.fr_drv_ng.classic_interface.classic_interface
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/** The sales order and sale screen of 5.4 as the journal (Open) and the main menu (New) start it. */
@RunWith(RobolectricTestRunner::class)
class SalesOrderTest {
    /**
     * The application context, used to build intents and read string resources.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The references as a load gives them, with the right to the document ([right] = 1). */
    private fun references(right: String): DrariLixContext {
        val ctx = DocumentsData.withReferences()
        // right names a setting, which is set to "1"; each test passes the one its document type
        // needs.
        DocumentsData.setting(ctx.db, right, "1")
        DocumentScreens.completeReferences(ctx)
        return ctx
    }

    /** An order of the client with its contract and the line 4 × G1 at 12.50, saved as the journal holds it. */
    private fun savedOrder(ctx: DrariLixContext): OrderDocument {
        val order = OrderDocument.New(ctx)
        order.client = client(ctx)
        order.contract = contract(ctx)
        // A linked map keeps the lines in insertion order, keyed by good id.
        order.table = linkedMapOf("G1" to row(ctx, "G1", 1, 12.5, 4.0))
        order.Save(false)
        return order
    }

    /** The screen shows an element with [text] (a text or a description). */
    private fun shows(screen: Activity, text: String): Boolean =
        Ui.views(screen.window.decorView).filterIsInstance<ViewRootForTest>()
            .any { Ui.find(it.semanticsOwner.unmergedRootSemanticsNode, text) != null }

    private fun newOrderOfC1(): SaleOrderActivity = start(Intent(app, SaleOrderActivity::class.java).setAction("New")
        .putExtra("DocType", "Order").putExtra("Client", "C1"))

    private fun start(intent: Intent): SaleOrderActivity {
        val screen = Robolectric.buildActivity(SaleOrderActivity::class.java, intent).setup().get()
        // Idling once after setup lets pending main-looper work finish before the test reads the
        // screen.
        Ui.idle()
        return screen
    }

    @Test
    fun anOrderOpenedFromTheJournalShowsItsClientItsLineAndItsSum() {
        val ctx = references("ИспользоватьДокументЗаявка")
        val order = savedOrder(ctx)

        // The intent OrderDocument.startActivity gives the journal
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("Open")
            .putExtra("DocType", "Order").putExtra("ID", order.number))
        val head = Screens.texts(screen)
        // The header pairs the document kind with its number.
        assertTrue(head.toString(), head.contains("Заказ № ${order.number}"))
        assertTrue(head.toString(), head.any { it.contains("ИП Иванов") })
        assertTrue(head.toString(), head.any { it.contains("ул. Ленина, 1") })

        // An opened document lists only the goods it holds
        Ui.clickText(screen, "Маркировка")
        val goods = Screens.texts(screen)
        assertTrue(goods.toString(), goods.contains("Чай"))
        assertFalse(goods.toString(), goods.contains("Кофе"))
        Ui.clickText(screen, "Подбор")
        val other = Screens.texts(screen)
        // 4 × 12.50 gives the 50.00 on the total line.
        assertTrue(other.toString(), other.any { it.startsWith("Итого:") && it.contains("50.00") })
    }

    @Test
    fun theDayPickedForTheOrderAtTheAgentsTimeZoneIsTheDayItKeeps() {
        // The default zone is kept so the finally block can restore it for the tests that follow.
        val zone = TimeZone.getDefault()
        // East of UTC, 08:00 local on 17 December is still 16 December in UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Vladivostok"))
        try {
            val ctx = references("ИспользоватьДокументЗаявка")
            val order = savedOrder(ctx)
            // Saved again with a local morning time that falls on the previous day in UTC.
            order.date = GregorianCalendar(2026, Calendar.DECEMBER, 17, 8, 0).time
            order.Save(false)
            val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("Open")
                .putExtra("DocType", "Order").putExtra("ID", order.number))

            // The date field is tapped and the picker confirmed as it opens
            val root = Ui.views(screen.window.decorView).filterIsInstance<ViewRootForTest>()
                .first { Ui.find(it.semanticsOwner.unmergedRootSemanticsNode, app.getString(R.string.date)) != null }
            // Compose nodes have no views of their own, so the touch goes to the centre of the
            // date node's bounds, taken in root coordinates.
            val at = Ui.find(root.semanticsOwner.unmergedRootSemanticsNode, app.getString(R.string.date))!!.boundsInRoot.center
            val down = SystemClock.uptimeMillis()
            // A down event, then an up 50 ms later at the same point, make one tap on the root
            // view.
            root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
            root.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
            Ui.clickText(Ui.latestDialog().window!!.decorView, app.getString(android.R.string.ok))

            // The stored date, read in the agent's zone, must keep the day of month that was
            // picked.
            val day = Calendar.getInstance().apply { time = screen.state.doc.date }
            assertEquals(17, day.get(Calendar.DAY_OF_MONTH))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aNewOrderForTheClientOfATaskShowsThatClient() {
        val ctx = references("ИспользоватьДокументЗаявка")
        // The intent TaskReportActivity gives for a task of the order type
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("New")
            .putExtra("DocType", "Order").putExtra("Client", "C1").putExtra("Task", "T1"))
        val head = Screens.texts(screen)
        assertTrue(head.toString(), head.any { it.contains("ИП Иванов") })
        // The Task extra becomes the document's taskId.
        assertEquals("T1", screen.state.doc.taskId)
    }

    @Test
    fun aNewSaleFromTheMenuTakesTheClientPickedInTheClientsListAndListsAllGoods() {
        val ctx = references("ИспользоватьДокументПродажа")
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("New").putExtra("DocType", "Sale"))
        // The first sale created here takes number 1.
        assertTrue(Screens.texts(screen).contains("Продажа № 1"))

        DocumentScreens.pickClient(screen, "ИП Иванов")
        val head = Screens.texts(screen)
        assertTrue(head.toString(), head.any { it.contains("ИП Иванов") } && head.any { it.contains("ул. Ленина, 1") })

        Ui.clickText(screen, "Маркировка")
        val goods = Screens.texts(screen)
        // A new sale lists every fixture good, both G1 and G2.
        assertTrue(goods.toString(), goods.containsAll(listOf("Чай", "Кофе")))
    }

    @Test
    fun aLineEnteredInTheLineEditorIsSavedWithTheNewOrderAndReopens() {
        val ctx = references("ИспользоватьДокументЗаявка")
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("New")
            .putExtra("DocType", "Order").putExtra("Client", "C1"))
        Ui.clickText(screen, "Маркировка")
        Ui.clickText(screen, "Чай")
        DocumentScreens.enterCountInLineEditor(screen, "3")
        // Entering the line marks the screen state as modified before any save.
        assertTrue(screen.state.isModified)

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        assertTrue(screen.isFinishing)
        // The newest order id is the one this close saved.
        val id = value(ctx.db, "SELECT MAX(ID) FROM Orders")!!.toInt()
        assertEquals("C1", value(ctx.db, "SELECT Client FROM Orders WHERE ID=$id"))
        assertEquals(3.0, value(ctx.db, "SELECT Count FROM OrderTables WHERE Doc=$id AND Good='G1'")!!.toDouble(), 0.0)

        val again = start(Intent(app, SaleOrderActivity::class.java).setAction("Open")
            .putExtra("DocType", "Order").putExtra("ID", id))
        // Reopened from the database, the line keeps its count of 3.
        assertEquals(3.0, again.state.doc.table["G1"]!!.count!!, 0.0)
    }

    @Test
    fun aGoodCannotBeEnteredBeforeTheClientIsChosen() {
        val ctx = references("ИспользоватьДокументЗаявка")
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("New").putExtra("DocType", "Order"))
        Ui.clickText(screen, "Маркировка")
        Ui.clickText(screen, "Чай")
        // With no client chosen, tapping a good only shows the toast and starts no line editor.
        assertEquals(app.getString(R.string.msgClientEmpty), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(screen).nextStartedActivityForResult)
    }

    @Test
    fun theSendButtonHandsTheOrderToTheExchangeAndMarksItSent() {
        val ctx = references("ИспользоватьДокументЗаявка")
        val order = savedOrder(ctx)
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("Open")
            .putExtra("DocType", "Order").putExtra("ID", order.number))

        Ui.clickText(screen, app.getString(R.string.send))
        val send = shadowOf(screen).nextStartedActivityForResult
        assertEquals("SendDocument", send.intent.action)
        // -1 is the default, so a missing DocID fails the check.
        assertEquals(order.number, send.intent.getIntExtra("DocID", -1))
        // The OK result is fed back as if the send screen had returned.
        shadowOf(screen).receiveResult(send.intent, Activity.RESULT_OK, Intent())
        Ui.idle()
        assertEquals("1", value(ctx.db, "SELECT Sent FROM Orders WHERE ID=?", order.number.toString()))
        // A sent order no longer offers the send button.
        assertFalse(shows(screen, app.getString(R.string.send)))

        // Reactivated, it can be changed and is sent again
        Ui.clickText(screen, app.getString(R.string.reactivate))
        assertEquals("0", value(ctx.db, "SELECT Sent FROM Orders WHERE ID=?", order.number.toString()))
        assertTrue(screen.state.doc.Editable())
        Ui.clickText(screen, app.getString(R.string.send))
        assertEquals("SendDocument", shadowOf(screen).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun theParallelSendButtonTakesAnOrderOutOfBackgroundSendingSoThatItCanBeSentAtOnce() {
        val ctx = references("ИспользоватьДокументЗаявка")
        val order = savedOrder(ctx)
        // The flag is set directly in the database, so the order opens already in background
        // sending.
        ctx.db.execSQL("UPDATE Orders SET BackgroundSend=1 WHERE ID=?", arrayOf<Any>(order.number))
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("Open")
            .putExtra("DocType", "Order").putExtra("ID", order.number))
        // While background sending holds the order, the screen offers no reactivate button.
        assertFalse(Screens.texts(screen).contains(app.getString(R.string.reactivate)))

        Ui.clickText(screen, app.getString(R.string.parallelSend))
        assertEquals("0", value(ctx.db, "SELECT BackgroundSend FROM Orders WHERE ID=?", order.number))
        // The send and reactivate buttons of a document outside background sending
        assertTrue(Screens.texts(screen).contains(app.getString(R.string.reactivate)))
    }

    @Test
    fun theFilterButtonOpensTheGoodsFilterAndItsChoiceNarrowsTheList() {
        val ctx = references("ИспользоватьДокументЗаявка")
        // G2 has no stock, so the in-stock filter should hide it.
        ctx.db.execSQL("UPDATE Goods SET Rest=0 WHERE ID='G2'")
        val screen = newOrderOfC1()
        Ui.clickText(screen, "Маркировка")
        Ui.clickText(screen, app.getString(R.string.filter))
        val open = shadowOf(screen).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(OrderFilterActivity::class.java, open.intent).setup().get()
        Ui.clickText(filter, app.getString(R.string.present))
        filter.onBackPressedDispatcher.onBackPressed()
        // The filter's result code and intent are handed back to the order as its activity result.
        shadowOf(screen).receiveResult(open.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        Ui.idle()
        val goods = Screens.texts(screen)
        assertTrue(goods.toString(), goods.contains("Чай"))
        // Only G1 ("Чай") remains once the filter keeps goods in stock; G2 drops out.
        assertFalse(goods.toString(), goods.contains("Кофе"))
    }

    @Test
    @Config(qualifiers = "h1000dp") // the price type field within the screen, to be touched
    fun theClientsMessageIsShownAndANewPriceTypeRecalculatesTheLinesWhenTheUserAgrees() {
        val ctx = references("ИспользоватьДокументЗаявка")
        // Every client gets this comment, which the new screen shows in a dialog when it opens.
        ctx.db.execSQL("UPDATE Clients SET Comment='Приёмка товара до 14:00'")
        ctx.db.execSQL("INSERT INTO PriceTypes(ID,DESCR) VALUES('P2','Розничная')")
        // P2 prices G1 at 15.0, against the 10.00 implied by 3 × G1 = 30.0 under the document's
        // default type.
        ctx.db.execSQL("INSERT INTO Prices(Good,PriceType,Price) VALUES('G1','P2',15.0)")
        val screen = newOrderOfC1()
        assertTrue(Ui.texts(Ui.latestDialog().window!!.decorView).contains("Приёмка товара до 14:00"))
        // The client's message is dismissed before the screen is worked.
        Ui.press(DialogInterface.BUTTON_POSITIVE)
        Ui.clickText(screen, "Маркировка")
        Ui.clickText(screen, "Чай")
        DocumentScreens.enterCountInLineEditor(screen, "3")
        assertEquals(30.0, screen.state.doc.table["G1"]!!.sum, 0.001)

        Ui.clickText(screen, app.getString(R.string.mnuHead))
        DocumentScreens.touchText(screen, app.getString(R.string.labelPriceType))
        Ui.clickText(Ui.latestDialog().window!!.decorView, "Розничная")
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Пересчитать цены?" - Да
        // After agreeing to recalculate, the line is 3 × 15.0 = 45.0.
        assertEquals(45.0, screen.state.doc.table["G1"]!!.sum, 0.001)
    }

    @Test
    fun theLineEditorShowsTheDocumentsPriceTypeAndLetsThePriceBeEditedOnlyWhereTheLoadAllowsIt() {
        val load = FullLoad.run()
        try {
            val screen = start(load.fromMainForm(app.getString(R.string.order)))
            DocumentScreens.pickClient(screen, "ИП Барсуков А.Н.")
            Ui.clickText(screen, "Маркировка")
            // Each call taps a good and takes the intent it started for a result, removing that
            // intent from the queue.
            fun editorOf(good: String): Intent {
                Ui.clickText(screen, good)
                return shadowOf(screen).nextStartedActivityForResult.intent
            }
            val priceEditable = OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name
            val cheese = editorOf("Сыр «Российский»") // Goods.PriceEditable=1
            assertTrue(cheese.getBooleanExtra(priceEditable, false))
            // The default here is true, so the check passes only if the extra is present and
            // false.
            assertFalse(editorOf("Хлеб «Бородинский»").getBooleanExtra(priceEditable, true))
            // The editor receives the document's price type id, P1.
            assertEquals("P1", cheese.getStringExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name))
            val editor = Robolectric.buildActivity(OrderItemActivityCompose::class.java, cheese).setup().get()
            // The editor shows the price type by its description.
            assertTrue(Screens.texts(editor).toString(), Screens.texts(editor).contains("Оптовая"))
        } finally {
            load.stop()
        }
    }

    @Test
    fun thePrinterActionPrintsTheSalesBuyersCheckOnTheRegisterAndKeepsItsNumber() {
        val ctx = references("ИспользоватьДокументПродажа")
        DocumentsData.firmRequisites(ctx.db)
        PrintAppPreferences(ctx.context, false).apply {
            setFRDriver(ShtrihM(ctx.context))
            FRWiFiInterface(ctx.context).apply { address = "127.0.0.1"; port = 7778 }.save(this)
            save()
        }
        val sale = SaleDocument.New(ctx)
        sale.client = client(ctx)
        sale.contract = contract(ctx)
        sale.table = linkedMapOf("G1" to row(ctx, "G1", 1, 12.5, 4.0))
        sale.Save(false)
        val screen = start(Intent(app, SaleOrderActivity::class.java).setAction("Open")
            .putExtra("DocType", "Sale").putExtra("ID", sale.number))
        // Journal lines written before the print are skipped by drop(start) below.
        val start = classic_interface.getJournal().size

        Ui.clickText(screen, app.getString(R.string.printer))
        Ui.latestDialog().findViewById<View>(ru.pelsatro.R.id.buttonPrint).performClick()
        // A filled PrintedCheck on the sale marks the end of the print; the test idles until then.
        Ui.idleUntil { !value(ctx.db, "SELECT PrintedCheck FROM Invoices WHERE ID=?", sale.number).isNullOrEmpty() }

        assertTrue(value(ctx.db, "SELECT PrintedCheck FROM Invoices WHERE ID=?", sale.number)!!.isNotEmpty())
        val printed = classic_interface.getJournal().drop(start)
        // The check must include a line naming the good sold.
        assertTrue(printed.toString(), printed.contains("ПРИХОД") && printed.any { it.contains("Чай") })
        // The sale gives no payment type: its check is paid in cash.
        assertEquals("ИТОГ 50.0 ОПЛАЧЕНО 50.0", printed.last { it.startsWith("ИТОГ") })
    }
}
