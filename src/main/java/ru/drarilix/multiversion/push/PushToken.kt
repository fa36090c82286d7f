/*
 * Push token value paired with its PushTokenType, serializable with kotlinx.serialization.
 */
package ru.drarilix.multiversion.push

import kotlinx.serialization.Serializable

@Serializable
data class PushToken(
    val type: PushTokenType,
    val token: String
)
