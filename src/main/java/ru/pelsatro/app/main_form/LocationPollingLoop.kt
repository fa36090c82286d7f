/*
 * Polls the GPS check every ten seconds and copies its freshness and permission flags into two
 * Compose state holders that the UI reads; a failed check leaves the previous values in place.
 */
package ru.pelsatro.app.main_form

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import ru.drarilix.multiversion.gps.InfoGpsActivity

internal class LocationPollingLoop(
    private val context: Context,
    private val isLocationFresh: MutableState<Boolean>,
    private val isLocationPermissionsGranted: MutableState<Boolean>
) {

    // Refreshes the GPS state every 10 seconds, forever; failures are ignored
    tailrec suspend fun run(): Unit {
        try {
            InfoGpsActivity.checkGps(context)
                .apply {
                    // The label is required because inside apply a bare isLocationFresh names the
                    // check result's own property, not this state holder.
                    this@LocationPollingLoop.isLocationFresh.value = isLocationFresh
                    isLocationPermissionsGranted.value = isPermissionsGranted
                }
        } catch (_: Exception) {
        }
        delay(10.seconds)
        // With tailrec this call becomes a loop, so the stack does not grow; delay sits outside
        // the try, so cancellation ends the loop.
        run()
    }
}
