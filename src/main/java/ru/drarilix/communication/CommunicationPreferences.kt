package ru.drarilix.communication

import android.content.Context
import ru.drarilix.common.CommonAppPreferences
import ru.drarilix.multiversion.DrariLixEditionEnum

/**
 * Settings of the exchange session, kept in the shared "Global" preferences: the licence edition
 * last reported by the server, the internet key and the device id it was activated with, and per
 * server host the last session id and the journal of an unfinished session.
 */
class CommunicationPreferences(context: Context, autoSave: Boolean) : CommonAppPreferences(context, autoSave) {

    private fun putString(key: String, value: String) {
        prepareEditor()
        editor!!.putString(key, value)
        if (autoSave)
            editor!!.commit()
    }

    /** Edition from the server's CheckSN answer; AppPreferences reads the same "Edition" key. */
    fun setEdition(edition: DrariLixEditionEnum) = putString(KEY_EDITION, edition.name)

    fun getDeviceIdType(): String = globalPreferences.getString(KEY_DEVICE_ID_TYPE, DEVICE_ID_TYPE_DEVICE) ?: DEVICE_ID_TYPE_DEVICE

    fun getInternetKeyId(): String = globalPreferences.getString(KEY_INTERNET_KEY_ID, "") ?: ""

    fun setInternetKeyId(keyId: String) = putString(KEY_INTERNET_KEY_ID, keyId)

    fun getInternetDeviceId(): String = globalPreferences.getString(KEY_INTERNET_DEVICE_ID, "") ?: ""

    fun setInternetDeviceId(deviceId: String) = putString(KEY_INTERNET_DEVICE_ID, deviceId)

    fun getLastSessionId(hostId: String): String = globalPreferences.getString(KEY_LAST_SESSION_ID + hostId, "") ?: ""

    fun setLastSessionId(hostId: String, journal: String) = putString(KEY_LAST_SESSION_ID + hostId, journal)

    fun getJournal(hostCode: String): String = globalPreferences.getString(KEY_JOURNAL + hostCode, "") ?: ""

    fun setJournal(hostCode: String, journal: String) = putString(KEY_JOURNAL + hostCode, journal)

    companion object {
        const val KEY_EDITION = "Edition"
        const val KEY_DEVICE_ID_TYPE = "DeviceIdType"
        const val KEY_INTERNET_KEY_ID = "InternetKeyId"
        const val KEY_INTERNET_DEVICE_ID = "InternetDeviceId"
        const val KEY_LAST_SESSION_ID = "LastSessionId_"
        const val KEY_JOURNAL = "SessionJournal_"

        /** The device is identified by its own Android id. */
        const val DEVICE_ID_TYPE_DEVICE = "DEVICE"

        /** The device is identified by an internet key activated on the licence server. */
        const val DEVICE_ID_TYPE_INTERNET = "INTERNET"
    }
}
