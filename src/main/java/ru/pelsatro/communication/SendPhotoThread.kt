/*
 * Sends unsent photos, either as its own thread or through the static sendPhotos, which other
 * threads call with their own DataExchange. Photos are grouped by object type, and each group is
 * sent under a key chosen from that type. Only the paths the send call returns are marked sent.
 */
package ru.pelsatro.communication

import android.app.Activity
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocInfoFactory

/**
 * Sends the photos not sent yet (table Photos), grouped by the object they belong to.
 */
open class SendPhotoThread(drarilixContext: DrariLixContext, activity: IDataExchangeActivity) :
    ExchangeThreadBase(drarilixContext, activity) {

    override fun run() {
        activity.setResult(Activity.RESULT_CANCELED)
        val de = DataExchange(drarilixContext, activity)
        this.de = de
        runCatching { sendPhotos(drarilixContext, de, activity) }
            .onSuccess {
                activity.setResult(Activity.RESULT_OK)
                activity.AlertMessage(Globals.context.getString(R.string.msgSendComplete))
            }
            .onFailure { showError(it) }
        de.disconnect()
        activity.exchangeCompleted()
    }

    companion object {
        /** Sends every unsent photo on a file-mode connection and marks the sent ones. */
        @JvmStatic
        fun sendPhotos(drarilixContext: DrariLixContext, de: DataExchange, activity: IDataExchangeActivity) {
            val docs = DocInfoFactory().getAll(drarilixContext.dbParams)
            val photoDir = drarilixContext.dbParams.getPhotoDirUri(drarilixContext.context)
            // The map keeps insertion order, so groups are sent in ascending ObjectType, as the
            // query orders them.
            val groups = LinkedHashMap<Int, MutableList<String>>()
            drarilixContext.db.rawQuery("SELECT ObjectType, Path FROM Photos WHERE Sent=0 ORDER BY ObjectType", null).use { c ->
                while (c.moveToNext())
                    groups.getOrPut(c.getInt(0)) { ArrayList() }.add(c.getString(1))
            }
            // With nothing unsent, no connection is opened.
            if (groups.isEmpty())
                return
            de.startConnect(60, Communication.DataExchangeModeEnum.File)
            try {
                for ((objectType, paths) in groups) {
                    // Types 1 and 4 have fixed keys. Any other type uses the photoPrefix of the
                    // document type whose header table id matches. A type with no match, or a null
                    // prefix, is skipped, and its photos stay unsent.
                    val key = when (objectType) {
                        1 -> "Client"
                        4 -> "Good"
                        else -> docs.firstOrNull { objectType == it.headerTable.Id }?.photoPrefix
                    } ?: continue
                    // Only the photos that went are marked sent; a missing file stays unsent.
                    for (path in de.sendPhotos(key, paths.toTypedArray(), photoDir))
                        drarilixContext.db.execSQL("UPDATE Photos SET Sent=1 WHERE ObjectType=? AND Path=?", arrayOf<Any>(objectType, path))
                }
            } finally {
                // Closes the file-mode connection even when a send fails; the callers still call
                // disconnect after this returns.
                de.disconnect()
            }
        }
    }
}
