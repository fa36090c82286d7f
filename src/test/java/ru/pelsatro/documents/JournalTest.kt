/*
 * Robolectric tests of the documents journal. They list today's saved NewClientDocument with its
 * unsent count and reopen it, delete one by long tap and confirmation, filter by document kind,
 * and check the 5.5 journal's date filter. Each document is stored through NewClientDocument.New
 * and Save(false) before the journal is built, so the rows exist when it sets up. The FullLoad
 * test builds the ru.belrorex journal from the main form's journal intent and stops the load in
 * finally.
 */
package ru.pelsatro.documents

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import ru.drarilix.common.widgets.OutlinedComboBoxWidget
import ru.pelsatro.dbwidgets.DateWidget
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import ru.pelsatro.R

@RunWith(RobolectricTestRunner::class)
class JournalTest {

    @Test
    fun aSavedDocumentIsListedAsUnsentAndATapReopensIt() {
        val ctx = DocumentsData.withReferences()
        // New gives a document on ctx; Save(false) writes it to the database.
        val doc = NewClientDocument.New(ctx)
        doc.Descr = "ООО Василёк"
        doc.Save(false)
        // A document of yesterday is not in the journal of today
        val old = NewClientDocument.New(ctx)
        old.Descr = "ООО Ромашка-2"
        // 86_400_000 ms is one day, so this date falls on yesterday and must stay out of today's
        // journal.
        old.date = java.util.Date(System.currentTimeMillis() - 86_400_000L)
        old.Save(false)

        val intent = Intent(RuntimeEnvironment.getApplication(), JournalActivity::class.java)
        val journal = Robolectric.buildActivity(JournalActivity::class.java, intent).setup().get()
        val texts = Screens.texts(journal)
        val notSent = journal.getString(ru.drarilix.resources.R.string.notSent)
        // Only the document of today counts, so the header must read the unsent label followed by
        // ": 1".
        assertTrue(texts.toString(), texts.any { it.contains("$notSent: 1") })
        assertTrue(texts.toString(), texts.none { it.contains("Ромашка-2") })

        val list = journal.findViewById<RecyclerView>(R.id.listJournal)
        Ui.idle()
        // single() requires exactly one row that shows № with this document's number.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { Ui.texts(it).any { t -> t.contains("№${doc.number}") } }
        // A plain tap on the row starts the document screen.
        row.performClick()
        val open = shadowOf(journal).nextStartedActivity
        assertEquals(NewClientActivity::class.java.name, open.component!!.className)
        assertEquals("Open", open.action)
        // The ID extra carries the number; a missing extra gives the default 0 and fails the
        // check.
        assertEquals(doc.number, open.getIntExtra("ID", 0))
    }

    @Test
    fun aLongTapDeletesTheDocumentAfterConfirmation() {
        val ctx = DocumentsData.withReferences()
        val doc = NewClientDocument.New(ctx)
        doc.Descr = "ООО Василёк"
        doc.Save(false)

        val journal = Robolectric.buildActivity(JournalActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), JournalActivity::class.java)).setup().get()
        Ui.idle()
        // A long tap on the only row opens the popup with the delete item.
        journal.findViewById<RecyclerView>(R.id.listJournal).getChildAt(0).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val delete = journal.getString(ru.drarilix.resources.R.string.delete)
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == delete }
        // The listener is called directly because Robolectric draws no popup to tap.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        // The positive button of the confirmation performs the delete.
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // Both the table row and the adapter's row must be gone.
        assertEquals("0", DocumentsData.value(ctx.db, "SELECT COUNT(*) FROM NewClients WHERE ID=?", doc.number))
        assertEquals(0, journal.findViewById<RecyclerView>(R.id.listJournal).adapter!!.itemCount)
    }

    @Test
    fun theTypeFilterShowsTheChosenKindAndOpensAgainAfterAKindIsChosen() {
        val ctx = DocumentsData.withReferences()
        val doc = NewClientDocument.New(ctx)
        doc.Descr = "ООО Василёк"
        doc.Save(false)
        // The journal opens with the intent the main form builds for its journal item.
        val journal = DocumentScreens.openFromMainForm(JournalActivity::class.java, ru.drarilix.resources.R.drawable.journal_doc)
        val type = Ui.views(journal.findViewById<OutlinedComboBoxWidget>(R.id.SpinnerDocType)).filterIsInstance<EditText>().first()
        val list = journal.findViewById<RecyclerView>(R.id.listJournal)
        /** Opens the filter's list and picks the first kind that [fits]. */
        fun choose(fits: (String) -> Boolean) {
            // The click opens the kind list in a dialog; the first item whose text fits is picked,
            // and the field must then show that text.
            type.performClick()
            val items = Ui.views(Ui.latestDialog().window!!.decorView).filterIsInstance<android.widget.ListView>().first().adapter
            // first() fails if no kind fits.
            val index = (0 until items.count).first { fits(items.getItem(it).toString()) }
            Ui.pickItem(index)
            assertEquals(items.getItem(index).toString(), type.text.toString())
        }

        val all = journal.getString(ru.drarilix.resources.R.string.all)
        // A kind that is neither "all" nor the saved document's kind lists nothing.
        choose { it != all && it != doc.docInfo.descr }
        assertEquals(0, list.adapter!!.itemCount)
        // The document's own kind lists its one row.
        choose { it == doc.docInfo.descr }
        assertEquals(1, list.adapter!!.itemCount)
        // Choosing "all" lists it again, after the list has already been reopened twice.
        choose { it == all }
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun theFiveFiveFilterClearedOfItsDayKeepsNoDayWhenThePickerIsCancelled() {
        val load = FullLoad.run(false)
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = load.fromMainForm(app.getString(ru.drarilix.resources.R.string.journal))
            val journal = Robolectric.buildActivity(ru.belrorex.documents.JournalActivity::class.java, intent).setup().get()
            /** Opens the toolbar's filter and returns its dialog and day. */
            fun filter(): Pair<android.app.Dialog, DateWidget> {
                // Toolbar menu item 1 opens the filter dialog.
                shadowOf(journal).clickMenuItem(1)
                val dlg = Ui.latestDialog()
                // single() requires exactly one DateWidget in the dialog.
                return dlg to Ui.views(dlg.window!!.decorView).filterIsInstance<DateWidget>().single()
            }
            val (dlg, day) = filter()
            // Clear empties the day before the date picker is opened.
            dlg.findViewById<android.view.View>(R.id.buttonClear).performClick()
            day.performClick()
            // The date picker is the latest dialog; cancelling it must leave the day empty.
            ShadowDialog.getLatestDialog().cancel()
            Ui.idle()
            assertNull(day.get())
            // The filter is confirmed with the day still empty.
            Ui.press(DialogInterface.BUTTON_POSITIVE, dlg)

            // Reopening the filter must show no day and empty text, so the cleared day was kept.
            val (_, again) = filter()
            assertNull(again.get())
            assertEquals("", again.text.toString())
        } finally {
            load.stop()
        }
    }
}
