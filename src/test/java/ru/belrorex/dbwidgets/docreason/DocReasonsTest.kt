/*
 * Checks that a sale made from a basis in the 5.5 archive carries the basis's client and lines,
 * and is written to Invoices when its screen is closed with a save. The test writes settings, one
 * basis header and two basis lines, then opens DocReasonsActivity55 and long-presses the first
 * row. It fires the create-sale item through the popup's listener and builds a SaleOrderActivity
 * from the intent this starts. That screen's state55 document is checked, and the screen is closed
 * with a save so the closing queries can read the invoice.
 */
package ru.belrorex.dbwidgets.docreason

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import ru.belrorex.Data55
import ru.belrorex.documents.saleorder.SaleOrderActivity
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.testing.Ui
import ru.pelsatro.R

/** The 5.5 archive of basis documents: a sale made from a basis and saved when its screen is left. */
@RunWith(RobolectricTestRunner::class)
class DocReasonsTest {

    @Test
    fun aSaleMadeFromABasisIsSavedWithTheBasisLines() {
        val ctx = Data55.withReferences()
        val db = ctx.db
        // The version 5.5.67 carries the same 67 that ends the DocReasons67 table name the basis
        // header is written to.
        setting(db, "ВерсияПротокола", "5.5.67")
        setting(db, "ИспользоватьДокументПродажа", "1")
        // Basis R1 for client C1: 2 x G1 for 30 and 3 x G2 for 36 (prices 15 and 12, not the price list's 10)
        db.execSQL(
            "INSERT INTO DocReasons67(ID,DESCR,Number,TableID,Firm,Client,Contract,Storage,PriceType,Sum,Debt,Comment,Discount,DocType) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf<Any>("R1", "Заказ №12", "12", ctx.dbParams.metadata!!.Tables["Invoices"]!!.Id, "F1", "C1", "K1", "S1", "P1", 66.0, 66.0, "", "D0", 0)
        )
        // Each inner list destructures into index, good, count and sum. The sums 30 + 36 = 66
        // match the header's Sum and Debt, and 30 / 2 = 15 and 36 / 3 = 12 give the per-unit
        // prices. The header's TableID is the metadata Id of Invoices, the table the sale is saved
        // to.
        for ((index, good, count, sum) in listOf(listOf(0, "G1", 2.0, 30.0), listOf(1, "G2", 3.0, 36.0)))
            db.execSQL(
                "INSERT INTO DocReasonTables([Index],Doc,Good,Storage,Count,Unit,PriceType,Coef,Sum,Discount,DiscountSum) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf(index, "R1", good, "S1", count, "U1", "P1", 1.0, sum, "D0", 0.0)
            )

        // As the 5.5 main menu opens the archive; the basis's menu (long press) makes the sale
        val intent = Intent(RuntimeEnvironment.getApplication(), DocReasonsActivity55::class.java).putExtra("isSelectable", false)
        val archive = Robolectric.buildActivity(DocReasonsActivity55::class.java, intent).setup().get()
        // Pending work is run before the list is read; with R1 the only basis, child 0 is its row.
        Ui.idle()
        archive.findViewById<RecyclerView>(R.id.listItems).getChildAt(0).findViewById<View>(R.id.clickableItem).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val createSale = archive.getString(ru.drarilix.resources.R.string.docReasonCreateSale)
        // single picks the one item titled with the docReasonCreateSale text and fails if none or
        // several match; its listener is then called as a tap would call it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(
            (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == createSale })

        val next = shadowOf(archive).nextStartedActivity
        assertEquals(SaleOrderActivity::class.java.name, next.component!!.className)
        assertEquals("Import", next.action)
        // The sale screen is built from the very intent the archive started, so the client and
        // table checked below come from the Import it carries.
        val screen = Robolectric.buildActivity(SaleOrderActivity::class.java, next).setup().get()
        Ui.idle()
        assertEquals("C1", screen.state55.doc.client.Id)
        assertEquals(setOf("G1", "G2"), screen.state55.doc.table.keys)

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        // Task holds the basis id R1, and ID>0 leaves out the negated backup row; !! fails the
        // test when no such invoice exists.
        val id = value(db, "SELECT ID FROM Invoices WHERE Client='C1' AND Task='R1' AND ID>0")!!
        assertEquals("2", value(db, "SELECT COUNT(*) FROM InvoiceTables WHERE Doc=?", id))
        // 15 is the basis line's sum 30 divided by its count 2.
        assertEquals(15.0, value(db, "SELECT BasePrice FROM InvoiceTables WHERE Doc=? AND Good='G1'", id)!!.toDouble(), 0.001)
        assertEquals(3.0, value(db, "SELECT Count FROM InvoiceTables WHERE Doc=? AND Good='G2'", id)!!.toDouble(), 0.001)
        // The backup copy (negated number) is gone after the real save
        assertEquals("0", value(db, "SELECT COUNT(*) FROM Invoices WHERE ID<0"))
    }
}
