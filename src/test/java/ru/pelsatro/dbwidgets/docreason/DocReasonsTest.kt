/*
 * Robolectric tests of the document bases screen DocReasonsActivity. Each test builds a database,
 * starts the screen with the extras a caller would pass, drives its list and menus, and then
 * checks what the screen starts or returns. The first two tests share withBasis, which adds one
 * basis row on top of DocumentsData.withReferences. The third test runs FullLoad instead and stops
 * it in finally. In browse mode, a popup item on a long-tapped row starts a PKOActivity filled
 * from the basis. In selection mode, a checked row and toolbar action 2 finish the screen with the
 * basis id.
 */
package ru.pelsatro.dbwidgets.docreason

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.documents.pko.PKOActivity

@RunWith(RobolectricTestRunner::class)
class DocReasonsTest {

    /** A database with one basis R1: the sale №12 of client C1 (contract K1) for 1500. */
    private fun withBasis(): DrariLixContext {
        val ctx = DocumentsData.withReferences()
        // TableID takes the Id of the Invoices table from the loaded metadata. Either !! throws,
        // failing the test, if the metadata or that table is missing.
        val invoices = ctx.dbParams.metadata!!.Tables["Invoices"]!!.Id
        // Values bind in column order. Client C1, contract K1 and Sum 1500.0 are what the first
        // test later expects on the receipt.
        ctx.db.execSQL(
            "INSERT INTO DocReasons(ID,TableID,DESCR,Firm,Client,Contract,Info,Sum,Sort) VALUES(?,?,?,?,?,?,?,?,?)",
            arrayOf<Any>("R1", invoices, "Реализация №12", "F1", "C1", "K1", "Оплата до 20-го", 1500.0, 1)
        )
        return ctx
    }

    @Test
    fun aBasisIsListedAndACashReceiptIsMadeFromIt() {
        val ctx = withBasis()
        // The setting is stored before the screen is built, so whatever the screen reads at
        // start-up already sees "1".
        DocumentsData.setting(ctx.db, "ИспользоватьДокументПКО", "1")

        // As the main menu opens the archive: browsing, not selecting
        val intent = Intent(RuntimeEnvironment.getApplication(), DocReasonsActivity::class.java)
            .putExtra("INTENTINPUT_IS_SELECTED", false).putExtra("TABLE_Name", "DocReason")
        // setup() runs create, start and resume, so the list is bound before its texts are read.
        val archive = Robolectric.buildActivity(DocReasonsActivity::class.java, intent).setup().get()
        assertTrue(Screens.texts(archive).toString(), Screens.texts(archive).contains("Реализация №12"))

        val list = archive.findViewById<RecyclerView>(R.id.listItems)
        // Idle runs before getChildAt(0), which returns null while the RecyclerView has no
        // laid-out rows.
        Ui.idle()
        list.getChildAt(0).findViewById<android.view.View>(R.id.clickableItem).performLongClick()
        // ShadowPopupMenu keeps the last popup shown, which is the one the long tap opened.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val createPko = archive.getString(ru.drarilix.resources.R.string.docReasonCreatePKO)
        // single() fails if the popup has no item with that title or has more than one.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == createPko }
        // The listener is called directly because Robolectric draws no popup to tap.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)

        // nextStartedActivity takes the intent off the shadow's queue, so it is read only once.
        val next = shadowOf(archive).nextStartedActivity
        assertEquals(PKOActivity::class.java.name, next.component!!.className)
        assertEquals("Import", next.action)
        // The started intent is replayed into a new PKOActivity, so the test can inspect the
        // document it built from basis R1.
        val pko = Robolectric.buildActivity(PKOActivity::class.java, next).setup().get()
        val doc = pko.state!!.doc
        assertEquals("C1", doc.client.Id)
        assertEquals("K1", doc.contract.Id)
        // A delta of 0.001 tolerates floating-point rounding of the stored 1500.0.
        assertEquals(1500.0, doc.sum, 0.001)
        assertTrue(Screens.texts(pko).toString(), Screens.texts(pko).contains("ИП Иванов"))
    }

    @Test
    fun inSelectionModeTheMarkedBasesAreReturned() {
        // The context is discarded; only the rows written to the database matter here.
        withBasis()
        // As a document screen asks for its bases
        val intent = Intent(RuntimeEnvironment.getApplication(), DocReasonsActivity::class.java)
            .putExtra("INTENTINPUT_IS_SELECTED", true).putExtra("Client", "C1")
        val archive = Robolectric.buildActivity(DocReasonsActivity::class.java, intent).setup().get()
        Ui.idle()
        // The check box marks the only listed row, R1, which is the one basis of client C1.
        archive.findViewById<RecyclerView>(R.id.listItems).getChildAt(0).findViewById<CheckBox>(R.id.checkMark).performClick()
        // The test relies on toolbar item id 2 being the action that finishes with the marked
        // bases; flag 0 asks for no extra behaviour.
        archive.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(2, 0)

        assertTrue(archive.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(archive).resultCode)
        // Marked ids come back in the "DocReasons" string extra; with one mark it is just "R1".
        assertEquals("R1", shadowOf(archive).resultIntent.getStringExtra("DocReasons"))
    }

    @Test
    fun onTheLoadedDataTheMainMenuOffersTheArchiveWithTheServedBases() {
        // The load is paired with stop in finally, so it ends even when an assertion throws.
        val load = FullLoad.run(true)
        try {
            val form = Robolectric.buildActivity(ru.pelsatro.app.main_form.MainForm::class.java).setup().get()
            val menu = form.controller.prepareMenu()
            // The menu map is keyed by the drawable id as a string; !! fails if the archive item
            // is absent.
            val item = menu[ru.drarilix.resources.R.drawable.doc_reasons.toString()]!!
            // === demands the very same item object among the document items, not merely an equal
            // one.
            assertTrue(form.controller.getDocItems(menu).any { it === item })
            val archive = Robolectric.buildActivity(DocReasonsActivity::class.java, item.intent).setup().get()
            val shown = Screens.texts(archive)
            // startsWith is used because the row text goes on after the number.
            assertTrue(shown.toString(), shown.any { it.startsWith("Реализация № 101") })
        } finally {
            load.stop()
        }
    }
}
