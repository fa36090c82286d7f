/*
 * Serializable payload pairing a seller string with an array of table names.
 */
package ru.drarilix.multiversion.push

import kotlinx.serialization.Serializable

@Serializable
data class PushUpdateTables(val seller: String, val tables: Array<String>)
