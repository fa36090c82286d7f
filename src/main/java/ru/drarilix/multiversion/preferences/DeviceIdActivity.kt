/*
 * Shows the device identifier and the edition, and switches how the device is identified: by its
 * own id or by an internet key. reload reads the stored preferences into one State value. Because
 * that value is Compose state, each assignment redraws Content. reload runs on every resume and
 * after each type switch or reset, so the screen always reflects what is stored. The activate
 * button does not activate anything itself: it starts a data exchange activity, and its result
 * appears after returning through the resume reload.
 */
package ru.drarilix.multiversion.preferences

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.drarilix.common.PasswordUtils
import ru.drarilix.common.ui.DrarilixTopBar
import ru.drarilix.communication.CommunicationPreferences
import ru.drarilix.communication.DeviceInfo
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

/**
 * Licensing: shows the device id the exchange server knows this device by and the edition the
 * server last reported (CheckSN), and chooses how the device is identified: by its own id or by an
 * internet key. An internet key is activated by the exchange session itself
 * (ServerConnection.runSession -> activateDevice), so "Activate" starts a data update; resetting
 * forgets the key and the activated id, so the next session activates again.
 */
class DeviceIdActivity : DrariLixMaterialActivity() {

    /**
     * A snapshot of what the screen shows. The empty initial values are replaced by the first
     * reload in onResume.
     */
    private data class State(
        val deviceIdType: String,
        val deviceId: String,
        val keyId: String,
        val edition: String
    )

    private val state = mutableStateOf(State("", "", "", ""))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * The password is checked only on first creation and only when a non-blank one is passed.
         * A failed check finishes the activity. The content is set at once, without waiting for
         * the check.
         */
        val password = intent.getStringExtra("Password")
        if (savedInstanceState == null && !password.isNullOrBlank()) {
            lifecycleScope.launch {
                if (!PasswordUtils.checkPassword(this@DeviceIdActivity, password)) finish()
            }
        }
        setContent {
            DrariLixTheme {
                Content()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        val prefs = CommunicationPreferences(this, false)
        val type = prefs.getDeviceIdType()
        // With internet identification, the shown id is the key id, "_" and the activated id, so
        // key K1 and id abc give K1_abc. Before activation the id is empty, and Content shows the
        // not-activated text.
        val deviceId = if (type == CommunicationPreferences.DEVICE_ID_TYPE_INTERNET) {
            prefs.getInternetDeviceId().let { if (it.isEmpty()) "" else prefs.getInternetKeyId() + "_" + it }
        } else {
            DeviceInfo().getDeviceId(this)
        }
        // Only the name of the stored edition is shown.
        val edition = AppPreferences(false).getEdition()
        state.value = State(type, deviceId, prefs.getInternetKeyId(), edition.name)
    }

    private fun setDeviceIdType(type: String) {
        val prefs = CommunicationPreferences(this, true)
        // commit() writes synchronously, so the reload right after it reads the new type.
        prefs.globalPreferences.edit().putString(CommunicationPreferences.KEY_DEVICE_ID_TYPE, type).commit()
        reload()
    }

    private fun resetActivation() {
        val prefs = CommunicationPreferences(this, true)
        // Clearing both values empties the shown id, and after reload the device shows as not
        // activated.
        prefs.setInternetKeyId("")
        prefs.setInternetDeviceId("")
        reload()
    }

    /** Runs an exchange session (a data update) of the current database's version. */
    private fun activate() {
        // Nothing starts without a current database, and the button is disabled in that case too.
        val db = Globals.CurrentDatabase ?: return
        // Version "5.5" picks one package's exchange activity, and any other version picks the
        // other.
        val pkg = if (db.version == "5.5") "ru.belrorex" else "ru.pelsatro"
        val intent = Intent()
        intent.setClassName(this, "$pkg.communication.DataExchangeActivity")
        intent.action = "Update"
        startActivity(intent)
    }

    @Composable
    private fun Content() {
        // Whether the reset confirmation is shown. The value is remembered across recompositions.
        val showResetDlg = remember { mutableStateOf(false) }
        val s = state.value
        Scaffold(
            topBar = { DrarilixTopBar(title = { Text(stringResource(R.string.licensing)) }) }
        ) { padding ->
            Column(
                Modifier
                    .padding(padding)
                    .padding(16.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text(stringResource(R.string.deviceIdTitle), style = MaterialTheme.typography.bodySmall)
                SelectionContainer {
                    Text(s.deviceId.ifEmpty { stringResource(R.string.deviceNotActivated) }, style = MaterialTheme.typography.titleLarge)
                }
                Text(stringResource(R.string.editionTitle), style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp))
                Text(s.edition, style = MaterialTheme.typography.titleMedium)
                Divider(Modifier.padding(vertical = 8.dp))
                Text(stringResource(R.string.activationType), style = MaterialTheme.typography.bodySmall)
                TypeRow(stringResource(R.string.deviceActivation),
                    s.deviceIdType != CommunicationPreferences.DEVICE_ID_TYPE_INTERNET) {
                    setDeviceIdType(CommunicationPreferences.DEVICE_ID_TYPE_DEVICE)
                }
                TypeRow(stringResource(R.string.internetActivation),
                    s.deviceIdType == CommunicationPreferences.DEVICE_ID_TYPE_INTERNET) {
                    setDeviceIdType(CommunicationPreferences.DEVICE_ID_TYPE_INTERNET)
                }
                // The key line, the activate button and the reset button appear only for internet
                // identification.
                if (s.deviceIdType == CommunicationPreferences.DEVICE_ID_TYPE_INTERNET) {
                    if (s.keyId.isNotEmpty()) {
                        Text(stringResource(R.string.internetKeyTitle) + " " + s.keyId,
                            modifier = Modifier.padding(vertical = 8.dp))
                    }
                    Row {
                        Button(onClick = { activate() }, enabled = Globals.CurrentDatabase != null) {
                            Text(stringResource(R.string.activate))
                        }
                        TextButton(onClick = { showResetDlg.value = true }) {
                            Text(stringResource(R.string.resetActivation))
                        }
                    }
                }
            }
        }
        // Activation is reset only on confirm. Cancel or dismissing just hides the dialog.
        if (showResetDlg.value) {
            AlertDialog(
                onDismissRequest = { showResetDlg.value = false },
                text = { Text(stringResource(R.string.msgResetActivationAck)) },
                confirmButton = {
                    TextButton(onClick = {
                        showResetDlg.value = false
                        resetActivation()
                    }) { Text(stringResource(R.string.ok)) }
                },
                dismissButton = {
                    TextButton(onClick = { showResetDlg.value = false }) { Text(stringResource(R.string.cancel)) }
                }
            )
        }
    }

    @Composable
    private fun TypeRow(text: String, selected: Boolean, onClick: () -> Unit) {
        // Both the whole row and the radio button call onClick, so tapping the label also selects
        // the option.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = selected, onClick = onClick)
            Text(text)
        }
    }
}
