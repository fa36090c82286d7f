package ru.drarilix.common

/**
 * Глобальный обработчик необработанных исключений: записывает ошибку в журнал и передаёт её
 * обработчику, который был установлен системой до первого обработчика приложения.
 */
class DrariLixUncaughtExceptionHandler : Thread.UncaughtExceptionHandler {

    private val previous: Thread.UncaughtExceptionHandler? = systemHandler

    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            Log.logError("Необработанное исключение в потоке ${thread.name}", e)
        } catch (ignore: Throwable) {
        }
        previous?.uncaughtException(thread, e)
    }

    companion object {
        /** Обработчик системы, запомненный до установки первого обработчика приложения */
        private val systemHandler: Thread.UncaughtExceptionHandler? =
            Thread.getDefaultUncaughtExceptionHandler().let {
                if (it is DrariLixUncaughtExceptionHandler) it.previous else it
            }
    }
}
