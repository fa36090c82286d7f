/*
 * Checks what the launcher activity does under Robolectric, with and without the app's permissions
 * granted. In the first test every critical and noncritical permission is granted and a database
 * is registered and selected first. The launcher must then start the main form and finish itself,
 * and that form must show the goods and journal texts. In the second test nothing is granted or
 * selected, so the launcher must show its location-permission text and start no activity.
 */
package ru.drarilix.app

import android.os.Looper
import org.junit.Assert.assertEquals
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
import ru.drarilix.testing.Screens
import ru.pelsatro.app.main_form.MainForm

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permissions =
        PermissionUtils.getCriticalPermissions(app) + PermissionUtils.getNoncriticalPermissions(app)

    @Test
    fun withPermissionsTheLauncherOpensThe54MainFormAndItsMenu() {
        // Granting must come before the launcher is built, since it checks permissions as it
        // starts.
        shadowOf(app).grantPermissions(*permissions)
        DatabaseParams.RegisterNewDatabase("Тест", true)
        assertTrue(Globals.selectDatabase("Тест"))

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Runs the work the launcher posted to the main looper, so its start of the next activity
        // has happened before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainForm::class.java.name, next.component!!.className)
        assertTrue(launcher.isFinishing)

        // Built from the very intent the launcher sent, so the form gets the same component and
        // extras.
        val form = Robolectric.buildActivity(MainForm::class.java, next).setup().get()
        val texts = Screens.texts(form)
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.goods)))
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.journal)))
    }

    @Test
    fun withoutLocationPermissionTheLauncherAsksForItAndOpensNothing() {
        // Nothing is granted in this test, so the launcher stops at its permission request.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val texts = Screens.texts(launcher)
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.permissionsLocationTitle)))
        assertTrue(shadowOf(launcher).nextStartedActivity == null)
    }
}
