/*
 * Builds one SQL query over Goods from a chain of filter builders and pages through its rows. Each
 * builder receives the positional parameter map built so far, numbers its own placeholders from
 * size+1 and returns a QueryFilter carrying the enlarged map. The pieces are merged into one
 * WHERE/JOIN/ORDER BY plus an optional ID set, and the cursor is opened during construction.
 * getRows(Good, Int) rebinds the Sort lower bound and requeries that same cursor, so count, getRow
 * and getPreviewGood then see the new result. close must be called to release the cursor and the
 * row adapter.
 */
package ru.belrorex.documents.saleorder

import android.database.sqlite.SQLiteCursor
import android.util.Log
import java.io.Closeable
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.documents.saleorder.GoodsFilter
import ru.belrorex.database.DbModel
import ru.belrorex.documents.GoodRowAdapter
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlin.math.roundToInt
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbobjects.GoodGroup
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.DbUtils
import ru.drarilix.resources.R

/**
 * "Ленивый" сборщик для списка товаров. Предназначен для больших списков товаров.
 */
class SaleOrderGoodsLazyAdapter55
    (private val contextDrariLix: DrariLixContext,
     private val doc: SaleOrderDocument,
     private val filter: GoodsFilter,
     private val storageId: String,
     private val firmId: String,
     storageInTable: Boolean,
     idDefaultPriceType: String,
     idPriceTypeMR: String,
     showMRPrice: Boolean
) : Closeable {

    // Flat list of bound values in binding order: the numbered values first, then the IDs for the
    // IN (...) placeholders. getRows copies it, so this list keeps the initial Sort bound.
    private var parameters: List<String> = emptyList()
    // Index of the Sort bound value in parameters; set by createCursorList.
    private var sortParamIndex: Int = 0
    // Opened by the init block below; getOrThrow makes the constructor throw when the query fails.
    private val cursorList: SQLiteCursor
    // Kotlin runs initializers in declaration order, so parameters and sortParamIndex must stay
    // declared above this block, or their initializers would overwrite the values createCursorList
    // sets here.
    init {
        cursorList = createCursorList().getOrThrow()
    }
    val dbModel: DbModel
        get() = contextDrariLix.dbModel as DbModel

    // Loaded once at construction for the document's header table.
    val cellInfos = dbModel.loadCellInfo(doc.headerTable.Id)

    // Used only by getCellText to format cell values.
    private val adapterItem: GoodRowAdapter
    init {
        adapterItem = GoodRowAdapter(
            contextDrariLix,
            { doc },
            storageInTable,
            idDefaultPriceType, idPriceTypeMR, showMRPrice,
            SaleOrderTableAdapter.ItemsFilter(storageId, firmId, filter))
    }

    // Closes both resources; neither is reopened, so the adapter must not be used afterwards.
    override fun close() {
        cursorList.close()
        adapterItem.close()
    }

    /**
     * Часть запроса списка товаров: условие, соединения, сортировка, набор ID и параметры.
     */
    data class QueryFilter (
        val where: String = "",
        val join: String = "",
        val order: String = "" ,
        val items: Set<String>? = null, // для фильтра с несколькими условиями la ID IN (...)
        val parameters: Map<Int, String>
    )

    // Every optional step appends a filter even when switched off (a pass-through that only
    // carries the map forward), so filterList.last().parameters always holds all values bound so
    // far. Example: with filterPresent on, storage and firm take ?1 and ?2, and an enabled price
    // filter then takes ?3.
    private fun createCursorList(): Result<SQLiteCursor> {
        //Разбиение фильтра на блоки
        val filterList : MutableList<QueryFilter> = mutableListOf()

        // Создаем пустой фильтр для инициализации
        filterList.add(
            QueryFilter(parameters = mapOf())
        )
        // Присутствующие в остатках
        filterList.add( if (filter.filterPresent)
            createFilterPresent(storageId, firmId, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters)
             )
        // Имеющие цену
        filterList.add (if(filter.filterHasPrice == true)
            createFilteredByHasPricePrice(doc.priceType, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))
        // окрашенные
        filterList.add (if(filter.filterColored)
            createFilterColored( filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))

        // По истории
        filterList.add (if (filter.filterHistory)
            createFilteredByHistory(doc, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))

        // По каналу
        filterList.add (if (filter.filterChannel)
                createFilteredByChannel(doc, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))

        /**
         * A null flag counts as off.
         */
        filterList.add(if (filter.filterSpecial ?: false) // фильтр специальных цен
                createFilteredBySpecialPrice(doc.client, doc.contract, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))

        filterList.add(if (filter.filterLowLabels == true)
            createFilteredByLowLabels(doc, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))

        /**
         * Always appended; createFilterByGroup returns a pass-through when no group or text is
         * chosen.
         */
        filterList.add(
            createFilterByGroup(
                contextDrariLix.context,
                contextDrariLix.db,
                doc,
                filter.filterGoodGroup,
                filterList.last().parameters
            )
        )

        //фильтруем номенклатуру по доступности к продаже
        filterList.add (createFilterAvailableForSale(doc, filterList.last().parameters))

        // ORDER BY
        filterList.add (QueryFilter(order = "Goods.Sort", parameters = filterList.last().parameters))

        // Прячем спец. позицию "без кода"; значение параметра меняется в getRows
        val paramIndex = filterList.last().parameters.size + 1
        /**
         * Converts the 1-based placeholder number to a 0-based list index. Example: four values
         * already bound gives placeholder ?5 and list index 4.
         */
        sortParamIndex = paramIndex - 1
        /**
         * The Sort bound is added last among the positional values, so its value sits at
         * sortParamIndex in parameters, before any IN (...) values; getRows(Good, Int) overwrites
         * that slot. Any filter added after this would break that assumption.
         */
        filterList.add(
            QueryFilter(
                where = "Goods.Sort>?$paramIndex",
                parameters = filterList.last().parameters + (paramIndex to "-1")
            )
        )

        // .. сам запрос
        val mergedFilter = filterList.reduce{ acc, filter ->
            QueryFilter(
                where = DbModel.concatQueryParts(acc.where, " AND ", filter.where),
                join = DbModel.concatQueryParts(acc.join, "\n", filter.join), // multiline
                order  = DbModel.concatQueryParts(acc.order, ",\n", filter.order),
                items = DbModel.intersectSets(acc.items, filter.items),
                parameters = filter.parameters)
        }

        // плейсхолдеры для Goods.ID IN (...)
        val itemsPart = mergedFilter.items?.let { it  ->
            var items = ""
            // One "?" per ID, joined with ", ", so three IDs give "?, ?, ?". In SQLite an
            // unnumbered ? takes the number after the highest one used earlier in the text, so
            // these follow the numbered placeholders.
            it.forEach{ item ->
                items = DbModel.concatQueryParts(items,", ", "?")
            }
            // Stays null when the merged filter has no ID set, and then no IN clause is emitted.
            items
        }

        /**
         * The merged map is the last filter's map, which already contains every earlier value, and
         * its values come out in insertion order 1..n. The ID values follow, iterating the same
         * set as the placeholders above, so the two orders match.
         */
        parameters = mergedFilter.parameters.values +
                (mergedFilter.items?.fold(emptyList<String>()) { acc , item ->
                    acc + item}
                    ?: emptyList())

        /**
         * WHERE 1=1 lets the merged condition be appended with AND. ORDER BY is never empty,
         * because the Goods.Sort step is always added; an order from the order-table filter comes
         * before it. LIMIT caps the cursor at 10000 rows.
         */
        val queryResult =
                """
            SELECT Goods.Id, Goods.DESCR FROM Goods
                ${mergedFilter.join}
            WHERE 1=1
                ${if (mergedFilter.where.isEmpty()) "" else "AND " + mergedFilter.where}
                ${itemsPart?.let { " AND Goods.ID IN ($it)" } ?: ""}
            ORDER BY ${mergedFilter.order}
            LIMIT 10000
            """
        /**
         * Any exception from the query or from the cast is returned as a failure, which init turns
         * back into a throw.
         */
        return try {
            val result = contextDrariLix.db.rawQuery(queryResult, parameters.toTypedArray())
            Result.success(result as SQLiteCursor)
        } catch(e: Throwable) {
            Result.failure(e)
        }
    }

    // Позиция списка
    val count: Int
        get() = cursorList.count

    // Reads only the description column into an empty Good, with no full load from the database.
    // The result of moveToPosition is not checked.
    fun getPreviewGood(position: Int): Good {
        cursorList.moveToPosition(position)
        val previewGood = Good.getEmpty(contextDrariLix)
        previewGood.Descr = cursorList.getString(1)

        return previewGood
    }

    // Loads the complete Good by the ID in column 0, one database load per call.
    fun getRow(position: Int): GoodRow {
        // получить
        Log.d("getRow", position.toString())
        cursorList.moveToPosition(position)
        val id = cursorList.getString(0)
        val good = Good.load(contextDrariLix, id!!)
        val row = GoodRow(contextDrariLix.dbParams, contextDrariLix.db, 0)
        row.good = good
        return row
    }

    /**
     * Сделаем выборку заказ вперед
     * @param from
     * @param count
     * @return
     */
    fun getRows(from: Good, count: Int): List<GoodRow> {
        // Replaces only the Sort bound, so the query returns goods with Sort strictly greater than
        // that of from; a void good restores the initial "-1". Example: from.sort = 120 binds
        // Goods.Sort>120.
        val parametersPrev = parameters.toMutableList()
        parametersPrev[sortParamIndex] = if(from.isVoid()) "-1" else from.sort.toString()
        // The new arguments apply to the shared cursor, so count and position-based reads change
        // after this call.
        cursorList.setSelectionArguments(parametersPrev.toTypedArray())
        cursorList.requery()
        // An empty result leaves the cursor without a current row, so this returns before any
        // getString call.
        if (!cursorList.moveToFirst()) return emptyList()

        val listRows: MutableList<GoodRow> = mutableListOf()
        // At most count rows are returned; fewer when the result ends first. An empty result
        // returns an empty list.
        for (i in 0 until count) {
            val row = GoodRow(contextDrariLix.dbParams, contextDrariLix.db, 0)
            val good = Good.load(contextDrariLix, cursorList.getString(0))
            row.good = good
            listRows.add(row)
            if (!cursorList.moveToNext()) break
        }

        return listRows
    }

    // Builds placeholder rows without touching the database: each row gets an empty Good with Id
    // set to its index and Descr set to "Good " plus that index. Example: position 10 and count 2
    // give "Good 10" and "Good 11".
    public fun getRows(position: Int, count: Int): List<GoodRow> {
        val parametersPrev = parameters.toMutableList()
        val listRows: MutableList<GoodRow> = mutableListOf()

        for (i in 0 until count) {
            val row = GoodRow(contextDrariLix.dbParams, contextDrariLix.db, 0)
            val good =  Good.getEmpty(contextDrariLix)
            row.good = good
            val index = position + i
            good.Id = index.toString()
            good.Descr = "Good $index"

            listRows.add(row)
        }

        return listRows

    }

    // Delegates to the row adapter created with this document and filter.
    fun getCellText(ci: GoodsTableAdapter.CellInfo, row: GoodRow) : String {
        return adapterItem.getCellText(ci, row)
    }
}

