/*
 * Robolectric tests of the about screen. The first test checks that the version line names the
 * package version code and that the send-log action starts the exchange screen with the
 * SendErrorLog action. It also checks that this action is hidden once the log setting is off. The
 * second test checks that cancelling the loading dialog of a page returns to the base panel, so
 * that one back press finishes the screen. Each test reports the WebView feature as present and
 * creates a fresh database before it opens the screen.
 */
package ru.belrorex.activity.info

import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.resources.R
import ru.drarilix.testing.Ui
import ru.pelsatro.communication.DataExchangeActivity
import java.util.logging.Level

@RunWith(RobolectricTestRunner::class)
class InfoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aboutShowsTheVersionAndSendsTheErrorLogThroughTheExchange() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        val db = DocumentsData.newDatabase(true).db
        val about = Robolectric.buildActivity(InfoSettingsActivity::class.java, android.content.Intent(app, InfoSettingsActivity::class.java)).setup().get()
        val version = about.findViewById<TextView>(R.id.info_version).text.toString()
        assertTrue(version, version.startsWith("Версия " + Globals.getPackageVersionCode() + " от "))

        about.findViewById<View>(R.id.info_send_log_action).performClick()
        val exchange = shadowOf(about).nextStartedActivity
        assertEquals(DataExchangeActivity::class.java.name, exchange.component!!.className)
        assertEquals("SendErrorLog", exchange.action)

        // With the log switched off there is no log to send.
        DocumentsData.setting(db, "ЛогФайл", Level.OFF.intValue().toString())
        // A new activity is built so that the setting written above is read when the screen is set
        // up.
        val noLog = Robolectric.buildActivity(InfoSettingsActivity::class.java).setup().get()
        assertEquals(View.GONE, noLog.findViewById<View>(R.id.info_send_log_action).visibility)
    }

    @Test
    fun afterCancellingAPageLoadOneBackClosesTheAbout() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        DocumentsData.newDatabase(true)
        val about = Robolectric.buildActivity(InfoSettingsActivity::class.java, android.content.Intent(app, InfoSettingsActivity::class.java)).setup().get()
        about.findViewById<View>(R.id.info_agreement_action).performClick()
        // The loading spinner is cancelled, which returns to the base panel
        ShadowDialog.getLatestDialog().cancel()
        // Lets pending main-thread work from the cancel run before the panel is checked.
        Ui.idle()
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.info_base).visibility)

        // With the page closed, back is expected to finish the activity instead of going to
        // another panel.
        about.onBackPressed()
        assertTrue(about.isFinishing)
    }
}
