/*
 * Tests how the 5.5 main menu offers the van-selling load and unload documents, and what saving
 * them does to the database and the rests. start builds a Data55 database with both documents
 * enabled, sets up MainForm and returns its prepared menu, keyed by drawable id strings.
 * loadWithLine opens LoadActivity from a menu item and answers its line editor with a made-up
 * result instead of building the editor. Rests are read back through rest, which asks
 * dbModel.getRest. The last test runs on a FullLoad database and sends the saved load through the
 * data exchange.
 */
package ru.belrorex.documents

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.belrorex.Data55
import ru.belrorex.R
import ru.belrorex.app.main_form.MainForm
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose
import ru.belrorex.documents.saleorder.SaleOrderActivity
import ru.belrorex.documents.saleorder.SaleOrderGoods
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Ui
import ru.pelsatro.app.main_form.DrariLixMenuItem
import ru.pelsatro.app.main_form.MainFormState
import ru.pelsatro.documents.DocumentScreens
import java.util.Date
import ru.drarilix.resources.R as Res

/** The van-selling documents of 5.5: their menu items and a load of the van. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class VanSellingTest {

    /** A 5.5 database with load and unload allowed; the main form and its menu. */
    private fun start(): Triple<DrariLixContext, MainForm, Map<String, DrariLixMenuItem>> {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументЗагрузка", "1")
        setting(ctx.db, "ИспользоватьДокументРазгрузка", "1")
        val form = Robolectric.buildActivity(MainForm::class.java).setup().get()
        // The menu map is built once here, and later getDocItems and refresh calls are checked
        // against the same item objects, so tests compare them with ===.
        return Triple(ctx, form, form.controller.prepareMenu())
    }

    /** Opens the load from the menu item and enters [count] of good [good] (unit [unit]) in the line editor. */
    private fun loadWithLine(load: DrariLixMenuItem, count: Double, good: String = "G1", unit: String = "U1"): LoadActivity {
        val screen = Robolectric.buildActivity(LoadActivity::class.java, load.intent).setup().get()
        val goods = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        goods.onRowClick(goods.getItemPos(good))
        // Clicking the row started the line editor for a result; its intent must name the clicked
        // good.
        val editor = shadowOf(screen).nextStartedActivityForResult
        assertEquals(good, editor.intent.getStringExtra(OrderItemActivityCompose.IntentInput.GOOD.name))
        // The editor is answered directly with the count, the unit and a base price of 10, as
        // though the user had confirmed it.
        shadowOf(screen).receiveResult(
            editor.intent, Activity.RESULT_OK, Intent()
                .putExtra(OrderItemActivityCompose.IntentOutput.COUNT.name, count)
                .putExtra(OrderItemActivityCompose.IntentOutput.UNIT_ID.name, unit)
                .putExtra(OrderItemActivityCompose.IntentOutput.BASE_PRICE.name, 10.0)
        )
        return screen
    }

    @Test
    fun loadAndUnloadAreOfferedOnlyInVanSellingAndASavedLoadMovesItsLineToTheVan() {
        val (ctx, form, menu) = start()
        val load = menu[Res.drawable.doc_load.toString()]!!
        val unload = menu[Res.drawable.doc_unload.toString()]!!
        // Before van selling is set, neither item is among the document items, compared by
        // identity.
        assertFalse(form.controller.getDocItems(menu).any { it === load || it === unload })

        // Van selling with the van's storage S2
        setting(ctx.db, "ТорговляСКолес", "1")
        setting(ctx.db, "СкладПоУмолчанию", "S2")
        val items = form.controller.getDocItems(menu)
        assertTrue(items.any { it === load } && items.any { it === unload })

        val screen = loadWithLine(load, 3.0)
        // The source storage is picked from the list; the destination is the van's
        screen.findViewById<ViewGroup>(R.id.widgetStorageSource).getChildAt(0).performClick()
        // Picks the first entry of the list the source widget opened, which the query below shows
        // is S1.
        Ui.pickItem(0)
        // Closing asks whether to save
        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        assertEquals("S1", value(ctx.db, "SELECT StorageSource FROM Loads WHERE ID>0"))
        assertEquals("S2", value(ctx.db, "SELECT StorageDestination FROM Loads WHERE ID>0"))
        // Count is stored as entered, 3, in LoadTables under a positive Doc.
        assertEquals(3.0, value(ctx.db, "SELECT Count FROM LoadTables WHERE Doc>0 AND Good=?", "G1")!!.toDouble(), 0.0)
        assertTrue(screen.isFinishing)
        // The rests follow the load: 3 leave the storage S1 (5) and reach the van S2 (7)
        assertEquals(2.0, rest(ctx, "G1", "S1"), 0.0)
        assertEquals(10.0, rest(ctx, "G1", "S2"), 0.0)
    }

    @Test
    fun aSaleFromTheVanTakesItsCountFromTheVansRest() {
        // Only the context is needed; start still enables load and unload, which this sale does
        // not use.
        val (ctx, _, _) = start()
        setting(ctx.db, "ИспользоватьДокументПродажа", "1")
        setting(ctx.db, "ТорговляСКолес", "1")
        setting(ctx.db, "СкладПоУмолчанию", "S2")
        val intent = Intent(ctx.context, SaleOrderActivity::class.java).setAction("New")
            .putExtra("DocType", "Sale").putExtra("Client", "C1")
        val screen = Robolectric.buildActivity(SaleOrderActivity::class.java, intent).setup().get()
        // Clicking the "Маркировка" text shows the goods page, so exactly one SaleOrderGoods
        // fragment must exist when it is searched.
        Ui.clickText(screen, "Маркировка")
        val page = screen.supportFragmentManager.fragments.filterIsInstance<SaleOrderGoods>().single()
        val goods = page.requireView().findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        goods.onRowClick(goods.getItemPos("G1"))
        DocumentScreens.enterCountInLineEditor(screen, "3")
        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // With van selling on, the line's storage is the default S2; its rest drops 7 - 3 = 4
        // while S1 keeps its 5.
        assertEquals("S2", value(ctx.db, "SELECT Storage FROM InvoiceTables WHERE Doc>0 AND Good=?", "G1"))
        assertEquals(4.0, rest(ctx, "G1", "S2"), 0.0)
        assertEquals(5.0, rest(ctx, "G1", "S1"), 0.0)
    }

    /** The rest of [good] at [storage] as the 5.5 screens read it (base units). */
    private fun rest(ctx: DrariLixContext, good: String, storage: String) =
        (ctx.dbModel.getRest(Good.load(ctx, good), Storage.load(ctx, storage), null, "", false) as Countable).rest

    @Test
    fun aLoadWithoutTheSourceStorageIsNotSavedAndTheScreenStaysOpen() {
        val (ctx, _, menu) = start()
        setting(ctx.db, "ТорговляСКолес", "1")
        setting(ctx.db, "СкладПоУмолчанию", "S2")
        // A line is entered, but no source storage is picked before the save is confirmed.
        val screen = loadWithLine(menu[Res.drawable.doc_load.toString()]!!, 2.0)

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // The refused save keeps the screen open, shows msgStorageEmpty in the latest dialog and
        // leaves Loads without a row with a positive ID.
        assertFalse(screen.isFinishing)
        val error = Ui.texts(Ui.latestDialog().window!!.decorView)
        assertTrue(error.toString(), error.contains(screen.getString(R.string.msgStorageEmpty)))
        assertNull(value(ctx.db, "SELECT ID FROM Loads WHERE ID>0"))
    }

    @Test
    fun withEverydayFullLoadTheLoadIsEnabledOnlyAfterTodaysFullLoad() {
        val (ctx, form, menu) = start()
        setting(ctx.db, "ТорговляСКолес", "1")
        setting(ctx.db, "СкладПоУмолчанию", "S2")
        // With everydayFullLoad on, whether the load item is enabled depends on lastLoadDate.
        ctx.dbParams.everydayFullLoad = true
        // The state the form refreshes on every resume
        fun loadEnabled() = form.controller.refresh(MainFormState(null, ctx.dbParams, false, "", "", Date(), menu, emptyArray()))
            .menuItems[Res.drawable.doc_load.toString()]!!.isEnabled

        // Two days before now is not today, so the item is disabled; now is today, so the item is
        // enabled.
        ctx.dbParams.lastLoadDate = Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        assertFalse(loadEnabled())
        ctx.dbParams.lastLoadDate = Date()
        assertTrue(loadEnabled())
    }

    @Test
    fun onTheLoadedDataALoadOfTheVanIsMadeFromTheMenuAndTheStandInStoresItWhenSent() {
        val data = FullLoad.run(false)
        try {
            // The stand-in's settings turn van selling on with the van's storage S3
            val form = Robolectric.buildActivity(MainForm::class.java).setup().get()
            val menu = form.controller.prepareMenu()
            val load = menu[Res.drawable.doc_load.toString()]!!
            assertTrue(form.controller.getDocItems(menu).any { it === load })

            // 12 of G001 in unit U001, the ids of the full load's data.
            val screen = loadWithLine(load, 12.0, "G001", "U001")
            screen.findViewById<ViewGroup>(R.id.widgetStorageSource).getChildAt(0).performClick()
            Ui.pickItem(0)
            screen.finish()
            Ui.press(DialogInterface.BUTTON_POSITIVE)
            // The saved load's id is kept to check its destination, its Sent flag and its stored
            // file name.
            val id = value(data.ctx.db, "SELECT ID FROM Loads WHERE ID>0")!!
            assertEquals("S3", value(data.ctx.db, "SELECT StorageDestination FROM Loads WHERE ID=?", id))
            // The unload's list shows the van's rest with the load: 24 + 12, as its line editor
            val unload = Robolectric.buildActivity(UnloadActivity::class.java, menu[Res.drawable.doc_unload.toString()]!!.intent).setup().get()
            val goods = unload.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
            val milk = goods.getItem(goods.getItemPos("G001"))!!
            assertEquals(36.0, rest(data.ctx, "G001", "S3"), 0.0)
            // The cell titled Остаток must read the label plus 36 formatted by GoodRow.FormatSum,
            // the same rest getRest returns.
            assertEquals("Остаток " + GoodRow.FormatSum(36.0), goods.getCellText(goods.cellInfos.first { it.title == "Остаток" }, milk))
            unload.finish()

            // After the SendDocs exchange, the load's Sent is 1 and the server's documents
            // directory holds a file ending in -Load-<id>.txt.
            data.exchange("SendDocs")
            assertEquals("1", value(data.ctx.db, "SELECT Sent FROM Loads WHERE ID=?", id))
            val stored = data.server.storeDir.resolve("documents").toFile().list()!!.toList()
            assertTrue(stored.toString(), stored.any { it.endsWith("-Load-$id.txt") })
        } finally {
            // stop runs in finally so the full load is ended even when an assertion fails.
            data.stop()
        }
    }
}
