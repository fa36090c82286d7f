/*
 * Handles Firebase Cloud Messaging callbacks: a new token is saved into every database's
 * preferences as awaitingPushToken, and incoming messages are passed to PushManager.
 */
package ru.drarilix.multiversion.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.drarilix.multiversion.database.DatabaseParams

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        DatabaseParams.getAllDatabasePreferences().forEach { preferences -> preferences.awaitingPushToken = token }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A data payload takes priority; its notification part, if any, is then not shown
        // directly.
        if (message.data.isNotEmpty()) {
            PushManager.processPushMessage(message.data)
        } else {
            message.notification?.apply {
                PushManager.showNotification(this)
            }
        }
    }
}
