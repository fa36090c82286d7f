/*
 * Covers the settings hub and the screens it opens, each built by Robolectric and driven through
 * the shared Ui helpers: clicking rows, picking row-menu items and pressing dialog buttons. The
 * databases screen is taken through add, select, exchange-server entry, recreate and delete, and
 * duplicate or empty names are refused. A 5.5 database gets its agent code and every-day full load
 * set there, and these are followed through an exchange run by FullLoad and onto the main form.
 * The licensing, printer and cash register screens must open only after the settings password,
 * which the tests write into the current database's Settings table.
 */
package ru.drarilix.multiversion.preferences

import android.content.DialogInterface
import android.app.Dialog
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.activity.PermissionUtils
import ru.drarilix.app.LauncherActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.print.FRSettingsActivity
import ru.drarilix.print.PrinterSettingsActivity
import ru.drarilix.resources.R
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theSettingsHubListsItsItemsAndOpensTheDatabasesScreen() {
        // Only the item labels are checked, by looking them up among the texts the screen shows.
        val hub = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get()
        val texts = Screens.texts(hub)
        for (id in listOf(R.string.databases, R.string.externalDevices, R.string.licensing,
                R.string.connectAccSystem, R.string.appearance)) {
            assertTrue(texts.toString(), texts.contains(app.getString(id)))
        }
        Ui.clickText(hub, app.getString(R.string.databases))
        // component!! fails the test if the started intent names no explicit activity.
        assertEquals(DatabasesSettingsActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
    }

    @Test
    fun theDatabasesScreenAddsSelectsSetsTheServerOfAndDeletesA54Database() {
        // nanoTime gives a name that differs from other test names, so the add below is not
        // refused as a duplicate.
        val name = "База " + System.nanoTime()
        val controller = Robolectric.buildActivity(DatabasesSettingsActivity::class.java).setup()
        var screen = controller.get()

        // Add: name and version 5.4
        Ui.clickListRow(screen.listView, app.getString(R.string.addDatabase))
        val add = Ui.latestDialog()
        Ui.edits(add)[0].setText(name)
        // The version radio button is found by its label built from the version string, so the
        // lookup depends on that string resource's wording.
        Ui.views(add.window!!.decorView).filterIsInstance<RadioButton>()
            .first { it.text == app.getString(R.string.databaseVersion, "5.4") }.performClick()
        Ui.press(DialogInterface.BUTTON_POSITIVE, add)
        // A dismissed dialog shows the add succeeded; the stored params then carry version 5.4.
        assertFalse(add.isShowing)
        assertEquals("5.4", DatabaseParams.getParamsByName(name)!!.version)

        // Select
        Ui.clickListRow(screen.listView, name)
        // Each click on a database row opens a choice list; the test uses item 0 to select, 1 for
        // the exchange server, 3 to delete and 4 for the database settings.
        Ui.pickItem(0)
        assertEquals(name, Globals.CurrentDatabase!!.name)

        // Exchange server: a port out of range is refused, a good one is kept
        Ui.clickListRow(screen.listView, name)
        Ui.pickItem(1)
        val server = Ui.latestDialog()
        val (address, port) = Ui.edits(server)
        address.setText("192.168.0.10")
        // 70000 is above the highest TCP port, 65535, so the dialog must stay open with the port
        // error; 17000 lies in range and closes it.
        port.setText("70000")
        Ui.press(DialogInterface.BUTTON_POSITIVE, server)
        assertTrue(server.isShowing)
        assertEquals(app.getString(R.string.msgInvalidServerPort), port.error?.toString())
        port.setText("17000")
        Ui.press(DialogInterface.BUTTON_POSITIVE, server)
        assertFalse(server.isShowing)

        // The settings survive recreating the screen
        controller.recreate()
        screen = controller.get()
        // The current database's row is expected to show the current-database label filled in with
        // its version.
        assertTrue(Ui.rows(screen.listView).contains(app.getString(R.string.databaseCurrent, "5.4")))
        val saved = DatabaseParams.getParamsByName(name)!!.defaultServer!!
        assertEquals("192.168.0.10", saved.address)
        assertEquals(17000, saved.port)

        // Delete
        Ui.clickListRow(screen.listView, name)
        Ui.pickItem(3)
        // Confirms the deletion dialog that item 3 opens; deleting the current database must also
        // clear Globals.CurrentDatabase.
        Ui.press(DialogInterface.BUTTON_POSITIVE)
        assertNull(DatabaseParams.getParamsByName(name))
        assertNull(Globals.CurrentDatabase)
        assertFalse(Ui.rows(screen.listView).contains(name))
    }

    /**
     * A new 5.5 database's settings screen sets its agent code and every-day full load: the code
     * reaches the exchange (the stand-in's log) and names the agent on the main form, and a load
     * from an earlier day makes the main form ask for the full load.
     */
    @Test
    fun theAgentCodeSetOnTheDatabaseScreenReachesTheExchangeAndTheMainForm() {
        // Each call builds a new databases screen and opens the settings dialog from item 4 of the
        // database row, so values read back come from storage.
        fun settingsOf(name: String): Dialog {
            val screen = Robolectric.buildActivity(DatabasesSettingsActivity::class.java).setup().get()
            Ui.clickListRow(screen.listView, name)
            Ui.pickItem(4)
            return Ui.latestDialog()
        }
        // FullLoad runs with a 5.5 database and calls setUp with its params; the positive button
        // of the settings dialog saves the code and the check box.
        val load = FullLoad.run(is54 = false, setUp = { params ->
            val dlg = settingsOf(params.name)
            dlg.findViewById<EditText>(R.id.editAgentCode).setText("A1")
            dlg.findViewById<CheckBox>(R.id.checkEveryDayFullLoad).isChecked = true
            Ui.press(DialogInterface.BUTTON_POSITIVE, dlg)
        })
        try {
            // read back on a new screen
            val again = settingsOf(load.db.name)
            assertEquals("A1", again.findViewById<EditText>(R.id.editAgentCode).text.toString())
            assertTrue(again.findViewById<CheckBox>(R.id.checkEveryDayFullLoad).isChecked)
            Ui.press(DialogInterface.BUTTON_NEGATIVE, again)

            // The LoadPhotos exchange is expected to log its request to server.log in the server's
            // store directory. The regex accepts GetPhoto or GetPhotos followed by code A1 as a
            // whole word, so A10 would not match.
            load.exchange("LoadPhotos")
            val log = load.server.storeDir.resolve("server.log").toFile().readText()
            assertTrue(log, Regex("GetPhotos? A1\\b").containsMatchIn(log))

            // 26 × 3600 × 1000 = 93,600,000 ms, 26 hours back, which always falls on an earlier
            // calendar day, so the every-day full load becomes due.
            load.db.lastLoadDate = java.util.Date(System.currentTimeMillis() - 26 * 3600 * 1000L)
            shadowOf(app).grantPermissions(
                *(PermissionUtils.getCriticalPermissions(app) + PermissionUtils.getNoncriticalPermissions(app))
            )
            // The launcher starts with every permission from both lists already granted, and the
            // looper is idled so that it can start its next activity.
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // The main form is built from the intent the launcher started, so it opens as the
            // launcher would open it.
            val form = Robolectric.buildActivity(ru.belrorex.app.main_form.MainForm::class.java,
                shadowOf(launcher).nextStartedActivity).setup().get()
            val texts = Screens.texts(form)
            assertTrue(texts.toString(), texts.any { it.contains("Иванов Пётр Сергеевич") })
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.msgMustFullLoad)))
        } finally {
            // load.stop() runs even when an assertion above fails.
            load.stop()
        }
    }

    @Test
    fun aNewDatabaseNeedsANameNotYetUsed() {
        val name = "База " + System.nanoTime()
        DatabaseParams.RegisterNewDatabase(name, true)
        val screen = Robolectric.buildActivity(DatabasesSettingsActivity::class.java).setup().get()
        Ui.clickListRow(screen.listView, app.getString(R.string.addDatabase))
        val add = Ui.latestDialog()
        val edit = Ui.edits(add)[0]
        // An empty name must keep the dialog open.
        Ui.press(DialogInterface.BUTTON_POSITIVE, add)
        assertTrue(add.isShowing)
        edit.setText(name)
        Ui.press(DialogInterface.BUTTON_POSITIVE, add)
        // A name already registered must also keep it open, and the count of 1 shows that no
        // second entry was made.
        assertTrue(add.isShowing)
        assertEquals(1, DatabaseParams.getAllDatabasePreferences().count { it.name == name })
    }

    /** The licensing item carries the settings password (ПарольНастроек); the screen opens only with it. */
    @Test
    fun theLicensingScreenOpensOnlyWithTheSettingsPassword() {
        val name = "База " + System.nanoTime()
        DatabaseParams.RegisterNewDatabase(name, true)
        assertTrue(Globals.selectDatabase(name))
        // Stores the settings password 4321 in the current database's Settings table, the value
        // the password dialogs below are checked against.
        Globals.CurrentDatabase!!.Database!!.execSQL("INSERT INTO Settings(ID, Value) VALUES (?, ?)", arrayOf("ПарольНастроек", "4321"))

        val hub = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get()
        Ui.clickText(hub, app.getString(R.string.licensing))
        val intent = shadowOf(hub).nextStartedActivity
        assertEquals(DeviceIdActivity::class.java.name, intent.component!!.className)

        // A wrong password keeps the dialog open with an error, the right one lets the screen stay
        val screen = Robolectric.buildActivity(DeviceIdActivity::class.java, intent).setup().get()
        // The password dialog is expected to be showing as soon as the screen is set up.
        val dlg = Ui.latestDialog()
        Ui.edits(dlg)[0].setText("1111")
        Ui.press(DialogInterface.BUTTON_POSITIVE, dlg)
        assertTrue(dlg.isShowing)
        // The error is read from the TextInputLayout with id layout, not from the edit field.
        assertEquals(app.getString(R.string.msgInvalidPassword), dlg.findViewById<TextInputLayout>(R.id.layout).error?.toString())
        Ui.edits(dlg)[0].setText("4321")
        Ui.press(DialogInterface.BUTTON_POSITIVE, dlg)
        assertFalse(dlg.isShowing)
        // Not finishing means the screen stays open after the right password.
        assertFalse(screen.isFinishing)

        // Cancelling the password closes the screen
        val again = Robolectric.buildActivity(DeviceIdActivity::class.java, intent).setup().get()
        // Presses the negative button of the password prompt the new screen showed; the screen
        // must then be finishing.
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(again.isFinishing)
    }

    /** The printer and register items of the external devices screen open their screens only with the settings password. */
    @Test
    fun thePrinterAndRegisterSettingsAskTheSettingsPassword() {
        val devices = externalDevicesWithPassword()
        // Each pair is an item label and the activity it must start; each screen is built twice
        // from the same intent, once to cancel and once to enter 4321.
        for ((item, screen) in listOf(R.string.printer to PrinterSettingsActivity::class.java, R.string.cashRegister to FRSettingsActivity::class.java)) {
            Ui.clickText(devices, app.getString(item))
            val intent = shadowOf(devices).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)

            // Cancelling the password closes the screen; the right one lets it stay
            val cancelled = Robolectric.buildActivity(screen, intent).setup().get()
            Ui.press(DialogInterface.BUTTON_NEGATIVE)
            assertTrue(cancelled.isFinishing)
            val opened = Robolectric.buildActivity(screen, intent).setup().get()
            Ui.edits(Ui.latestDialog())[0].setText("4321")
            Ui.press(DialogInterface.BUTTON_POSITIVE)
            assertFalse(opened.isFinishing)
        }
    }

    /** Turning the device while the printer settings ask the password asks it again on the new screen. */
    @Test
    fun thePrinterSettingsAskThePasswordAgainWhenTheScreenIsRecreated() {
        val devices = externalDevicesWithPassword()
        Ui.clickText(devices, app.getString(R.string.printer))
        val controller = Robolectric.buildActivity(PrinterSettingsActivity::class.java, shadowOf(devices).nextStartedActivity).setup()
        // Fails unless the password dialog is already shown before the recreate.
        Ui.latestDialog()

        controller.recreate()
        // After recreate the new instance must ask again; cancelling that prompt must finish
        // controller.get(), which is the new instance.
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(controller.get().isFinishing)
    }

    /** A new database with the settings password 4321, and its external devices screen opened from the settings hub. */
    private fun externalDevicesWithPassword(): ExternalDevicesSettingsActivity {
        val name = "База " + System.nanoTime()
        DatabaseParams.RegisterNewDatabase(name, true)
        assertTrue(Globals.selectDatabase(name))
        // The same password as in the licensing test, so callers of this helper enter 4321.
        Globals.CurrentDatabase!!.Database!!.execSQL("INSERT INTO Settings(ID, Value) VALUES (?, ?)", arrayOf("ПарольНастроек", "4321"))

        val hub = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get()
        Ui.clickText(hub, app.getString(R.string.externalDevices))
        val devices = Robolectric.buildActivity(ExternalDevicesSettingsActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        return devices
    }
}
