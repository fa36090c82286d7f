package ru.drarilix.common

/**
 * Проверки и запись ошибок; передаёт их в журнал приложения [Log].
 */
object Assert {
    @JvmStatic
    fun logError(e: Throwable?) {
        Log.logError(e)
    }

    @JvmStatic
    fun logError(message: String?) {
        Log.logError(message)
    }
}
