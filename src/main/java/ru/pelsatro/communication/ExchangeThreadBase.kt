/*
 * Shared base for exchange threads. Subclasses store their DataExchange in de so StopExchange can
 * stop it, and report failures through showError. The auto-close flag is only stored here; each
 * subclass decides whether to use it.
 */
package ru.pelsatro.communication

import java.io.IOException
import ru.drarilix.common.DrariLixThread
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.DataExchangeThread
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

/**
 * Common part of the 5.4 exchange threads: the exchange object, Stop, auto close and the way a
 * failure is shown.
 */
abstract class ExchangeThreadBase(
    protected val drarilixContext: DrariLixContext,
    protected val activity: IDataExchangeActivity
) : DrariLixThread(), DataExchangeThread {

    protected var de: DataExchange? = null

    /**
     * These JVM names give Java callers isAutoClose and assignAutoClose, so the property accessors
     * do not clash with the interface's setAutoClose.
     */
    @get:JvmName("isAutoClose") @set:JvmName("assignAutoClose")
    protected var autoClose = false

    override fun getThread(): Thread = this

    override fun setAutoClose(autoClose: Boolean) {
        this.autoClose = autoClose
    }

    override fun StopExchange() {
        de?.stop()
    }

    /**
     * A MessageException shows only its message. An IOException adds the exchange-error title.
     * Anything else is logged and shown as its toString.
     */
    protected fun showError(e: Throwable) {
        when (e) {
            is MessageException -> activity.AlertError(e.message)
            is IOException -> activity.AlertError(Globals.context.getString(R.string.deError), e.message)
            else -> {
                Log.logError(e)
                activity.AlertError(e.toString())
            }
        }
    }
}
