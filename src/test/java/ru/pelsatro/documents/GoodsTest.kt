/*
 * Robolectric tests of the goods catalogue GoodsActivity. They cover listing the goods of one
 * group with rests and prices, switching group through GroupsActivity, showing a good's card on
 * tap, and searching by name. The rows helper forces a layout of the RecyclerView and flattens the
 * texts of every laid-out child, so tests compare text sets rather than views. The first test
 * builds its own groups on DocumentsData.withReferences. The other two run FullLoad and stop it in
 * finally, so the load ends even on a failed assertion.
 */
package ru.pelsatro.documents

import android.app.SearchManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.resources.R
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import ru.pelsatro.dbwidgets.groups.GroupsActivity

@RunWith(RobolectricTestRunner::class)
class GoodsTest {
    /**
     * The application supplies the resources used to format the expected prices.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the texts of all laid-out rows in order. Empty strings are kept, so callers filter
     * them out.
     */
    private fun rows(list: RecyclerView): List<String> {
        Ui.idle()
        // measure(0, 0) is UNSPECIFIED on both axes. The 1000x4000 layout then leaves room for the
        // rows, so childCount covers them.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).flatMap { Ui.texts(list.getChildAt(it)) }
    }

    @Test
    fun theCatalogueListsTheGoodsOfAGroupWithRestsAndShowsTheCardOfATappedGood() {
        val db = DocumentsData.withReferences().db
        // GR1 with Sort 1 comes before GR2 with Sort 2; the test expects the catalogue to open on
        // Напитки.
        db.execSQL("INSERT INTO GoodGroups(ID,DESCR,Sort,PARENT) VALUES(?,?,?,?)", arrayOf<Any>("GR1", "Напитки", 1, ""))
        db.execSQL("INSERT INTO GoodGroups(ID,DESCR,Sort,PARENT) VALUES(?,?,?,?)", arrayOf<Any>("GR2", "Сладости", 2, ""))
        // G1 moves into GR1 with rest 12.5 and G2 into GR2 with rest 7.0. They are listed below as
        // Чай and Кофе.
        db.execSQL("UPDATE Goods SET PARENT=?, Rest=? WHERE ID=?", arrayOf<Any>("GR1", 12.5, "G1"))
        db.execSQL("UPDATE Goods SET PARENT=?, Rest=? WHERE ID=?", arrayOf<Any>("GR2", 7.0, "G2"))

        // The menu item "goods" starts the catalogue with a plain intent.
        val goods = Robolectric.buildActivity(GoodsActivity::class.java, Intent(app, GoodsActivity::class.java)).setup().get()
        // The first group is shown first, with the rest and the price of each good.
        val price = Formatter.formatSum(app.resources, 10.0, true, false)
        val list = goods.findViewById<RecyclerView>(ru.pelsatro.R.id.listGoods)
        // The set ignores order and duplicates. The one row of GR1 shows the name, 12.5 as
        // formatDoubleTrimZeros prints it, and the price 10.0.
        assertEquals(setOf("Чай", Formatter.formatDoubleTrimZeros(12.5), price), rows(list).filter { it.isNotEmpty() }.toSet())

        // The group filter opens the group list; picking the second group shows its goods.
        val filter = goods.findViewById<TextView>(ru.pelsatro.R.id.widgetFilter)
        filter.performClick()
        val intent = shadowOf(goods).nextStartedActivity
        assertEquals(GroupsActivity::class.java.name, intent.component!!.className)
        val groups = Robolectric.buildActivity(GroupsActivity::class.java, intent).setup().get()
        // The group list is the first child of the content view; the row is picked by its text.
        Ui.clickListRow(groups.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView, "Сладости")
        // Picking a group finishes the list activity, and the filter then shows the group name.
        assertTrue(groups.isFinishing)
        assertEquals("Сладости", filter.text.toString())
        // Rest 7.0 prints as "7" once trailing zeros are trimmed; the price is still 10.0.
        assertEquals(setOf("Кофе", "7", price), rows(list).filter { it.isNotEmpty() }.toSet())

        // A tap on the good shows its card with its unit.
        list.getChildAt(0).findViewById<View>(ru.pelsatro.R.id.clickableItem).performClick()
        // The card is read from the latest dialog, so it must be the one this tap opened.
        val card = Ui.latestDialog()
        val texts = Ui.texts(card.window!!.decorView)
        assertTrue(texts.toString(), texts.contains("Кофе"))
        assertTrue(texts.toString(), texts.contains("шт"))
    }

    @Test
    fun fromTheMainFormTheCatalogueShowsTheDefaultPriceAndATapOnARowOpensItsCard() {
        val load = FullLoad.run()
        try {
            // The intent is the one the main form gives for its goods item, looked up by the
            // item's title.
            val goods = Robolectric.buildActivity(GoodsActivity::class.java, load.fromMainForm(app.getString(R.string.goods))).setup().get()
            val list = goods.findViewById<RecyclerView>(ru.pelsatro.R.id.listGoods)
            // The first group: milk at 72.50 of the default price type P1 (its retail price is 89.90).
            rows(list)
            // first() throws if no laid-out row shows this name.
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "Молоко 3,2% 1 л" in Ui.texts(it) }
            assertTrue(Ui.texts(row).toString(), Ui.texts(row).contains(Formatter.formatSum(app.resources, 72.5, true, false)))
            // The card that takes the tap holds the row's texts.
            val card = row.findViewById<View>(ru.pelsatro.R.id.clickableItem)
            // A height above 0 shows the clickable card was laid out with the row's content inside
            // it.
            assertTrue(card.height > 0 && Ui.texts(card).contains("Молоко 3,2% 1 л"))
            card.performClick()
            // The card shows the package unit together with its piece count.
            assertTrue(Ui.texts(Ui.latestDialog().window!!.decorView).contains("уп (12 шт)"))
        } finally {
            load.stop()
        }
    }

    @Test
    fun onTheLoadedDataTheSearchFindsAGoodByAWordOfItsName() {
        val load = FullLoad.run(true)
        try {
            val screen = Robolectric.buildActivity(GoodsActivity::class.java, Intent(app, GoodsActivity::class.java)).setup()
            // newIntent delivers an ACTION_SEARCH query to the running screen. The lower-case
            // "квас" must still find the capitalised name, and no Молоко row may remain.
            screen.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "квас"))
            val found = rows(screen.get().findViewById(ru.pelsatro.R.id.listGoods))
            assertTrue(found.toString(), found.contains("Квас хлебный 1,5 л"))
            assertTrue(found.toString(), found.none { it.startsWith("Молоко") })
        } finally {
            load.stop()
        }
    }
}
