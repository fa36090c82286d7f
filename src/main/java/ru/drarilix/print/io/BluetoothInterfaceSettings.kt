/*
 * An Android settings screen that lets the user pick a paired Bluetooth device and a print speed,
 * then hands both back to the caller as the extras "CurrentDevice" and "Speed". onCreate builds a
 * ListView and reads the incoming extras. It then loads the paired devices: on API 31+ it first
 * checks BLUETOOTH_CONNECT, and on older versions it loads them directly. Each row's dialog calls
 * setSpeed or setDevice, which update the fields and rebuild the list through render. Because
 * finish is overridden, every exit, including the Cancel buttons, reports RESULT_OK with the
 * current selection.
 */
package ru.drarilix.print.io

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.common.preferences.PreferenceViewItem
import ru.drarilix.common.preferences.PreferencesAdapter
import ru.drarilix.resources.R

class BluetoothInterfaceSettings : CommonMaterialActivity() {
    private var viewList: ListView? = null
    /**
     * Holds the chosen device's address, matched against devices by address. It stays "" when the
     * intent has no address or when a chosen position has no device.
     */
    private var addressDevice: String = ""
    private var speed: BluetoothOutputStream.Speed = BluetoothOutputStream.Speed.MIDDLE
    /**
     * Snapshot of the paired devices. It stays empty until findDevices succeeds. Positions in this
     * array are the positions shown in the device dialog.
     */
    private var devices: Array<BluetoothDevice> = arrayOf()
    /**
     * Rebuilt on every render. The list's click listener indexes into this array by row position,
     * so its order must match the adapter's rows.
     */
    private var items: Array<PreferenceViewItem> = arrayOf()

