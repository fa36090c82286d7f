package ru.pelsatro.documents

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose

/** The purchase job as the main menu starts it (doc_pokupka): client, a line, close and save. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    /** A new purchase from the menu, with client, contract and 3 × G1 entered in the line editor. */
    private fun purchaseWithALine(ctx: DrariLixContext): BuyActivity {
        DocumentsData.setting(ctx.db, "ИспользоватьДокументПокупка", "1")
        DocumentScreens.completeReferences(ctx)
        val intent = Intent(RuntimeEnvironment.getApplication(), BuyActivity::class.java).setAction("New")
        val buy = Robolectric.buildActivity(BuyActivity::class.java, intent).setup().get()

        assertEquals("Оптовая", buy.findViewById<TextView>(R.id.SpinnerPriceType).text.toString())
        DocumentScreens.pickClient(buy, buy.findViewById(R.id.widgetClient), "ИП Иванов")
        buy.findViewById<View>(R.id.SpinnerContract).performClick()
        Ui.pickItem(0) // the client's contracts with the firm: "Договор 1"
        buy.tabHost.getTabAt(1)!!.select()
        val goods = buy.GoodsView.adapter as GoodsTableAdapter
        goods.onRowClick(goods.getItemPos("G1"))
        val edit = shadowOf(buy).nextStartedActivityForResult
        assertEquals("EditRow", edit.intent.action)
        val editor = Robolectric.buildActivity(OrderItemActivityCompose::class.java, edit.intent).setup().get()
        Ui.clickText(editor, "3")
        editor.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        shadowOf(buy).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        return buy
    }

    @Test
    fun aNewPurchaseIsSavedWithTheLineEnteredInTheLineEditor() {
        val ctx = DocumentsData.withReferences()
        val buy = purchaseWithALine(ctx)
        buy.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        assertTrue(buy.isFinishing)
        assertEquals("C1", value(ctx.db, "SELECT Client FROM ReceiptInvoices WHERE ID=1"))
        assertEquals("K1", value(ctx.db, "SELECT Contract FROM ReceiptInvoices WHERE ID=1"))
        assertEquals(30.0, value(ctx.db, "SELECT Sum FROM ReceiptInvoices WHERE ID=1")!!.toDouble(), 0.001)
        assertEquals(3.0, value(ctx.db, "SELECT Count FROM ReceiptInvoiceTables WHERE Doc=1 AND Good='G1'")!!.toDouble(), 0.0)
    }

    @Test
    fun eachLineChangeKeepsABackupThatIsDroppedWhenTheUserDoesNotSave() {
        val ctx = DocumentsData.withReferences()
        val buy = purchaseWithALine(ctx)
        // The backup is stored under the negated number
        assertEquals(30.0, value(ctx.db, "SELECT Sum FROM ReceiptInvoices WHERE ID=-1")!!.toDouble(), 0.001)
        buy.finish()
        Ui.press(DialogInterface.BUTTON_NEGATIVE) // "Сохранить изменения?" - Нет
        assertTrue(buy.isFinishing)
        assertEquals("0", value(ctx.db, "SELECT COUNT(*) FROM ReceiptInvoices"))
    }
}