/**
 * A void client adds no condition. Otherwise the inner join keeps only goods that have SalesHelp
 * rows for that client.
 */
fun createFilteredByHistory(
    doc: SaleOrderDocument,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    if (doc.client.isVoid)
        return SaleOrderGoodsLazyAdapter55.QueryFilter(parameters = parameters)

    val i = parameters.size + 1
    val innerJoinSalesHelp =
        """
            INNER JOIN SalesHelp ON SalesHelp.Client=?$i AND Goods.ID=SalesHelp.Good 
        """
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        join = innerJoinSalesHelp,
        parameters = parameters + (i to doc.client.Id)
    )
}

/**
 * Keeps goods whose 'КаналСбыта' property value (TableID=4) is one of the client's values for the
 * same property (TableID=1). A void client adds no condition.
 */
fun createFilteredByChannel(
    doc: SaleOrderDocument,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    if (doc.client.isVoid)
        return SaleOrderGoodsLazyAdapter55.QueryFilter(parameters = parameters)

    val i = parameters.size + 1
    val innerJoinProperties =
        """
            INNER JOIN Properties ON
                Properties.PropertyID='КаналСбыта' AND Properties.TableID=4 AND Properties.Value IN (
                    SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=1 AND ObjectID=?$i
                )
                AND Goods.ID=Properties.ObjectID 
        """
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        join = innerJoinProperties,
        parameters = parameters + (i to doc.client.Id)
    )
}

