/*
 * Moves the agent's reference data, documents, photos, reports and coordinates between the device
 * database and the server through the inherited comm channel. Each table import or update wrapper
 * hands a progress label, a table name and a comma-separated column list to the base importTable
 * or updateTable, and a few then run an SQL pass that derives HasItems flags. Requests to the
 * server go through sendRequestCheckAnswerResult or sendRequestCheckAnswer, after which the method
 * reads reply lines from comm until an empty line. Document sending is serialized across instances
 * by the shared sendDocsInProgress flag, and background sending coordinates with the document open
 * on screen through the docSync lock. Photo loading either compares local folders with database
 * lists and fetches each missing file, or, for protocol versions below 90, follows the server's
 * own stream of New and Delete commands.
 */
package ru.pelsatro.communication

import android.app.PendingIntent
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.ExceptionListener
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixActivity
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.StringListener
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.database.ClientGPS
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.Task
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.messages.MessageUtils
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.FileUtils
import ru.drarilix.multiversion.utils.NoticeUtils
import ru.drarilix.resources.R
import ru.pelsatro.database.DatabaseModel
import ru.pelsatro.documents.DocInfoFactory

/**
 * Extends the base data exchange with this application's tables and requests. Progress text goes
 * to the optional Activity, and every UI call is made with ?., so the same code runs silently when
 * no activity is attached.
 */
open class DataExchange(drarilixContext: DrariLixContext, activity: IDataExchangeActivity?) : ru.drarilix.multiversion.communication.DataExchange(drarilixContext, activity) {
    /**
     * sendDocs(list) claims the flag with compareAndSet(false, true) and resets it when its batch
     * is done, so within one process only one such batch is sent at a time, whichever caller
     * started it.
     */
    companion object {
        /** Флаг идущей отправки документов, общий для всех DataExchange. */
        val sendDocsInProgress = AtomicBoolean(false)
    }

