package ru.drarilix.common

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Проверка разрешений приложения
 */
object PermissionsUtils {
    /** true, если выданы все перечисленные разрешения (пустой список - true) */
    @JvmStatic
    fun checkSelfPermission(context: Context, vararg permissions: String): Boolean =
        permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
}