// Uses the negated document number if a header row with that ID exists, otherwise the number itself
private fun getDocIdForQuery(db: SQLiteDatabase, doc: SaleOrderDocument): Int {
    // The negated number is looked up. Example: number 15 returns -15 if the header table has a
    // row with ID -15, else 15; a null cursor returns 0.
    val query =
        "SELECT COUNT(*) FROM " + doc.headerTable.Name + " WHERE ID=?"
    val c = db.rawQuery(query, arrayOf((-(doc.number)).toString()))
    if (c == null) return 0
    var id = doc.number
    if (c.moveToFirst()) {
        val i = c.getInt(0)
        if (i > 0) {
            id = -id
        }
    }
    c.close()
    return id
}

/**
 * Three cases. Without a reason document, the document's own table is joined. With a reason
 * document on protocol 5.5.67 or later, DocReasonTables is joined. On older protocols, an IN list
 * of the in-memory rows' goods is used, with no extra ordering.
 */
private fun createFilterHasCountOrder(
    db: SQLiteDatabase,
    doc: SaleOrderDocument,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    if (doc.idDocReason.isEmpty()) {
        var tableDoc = "INNER JOIN " + doc.tableTable!!.Name + " AS OrderTable ON ((OrderTable.Doc=" +
                getDocIdForQuery(db, doc) + ") AND (OrderTable.Good=Goods.ID)) "
        // Rows are ordered by their position in the order table; the items set adds goods
        // from the in-memory table that have a bonus, a count, client rest/facing or requisites,
        // so goods not yet saved still show.
        return SaleOrderGoodsLazyAdapter55.QueryFilter(
            "",
            tableDoc,
            "OrderTable." + "[" + "Index" + "]",
            doc.table.values
                .filter { row ->
                    (row.bonus >= 0) ||
                            (row.count >= 0) ||
                            (row.clientRest != null) ||
                            (row.clientFacing != null) ||
                            (row.requisites.isNotEmpty())
                }
                .map { row ->
                    row.good.Id
                }
                .toSet(),
            parameters
        )
    }

    // Newer protocol versions keep reason document rows in DocReasonTables
    if (UserSettings.getProtocolVersion(db) >= UserSettings.ProtocolVersion(5, 5, 67)) {
        // The reason document ID is bound here.
        val i = parameters.size + 1

        var tableDoc = "INNER JOIN DocReasonTables AS OrderTable ON ((OrderTable.Doc=?$i) AND (OrderTable.Good=Goods.ID)) "
        return SaleOrderGoodsLazyAdapter55.QueryFilter(
            "",
            tableDoc,
            "OrderTable." + "[" + "Index" + "]",
            doc.table.values
                .filter { row ->
                    (row.bonus >= 0) ||
                            (row.count >= 0) ||
                            (row.clientRest != null) ||
                            (row.clientFacing != null) ||
                            (row.requisites.isNotEmpty())
                }
                .map { row ->
                    row.good.Id
                }
                .toSet(),
            parameters + (i to doc.idDocReason)
        )
    } else {
        // One numbered placeholder per table row, continuing after the existing values. Example:
        // two values already bound and three rows give ?3,?4,?5.
        val collection = doc.table.values
            .mapIndexed { i, row ->
                (i + parameters.size + 1) to row.good.Id
            }

        return SaleOrderGoodsLazyAdapter55.QueryFilter(
            where = "Goods.ID IN (${collection.joinToString(",") { "?${it.first}" }})",
            parameters = parameters + collection
        )
    }
}

