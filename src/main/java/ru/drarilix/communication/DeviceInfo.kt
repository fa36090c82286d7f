package ru.drarilix.communication

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * Identity of this device for the exchange server and the licence server.
 */
class DeviceInfo {

    /** IMEI where the system still gives it (before Android 10 and with the phone permission), else "". */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getImei(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return ""
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            @Suppress("DEPRECATION")
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm?.imei else tm?.deviceId) ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }

    /** "INTERNET" when the device works with an internet key, otherwise the device's own id is used. */
    fun getDeviceIdType(context: Context): String = CommunicationPreferences(context, false).getDeviceIdType()

    /** The internet key the device was last activated with ("" if none). */
    fun getInternetKeyId(context: Context): String = CommunicationPreferences(context, false).getInternetKeyId()

    /**
     * With an internet key: the device id the licence server gave at activation ("" before
     * activation). Otherwise the Android id of the device, upper case.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        if (getDeviceIdType(context) == CommunicationPreferences.DEVICE_ID_TYPE_INTERNET)
            return CommunicationPreferences(context, false).getInternetDeviceId()
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return androidId.uppercase()
    }
}
