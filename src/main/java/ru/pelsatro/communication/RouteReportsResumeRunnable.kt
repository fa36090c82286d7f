/*
 * Resumes a suspended coroutine normally with Unit when run.
 */
package ru.pelsatro.communication

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RouteReportsResumeRunnable(
    private val continuation: Continuation<Unit>
) : Runnable {
    override fun run() {
        // A continuation may be resumed only once.
        continuation.resume(Unit)
    }
}
