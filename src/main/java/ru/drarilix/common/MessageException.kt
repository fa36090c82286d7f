package ru.drarilix.common

import android.content.Context

/**
 * Исключение с сообщением для пользователя
 */
open class MessageException : Exception {
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause?.message, cause)
    constructor(context: Context, messageId: Int) : super(context.getString(messageId))
}
