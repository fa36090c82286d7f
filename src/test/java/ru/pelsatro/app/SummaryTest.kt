/*
 * Robolectric tests of the day summary screen. The first seeds two planned visits and two orders.
 * It reads the numbers shown right after given labels, first on the documents view and then, after
 * tapping the visits label, on the visits view. The second checks that the main form's bottom bar
 * starts the summary on a freshly loaded database, where the document count reads zero.
 */
package ru.pelsatro.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.resources.R
import ru.drarilix.testing.Screens
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The [n] texts shown after the label [label]. */
    private fun after(texts: List<String>, label: String, n: Int): List<String> {
        val i = texts.indexOf(label)
        // A missing label gives a one-element message list, so assertEquals prints the screen's
        // texts instead of failing on an index. For example, label at index 3 and n 2 give the
        // texts at indexes 4 and 5, and subList throws if fewer follow.
        return if (i < 0) listOf("no '$label' in $texts") else texts.subList(i + 1, i + 1 + n)
    }

    @Test
    fun theDaySummaryShowsPlanAndFactOfVisitsAndDocuments() {
        val db = DocumentsData.withReferences().db
        val today = Formatter.DateToServerString(Date()) + " 10:00:00"
        for ((id, client) in listOf("T1" to "C1", "T2" to "C2"))
            // Both tasks are dated today at 10:00 with type 0, one for C1 and one for C2, and they
            // form the day's plan.
            db.execSQL("INSERT INTO Tasks(ID,Date,Client,DESCR,Type) VALUES(?,?,?,?,?)", arrayOf<Any>(id, today, client, "Визит", 0))
        // An order of the planned client C1 (sent) and one of the unplanned client C3 (not sent).
        db.execSQL("INSERT INTO Orders(ID,Date,Client,Firm,Sum,Sent,Task) VALUES(?,?,?,?,?,?,?)", arrayOf<Any>(1, today, "C1", "F1", 100.0, 1, "T1"))
        // Together with the order above this gives two documents, one of them not sent. Only C1's
        // order is tied to a task, T1.
        db.execSQL("INSERT INTO Orders(ID,Date,Client,Firm,Sum,Sent,Task) VALUES(?,?,?,?,?,?,?)", arrayOf<Any>(2, today, "C3", "F1", 50.0, 0, ""))

        // The main form's bottom bar starts the summary with ACTION_VIEW.
        val intent = Intent(Intent.ACTION_VIEW).setClass(app, SummaryActivity::class.java)
        val summary = Robolectric.buildActivity(SummaryActivity::class.java, intent).setup().get()
        Ui.idle()
        val docs = Screens.texts(summary)
        // The document count is the single text that follows the count label.
        assertEquals(listOf("2"), after(docs, app.getString(R.string.labelCount), 1))
        assertEquals(listOf("1"), after(docs, app.getString(R.string.notSent), 1))

        // The visits label is a Compose element, and tapping it brings up the visit figures on the
        // same screen.
        Ui.clickText(summary, app.getString(R.string.visits))
        val visits = Screens.texts(summary)
        // Each label is followed by two figures, and both are expected to be equal here. Planned
        // is 2 (C1, C2), actual 1 (C1, which has an order) and not planned 1 (C3).
        assertEquals(listOf("2", "2"), after(visits, app.getString(R.string.planned), 2))
        assertEquals(listOf("1", "1"), after(visits, app.getString(R.string.actual), 2))
        assertEquals(listOf("1", "1"), after(visits, app.getString(R.string.notPlanned), 2))
    }

    @Test
    fun theMainFormsBottomBarOpensTheDaySummary() {
        val load = FullLoad.run()
        try {
            // The bottom bar's button is found by its description.
            val intent = load.fromMainForm(app.getString(R.string.summary))
            assertEquals(SummaryActivity::class.java.name, intent.component!!.className)
            val summary = Robolectric.buildActivity(SummaryActivity::class.java, intent).setup().get()
            // The freshly loaded database has no documents today, so the count reads 0.
            assertEquals(listOf("0"), after(Screens.texts(summary), app.getString(R.string.labelCount), 1))
        } finally {
            load.stop()
        }
    }
}
