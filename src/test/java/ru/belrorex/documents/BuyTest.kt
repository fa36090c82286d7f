package ru.belrorex.documents

import android.content.Intent
import android.widget.TextView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.belrorex.Data55
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.pelsatro.R

/** The 5.5 purchase from the menu ("New"): the 5.4 screen with the 5.5 storage. */
@RunWith(RobolectricTestRunner::class)
class BuyTest {

    @Test
    fun aNewPurchaseOpensWithItsNumberAndItsStorage() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументПокупка", "1")
        val intent = Intent(RuntimeEnvironment.getApplication(), BuyActivity::class.java).setAction("New")
        val buy = Robolectric.buildActivity(BuyActivity::class.java, intent).setup().get()

        assertTrue(buy.findViewById<TextView>(R.id.textDocNum).text.endsWith("1"))
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.widgetStorage).visibility)
        assertFalse(buy.isFinishing)
    }
}
