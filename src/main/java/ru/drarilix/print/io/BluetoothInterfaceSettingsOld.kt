/*
 * Another settings screen for choosing a paired Bluetooth device and a print speed, built on a
 * view-binding layout with two spinners. The selection lives in the spinners rather than in
 * fields, and createOutputIntent reads it back when finish runs. onCreate reads the incoming
 * extras and selects the speed spinner. It then checks BLUETOOTH_CONNECT on API 31+ before filling
 * the device spinner with paired devices. The finish override returns RESULT_OK with
 * "CurrentDevice" and "Speed" on every exit path.
 */
package ru.drarilix.print.io

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ArrayAdapter

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.print.databinding.BluetoothSettingsBinding
import ru.drarilix.print.io.BluetoothOutputStream.Speed
import ru.drarilix.resources.R

class BluetoothInterfaceSettingsOld : CommonMaterialActivity() {
    private var devices: Array<BluetoothDevice> = arrayOf()
    private var addressDevice: String = ""
    private var speed: Speed = Speed.MIDDLE
    /**
     * Assigned in onCreate. It is read later by initWidgets and createOutputIntent.
     */
    private lateinit var bindingLayout: BluetoothSettingsBinding

    private fun initWidgets() {
        // search current device index
        val names = devices.map { it.name ?: "" }
        // This is -1 when the incoming address matches no paired device. Spinner positions equal
        // device indices because names keeps the order of devices, with null names shown as "".
        val currentDeviceIndex = devices.indexOfFirst { it.address == addressDevice }

        // map values to widgetDevice
        bindingLayout.widgetDevice.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            names
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
        }

        // set proper value
        bindingLayout.widgetDevice.setSelection(currentDeviceIndex)

        // select current speed in widgetSpeed
        bindingLayout.widgetSpeed.setSelection(speed.ordinal)
    }

    /**
     * Any Throwable, such as a missing permission or no Bluetooth adapter, is logged and leaves an
     * empty list; createOutputIntent then falls back to the incoming address.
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
     * A grant fills the device spinner. A denial offers the app settings page instead.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Разрешение получено, продолжаем работу
                findDevices()
                initWidgets()
            } else {
                // Разрешение не получено, показываем сообщение
                showCantWorkDialog()
            }
        }

    private fun readIntent(intent: Intent) {
        // получить значение текущего принтера
        val currentDevice = intent.getStringExtra("CurrentDevice")
        addressDevice = currentDevice ?: ""

        // получить значение текущей скорости принтера
        val speedStr = intent.getStringExtra("Speed")
            ?: Speed.MIDDLE.name

        // An absent extra or an unknown name both end as MIDDLE.
        speed = try {
            Speed.valueOf(speedStr)
        } catch (e: IllegalArgumentException) {
            Speed.MIDDLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bindingLayout = BluetoothSettingsBinding.inflate(layoutInflater)
        setContentView(bindingLayout.root)

        readIntent(intent)
        // Set before the permission check, so the speed spinner shows the incoming value even if
        // the device list never loads. This assumes the spinner's entries follow Speed.entries
        // order.
        bindingLayout.widgetSpeed.setSelection(speed.ordinal)
        checkPermissions()
    }

    /**
     * Three paths on API 31+: already granted fills the spinner, a rationale case explains first,
     * and otherwise the permission is requested directly. Below API 31 the devices load at once.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Check if the API level is 31 or higher
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // Разрешение уже получено
                findDevices()
                initWidgets()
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
            initWidgets()
        }
    }

    private fun showBluetoothRequiredDialog() {
        val alertDialog = AlertDialogBuilder(this)
        alertDialog.setMessage(R.string.bluetoothRequiredForPrinting)
        alertDialog.setCancelable(false)
        // Only launches the request; the launcher callback handles the outcome.
        alertDialog.setPositiveButton(R.string.ok) { _, _ ->
            requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
        alertDialog.setNegativeButton(R.string.cancel) { _, _ ->
            finish()
        }
        alertDialog.show()
    }

    private fun showCantWorkDialog() {
        val alertDialog = AlertDialogBuilder(this)
        alertDialog.setMessage(R.string.bluetoothRequiredForPrinting)
        alertDialog.setCancelable(false)
        // Opens this app's system details page so the permission can be granted manually, then
        // closes the screen.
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

    private fun createOutputIntent(): Intent {
        val outputIntent = Intent()

        // With no devices loaded or no spinner selection, deviceAddress stays null and the
        // incoming addressDevice is returned unchanged. For example, when permission was denied,
        // "CurrentDevice" echoes what the caller sent.
        val deviceAddress: String? = if (devices.isEmpty()) {
            null
        } else {
            val selectedPosition = bindingLayout.widgetDevice.selectedItemPosition
            if (selectedPosition == -1) {
                null
            } else {
                devices[selectedPosition].address
            }
        }

        outputIntent.putExtra("CurrentDevice", deviceAddress ?: addressDevice)

        // The spinner position indexes Speed.entries directly, so the layout's speed list must
        // have the same length and order as the enum.
        val speed = Speed.entries[bindingLayout.widgetSpeed.selectedItemPosition]
        outputIntent.putExtra("Speed", speed.name)

        return outputIntent
    }

    override fun finish() {
        // The result is set before super.finish so the caller receives it, including when a Cancel
        // button closed the screen.
        setResult(RESULT_OK, createOutputIntent())
        super.finish()
    }
}