    inner class SpeedItem(val activity: BluetoothInterfaceSettings) : PreferenceViewItem {
        override fun getView(): View {
            @SuppressLint("InflateParams")
            val view = activity.layoutInflater.inflate(android.R.layout.simple_list_item_2, null)
            val summary: TextView = view.findViewById<TextView>(android.R.id.text1)!!
            val detail: TextView = view.findViewById<TextView>(android.R.id.text2)!!
            summary.setText(R.string.printer_speed)
            val arraySpeed = activity.resources.getStringArray(R.array.bluetooth_speed)
            // The label is picked by ordinal, so R.array.bluetooth_speed must list labels in the
            // same order as Speed.entries; ordinal 1, for example, shows the array's second
            // string.
            detail.text = arraySpeed[speed.ordinal]
            return view
        }

        override fun onClick() {
            val dialog = AlertDialogBuilder(activity)
            dialog.setTitle(R.string.printer_speed)
            val values = activity.resources.getStringArray(R.array.bluetooth_speed)
            // The checked entry is the current speed, and the chosen index maps back through
            // Speed.entries[which], using the same order rule as getView.
            dialog.setSingleChoiceItems(values, speed.ordinal) { _, which ->
                setSpeed(BluetoothOutputStream.Speed.entries[which])
            }
            dialog.show()
        }
        
        override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
        }
    }

    inner class DeviceItem(val activity: BluetoothInterfaceSettings) : PreferenceViewItem {
        override fun getView(): View {
            val view = activity.layoutInflater.inflate(android.R.layout.simple_list_item_2, null)
            val summary: TextView = view.findViewById<TextView>(android.R.id.text1)!!
            val detail: TextView = view.findViewById<TextView>(android.R.id.text2)!!
            summary.setText(R.string.device)
            // If no device has addressDevice, index is -1, getOrNull returns null and the detail
            // line stays blank.
            var index = devices.indexOfFirst { deviceItem -> deviceItem.address == addressDevice }
            val device = devices.getOrNull(index)
            detail.text = device?.name ?: ""
            return view
        }

        override fun onClick() {
            val dialog = AlertDialogBuilder(activity)
            dialog.setTitle(R.string.device)
            // Null names become "" so each dialog position still lines up with the same index in
            // devices.
            val values = devices.map { deviceItem -> deviceItem.name ?: "" }.toTypedArray()
            val index = devices.indexOfFirst { deviceItem -> deviceItem.address == addressDevice }
            // When no device matches, index is -1 and no entry starts checked.
            dialog.setSingleChoiceItems(values, index) { _, which ->
                val currentDevice = devices.getOrNull(which)
                setDevice(currentDevice?.address ?: "")
            }
            dialog.show()
        }

        override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
        }
    }

    /**
     * Creates fresh rows and a fresh adapter each time so the views show the current speed and
     * device. viewList must already be set by initWidgets, or the !! throws.
     */
    private fun render() {
        items = arrayOf(
            SpeedItem(this),
            DeviceItem(this),
        )
        val mAdapter = PreferencesAdapter(items)
        viewList!!.adapter = mAdapter
    }

    internal fun setSpeed(speed: BluetoothOutputStream.Speed) {
        this.speed = speed
        render()
    }

    internal fun setDevice(addressDevice: String) {
        this.addressDevice = addressDevice
        render()
    }

    /**
     * Any Throwable, such as a missing permission or no Bluetooth adapter, is logged and leaves an
     * empty device list instead of crashing the screen.
     */
    private fun findDevices() {
        devices = try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val bonded = adapter.bondedDevices
            bonded.toTypedArray()
        } catch (e: Throwable) {
            Log.logError(e)
            arrayOf()
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * Activity Result API requires. A grant loads the devices and redraws; a denial sends the user
     * toward app settings.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Разрешение получено, продолжаем работу
                findDevices()
                render()
            } else {
                // Разрешение не получено, показываем сообщение
                showCantWorkDialog()
            }
        }

    private fun showBluetoothRequiredDialog() {
        val alertDialog = AlertDialogBuilder(this)
        alertDialog.setMessage(R.string.bluetoothRequiredForPrinting)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(R.string.ok) { _, _ ->
            requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            // finish runs right after launch, so the screen closes and returns the current
            // selection through the overridden finish.
            finish()
        }
        alertDialog.setNegativeButton(R.string.cancel) { _, _ ->
            finish()
        }
        alertDialog.show()
    }

    /**
     * Offers to open this app's system details page, where the permission can be granted by hand.
     * Both buttons end the screen.
     */
    private fun showCantWorkDialog() {
        val alertDialog = AlertDialogBuilder(this)
        alertDialog.setMessage(R.string.bluetoothRequiredForPrinting)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(R.string.settings) { _, _ ->
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${this.packageName}")
            )
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
        alertDialog.setNegativeButton(R.string.cancel) { _, _ ->
            finish()
        }
        alertDialog.show()
    }

    /**
     * On API 31+ there are three paths: already granted loads devices at once, a rationale case
     * shows an explanation first, and otherwise the permission is requested directly.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Check if the API level is 31 or higher
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // Разрешение уже получено
                findDevices()
                render()
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                // Показать диалоговое окно с объяснением, почему Bluetooth необходим
                showBluetoothRequiredDialog()
            } else {
                // Непосредственный запрос разрешения
                requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            // Версия Android ниже 12, разрешение не требуется
            findDevices()
            render()
        }
    }

    private fun readIntent(intent: Intent) {
        // получить значение текущего принтера
        val currentDevice = intent.getStringExtra("CurrentDevice")
        addressDevice = currentDevice ?: ""

        // получить значение current printer speed
        val speedStr = intent.getStringExtra("Speed")
            ?: BluetoothOutputStream.Speed.MIDDLE.name

        // A missing extra falls back to MIDDLE's name, and a name not among Speed's entries makes
        // valueOf throw IllegalArgumentException, which also yields MIDDLE.
        speed = try {
            BluetoothOutputStream.Speed.valueOf(speedStr)
        } catch (e: IllegalArgumentException) {
            BluetoothOutputStream.Speed.MIDDLE
        }
    }

    private fun initWidgets() {
        val list = ListView(this)
        list.fitsSystemWindows = true
        viewList = list
        // Reads items at click time, so it always uses the rows from the latest render.
        list.setOnItemClickListener { _, _, position, _ ->  items[position].onClick() }
        setContentView(list)
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = resources.getText(ru.drarilix.print.R.string.app_name_main).toString() + " - Bluetooth"
        // Must run before readIntent and checkPermissions, because both paths end in render, which
        // needs viewList. The first render shows defaults until the extras and devices are loaded.
        initWidgets()

        readIntent(intent)
        checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every return to the foreground, for example after the user comes back from a
        // dialog or from the settings screen.
        render()
    }

    private fun createOutputIntent(): Intent {
        val outputIntent = Intent()

        outputIntent.putExtra("CurrentDevice", addressDevice)
        outputIntent.putExtra("Speed", speed.name)
        return outputIntent
    }

    override fun finish() {
        // The result must be set before super.finish for the caller to receive it.
        setResult(RESULT_OK, createOutputIntent())
        super.finish()
    }
}
