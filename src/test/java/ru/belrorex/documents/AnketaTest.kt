package ru.belrorex.documents

import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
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
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.groups.GroupsActivity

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
        Ui.clickListRow(Ui.views(groups.window.decorView).filterIsInstance<ListView>().first(), "Напитки")

        val goods = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        assertEquals(1, goods.itemCount)
        val tea = goods.getItem(0)!!
        assertEquals("Чай", tea.good.Descr)
        assertEquals(12.0, (tea.rest as Countable).rest, 0.0) // 5 in S1 + 7 in S2
    }
}
