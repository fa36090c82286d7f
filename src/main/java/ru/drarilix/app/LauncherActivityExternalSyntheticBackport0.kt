/*
 * Declares an empty internal class with no members in this package.
 */
package ru.drarilix.app

internal class LauncherActivityExternalSyntheticBackport0
