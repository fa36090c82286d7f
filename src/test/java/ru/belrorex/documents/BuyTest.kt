/*
 * Covers BuyActivity and BuyDocument55: the header of a new purchase, the total of a saved
 * purchase after reopening, and the marking codes of a line across Save and Load. The screen tests
 * run on Data55.withReferences with the purchase setting on. They save by finishing the screen and
 * answering the dialog. The last test works on the document objects over a FullLoad database,
 * which is stopped in finally.
 */
package ru.belrorex.documents

import android.content.DialogInterface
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
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.DocumentScreens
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

        // With no purchase saved yet, the number text of the new document must end in 1.
        assertTrue(buy.findViewById<TextView>(R.id.textDocNum).text.endsWith("1"))
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.widgetStorage).visibility)
        assertFalse(buy.isFinishing)
    }

    @Test
    fun aSavedPurchaseReopensWithItsTotal() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументПокупка", "1")
        val app = RuntimeEnvironment.getApplication()
        val buy = Robolectric.buildActivity(BuyActivity::class.java, Intent(app, BuyActivity::class.java).setAction("New")).setup().get()
        DocumentScreens.pickClient(buy, buy.findViewById(R.id.widgetClient), "ИП Иванов")
        // Tab 1 holds the goods list; it is selected before GoodsView is looked up.
        buy.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val goods = buy.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        goods.onRowClick(goods.getItemPos("G1"))
        DocumentScreens.enterCountInLineEditor(buy, "3")
        // The total is read while the screen is still open and later compared with the reopened
        // screen's text.
        val total = buy.findViewById<TextView>(R.id.textSum).text.toString()
        buy.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // ID>0 leaves out negated backup rows; the id found is passed with action Open so the
        // purchase is loaded rather than created.
        val id = value(ctx.db, "SELECT ID FROM ReceiptInvoices WHERE ID>0")!!.toInt()
        val open = Intent(app, BuyActivity::class.java).setAction("Open").putExtra("ID", id)
        val reopened = Robolectric.buildActivity(BuyActivity::class.java, open).setup().get()
        assertTrue(total, total.contains("30"))
        assertEquals(total, reopened.findViewById<TextView>(R.id.textSum).text.toString())
    }

    @Test
    fun theMarkingCodesOfALineAreEachKeptWhenThePurchaseIsSavedAndOpenedAgain() {
        val load = FullLoad.run(false)
        try {
            val ctx = load.ctx
            // Two codes on one line, so the check also covers their order.
            val codes = arrayOf("0104600000000011215Qx7mKp2LrT9aB", "0123613862597900862Gk8zTj2CyK6lQ")
            val buy = BuyDocument55.New(ctx)
            buy.client = Client.load(ctx, "C001")
            buy.table = linkedMapOf("G001" to DocumentsData.row(ctx, "G001", 0, 0.0, 2.0).apply { series = codes })
            buy.Save(false)

            // The reloaded row's series must equal the codes in count and order, as the lists are
            // compared element by element.
            assertEquals(codes.toList(), BuyDocument55.Load(ctx, buy.number).table.getValue("G001").series.toList())
        } finally {
            load.stop()
        }
    }
}
