/*
 * Drives the theme setting end to end under Robolectric. A database is registered and selected,
 * the stored theme is set to "Light", and the main form is built. The test opens the colors screen
 * with the intent from the form's menu entry and picks the dark theme. It then checks the stored
 * value and resumes the form, expecting a new activity instance whose theme background is dark.
 */
package ru.drarilix.multiversion.preferences

import android.content.Context
import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.activity.PermissionUtils
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.resources.R
import ru.drarilix.testing.Ui
import ru.pelsatro.app.main_form.MainForm

@RunWith(RobolectricTestRunner::class)
class ColorsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aChosenThemeIsStoredAndTheMainFormTakesItOnReturn() {
        shadowOf(app).grantPermissions(*(PermissionUtils.getCriticalPermissions(app) + PermissionUtils.getNoncriticalPermissions(app)))
        DatabaseParams.RegisterNewDatabase("Тест", true)
        assertTrue(Globals.selectDatabase("Тест"))
        // Starting from "Light" means a "Black" read back later can only have been written by the
        // dialog choice.
        app.getSharedPreferences("Global", Context.MODE_PRIVATE).edit().putString("Theme", "Light").commit()
        val formController = Robolectric.buildActivity(MainForm::class.java).setup()
        val form = formController.get()

        // The menu map is keyed by the drawable id as a string; each !! fails the test if the
        // colors entry or its intent is missing.
        val intent = form.controller.prepareMenu()[R.drawable.colors.toString()]!!.intent!!
        // Pausing the form before the colors screen runs mirrors leaving it, so the theme change
        // has to take effect on the later resume.
        formController.pause()
        val colors = Robolectric.buildActivity(ColorsActivity::class.java, intent).setup().get()
        Ui.clickText(colors, app.getString(R.string.colorTheme))
        Ui.clickText(Ui.latestDialog().window!!.decorView, "Тёмная")
        assertEquals("Black", app.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("Theme", null))
        colors.finish()

        // Back on the main form it is recreated in the dark theme.
        formController.resume()
        // Runs pending main-looper work, so a recreate posted on resume has finished before the
        // controller's current activity is read.
        Ui.idle()
        val recreated = formController.get()
        assertNotSame(form, recreated)
        val background = TypedValue()
        recreated.theme.resolveAttribute(android.R.attr.colorBackground, background, true)
        // The low byte of a colour int is its blue channel; a value of at most 128 out of 255
        // counts as a dark background, and the hex value is the failure message.
        assertTrue(Integer.toHexString(background.data), (background.data and 0xff) <= 128)
    }
}
