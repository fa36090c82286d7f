/*
 * Loads the document by id and serializes it after a request line of "Improve" plus the type's
 * export prefix. It sends the request, checks the answer, and appends each reply line to the
 * screen until the data ends or an empty line arrives. A failure in any of these steps goes to
 * showError and leaves the result cancelled. The connection is closed and the exchange completed
 * afterwards.
 */
package ru.pelsatro.communication

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.drarilix.common.MessageException
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

/**
 * Sends a saved document to the server for checking ("Improve" + its export prefix); the server's
 * remarks, one per line up to an empty line, are shown.
 */
class ImproveDocThread(
    drarilixContext: DrariLixContext,
    activity: IDataExchangeActivity,
    private val docId: Int,
    private val docInfo: DocInfo?
) : ExchangeThreadBase(drarilixContext, activity) {

    override fun run() {
        activity.setResult(Activity.RESULT_CANCELED)
        val de = DataExchange(drarilixContext, activity)
        this.de = de
        runCatching {
            // A null docInfo is reported as a MessageException, so showError shows only its text.
            val info = docInfo ?: throw MessageException(Globals.context, R.string.msgImproveDocumentNotFound)
            val doc = info.load(drarilixContext, docId)
            val request = "Improve" + info.exportPrefix + "\r\n" + doc.Serialize()
            de.startConnect(60, Communication.DataExchangeModeEnum.StringData)
            // getOrThrow turns a failed answer into an exception, which runCatching catches.
            runBlocking(Dispatchers.IO) { de.sendRequestCheckAnswerResult(request, false).getOrThrow() }
            val comm = de.comm!!
            while (comm.DataPresent()) {
                val line = comm.ReceiveString() ?: break
                if (line.isEmpty()) break
                // A vertical tab inside a remark becomes a line break, so one server line can show
                // as several lines.
                activity.AppendText(line.replace('\u000b', '\n') + "\n")
            }
        }.onSuccess { activity.setResult(Activity.RESULT_OK) }
            .onFailure { showError(it) }
        de.disconnect()
        activity.exchangeCompleted()
    }
}
