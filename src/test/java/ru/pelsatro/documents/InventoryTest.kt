package ru.pelsatro.documents

import android.app.Activity
import android.content.Intent
import android.os.ResultReceiver
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.ClientWidget
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.IntentOutput

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class InventoryTest {

    @Test
    fun aNewInventoryForAClientWithACountedLineIsSaved() {
        val ctx = DocumentsData.withReferences()
        DocumentsData.setting(ctx.db, "ИспользоватьДокументИнвентаризация", "1")

        val intent = Intent(RuntimeEnvironment.getApplication(), InventoryActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(InventoryActivity::class.java, intent).setup().get()
        pickClient(screen, "C1")

        // A tap on the good opens the line editor; it returns the counted quantity
        val adapter = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        adapter.onRowClick(adapter.getItemPos("G2"))
        val editor = shadowOf(screen).nextStartedActivityForResult
        assertEquals(OrderItemActivityCompose::class.java.name, editor.intent.component!!.className)
        assertEquals("G2", editor.intent.getStringExtra(OrderItemActivityCompose.IntentInput.GOOD.name))
        val counted = Intent().putExtra(IntentOutput.COUNT.name, 7.0).putExtra(IntentOutput.UNIT_ID.name, "U1")
            .putExtra(IntentOutput.BASE_PRICE.name, 10.0)
        shadowOf(screen).receiveResult(editor.intent, Activity.RESULT_OK, counted)

        screen.finish()
        Ui.press(android.content.DialogInterface.BUTTON_POSITIVE)

        val shown = Ui.texts(Ui.latestDialog().window!!.decorView).toString()
        val number = DocumentsData.value(ctx.db, "SELECT MAX(ID) FROM Inventories") ?: throw AssertionError(shown)
        assertEquals("C1", DocumentsData.value(ctx.db, "SELECT Client FROM Inventories WHERE ID=?", number))
        assertEquals(7.0, DocumentsData.value(ctx.db, "SELECT Count FROM InventoryTables WHERE Doc=? AND Good='G2'", number)!!.toDouble(), 0.0)
        assertEquals("1", DocumentsData.value(ctx.db, "SELECT COUNT(*) FROM InventoryTables WHERE Doc=?", number))
    }

    companion object {
        /** Picks the client in the client field of [screen], as the client list returns it. */
        fun pickClient(screen: Activity, clientId: String, widgetId: Int = R.id.widgetClient) {
            (screen.findViewById<ClientWidget>(widgetId).getChildAt(0)).performClick()
            val pick = shadowOf(screen).nextStartedActivity
            assertEquals(ru.pelsatro.dbwidgets.ClientsActivity::class.java.name, pick.component!!.className)
            @Suppress("DEPRECATION")
            pick.getParcelableExtra<ResultReceiver>("ResultReceiver")!!.send(Activity.RESULT_OK, bundleOf("ClientId" to clientId))
            Ui.idle()
        }
    }
}
