/*
 * Runs the application update exchange: run() opens a DataExchange in string mode, blocks on
 * updateApplicationSuspend(true), and sets RESULT_OK only when no exception escapes, otherwise
 * passing the error to showError. The connection is closed and exchangeCompleted called after
 * either outcome.
 */
package ru.pelsatro.communication

import android.app.Activity
import kotlinx.coroutines.runBlocking
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Asks the server for a newer application and starts its installation.
 */
class UpdateAppThread(drarilixContext: DrariLixContext, activity: IDataExchangeActivity) :
    ExchangeThreadBase(drarilixContext, activity) {

    override fun run() {
        // Set before connecting, so any step that throws leaves RESULT_CANCELED.
        activity.setResult(Activity.RESULT_CANCELED)
        val de = DataExchange(drarilixContext, activity)
        this.de = de
        runCatching {
            de.startConnect(600, Communication.DataExchangeModeEnum.StringData)
            runBlocking { de.updateApplicationSuspend(true) }
        }.onSuccess { activity.setResult(Activity.RESULT_OK) }
            .onFailure { showError(it) }
        de.disconnect()
        activity.exchangeCompleted()
    }
}
