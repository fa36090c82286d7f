package ru.drarilix.multiversion

/**
 * Получатель ошибки асинхронной операции
 */
fun interface ExceptionListener {
    fun accept(e: Throwable?)
}
