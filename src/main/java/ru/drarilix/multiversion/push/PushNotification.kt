/*
 * Body of a MESSAGE push: the notification title and text, decoded from JSON.
 */
package ru.drarilix.multiversion.push

import kotlinx.serialization.Serializable

@Serializable
data class PushNotification(
    val title: String,
    val message: String
)
