package ru.drarilix.common

/**
 * Рабочий поток приложения: необработанные в нём исключения пишутся в журнал, а не завершают
 * приложение.
 */
open class DrariLixThread : Thread {
    constructor() : super()
    constructor(runnable: Runnable) : super(runnable)

    init {
        uncaughtExceptionHandler = UncaughtExceptionHandler { _, e -> Log.logError(e) }
    }
}
