/*
 * Collects the location-tracking checks (provider on, permission held, service running, battery
 * optimisation) and decides whether GPSService should run right now. updateGpsRunConditions first
 * makes sure the periodic WorkerStartGPS job exists. It then starts or stops the service according
 * to GPSService.isTimeForGpsRun, so repeated calls only act when the state has to change. The
 * remaining functions build intents that route to a latitude/longitude in external navigation
 * apps. Each intent is pinned to one package, so starting it fails when that app is not installed.
 */
package ru.drarilix.multiversion.gps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import ru.drarilix.app.WorkerStartGPS
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals

object GpsUtils {
    private const val WORK_START_GPS = "WorkerStartGPS"

    /** True when a location provider (GPS or network) is switched on. */
    fun isGpsEnabled(): Boolean {
        // A null system service counts as no provider, so the check returns false instead of
        // throwing.
        val lm = Globals.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun isGPSServiceRunning(): Boolean = GPSService.isRunning

    /**
     * Either precise or approximate location permission is enough for the service to be started.
     */
    fun isGpsPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** True when the system may stop the app in the background to save battery. */
    fun isBatteryOptimizationEnabled(context: Context): Boolean {
        // Without a PowerManager this returns false, as if the app were already exempt from
        // optimisation.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return false
        return !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Schedules the periodic check that starts tracking at the start of the working day
     * ([WorkerStartGPS]), starts the service now when it is time, and stops it when it is not.
     */
    fun updateGpsRunConditions(context: Context) {
        try {
            // KEEP leaves an already scheduled job and its timing untouched, so calling this on
            // every start does not reset the period. 15 minutes is the smallest interval
            // WorkManager accepts for periodic work.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_START_GPS,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<WorkerStartGPS>(15, TimeUnit.MINUTES).build()
            )
        } catch (e: Exception) {
            // A scheduling failure is only logged so that the immediate start or stop below still
            // happens.
            Log.logError(e)
        }
        val intent = Intent(context, GPSService::class.java)
        if (GPSService.isTimeForGpsRun(Date())) {
            // The service is started only when it is not already running and a location permission
            // is held; otherwise nothing happens until the next call.
            if (!isGPSServiceRunning() && isGpsPermissionGranted(context)) {
                try {
                    // From API 26 a service started from the background must go through
                    // startForegroundService, and the service then has to call startForeground
                    // promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                } catch (e: Exception) {
                    // A refused start is logged, and the next call tries again.
                    Log.logError(e)
                }
            }
        } else if (isGPSServiceRunning()) {
            context.stopService(intent)
        }
    }

    /**
     * Locale.US keeps a decimal point in %f, because a comma separator would break the coordinate
     * pair. %f prints six decimals, e.g. q=55.751244,37.618423.
     */
    fun getGoogleMapsRouteIntent(latitude: Double, longitude: Double): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", latitude, longitude)))
            .setPackage("com.google.android.apps.maps")

    /**
     * Here the coordinates travel as double extras rather than in a URI.
     */
    fun getYandexNaviRouteIntent(latitude: Double, longitude: Double): Intent =
        Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
            .setPackage("ru.yandex.yandexnavi")
            .putExtra("lat_to", latitude)
            .putExtra("lon_to", longitude)

    /**
     * Same Locale.US formatting as above; the destination point follows the '~' in rtext.
     */
    fun getYandexMapsRouteIntent(latitude: Double, longitude: Double): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "yandexmaps://maps.yandex.ru/?rtext=~%f,%f&rtt=auto", latitude, longitude)))
            .setPackage("ru.yandex.yandexmaps")
}