/**
 * Matches the text against Goods.Extra. DbUtils supplies both the pattern and the ESCAPE clause
 * that goes with it.
 */
private fun createFilterSearchPattern(
    filterGoodGroup: String,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    val expr = DbUtils.createLowercaseLikeExpression(filterGoodGroup)
    val i = parameters.size + 1
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        where = "Goods.Extra LIKE ?$i ${expr.escape}",
        parameters = parameters + (i to expr.str)
    )
}

/**
 * The chosen text is compared with localized resource strings, so the two special choices are
 * recognised only in the current UI language. Any other text becomes a search pattern.
 */
private fun createFilterByGroupOnString(
    context: Context,
    db: SQLiteDatabase,
    doc: SaleOrderDocument,
    filterGoodGroup: String,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    return when {
        filterGoodGroup == context.getString(R.string.showAll) ->
            SaleOrderGoodsLazyAdapter55.QueryFilter(parameters = parameters)
        filterGoodGroup == context.getString(R.string.showHasCountOrder) ->
            createFilterHasCountOrder(db, doc, parameters)
        else ->
            createFilterSearchPattern(filterGoodGroup, parameters)
    }
}

/**
 * The inner join keeps only goods assigned to the chosen group.
 */
private fun createFilterByGroupOnGroup(
    filterGoodGroup: GoodGroup,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    val i = parameters.size + 1
    val query =
        "INNER JOIN GoodGroupAssign ON (GoodGroupAssign.GoodGroup=?$i) AND (GoodGroupAssign.Good=Goods.ID)"
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        join = query,
        parameters = parameters + (i to filterGoodGroup.Id)
    )
}

