package ru.drarilix.activity

import android.Manifest
import android.content.Context
import android.os.Build

/**
 * Списки разрешений, которые запрашивает приложение при запуске.
 */
object PermissionUtils {

    /** Разрешения, без которых приложение не работает (геолокация запрашивается отдельным шагом) */
    @JvmStatic
    fun getCriticalPermissions(context: Context): Array<String> =
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

    /** Разрешения, без которых недоступна часть функций (камера, Bluetooth-принтеры, уведомления) */
    @JvmStatic
    fun getNoncriticalPermissions(context: Context): Array<String> {
        val permissions = mutableListOf(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return permissions.toTypedArray()
    }
}
