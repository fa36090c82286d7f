package ru.drarilix.multiversion.preferences

import ru.drarilix.common.CommonAppPreferences
import ru.drarilix.multiversion.DrariLixEditionEnum
import ru.drarilix.multiversion.Globals

/**
 * Глобальные настройки приложения (файл настроек "Global").
 * @param autoSave изменения сохраняются сразу, без вызова [save]
 */
class AppPreferences(autoSave: Boolean) : CommonAppPreferences(Globals.context, autoSave) {

    /** Разрешения на геолокацию уже запрашивались */
    var isLocationPermissionsWasRequested: Boolean
        @JvmName("getLocationPermissionsWasRequested")
        get() = isLocationPermissionsWasRequested()
        @JvmName("putLocationPermissionsWasRequested")
        set(value) = setLocationPermissionsWasRequested(value)

    /** Некритичные разрешения уже запрашивались */
    var isNonCriticalPermissionsWasRequested: Boolean
        @JvmName("getNonCriticalPermissionsWasRequested")
        get() = isNonCriticalPermissionsWasRequested()
        @JvmName("putNonCriticalPermissionsWasRequested")
        set(value) = setNonCriticalPermissionsWasRequested(value)

    /** Редакция приложения, полученная при активации */
    val edition: DrariLixEditionEnum
        @JvmName("editionValue")
        get() = getEdition()

    /** Редакция приложения, полученная от сервера (CheckSN); пока сервер её не сообщил - демо */
    fun getEdition(): DrariLixEditionEnum {
        val name = globalPreferences.getString(KEY_EDITION, null) ?: return DrariLixEditionEnum.Demo
        return DrariLixEditionEnum.entries.firstOrNull { it.name == name } ?: DrariLixEditionEnum.Demo
    }

    /** Использовать внешний сканер штрихкодов */
    var useExternalBarcodeScanner: Boolean
        get() = globalPreferences.getBoolean("UseExternalBarcodeScanner", false)
        set(value) = put { it.putBoolean("UseExternalBarcodeScanner", value) }

    /** Символ, которым внешний сканер передаёт FNC1 */
    var externalBarcodeScannerFnc1: String
        get() = globalPreferences.getString("ExternalBarcodeScannerFnc1", "") ?: ""
        set(value) = put { it.putString("ExternalBarcodeScannerFnc1", value) }

    /** Адрес (Bluetooth) внешнего сканера штрихкодов */
    var externalBarcodeScannerDeviceAddress: String
        get() = globalPreferences.getString("ExternalBarcodeScannerDeviceAddress", "") ?: ""
        set(value) = put { it.putString("ExternalBarcodeScannerDeviceAddress", value) }

    private fun put(action: (android.content.SharedPreferences.Editor) -> Unit) {
        prepareEditor()
        action(editor!!)
        if (autoSave) editor!!.commit()
    }

    companion object {
        /** Ключ редакции: имя значения [DrariLixEditionEnum] */
        const val KEY_EDITION = "Edition"
    }
}
