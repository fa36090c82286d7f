/*
 * Runs a quick exchange through the DataExchange returned by createDataExchange, which subclasses
 * may override. After prepareTask("Update") agrees, run() connects, runs four load and send steps
 * in order on Dispatchers.IO and then checkNewMessages. Success sets RESULT_OK and shows the
 * completion message, any exception goes to showError, and the connection is closed either way.
 */
package ru.pelsatro.communication

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

/**
 * Quick update: rests and tasks, messages and their statuses, without replacing the reference
 * tables.
 */
open class UpdateLoadThread(drarilixContext: DrariLixContext, activity: IDataExchangeActivity) :
    ExchangeThreadBase(drarilixContext, activity) {

    /** Creates the exchange object of the version (its rests are stored differently). */
    protected open fun createDataExchange(): DataExchange = DataExchange(drarilixContext, activity)

    override fun run() {
        activity.activityResult = 0
        // A refusal ends the exchange at once, without connecting and with activityResult left at
        // 0.
        if (!activity.prepareTask("Update")) {
            activity.exchangeCompleted()
            return
        }
        val de = createDataExchange()
        this.de = de
        runCatching {
            de.startConnect(600, Communication.DataExchangeModeEnum.StringData)
            runBlocking(Dispatchers.IO) {
                // getOrThrow turns a failed Result into an exception, so a failed step skips the
                // remaining ones and reaches onFailure.
                de.loadFastRests().getOrThrow()
                de.loadFastTasks().getOrThrow()
                de.sendMessageStatuses().getOrThrow()
                de.loadMessages().getOrThrow()
            }
            de.checkNewMessages()
        }.onSuccess {
            activity.activityResult = Activity.RESULT_OK
            activity.AlertMessage(Globals.context.getString(R.string.msgLoadComplete))
        }.onFailure { showError(it) }
        de.disconnect()
        activity.exchangeCompleted()
    }
}