/**
 * A group takes precedence over text. When both are null, no condition is added.
 */
fun createFilterByGroup(
    context: Context,
    db: SQLiteDatabase,
    doc: SaleOrderDocument,
    filterGoodGroup: FilterGoodGroup,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    return when {
        filterGoodGroup.goodGroup != null ->
            createFilterByGroupOnGroup(filterGoodGroup.goodGroup!!, parameters)
        filterGoodGroup.str != null ->
            createFilterByGroupOnString(context, db, doc, filterGoodGroup.str!!, parameters)
        else ->
            SaleOrderGoodsLazyAdapter55.QueryFilter(parameters = parameters)
    }
}

/**
 * When the document has a reason document, goods are not restricted by availability for sale.
 */
fun createFilterAvailableForSale(
    doc: SaleOrderDocument,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    if (doc.idDocReason.isNotEmpty())
        return SaleOrderGoodsLazyAdapter55.QueryFilter(parameters = parameters)
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        where = "Goods.IsAvailableForSale=1",
        parameters = parameters
    )
}

/**
 * Each of the two numbered values is referenced four times, so only two values are bound. An empty
 * storage or firm (null becomes "") matches every storage or firm. Per good, the rests from
 * GoodRests and the counts from GoodActions are summed, with action rows contributing Type 0.
 */
fun createFilterPresent(
    storageId: String?,
    firmId: String?,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    val i = parameters.size + 1
    val j = parameters.size + 2
    val innerJoin =
    """
            INNER JOIN (
                SELECT Good, SUM(Rest) AS Rest, MAX(Type) AS Type
                FROM (
                    SELECT Good, Rest, Type
                    FROM GoodRests
                    WHERE (?$i='' OR Storage=?$i) AND (?$j='' OR Firm=?$j) 
                    
                    UNION all 
                    
                    SELECT Good, Count, 0
                    FROM GoodActions
                    WHERE (?$i='' OR Storage=?$i) AND (?$j='' OR Firm=?$j) 
                )    
                GROUP BY Good
            ) AS GoodRestsStorage ON GoodRestsStorage.Good=Goods.ID
        """
    // A good is kept when its summed rest is positive or any of its rest rows has Type above 0.
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        where = "(GoodRestsStorage.Rest>0 OR GoodRestsStorage.Type>0)",
        items = null,
        join = innerJoin,
        order = "",
        parameters = parameters + (i to (storageId ?: "")) + (j to (firmId ?: ""))
    )
}

/**
 * Adds a condition only; no values are bound.
 */
fun createFilterColored(
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        where = "Goods.Color<>0",
        parameters = parameters
    )
}

/**
 * Keeps goods with a price above zero for the document's price type; a null price type binds "".
 */
fun createFilteredByHasPricePrice(
    priceType: PriceType?,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    val i = parameters.size + 1
    val innerJoin =
        "INNER JOIN Prices ON Prices.PriceType=?$i AND Prices.Good=Goods.ID AND Prices.Price>0 "
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        join = innerJoin,
        parameters = parameters + (i to (priceType?.Id ?: ""))
    )
}

/**
 * The client is matched through idPhotoOwner as the code stands. A null client or contract binds
 * "", which joins only rows stored with empty values.
 */
fun createFilteredBySpecialPrice(
    client: Client?,
    contract: Contract?,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    val i = parameters.size + 1
    val j = parameters.size + 2
    val innerJoin =
        "INNER JOIN ClientPrices ON " +
                "ClientPrices.Good=Goods.ID AND " +
                "ClientPrices.Client=?$i AND " +
                "ClientPrices.Contract=?$j"
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        join = innerJoin,
        parameters = parameters + (
                i to (client?.idPhotoOwner ?: "")
                ) + (j to (contract?.Id ?: ""))
    )
}

/**
 * Selects markable goods whose count plus bonus, rounded, differs from the number of series
 * entered. Example: count 2.0, bonus 1.0 and two series give 3 ≠ 2, so the good is included.
 */
fun createFilteredByLowLabels(
    doc: SaleOrderDocument,
    parameters: Map<Int, String>
): SaleOrderGoodsLazyAdapter55.QueryFilter {
    return SaleOrderGoodsLazyAdapter55.QueryFilter(
        where = "",
        items = doc.table.values
            .filter { row ->
                row.good.isMarkable() != Good.Markable.NotMarkable &&
                        (row.count + row.bonus).roundToInt() != row.series.size
            }
            .map { row ->
                row.good.Id
            }
            .toSet(),
        parameters = parameters
    )
}
