/*
 * Tests SaleOrderActivity with DocType Order: picking the client, editing a line on the
 * SaleOrderGoods page, sending an order from its own button, keeping marking codes through Save
 * and Load, and passing the price-editable flag to the line editor. The Data55 tests enable the
 * order setting and save by finishing the screen and answering the dialog. The FullLoad tests
 * build documents in code or start from MainForm, and stop the load in finally. Activities started
 * for a result are answered with receiveResult on the order screen.
 */
package ru.belrorex.documents.saleorder

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belrorex.Data55
import ru.belrorex.app.main_form.MainForm
import ru.belrorex.dbwidgets.ClientsActivity
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.resources.R
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.DocumentScreens
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose

/** The 5.5 sales order, opened from the menu ("New", "DocType" "Order"). */
@RunWith(RobolectricTestRunner::class)
class SaleOrderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theClientOfANewOrderIsPickedInThe55ClientList() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументЗаявка", "1")
        val intent = Intent(app, SaleOrderActivity::class.java).setAction("New").putExtra("DocType", "Order")
        val screen = Robolectric.buildActivity(SaleOrderActivity::class.java, intent).setup().get()
        // DocType Order must produce an OrderDocument in state55.
        assertTrue(screen.state55.doc is OrderDocument)

        DocumentScreens.touchText(screen, app.getString(R.string.labelClient))
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ClientsActivity::class.java.name, pick.intent.component!!.className)
        // The pick is answered as ClientsActivity would answer it, with ClientId C1, without
        // building that screen.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("ClientId", "C1"))
        Ui.idle()

        val doc = screen.state55.doc
        assertEquals("C1", doc.client.Id)
        // The field and the client's address under it
        val texts = Screens.texts(screen)
        // The client's name and a line with its address must both be on screen.
        assertTrue(texts.toString(), texts.contains("ИП Иванов") && texts.any { it.contains("ул. Ленина, 1") })
    }

    @Test
    fun aLineEditedOnThe55GoodsPageIsSavedWithTheOrder() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументЗаявка", "1")
        // The rows show their sums (the document's columns, as the load gives them)
        ctx.db.execSQL("INSERT INTO DocColumns(Document,Cell,Title,Value) VALUES(?,0,'Сумма','<Сумма>')",
            arrayOf<Any>(ctx.dbParams.metadata!!.Tables["Orders"]!!.Id))
        val intent = Intent(app, SaleOrderActivity::class.java).setAction("New")
            .putExtra("DocType", "Order").putExtra("Client", "C1")
        val screen = Robolectric.buildActivity(SaleOrderActivity::class.java, intent).setup().get()
        Ui.clickText(screen, "Маркировка")
        // single requires exactly one SaleOrderGoods fragment after the click.
        val page = screen.supportFragmentManager.fragments.filterIsInstance<SaleOrderGoods>().single()
        val goods = page.requireView().findViewById<RecyclerView>(ru.pelsatro.R.id.GoodsView).adapter as GoodsTableAdapter
        val list = page.requireView().findViewById<RecyclerView>(ru.pelsatro.R.id.GoodsView)
        // Before the edit no row text contains 30, so the later check shows that the edited row
        // changed.
        assertFalse(Ui.texts(list).toString(), Ui.texts(list).any { it.contains("30") })
        goods.onRowClick(goods.getItemPos("G1"))
        DocumentScreens.enterCountInLineEditor(screen, "3")
        // The edited row shows its new sum at once
        Ui.idleUntil { Ui.texts(list).any { it.contains("30") } }
        assertTrue(Ui.texts(list).toString(), Ui.texts(list).any { it.contains("30") })

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        assertTrue(screen.isFinishing)
        // MAX(ID) is the order just saved, the only one this test writes.
        val id = value(ctx.db, "SELECT MAX(ID) FROM Orders")!!.toInt()
        assertEquals(3.0, value(ctx.db, "SELECT Count FROM OrderTables WHERE Doc=$id AND Good='G1'")!!.toDouble(), 0.0)
    }

    @Test
    fun anOrderIsSentToTheStandInFromItsOwnSendButton() {
        val load = FullLoad.run(false)
        try {
            val ctx = load.ctx
            val order = OrderDocument.New(ctx)
            order.client = Client.load(ctx, "C001")
            // One row of G001 in U001, at price 50 and count 2, with discount D5 applied to it.
            order.table = linkedMapOf("G001" to GoodRow(ctx.dbParams, ctx.db, 1).apply {
                good = Good.load(ctx, "G001")
                unit = GoodUnit.load(ctx, "G001", "U001")
                price = 50.0
                count = 2.0
                applyDiscount(Discount.load(ctx, "D5"))
            })
            // Save writes the order so it can be opened by number with action Open.
            order.Save(false)
            val intent = Intent(app, SaleOrderActivity::class.java).setAction("Open")
                .putExtra("DocType", "Order").putExtra("ID", order.number)
            val screen = Robolectric.buildActivity(SaleOrderActivity::class.java, intent).setup().get()
            Ui.idle()

            Ui.clickText(screen, app.getString(R.string.send))
            val send = shadowOf(screen).nextStartedActivityForResult
            // The send button started DataExchangeActivity for a result; FullLoad.await runs it,
            // and its result code and intent are handed back to the order screen.
            val exchange = FullLoad.await(Robolectric.buildActivity(
                ru.belrorex.communication.DataExchangeActivity::class.java, send.intent).setup().get())
            shadowOf(screen).receiveResult(send.intent, shadowOf(exchange).resultCode, shadowOf(exchange).resultIntent)
            Ui.idle()
            // The exchange must mark the order Sent 1 and leave at least one file in the server's
            // documents directory.
            assertEquals("1", value(ctx.db, "SELECT Sent FROM Orders WHERE ID=?", order.number))
            assertTrue(load.server.storeDir.resolve("documents").toFile().list()!!.isNotEmpty())
        } finally {
            load.stop()
        }
    }

    @Test
    fun theMarkingCodesOfALineAreEachKeptWhenTheOrderIsSavedAndOpenedAgain() {
        val load = FullLoad.run(false)
        try {
            val ctx = load.ctx
            val codes = arrayOf("0104600000000011215Qx7mKp2LrT9aB", "0123613862597900862Gk8zTj2CyK6lQ")
            val order = OrderDocument.New(ctx)
            order.client = Client.load(ctx, "C001")
            // Two marking codes on one row, compared in order after Load.
            order.table = linkedMapOf("G001" to DocumentsData.row(ctx, "G001", 1, 0.0, 2.0).apply { series = codes })
            order.Save(false)

            assertEquals(codes.toList(), OrderDocument.Load(ctx, order.number).table.getValue("G001").series.toList())
        } finally {
            load.stop()
        }
    }

    @Test
    fun theLineEditorLetsThePriceBeEditedOnlyWhereTheLoadAllowsIt() {
        val load = FullLoad.run(false)
        try {
            val form = Robolectric.buildActivity(MainForm::class.java).setup().get()
            // The order item of MainForm starts the order screen, which is built from that started
            // intent.
            Ui.clickText(form, app.getString(R.string.order))
            val screen = Robolectric.buildActivity(SaleOrderActivity::class.java,
                shadowOf(form).nextStartedActivity).setup().get()
            DocumentScreens.pickClient(screen, "ИП Барсуков А.Н.")
            Ui.clickText(screen, "Маркировка")
            val page = screen.supportFragmentManager.fragments.filterIsInstance<SaleOrderGoods>().single()
            val goods = page.requireView().findViewById<RecyclerView>(ru.pelsatro.R.id.GoodsView).adapter as GoodsTableAdapter
            // Each call clicks a row and returns the intent of the line editor it started.
            fun editorOf(good: String): Intent {
                goods.onRowClick(goods.getItemPos(good))
                return shadowOf(screen).nextStartedActivityForResult.intent
            }
            val priceEditable = OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name
            // The defaults are the opposite of the expected values, so a missing PRICE_EDITABLE
            // extra fails both checks.
            assertTrue(editorOf("G003").getBooleanExtra(priceEditable, false)) // Сыр «Российский», Goods.PriceEditable=1
            assertFalse(editorOf("G002").getBooleanExtra(priceEditable, true)) // Хлеб «Бородинский»
        } finally {
            load.stop()
        }
    }
}
