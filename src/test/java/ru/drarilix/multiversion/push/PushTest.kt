/*
 * Feeds data messages straight to MyFirebaseMessagingService.onMessageReceived and checks the
 * result through Robolectric shadows: posted notifications or an activity start. A MESSAGE push
 * with version 1 must post one notification with its title and text. An unknown type, version 2,
 * or a body without "message" must post none. An UPDATE_TABLES push for the current database must
 * lead to DataExchangeActivity with action "Update".
 */
package ru.drarilix.multiversion.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams

/** Data pushes as MyFirebaseMessagingService receives them: "type", "version", "body" (JSON). */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call creates a new service instance, so nothing the service keeps in its fields carries
     * over between pushes.
     */
    private fun receive(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("push@fcm.googleapis.com").setData(mapOf(*data)).build()
        service.onMessageReceived(message)
    }

    /**
     * Reads every notification the shadow NotificationManager has recorded so far in this test.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun aMessagePushShowsANotification() {
        receive("type" to "MESSAGE", "version" to "1", "body" to """{"title":"Офис","message":"Зайдите к Петрову"}""")
        // single() fails unless exactly one notification was posted.
        val n = notifications().single()
        assertEquals("Офис", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Зайдите к Петрову", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aPushOfUnknownTypeNewerVersionOrBadBodyShowsNothing() {
        receive("type" to "SURVEY", "body" to """{"title":"a","message":"b"}""")
        // Version 2 must be refused while version 1 is shown; the next push lacks "message" in its
        // body.
        receive("type" to "MESSAGE", "version" to "2", "body" to """{"title":"a","message":"b"}""")
        receive("type" to "MESSAGE", "body" to """{"title":"a"}""")
        assertTrue(notifications().isEmpty())
    }

    /**
     * An update-tables push leads to the update load of the current database (DataExchangeActivity,
     * action "Update"): started at once, or from the notification it posts.
     */
    @Test
    fun anUpdateTablesPushStartsTheUpdateLoad() {
        val name = "База " + System.nanoTime()
        DatabaseParams.RegisterNewDatabase(name, true)
        assertTrue(Globals.selectDatabase(name))
        receive("type" to "UPDATE_TABLES", "body" to """{"seller":"000000001","tables":["Goods","Clients"]}""")

        val intents = mutableListOf<Intent>()
        // Both paths count: an activity started at once, or the content intent of any posted
        // notification, whose saved intent the PendingIntent shadow exposes.
        shadowOf(app).nextStartedActivity?.let { intents.add(it) }
        notifications().mapNotNull { it.contentIntent }.forEach { intents.add(shadowOf(it).savedIntent) }
        // The failure message lists the class name and action of every intent gathered.
        assertTrue(intents.map { "${it.component?.className} ${it.action}" }.toString(), intents.any {
            it.component?.className == "ru.pelsatro.communication.DataExchangeActivity" && it.action == "Update"
        })
    }
}
