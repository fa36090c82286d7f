/*
 * Uploads unsent photos and then runs a message and status exchange on its own thread, reporting
 * the outcome to the owning activity. run first calls sendPhotos in file mode, reconnects in
 * string mode, then chains the remaining exchange steps inside a blocking IO coroutine. The field
 * de is shared by run, StopExchange and finalTask, so stopping or disconnecting only affects an
 * exchange that run has already created. Errors from either phase go through onError, which shows
 * an alert and then calls finalTask.
 */
package ru.belrorex.communication

import android.app.Activity

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.DrariLixThread
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.ExceptionListener
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.DataExchangeThread
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R
import ru.belrorex.database.DbModel
import ru.belrorex.documents.DocInfoFactory

internal class SendPhotoThread(
    private val drarilixContext: DrariLixContext,
    private val activity: DataExchangeActivity
) : DrariLixThread(), DataExchangeThread {
    /**
     * Null until run creates it, so a StopExchange call that comes earlier does nothing.
     */
    private var de: DataExchange? = null

    override fun getThread(): Thread {
        return this
    }

    override fun setAutoClose(autoClose: Boolean) {

    }

    override fun StopExchange() {
        de?.stop()
    }

    /**
     * Picks the alert text by exception type: a MessageException shows only its message, an
     * IOException adds the generic exchange-error string, and anything else is logged and shown
     * through toString.
     */
    private val onError: ExceptionListener = ExceptionListener { e: Throwable? ->
        when (e) {
            is MessageException -> {
                activity.AlertError(e.message)
            }

            is IOException -> {
                activity.AlertError(
                    Globals.context.getString(R.string.deError),
                    e.message
                )
            }

            else -> {
                Log.logError(e)
                activity.AlertError(e.toString())
            }
        }
        finalTask()
    }

    /**
     * Runs on both the success and the error path; it disconnects the exchange if one was created
     * and then shows the completion message.
     */
    private fun finalTask() {
        if (de != null) {
            de!!.disconnect()
        }
        activity.AlertMessage(Globals.context.getString(R.string.msgSendComplete))
    }

    override fun run() {
        super.run()

        // Set first so that the activity gets RESULT_OK only when the whole chain below succeeds.
        activity.setResult(Activity.RESULT_CANCELED)

        try {
            de = DataExchange(drarilixContext, activity)
            sendPhotos(drarilixContext, de!!, activity)
            de!!.disconnect()
            // Photos go in file mode, so the connection is dropped and reopened in string mode for
            // the later steps, with the same 60 that sendPhotos passes for its file connection.
            de!!.startConnect(60, Communication.DataExchangeModeEnum.StringData)
        } catch (e: Exception) {
            // Returning here keeps the chain below from running after the photo phase or the
            // string-mode reconnect has thrown.
            onError.accept(e)
            return
        }

        runBlocking(Dispatchers.IO) {
            // Each step runs only if the previous one succeeded; the first failure is passed on
            de!!.sendMessageStatuses()
                .fold({ de!!.loadMessages() }, { Result.failure<Unit>(it) })
                .mapCatching {
                    // mapCatching turns an exception thrown here into a failure, so it reaches
                    // onFailure instead of escaping run.
                    de!!.sendAgentTrack(false)
                }
                .fold({ de!!.sendErrorLogResult() }, { Result.failure<Unit>(it) })
                .onSuccess {
                    activity.setResult(Activity.RESULT_OK)
                    finalTask()
                }
                .onFailure {
                    onError.accept(it)
                }
        }
    }

    companion object {
        /**
         * Sends each group of unsent photo paths under a key chosen from its object type and marks
         * the delivered rows as sent. It returns nothing, so callers learn of a failure only
         * through an exception.
         */
        fun sendPhotos(
            drarilixContext: DrariLixContext,
            de: ru.pelsatro.communication.DataExchange,
            activity: IDataExchangeActivity
        ) {
            val photoLogicDocs = DocInfoFactory().getAll(drarilixContext.dbParams)
            val photoDir = drarilixContext.dbParams.getPhotoDirUri(drarilixContext.context)
            de.startConnect(60, Communication.DataExchangeModeEnum.File)

            drarilixContext.db.rawQuery(
                """
                SELECT ObjectType, Path
                FROM Photos
                WHERE Sent=0
                ORDER BY ObjectType
            """, emptyArray<String>()
            ).use { photos ->
                val photosMap = DbModel.readCursor(photos) { Pair(photos.getInt(0), photos.getString(1)) }
                    .groupByTo(LinkedHashMap()) { it.first }
                // Rows are grouped by ObjectType into a LinkedHashMap, so the groups keep the
                // query's ascending order; for example, rows (1,a), (1,b), (4,c) give {1: [a, b],
                // 4: [c]}.
                val photosIterator: MutableIterator<Map.Entry<Int, List<Pair<Int, String>>>> =
                    photosMap.iterator()
                while (photosIterator.hasNext()) {
                    val objectType: Int = photosIterator.next().key
                    // Type 1 maps to "Client", type 4 to "Good", and any other type to the
                    // photoPrefix of the first document whose header table Id equals it.
                    val key: String? = when (objectType) {
                        1 -> {
                            "Client"
                        }

                        4 -> {
                            "Good"
                        }

                        else -> {
                            photoLogicDocs.firstOrNull { objectType == it.headerTable.Id }?.photoPrefix
                        }
                    }
                    // Types with no key are skipped, so their rows keep Sent=0 and are read again
                    // on the next call.
                    if (key == null) continue
                    // The !! cannot fail because objectType was just taken from the map's own
                    // keys.
                    val photoFiles = photosMap[objectType]!!.map { it.second }.toTypedArray()
                    val sent = de.sendPhotos(
                        key, photoFiles,
                        photoDir
                    )
                    // Only the photos that went are marked sent (a missing file stays unsent); if
                    // sendPhotos throws, the whole group stays unsent and is retried next time.
                    photosMap[objectType]!!.filter { it.second in sent }.forEach {
                        drarilixContext.db.execSQL(
                            """
                            UPDATE Photos
                            SET Sent=1
                            WHERE ObjectType=? AND Path=?
                        """, arrayOf<Any>(it.first, it.second)
                        )
                    }
                }
            }
        }
    }
}
