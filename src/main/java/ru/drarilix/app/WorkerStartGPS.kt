package ru.drarilix.app

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Date
import ru.drarilix.common.Log
import ru.drarilix.multiversion.gps.GPSService
import ru.drarilix.multiversion.gps.GpsUtils

/**
 * Scheduled check that starts GPSService when location is on, permission is granted, the service
 * is not yet running and GPSService.isTimeForGpsRun allows it.
 */
class WorkerStartGPS(
    val context: Context,

    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // Не включен определитель местоположения
        if (!GpsUtils.isGpsEnabled()) {
            // Every exit reports success, so WorkManager never retries this run; the next attempt
            // waits for the next scheduled execution.
            return Result.success()
        }

        // Время еще не пришло для запуска
        if (!GPSService.isTimeForGpsRun(Date())) {
            return Result.success()
        }

        // Служба уже запущена
        if (GpsUtils.isGPSServiceRunning()) {
            return Result.success()
        }

        // Надо запустить службу

        startGPS(context)

        return Result.success()
    }

    companion object {
        /**
         * Without location permission nothing is started and no error is logged; the worker still
         * reports success.
         */
        private fun startGPS(context: Context) {
            // Проверю, что у нас есть разрешение на GPS
            if (!GpsUtils.isGpsPermissionGranted(context)) {
                // Не ругаюсь, а просто ничего не делаю
                return
            }
            // Есть разрешение

            val gps = Intent(context, GPSService::class.java)
            Log.logSystemEvent("Запуск службы GPS по времени начала рабочего дня")

            // Начиная с Android 8.0 следует использовать специальный режим startForeground
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 a background start must go through startForegroundService, and
                // the service then has to call startForeground shortly after starting or the
                // system stops it.
                context.startForegroundService(gps)
            } else {
                context.startService(gps)
            }
        }
    }
}
