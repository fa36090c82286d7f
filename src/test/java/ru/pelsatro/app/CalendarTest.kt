package ru.pelsatro.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.documents.DocumentsData
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import ru.drarilix.multiversion.photo.CameraActivity
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theTasksOfTheChosenDateAreShown() {
        val db = DocumentsData.withReferences().db
        // A second client lets the two tasks below belong to different clients and be told apart
        // by the rows' texts.
        db.execSQL("INSERT INTO Clients(ID,DESCR,Sort,IsGroup) VALUES(?,?,?,?)", arrayOf<Any>("C2", "ООО Ромашка", 2, 0))
        val today = Calendar.getInstance()
        // The clone keeps today's calendar unchanged, and adding to DAY_OF_MONTH rolls over into
        // the next month or year at a month's end.
        val tomorrow = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        for ((id, client, day) in listOf(Triple("T1", "C1", today), Triple("T2", "C2", tomorrow)))
            // The date is written in the server's string format with a fixed 10:00 time, and the
            // remaining columns get zeros and empty strings.
            db.execSQL(
                "INSERT INTO Tasks(ID,Date,Client,DESCR,Type,Extra,Color,EndDate) VALUES(?,?,?,?,?,?,?,?)",
                arrayOf<Any>(id, Formatter.DateToServerString(day.time) + " 10:00:00", client, "Визит $id", 0, "", 0, "")
            )
        // C2 was photographed today: that takes no photo task of another day off its list
        val photos = File(Globals.CurrentDatabase!!.getPhotoDirUri(app).path!!, Client.staticPhotoSubdirectory).apply { mkdirs() }
        // Locale.US keeps the digits of the formatted date and time ASCII whatever the default
        // locale is, and the file holds a single byte.
        File(photos, "Ромашка_" + SimpleDateFormat("ddMMyyyy_HHmmss", Locale.US).format(today.time) + "_C2_1.jpg").writeBytes(ByteArray(1))

        val calendar = Robolectric.buildActivity(CalendarActivity::class.java, Intent(app, CalendarActivity::class.java)).setup().get()
        val tasks = calendar.findViewById<ListView>(ru.pelsatro.R.id.widgetTasks)
        // The filter keeps only the rows of this test's two clients out of the seeded data, and on
        // the opening date, today, the Иванов row is expected alone.
        assertEquals(listOf("ИП Иванов"), Ui.rows(tasks).filter { it.contains("Иванов") || it.contains("Ромашка") })

        // Another date is picked in the date widget.
        calendar.findViewById<Button>(ru.pelsatro.R.id.widgetDate).performClick()
        // The date button opens a DatePickerDialog, which is then the latest dialog shown.
        val picker = Ui.latestDialog() as DatePickerDialog
        // Calendar.MONTH is zero-based, as updateDate expects, so the values pass through
        // unchanged.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        // The picker is passed in, so that its own positive button is pressed.
        Ui.press(DialogInterface.BUTTON_POSITIVE, picker)
        // After the next day is chosen, only the Ромашка task is listed.
        assertEquals(listOf("ООО Ромашка"), Ui.rows(tasks).filter { it.contains("Иванов") || it.contains("Ромашка") })
    }

    @Test
    fun fromTheMainFormATaskOfTheCalendarOpensItsCameraAndTheClientsTasksCanBeReportedImpossible() {
        val load = FullLoad.run()
        try {
            // The calendar's label is tapped on the main form, and the intent that the tap started
            // is replayed to build the calendar activity.
            val intent = load.fromMainForm(app.getString(ru.drarilix.resources.R.string.calendar))
            val calendar = Robolectric.buildActivity(CalendarActivity::class.java, intent).setup().get()
            val tasks = calendar.findViewById<ListView>(ru.pelsatro.R.id.widgetTasks)
            val descr = "Согласовать график поставок на месяц"
            // first throws when no row shows the description, which fails the test at this point.
            val index = (0 until tasks.adapter.count).first { descr in Ui.texts(tasks.adapter.getView(it, null, tasks)) }
            val row = tasks.adapter.getView(index, null, tasks)

            // A photo task opens the camera for its client.
            Ui.views(row).last { it.hasOnClickListeners() && descr in Ui.texts(it) }.performClick()
            // Ui.views lists a parent before its children, so last picks the innermost clickable
            // view holding the description. The camera's intent is then read from the calendar's
            // shadow.
            val camera = shadowOf(calendar).nextStartedActivity
            assertEquals(CameraActivity::class.java.name, camera.component!!.className)
            assertEquals("C003", camera.getStringExtra("ObjectId"))

            // The client's menu: "impossible" asks why and reports each task of the client.
            row.findViewById<android.view.View>(ru.pelsatro.R.id.buttonMenu).performClick()
            // The popup menu is read from Robolectric, and its item listener is called directly
            // with the item, as a tap would call it.
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            val item = menu.menu.findItem(ru.drarilix.resources.R.id.impossible)
            assertEquals(app.getString(ru.drarilix.resources.R.string.impossibleTask), item.title.toString())
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
            val dialog = Ui.latestDialog()
            // single fails unless the dialog has exactly one edit field, which takes the reason.
            Ui.edits(dialog).single().setText("Магазин закрыт")
            Ui.press(DialogInterface.BUTTON_POSITIVE, dialog)
            // The reason is stored in TaskReports against task T002.
            assertEquals("T002", DocumentsData.value(load.db.Database!!, "SELECT Task FROM TaskReports WHERE Report=?", "Магазин закрыт"))
            // The rows are built again from the adapter, and the reported task no longer appears
            // among them.
            assertEquals(listOf<String>(), Ui.rows(tasks).filter { it == descr })
        } finally {
            load.stop()
        }
    }
}
