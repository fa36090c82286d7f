/*
 * Bridges an exception callback to a suspended coroutine, so the waiting code throws the reported
 * error.
 */
package ru.pelsatro.communication

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import ru.drarilix.multiversion.ExceptionListener

/** Возобновляет [continuation] с ошибкой. */
internal class RouteReportsErrorListener(
    private val continuation: Continuation<Unit>
) : ExceptionListener {
    override fun accept(e: Throwable?) {
        // A null error throws NullPointerException here instead of resuming.
        continuation.resumeWithException(e!!)
    }
}
