package ru.drarilix.multiversion.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals

/**
 * Signals to the user: the standard notification sound, and status-bar notifications.
 */
object NoticeUtils {

    /** Plays the default notification sound (end of an exchange, new messages). */
    @JvmStatic
    fun noticeStandard() {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(Globals.context, uri)?.play()
        } catch (e: Exception) {
            Log.logError(e)
        }
    }

    /** Shows a notification with the given id in channelId (created when missing); a tap opens intent. */
    @JvmStatic
    fun noticeMessage(context: Context, channelId: String, id: Int, title: String, text: String, icon: Int, intent: PendingIntent?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .apply { if (intent != null) setContentIntent(intent) }
            .build()
        try {
            manager.notify(id, notification)
        } catch (e: SecurityException) {
            // no permission to post notifications
            Log.logError(e)
        }
    }

    /** Removes the notification with the given id. */
    @JvmStatic
    fun cancel(id: Int) {
        val manager = Globals.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        manager.cancel(id)
    }
}
