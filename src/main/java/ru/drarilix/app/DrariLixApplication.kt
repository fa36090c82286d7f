package ru.drarilix.app

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ru.drarilix.common.DrariLixUncaughtExceptionHandler
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.updateDatabases
import ru.drarilix.multiversion.database.updatePrinterDrivers

/**
 * Класс приложения: задаёт глобальный контекст, обновляет структуру баз и настройки драйверов
 * печати, планирует периодический запуск службы GPS ([WorkerStartGPS]).
 */
open class DrariLixApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Globals.context = applicationContext
        Thread.setDefaultUncaughtExceptionHandler(DrariLixUncaughtExceptionHandler())

        updateDatabases(this)
        updatePrinterDrivers(this)

        scheduleStartGps()
    }

    /** Периодическая проверка (раз в 15 минут - минимум WorkManager), не пора ли запустить GPS */
    private fun scheduleStartGps() {
        try {
            val request = PeriodicWorkRequestBuilder<WorkerStartGPS>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                WORK_START_GPS,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        } catch (e: Exception) {
            Log.logError(e)
        }
    }

    companion object {
        /** Имя периодической задачи запуска GPS */
        const val WORK_START_GPS = "WorkerStartGPS"
    }
}
