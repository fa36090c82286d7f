/*
 * Robolectric tests of the inventory document InventoryActivity. They save an inventory with one
 * counted good on both the 5.4 and 5.5 schemas, keep the client when the client list closes
 * unanswered, and open the screen from the main form on FullLoad data. saveInventory carries the
 * shared flow. It enables the document, starts the screen with "New", picks a client and returns a
 * line editor result. It then finishes and confirms, and finally queries Inventories and
 * InventoryTables. The companion pickClient answers the client list through the ResultReceiver in
 * its intent, without building that list, and AnketaTest calls it too.
 */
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
import ru.belrorex.Data55
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.FullLoad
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
    fun aNewInventoryForAClientWithACountedLineIsSaved() = saveInventory(DocumentsData.withReferences(), InventoryActivity::class.java)

    /** The 5.5 inventory (its schema has no DateFirstSave column) is saved the same way. */
    @Test
    fun aNew55InventoryIsSaved() = saveInventory(Data55.withReferences(), ru.belrorex.documents.InventoryActivity::class.java)

    /**
     * screenClass must extend InventoryActivity; the 5.5 screen is passed in as such a subclass.
     */
    private fun saveInventory(ctx: DrariLixContext, screenClass: Class<out InventoryActivity>) {
        // The document setting is enabled before the screen is built.
        DocumentsData.setting(ctx.db, "ИспользоватьДокументИнвентаризация", "1")

        val intent = Intent(RuntimeEnvironment.getApplication(), screenClass).setAction("New")
        val screen = Robolectric.buildActivity(screenClass, intent).setup().get()
        // This is the companion pickClient, which answers through the ResultReceiver.
        pickClient(screen, "C1")

        // A tap on the first good listed opens the line editor; it returns the counted quantity
        val adapter = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        // The good id is read before the tap, so both the editor intent and the saved line can be
        // checked against it.
        val good = adapter.getItem(0)!!.good.Id
        // onRowClick is called on the adapter directly, with no view click involved.
        adapter.onRowClick(0)
        val editor = shadowOf(screen).nextStartedActivityForResult
        assertEquals(OrderItemActivityCompose::class.java.name, editor.intent.component!!.className)
        assertEquals(good, editor.intent.getStringExtra(OrderItemActivityCompose.IntentInput.GOOD.name))
        // The result imitates the line editor: 7.0 counted in unit U1 at base price 10.0. Only the
        // count is checked after saving.
        val counted = Intent().putExtra(IntentOutput.COUNT.name, 7.0).putExtra(IntentOutput.UNIT_ID.name, "U1")
            .putExtra(IntentOutput.BASE_PRICE.name, 10.0)
        // receiveResult hands the result to the screen as if the editor had closed with RESULT_OK.
        shadowOf(screen).receiveResult(editor.intent, Activity.RESULT_OK, counted)

        // Finishing asks whether to save; the positive button answers yes.
        screen.finish()
        Ui.press(android.content.DialogInterface.BUTTON_POSITIVE)

        // The texts of the last dialog are kept only as the failure message for the case where no
        // document was stored.
        val shown = Ui.texts(Ui.latestDialog().window!!.decorView).toString()
        // MAX(ID) is null when nothing was saved, and the elvis operator then throws with the
        // dialog texts.
        val number = DocumentsData.value(ctx.db, "SELECT MAX(ID) FROM Inventories") ?: throw AssertionError(shown)
        assertEquals("C1", DocumentsData.value(ctx.db, "SELECT Client FROM Inventories WHERE ID=?", number))
        assertEquals(7.0, DocumentsData.value(ctx.db, "SELECT Count FROM InventoryTables WHERE Doc=? AND Good=?", number, good)!!.toDouble(), 0.0)
        // A count of "1" means only the counted line was stored, not every listed good.
        assertEquals("1", DocumentsData.value(ctx.db, "SELECT COUNT(*) FROM InventoryTables WHERE Doc=?", number))
    }

    /** Closing the client list without a choice keeps the client picked before. */
    @Test
    fun closingTheClientListWithoutAChoiceKeepsTheClient() {
        val ctx = DocumentsData.withReferences()
        DocumentsData.setting(ctx.db, "ИспользоватьДокументИнвентаризация", "1")
        val intent = Intent(RuntimeEnvironment.getApplication(), InventoryActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(InventoryActivity::class.java, intent).setup().get()
        pickClient(screen, "C1")

        val widget = screen.findViewById<ClientWidget>(R.id.widgetClient)
        // Tapping the widget's first child starts the client list.
        widget.getChildAt(0).performClick()
        val list = Robolectric.buildActivity(ru.pelsatro.dbwidgets.ClientsActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The list finishes with no result set, and the widget must keep C1.
        list.finish()
        Ui.idle()
        // get()?.Id is null if the client was cleared, which fails the check.
        assertEquals("C1", widget.get()?.Id)
    }

    @Test
    fun onAFullLoadTheInventoryOpensFromTheMainFormWithItsPagesOnTheGoodsOfTheFirstGroup() {
        val load = FullLoad.run(true)
        try {
            // The screen opens with the intent from the main form's inventory item, not a
            // hand-made one.
            val screen = DocumentScreens.openFromMainForm(InventoryActivity::class.java, ru.drarilix.resources.R.drawable.doc_inventory)
            DocumentScreens.assertListsTheGoodsOfItsGroup(screen, load.ctx)
            DocumentScreens.assertPages(screen,
                R.id.view1 to listOf(R.id.textDocNum, R.id.widgetClient, R.id.widgetStorage, R.id.widgetPriceType, R.id.widgetComment, R.id.buttonSend),
                R.id.view2 to listOf(R.id.widgetFilter, R.id.buttonFilter, R.id.GoodsView),
                R.id.view3 to listOf(R.id.anketaMain))
        } finally {
            load.stop()
        }
    }

    /**
     * Living in the companion, pickClient is callable from other tests as
     * InventoryTest.pickClient.
     */
    companion object {
        /** Picks the client in the client field of [screen], as the client list returns it. */
        fun pickClient(screen: Activity, clientId: String, widgetId: Int = R.id.widgetClient) {
            (screen.findViewById<ClientWidget>(widgetId).getChildAt(0)).performClick()
            // The started intent must target ClientsActivity; its ResultReceiver extra is how the
            // widget receives the choice.
            val pick = shadowOf(screen).nextStartedActivity
            assertEquals(ru.pelsatro.dbwidgets.ClientsActivity::class.java.name, pick.component!!.className)
            // getParcelableExtra without a class argument is deprecated, hence the suppression.
            @Suppress("DEPRECATION")
            pick.getParcelableExtra<ResultReceiver>("ResultReceiver")!!.send(Activity.RESULT_OK, bundleOf("ClientId" to clientId))
            Ui.idle()
        }
    }
}
