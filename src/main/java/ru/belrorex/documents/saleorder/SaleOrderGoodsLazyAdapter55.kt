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

    // Filled by createCursorList and reused by getRows to re-run the cursor with a changed last
    // argument.
    private var parameters: List<String> = emptyList()
    // Index of the Sort bound value in parameters; set by createCursorList.
    private var sortParamIndex: Int = 0
    private val cursorList: SQLiteCursor
    init {
        // The cursor must exist before the object is usable; a query failure is rethrown from the
        // constructor.
        cursorList = createCursorList().getOrThrow()
    }
    val dbModel: DbModel
        get() = contextDrariLix.dbModel as DbModel

    val cellInfos = dbModel.loadCellInfo(doc.headerTable.Id)

    private val adapterItem: GoodRowAdapter
    init {
        adapterItem = GoodRowAdapter(
            contextDrariLix,
            { doc },
            storageInTable,
            idDefaultPriceType, idPriceTypeMR, showMRPrice,
            SaleOrderTableAdapter.ItemsFilter(storageId, firmId, filter))
    }

    // Closes both the cursor and the row adapter; the object must not be used afterwards.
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

    // Each filter block receives the previous block's parameter map so it can number its
    // placeholders after the existing ones; the reduce keeps only the last block's map, which
    // therefore holds all parameters.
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
         * A null filterSpecial is treated as off, like filterLowLabels and filterHasPrice compared
         * with true.
         */
        filterList.add(if (filter.filterSpecial ?: false) // фильтр специальных цен
                createFilteredBySpecialPrice(doc.client, doc.contract, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))

        filterList.add(if (filter.filterLowLabels == true)
            createFilteredByLowLabels(doc, filterList.last().parameters)
            else QueryFilter(parameters = filterList.last().parameters))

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
            // One "?" per set element, for example a set of 3 IDs gives "?, ?, ?".
            it.forEach{ item ->
                items = DbModel.concatQueryParts(items,", ", "?")
            }
            items
        }

        /**
         * Positional values come first in the order the filters numbered them, then the IN (...)
         * set values, matching the placeholder order in the query text.
         */
        parameters = mergedFilter.parameters.values +
                (mergedFilter.items?.fold(emptyList<String>()) { acc , item ->
                    acc + item}
                    ?: emptyList())

        /**
         * The result is capped at 10000 rows.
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
         * Any exception from the query is returned as a failure instead of being thrown here.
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

    fun getPreviewGood(position: Int): Good {
        // Callers must pass a position in 0 until count; the return of moveToPosition is not
        // checked.
        cursorList.moveToPosition(position)
        val previewGood = Good.getEmpty(contextDrariLix)
        previewGood.Descr = cursorList.getString(1)

        return previewGood
    }

    fun getRow(position: Int): GoodRow {
        // получить
        Log.d("getRow", position.toString())
        cursorList.moveToPosition(position)
        val id = cursorList.getString(0)
        // The ID column is expected to be non-null; a null ID throws here.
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
        val parametersPrev = parameters.toMutableList()
        // A void start good resets the bound to "-1", the same value the query was built with, so
        // the list starts from the beginning; otherwise only goods with Sort greater than the
        // given good's Sort are returned.
        parametersPrev[sortParamIndex] = if(from.isVoid()) "-1" else from.sort.toString()
        cursorList.setSelectionArguments(parametersPrev.toTypedArray())
        // The same cursor is re-run with new arguments rather than building a new query; rows from
        // earlier calls are not kept.
        cursorList.requery()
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

    // Builds placeholder rows with IDs equal to their positions and does not read the cursor.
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

    fun getCellText(ci: GoodsTableAdapter.CellInfo, row: GoodRow) : String {
        return adapterItem.getCellText(ci, row)
    }
}
