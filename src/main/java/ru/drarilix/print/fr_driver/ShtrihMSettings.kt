/*
 * Holds the driver's FFD version and integer password and converts them to and from JSON, using
 * defaults when input is blank or cannot be parsed.
 */
package ru.drarilix.print.fr_driver

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
class ShtrihMSettings(
    val versionFfd: VersionFfd,
    val password: Int
    ) {

    fun serialize(): String {
        return Json.encodeToString(this)
    }

    companion object {
        fun default(): ShtrihMSettings {
            return ShtrihMSettings(
                VersionFfd.VERSION_1_2,
                30
            )
        }

        fun deserialize(s: String): ShtrihMSettings {
            // Blank input, such as a missing intent extra passed as an empty string, yields
            // defaults without parsing.
            if (s.isBlank()) return default()

            return try {
                Json.decodeFromString(s)
            } catch (e: Throwable) {
                ShtrihMSettings.default()
            }
        }
    }
}
