/*
 * Checks that on a 5.5 database the launcher opens MainForm with the 5.5 controller and menu. The
 * test first grants all permissions, loads the test data and switches on the movement document by
 * a setting. It then builds the form from the intent the launcher started. The form's visible
 * texts must include the 5.5 title, the movement item and the goods item.
 */
package ru.belrorex.app.main_form

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belrorex.Data55
import ru.drarilix.activity.PermissionUtils
import ru.drarilix.app.LauncherActivity
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.resources.R
import ru.drarilix.testing.Screens

@RunWith(RobolectricTestRunner::class)
class MainFormTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun onA55DatabaseTheLauncherOpensThe55FormWithItsOwnMenu() {
        shadowOf(app).grantPermissions(
            *(PermissionUtils.getCriticalPermissions(app) + PermissionUtils.getNoncriticalPermissions(app))
        )
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументПеремещение", "1")

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Runs the queued main-looper tasks so that the launcher has started its next activity
        // before that activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainForm::class.java.name, next.component!!.className)

        // Building the form from the launcher's own intent keeps any extras it passed.
        val form = Robolectric.buildActivity(MainForm::class.java, next).setup().get()
        assertTrue(form.controller is MainFormController55)
        val texts = Screens.texts(form)
        // The 5.5 title, and the movement of goods that only the 5.5 menu has
        assertTrue(texts.toString(), texts.any { it.contains("5.5") })
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.movement)))
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.goods)))
    }
}
