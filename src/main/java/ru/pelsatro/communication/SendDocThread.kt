package ru.pelsatro.communication

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.resources.R

/**
 * Sends documents: one (docId and its class), all unsent (docId -1, no class) or, before an
 * update, the unsent ones too (-2). Message statuses and messages go with them; photos after.
 */
open class SendDocThread(
    drarilixContext: DrariLixContext,
    activity: IDataExchangeActivity,
    private val docId: Int,
    private val docClass: Class<*>?
) : ExchangeThreadBase(drarilixContext, activity) {

    constructor(drarilixContext: DrariLixContext, activity: IDataExchangeActivity) : this(drarilixContext, activity, -1, null)

    private var showCompleteMessage = true

    /** false when the send runs inside another exchange (before a load). */
    fun setShowCompleteMessage(show: Boolean) {
        showCompleteMessage = show
    }

    /** Creates the exchange object of the version. */
    open fun prepare() {
        de = DataExchange(drarilixContext, activity)
    }

    /** Sends the photos that are not sent yet (own connection in file mode). */
    open fun sendPhotos(): Result<Unit> = runCatching {
        SendPhotoThread.sendPhotos(drarilixContext, de!!, activity)
    }

    override fun run() {
        activity.setResult(Activity.RESULT_CANCELED)
        prepare()
        val de = de!!
        @Suppress("UNCHECKED_CAST")
        val result = runCatching {
            de.startConnect(60, Communication.DataExchangeModeEnum.StringData)
            runBlocking(Dispatchers.IO) {
                de.sendDocs(docId, docClass as Class<DrariLixDocument>?).getOrThrow()
                de.sendMessageStatuses().getOrThrow()
                de.loadMessages().getOrThrow()
            }
            de.disconnect()
            sendPhotos().getOrThrow()
        }
        de.disconnect()
        result.onSuccess {
            activity.setResult(Activity.RESULT_OK)
            if (showCompleteMessage)
                activity.AlertMessage(Globals.context.getString(R.string.msgSendComplete))
        }.onFailure { showError(it) }
        if (showCompleteMessage)
            activity.exchangeCompleted()
    }
}
