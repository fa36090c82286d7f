/*
 * Kinds of data push; PushManager matches the "type" field against these names, ignoring case.
 */
package ru.drarilix.multiversion.push

internal enum class PushType {
    MESSAGE,
    UPDATE_TABLES,
}
