/*
 * Settings screen that reads serialized settings from the launching intent and fills the FFD combo
 * and password field. On finish it serializes the edited values back into the result under the
 * same "Settings" key.
 */
package ru.drarilix.print.fr_driver

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.print.databinding.ShtrihmSettingsBinding

class ShtrihMSettingsActivity : CommonMaterialActivity() {

    private lateinit var binding: ShtrihmSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ShtrihmSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initWidgets()
    }

    private fun initWidgets() {
        val args = intent.getStringExtra("Settings")
        // A missing extra becomes an empty string, which deserialize turns into the defaults: FFD
        // 1.2 and password 30.
        val settings = ShtrihMSettings.deserialize(args ?: "")

        val ffds = arrayOf(
            VersionFfd.VERSION_1_05,
            VersionFfd.VERSION_1_1,
            VersionFfd.VERSION_1_2
        )
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, ffds)
        binding.comboFfd.setAdapter(adapter, "Версия ФФД")
        binding.comboFfd.set(settings.versionFfd)

        binding.editPassword.setText(settings.password.toString())
    }

    /**
     * Every finish, including back navigation, returns RESULT_OK with the current field values.
     */
    override fun finish() {
        val ffd = binding.comboFfd.get() as VersionFfd
        // Empty or non-numeric input, such as "12a", becomes 0 instead of failing.
        val password = binding.editPassword.text.toString().toIntOrNull() ?: 0

        val settings = ShtrihMSettings(
            ffd, password
        )

        val result = Intent()
        val settingsString = settings.serialize()
        result.putExtra("Settings", settingsString)
        // The result must be set before super.finish so that the caller receives it.
        setResult(RESULT_OK, result)
        super.finish()
    }
}
