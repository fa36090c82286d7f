/*
 * Runs a full load on its own thread. Once the screen accepts the task through prepareTask, it
 * takes a one-hour wake lock, connects, sends the FullLoad request, clears the local documents and
 * reads each table the server streams. It then records the load date, sends the error log, loads
 * route reports, vacuums the database and finishes. Failures go to onError, which alerts once,
 * releases the connection, the wake lock and open transactions, and completes the exchange. The
 * failed flag then stops the later steps, while finalTask does the release on success.
 */
package ru.pelsatro.communication

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import ru.drarilix.common.DrariLixThread
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.ExceptionListener
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.DataExchangeThread
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.utils.NoticeUtils
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocInfoFactory

/**
 * Full load: the server sends every table, the local ones are replaced. Holds a wake lock for the
 * time of the load.
 */
open class FullLoadThread(
    protected val drarilixContext: DrariLixContext,
    protected val activity: IDataExchangeActivity
) : DrariLixThread(), DataExchangeThread {

    /**
     * Created in fullLoad; before that it is null, so release and StopExchange do nothing.
     */
    protected var dataExchange: DataExchange? = null

    /** Names of the tables read in this load. */
    protected val loaded = HashSet<String>()

    /** The server's message about new photos (table NewPhoto), asked about after the load. */
    protected var newPhotoMessage: String? = null

    protected var wakeLock: PowerManager.WakeLock? = null

    /**
     * Called by onError on failure and by finalTask on success. It ends transactions left open by
     * an interrupted import. If endTransaction throws, the loop stops so it cannot spin forever.
     */
    private fun release() {
        dataExchange?.disconnect()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        val db = drarilixContext.db
        while (db.inTransaction()) {
            try {
                db.endTransaction()
            } catch (e: Exception) {
                break
            }
        }
    }

    /**
     * Set by the first failure and checked by fullLoad and finalTask. Volatile makes a write from
     * one thread visible to reads on another.
     */
    @Volatile
    private var failed = false

    /** Reports the first failure of the load and ends the exchange; later ones are only logged. */
    protected val onError: ExceptionListener = ExceptionListener { e ->
        if (failed) {
            Log.logError(e)
            return@ExceptionListener
        }
        failed = true
        // This uses the same message choice as ExchangeThreadBase.showError; the class does not
        // extend that base, so the choice is repeated here.
        when (e) {
            is MessageException -> activity.AlertError(e.message)
            is IOException -> activity.AlertError(Globals.context.getString(R.string.deError), e.message)
            else -> {
                Log.logError(e)
                activity.AlertError(e.toString())
            }
        }
        // Release and completion happen here, so the normal ending must not run as well; finalTask
        // returns when failed is set.
        release()
        activity.exchangeCompleted()
    }

    /** True when tableName is name; the table then counts as loaded. */
    protected fun misTable(tableName: String, name: String): Boolean {
        // The match is exact and case-sensitive; for example "goods" matches no branch and is
        // later skipped as unknown.
        if (tableName != name)
            return false
        loaded.add(name)
        return true
    }

    override fun getThread(): Thread = this

    override fun setAutoClose(autoClose: Boolean) {
        // the window stays open after a full load
    }

    override fun StopExchange() {
        dataExchange?.stop()
    }

    /** Clears the local documents and caches before the server data replaces them. */
    open fun prepare() {
        try {
            // Empties the header table and, where there is one, the line table of each document
            // type DocInfoFactory returns.
            for (docInfo in DocInfoFactory().getAll(drarilixContext.dbParams)) {
                drarilixContext.db.execSQL("DELETE FROM " + docInfo.headerTable.Name)
                docInfo.tableTable?.let { table -> drarilixContext.db.execSQL("DELETE FROM " + table.Name) }
            }
            drarilixContext.db.execSQL("DELETE FROM SalesHelp")
            drarilixContext.db.execSQL("DELETE FROM ClientsGPS")
            dataExchange?.clearPhotosTable()
        } catch (e: Exception) {
            // A failure here sets failed, which fullLoad checks before reading any tables.
            onError.accept(e)
        }
    }

    /** Reads the tables the server sends, one name line followed by its rows. */
    open fun loadTables() {
        // Reset so that each run starts with no table counted as loaded.
        loaded.clear()
        try {
            val de = dataExchange!!
            val comm = de.comm!!
            // Each pass reads one table name and leaves the rest of that table to the matching
            // import call.
            while (comm.DataPresent()) {
                val tableName = comm.ReceiveString()!!
                if (misTable(tableName, "Goods")) de.importGoods()
                if (misTable(tableName, "GoodGroups")) de.importGoodGroups()
                if (misTable(tableName, "Storages")) de.importStorages()
                if (misTable(tableName, "Units")) de.importUnits()
                if (misTable(tableName, "Clients")) de.importClients()
                if (misTable(tableName, "ClientSegments")) de.importClientSegments()
                if (misTable(tableName, "ClientSegmentAssign")) de.importClientSegmentAssign()
                if (misTable(tableName, "Contracts")) de.importContracts()
                if (misTable(tableName, "Agents")) de.importAgents()
                if (misTable(tableName, "Discounts")) de.importDiscounts()
                if (misTable(tableName, "PriceTypes")) de.importPriceTypes()
                if (misTable(tableName, "Prices")) de.importPrices()
                if (misTable(tableName, "Firms")) de.importFirms()
                if (misTable(tableName, "Route")) de.importRoutes()
                if (misTable(tableName, "Properties")) de.importProperties()
                if (misTable(tableName, "SalesHelp")) de.importSalesHelp()
                if (misTable(tableName, "AnketForms")) de.importAnketForms()
                if (misTable(tableName, "PrnForms")) de.importPrnForms()
                if (misTable(tableName, "Service")) de.importServiceData()
                if (misTable(tableName, "Messages")) de.importMessages()
                if (misTable(tableName, "Settings")) de.importSettings()
                if (misTable(tableName, "Forms")) de.importForms()
                if (misTable(tableName, "Requisites")) de.importRequisites()
                if (misTable(tableName, "ReqValues")) de.importReqValues()
                if (misTable(tableName, "Tasks")) de.importTasks()
                if (misTable(tableName, "DocReasons")) de.importDocReasons()
                if (misTable(tableName, "DocColumns")) de.importDocColumns()
                // NewPhoto carries one message line, kept for finalTask. If no data follows, the
                // table still counts as loaded but the message stays unset.
                if (misTable(tableName, "NewPhoto") && comm.DataPresent()) {
                    newPhotoMessage = comm.ReceiveString()
                }
                // A name that no branch matched goes to skipUnknownTable. An empty name is neither
                // imported nor skipped.
                if (tableName.isNotEmpty() && !loaded.contains(tableName)) {
                    de.skipUnknownTable(tableName)
                }
            }
        } catch (e: Exception) {
            onError.accept(e)
        }
    }

    /**
     * Ends a successful load: closes the session and, when the server announced new photos, asks
     * whether to load them (the screen then completes the exchange).
     */
    protected fun finalTask() {
        // After a failure, onError has already released everything and completed the exchange.
        if (failed)
            return
        release()
        val message = newPhotoMessage
        // With a photo message, the screen gets it through its finalTask, and this thread does not
        // call exchangeCompleted. Otherwise the load is reported complete here.
        if (!message.isNullOrEmpty()) {
            activity.finalTask("FullLoad", message)
        } else {
            activity.AlertMessage(Globals.context.getString(R.string.msgLoadComplete))
            activity.exchangeCompleted()
        }
    }

    override fun run() {
        // runBlocking runs the suspending load on this thread and blocks it until fullLoad
        // returns.
        runBlocking {
            fullLoad()
        }
    }

    open suspend fun fullLoad() {
        // 0 is Activity.RESULT_CANCELED, so a load that stops early leaves a cancelled result.
        // RESULT_OK is set only after the tables and route reports are done.
        activity.activityResult = 0
        // If the screen declines the task, the exchange completes without connecting or taking the
        // wake lock.
        if (!activity.prepareTask("FullLoad")) {
            activity.exchangeCompleted()
            return
        }
        val pm = Globals.context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, javaClass.name)
        // The timeout of 60*60*1000 ms, one hour, frees the lock even if release is never reached.
        lock.acquire(60 * 60 * 1000L)
        wakeLock = lock

        dataExchange = DataExchange(drarilixContext, activity)
        try {
            dataExchange!!.startConnect(1800, Communication.DataExchangeModeEnum.StringData)
            dataExchange!!.updateApplicationSuspend(false)
            activity.AppendText(Globals.context.getString(R.string.fullLoad) + "...\n")
            dataExchange!!.sendRequestCheckAnswer("FullLoad", false)
            prepare()
            // prepare and loadTables report through onError instead of throwing, so failed is
            // checked after each of them.
            if (failed) return
            loadTables()
            if (failed) return
            // The load date is recorded only after all tables were read without a failure.
            drarilixContext.dbParams.lastLoadDate = Calendar.getInstance().time
            dataExchange!!.sendErrorLog()
            dataExchange!!.loadRouteReportsSuspend()
            activity.activityResult = Activity.RESULT_OK
            activity.AppendText(Globals.context.getString(R.string.packingDatabase) + "...")
            // A VACUUM failure is shown but does not fail the load: the result stays RESULT_OK and
            // finalTask still runs.
            try {
                drarilixContext.db.execSQL("VACUUM")
            } catch (e: Exception) {
                activity.AlertError(e.message)
            }
            activity.AppendText(Globals.context.getString(R.string.ok) + "\n")
            NoticeUtils.noticeStandard()
            finalTask()
        } catch (exc: Exception) {
            // Errors from connecting, the request, the later steps and finalTask itself end up
            // here.
            onError.accept(exc)
        }
    }
}
