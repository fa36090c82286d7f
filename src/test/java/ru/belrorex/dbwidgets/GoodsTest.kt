/*
 * Opens the goods catalogue on the test data and checks its rows before and after a group is
 * picked. rows binds every adapter position into a fresh view holder and collects the non-empty
 * texts of each row as a set. Rows are therefore compared without regard to layout order.
 */
package ru.belrorex.dbwidgets

import android.content.Intent
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belrorex.Data55
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.groups.GroupsActivity

/** The 5.5 goods catalogue: rests summed over the storages, groups from GoodGroupAssign. */
@RunWith(RobolectricTestRunner::class)
class GoodsTest {

    /**
     * Idling first lets the list load its data before the item count is read.
     */
    private fun rows(list: RecyclerView): List<Set<String>> {
        Ui.idle()
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            Ui.texts(holder.itemView).filter { it.isNotEmpty() }.toSet()
        }
    }

    @Test
    fun theCatalogueShowsTheGoodsOfTheChosenGroupWithTheirTotalRest() {
        Data55.withReferences()
        val intent = Intent(RuntimeEnvironment.getApplication(), GoodsActivity::class.java)
        val screen = Robolectric.buildActivity(GoodsActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.listGoods)
        // The first group is shown at the start: tea, 5 in S1 + 7 in S2, at the default price type's price
        val price = ru.drarilix.common.Formatter.formatSum(screen.resources, 10.0, true, false)
        // 12 is the rest of tea summed over S1 and S2 (5 + 7), and the price is 10 formatted the
        // same way the screen formats it.
        assertEquals(listOf(setOf("Чай", "12", price)), rows(list))

        screen.findViewById<android.view.View>(R.id.widgetFilter).performClick()
        val pick = shadowOf(screen).nextStartedActivity
        assertEquals(GroupsActivity::class.java.name, pick.component!!.className)
        val groups = Robolectric.buildActivity(GroupsActivity::class.java, pick).setup().get()
        // Picking the group Сладости in the activity opened by the filter is expected to switch
        // the catalogue to one row, Конфеты, with rest 4.
        Ui.clickListRow(Ui.views(groups.window.decorView).filterIsInstance<ListView>().first(), "Сладости")
        assertEquals(listOf(setOf("Конфеты", "4", price)), rows(list))
    }
}
