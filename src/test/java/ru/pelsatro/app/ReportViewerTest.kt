/*
 * Robolectric tests of how the report viewer starts a report. Each test puts reports into a
 * references-only database and picks an entry of the viewer's list dialog. It then follows the
 * intents the viewer starts: first a client or goods picker, then the exchange screen with its
 * extras. The first test also plays the exchange's answer through the ResultReceiver and checks
 * that the viewer loads the file written under the reports directory. The second checks that the
 * goods ticked in the catalogue reach the report's intent.
 */
package ru.pelsatro.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.ResultReceiver
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.documents.DocumentsData
import ru.pelsatro.communication.DataExchangeActivity
import ru.pelsatro.dbwidgets.ClientsActivity
import ru.pelsatro.documents.GoodsActivity
import ru.drarilix.testing.Ui
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportViewerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aReportAsksForItsClientAndPeriodThenShowsTheLoadedFile() {
        val db = DocumentsData.withReferences().db
        // Each report row carries 0/1 columns. R1 sets none of them, while R2 sets PERIODR and
        // UseClient, the client and period that this test goes through.
        db.execSQL("INSERT INTO Reports(ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood) VALUES(?,?,?,?,?,?,?)",
            arrayOf<Any>("R1", "Остатки", 0, 0, 0, 0, 0))
        db.execSQL("INSERT INTO Reports(ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood) VALUES(?,?,?,?,?,?,?)",
            arrayOf<Any>("R2", "Взаиморасчёты", 0, 1, 1, 0, 0))

        val viewer = Robolectric.buildActivity(ReportViewer::class.java, Intent(app, ReportViewer::class.java)).setup().get()
        // Index 1 picks the second entry of the list dialog, which this test expects to be R2.
        Ui.pickItem(1)

        // The report wants a client: the clients list is opened as a picker.
        val pick = shadowOf(viewer).nextStartedActivity
        assertEquals(ClientsActivity::class.java.name, pick.component!!.className)
        // The Select action opens the clients list as a picker rather than as a plain list.
        assertEquals("Select", pick.action)
        val clients = Robolectric.buildActivity(ClientsActivity::class.java, pick).setup().get()
        Ui.idle()
        val list = clients.findViewById<RecyclerView>(ru.pelsatro.R.id.listClients)
        // The first laid-out row of the RecyclerView is expected to be C1 from the seeded data,
        // and tapping its clickable area makes the choice.
        list.getChildAt(0).findViewById<View>(ru.pelsatro.R.id.clickableItem).performClick()

        // Then the period (two weeks up to today by default), then the exchange builds the report.
        Ui.press(DialogInterface.BUTTON_POSITIVE)
        // After OK on the period dialog, the viewer starts the exchange screen with the Report
        // action.
        val report = shadowOf(viewer).nextStartedActivity
        assertEquals(DataExchangeActivity::class.java.name, report.component!!.className)
        assertEquals("Report", report.action)
        assertEquals("R2", report.getStringExtra("Id"))
        assertEquals("C1", report.getStringExtra("ClientId"))
        // Start and End are epoch milliseconds, and dividing their difference by 86,400,000 gives
        // days. Rounding absorbs small offsets: a span one hour short of 14 days is about 13.96
        // and still rounds to 14.
        assertEquals(14L, Math.round((report.getLongExtra("End", 0) - report.getLongExtra("Start", 0)) / 86_400_000.0))

        // The exchange writes the file and reports success: the viewer shows it.
        val path = Globals.CurrentDatabase!!.reportsDir + "/" + report.getStringExtra("Filename")
        // The file name is taken from the intent, so the file is written where the viewer will
        // look for it.
        val file = File(path)
        // The parent directory is created in case the fresh database has no reports directory yet.
        file.parentFile!!.mkdirs()
        file.writeText("<html><body>Долг 100</body></html>")
        // getParcelableExtra without a class argument is deprecated. Sending RESULT_OK through the
        // receiver plays the exchange's report of success.
        @Suppress("DEPRECATION")
        report.getParcelableExtra<ResultReceiver>("ResultReceiver")!!.send(Activity.RESULT_OK, null)
        Ui.idle()
        val web = viewer.findViewById<WebView>(ru.pelsatro.R.id.webReport)
        assertEquals("file://$path", shadowOf(web).lastLoadedUrl)
        // The viewer's title becomes the chosen report's description.
        assertEquals("Взаиморасчёты", viewer.title.toString())
    }

    @Test
    fun aGoodsReportTakesTheGoodsTickedInTheCatalogue() {
        val db = DocumentsData.withReferences().db
        db.execSQL("INSERT INTO Reports(ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood) VALUES(?,?,?,?,?,?,?)",
            arrayOf<Any>("R3", "Продажи товаров", 0, 0, 0, 0, 1))
        val viewer = Robolectric.buildActivity(ReportViewer::class.java, Intent(app, ReportViewer::class.java)).setup().get()
        // R3 is the only report, so index 0 picks it.
        Ui.pickItem(0)

        val pick = shadowOf(viewer).nextStartedActivity
        assertEquals(GoodsActivity::class.java.name, pick.component!!.className)
        // The Multiselect action opens the goods catalogue with rows that can be ticked.
        assertEquals("Multiselect", pick.action)
        val goods = Robolectric.buildActivity(GoodsActivity::class.java, pick).setup().get()
        Ui.idle()
        val list = goods.findViewById<RecyclerView>(ru.pelsatro.R.id.listGoods)
        (0 until list.childCount).map { list.getChildAt(it) }.first { Ui.texts(it).contains("Кофе") }
            .findViewById<View>(ru.pelsatro.R.id.clickableItem).performClick()
        // Only the Кофе row is ticked before OK, and the next assertion expects its ID to be G2.
        goods.findViewById<View>(ru.pelsatro.R.id.buttonOK).performClick()

        val report = shadowOf(viewer).nextStartedActivity
        assertEquals("R3", report.getStringExtra("Id"))
        // The ticked goods arrive as a string array extra.
        assertEquals(listOf("G2"), report.getStringArrayExtra("GoodIds")!!.toList())
    }
}
