/*
 * Turns incoming push payloads into Android notifications and, for table-update pushes, into a
 * data exchange launch. processPushMessage resolves the type ignoring case and rejects versions
 * newer than supported. It then decodes the JSON body into PushNotification or PushUpdateTables
 * and passes the resulting text to showNotification. Notification-only pushes reach the same
 * method through the RemoteMessage.Notification overload. All notifications share one channel and
 * open LauncherActivity, and each gets a fresh id from a counter kept in the object.
 */
package ru.drarilix.multiversion.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.Json
import ru.drarilix.app.LauncherActivity
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.resources.R

private const val KEY_TYPE = "type"
private const val KEY_VERSION = "version"
private const val KEY_BODY = "body"

/** Push payload version this client understands; newer payloads are ignored. */
private const val SUPPORTED_VERSION = 1

private const val CHANNEL_ID = "push"

/**
 * Handles the push messages MyFirebaseMessagingService receives. A data payload carries its kind
 * in "type" (a [PushType] name), the payload version in "version" and the JSON payload in "body".
 */
object PushManager {
    /**
     * Extra fields sent by the server are skipped, so adding fields to a payload doesn't break
     * decoding in this client.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Last notification id used; it is incremented before each notify, so the ids are 1, 2, 3 and
     * so on.
     */
    private var notificationId = 0

    fun processPushMessage(data: Map<String, String>) {
        // Matching ignores case, so "update_tables" resolves to UPDATE_TABLES; a missing or
        // unknown type gives null.
        val type = data[KEY_TYPE]?.let { t -> PushType.entries.firstOrNull { it.name.equals(t, true) } }
        if (type == null) {
            Log.logError("Push: неизвестный тип сообщения ${data[KEY_TYPE]}")
            return
        }
        // A missing or non-numeric version counts as supported: "abc" is treated as 1, while "2"
        // is rejected below.
        val version = data[KEY_VERSION]?.toIntOrNull() ?: SUPPORTED_VERSION
        if (version > SUPPORTED_VERSION) {
            Log.logError("Push: неподдерживаемая версия $version")
            return
        }
        // Without a body, nothing is shown and nothing is logged.
        val body = data[KEY_BODY] ?: return
        // Decoding errors and failures to start the activity are logged here and not passed on to
        // the caller.
        try {
            when (type) {
                PushType.MESSAGE -> {
                    val n = json.decodeFromString<PushNotification>(body)
                    showNotification(n.title, n.message)
                }
                PushType.UPDATE_TABLES -> {
                    val u = json.decodeFromString<PushUpdateTables>(body)
                    val context = Globals.context
                    showNotification(
                        context.getString(R.string.updateData),
                        context.getString(R.string.msgPushUpdateTables, u.tables.joinToString(", "))
                    )
                    // The tables are brought by the database's update load.
                    Globals.CurrentDatabase?.let { db ->
                        context.startActivity(
                            Intent().setClassName(context, Globals.versionToPackage(db.version) + ".communication.DataExchangeActivity")
                                .setAction("Update").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.logError("Push: " + e.message)
        }
    }

    fun showNotification(notification: RemoteMessage.Notification) {
        // A missing title or body becomes an empty string.
        showNotification(notification.title ?: "", notification.body ?: "")
    }

    /** Shows a notification that opens the application. */
    fun showNotification(title: String, message: String) {
        val context = Globals.context
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating a channel with the same id again
        // on each call is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.pushChannelName), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(context, LauncherActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent; Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE to be set.
        val pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.journal_msg)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try {
            // Because each notification gets its own id, a new notification is added next to
            // earlier ones instead of replacing them.
            manager.notify(++notificationId, n)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted
            Log.logError("Push: " + e.message)
        }
    }
}
