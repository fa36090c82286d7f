package ru.drarilix.print.io

import android.content.Context
import ru.drarilix.print.PrintAppPreferences

/**
 * The Bluetooth connection of a fiscal register. The driver connects to [deviceAddress] itself;
 * this class keeps the settings, apart from the printer's, under the FRInterface key.
 */
class FRBluetoothInterface(context: Context) :
    BluetoothInterface(context, "FRBluetoothInterfaceDevice", "FRBluetoothInterfaceSpeed") {

    override fun save(appPrefs: PrintAppPreferences) {
        appPrefs.frInterface = this
        saveSettings(appPrefs)
    }
}
