package ru.drarilix.multiversion

/**
 * Получатель строкового результата асинхронной операции
 */
fun interface StringListener {
    fun accept(value: String)
}
