package ru.drarilix.print.io

import android.content.Context
import ru.drarilix.print.PrintAppPreferences

/**
 * The network connection of a fiscal register. The driver itself connects to [address]:[port];
 * this class only keeps the settings, apart from the printer's, under the FRInterface key.
 */
class FRWiFiInterface(context: Context) :
    WiFiInterface(context, "FRWiFiInterfaceAddress", "FRWiFiInterfacePort") {

    override fun save(appPrefs: PrintAppPreferences) {
        appPrefs.frInterface = this
        saveSettings(appPrefs)
    }
}
