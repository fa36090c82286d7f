/*
 * Lets the user pick the printer driver and interface, and open the interface's own settings
 * screen. The preferences are opened without autoSave, so the choices live only in the fields
 * until finish saves the driver and interface and then saves the preferences. Each change redraws
 * the list. Clicks are matched to rows by position, so the row order built in render must agree
 * with the click handler.
 */
package ru.drarilix.print

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.PasswordUtils
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.print.printer_driver.PrinterDriver
import ru.drarilix.resources.R

/**
 * Printer settings: the driver, the interface (file, Wi-Fi, Bluetooth) and the interface's own
 * settings screen. Everything is stored when the screen closes.
 */
class PrinterSettingsActivity : CommonMaterialActivity() {
    private lateinit var prefs: PrintAppPreferences
    private var driver: PrinterDriver? = null
    private lateinit var ifs: PrinterInterface
    private lateinit var list: ListView

    /**
     * Registered as a field initializer, so it exists before the activity starts. A missing result
     * intent is replaced by an empty one, so the interface always receives non-null data; the list
     * is redrawn afterwards.
     */
    private val interfaceSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ifs.onSettingsIntentResult(this, result.resultCode, result.data ?: Intent())
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PasswordUtils.askSettingsPassword(this, savedInstanceState)
        prefs = PrintAppPreferences(this, false)
        driver = PrinterDriver.load(prefs, this)
        ifs = PrinterInterface.loadPrinterInterface(prefs, this)
        list = ListView(this)
        list.fitsSystemWindows = true
        setContentView(list)
        setTitle(R.string.printer)
        // Positions follow render's row order. Position 2 exists only when the interface offers a
        // settings intent, and the intent is asked for again on click.
        list.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> chooseDriver()
                1 -> chooseInterface()
                2 -> ifs.getSettingsIntent(this)?.let { interfaceSettings.launch(it) }
            }
        }
        render()
    }

    private fun render() {
        val rows = mutableListOf(
            "Драйвер: ${driver?.toString() ?: "не выбран"}",
            "Интерфейс: $ifs"
        )
        // The third row appears only when the current interface has a settings screen.
        if (ifs.getSettingsIntent(this) != null) rows.add("Настройки интерфейса")
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    private fun chooseDriver() {
        val drivers = PrinterDriver.getDrivers(this)
        // The current driver is marked by class equality. With no driver chosen, indexOfFirst
        // gives -1 and no item is marked.
        chooseOne("Драйвер", drivers.map { it.toString() }, drivers.indexOfFirst { it.javaClass == driver?.javaClass }) {
            driver = drivers[it]
            render()
        }
    }

    private fun chooseInterface() {
        val interfaces = PrinterInterface.getPrinterInterfaces(this)
        // The newly chosen interface replaces the old one without keeping its settings; only its
        // class is compared to mark the current one.
        chooseOne("Интерфейс", interfaces.map { it.toString() }, interfaces.indexOfFirst { it.javaClass == ifs.javaClass }) {
            ifs = interfaces[it]
            render()
        }
    }

    /**
     * Saving happens here rather than on each choice. RESULT_OK is set whether or not anything
     * changed.
     */
    override fun finish() {
        driver?.save(prefs)
        ifs.save(prefs)
        prefs.save()
        setResult(Activity.RESULT_OK)
        super.finish()
    }
}

/** A list of [names] to choose one from ([index] marked); the chosen position goes to [onChosen]. */
internal fun Activity.chooseOne(title: String, names: List<String>, index: Int, onChosen: (Int) -> Unit) {
    AlertDialogBuilder(this).apply {
        setTitle(title)
        // Picking an item dismisses the dialog before the callback runs. Closing the dialog
        // without a pick calls nothing.
        setSingleChoiceItems(names.toTypedArray(), index) { dialog, which ->
            dialog.dismiss()
            onChosen(which)
        }
        show()
    }
}
