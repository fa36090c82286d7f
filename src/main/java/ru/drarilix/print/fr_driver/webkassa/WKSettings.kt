package ru.drarilix.print.fr_driver.webkassa

import com.google.gson.Gson

/**
 * Webkassa settings: the service address, the cashier's login, the cashbox and the taxpayer details read from the
 * service (by setupFr). Stored as JSON in the print preferences.
 */
data class WKSettings(
    val username: String = "",
    val password: String = "",
    val cashbox: String = "",
    val useApiService: Boolean = false,
    val taxPayerName: String = "",
    val taxPayerIN: String = "",
    val taxPayerVat: Boolean = false,
    val taxPayerVatSeria: String = "",
    val taxPayerVatNumber: String = "",
    /** The address (host[:port]) of the Webkassa service the requests go to over HTTPS. */
    val address: String = ""
) {
    companion object {
        @JvmStatic
        fun toJson(settings: WKSettings): String = Gson().toJson(settings)

        /** Blank or broken JSON gives the default (empty) settings. */
        @JvmStatic
        fun fromJson(json: String?): WKSettings {
            if (json.isNullOrBlank()) return WKSettings()
            return try {
                Gson().fromJson(json, WKSettings::class.java) ?: WKSettings()
            } catch (e: Exception) {
                WKSettings()
            }
        }
    }
}
