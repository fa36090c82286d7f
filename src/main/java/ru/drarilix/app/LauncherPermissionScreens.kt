package ru.drarilix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import android.Manifest
import ru.drarilix.resources.R

/** Заголовок и пояснение экрана запроса разрешений, под ними - кнопки */
@Composable
private fun PermissionScreen(title: String, text: String, buttons: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(text = title, style = MaterialTheme.typography.headlineSmall)
        Text(text = text, style = MaterialTheme.typography.bodyLarge)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End),
        ) {
            buttons()
        }
    }
}

/**
 * В критичных разрешениях отказано: работа невозможна. Можно открыть настройки приложения, чтобы
 * выдать их (проверка повторится при возврате), или закрыть приложение ([onClose]).
 */
@Composable
fun ContentOtherPermissionsRequired(permissions: Array<String>, onClose: () -> Unit) {
    val context = LocalContext.current
    PermissionScreen(
        title = stringResource(R.string.permissionsRequiredTitle),
        text = stringResource(R.string.permissionsRequiredText),
    ) {
        OutlinedButton(onClick = onClose) {
            Text(stringResource(R.string.permissionsClose))
        }
        Button(onClick = {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }) {
            Text(stringResource(R.string.permissionsOpenSettings))
        }
    }
}

/**
 * Пояснение и запрос разрешений на геолокацию. [onRequested] вызывается, когда система вернула
 * ответ на запрос, после чего экран запуска пересоздаётся.
 */
@Composable
fun ContentLocationRequired(onRequested: () -> Unit) {
    val activity = LocalContext.current as? Activity
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        onRequested()
        // The launcher re-reads its saved flags and permissions and goes on to the next step
        activity?.recreate()
    }
    PermissionScreen(
        title = stringResource(R.string.permissionsLocationTitle),
        text = stringResource(R.string.permissionsLocationText),
    ) {
        Button(onClick = {
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ),
            )
        }) {
            Text(stringResource(R.string.permissionsContinue))
        }
    }
}

/**
 * Пояснение и запрос некритичных разрешений. [onRequested] вызывается, когда система вернула ответ
 * на запрос, после чего экран запуска пересоздаётся; этот экран больше не показывается.
 */
@Composable
fun ContentNonCritical(permissions: Array<String>, onRequested: () -> Unit) {
    val activity = LocalContext.current as? Activity
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        onRequested()
        // The launcher re-reads its saved flags and permissions and goes on to the next step
        activity?.recreate()
    }
    PermissionScreen(
        title = stringResource(R.string.permissionsNonCriticalTitle),
        text = stringResource(R.string.permissionsNonCriticalText),
    ) {
        Button(onClick = { launcher.launch(permissions) }) {
            Text(stringResource(R.string.permissionsContinue))
        }
    }
}
