/*
 * Runs one route request: it connects, then calls loadRoute with the position and both client ids.
 * When the callback delivers the path, the screen result becomes RESULT_OK with that path. Null
 * client ids are sent as empty strings. The connection is closed and the exchange completed in
 * finally, whatever the outcome.
 */
package ru.pelsatro.communication

import android.app.Activity
import android.content.Intent
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.StringListener
import ru.drarilix.multiversion.ExceptionListener
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Asks the server for the route between two clients, from the current position; the route lines
 * go back to the caller in the "Path" extra.
 */
class GetRouteThread(
    drarilixContext: DrariLixContext,
    private val dxa: DataExchangeActivity,
    private val latitude: Double,
    private val longitude: Double,
    private val fromClientId: String?,
    private val toClientId: String?
) : ExchangeThreadBase(drarilixContext, dxa) {

    override fun run() {
        // Starts as cancelled, so a failure, or a route that never arrives, leaves that result.
        dxa.setResult(Activity.RESULT_CANCELED)
        val de = DataExchange(drarilixContext, dxa)
        this.de = de
        try {
            de.startConnect(60, Communication.DataExchangeModeEnum.StringData)
            de.loadRoute(latitude, longitude, fromClientId ?: "", toClientId ?: "", StringListener { path ->
                dxa.setResult(Activity.RESULT_OK, Intent().putExtra("Path", path))
                // With auto-close on, the screen finishes as soon as the route is delivered.
                if (autoClose)
                    dxa.forceFinish()
            }, ExceptionListener { e -> showError(e ?: NullPointerException()) })
        } catch (e: Exception) {
            showError(e)
        } finally {
            de.disconnect()
            activity.exchangeCompleted()
        }
    }
}
