/*
 * Checks tasks shown on the main form: a task inserted for today is opened into its report screen,
 * then either reported on or done through a questionnaire. After that, it must be missing from a
 * freshly built main form. taskOfToday seeds the task, openTask taps the client and then the task,
 * and assertTaskDone rebuilds the form and finishes both activities. The last test walks the
 * Compose semantics trees of every window to press a task card's menu button and check its popup
 * items.
 */
package ru.pelsatro.dbwidgets

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.drarilix.common.Formatter
import ru.drarilix.common.widgets.OutlinedTextWidget
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.app.main_form.MainForm
import ru.pelsatro.documents.AnketaActivity
import ru.pelsatro.documents.TaskReportActivity
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class TaskListTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun mainForm(): MainForm =
        Robolectric.buildActivity(MainForm::class.java, Intent(app, MainForm::class.java)).setup().get()

    /** A database after a full load with one task of today for client C1; returns it. */
    private fun taskOfToday(type: Int, extra: String, descr: String): DrariLixContext {
        val ctx = DocumentsData.withReferences()
        // The last load date is set to now before the task is inserted.
        ctx.dbParams.setLastLoadDate(Date())
        // Date and EndDate share today's server date string, at 10:00:00 and 18:00:00. Color is 0
        // and the client is C1.
        val today = Formatter.DateToServerString(Date())
        ctx.db.execSQL(
            "INSERT INTO Tasks(ID,Type,Extra,Date,Client,DESCR,Color,EndDate) VALUES(?,?,?,?,?,?,?,?)",
            arrayOf<Any>("T1", type, extra, "$today 10:00:00", "C1", descr, 0, "$today 18:00:00")
        )
        return ctx
    }

    /** Taps the task on the main form [form]: its report screen opens. */
    private fun openTask(form: MainForm, descr: String): TaskReportActivity {
        Ui.clickText(form, "ИП Иванов")
        Ui.clickText(form, descr)
        // Before the report is built, the started intent must target the report screen and carry
        // Task T1.
        val next = shadowOf(form).nextStartedActivity
        assertEquals(TaskReportActivity::class.java.name, next.component!!.className)
        assertEquals("T1", next.getStringExtra("Task"))
        return Robolectric.buildActivity(TaskReportActivity::class.java, next).setup().get()
    }

    private fun assertTaskDone(form: MainForm) {
        val again = mainForm()
        val texts = Screens.texts(again)
        // No text on the new form may mention client C1's name, which means the task has left the
        // list.
        assertTrue(texts.toString(), texts.none { it.contains("ИП Иванов") })
        // A main form left open would be recreated by the next test's database selection
        form.finish()
        again.finish()
    }

    @Test
    fun aTaskOfTodayOpensItsReportWhichTakesItOffTheList() {
        // Type 12: a sale for the client; the report tells why it could not be done
        val ctx = taskOfToday(12, "", "Отгрузить заказ")
        val form = mainForm()
        val report = openTask(form, "Отгрузить заказ")
        ru.pelsatro.documents.DocumentScreens.assertPages(report,
            R.id.view1 to listOf(R.id.textTaskDescr, R.id.buttonOpenClient, R.id.buttonSend),
            R.id.regionDoCancel to listOf(R.id.buttonDoTask, R.id.buttonCancelTask),
            R.id.regionStatus to listOf(R.id.radioStatusCompleted, R.id.radioStatusImpossible, R.id.widgetReport))
        // Cancelling and then typing a reason fills the report. finish raises a dialog whose
        // positive button saves it, which the queries below check.
        report.findViewById<android.view.View>(R.id.buttonCancelTask).performClick()
        report.findViewById<OutlinedTextWidget>(R.id.widgetReport).bindingLayout.textEdit.setText("Магазин закрыт")
        report.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // The dialog's texts are the failure message if the saved report differs.
        val shown = Ui.texts(Ui.latestDialog().window!!.decorView).toString()
        assertEquals(shown, "Магазин закрыт", DocumentsData.value(ctx.db, "SELECT Report FROM TaskReports WHERE Task='T1' AND ID>0"))
        // A cancelled task is stored with Status 0.
        assertEquals("0", DocumentsData.value(ctx.db, "SELECT Status FROM TaskReports WHERE Task='T1' AND ID>0"))
        assertTaskDone(form)
    }

    @Test
    fun aQuestionnaireTaskIsDoneByTheQuestionnaireOfItsForm() {
        // Type 19: a questionnaire of the form in Extra
        val ctx = taskOfToday(19, "Витрина", "Заполнить анкету")
        DocumentsData.setting(ctx.db, "ИспользоватьМерчендайзинг", "1")
        // The form body is a single grid with one TextBox cell Q1, found later by that tag.
        ctx.db.execSQL("INSERT INTO Forms(ID,Body) VALUES(?,?)", arrayOf<Any>("Витрина",
            "<Anketa>\n<Grid RowCount=\"1\" ColCount=\"1\"><Row Height=\"20\"><Cell Id=\"Q1\" ControlType=\"TextBox\" Width=\"100\"/></Row></Grid>\n</Anketa>"))
        val form = mainForm()
        val report = openTask(form, "Заполнить анкету")
        report.findViewById<android.view.View>(R.id.buttonDoTask).performClick()
        val next = shadowOf(report).nextStartedActivity
        assertEquals(AnketaActivity::class.java.name, next.component!!.className)

        val anketa = Robolectric.buildActivity(AnketaActivity::class.java, next).setup().get()
        // The cell's EditText carries its Cell Id as the view tag.
        anketa.findViewById<AnketaWidget>(R.id.anketaMain).findViewWithTag<EditText>("Q1").setText("Чисто")
        anketa.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // The saved questionnaire row for C1 and this form links back to task T1.
        assertEquals("T1", DocumentsData.value(ctx.db, "SELECT Task FROM Ankets WHERE Client='C1' AND Form='Витрина' AND ID>0"))
        assertTaskDone(form)
    }

    /** The Compose roots of all windows: the activity's and those of open popups. */
    private fun composeRoots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        // Keeps the Compose roots found among every window's view tree, popups included.
        return views.filterIsInstance<View>().flatMap { Ui.views(it) }.filterIsInstance<ViewRootForTest>()
    }

    /**
     * Pre-order list of the node and all its descendants, so a parent always comes before its
     * children.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * True when any window's semantics tree has a node with [text].
     */
    private fun shown(text: String) = composeRoots().any { Ui.find(it.semanticsOwner.unmergedRootSemanticsNode, text) != null }

    @Test
    fun theMenuOfATaskCardOnAFullLoadNamesItsItems() {
        val load = FullLoad.run(true)
        // An open popup asks for frames without end: frames come only as the clock moves on
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        try {
            val form = mainForm()
            Ui.idle()
            // The card of a client with a task of today and coordinates, and its ⋮ button
            fun clickable(n: SemanticsNode) = n.config.getOrNull(SemanticsActions.OnClick) != null
            // Picks the last clickable node that has a clickable descendant and a text containing
            // the client's name. In pre-order a matching descendant comes after its ancestor, so
            // the innermost match wins.
            val card = composeRoots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.last { n ->
                clickable(n) && nodes(n).drop(1).any(::clickable)
                    && nodes(n).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> "Ромашка" in t.text } == true }
            }
            // The first clickable descendant is taken as the ⋮ button, and its OnClick action is
            // invoked directly rather than through a touch.
            nodes(card).drop(1).first(::clickable).config[SemanticsActions.OnClick].action!!.invoke()
            Ui.idle()
            val str = { id: Int -> form.getString(id) }
            assertTrue(shown(str(ru.drarilix.resources.R.string.createRoute)))
            assertTrue(shown(str(ru.drarilix.resources.R.string.impossibleTask)))

            val popup = composeRoots().first { Ui.find(it.semanticsOwner.unmergedRootSemanticsNode, str(ru.drarilix.resources.R.string.createRoute)) != null }
            // Clicking the route item opens a further choice, and each of its three map entries
            // must be shown.
            Ui.clickText(popup.view, str(ru.drarilix.resources.R.string.createRoute))
            for (map in listOf(ru.drarilix.resources.R.string.mapOfGoogle, ru.drarilix.resources.R.string.mapOfYandexNavi,
                    ru.drarilix.resources.R.string.mapOfYandexMap))
                assertTrue(str(map), shown(str(map)))
            // Finished inside the try, so the form is closed only when all the assertions pass.
            form.finish()
        } finally {
            ShadowChoreographer.setPaused(false)
            load.stop()
        }
    }
}
