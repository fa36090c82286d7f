/*
 * Shows a live status screen for location tracking and provides the shared status check. The
 * composable keeps a GpsCheck in state and re-reads it every 2 seconds in a LaunchedEffect tied to
 * the composition. It renders one yes/no line per flag, plus the last fix read straight from
 * GPSService. checkGps only reads GpsUtils and GPSService, so every caller gets the same rules,
 * including the 5-minute freshness limit.
 */
package ru.drarilix.multiversion.gps

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import ru.drarilix.common.ui.DrarilixTopBar
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

/** Shows the state of location tracking: provider, permission, service and the last fix. */
class InfoGpsActivity : DrariLixMaterialActivity() {

    /** What the main form shows on its GPS button. */
    data class GpsCheck(
        val isGpsEnabled: Boolean,
        val isPermissionsGranted: Boolean,
        val isServiceRunning: Boolean,
        val isLocationFresh: Boolean
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DrariLixTheme {
                Content()
            }
        }
    }

    @Composable
    private fun Content() {
        // neverEqualPolicy makes every assignment trigger recomposition even when the new GpsCheck
        // equals the old one. The last-fix lines below read GPSService directly, and without this
        // they would not refresh every 2 s while the flags stay the same.
        val check = remember { mutableStateOf(checkGps(this), neverEqualPolicy()) }
        // Keyed on Unit, the loop starts once and is cancelled when Content leaves the
        // composition.
        LaunchedEffect(Unit) {
            while (true) {
                // The delay comes first because the initial value was already computed in
                // remember.
                delay(2000)
                check.value = checkGps(this@InfoGpsActivity)
            }
        }
        Scaffold(topBar = { DrarilixTopBar(title = { Text(stringResource(R.string.gpsInfoTitle)) }) }) { padding ->
            Column(
                Modifier
                    .padding(padding)
                    .padding(16.dp)
                    .fillMaxWidth()
            ) {
                val c = check.value
                Line(stringResource(R.string.gpsProviderEnabled), c.isGpsEnabled)
                Line(stringResource(R.string.gpsPermissionGranted), c.isPermissionsGranted)
                Line(stringResource(R.string.gpsServiceRunning), c.isServiceRunning)
                // This value is read during composition, not from check, so it is refreshed
                // whenever the state change above recomposes this column.
                val location = GPSService.getLocationLastUsed()
                if (location == null) {
                    Text(stringResource(R.string.gpsNoSignal), Modifier.padding(vertical = 4.dp))
                } else {
                    // getTimeLastUsed is taken as epoch milliseconds and formatted in the device
                    // locale.
                    val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                        .format(Date(GPSService.getTimeLastUsed()))
                    // Locale.US forces a decimal point, and the accuracy is rounded to a whole
                    // number, e.g. "55.751244, 37.618423 ±12 м".
                    Text(
                        String.format(Locale.US, "%.6f, %.6f ±%.0f м", location.latitude, location.longitude, location.accuracy),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // A fix from a mock provider is still shown, but the mock notice is appended
                    // after its time.
                    Text(time + (if (GPSService.isMockProvider(location)) " (" + stringResource(R.string.msgMockGpsSignal) + ")" else ""))
                }
                // The settings shortcut appears only when no provider is on; a missing permission
                // gets no button here.
                if (!c.isGpsEnabled) {
                    Button(
                        onClick = { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                        modifier = Modifier.padding(top = 8.dp)
                    ) {
                        Text(stringResource(R.string.gpsOpenSettings))
                    }
                }
            }
        }
    }

    @Composable
    private fun Line(title: String, value: Boolean) {
        Text(title + ": " + stringResource(if (value) R.string.yes else R.string.no), Modifier.padding(vertical = 4.dp))
    }

    companion object {
        /** A fix older than this is no longer fresh. */
        private const val FRESH_MS = 5 * 60 * 1000L

        /** Polled by the main form every 10 s. */
        @JvmStatic
        fun checkGps(context: Context): GpsCheck {
            val time = GPSService.getTimeLastUsed()
            // A fix is fresh only when one is stored and its timestamp is less than FRESH_MS old.
            // A fix taken at 12:00:00 is fresh at 12:04:59 and no longer fresh at 12:05:00. A
            // timestamp later than now gives a negative difference and counts as fresh.
            val fresh = GPSService.getLocationLastUsed() != null && System.currentTimeMillis() - time < FRESH_MS
            // Every call queries the system services again, and nothing is cached between polls.
            return GpsCheck(
                isGpsEnabled = GpsUtils.isGpsEnabled(),
                isPermissionsGranted = GpsUtils.isGpsPermissionGranted(context),
                isServiceRunning = GpsUtils.isGPSServiceRunning(),
                isLocationFresh = fresh
            )
        }
    }
}
