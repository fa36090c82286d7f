package ru.pelsatro.documents.saleorder

import android.content.Intent
import android.os.Parcelable
import java.util.Date
import ru.drarilix.common.MoneyUtils
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.SalesHelp
import ru.pelsatro.documents.OrderFilterDialog
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.IntentOutput

/**
 * Logic of the sales order / sale screen. Each method takes the current state and returns the new
 * one; the screen stores the result, so the UI never changes the state itself.
 */
open class SaleOrderController54<S : SaleOrderState54>(val contextDrariLix: DrariLixContext) {

    /**
     * Creates the document from the intent: "DocType" chooses a sale ("Sale") or an order (any
     * other value); the action "New" creates an empty document (for the task in the "Task" extra),
     * "Open" loads the one with the "ID" extra and "Import" takes the document prepared by the
     * caller in the "Doc" extra.
     */
    open fun createDoc(contextDrariLix: DrariLixContext, listViewMode: GoodsTableAdapter.ListViewMode, intent: Intent): Result<S> {
        return try {
            val isSale = intent.getStringExtra("DocType") == "Sale"
            val doc: SaleOrderDocument = when (intent.action) {
                "Open" -> {
                    val id = intent.getIntExtra("ID", 0)
                    if (isSale) SaleDocument.Load(contextDrariLix, id) else OrderDocument.Load(contextDrariLix, id)
                }
                "Import" -> intent.getParcelableExtra<Parcelable>("Doc") as SaleOrderDocument
                else -> (if (isSale) SaleDocument.New(contextDrariLix) else OrderDocument.New(contextDrariLix))
                    .also { doc -> intent.getStringExtra("Task")?.let { doc.taskId = it } }
            }
            Result.success(newState(doc, listViewMode))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun newState(doc: SaleOrderDocument, listViewMode: GoodsTableAdapter.ListViewMode): S =
        SaleOrderState54Parcelable(
            doc = doc,
            error = null,
            dialogsVisible = DialogsVisible(false, false, false, null, false, null),
            filter = GoodsFilter(false, null, false, false, false, null, null,
                FilterGoodGroup(null, null), arrayOf(), mapOf(), Pair(null, null)),
            storageLastEdit = null,
            listViewMode = listViewMode,
            goodsChanged = SaleOrderState54.GoodsChangeTypeAll(),
            idGoodToHighlight = null,
            isAnketaChanged = false,
            positionEdit = -1,
            isModified = false,
            idxCurrentTab = 0
        ) as S

    /** Marks the document modified and returns the state as a new object. */
    @Suppress("UNCHECKED_CAST")
    protected fun modified(state: S): S = state.copy(isModified = true) as S

    /** Takes the goods filter remembered for the screen named [className], if one was kept. */
    @Suppress("UNCHECKED_CAST")
    open fun restoreFilter(className: String, state: S): S =
        state.copy(filter = OrderFilterDialog.restoreFilter(contextDrariLix.context, state.filter, className)) as S

    /**
     * A nonzero backup id means that a previous edit of the document was not saved; the unsaved
     * copy is then taken instead of the stored document.
     */
    @Suppress("UNCHECKED_CAST")
    open fun restoreBackup(state: S): S {
        val backupId = state.doc.GetBackupId()
        if (backupId == 0) return state
        val doc = state.doc.docInfo.load.invoke(contextDrariLix, backupId) as SaleOrderDocument
        return state.copy(doc = doc, isModified = true, goodsChanged = SaleOrderState54.GoodsChangeTypeAll()) as S
    }

    /** Shows the client's comment (messages for the agent) when there is one. */
    @Suppress("UNCHECKED_CAST")
    open fun showClientMessages(state: S): S {
        val client = state.doc.client
        if (client.isVoid() || client.comment.isEmpty()) return state
        return state.copy(dialogsVisible = state.dialogsVisible.copy(isVisibleClientMessages = true)) as S
    }

    /**
     * Sets the client. A contract of another client is cleared; [serAnketa] holds the answers of
     * the questionnaire entered so far, which are kept in the document.
     */
    open fun setClient(state: S, client: Client, serAnketa: String): S {
        val doc = state.doc
        doc.client = client
        if (!doc.contract.isVoid() && doc.contract.getClientId() != client.Id) {
            val contract = Contract(contextDrariLix.dbParams, contextDrariLix.db)
            contract.setFirmId(doc.firm.Id)
            doc.contract = contract
        }
        if (serAnketa.isNotEmpty()) doc.formAnswer = serAnketa
        return showClientMessages(modified(state))
    }

    /** Sets the goods group of the filter; [isSave] also remembers it for the next document. */
    @Suppress("UNCHECKED_CAST")
    open fun setFilterGoodGroup(state: S, filterGoodGroup: FilterGoodGroup, isSave: Boolean): S {
        if (isSave) contextDrariLix.dbParams.saveGoodGroupFilter("SaleOrderActivity", filterGoodGroup)
        return state.copy(
            filter = state.filter.copy(filterGoodGroup = filterGoodGroup),
            goodsChanged = SaleOrderState54.GoodsChangeTypeAll()
        ) as S
    }

    /** Applies a new goods filter. The first group picked by the user is remembered. */
    @Suppress("UNCHECKED_CAST")
    open fun setFilter(state: S, filter: GoodsFilter): S {
        val isGroupChanged = filter.filterGoodGroup != state.filter.filterGoodGroup
        if (isGroupChanged && state.firstChangeGoodGroup) {
            contextDrariLix.dbParams.saveGoodGroupFilter("SaleOrderActivity", filter.filterGoodGroup)
        }
        return state.copy(
            filter = filter,
            firstChangeGoodGroup = state.firstChangeGoodGroup && !isGroupChanged,
            goodsChanged = SaleOrderState54.GoodsChangeTypeAll()
        ) as S
    }

    /**
     * Plan, sales history and sales channel of each good for the document's client, keyed by good
     * id. Without a client the map is empty.
     */
    open fun getSalesHelps(contextDrariLix: DrariLixContext, state: S): Map<String, SalesHelp?> {
        val result = HashMap<String, SalesHelp?>()
        val client = state.doc.client
        if (client.isVoid()) return result
        val metadata = Globals.CurrentDatabase!!.getMetadata()
        val goodsSid = metadata.Tables["Goods"]!!.Id.toString()
        val clientsSid = metadata.Tables["Clients"]!!.Id.toString()
        // Goods with plan/history for the client and goods sharing a sales channel with the client
        val sql = "SELECT Good, MAX(SalesPlan), MAX(SalesHistory), SUM(Channel) FROM (" +
                "  SELECT SalesHelp.Good AS Good, SalesHelp.SalesPlan AS SalesPlan, SalesHelp.SalesHistory AS SalesHistory, 0 AS Channel" +
                "  FROM SalesHelp INNER JOIN Goods ON Goods.ID=SalesHelp.Good" +
                "  WHERE SalesHelp.Client=?" +
                "  UNION ALL" +
                "  SELECT Properties.ObjectID AS Good, '' AS SalesPlan, '' AS SalesHistory, 1 AS Channel" +
                "  FROM Properties INNER JOIN Goods ON Goods.ID=Properties.ObjectID" +
                "  WHERE Properties.PropertyID='КаналСбыта' AND Properties.TableID=? AND Properties.Value IN (" +
                "    SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=? AND ObjectID=?" +
                "  )" +
                ") AS BigTable GROUP BY Good"
        val cursor = contextDrariLix.db.rawQuery(sql, arrayOf(client.Id, goodsSid, clientsSid, client.Id))
        cursor.use {
            while (it.moveToNext()) {
                val sh = SalesHelp(it.getString(0), it.getString(2), it.getString(1), it.getInt(3) > 0)
                result[sh.goodId] = sh
            }
        }
        return result
    }

    open fun setDocDate(state: S, date: Date): S {
        state.doc.date = date
        return modified(state)
    }

    open fun setPassable(state: S, passable: Boolean): S {
        state.doc.passable = passable
        return modified(state)
    }

    /** Sets the firm; a contract of another firm is cleared. */
    open fun setFirm(state: S, firm: Firm): S {
        val doc = state.doc
        doc.firm = firm
        if (!doc.contract.isVoid() && doc.contract.firmId != firm.Id) {
            val contract = Contract(contextDrariLix.dbParams, contextDrariLix.db)
            contract.setFirmId(firm.Id)
            doc.contract = contract
        }
        return modified(state)
    }

    open fun setContract(state: S, contract: Contract): S {
        state.doc.contract = contract
        return modified(state)
    }

    /** Sets the price type; with lines entered, the user is asked whether to recalculate their prices. */
    @Suppress("UNCHECKED_CAST")
    open fun setPriceType(state: S, priceType: PriceType): S {
        state.doc.priceType = priceType
        val dialogs = if (state.doc.table.isEmpty()) state.dialogsVisible
        else state.dialogsVisible.copy(isVisibleRecalcPrices = true, priceTypeNew = priceType)
        return state.copy(isModified = true, dialogsVisible = dialogs, goodsChanged = SaleOrderState54.GoodsChangeTypeAll()) as S
    }

    /** Sets the discount; with lines entered, the user is asked whether to give it to the lines. */
    @Suppress("UNCHECKED_CAST")
    open fun setDiscount(state: S, discount: Discount): S {
        state.doc.discount = discount
        val dialogs = if (state.doc.table.isEmpty()) state.dialogsVisible
        else state.dialogsVisible.copy(isVisibleRecalcDiscount = true, discountNew = discount)
        return state.copy(isModified = true, dialogsVisible = dialogs, goodsChanged = SaleOrderState54.GoodsChangeTypeAll()) as S
    }

    /** Answers the question of [setPriceType]: with [recalc] every line takes the new price type and its price. */
    @Suppress("UNCHECKED_CAST")
    open fun recalcPriceType(state: S, recalc: Boolean): S {
        val priceType = state.dialogsVisible.priceTypeNew
        val closed = state.copy(dialogsVisible = state.dialogsVisible.copy(isVisibleRecalcPrices = false, priceTypeNew = null)) as S
        if (!recalc || priceType == null) return closed
        closed.doc.table.values.forEach { it.priceType = priceType }
        return recalcPrices(closed) { true }
    }

    /** Answers the question of [setDiscount]: with [recalc] every line takes the new discount. */
    @Suppress("UNCHECKED_CAST")
    open fun recalcDiscount(state: S, recalc: Boolean): S {
        val discount = state.dialogsVisible.discountNew
        val closed = state.copy(dialogsVisible = state.dialogsVisible.copy(isVisibleRecalcDiscount = false, discountNew = null)) as S
        if (!recalc || discount == null) return closed
        closed.doc.table.values.forEach { it.applyDiscount(discount) }
        return closed.copy(isModified = true, goodsChanged = SaleOrderState54.GoodsChangeTypeAll()) as S
    }

    /**
     * Sets again the price of every row that [isRecalc] accepts: the price of its price type (the
     * document's when the row has none) for its unit, with the row's discount applied again.
     */
    @Suppress("UNCHECKED_CAST")
    open fun recalcPrices(state: S, isRecalc: (GoodRow) -> Boolean): S {
        val doc = state.doc
        for (row in doc.table.values) {
            if (!isRecalc(row)) continue
            val priceType = if (row.priceType == null || row.priceType.Id.isEmpty()) doc.priceType else row.priceType
            row.priceType = priceType
            row.price = MoneyUtils.roundMoney(row.good.getBasePrice(priceType.Id) * row.unit.coef)
            row.applyDiscount(row.discount)
        }
        return state.copy(isModified = true, goodsChanged = SaleOrderState54.GoodsChangeTypeAll()) as S
    }

    /** Discount for a new row: the one of the last edited row, else the document's discount. */
    open fun getDiscountLastEdit(state: S): Discount {
        val row = state.doc.table.values.lastOrNull { !it.isEmpty() }
        return row?.discount ?: state.doc.discount
    }

    /** The storage is chosen per row when the document's goods table has a Storage column. */
    open fun isStorageInTable(state: S): Boolean =
        state.doc.tableTable?.Fields?.containsKey("Storage") == true

    /** Storage for a new row: the one of the last edited row, else the document's storage. */
    open fun getStorageLastEdit(state: S): Storage = state.storageLastEdit ?: state.doc.storage

    /**
     * Puts the line editor's result [data] into [row]. Missing count or bonus extras become 0; rest
     * and facing are set to null when their extra is absent, so "not entered" stays different
     * from zero.
     */
    open fun applyEditorResult(row: GoodRow, data: Intent) {
        val dbParams = contextDrariLix.dbParams
        val db = contextDrariLix.db
        row.count = data.getDoubleExtra(IntentOutput.COUNT.name, 0.0)
        row.bonus = data.getDoubleExtra(IntentOutput.BONUS.name, 0.0)
        row.clientRest = if (data.hasExtra(IntentOutput.CLIENT_REST.name))
            data.getDoubleExtra(IntentOutput.CLIENT_REST.name, 0.0) else null
        row.clientFacing = if (data.hasExtra(IntentOutput.CLIENT_FACING.name))
            data.getDoubleExtra(IntentOutput.CLIENT_FACING.name, 0.0) else null
        row.unit = GoodUnit.load(dbParams, db, row.good.Id, data.getStringExtra(IntentOutput.UNIT_ID.name))
        row.priceType = PriceType.load(dbParams, db, data.getStringExtra(IntentOutput.PRICE_TYPE_ID.name))
        // The dialog returns a price per base unit, so it is scaled back by the chosen unit's
        // coefficient and rounded. For example, a base price of 12.5 with a coefficient of 6
        // stores 75.0. The unit is set first so that the new coefficient is used.
        row.price = MoneyUtils.roundMoney(row.unit.coef * data.getDoubleExtra(IntentOutput.BASE_PRICE.name, 0.0))
        row.applyDiscount(Discount.load(dbParams, db, data.getStringExtra(IntentOutput.DISCOUNT_ID.name)))
        row.storage = Storage.load(dbParams, db, data.getStringExtra(IntentOutput.STORAGE_ID.name))
        row.requisites = data.getStringExtra(IntentOutput.REQUISITES.name)
        row.series = data.getStringArrayExtra(IntentOutput.SERIES.name)
    }

    /**
     * Puts an edited row into the document: a row with a quantity or bonus is kept, an empty one or
     * one the user removed ([remove]) is dropped. A new row gets the next index. With [highlight]
     * the row's good is highlighted in the list. After a fast count change ([isFastCount]) only that
     * row changed; otherwise the whole list is refreshed. A backup copy of the document is saved.
     */
    @Suppress("UNCHECKED_CAST")
    open fun onRowChanged(
        state: S,
        row: GoodRow,
        isFastCount: Boolean,
        remove: Boolean,
        highlight: Boolean
    ): S {
        val doc = state.doc
        if (!doc.Editable()) return state
        val goodId = row.good.Id
        val count = row.count ?: 0.0
        val bonus = row.bonus ?: 0.0
        val table = LinkedHashMap(doc.table)
        if (remove || (count == 0.0 && bonus == 0.0)) {
            table.remove(goodId)
        } else {
            if (!table.containsKey(goodId) && row.index < 0) row.index = table.size + 1
            table[goodId] = row
        }
        doc.table = table
        doc.Save(true)
        return state.copy(
            isModified = true,
            goodsChanged = if (isFastCount) SaleOrderState54.GoodsChangeTypeNone() else SaleOrderState54.GoodsChangeTypeAll(),
            highlightedGood = if (highlight) goodId else state.idGoodToHighlight
        ) as S
    }
}
