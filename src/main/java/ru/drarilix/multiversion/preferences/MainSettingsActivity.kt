/*
 * Shows the top-level settings hub as a vertically scrollable column of five clickable rows:
 * databases, external devices, licensing, connectAccSystem and appearance. Each row starts an
 * explicit Intent to its own activity. Only the licensing intent carries the current database's
 * settings password as the "Password" extra, and the other four intents carry no extras.
 * ExternalDevicesSettingsActivity looks up the password itself and passes it on to its
 * sub-screens. SettingsItem and Preview work as in that activity, but here the rows can scroll.
 */
package ru.drarilix.multiversion.preferences

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import ru.drarilix.common.ui.SingleLineListItem
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

class MainSettingsActivity : DrariLixMaterialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the settings hub, Content() below.
        setContent { Content() }
    }
}

@Composable
private fun Content() {
    // verticalScroll with rememberScrollState keeps the scroll offset across recompositions.
    // Without it, any rows below the bottom of a short screen could not be reached.
    Column(
        Modifier
            .fillMaxWidth()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val context = LocalContext.current
        // The intents are plain objects rebuilt on every composition. Each one is captured by its
        // row's click lambda when it is built.
        val databaseSettings = Intent()
        databaseSettings.setClass(context, DatabasesSettingsActivity::class.java)

        // Password of the current database, passed on to the licensing screen
        val password = Globals.CurrentDatabase?.Database?.let {
            UserSettings.getSettingsPassword(it)
        }

        // The call order here sets the on-screen order of the rows. A Divider follows every row,
        // including the last one.
        SettingsItem(R.string.databases, databaseSettings)
        Divider()
        // No password extra is added here, because the external devices screen reads the password
        // again itself.
        val deviceSettings = Intent()
        deviceSettings.setClass(context, ExternalDevicesSettingsActivity::class.java)
        SettingsItem(R.string.externalDevices, deviceSettings)
        Divider()
        val licenseSettings = Intent()
        licenseSettings.setClass(context, DeviceIdActivity::class.java)
        // When no password was found, DeviceIdActivity receives an intent with no "Password" extra
        // at all rather than an empty value.
        if (password != null) {
            licenseSettings.putExtra("Password", password)
        }
        SettingsItem(R.string.licensing, licenseSettings)
        Divider()
        // Like the databases and appearance entries, this intent has only its target class set.
        val accSystemSettings = Intent()
        accSystemSettings.setClass(context, ConnectAccSystemActivity::class.java)
        SettingsItem(R.string.connectAccSystem, accSystemSettings)
        Divider()
        val appearanceSettings = Intent()
        appearanceSettings.setClass(context, ColorsActivity::class.java)
        SettingsItem(R.string.appearance, appearanceSettings)
        Divider()
    }
}

@Composable
private fun SettingsItem(@StringRes text: Int, intent: Intent) {
    val context = LocalContext.current
    // The click starts the Intent exactly as it was passed in, so any extras must already be on it
    // before SettingsItem is called.
    SingleLineListItem(Modifier.clickable { context.startActivity(intent) }) {
        Text(stringResource(id = text))
    }
}

@Preview
@Composable
private fun Preview() {
    // DrariLixTheme wraps Content so the preview uses the app's theme.
    DrariLixTheme {
        Content()
    }
}
