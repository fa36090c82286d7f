/*
 * Connects in string mode, sends the error log and reports completion. A failure goes to showError
 * and leaves the result cancelled. The connection is closed and the exchange completed in both
 * cases.
 */
package ru.pelsatro.communication

import android.app.Activity
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

/**
 * Sends the application's error log to the server.
 */
class SendErrorLogThread(drarilixContext: DrariLixContext, activity: IDataExchangeActivity) :
    ExchangeThreadBase(drarilixContext, activity) {

    override fun run() {
        activity.setResult(Activity.RESULT_CANCELED)
        val de = DataExchange(drarilixContext, activity)
        this.de = de
        runCatching {
            de.startConnect(60, Communication.DataExchangeModeEnum.StringData)
            de.sendErrorLog()
        }.onSuccess {
            activity.setResult(Activity.RESULT_OK)
            activity.AlertMessage(Globals.context.getString(R.string.msgSendComplete))
        }.onFailure { showError(it) }
        // This runs after either outcome, because runCatching keeps any exception from skipping
        // it.
        de.disconnect()
        activity.exchangeCompleted()
    }
}
