package ru.drarilix.print

import ru.drarilix.multiversion.Globals

/**
 * Helpers of the print package.
 */
object Utils {
    /**
     * A debuggable build: Webkassa then talks to its test server and offers the journal screen.
     */
    @JvmStatic
    fun isDebugMode(): Boolean = runCatching { Globals.debugMode }.getOrDefault(false)
}
