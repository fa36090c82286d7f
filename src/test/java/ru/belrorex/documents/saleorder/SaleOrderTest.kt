package ru.belrorex.documents.saleorder

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belrorex.Data55
import ru.belrorex.dbwidgets.ClientsActivity
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.resources.R
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.DocumentScreens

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
        assertTrue(screen.state55.doc is OrderDocument)

        DocumentScreens.touchText(screen, app.getString(R.string.labelClient))
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ClientsActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("ClientId", "C1"))
        Ui.idle()

        val doc = screen.state55.doc
        assertEquals("C1", doc.client.Id)
        // The field and the client's address under it
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), texts.contains("ИП Иванов") && texts.any { it.contains("ул. Ленина, 1") })
    }

    @Test
    fun aLineEditedOnThe55GoodsPageIsSavedWithTheOrder() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументЗаявка", "1")
        val intent = Intent(app, SaleOrderActivity::class.java).setAction("New")
            .putExtra("DocType", "Order").putExtra("Client", "C1")
        val screen = Robolectric.buildActivity(SaleOrderActivity::class.java, intent).setup().get()
        Ui.clickText(screen, "Маркировка")
        val page = screen.supportFragmentManager.fragments.filterIsInstance<SaleOrderGoods>().single()
        val goods = page.requireView().findViewById<RecyclerView>(ru.pelsatro.R.id.GoodsView).adapter as GoodsTableAdapter
        goods.onRowClick(goods.getItemPos("G1"))
        DocumentScreens.enterCountInLineEditor(screen, "3")

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        assertTrue(screen.isFinishing)
        val id = value(ctx.db, "SELECT MAX(ID) FROM Orders")!!.toInt()
        assertEquals(3.0, value(ctx.db, "SELECT Count FROM OrderTables WHERE Doc=$id AND Good='G1'")!!.toDouble(), 0.0)
    }
}
