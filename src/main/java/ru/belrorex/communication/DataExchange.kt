package ru.belrorex.communication

import java.io.IOException
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R
import ru.belrorex.documents.DocInfoFactory

/**
 * Exchange of version 5.5: the 5.4 protocol with the 5.5 schema. Goods carry no group and no rest
 * (groups come in GoodGroupAssign, rests per firm and storage in GoodRests), and the server sends
 * the 5.5 tables GoodGroupAssign, GoodRests, ClientGoods, Labels, DocReasons67 and
 * DocReasonTables.
 */
open class DataExchange(drarilixContext: DrariLixContext, activity: IDataExchangeActivity?) :
    ru.pelsatro.communication.DataExchange(drarilixContext, activity) {

    private fun loadLabel(name: Int): String =
        Globals.context.getString(R.string.labelTableLoad) + " " + Globals.context.getString(name) + "..."

    private fun updateLabel(name: Int): String =
        Globals.context.getString(R.string.labelTableUpdate) + " " + Globals.context.getString(name) + "..."

    /** Documents are sent with the 5.5 document kinds. */
    override fun getDocInfoFactory(): ru.drarilix.multiversion.documents.DocInfoFactory = DocInfoFactory()

    @Throws(IOException::class)
    override fun importGoods(): Boolean {
        importTable(loadLabel(R.string.goods), "Goods", GOODS_COLUMNS)
        return true
    }

    @Throws(IOException::class)
    override fun updateGoods(): Boolean {
        updateTable(updateLabel(R.string.goods), "Goods", GOODS_COLUMNS, true)
        return true
    }

    /** The report list of 5.5 also says whether a report asks for a storage. */
    @Throws(IOException::class)
    override fun importServiceData(): Boolean {
        importSystemData()
        importTable(Globals.context.getString(R.string.loadServiceData) + "...", "Reports",
            "ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood,UseStorage")
        return true
    }

    /** A group has items when some good is assigned to it. */
    override fun postprocessGoodGroups(): Boolean {
        drarilixContext.db.execSQL("UPDATE GoodGroups SET HasItems = 0")
        drarilixContext.db.execSQL("UPDATE GoodGroups SET HasItems = 1 WHERE EXISTS (SELECT 1 FROM GoodGroupAssign WHERE GoodGroupAssign.GoodGroup = GoodGroups.Id)")
        return true
    }

    @Throws(IOException::class)
    override fun importContracts(): Boolean {
        importTable(loadLabel(R.string.contracts), "Contracts", "ID,Client,Firm,DESCR,PriceType,Debt,Discount,Sort")
        return true
    }

    @Throws(IOException::class)
    override fun updateContracts(): Boolean {
        updateTable(updateLabel(R.string.contracts), "Contracts", "ID,Client,Firm,DESCR,PriceType,Debt,Discount,Sort", true)
        return true
    }

    @Throws(IOException::class)
    override fun importForms(): Boolean {
        importTable(loadLabel(R.string.forms), "Forms", "ID,Body,UseChannel,UseSegment")
        return true
    }

    @Throws(IOException::class)
    override fun updateForms(): Boolean {
        updateTable(updateLabel(R.string.forms), "Forms", "ID,Body,UseChannel,UseSegment", true)
        return true
    }

    @Throws(IOException::class)
    override fun importReqValues(): Boolean {
        importTable(loadLabel(R.string.reqValues), "ReqValues", "ID,Requisite,Link,DESCR,DefaultValue")
        return true
    }

    @Throws(IOException::class)
    override fun updateReqValues(): Boolean {
        updateTable(updateLabel(R.string.reqValues), "ReqValues", "ID,Requisite,Link,DESCR,DefaultValue", true)
        return true
    }

    @Throws(IOException::class)
    override fun importDocReasons(): Boolean {
        importTable(loadLabel(R.string.docReasons), "DocReasons", DOC_REASONS_COLUMNS)
        return true
    }

    @Throws(IOException::class)
    override fun updateDocReasons(): Boolean {
        updateTable(updateLabel(R.string.docReasons), "DocReasons", DOC_REASONS_COLUMNS, true)
        return true
    }

    /** Which groups each good belongs to; a good may be in several groups. */
    @Throws(IOException::class)
    fun importGoodGroupAssign(): Boolean {
        importTable(loadLabel(R.string.goodGroupAssign), "GoodGroupAssign", "Good,GoodGroup")
        postprocessGoodGroups()
        return true
    }

    /** Rests of the goods per firm and storage. */
    @Throws(IOException::class)
    fun importRests(): Boolean {
        importTable(loadLabel(R.string.rests), "GoodRests", GOOD_RESTS_COLUMNS)
        return true
    }

    /** The clients' own codes of the goods. */
    @Throws(IOException::class)
    fun importClientGoods(): Boolean {
        importTable(loadLabel(R.string.clientGoods), "ClientGoods", "Client,Good,Code")
        return true
    }

    @Throws(IOException::class)
    fun importLabels(): Boolean {
        importTable(loadLabel(R.string.labels), "Labels", "ID,Good,DESCR,Unit,Storage,Firm")
        return true
    }

    /** Documents of the accounting system that new documents can be based on. */
    @Throws(IOException::class)
    fun importDocReasons67(): Boolean {
        importTable(loadLabel(R.string.docReason), "DocReasons67",
            "ID,DESCR,Date,Number,TableID,Firm,Client,Contract,Storage,PriceType,Sum,Debt,Comment,Discount,DocType,PaymentType,BankCard,UniqueId")
        return true
    }

    /** Lines of the DocReasons67 documents; Index is quoted, it is an SQL keyword. */
    @Throws(IOException::class)
    fun importDocReasonTables(): Boolean {
        importTable(loadLabel(R.string.goodsDocReason), "DocReasonTables",
            "[Index],Doc,Good,Storage,Count,Unit,PriceType,Coef,Sum,Discount,DiscountSum,MarkingCodes")
        return true
    }

    /**
     * Quick rests update: after the status line the server sends the GoodRests rows, which
     * replace the stored rests.
     */
    override suspend fun loadFastRests(): Result<Unit> {
        if (comm == null)
            return Result.success(Unit)
        val result = sendRequestCheckAnswerResult("FastRests", true).mapCatching {
            importTable(updateLabel(R.string.rests), "GoodRests", GOOD_RESTS_COLUMNS)
        }
        result.exceptionOrNull()?.let { Log.logError(it) }
        return result
    }

    companion object {
        private const val GOODS_COLUMNS =
            "ID,Sort,DESCR,FullName,Fract,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode,IsMarkable,IsAvailableForSale"

        private const val GOOD_RESTS_COLUMNS = "Good,Firm,Storage,Rest,Type"

        private const val DOC_REASONS_COLUMNS =
            "ID,TableID,DESCR,Firm,Client,Contract,Info,Sum,Extra,Sort,Goods,CreditShipment,DateShipment"
    }
}
