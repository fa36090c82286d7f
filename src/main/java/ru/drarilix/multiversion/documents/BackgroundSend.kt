package ru.drarilix.multiversion.documents

/**
 * Состояние фоновой отправки документа (колонка BackgroundSend заголовка документа).
 * None - документ не поставлен в очередь, Await - ждёт фоновой отправки,
 * NotConfirmedSend - отправлен, но сервер ещё не подтвердил приём.
 */
enum class BackgroundSend(private val value: Int) {
    None(0),
    Await(1),
    NotConfirmedSend(2);

    fun toInt(): Int = value

    companion object {
        /** Unknown values read from the database are treated as None. */
        fun fromInt(value: Int): BackgroundSend = entries.firstOrNull { it.value == value } ?: None
    }
}
