/*
 * Shows a list of three settings entries, each opening another activity when tapped. The activity
 * only installs the Compose content. Content builds one Intent per entry and adds the current
 * database's settings password as the "Password" extra whenever that lookup gives a value.
 * SettingsItem shows each entry as a clickable single-line row that starts its intent. Preview
 * renders Content inside DrariLixTheme for the IDE preview.
 */
package ru.drarilix.multiversion.preferences

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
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
import ru.drarilix.print.FRSettingsActivity
import ru.drarilix.print.PrinterSettingsActivity
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

/** External devices submenu: printer, cash register and barcode scanner settings. */
class ExternalDevicesSettingsActivity : DrariLixMaterialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Content() }
    }
}

@Composable
private fun Content() {
    Column(
        Modifier
            .fillMaxWidth()
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The safe calls make pass null when there is no current database or it has no Database,
        // and in that case every intent is sent without the extra. The value is read again on each
        // recomposition.
        val pass = Globals.CurrentDatabase?.Database?.let { UserSettings.getSettingsPassword(it) }
        val context = LocalContext.current

        // Each entry builds its own Intent with an explicit target class. The three blocks differ
        // only in label and target, and all use the same "Password" key.
        SettingsItem(R.string.printer, Intent().apply {
            setClass(context, PrinterSettingsActivity::class.java)
            if (pass != null) {
                putExtra("Password", pass)
            }
        })
        Divider()
        SettingsItem(R.string.cashRegister, Intent().apply {
            setClass(context, FRSettingsActivity::class.java)
            if (pass != null) {
                putExtra("Password", pass)
            }
        })
        Divider()
        SettingsItem(R.string.barcodeScanner, Intent().apply {
            setClass(context, ExternalBarcodeScannerSettingsActivity::class.java)
            if (pass != null) {
                putExtra("Password", pass)
            }
        })
        Divider()
    }
}

@Composable
private fun SettingsItem(text: Int, intent: Intent) {
    val context = LocalContext.current
    // The click lambda starts the Intent built during the last composition, so the password it
    // carries is the one read at that time.
    SingleLineListItem(modifier = Modifier.clickable { context.startActivity(intent) }) {
        Text(stringResource(id = text))
    }
}


@Preview(showBackground = true, backgroundColor = 0xFFFFFF)
@Composable
private fun Preview() {
    DrariLixTheme {
        // Content reads Globals directly, so the preview shows whatever password state that object
        // holds where the preview runs.
        Content()
    }
}
