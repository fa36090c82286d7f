/*
 * Exercises AnketaActivity on a Data55 database with the ИспользоватьМерчендайзинг setting on.
 * Both tests open a new questionnaire, press widgetFilter, build GroupsActivity from the intent
 * that press started and click its "Напитки" row. After that click, the GoodsTableAdapter of
 * GoodsView holds only that group's goods. The first test reads the remaining row's rest. The
 * second opens the line screen of G1 and reads its text, then closes the questionnaire with a save
 * and queries Ankets.
 */
package ru.belrorex.documents

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import android.view.View
import android.widget.ListView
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
import org.robolectric.annotation.Config
import ru.belrorex.Data55
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.groups.GroupsActivity
import ru.pelsatro.documents.AnketaItemActivity
import ru.pelsatro.documents.InventoryTest
import ru.drarilix.resources.R as Res

/** The 5.5 questionnaire (menu doc_ankets): its goods list is read from the 5.5 tables. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class AnketaTest {

    @Test
    fun theGoodsOfTheChosenGroupAreListedWithTheirRestOverAllStorages() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьМерчендайзинг", "1")
        val intent = Intent(RuntimeEnvironment.getApplication(), AnketaActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(AnketaActivity::class.java, intent).setup().get()

        screen.findViewById<View>(R.id.widgetFilter).performClick()
        val groups = Robolectric.buildActivity(GroupsActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Clicking the group row narrows the goods list of screen; the first ListView in the
        // groups window is the one clicked.
        Ui.clickListRow(Ui.views(groups.window.decorView).filterIsInstance<ListView>().first(), "Напитки")

        val goods = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        // Exactly one good remains, so getItem(0) below is that good.
        assertEquals(1, goods.itemCount)
        val tea = goods.getItem(0)!!
        assertEquals("Чай", tea.good.Descr)
        assertEquals(12.0, (tea.rest as Countable).rest, 0.0) // 5 in S1 + 7 in S2
    }

    @Test
    fun aGoodsScreenShowsTheRestsNumberAndTheQuestionnaireIsSavedInThe55Tables() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьМерчендайзинг", "1")
        val intent = Intent(RuntimeEnvironment.getApplication(), AnketaActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(AnketaActivity::class.java, intent).setup().get()
        // The client is picked first so the saved row has C1 in its Client column.
        InventoryTest.pickClient(screen, "C1")
        screen.findViewById<View>(R.id.widgetFilter).performClick()
        val groups = Robolectric.buildActivity(GroupsActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        Ui.clickListRow(Ui.views(groups.window.decorView).filterIsInstance<ListView>().first(), "Напитки")

        val goods = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        goods.onRowClick(goods.getItemPos("G1"))
        // onRowClick started AnketaItemActivity for a result; its intent is built into a real
        // screen so its text can be read.
        val item = shadowOf(screen).nextStartedActivityForResult.intent
        val itemScreen = Robolectric.buildActivity(AnketaItemActivity::class.java, item).setup().get()
        val info = itemScreen.findViewById<TextView>(R.id.textLongDescr).text.toString()
        assertTrue(info, info.contains(itemScreen.getString(Res.string.rest) + ": 12"))
        // The text must show the rest as the number 12, the same total as in the first test, and
        // not the text of a Countable object.
        assertFalse(info, info.contains("Countable"))

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)
        // ID>0 picks the saved questionnaire row.
        assertEquals("C1", value(ctx.db, "SELECT Client FROM Ankets WHERE ID>0"))
    }
}
