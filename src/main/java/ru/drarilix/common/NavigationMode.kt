/*
 * Lists three navigation modes, Gesture, Button2 and Button3, with no extra data.
 */
package ru.drarilix.common

@Suppress("EnumEntryName")
enum class NavigationMode {
    Gesture,
    Button2,
    Button3
}