    /**
     * Loads the Goods table through the base importTable. The label is the load caption, a space,
     * the goods caption and three dots, and the column string gives the fields in the order
     * importTable receives them. Returns true whenever importTable returns normally; an
     * IOException reaches the caller.
     */
    @Throws(IOException::class)
    open fun importGoods(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.goods) + "...",
                    "Goods", "ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode")
        return true
    }

    /**
     * Resets every stock rest to 0 and then applies the update inside one transaction, so goods
     * absent from the server's update end with Rest 0. If updateTable throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the zeroing back, leaving the
     * old rests. The last argument here is false, while every other update wrapper in this class
     * passes true; what it changes lies inside updateTable.
     */
    @Throws(IOException::class)
    open fun updateGoods(): Boolean {
        drarilixContext.db.beginTransaction()
        try {
            drarilixContext.db.execSQL("UPDATE Goods SET Rest=0")
            updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.goods) + "...", "Goods",
                        "ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode", false)
            drarilixContext.db.setTransactionSuccessful()
        } finally {
            drarilixContext.db.endTransaction()
        }

        return true
    }

    /**
     * Reads a single tab-separated settings line and stores the default price type, the
     * print-number flag and the two GPS periods in dbParams. Returns false without changing any
     * setting when comm is null or no data is waiting; otherwise returns true.
     */
    @Throws(IOException::class)
    protected fun importSystemData(): Boolean {
        val comm = comm ?: return false
        var disablePrintDocNumbers = false
        var sendGPSPeriod = 0
        var scanGPSPeriod = 0
        if (!comm.DataPresent())
            return false
        val s = comm.ReceiveString()
        // At most 8 fields are produced, so tabs after the seventh stay inside the last field; the
        // !! throws if ReceiveString gives null.
        val ss = s!!.split("\t", ignoreCase = true, limit = 8).toTypedArray()
        try {
            // проверка формата первого поля
            val vars = ss[0].split(*charArrayOf('.'), ignoreCase = false).toTypedArray()
            // These three parses only check that the first field has at least three dot-separated
            // integers; their values are discarded.
            Integer.parseInt(vars[0])
            Integer.parseInt(vars[1])
            Integer.parseInt(vars[2])
            // Example: "3.2.1\tBase\t15\t60\t1" gives a 15-minute scan period, a 60-minute send
            // period and hidden numbers for unsent documents. Parsing stops at the first failure,
            // which is logged: values assigned before it stay and the rest keep 0 and false, so
            // "3.2\tBase\t15" leaves all three at their defaults because vars[2] is missing.
            scanGPSPeriod = Integer.parseInt(ss[2])         //период сканирования координат телефона, минут
            sendGPSPeriod = Integer.parseInt(ss[3])         //период отправки координат телефона на сервер, минут
            disablePrintDocNumbers = ss[4] == "1"           //запретить отображение в печатных формах номеров документов, которые не отправлены
        } catch (e: Exception) {
            Log.logError(e)
        }

        // Assigned outside the try, so the price type from the second field is stored even when
        // the numeric fields failed to parse.
        drarilixContext.dbParams.defaultPriceType = ss[1]      //таблица цен
        drarilixContext.dbParams.setDisablePrintDocNumbers(disablePrintDocNumbers)
        drarilixContext.dbParams.setGPSScanPeriod(scanGPSPeriod)
        drarilixContext.dbParams.setGPSSendPeriod(sendGPSPeriod)
        return true
    }

    @Throws(IOException::class)
    open fun importServiceData(): Boolean {
        // The result of importSystemData is ignored, so the Reports table is imported even when no
        // settings line was read.
        importSystemData()
        importTable(Globals.context.getString(R.string.loadServiceData) + "...", "Reports",
                    "ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood")
        return true
    }

    @Throws(IOException::class)
    fun importStorages(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.storages) + "...",
                    "Storages", "ID,Sort,DESCR")
        return true
    }

    /**
     * Update wrappers call updateTable with the same column list as their import counterpart and
     * pass true as the last argument; like the imports they return true unless an exception
     * propagates.
     */
    @Throws(IOException::class)
    fun updateStorages(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.storages) + "...",
                    "Storages", "ID,Sort,DESCR",true)
        return true
    }

    @Throws(IOException::class)
    fun importGoodGroups(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.goodGroups) + "...",
                    "GoodGroups", "ID,Sort,DESCR,PARENT")
        // HasItems is derived from the Goods rows stored at the moment of this call, so goods
        // loaded later are not reflected until it runs again.
        postprocessGoodGroups()
        return true
    }

    @Throws(IOException::class)
    fun updateGoodGroups(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.goodGroups) + "...",
                    "GoodGroups", "ID,Sort,DESCR,PARENT",true)
        postprocessGoodGroups()
        return true
    }

    /**
     * Marks a group when at least one good names it directly as Parent. Only direct children
     * count: with goods under G1 and G1 itself under G0, G1 is marked and G0 is not. The statement
     * never sets HasItems back to 0. Open so a subclass can replace the derivation.
     */
    open fun postprocessGoodGroups(): Boolean {
        drarilixContext.db.execSQL("UPDATE GoodGroups SET HasItems = 1 WHERE EXISTS (SELECT 1 FROM Goods WHERE Goods.Parent = GoodGroups.Id);")
        return true
    }

    /**
     * Same derivation for client segments: a segment gets HasItems = 1 once any
     * ClientSegmentAssign row names it in Segment.
     */
    private fun postprocessClientSegments(): Boolean {
        drarilixContext.db.execSQL("UPDATE ClientSegments SET HasItems = 1 WHERE EXISTS (SELECT 1 FROM ClientSegmentAssign WHERE ClientSegmentAssign.Segment = ClientSegments.Id);")
        return true
    }

    @Throws(IOException::class)
    fun importUnits(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.units) + "...",
                    "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight,Code")
        return true
    }

    @Throws(IOException::class)
    fun updateUnits(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.units) + "...",
                    "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight,Code",true)
        return true
    }

    /**
     * The Clients list has 29 columns, and updateClients passes the same list. Latitude and
     * Longitude here are also overwritten later by sendClientLocations after coordinates are sent.
     */
    @Throws(IOException::class)
    open fun importClients(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.clients) + "...",
                    "Clients", "ID,Sort,DESCR,PARENT,Address,Debt,PriceType,Comment," +
                "OfficialName,Gruzopoluch,PaymentReq,OfficialAddress,INN,KPP,Color,Label,Discount,Firm," +
                "PriceTypeNotEditable,DiscountNotEditable,Phone,OKPO,Form,Latitude,Longitude,IsGroup,Extra,LongDescr,Picture")
        return true
    }

    @Throws(IOException::class)
    open fun updateClients(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.clients) + "...",
                    "Clients", "ID,Sort,DESCR,PARENT,Address,Debt,PriceType,Comment," +
                "OfficialName,Gruzopoluch,PaymentReq,OfficialAddress,INN,KPP,Color,Label,Discount,Firm," +
                "PriceTypeNotEditable,DiscountNotEditable,Phone,OKPO,Form,Latitude,Longitude,IsGroup,Extra,LongDescr,Picture",true)
        return true
    }

    @Throws(IOException::class)
    fun importClientSegments(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.clientSegments) + "...",
                    "ClientSegments", "ID,Sort,DESCR,PARENT")
        return true
    }

    @Throws(IOException::class)
    fun updateClientSegments(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.clientSegments) + "...",
                    "ClientSegments", "ID,Sort,DESCR,PARENT",true)
        return true
    }

    @Throws(IOException::class)
    fun importClientSegmentAssign(): Boolean {
        // The segment flags are derived right after the assignments are loaded, because
        // postprocessClientSegments reads ClientSegmentAssign rather than ClientSegments.
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.clientSegmentAssigns) + "...",
                    "ClientSegmentAssign", "Client,Segment")
        postprocessClientSegments()
        return true
    }

    @Throws(IOException::class)
    fun updateClientSegmentAssign(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.clientSegmentAssigns) + "...",
                    "ClientSegmentAssign", "Client,Segment",true)
        postprocessClientSegments()
        return true
    }

    @Throws(IOException::class)
    open fun importContracts(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.contracts) + "...",
                    "Contracts", "ID,Client,Firm,DESCR,PriceType,Debt,Discount")
        return true
    }

    @Throws(IOException::class)
    open fun updateContracts(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.contracts) + "...",
                    "Contracts", "ID,Client,Firm,DESCR,PriceType,Debt,Discount",true)
        return true
    }

    @Throws(IOException::class)
    fun importAgents(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.agents) + "...",
                    "Agents", "ID,DESCR")
        return true
    }

    @Throws(IOException::class)
    fun updateAgents(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.agents) + "...",
                    "Agents", "ID,DESCR",true)
        return true
    }

    @Throws(IOException::class)
    fun importDiscounts(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.discounts) + "...",
                    "Discounts", "ID,Discount,DESCR")
        return true
    }

    @Throws(IOException::class)
    fun updateDiscounts(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.discounts) + "...",
                    "Discounts", "ID,Discount,DESCR",true)
        return true
    }

    @Throws(IOException::class)
    fun importPriceTypes(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.priceTypes) + "...",
                    "PriceTypes", "ID,DESCR")
        return true
    }

    @Throws(IOException::class)
    fun updatePriceTypes(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.priceTypes) + "...",
                    "PriceTypes", "ID,DESCR",true)
        return true
    }

    /**
     * Price rows carry no ID column; each row pairs a good with a price type, and the default
     * price type itself is stored by importSystemData.
     */
    @Throws(IOException::class)
    fun importPrices(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.prices) + "...",
                    "Prices", "Good,PriceType,Price")
        return true
    }

    @Throws(IOException::class)
    fun updatePrices(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.prices) + "...",
                    "Prices", "Good,PriceType,Price",true)
        return true
    }

    @Throws(IOException::class)
    open fun importFirms(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.firms) + "...",
                    "Firms", "ID,DESCR,Sort,UseVAT,OfficialName,PaymentReq,OfficialAddress,INN,KPP," +
                "RegistrationCert,Rukovod,Predprin,Bookkeeper,OKPO," +
                "GruzOfficialName,GruzPaymentReq,GruzOfficialAddress,GruzINN,GruzKPP,GruzOKPO,Prefix")
        return true
    }

    @Throws(IOException::class)
    open fun updateFirms(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.firms) + "...",
                    "Firms", "ID,DESCR,Sort,UseVAT,OfficialName,PaymentReq,OfficialAddress,INN,KPP," +
                "RegistrationCert,Rukovod,Predprin,Bookkeeper,OKPO," +
                "GruzOfficialName,GruzPaymentReq,GruzOfficialAddress,GruzINN,GruzKPP,GruzOKPO,Prefix",true)
        return true
    }

    /**
     * loadRouteReport later selects from this table the clients whose WeekDay equals
     * getCurrentWeekDay(), where Monday is 1 and Sunday is 7.
     */
    @Throws(IOException::class)
    fun importRoutes(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.routes) + "...",
                    "Routes", "Client,WeekDay,Sequence")
        return true
    }

    @Throws(IOException::class)
    fun importProperties(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.properties) + "...",
                    "Properties", "PropertyID,TableID,ObjectID,Value")
        return true
    }

    @Throws(IOException::class)
    open fun updateProperties(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.properties) + "...",
                    "Properties", "PropertyID,TableID,ObjectID,Value",true)
        return true
    }

    @Throws(IOException::class)
    fun importSalesHelp(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.salesHelps) + "...",
                    "SalesHelp", "Client,Good,SalesPlan,SalesHistory")
        return true
    }

    @Throws(IOException::class)
    fun updateSalesHelp(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.salesHelps) + "...",
                    "SalesHelp", "Client,Good,SalesPlan,SalesHistory",true)
        return true
    }

    /**
     * Reads lines until an empty line or until no data is waiting, counts them and discards their
     * content; consuming them leaves the next read positioned after this block. Returns false only
     * when comm is null.
     */
    @Throws(IOException::class)
    open fun importAnketForms(): Boolean {
        val comm = comm ?: return false
        var s: String
        var count = 0
        Activity?.AppendText(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.ankets) + "...")
        while (comm.DataPresent()) {
            s = comm.ReceiveString()!!
            if (s.isEmpty())
                break
            count++
        }
        Activity?.AppendText("$count " + Globals.context.getString(R.string.recordsCompleted) + "\n")
        return true
    }

    /**
     * Same consumption loop as importAnketForms, with the update caption in the progress text.
     */
    @Throws(IOException::class)
    open fun updateAnketForms(): Boolean {
        val comm = comm ?: return false
        var s: String
        var count = 0
        Activity?.AppendText(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.ankets) + "...")
        while (comm.DataPresent()) {
            s = comm.ReceiveString()!!
            if (s.isEmpty())
                break
            count++
        }
        Activity?.AppendText("$count " + Globals.context.getString(R.string.recordsCompleted) + "\n")
        return true
    }

    /**
     * Also used by loadMessages after its Messages request is accepted; checkNewMessages later
     * counts rows of this table.
     */
    @Throws(IOException::class)
    fun importMessages(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.messages) + "...",
                    "Messages", "ID,DateTime,Author,TableID,ObjectID,Theme,Body,ActualDate,Status,ToDo")
        return true
    }

    /**
     * The postprocessSettings pass runs after the import only; updateSettings does not call it.
     */
    @Throws(IOException::class)
    fun importSettings(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.settings) + "...",
                    "Settings", "ID,Value")
        postprocessSettings()
        return true
    }

    @Throws(IOException::class)
    fun updateSettings(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.settings) + "...",
                    "Settings", "ID,Value",true)
        return true
    }

    @Throws(IOException::class)
    open fun importForms(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.forms) + "...",
                    "Forms", "ID,Body")
        return true
    }

    @Throws(IOException::class)
    open fun updateForms(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.forms) + "...",
                    "Forms", "ID,Body",true)
        return true
    }

    @Throws(IOException::class)
    fun importPrnForms(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.printerForms) + "...",
                    "PrnForms", "DESCR,ObjectId,Body")
        return true
    }

    @Throws(IOException::class)
    fun importRequisites(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.requisites) + "...",
                    "Requisites", "ID,DESCR,TableID,FieldID,DataType,Required")
        return true
    }

    @Throws(IOException::class)
    fun updateRequisites(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.requisites) + "...",
                    "Requisites", "ID,DESCR,TableID,FieldID,DataType,Required",true)
        return true
    }

    @Throws(IOException::class)
    open fun importReqValues(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.reqValues) + "...",
                    "ReqValues", "ID,Requisite,Link,DESCR")
        return true
    }

    @Throws(IOException::class)
    open fun updateReqValues(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.reqValues) + "...",
                    "ReqValues", "ID,Requisite,Link,DESCR",true)
        return true
    }

    /**
     * loadFastTasks reuses updateTasks for the same Tasks column list after its own short request.
     */
    @Throws(IOException::class)
    fun importTasks(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.tasks) + "...",
                    "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate,Picture")
        return true
    }

    @Throws(IOException::class)
    open fun importDocReasons(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.docReasons) + "...",
                    "DocReasons", "ID,TableID,DESCR,Firm,Client,Contract,Info,Sum,Extra,Sort")
        return true
    }

    @Throws(IOException::class)
    open fun updateDocReasons(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.docReasons) + "...",
                    "DocReasons", "ID,TableID,DESCR,Firm,Client,Contract,Info,Sum,Extra,Sort",true)
        return true
    }

    @Throws(IOException::class)
    fun importDocColumns(): Boolean {
        importTable(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.docColumns) + "...",
                    "DocColumns", "Document,Cell,Title,Value,Color")
        return true
    }

    @Throws(IOException::class)
    fun updateDocColumns(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.docColumns) + "...",
                    "DocColumns", "Document,Cell,Title,Value,Color",true)
        return true
    }

    @Throws(IOException::class)
    fun updateTasks(): Boolean {
        updateTable(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.tasks) + "...",
                    "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate,Picture",true)
        return true
    }

    /**
     * Sends the documents one at a time over the open comm channel. For each: reload it, skip it
     * if it is already sent or unavailable to a background run, serialize it behind its export
     * prefix, send, then read the server's reply lines. A failure affects only the current
     * document and is printed in red. Returns failure only when comm is null; an exception
     * escaping the loop is left to the caller.
     */
    private suspend fun sendDocs(iterator: Iterator<DrariLixDocument>, isBackgroundTask: Boolean): Result<Unit> {
        val comm = comm ?: return Result.failure(NullPointerException())
        var sendDocsHeaderReported = false
        val docInfoFactory = getDocInfoFactory()
        while (iterator.hasNext()) {
            val docFromIterator = iterator.next()
            // Reloads each document from its own context and number, so the checks and the
            // serialized data use the stored state rather than the instance held in the list.
            val doc: DrariLixDocument = docFromIterator.docInfo.load(docFromIterator.drarilixContext, docFromIterator.number)
            if (isBackgroundTask) {
                // Under docSync a background run skips the document equal to openedDoc, and
                // otherwise publishes it as backgroundSendDoc before sending; each later exit from
                // this iteration clears backgroundSendDoc under the same lock.
                val skipDoc = synchronized(Globals.CurrentDatabase!!.docSync) {
                    if (doc != Globals.CurrentDatabase!!.openedDoc) {
                        Globals.CurrentDatabase!!.backgroundSendDoc = doc
                        false
                    } else {
                        true
                    }
                }
                if (skipDoc) {
                    continue
                }
            }
            // Sent documents are always skipped; documents whose backgroundSend is None are
            // skipped only in background runs, so a foreground run sends them as well.
            if (doc.sent || isBackgroundTask && doc.backgroundSend == BackgroundSend.None) {
                if (isBackgroundTask) {
                    synchronized(Globals.CurrentDatabase!!.docSync) {
                        Globals.CurrentDatabase!!.backgroundSendDoc = null
                    }
                }
                continue
            }
            // The !! throws when the factory has no description for the document's class; nothing
            // in this loop catches that, so it ends the whole batch and the list overload turns it
            // into a failure.
            val docInfo = docInfoFactory.fromClass(drarilixContext.dbParams, doc.javaClass)!!
            val s = StringBuilder()
            s.append(docInfo.exportPrefix)
            s.append("\r\n")
            // The document is marked NotConfirmedSend and saved only after Serialize succeeds. If
            // serializing or saving throws, the message is stored with the document through
            // saveSentMessage and this document is not sent.
            val xmlResult = runCatching {
                val res = doc.Serialize()
                doc.backgroundSend = BackgroundSend.NotConfirmedSend
                doc.Save(false)
                res
            }.onFailure { exception ->
                doc.saveSentMessage(exception.message ?: exception.toString())
            }.map { xml -> s.append(xml) }

            // The documents header line is printed once per batch, just before the first request
            // that is actually sent.
            val sendResult = if (xmlResult.isSuccess) {
                val request = xmlResult.getOrThrow()
                if (!sendDocsHeaderReported) {
                    Activity?.AppendText(Globals.context.getString(R.string.labelTableSend) + " " + Globals.context.getString(R.string.documents) + "\n")
                    sendDocsHeaderReported = true
                }

                sendRequestCheckAnswerResult(request.toString(), isBackgroundTask)
            } else {
                Result.failure(xmlResult.exceptionOrNull()!!)
            }

            val receiveResult = if (sendResult.isSuccess) {
                runCatching {
                    // After an accepted request the server answers with lines up to an empty one.
                    // Each line goes to onDocumentSent with vertical tabs turned into newlines; a
                    // failure for one line is printed in red and the remaining lines are still
                    // read.
                    while (true) {
                        val txResult: String = comm.ReceiveString()
                        if (txResult.isEmpty())
                            break
                        Activity?.AppendText(docInfo.descr + " " +  Globals.context.getString(R.string.numberSymbol) + doc.number + "...")
                        runCatching {
                            doc.onDocumentSent(txResult.replace('\u000b', '\n'))
                            Activity?.AppendText(Globals.context.getString(R.string.ok) + "\n")
                        }.onFailure { exception ->
                            val ss = SpannableString(exception.message + "\n")
                            // The span ends at length - 1, so the red colour covers the text but
                            // not the trailing newline.
                            ss.setSpan(ForegroundColorSpan(Color.RED), 0, ss.length - 1, 0)
                            Activity?.AppendText(ss)
                        }
                    }
                }
            } else {
                Result.failure(sendResult.exceptionOrNull()!!)
            }

            // A failed serialization, request or reply read is printed as a skipped document, and
            // the loop continues with the next one.
            receiveResult.exceptionOrNull()?.let { exception ->
                val message = String.format(Globals.context.getString(R.string.documentSkipped), doc.docInfo.descr, doc.number.toString())
                val ss = SpannableString(message + ": " + exception.message + "\n")
                ss.setSpan(ForegroundColorSpan(Color.RED), 0, ss.length - 1, 0)
                Activity?.AppendText(ss)
            }

            if (isBackgroundTask) {
                synchronized(Globals.CurrentDatabase!!.docSync) {
                    Globals.CurrentDatabase!!.backgroundSendDoc = null
                }
            }
        }
        // Per-document failures are only printed, so reaching this line always yields success.
        return Result.success(Unit)
    }

    /**
     * Waits for the shared flag, polling once a second and printing the waiting notice only once,
     * then sends the batch through the iterator overload and resets the flag. An empty list
     * returns success before touching the flag, and a stop request while waiting returns success
     * with nothing sent. Exceptions from the send are caught so the reset below is still reached
     * and the next batch is not blocked.
     */
    internal suspend fun sendDocs(docs: List<DrariLixDocument>, isBackgroundTask: Boolean): Result<Unit> {
        if (docs.isEmpty()) {
            return Result.success(Unit)
        }
        var showDocsWaitingMessage = true
        while (!sendDocsInProgress.compareAndSet(false, true)) {
            if (stop) {
                return Result.success(Unit)
            }

            if (showDocsWaitingMessage) {
                Activity?.AppendText(Globals.context.getString(R.string.msgWaitingBackgroundSendComplete) + "...")
                showDocsWaitingMessage = false
            }
            try {
                delay(1000)
            } catch (ignored: InterruptedException) {
            }
        }

        val result = try {
            sendDocs(docs.iterator(), isBackgroundTask)
        } catch (e: Exception) {
            Result.failure(e)
        }

        sendDocsInProgress.set(false)
        return result
    }

    /**
     * Фабрика описаний документов; может быть переопределена в наследниках.
     */
    protected open fun getDocInfoFactory(): ru.drarilix.multiversion.documents.DocInfoFactory {
        // Each send method asks for a new factory per call. The class returned is the
        // DocInfoFactory imported from this application's documents package, not the base type
        // named in the signature.
        return DocInfoFactory()
    }

    /**
     * Three cases. An ID of 0 or more together with a class sends that document first, followed by
     * every other unsent document with nonzero BackgroundSend. An ID of -1 sends every unsent
     * document with a positive ID. Any other combination, such as a valid ID with a null class,
     * builds an empty list, which the list overload returns as success. Example: ID 15 with a
     * class loads document 15, then adds background-flagged unsent rows from each header table
     * except rows whose ID is 15.
     */
    suspend fun sendDocs(idDoc: Int, docClass: Class<DrariLixDocument>?): Result<Unit> {
        val docs = ArrayList<DrariLixDocument>()
        val docInfoFactory = getDocInfoFactory()
        val list = docInfoFactory.getAll(drarilixContext.dbParams)
        var sendDocID = -1
        if (idDoc >= 0 && docClass != null) {
            val docInfo = docInfoFactory.fromClass(drarilixContext.dbParams, docClass)!!
            try {
                // A failure to load the requested document is logged and leaves sendDocID at -1;
                // the background documents are still collected and sent.
                docs.add(docInfo.load(drarilixContext, idDoc))
                sendDocID = idDoc
            } catch (e: Exception) {
                Log.logError(e)
            }

            for (docInfoEntry in list) {
                val sql = "SELECT ID FROM " + docInfoEntry.headerTable.Name + " WHERE Sent=0 AND ID>0 AND BackgroundSend!=0"
                val cursor = drarilixContext.db.rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(0)
                    if (id != sendDocID) {
                        try {
                            docs.add(docInfoEntry.load(drarilixContext, id))
                        } catch (ignored: Exception) {
                        }

                    }
                }
                cursor.close()
            }
        } else {
            if (idDoc == -1) {
                for (docInfo in list) {
                    val sql = "SELECT ID FROM " + docInfo.headerTable.Name + " WHERE Sent=0 AND ID>0"
                    val cursor = drarilixContext.db.rawQuery(sql, null)
                    while (cursor.moveToNext()) {
                        try {
                            docs.add(docInfo.load(drarilixContext, cursor.getInt(0)))
                        } catch (ignored: Exception) {
                        }
                    }
                    cursor.close()
                }
            }
            sendDocID = idDoc
        }

        return sendDocs(docs, false)
    }

    /**
     * Sends the token waiting in dbParams and blocks the calling thread on join() until the future
     * completes. A null or empty token means nothing is waiting, so no request is made. On success
     * the waiting token is set to "" so it is not sent again; on failure the error is logged and
     * the token stays for the next attempt.
     */
    internal fun sendPushToken() {
        val token = drarilixContext.dbParams.awaitingPushToken ?: return
        if (token.isEmpty()) {
            return
        }
        val future = sendPushTokenAsync(token)
        future.thenApply { s ->
            drarilixContext.dbParams.awaitingPushToken = ""
            s
        }.exceptionally { exception ->
            Log.logError(exception)
            null
        }.join()
    }

    /**
     * Collects every unsent document with nonzero BackgroundSend from all header tables; rows that
     * fail to load are dropped and a failing query is logged. The list is built before connecting,
     * and then sent from the connection callback. If the connection fails, the error is logged and
     * the channel is disconnected.
     */
    override fun sendDocsBackground() {
        val docs = ArrayList<DrariLixDocument>()
        val docInfoFactory = getDocInfoFactory()
        try {
            for (docInfo in docInfoFactory.getAll(drarilixContext.dbParams)) {
                val sql = "SELECT ID FROM " + docInfo.headerTable.Name + " WHERE Sent=0 AND ID>0 AND BackgroundSend!=0"
                val cursor = drarilixContext.db.rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    try {
                        docs.add(docInfo.load(drarilixContext, cursor.getInt(0)))
                    } catch (ignored: Exception) {
                    }
                }
                cursor.close()
            }
        } catch (e: Exception) {
            Log.logError(e)
        }

        // After the documents go the agent's track, the push token and the clients' coordinates.
        startConnect(120, Runnable {
            // runBlocking on Dispatchers.IO blocks the thread that runs this Runnable until both
            // steps finish. The agent track is sent first, and a failure there is logged without
            // stopping the document send that follows.
            runBlocking(Dispatchers.IO) {
                runCatching { sendAgentTrack(true) }.onFailure { Log.logError(it) }
                sendDocsBackground(docs)
            }
        }, ExceptionListener { e ->
            Log.logError(e)
            disconnect()
        })
    }

    /**
     * Counts the Messages rows that match the fixed TableID and Status values, and does nothing
     * when there are none. Otherwise it either shows the messages in the running main form or
     * posts a system notification that reopens it.
     */
    internal fun checkNewMessages() {
        val cursor = drarilixContext.db.rawQuery("SELECT COUNT(*) FROM Messages WHERE TableID=6 AND Status=2", null)
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            var active: Boolean? = false
            when (Globals.mainForm) {
                is DrariLixMaterialActivity -> active = (Globals.mainForm as DrariLixMaterialActivity).active
                is DrariLixActivity -> active = (Globals.mainForm as DrariLixActivity).active
            }
            // Any main form that is neither of the two activity types leaves active false, so the
            // user gets a notification instead of the message screen.
            if (active!!) {

                // UI Thread
                Globals.mainForm.runOnUiThread {
                    NoticeUtils.noticeStandard()
                    MessageUtils.showNewMessages(Globals.mainForm)
                }

            } else {
                val intent = Intent(Globals.context, Globals.mainForm.javaClass)
                // Recent Android versions require PendingIntents to declare mutability, hence
                // FLAG_IMMUTABLE; the intent starts the main form's own activity class.
                val pendingIntent = PendingIntent.getActivity(Globals.mainForm, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                NoticeUtils.noticeMessage(Globals.context, "drarilix_messages_chanel", 0,
                        Globals.context.getString(R.string.msgNotifyUnreadedMessages), Globals.context.getString(R.string.msgNotifyUnreadedMessages),
                        R.drawable.ic_notifi_message, pendingIntent)
            }
        }
        cursor.close()
    }

    /**
     * Snapshots every ClientsGPS row as ID, latitude and longitude; sendClientLocations takes this
     * list so that what is sent and what is copied into Clients after success are the same values.
     */
    fun createClientLocationsExportList(): List<ClientGPS> {
        val cursor = drarilixContext.db.rawQuery("SELECT ID,Latitude,Longitude FROM ClientsGPS", null)
        val exportList = ArrayList<ClientGPS>()
        while (cursor.moveToNext()) {
            exportList.add(ClientGPS(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2)))
        }
        cursor.close()
        return exportList
    }

    /**
     * Builds a "GPSClient" request with one tab-separated line per client and sends it. On success
     * it empties ClientsGPS and writes each sent coordinate pair into its Clients row. On failure
     * the pending coordinates stay in ClientsGPS for the next exchange.
     */
    suspend fun sendClientLocations(exportList: List<ClientGPS>): Result<Unit> {
        Activity?.AppendText(Globals.context.getString(R.string.labelTableSend) + " " + Globals.context.getString(R.string.clientCoordinates) + "\n")
        val s = StringBuilder("GPSClient\r\n")
        // The root locale keeps %f using a dot as the decimal separator on every device locale; %f
        // prints six decimals, so 55.7558 becomes "55.755800".
        val reg = Locale("", "")
        for (c in exportList) {
            s.append(String.format(reg, "%s\t%f\t%f\r\n", c.id, c.latitude, c.longitude))
        }
        val result = sendRequestCheckAnswerResult(s.toString(), true)
        if (result.isSuccess) {
            // ClientsGPS is emptied as a whole, not row by row from the list, and these statements
            // run outside any transaction.
            drarilixContext.db.execSQL("DELETE FROM ClientsGPS")
            for (c in exportList) {
                drarilixContext.db.execSQL("UPDATE Clients SET Latitude = ?,Longitude = ? WHERE id = ?",
                        arrayOf<Any?>(c.latitude, c.longitude, c.id))
            }
        }
        return result
    }

    /**
     * Sends the ID and status of every row in Messages, each on its own line after the "MSGStatus"
     * line. An empty table returns success without any request, and the ok text is printed only
     * when the request is accepted.
     */
    suspend fun sendMessageStatuses(): Result<Unit> {
        //ожидающие отправки статусы сообщений
        val s = StringBuilder()
        s.append("MSGStatus\r\n")
        val msgsCursor = drarilixContext.db.rawQuery("SELECT ID,Status FROM Messages", null)
        var noStatuses = true
        while (msgsCursor.moveToNext()) {
            noStatuses = false
            s.append(msgsCursor.getString(0)).append("\t").append(msgsCursor.getInt(1)).append("\r\n")
        }
        msgsCursor.close()

        if (noStatuses) {
            return Result.success(Unit)
        }
        Activity?.AppendText(Globals.context.getString(R.string.labelTableSend) + " " + Globals.context.getString(R.string.messageStatuses) + "...")
        val result = sendRequestCheckAnswerResult(s.toString(), true)
        if (result.isSuccess) {
            Activity?.AppendText(Globals.context.getString(R.string.ok) + "\n")
        }
        return result
    }

    /**
     * Requests the message list and imports it into Messages through importMessages. An exception
     * from the import is returned as a failure, not thrown; a refused request returns the
     * request's own error.
     */
    suspend fun loadMessages(): Result<Unit> {
        val result = sendRequestCheckAnswerResult("Messages\r\n", false)
        if (result.isSuccess) {
            return runCatching<Unit> {
                importMessages()
            }
        }
        return Result.failure(result.exceptionOrNull()!!)
    }

    /**
     * Lists the files directly inside the goods, clients and tasks photo subdirectories under the
     * configured photo root; a subdirectory that cannot be opened contributes nothing.
     */
    private fun getExistsPhotos(): Collection<DocumentFile> {
        val rootUri = drarilixContext.dbParams.getPhotoDirUri(drarilixContext.context)
        val uriGood = FileUtils.appendPath(rootUri, Good.staticPhotoSubdirectory)
        val uriClients = FileUtils.appendPath(rootUri, Client.staticPhotoSubdirectory)
        val uriTasks = FileUtils.appendPath(rootUri, Task.staticPhotoSubdirectory)
        val dirGood = FileUtils.getDirDocumentFile(drarilixContext.context, uriGood)
        val filesGood = dirGood?.listFiles()?.toList() ?: emptyList()
        val dirClient = FileUtils.getDirDocumentFile(drarilixContext.context, uriClients)
        val filesClient = dirClient?.listFiles()?.toList() ?: emptyList()
        val dirTask = FileUtils.getDirDocumentFile(drarilixContext.context, uriTasks)
        val filesTasks = dirTask?.listFiles()?.toList() ?: emptyList()
        return filesGood + filesClient + filesTasks
    }

    /// Получаем список новых фото и список удаленных фото: <Новые фото, Удаленные фото>
    fun getNewDelPhotos(dbModel: DatabaseModel): Pair<Collection<String>, Collection<String>> {
        val actualPhotos = dbModel.goodsStaticPhotos.map { Good.staticPhotoSubdirectory + "/" + it } +
                dbModel.clientsStaticPhotos.map { Client.staticPhotoSubdirectory + "/" + it } +
                dbModel.tasksStaticPhotos.map { Task.staticPhotoSubdirectory + "/" + it }
        // Files without a parent or without a name are dropped from the comparison.
        val existsPhotos = getExistsPhotos().mapNotNull { file ->
            file.parentFile?.name?.let { dirName -> file.name?.let { fileName -> "$dirName/$fileName" } }
        }
        val actualPhotoSet = actualPhotos.toSet()
        val existsPhotoSet = existsPhotos.toSet()
        // Photos taken here and not sent yet are not the server's to delete.
        val unsent = drarilixContext.db.rawQuery("SELECT Path FROM Photos WHERE Sent=0", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }

        // Example: expected {goods/a.jpg, goods/b.jpg}, stored {goods/b.jpg, goods/c.jpg} and
        // unsent {goods/c.jpg} give new {goods/a.jpg} and nothing to delete. Unsent Photos paths
        // are subtracted only when their Path text has the same "subdirectory/name" form.
        val newPhotos = actualPhotoSet - existsPhotoSet
        val delPhotos = existsPhotoSet - actualPhotoSet - unsent

        return Pair(newPhotos, delPhotos)
    }

    @Throws(MessageException::class)
    private fun deletePhotos(photos: Collection<String>) {
        val rootUri = drarilixContext.dbParams.getPhotoDirUri(drarilixContext.context)
        photos.forEach {
            FileUtils.getSingleDocumentFile(drarilixContext.context, rootUri, it)?.delete() ?: return
        }
    }

    /**
     * For protocol versions below 90 it runs the legacy loader instead. Otherwise it computes new
     * and deleted photos from the database lists, deletes the deleted ones, and downloads each new
     * photo with its own GetPhoto request. Errors from the server are grouped by text and printed
     * at the end, and the channel is disconnected in every case.
     */
    @Throws(MessageException::class)
    fun loadPhotos() {
        if (UserSettings.getProtocolVersion(drarilixContext.db).versionCode < 90) {
            loadPhotosBefore90()
            return
        }

        val agentCode = drarilixContext.dbParams.agentCode

        val dbModel = DatabaseModel(drarilixContext.db)
        val (newPhotos, deletedPhotos) = getNewDelPhotos(dbModel)

        // Deletion happens before any connection, so stale files are removed even when nothing
        // needs to be downloaded or the download later fails.
        deletePhotos(deletedPhotos)
        Activity?.AppendText("\n${drarilixContext.context.getString(R.string.deleted_photos, deletedPhotos.size)}\n")

        // With no new photos the method returns before startConnect, so no connection is opened at
        // all.
        if (newPhotos.isEmpty()) {
            Activity?.AppendText("${drarilixContext.context.getString(R.string.loaded_photos, 0)}\n")
            return
        }

        val createdDirs = hashSetOf<Uri>()
        val errors = hashMapOf<String, MutableList<String>>()
        var loaded = 0

        try {
            val rootUri = drarilixContext.dbParams.getPhotoDirUri(drarilixContext.context)
            startConnect(60, Communication.DataExchangeModeEnum.Download)
            val comm = comm!!
            val bytes = ByteArray(16384)

            for (photoInfo in newPhotos) {
                // With an attached activity the progress line is refreshed before photos 0, 10, 20
                // and so on, counting by successful loads only.
                if ((Activity != null && (loaded % 10) == 0) || loaded == newPhotos.size) {
                    Activity?.UpdateLastLine(String.format(Globals.context.getString(R.string.load_photos_size), loaded.toString(), newPhotos.size))
                }

                // photoInfo has the form "subdirectory/name", so element 1 is the bare file name
                // the server expects, for example "goods/x.jpg" gives "x.jpg".
                val photoName = photoInfo.split("/")[1]

                // The server answers with an empty line when the photo exists, and then sends its
                // size on a line of its own followed by the raw bytes; any other answer is the
                // error text and no bytes follow.
                comm.SendString("GetPhoto\t${agentCode}\t${photoName}\r\n")
                comm.SendFinish()
                val result = comm.ReceiveString()
                if (result != "") {
                    errors.getOrPut(result) { mutableListOf() }.add(photoName)
                    continue
                }

                // Изображение найдено
                var nrBytes = comm.ReceiveString().toUInt().toInt()

                // Bytes are written to a ".part" file next to the target, and the existing photo
                // is deleted and replaced only after every byte has arrived, so an interrupted
                // transfer leaves the previous file in place.
                val tempFile = FileUtils.getSingleDocumentFile(drarilixContext.context, rootUri, "$photoInfo.part")!!
                val tempFileParentUri = FileUtils.getParent(tempFile.uri)
                // createdDirs remembers parent folders already checked, so the existence check and
                // creation run once per folder rather than once per photo.
                if (tempFileParentUri != null && !createdDirs.contains(tempFileParentUri)) {
                    val tempFileParent = FileUtils.getDirDocumentFile(drarilixContext.context, tempFileParentUri)!!
                    if (!tempFileParent.exists()) {
                        FileUtils.createSubdirs(drarilixContext.context, tempFileParentUri)
                    }
                    createdDirs.add(tempFileParentUri)
                }

                if (tempFile.exists()) {
                    tempFile.delete()
                }

                val outputStream: OutputStream = drarilixContext.context.contentResolver.openOutputStream(tempFile.uri)!!
                // Reads at most 16384 bytes per call, the buffer size, until the announced size is
                // used up; a negative count means the connection dropped and aborts the remaining
                // photos.
                while (nrBytes > 0) {
                    val loadBlockSize = comm.ReceiveData(bytes, nrBytes.coerceAtMost(16384))
                    if (loadBlockSize < 0) {
                        throw MessageException(drarilixContext.context.getString(R.string.msgConnectionLost))
                    }
                    outputStream.write(bytes, 0, loadBlockSize)
                    nrBytes -= loadBlockSize
                }
                outputStream.close()

                val file = FileUtils.getSingleDocumentFile(drarilixContext.context, rootUri, photoInfo)!!
                if (file.exists()) {
                    file.delete()
                }
                // DocumentFile.renameTo takes a display name, so the file keeps its folder and
                // only loses the ".part" suffix.
                tempFile.renameTo(photoName)
                loaded++
            }
        } catch (error: MessageException) {
            Activity?.AppendText("\n${drarilixContext.context.getString(R.string.labelError)} ${error.message}\n")
            Activity?.AlertError(error.message ?: error.toString())
        } catch (error: Exception) {
            Log.logError(error)
            Activity?.AppendText("\n${drarilixContext.context.getString(R.string.labelError)} ${error.message}\n")
            Activity?.AlertError(drarilixContext.context.getString(R.string.labelError), error.message ?: error.toString())
        } finally {
            // Runs even after an abort, so the errors gathered up to that point are still shown
            // and the channel is always closed.
            showLoadPhotoErrors(errors)
            disconnect()
        }

        Activity?.AppendText("${drarilixContext.context.getString(R.string.loaded_photos, loaded)}\n")
    }

    /**
     * Prints one red line per distinct server error with the number of photos that got it, and
     * logs each affected photo name separately.
     */
    private fun showLoadPhotoErrors(errors: HashMap<String, MutableList<String>>) {
        Activity?.AppendText("\n")
        val errorLabel = drarilixContext.context.getString(R.string.error)
        for ((error, photos) in errors) {
            val sequence = "$errorLabel $error: ${photos.size}\n"
            val message = SpannableString(sequence)
            message.setSpan(ForegroundColorSpan(Color.RED), 0, message.length - 1, 0)
            Activity?.AppendText(message)
            for (photo in photos) {
                Log.logError("$error: $photo", null)
            }
        }
    }


    // Загрузка фото для версий протокола ниже 90
    private fun loadPhotosBefore90() {
        // Legacy protocol: one GetPhotos request, an empty answer meaning success, then a stream
        // of "action\tfile name" lines up to an empty line. Each Delete or New line is
        // acknowledged with PhotoDeleted or PhotoLoaded. A New line is followed by a size line and
        // that many raw bytes.
        var nLoaded = 0
        var nRemoved = 0
        val nTotal: Int

        Activity?.AppendText(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.photos) + "\n")
        val agentCode = drarilixContext.dbParams.agentCode
        // The expected total comes from dbParams, and after each handled photo the remaining count
        // is saved back, so an interrupted run keeps the number still outstanding.
        nTotal = drarilixContext.dbParams.photoNewSize
        try {
            val bytes = ByteArray(16384)
            startConnect(60, Communication.DataExchangeModeEnum.Download)
            // A null comm after startConnect returns from the method; the finally block still
            // disconnects.
            val comm = comm ?: return
            comm.SendString("GetPhotos\t" + agentCode + "\r\n")
            comm.SendFinish()
            var s = comm.ReceiveString()
            if (s != "") {
                throw MessageException(s)
            }
            val uriDir = drarilixContext.dbParams.getPhotoDirUri(drarilixContext.context)

            // <subdirectory, subdirectoryDocumentFile>
            val subdirDocumentFiles = HashMap<String, DocumentFile?>()

            while (true) {
                s = comm.ReceiveString()!!
                if (s.isEmpty()) {
                    break
                }

                // Any line that does not split into exactly two fields aborts the whole load with
                // a MessageException.
                val vars = s.split("\t").toTypedArray()
                if (vars.size != 2) {
                    throw MessageException("Неверный формат ответа")
                }
                val action = vars[0]
                val photoFileName = vars[1]
                val nameParts = photoFileName.split("_").toTypedArray()
                var subdirectory: String? = null
                // The third underscore-separated part, up to its first dot, picks the folder:
                // "a_b_4.jpg" gives 4 and the goods folder. A name with fewer parts or another
                // number is skipped, and a non-numeric part throws and aborts the load.
                if (nameParts.size >= 3) {
                    when (nameParts[2].split(*charArrayOf('.')).toTypedArray()[0].toInt()) {
                        1 -> subdirectory = Client.staticPhotoSubdirectory
                        4 -> subdirectory = Good.staticPhotoSubdirectory
                        34 -> subdirectory = Task.staticPhotoSubdirectory
                    }
                }

                // Skipped files are still acknowledged, and for New their bytes are read and
                // thrown away so the next line read is the next command rather than image data.
                if (subdirectory == null) {
                    Activity?.AppendText("\nПропущен " + photoFileName + "\n")
                    if (action == "Delete") {
                        comm.SendString("PhotoDeleted\t" + agentCode + "\t" + photoFileName)
                        comm.SendFinish()
                    } else if (action == "New") {
                        val nrBytesString = comm.ReceiveString()!!
                        var nrBytes = nrBytesString.toInt()
                        while (nrBytes > 0) {
                            val skippedBytes = comm.ReceiveData(bytes, nrBytes.coerceAtMost(16384))
                            if (skippedBytes < 0) {
                                throw MessageException(drarilixContext.context.getString(R.string.msgConnectionLost))
                            }
                            nrBytes -= skippedBytes
                        }
                        comm.SendString("PhotoLoaded\t" + agentCode + "\t" + photoFileName)
                        comm.SendFinish()
                    }
                    continue
                }

                // Folder handles are cached per subdirectory name; a missing folder is created
                // once, and a folder that still cannot be opened afterwards aborts the load.
                var destFolder: DocumentFile? = subdirDocumentFiles[subdirectory]
                if (destFolder == null) {
                    val uriSubdir = FileUtils.appendPath(uriDir, subdirectory)
                    destFolder = FileUtils.getDirDocumentFile(drarilixContext.context, uriSubdir)
                    if (destFolder == null || !destFolder.exists()) {
                        FileUtils.createSubdirs(drarilixContext.context, uriDir, subdirectory)
                        destFolder = FileUtils.getDirDocumentFile(drarilixContext.context, uriSubdir)
                        if (destFolder == null) {
                            throw MessageException(String.format(drarilixContext.context.getString(R.string.msgCantCreateDir), subdirectory))
                        }
                    }
                    subdirDocumentFiles[subdirectory] = destFolder
                }

                // A Delete is counted and acknowledged even when no such file exists locally.
                if (action == "Delete") {
                    val uri = FileUtils.appendPath(uriDir, "$subdirectory/$photoFileName")
                    val file = FileUtils.getSingleDocumentFile(drarilixContext.context, uri)
                    if (file != null && file.exists()) {
                        file.delete()
                    }
                    nRemoved++
                    if ((Activity != null && ((nLoaded + nRemoved) % 10) == 0) || (nLoaded + nRemoved) == nTotal) {
                        Activity?.UpdateLastLine(String.format(Globals.context.getString(R.string.load_photos_size), (nLoaded + nRemoved).toString(), nTotal.toString()))
                    }
                    comm.SendString("PhotoDeleted\t" + agentCode + "\t" + photoFileName)
                    comm.SendFinish()
                    drarilixContext.dbParams.savePhotoNewSize(nTotal - (nLoaded + nRemoved))
                } else if (action == "New") {
                    // Any existing file with the same name is deleted first so createFile does not
                    // produce a second file beside it.
                    val uri = FileUtils.appendPath(uriDir, "$subdirectory/$photoFileName")
                    val file = FileUtils.getSingleDocumentFile(drarilixContext.context, uri)
                    if (file != null && file.exists()) {
                        file.delete()
                    }

                    val newPhotoFile = destFolder!!.createFile("image/*", photoFileName)
                            ?: throw MessageException(String.format(drarilixContext.context.getString(R.string.msgCantCreateFile), photoFileName))
                    val outputStream: OutputStream = drarilixContext.context.contentResolver.openOutputStream(newPhotoFile.uri)!!
                    val sizeText = comm.ReceiveString()!!
                    var nBytes = sizeText.toInt()
                    while (nBytes > 0) {
                        val nrBytes = comm.ReceiveData(bytes, nBytes.coerceAtMost(16384))
                        if (nrBytes < 0) {
                            throw MessageException(drarilixContext.context.getString(R.string.msgConnectionLost))
                        }
                        outputStream.write(bytes, 0, nrBytes)
                        nBytes -= nrBytes
                    }
                    outputStream.close()
                    comm.SendString("PhotoLoaded\t" + agentCode + "\t" + photoFileName)
                    comm.SendFinish()
                    nLoaded++
                    if ((Activity != null && ((nLoaded + nRemoved) % 10) == 0) || (nLoaded + nRemoved) == nTotal) {
                        Activity?.UpdateLastLine(String.format(Globals.context.getString(R.string.load_photos_size), (nLoaded + nRemoved).toString(), nTotal.toString()))
                    }
                    drarilixContext.dbParams.savePhotoNewSize(nTotal - (nLoaded + nRemoved))
                }
            }
        } catch (e: MessageException) {
            Activity?.AppendText("\n" + drarilixContext.context.getString(R.string.labelError) + e.message + "\n")
            Activity?.AlertError(e.message ?: e.toString())
        } catch (e: Exception) {
            Log.logError(e)
            Activity?.AppendText("\n" + drarilixContext.context.getString(R.string.labelError) + e.message + "\n")
            Activity?.AlertError(drarilixContext.context.getString(R.string.labelError), e.message ?: e.toString())
        } finally {
            disconnect()
        }

        // These totals are printed after both normal completion and an abort, so they show what
        // was done before the failure.
        Activity?.AppendText("\nЗагружено " + nLoaded + " фотографий\n")
        Activity?.AppendText("Удалено " + nRemoved + " старых фотографий\n")
    }

    /**
     * Sends each listed photo from the given folder and returns the paths the server acknowledged.
     * Each photo goes as a header line "agent\ttype\tname\tsize", then its raw bytes, then Flush,
     * and an empty reply means success. A non-empty reply throws a MessageException, which ends
     * the loop, and the paths sent before it are not returned to the caller.
     */
    @Throws(IOException::class, MessageException::class)
    fun sendPhotos(photoType: String, photoPaths: Array<String>, uriPhotoDir: Uri): List<String> {
        val sent = ArrayList<String>()
        val comm = comm ?: return sent
        val bytes = ByteArray(16384)
        val photoDir = FileUtils.getDirDocumentFile(drarilixContext.context, uriPhotoDir)
        if (photoDir == null || !photoDir.exists()) {
            Activity?.AppendText(Globals.context.getString(R.string.msgImagesNotFound) + "\n")
            return sent
        }

        // Наличие файлов в директории отправки
        val files = photoDir.listFiles()
        // Only the folder's emptiness is checked here; each listed path is then resolved on its
        // own and may still be missing.
        if (files.isEmpty()) {
            Activity?.AppendText(Globals.context.getString(R.string.msgImagesNotFound) + "\n")
            return sent
        }

        for (pathSendFile: String in photoPaths) {
            val photoFile = FileUtils.getSingleDocumentFile(drarilixContext.context, uriPhotoDir, pathSendFile)
            // Missing entries, folders, empty files, names not ending in ".jpg" and unreadable
            // files are skipped without a message; the ".jpg" check is case-sensitive.
            if (photoFile == null || photoFile.isDirectory || photoFile.length() == 0L || !(photoFile.name!!.endsWith(".jpg")) || !photoFile.canRead()) {
                continue
            }

            Activity?.AppendText(Globals.context.getString(R.string.sendPhotos) + " " + photoFile.name + "...")
            // The size in the header is the file length read before streaming, so the server
            // expects exactly that many bytes.
            val sendPhotoString = String.format("%s\t%s\t%s\t%d\r\n",
                    drarilixContext.dbParams.agentCode,
                    photoType,
                    photoFile.name,
                    photoFile.length())
            comm.SendString(sendPhotoString)
            comm.SendFinish()

            // The server's reply is read only when the stream opened, so only those photos can
            // reach the result list.
            val inputStream: InputStream? = drarilixContext.context.contentResolver.openInputStream(photoFile.uri)

            if (inputStream != null) {
                inputStream.use {
                    while (true) {
                        val readBytesNumber = it.read(bytes)
                        if (readBytesNumber > 0) {
                            comm.SendData(bytes, readBytesNumber)
                        } else {
                            break
                        }
                    }
                    comm.Flush()
                }

                val result = comm.ReceiveString()
                if (result != "") {
                    throw MessageException(result)
                }
                Activity?.AppendText(Globals.context.getString(R.string.ok) + "\n")
                sent.add(pathSendFile)
            }
        }
        return sent
    }

    /**
     * Older form of sendPhotos that sends every suitable file in the folder rather than a given
     * list, using the same header, byte stream and reply check. When delete is true, each file is
     * removed right after the server accepts it.
     */
    @Throws(IOException::class, MessageException::class)
    @Deprecated("")
    fun sendPhotos(photoType: String?, uriPhotoDir: Uri, delete: Boolean) {
        // Компонент взаимодействия с сервером
        val comm = comm ?: return

        // Буфер для передачи изображения (фотографии)
        val bytes = ByteArray(16384)

        // Папка, которая содержит отправляемые файлы
        val photoDir = FileUtils.getDirDocumentFile(drarilixContext.context, uriPhotoDir)
        if (photoDir == null || !photoDir.exists()) {
            Activity?.AppendText(Globals.context.getString(R.string.msgImagesNotFound) + "\n")
            return
        }

        val files = photoDir.listFiles()

        if (files.isEmpty()) {
            Activity?.AppendText(Globals.context.getString(R.string.msgImagesNotFound) + "\n")
            return
        }

        // Обход всех файлов в папке отправки
        for (photoFile: DocumentFile in files) {
            if (photoFile.isDirectory || photoFile.length() == 0L || !(photoFile.name!!.endsWith(".jpg")) || !photoFile.canRead()) {
                continue
            }

            Activity?.AppendText(Globals.context.getString(R.string.sendPhotos) + " " + photoFile.name + "...")
            val s = String.format("%s\t%s\t%s\t%d\r\n",
                    drarilixContext.dbParams.agentCode,
                    photoType,
                    photoFile.name,
                    photoFile.length())
            comm.SendString(s)
            comm.SendFinish()

            val inputStream: InputStream? = drarilixContext.context.contentResolver.openInputStream(photoFile.uri)
            if (inputStream != null) {
                inputStream.use {
                    while (true) {
                        val readBytesNumber = it.read(bytes)
                        if (readBytesNumber > 0) {
                            comm.SendData(bytes, readBytesNumber)
                        } else {
                            break
                        }
                    }
                    comm.Flush()
                }

                val result = comm.ReceiveString()
                if (result != "") {
                    throw MessageException(result)
                }

                if (delete) {
                    photoFile.delete()
                }
                Activity?.AppendText(Globals.context.getString(R.string.ok) + "\n")
            }
        }
    }

    /**
     * Requests current stock rests and, if the request is accepted, replaces every Rest in one
     * transaction: all rests are set to 0, then each "goodId\trest" line updates one good. The
     * transaction is marked successful only after the empty end line, so a read or parse failure
     * rolls the zeroing back. Returns success without a request when comm is null, and every
     * failure is logged before it is returned.
     */
    open suspend fun loadFastRests(): Result<Unit> {
        val comm = comm ?: return Result.success(Unit)
        Activity?.AppendText(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.rests) + "...")
        val sendResult = sendRequestCheckAnswerResult("FastRests", true)

        val result = if (sendResult.isSuccess) {
            drarilixContext.db.beginTransaction()
            drarilixContext.db.execSQL("UPDATE Goods SET Rest=0")

            // The SQL names ?2 before ?1, but binding is by index: index 1 is the ID, so
            // "G1\t12.5" sets Rest 12.5 for good G1.
            val loadResult = runCatching<Unit> {
                drarilixContext.db.compileStatement("UPDATE Goods SET Rest=?2 WHERE ID=?1").use { st ->
                    while (true) {
                        val s = comm.ReceiveString()!!
                        if (s.isEmpty()) {
                            break
                        }
                        val ss = s.split("\t").toTypedArray()
                        st.bindString(1, ss[0])
                        st.bindString(2, ss[1])
                        st.execute()
                    }
                    drarilixContext.db.setTransactionSuccessful()
                    Activity?.AppendText(Globals.context.getString(R.string.ok) + "\n")
                }
            }

            // endTransaction runs on both paths; an exception from it is only logged, so the
            // returned result reflects the load alone.
            try {
                drarilixContext.db.endTransaction()
            } catch (e: Exception) {
                Log.logError(e)
            }
            loadResult
        } else {
            Result.failure(sendResult.exceptionOrNull()!!)
        }

        result.exceptionOrNull()?.let { Log.logError(it) }
        return result
    }

    /**
     * Requests tasks and applies them through updateTasks. An exception from updateTasks is
     * swallowed and success is still returned; only a refused request gives a failure.
     */
    suspend fun loadFastTasks(): Result<Unit> {
        Activity?.AppendText(Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(R.string.tasks) + "...")
        val result = sendRequestCheckAnswerResult("FastTasks", true)
        if (result.isSuccess) {
            runCatching {
                updateTasks()
            }
            return Result.success(Unit)
        }
        return Result.failure(result.exceptionOrNull()!!)
    }

    /**
     * Requests a report with its parameters and, once the request is accepted, writes each
     * returned report block to its own file in the reports folder. Results arrive through
     * onSuccess or onError rather than a return value, and a null comm reports a
     * NullPointerException through onError.
     */
    fun loadReport(reportId: String, reportName: String, parameters: String, onSuccess: Runnable, onError: ExceptionListener) {
        val comm = this.comm ?: run {
            onError.accept(NullPointerException())
            return
        }

        Activity?.AppendText(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.report) + " " + reportName + "\n")
        // The request is "Report", the report ID and the parameter text, each on its own
        // CRLF-terminated line; the parameters may themselves hold several lines, as
        // loadRouteReport builds them.
        sendRequestCheckAnswer("Report\r\n" + reportId + "\r\n" + parameters + "\r\n", false, Runnable {
            Activity?.AppendText(Globals.context.getString(R.string.serverPrepareReport) + "\n")
            try {
                while (comm.DataPresent()) {
                    val headers = comm.ReceiveString()!!
                    if (headers.isEmpty()) {
                        //данные закончились
                        break
                    }
                    Activity?.AppendText(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.report) + "...")

                    // Заголовок: клиент, договор, кодировка, склад (части имени файла, как в ReportViewer)
                    val headersArray = headers.split("\t").toTypedArray()
                    if (headersArray.isEmpty()) {
                        throw MessageException(Globals.context, R.string.msgInvalidParametersCount)
                    }
                    // Missing header fields default to "" and the encoding to Windows-1251:
                    // "C1\t\tUTF-8" gives client C1, no contract, UTF-8 and no storage.
                    val clientId = headersArray[0].trim()
                    val contractId = if (headersArray.size > 1) headersArray[1].trim() else ""
                    val encoding = if (headersArray.size > 2) headersArray[2].trim() else "Windows-1251"
                    val storageId = if (headersArray.size > 3) headersArray[3].trim() else ""
                    val filename = ru.drarilix.multiversion.communication.DataExchange.getReportFilename(reportId, clientId, contractId, storageId)

                    //Храним только по одному файлу на отчет
                    val reportsDir = File("${drarilixContext.dbParams.reportsDir}/")
                    val reportFile = File("${drarilixContext.dbParams.reportsDir}/${filename}")
                    // The name built from server fields is rejected if it resolves outside the
                    // reports folder, for example through "..", so the writes below stay inside
                    // that folder.
                    if (!isInsideDir(reportsDir, reportFile)) {
                        throw IOException("Invalid report file name: $filename")
                    }
                    //Сначала удаляем файл, он может не использоваться
                    reportFile.delete()

                    // Lines are written as received with nothing added between them, in the
                    // encoding from the header; use closes the writer even when a read fails.
                    OutputStreamWriter(FileOutputStream(reportFile), encoding).use { s ->
                        while (comm.DataPresent()) {
                            val line = comm.ReceiveString()!!
                            if (line.isEmpty()) {
                                break
                            }
                            s.write(line)
                        }
                    }
                    Log.logDebug("Received report exists: ${reportFile.exists()}")
                    Log.logDebug("Received report size: ${reportFile.length()}")
                    Activity?.AppendText(Globals.context.getString(R.string.ok) + "\n")
                }
            } catch (e: Exception) {
                // Any failure while reading or writing goes to onError and onSuccess is not
                // called, so the caller receives exactly one of the two from this callback.
                onError.accept(e)
                return@Runnable
            }
            onSuccess.run()
        }, onError)
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
     * separator keeps a sibling such as "/data/reports2/x" from matching base "/data/reports".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalPath.trimEnd(File.separatorChar) + File.separator
        return file.canonicalPath.startsWith(base)
    }

    /**
     * Requests a route between a start point and two clients, and passes all reply lines to
     * onSuccess joined by '\n', each line followed by one. An IOException while reading goes to
     * onError; other exceptions are not caught in this callback.
     */
    fun loadRoute(fromLat: Double, fromLon: Double, fromClientId: String, toClientId: String, onSuccess: StringListener, onError: ExceptionListener) {
        val comm = this.comm ?: run {
            onError.accept(NullPointerException())
            return
        }
        Activity?.AppendText(Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(R.string.route) + "\n")
        // Doubles are concatenated with Double.toString, which always uses a dot, so 55.75 is sent
        // as "55.75" whatever the device locale.
        sendRequestCheckAnswer("Route\r\n" + fromLat + "\t" + fromLon + "\r\n" + fromClientId + "\t" + toClientId + "\r\n",
                false, Runnable {
            val data = StringBuilder()
            try {
                while (comm.DataPresent()) {
                    val line = comm.ReceiveString()!!
                    if (line.isEmpty()) {
                        //данные закончились
                        break
                    }
                    data.append(line).append('\n')
                }
            } catch (e: IOException) {
                onError.accept(e)
                return@Runnable
            }
            onSuccess.accept(data.toString())
        }, onError)
    }

    /**
     * Converts Calendar's day numbering, where Sunday comes first, to Monday = 1 through Sunday =
     * 7 as stored in Routes.WeekDay; an unexpected value would stay 0.
     */
    private fun getCurrentWeekDay(): Int {
        val today = Calendar.getInstance()
        var drarilixDayOfWeek = 0
        when (today.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> drarilixDayOfWeek = 1
            Calendar.TUESDAY -> drarilixDayOfWeek = 2
            Calendar.WEDNESDAY -> drarilixDayOfWeek = 3
            Calendar.THURSDAY -> drarilixDayOfWeek = 4
            Calendar.FRIDAY -> drarilixDayOfWeek = 5
            Calendar.SATURDAY -> drarilixDayOfWeek = 6
            Calendar.SUNDAY -> drarilixDayOfWeek = 7
        }
        return drarilixDayOfWeek
    }

    //загрузка отчета по клиентам маршрута текущего дня недели
    private fun loadRouteReport(reportId: String, reportName: String, onSuccess: Runnable, onError: ExceptionListener) {
        // Collects today's route clients and requests the given report for them; with no clients
        // on today's route it calls onSuccess without any request.
        val cursor = drarilixContext.db.rawQuery("SELECT Client FROM Routes WHERE WeekDay = " + getCurrentWeekDay(), null)
        var rbiClients = ""
        while (cursor.moveToNext()) {
            val otherClient = cursor.getString(0)
            if (rbiClients.isNotEmpty()) {
                // Clients are joined with a tab, a space and CRLF, and each ID is trimmed: "A" and
                // "B " give "A\t \r\nB".
                rbiClients += "\t \r\n"
            }
            rbiClients += otherClient.trim()
        }
        cursor.close()
        if (rbiClients.isNotEmpty()) {
            loadReport(reportId, reportName.trim(), rbiClients, onSuccess, onError)
        } else {
            onSuccess.run()
        }
    }

    /**
     * Рекурсивный метод для поочередной загрузки отчетов с признаком LOADR = 1
     */
    private fun loadRouteReport(cursor: Cursor, onSuccess: Runnable, onError: ExceptionListener) {
        // Walks the Reports cursor one row per call. Rows whose LOADR is not 1 are passed over by
        // an immediate recursive call, while a matching row loads its route report and moves on
        // from that report's success callback. The cursor is closed at the end of the rows or on
        // the first error, which then goes to onError.
        if (!cursor.moveToNext()) {
            cursor.close()
            onSuccess.run()
            return
        }
        // Column 2 is LOADR from the query in loadRouteReports; columns 0 and 1 are ID and DESCR.
        val filter = cursor.getShort(2).toInt()
        if (filter != 1) {
            loadRouteReport(cursor, onSuccess, onError)
            return
        }
        val reportId = cursor.getString(0)
        val descr = cursor.getString(1)
        loadRouteReport(reportId, descr, Runnable { loadRouteReport(cursor, onSuccess, onError) }, ExceptionListener { e ->
            cursor.close()
            onError.accept(e)
        })
    }

    /**
     * Suspends until the callback chain calls one of its two listeners; the e!! throws if the
     * error listener receives a null exception.
     */
    suspend fun loadRouteReportsSuspend() {
        suspendCoroutine<Unit> { cont ->
            loadRouteReports(
                Runnable {
                    cont.resume(Unit)
                },
                ExceptionListener { e ->
                    cont.resumeWithException(e!!)
                }
            )
        }
    }

    /**
     * The cursor is handed over to the recursive loader, which closes it.
     */
    private fun loadRouteReports(onSuccess: Runnable, onError: ExceptionListener) {
        val cursor = drarilixContext.db.rawQuery("SELECT ID,DESCR,LOADR FROM Reports;", null)
        loadRouteReport(cursor, onSuccess, onError)
    }

    fun clearPhotosTable() {
        // Removes every row of Photos, including rows with Sent=0, which getNewDelPhotos uses to
        // protect local photos from deletion.
        drarilixContext.db.execSQL("DELETE FROM Photos")
    }

    /**
     * Дополнительная обработка для таблицы Settings после загрузки ее
     * данных агенту.
     *
     * @return true, если все выполнено успешно
     */
    private fun postprocessSettings(): Boolean {
        // Called only from importSettings, after the Settings rows are loaded.
        return true
    }

    /**
     * Дополнительная проверка для номенклатуры в документе
     *
     * @param doc документ, в котором дополнительно проверяется номенклатура
     * @return true, если проверка пройдена
     */
    protected open fun checkGoodPresents(doc: DrariLixDocument): Boolean {
        // This class accepts every document, so only a subclass override can reject one here.
        return true
    }

    /**
     * Дополнительная проверка для суммы по документу
     *
     * @param doc документ, в котором дополнительно проверяется сумма
     * @return true, если проверка пройдена
     */
    protected open fun checkSum(doc: DrariLixDocument): Boolean {
        // Returns true for any document here; a subclass supplies any real sum check.
        return true
    }
}
