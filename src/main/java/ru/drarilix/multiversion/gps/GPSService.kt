package ru.drarilix.multiversion.gps

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.util.Date
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.resources.R

/**
 * Foreground service that tracks the agent's location during working hours. Every fix is kept as
 * the last known location and written to the "gps" database (table Points), which the exchange
 * sends to the server as the agent's track. The service stops itself outside working hours.
 */
class GPSService : Service(), LocationListener {

    private var locationManager: LocationManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        if (!isTimeForGpsRun(Date()) || !GpsUtils.isGpsPermissionGranted(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (locationManager == null) {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager = lm
            try {
                for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    if (lm.allProviders.contains(provider)) {
                        lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
                    }
                }
            } catch (e: SecurityException) {
                Log.logError(e)
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun startInForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.gpsChannelName), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.osm_logo)
            .setContentTitle(getString(R.string.gpsServiceRunning))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onLocationChanged(location: Location) {
        setLocation(location)
        savePoint(this, location)
        if (!isTimeForGpsRun(Date())) {
            Log.logSystemEvent("Остановка службы GPS: окончание рабочего дня")
            stopSelf()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        locationManager = null
        isRunning = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "gps"
        private const val NOTIFICATION_ID = 1001
        private const val MIN_TIME_MS = 60_000L
        private const val MIN_DISTANCE_M = 10f

        @Volatile
        private var locationLastUsed: Location? = null

        @Volatile
        private var timeLastUsed: Long = 0

        @Volatile
        internal var isRunning = false

        /** The last location received, or null before the first fix. */
        @JvmStatic
        fun getLocationLastUsed(): Location? = locationLastUsed

        /** When the last location was received (ms since the epoch), 0 before the first fix. */
        @JvmStatic
        fun getTimeLastUsed(): Long = timeLastUsed

        @JvmStatic
        fun setLocation(location: Location) {
            locationLastUsed = location
            timeLastUsed = System.currentTimeMillis()
        }

        /** True when the location comes from a mock provider (a fake-GPS app). */
        @JvmStatic
        fun isMockProvider(location: Location): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock
            else @Suppress("DEPRECATION") location.isFromMockProvider

        /** Tracking runs only with a current database and within its working hours. */
        @JvmStatic
        fun isTimeForGpsRun(date: Date): Boolean {
            val db = Globals.CurrentDatabase?.Database ?: return false
            return WorkTimeUtils.isWorkTime(db, date)
        }

        private fun savePoint(context: Context, location: Location) {
            try {
                val db = context.openOrCreateDatabase("gps", Context.MODE_PRIVATE, null)
                try {
                    createPoints(db)
                    db.execSQL(
                        "INSERT INTO Points(Time, Latitude, Longitude, Accuracy, Speed, Provider, Activity, Traffic) VALUES (?,?,?,?,?,?,?,?)",
                        arrayOf<Any?>(
                            location.time, location.latitude, location.longitude, location.accuracy.toDouble(),
                            location.speed.toDouble(), location.provider, 4, 0
                        )
                    )
                } finally {
                    db.close()
                }
            } catch (e: Exception) {
                Log.logError(e)
            }
        }

        /** Creates the track table of the "gps" database if it does not exist yet. */
        @JvmStatic
        fun createPoints(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS Points(Time int, Latitude float, Longitude float, Accuracy float, " +
                        "Speed float, Provider text, Activity int, Traffic int)"
            )
        }
    }
}
