package ru.drarilix.multiversion.preferences

import android.os.Bundle
import android.preference.PreferenceActivity
import ru.drarilix.common.PasswordUtils

/**
 * Base of the preference screens. When the intent carries the settings password in the
 * "Password" extra, the screen asks for it first and closes on a wrong entry or cancel.
 */
@Suppress("DEPRECATION")
open class DrariLixPreferenceActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PasswordUtils.askSettingsPassword(this, savedInstanceState)
    }
}
