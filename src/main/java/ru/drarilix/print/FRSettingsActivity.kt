/*
 * Edits the fiscal register settings after the settings password check. onCreate loads the
 * preferences, the interface (or a FRWiFiInterface) and the driver, and shows them in a ListView
 * that render rebuilds after every change. Rows 0 to 3 choose the driver, open its settings,
 * choose the interface and open its settings; the last two rows exist only when the driver needs
 * an interface. Results of the two settings screens go back to the driver or interface before
 * re-rendering, and finish stores everything.
 */
package ru.drarilix.print

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.PasswordUtils
import ru.drarilix.print.fr_driver.FRDriver
import ru.drarilix.print.io.FRWiFiInterface
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.resources.R

/**
 * Fiscal register settings: the driver (or none), its connection interface and the settings
 * screens of both. Everything is stored when the screen closes.
 */
class FRSettingsActivity : CommonMaterialActivity() {
    private lateinit var prefs: PrintAppPreferences
    private var driver: FRDriver? = null
    private lateinit var ifs: PrinterInterface
    private lateinit var list: ListView

    /**
     * result.data may be null; an empty Intent is passed instead, so the receivers never get null.
     */
    private val driverSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        driver?.onSettingsIntentResult(this, ifs, result.resultCode, result.data ?: Intent())
        render()
    }

    private val interfaceSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ifs.onSettingsIntentResult(this, result.resultCode, result.data ?: Intent())
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PasswordUtils.askSettingsPassword(this, savedInstanceState)
        prefs = PrintAppPreferences(this, false)
        ifs = PrinterInterface.loadFRInterface(prefs, this) ?: FRWiFiInterface(this)
        driver = prefs.getFRDriver(this)
        driver?.init(this, ifs, prefs)
        list = ListView(this)
        list.fitsSystemWindows = true
        setContentView(list)
        setTitle(R.string.cashRegister)
        // Positions 2 and 3 can be tapped only when render added them; position 1 does nothing
        // when no driver is chosen.
        list.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> chooseDriver()
                1 -> driver?.getSettingsIntent(this, ifs)?.let { driverSettings.launch(it) }
                2 -> chooseInterface()
                3 -> ifs.getSettingsIntent(this)?.let { interfaceSettings.launch(it) }
            }
        }
        render()
    }

    private fun render() {
        val rows = mutableListOf(
            "Драйвер: ${driver?.toString() ?: "не выбран"}",
            "Настройки драйвера"
        )
        if (driver?.needsInterface == true) {
            rows.add("Интерфейс: $ifs")
            rows.add("Настройки интерфейса")
        }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    private fun chooseDriver() {
        val drivers = FRDriver.getDrivers(this)
        val names = listOf("Нет") + drivers.map { it.toString() }
        // Drivers match by class; with no driver, or none of the current class, indexOfFirst gives
        // -1, so the checked row is 0 ("Нет"), while drivers[1] gives row 2.
        chooseOne("Драйвер", names, drivers.indexOfFirst { it.javaClass == driver?.javaClass } + 1) { which ->
            driver = if (which == 0) null else drivers[which - 1].also { it.init(this@FRSettingsActivity, ifs, prefs) }
            render()
        }
    }

    private fun chooseInterface() {
        val interfaces = PrinterInterface.getFRInterfaces(this)
        chooseOne("Интерфейс", interfaces.map { it.toString() }, interfaces.indexOfFirst { it.javaClass == ifs.javaClass }) {
            ifs = interfaces[it]
            render()
        }
    }

    override fun finish() {
        val d = driver
        // With no driver the stored choice is cleared; prefs.save comes after both writes so that
        // it stores them together.
        if (d == null) prefs.setFRDriver(null) else d.save(prefs)
        ifs.save(prefs)
        prefs.save()
        setResult(Activity.RESULT_OK)
        super.finish()
    }
}
