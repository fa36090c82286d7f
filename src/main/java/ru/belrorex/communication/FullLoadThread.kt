/*
 * Runs a full reload of the local database from the server on a background coroutine. fullLoad
 * asks the activity whether the task may start, holds a full wake lock and opens a string-mode
 * connection through DataExchange. It then sends the FullLoad request and calls prepare to clear
 * document, photo and other local tables. Next, loadTables reads incoming table names and sends
 * each one to its import method. After a successful load it stores the load date, sends the error
 * log, loads route reports, marks the result OK, vacuums the database and calls finalTask.
 * loadFailed is shared between loadTables and fullLoad so that a failed import stops the sequence.
 */
package ru.belrorex.communication

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.PowerManager
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.drarilix.common.MessageException
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.utils.FileUtils
import ru.drarilix.multiversion.utils.NoticeUtils
import ru.drarilix.resources.R
import ru.belrorex.database.DbModel
import ru.belrorex.documents.DocInfoFactory

class FullLoadThread(
    drarilixContext: DrariLixContext,
    activity: IDataExchangeActivity?
) : ru.pelsatro.communication.FullLoadThread(drarilixContext, activity!!) {

    /**
     * Set by loadTables when an import throws. fullLoad checks it right after loadTables and
     * returns early, skipping the load date, error log, route reports, RESULT_OK and VACUUM.
     */
    private var loadFailed = false

    /**
     * Reads table names from the connection until no data remains and calls the import for each
     * name that matches. The next ReceiveString reads whatever the import calls left in the same
     * stream. Any exception ends the loop, sets loadFailed and is passed to onError instead of
     * being thrown.
     */
    override fun loadTables() {
        // Clears names from a previous run, so the unknown-table check below reflects only this
        // load.
        loaded.clear()
        loadFailed = false
        try {
            val dataExchange = dataExchange!! as DataExchange
            val comm = dataExchange.comm!!
            while (comm.DataPresent()) {
                // A null name fails the non-null assertion, and the resulting exception is handled
                // below as a failed load.
                val tableName = comm.ReceiveString()!!

                if (misTable(tableName, "Goods")) dataExchange.importGoods()
                if (misTable(tableName, "GoodGroups")) dataExchange.importGoodGroups()
                // Goes through this.dataExchange and casts again, which reaches the same object as
                // the local dataExchange.
                if (misTable(tableName, "GoodGroupAssign")) {
                    (this.dataExchange as DataExchange).importGoodGroupAssign()
                }
                if (misTable(tableName, "Storages")) dataExchange.importStorages()
                if (misTable(tableName, "Units")) dataExchange.importUnits()
                if (misTable(tableName, "Clients")) dataExchange.importClients()
                if (misTable(tableName, "ClientSegments")) dataExchange.importClientSegments()
                if (misTable(tableName, "ClientSegmentAssign")) dataExchange.importClientSegmentAssign()
                if (misTable(tableName, "Contracts")) dataExchange.importContracts()
                if (misTable(tableName, "Agents")) dataExchange.importAgents()
                if (misTable(tableName, "Discounts")) dataExchange.importDiscounts()
                if (misTable(tableName, "PriceTypes")) dataExchange.importPriceTypes()
                if (misTable(tableName, "Prices")) dataExchange.importPrices()
                if (misTable(tableName, "Firms")) dataExchange.importFirms()
                if (misTable(tableName, "Route")) dataExchange.importRoutes()
                if (misTable(tableName, "Properties")) dataExchange.importProperties()
                if (misTable(tableName, "SalesHelp")) dataExchange.importSalesHelp()
                if (misTable(tableName, "AnketForms")) dataExchange.importAnketForms()
                if (misTable(tableName, "PrnForms")) dataExchange.importPrnForms()
                if (misTable(tableName, "Service")) dataExchange.importServiceData()
                if (misTable(tableName, "Messages")) dataExchange.importMessages()
                if (misTable(tableName, "Settings")) dataExchange.importSettings()
                if (misTable(tableName, "Forms")) dataExchange.importForms()
                if (misTable(tableName, "Requisites")) dataExchange.importRequisites()
                if (misTable(tableName, "ReqValues")) dataExchange.importReqValues()
                if (misTable(tableName, "Tasks")) dataExchange.importTasks()
                if (misTable(tableName, "DocReasons")) dataExchange.importDocReasons()
                if (misTable(tableName, "DocColumns")) dataExchange.importDocColumns()
                // NewPhoto has no import. Its message is read only when more data is present, and
                // it is kept in newPhotoMessage.
                if (misTable(tableName, "NewPhoto") && comm.DataPresent()) {
                    newPhotoMessage = comm.ReceiveString()
                }
                if (misTable(tableName, "GoodRests")) dataExchange.importRests()
                if(misTable(tableName, "ClientGoods")) dataExchange.importClientGoods()
                if(misTable(tableName, "Labels")) dataExchange.importLabels()
                if (misTable(tableName, "DocReasons67")) dataExchange.importDocReasons67()
                if (misTable(tableName, "DocReasonTables")) dataExchange.importDocReasonTables()

                // A non-empty name that is not in loaded after the checks above goes to
                // skipUnknownTable. An empty name is neither imported nor skipped.
                if (tableName.isNotEmpty() && !loaded.contains(tableName)) {
                    this.dataExchange!!.skipUnknownTable(tableName)
                }
            }
        } catch (e: Exception) {
            loadFailed = true
            onError.accept(e)
        }
    }

    /**
     * Removes photos already marked as sent. It reads their Path values from Photos and looks each
     * one up under the photo folder URI. Only a file, not a directory, whose name ends in .jpg is
     * deleted.
     */
    @Throws(MessageException::class)
    fun deletePhotos() {
        val photoDirs = drarilixContext.db.rawQuery(
            """
                SELECT Path
                FROM Photos
                WHERE Sent=1
            """, arrayOf<String>()
        ).use { cursor ->
            DbModel.readCursor(cursor!!) { cursor.getString(0) }
        }
        val folderUri: Uri = drarilixContext.dbParams.getPhotoDirUri(drarilixContext.context)
        photoDirs.forEach { dirName ->
            FileUtils.getSingleDocumentFile(drarilixContext.context, folderUri, dirName!!)
                ?.takeIf { !it.isDirectory }
                ?.also { documentFile ->
                    if (documentFile.name!!.endsWith(".jpg")) {
                        // runCatching swallows a failed delete, so the file stays on disk while
                        // its row is still removed below.
                        runCatching { documentFile.delete() }
                    }
                }
        }
        // Removes every Sent=1 row, including rows whose file was not found or was not a .jpg.
        drarilixContext.db.execSQL("DELETE FROM Photos WHERE Sent=1")
    }

    /**
     * Clears the local data that a full load replaces. That covers the header table and, where
     * present, the line table of every document type from DocInfoFactory. It also clears goods
     * actions, sent photos, sales help, client GPS and client prices, and resets two task fields.
     * Errors go to onError and are not rethrown, so fullLoad continues to loadTables even if
     * clearing stopped partway.
     */
    override fun prepare() {
        try {
            val docInfoFactory = DocInfoFactory()
            for (docInfo in docInfoFactory.getAll(drarilixContext.dbParams)) {
                drarilixContext.db.execSQL("DELETE FROM " + docInfo.headerTable.Name)
                docInfo.tableTable?.let { table ->
                    drarilixContext.db.execSQL("DELETE FROM " + table.Name)
                }
            }
            drarilixContext.db.execSQL("DELETE FROM GoodActions")
            deletePhotos()
            drarilixContext.db.execSQL("DELETE FROM SalesHelp")
            drarilixContext.db.execSQL("DELETE FROM ClientsGPS")
            drarilixContext.dbParams.unfoldedTasks = ""
            drarilixContext.dbParams.lastClientTask = ""
            drarilixContext.db.execSQL("DELETE FROM ClientPrices")
        } catch (e: Exception) {
            onError.accept(e)
        }
    }

    /**
     * Starts fullLoad in GlobalScope and returns at once, without waiting for the load.
     */
    override fun run() {
        GlobalScope.launch {
            fullLoad()
        }
    }

    override suspend fun fullLoad() {
        activity.activityResult = 0 // успешность обмена по умолчанию

        // Проверить связь с сервером возможность синхронизации при текущем состоянии устройства
        if (!activity.prepareTask("FullLoad")) {
            // Even when prepareTask refuses, exchangeCompleted is called, so the activity ends
            // with the default result 0.
            activity.exchangeCompleted()
            return
        }

        // Установить блокировку от засыпания
        val mainActivityContext = Globals.context
        val pm = mainActivityContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, javaClass.name)
        // The timeout is 60 * 60 * 1000 ms, which is one hour, so the lock expires on its own. The
        // lock is stored in the inherited wakeLock field.
        wakeLock.acquire(60 * 60 * 1000L)
        this@FullLoadThread.wakeLock = wakeLock

        // Работа в режиме строковой передачи
        dataExchange = DataExchange(drarilixContext, activity)
        try {
            dataExchange!!.startConnect(1800, Communication.DataExchangeModeEnum.StringData)
            dataExchange!!.updateApplicationSuspend(false)
            activity.AppendText(Globals.context.getString(R.string.fullLoad) + "...\n")

            // запрос полной загрузки
            dataExchange!!.sendRequestCheckAnswer("FullLoad", false)
            // Local tables are cleared only after the FullLoad request call has returned normally.
            prepare()

            // импорт данных
            loadTables()
            // When an import fails, activityResult stays 0 and finalTask is not reached.
            if (loadFailed) return

            // Расчет времени загрузки
            val date = Calendar.getInstance().time
            // The load date is taken after all tables have been imported.
            drarilixContext.dbParams.lastLoadDate = date

            // отправка журнала ошибок
            dataExchange!!.sendErrorLog()

            // загрузка отчетов о маршруте
            dataExchange!!.loadRouteReportsSuspend()

            // The result is set to OK before VACUUM, so a vacuum failure, which AlertError
            // reports, does not change it.
            activity.activityResult = Activity.RESULT_OK

            // Упаковать БД
            activity.AppendText(Globals.context.getString(R.string.packingDatabase) + "...")
            try {
                drarilixContext.db.execSQL("VACUUM")
            } catch (e: Exception) {
                activity.AlertError(e.message)
            }
            activity.AppendText(Globals.context.getString(R.string.ok) + "\n")
            NoticeUtils.noticeStandard()
            finalTask()
        } catch (exc: Exception) {
            // Any exception from these steps, including finalTask, is passed to onError.
            onError.accept(exc)
        }
    }
}
