/*
 * Passes a "documents changed" signal to registered forms through one process-wide instance.
 * Listeners live in a copy-on-write list, so adding or removing one during a notification does not
 * disturb the loop in progress. documentSendUpdate runs the listeners and then the BADGE_DETECTED
 * broadcast on the main thread. It calls them directly when already on that thread and posts to it
 * otherwise.
 */
package ru.drarilix.multiversion.manager

import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals

/**
 * Оповещение форм об изменении документов базы (сохранены, отправлены): подписчики обновляют
 * счётчики неотправленных документов и т.п.
 */
class UpdateManager private constructor() {

    /** Подписчик на изменения документов. */
    fun interface DocumentSendListener {
        fun onDocumentSendUpdate()
    }

    /**
     * The listeners are held strongly, so a form stays reachable from the singleton until it calls
     * removeListener.
     */
    private val listeners = CopyOnWriteArrayList<DocumentSendListener>()

    fun addListener(listener: DocumentSendListener) {
        // Duplicates are ignored, so a form may register on every resume without being notified
        // twice.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: DocumentSendListener) {
        listeners.remove(listener)
    }

    /**
     * Документы изменились: подписчики вызываются в главном потоке, значки на иконке приложения
     * обновляются широковещательным сообщением BADGE_DETECTED.
     */
    fun documentSendUpdate() {
        val notify = Runnable {
            for (listener in listeners) {
                // A listener that throws is logged, and the remaining listeners still run.
                try {
                    listener.onDocumentSendUpdate()
                } catch (e: Exception) {
                    Log.logError(e)
                }
            }
            try {
                Globals.context.sendBroadcast(Intent(Globals.BADGE_DETECTED))
            } catch (e: Exception) {
                Log.logError(e)
            }
        }
        // On the main thread the listeners have run before this returns. From any other thread it
        // returns before they run.
        if (Looper.myLooper() == Looper.getMainLooper()) notify.run()
        else Handler(Looper.getMainLooper()).post(notify)
    }

    companion object {
        @Volatile
        private var instance: UpdateManager? = null

        @JvmStatic
        fun getInstance(): UpdateManager =
            instance ?: synchronized(this) { instance ?: UpdateManager().also { instance = it } }
    }
}
