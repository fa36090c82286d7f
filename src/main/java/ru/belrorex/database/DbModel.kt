/*
 * Builds and runs SQLite queries over contextDrariLix.db for a goods catalogue, a shopping cart
 * and stock rests. prepareGoodsQuery builds a catalogue page from a chain of QueryFilter pieces.
 * Each filter builder copies the previous filter's numbered parameters and appends its own, so the
 * last filter holds the full bind list; the pieces are then merged and bound in index order.
 * loadGoodsPage maps the rows to ItemInfo and returns the last row's GoodsKey, so the next call
 * continues after it. The cart methods work on orders with Sent=0 AND BackgroundSend=0, and the
 * rest methods merge GoodRests with GoodActions into GoodRest values.
 */
package ru.belrorex.database

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.common.Formatter
import ru.drarilix.common.MoneyUtils
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.database.Many
import ru.drarilix.multiversion.database.Uncountable
import ru.drarilix.multiversion.database.sum
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodGroup
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.DbUtils
import ru.drarilix.resources.R
import ru.belrorex.documents.saleorder.OrderDocument

/**
 * Extends the base DbModel and overrides getRest and getRests with queries that add pending
 * GoodActions counts to the stored GoodRests.
 */
class DbModel(contextDrariLix: DrariLixContext) : ru.pelsatro.database.DbModel(contextDrariLix) {

    companion object {
        /**
         * Joins two SQL fragments with mid only when both are non-empty. For example, ("", " AND
         * ", "x>1") gives "x>1", and ("a", " AND ", "b") gives "a AND b". This keeps the reduce in
         * prepareGoodsQuery from producing a dangling AND or comma.
         */
        fun concatQueryParts(begin: String, mid: String, end: String): String {
            if (begin.isEmpty())
                return end
            else if (end.isEmpty())
                return begin
            else
                return "$begin$mid$end"
        }

        /**
         * A null set means no restriction, so the other set is returned unchanged. Only when both
         * sets are present is the result narrowed to their intersection.
         */
        fun intersectSets(first: Set<String>?, second: Set<String>?): Set<String>? {
            if (first == null) return second
            if (second == null) return first
            return first.intersect(second)
        }

        /**
         * Reads every remaining row through mapper and then closes the cursor, so callers must not
         * use c afterwards.
         */
        fun <T> readCursor(c: Cursor, mapper: (Cursor) -> T): List<T> {
            val results = mutableListOf<T>()
            while (c.moveToNext()) {
                results.add(mapper(c))
            }
            c.close()
            return results
        }
    }

    /**
     * One piece of a goods query. parameters maps each ?N placeholder number to its bound value.
     * Every builder passes along a map that already holds all earlier numbers, so the last piece
     * in a chain carries all of them.
     */
    data class QueryFilter(
        val where: String = "",
        val join: String = "",
        val order: String = "",
        val items: Set<String>? = null,
        val parameters: Map<Int, String>
    )

    /**
     * Keyset position of a catalogue row. key1 is the sort-key column value and key2 is the Sort
     * column value of the last row loaded.
     */
    data class GoodsKey(val key1: String, val key2: String) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // createFromParcel reads the two strings back in this same order.
            parcel.writeString(key1)
            parcel.writeString(key2)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<GoodsKey> {
            override fun createFromParcel(parcel: Parcel): GoodsKey {
                // Both strings must have been written non-null; a null read fails on the !!
                // assertion.
                return GoodsKey(
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<GoodsKey?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Catalogue orderings. prepareGoodsQuery maps each value to a sort expression and a direction.
     */
    enum class SortType {
        Descr,
        Colored,
        PriceInc,
        PriceDec;

        /**
         * Maps each ordering to the string resource used for its label.
         */
        fun residDescr() = when(this) {
            Descr -> R.string.sort_by_name
            Colored -> R.string.sort_by_popularity
            PriceInc -> R.string.sort_by_price_asc
            PriceDec -> R.string.sort_by_price_desc
        }
    }

    /**
     * One catalogue row. The two prices are already multiplied by the unit coefficient when
     * loadGoodsPage builds it.
     */
    class ItemInfo(
        val good: Good,
        val manufacturer: String,
        val priceDefault: Double?,
        val priceClient: Double?
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(good, flags)
            parcel.writeString(manufacturer)
            // Each nullable price is written as an int flag, 0 for null or 1 for present, followed
            // by the double only when present.
            if (priceDefault == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeDouble(priceDefault)
            }
            if (priceClient == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeDouble(priceClient)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ItemInfo> {
            override fun createFromParcel(parcel: Parcel): ItemInfo {
                // Kotlin evaluates the arguments left to right, so the reads follow the write
                // order exactly. Each price's flag is read before its value.
                return ItemInfo(
                    parcel.readParcelable(ItemInfo::class.java.classLoader)!!,
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readDouble()
                )
            }

            override fun newArray(size: Int): Array<ItemInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Adds one IN-subquery per property that has a non-empty value set. For each property, the
     * property key takes the next number and its values take the numbers right after it. For
     * example, with 4 parameters already present, property P with {a, b} uses ?5 for P and ?6,?7
     * for the values; the next property then starts at ?8. All returned filters share the same
     * growing map.
     */
    private fun createFilterByProperties(filterProperties: Map<String, Set<String>>, parameters: Map<Int, String>): List<QueryFilter> {
        var params = parameters.toMutableMap()
        return filterProperties
            .filter { it.value.isNotEmpty() }
            .map { kv ->
                val idx = params.count() + 1
                // values are numbered right after the property key
                val idxValue = params.count() + 2
                // params keeps growing across properties, so the count on the next iteration
                // already includes this property's key and values.
                params[idx] = kv.key
                val values = (0 until kv.value.count())
                    .map { "?${idxValue + it}" }
                    .joinToString(separator = ",")
                // Binds each value to the same number that its placeholder was given above. Both
                // use the set's iteration order.
                kv.value.forEachIndexed { ind, value -> params[idxValue + ind] = value }
                return@map QueryFilter(
                    where = "Goods.ID IN (SELECT ObjectID FROM Properties WHERE TableID=4 AND PropertyID=?${idx} AND Value IN ($values))",
                    parameters = params
                )
            }
    }

    /**
     * Builds the keyset condition that starts a page strictly after the (key1, key2) position in
     * from. With no from, the start is "0", or "100000000" for PriceDec, so the first page begins
     * at the top of the range.
     */
    private fun createFilterByKey(sort: SortType, key: Pair<String, String>, from: GoodsKey?, parameters: Map<Int, String>): List<QueryFilter> {
        // Price sorts compare numbers, so for the descending price order the default start must be
        // a large value and not 0.
        val startKey1 = from?.key1 ?: if (sort == SortType.PriceDec) "100000000" else "0"
        val startKey2 = from?.key2 ?: "0"

        var params = parameters.toMutableMap()
        // Both filters below share the same params map. The parameters argument is evaluated after
        // where, so each where sees the count from before its own value is added. For example,
        // starting with 2 parameters, this where uses ?3 and then startKey1 becomes parameter 3.
        val filterByKey1 = QueryFilter(
            where = (
                    if (key.second == "ASC")
                        "${key.first}>=CAST(?${params.count() + 1} AS NUMBER)"
                    else
                        "${key.first}<=CAST(?${params.count() + 1} AS NUMBER)"
                    ),
            order = "${key.first} ${key.second}",
            parameters = params.apply { set(params.count() + 1, startKey1) }
        )
        // params.count() now includes startKey1, so ?N here refers back to startKey1 and ?N+1
        // becomes startKey2. For example, the clause reads key<>?3 OR Sort>?4. Together with the
        // first filter, this skips rows equal to the start key unless their Sort is past key2.
        // Because "Sort" follows the key in the ORDER BY, it acts as the tiebreaker.
        val filterByKey2 = QueryFilter(
            where = "(${key.first}<>CAST(?${params.count()} AS NUMBER) OR Sort>CAST(?${params.count() + 1} AS NUMBER))",
            order = "Sort",
            parameters = params.apply { set(params.count() + 1, startKey2) }
        )

        return listOf(filterByKey1, filterByKey2)
    }

    private fun createFilterByParent(idParent: String, parameters: Map<Int, String>): List<QueryFilter> {
        // The group ID takes the next free number, and the join below refers to it through
        // params.count().
        val params = parameters.toMutableMap().apply { set(parameters.count() + 1, idParent) }
        // The recursive query collects the given group and every group below it. Goods assigned to
        // any of those groups are kept.
        val filterByParent = QueryFilter(
            join = """
                    INNER JOIN GoodGroupAssign ON GoodGroupAssign.Good=Goods.ID AND GoodGroupAssign.GoodGroup IN (
                        WITH RECURSIVE
                            groups(ID, Parent, DESCR) AS (
                                SELECT ID, Parent, DESCR FROM GoodGroups WHERE ID=?${params.count()}
                                UNION ALL
                                SELECT GoodGroups.ID, GoodGroups.Parent, GoodGroups.DESCR FROM GoodGroups, groups WHERE GoodGroups.Parent=groups.ID
                            )
                            SELECT ID FROM groups
                        )
                    """,
            parameters = params
        )

        return listOf(filterByParent)
    }

    private fun createFilterBySearch(search: String, parameters: Map<Int, String>): List<QueryFilter> {
        val params = parameters.toMutableMap()
        // DbUtils supplies the lowercased LIKE pattern and its ESCAPE clause. The pattern is bound
        // as a parameter while the escape text goes into the SQL.
        val likeExpr = DbUtils.createLowercaseLikeExpression(search)
        val filterBySearch = QueryFilter(
            where = "Goods.Extra LIKE ?${params.count() + 1} ${likeExpr.escape}",
            parameters = params.apply { set(params.count() + 1, likeExpr.str) }
        )

        return listOf(filterBySearch)
    }

    private fun createFilterByHistory(parameters: Map<Int, String>): List<QueryFilter> {
        val params = parameters.toMutableMap()
        // Adds no parameters; it keeps only goods that appear in DocReasonTables.
        val filterByHistory = QueryFilter(
            where = "Goods.ID IN (SELECT DISTINCT Good FROM DocReasonTables)",
            parameters = params
        )

        return listOf(filterByHistory)
    }

    /**
     * Each bound that is present adds a separate filter. The price compared is the client price if
     * one exists, otherwise the default price, otherwise 0. This is the same expression used as
     * the price sort key.
     */
    private fun createFilterByPriceRange(rangePrice: Pair<Float?, Float?>, parameters: Map<Int, String>): List<QueryFilter> {
        val params = parameters.toMutableMap()
        val filters: MutableList<QueryFilter> = mutableListOf()

        if (rangePrice.first != null) {
            val filterByPriceStart = QueryFilter(
                where = "COALESCE(PricesClient.Price, PricesDefault.Price, 0)>=CAST(?${params.count() + 1} AS NUMBER)",
                parameters = params.apply {
                    set(params.count() + 1, Formatter.formatDoubleNoLocale(rangePrice.first!!.toDouble(), true, 0, 2)) }
            )
            filters.add(filterByPriceStart)
        }
        if (rangePrice.second != null) {
            val filterByPriceEnd = QueryFilter(
                where = "COALESCE(PricesClient.Price, PricesDefault.Price, 0)<=CAST(?${params.count() + 1} AS NUMBER)",
                parameters = params.apply {
                    set(params.count() + 1, Formatter.formatDoubleNoLocale(rangePrice.second!!.toDouble(), true, 0, 2)) }
            )
            filters.add(filterByPriceEnd)
        }

        return filters
    }

    private fun prepareGoodsQuery(
        priceType: PriceType,
        idParent: String?,
        search: String?,
        isFilterHistory: Boolean,
        sort: SortType,
        rangePrice: Pair<Float?, Float?>,
        filterProperties: Map<String, Set<String>>,
        from: GoodsKey?,
        size: Int
    ): Cursor {
        // Parameters 1 and 2 are fixed as the default and requested price types, because the FROM
        // clause below refers to them as ?1 and ?2. Every filter builder therefore numbers its own
        // parameters from 3.
        val priceDefault = PriceType.getDefault(contextDrariLix.dbParams, contextDrariLix.db)
        val filters: MutableList<QueryFilter> = mutableListOf()
        filters.add(QueryFilter(parameters = mapOf(1 to priceDefault.Id, 2 to priceType.Id)))

        // The key pair is (sort expression, direction). For Colored, "(Color==0)" is 0 for rows
        // with a non-zero Color, so under ASC those rows come first.
        val key = when (sort) {
            SortType.Descr -> Pair("Sort", "ASC")
            SortType.Colored -> Pair("(Color==0)", "ASC")
            SortType.PriceInc -> Pair("COALESCE(PricesClient.Price, PricesDefault.Price, 0)", "ASC")
            SortType.PriceDec -> Pair("COALESCE(PricesClient.Price, PricesDefault.Price, 0)", "DESC")
        }

        // Each builder receives the previous filter's parameters, so numbering continues without
        // gaps. The key filters come first so that their ORDER BY terms lead the merged ORDER BY.
        filters += createFilterByKey(sort, key, from, filters.last().parameters)
        if (idParent != null)
            filters += createFilterByParent(idParent, filters.last().parameters)
        if (search != null)
            filters += createFilterBySearch(search, filters.last().parameters)
        if (isFilterHistory)
            filters += createFilterByHistory(filters.last().parameters)
        // These builders may return empty lists, and in that case filters.last() still holds all
        // earlier parameters.
        filters += createFilterByPriceRange(rangePrice, filters.last().parameters)
        filters += createFilterByProperties(filterProperties, filters.last().parameters)

        // where pieces are joined with AND, join pieces with newlines, and order pieces with
        // commas. parameters are taken from the last piece, which already contains every earlier
        // number.
        val filter = filters.reduce { acc, qf ->
            QueryFilter(
                where = concatQueryParts(acc.where, " AND ", qf.where),
                join = concatQueryParts(acc.join, "\n", qf.join),
                order = concatQueryParts(acc.order, ",\n", qf.order),
                items = intersectSets(acc.items, qf.items),
                parameters = qf.parameters
            )
        }

        // The sort expression is also selected as column 0, so loadGoodsPage can read the page's
        // last key value back from each row.
        val keyName: String = key.first
        val query = """
                SELECT $keyName, Sort,
                    Goods.ID, Goods.DESCR,
                    PricesDefault.Price AS PriceDefault, PricesClient.Price AS PriceClient,
                    Units.Coef,
                    Properties.Value AS Manufacturer
                FROM Goods
                    LEFT OUTER JOIN Prices AS PricesDefault ON PricesDefault.Good=Goods.ID AND PricesDefault.PriceType=?1 
                    LEFT OUTER JOIN Prices AS PricesClient ON PricesClient.Good=Goods.ID AND PricesClient.PriceType=?2
                    LEFT OUTER JOIN Units ON Units.Good=Goods.ID AND (Units.Type & 2) == 2
                    LEFT OUTER JOIN Properties ON
                        Properties.PropertyID='Производитель'
                            AND Properties.TableID=4
                            AND Properties.ObjectID=Goods.ID
                    ${filter.join}                     
                WHERE ${filter.where}
                    AND Goods.IsAvailableForSale<>0
                ORDER BY ${filter.order}
                LIMIT $size
            """

        // The map is sorted by number, so array position i binds ?i+1. This requires the numbers
        // to run 1..n without gaps, which the chained builders provide.
        return contextDrariLix.db.rawQuery(
            query,
            filter.parameters.entries
                .sortedBy { it.key }
                .map { it.value }
                .toTypedArray()
        )
    }

    fun loadGoodsPage(
        idParent: String?,
        search: String?,
        isFilterHistory: Boolean,
        sort: SortType,
        priceType: PriceType,
        percDiscount: Double,
        rangePrice: Pair<Float?, Float?>,
        filterProperties: Map<String, Set<String>>,
        keyStart: GoodsKey?,
        loadSize: Int
    ): LazyAdapter.LoadResult<GoodsKey, ItemInfo> {
        val c = prepareGoodsQuery(
            priceType,
            idParent,
            search,
            isFilterHistory,
            sort,
            rangePrice,
            filterProperties,
            keyStart,
            loadSize
        )
        // Overwritten on every row, so after the read it holds the key of the page's last row. It
        // stays null when the page is empty.
        var lastKey: GoodsKey? = null
        // Column order follows the SELECT in prepareGoodsQuery: 0 is the sort key, 1 Sort, 2 ID, 3
        // DESCR, 4 PriceDefault, 5 PriceClient, 6 Coef and 7 Manufacturer.
        val items = readCursor(c) {
            lastKey = GoodsKey(it.getString(0), it.getString(1))
            val units_coef = it.getDouble(6)
            val priceDefaultUncasted = it.getDouble(4)
            val priceDefault = priceDefaultUncasted * units_coef
            // Falls back to the default price when the client price is not above zero. For
            // example, with default 100, client 0, coefficient 12 and no discount, priceDefault is
            // 1200 and the client price is also 100 × 12 = 1200.
            val priceClient = when {
                it.getDouble(5) > 0 -> it.getDouble(5)
                else -> priceDefaultUncasted
            }
            // The discount is applied to the per-unit price before multiplying by the coefficient.
            val priceClientWithDiscount =
                MoneyUtils.applyDiscount(priceClient, percDiscount) * units_coef
            val goodId = it.getString(2)
            val goodDescr = it.getString(3)
            val good = Good(contextDrariLix.dbParams, contextDrariLix.db, goodId, goodDescr)
            val manufacturer = it.getString(7) ?: ""

            ItemInfo(good, manufacturer, priceDefault, priceClientWithDiscount)
        }

        return LazyAdapter.LoadResult(items, lastKey)
    }

    /**
     * One line of the unsent order with its unit, its quantity, the default price from the query,
     * and the discounted base price.
     */
    data class ShoppingCartItem(
        val good: Good,
        val manufacturer: String,
        val unit: GoodUnit,
        val count: Double,
        val basepriceNoDiscount: Double,
        val basepriceWithDiscount: Double
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // createFromParcel reads these fields back in this exact order.
            parcel.writeParcelable(good, flags)
            parcel.writeString(manufacturer)
            parcel.writeParcelable(unit, flags)
            parcel.writeDouble(count)
            parcel.writeDouble(basepriceNoDiscount)
            parcel.writeDouble(basepriceWithDiscount)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ShoppingCartItem> {
            override fun createFromParcel(parcel: Parcel): ShoppingCartItem {
                return ShoppingCartItem(
                    parcel.readParcelable(ShoppingCartItem::class.java.classLoader)!!,
                    parcel.readString()!!,
                    parcel.readParcelable(ShoppingCartItem::class.java.classLoader)!!,
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble()
                )
            }

            override fun newArray(size: Int): Array<ShoppingCartItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns the direct children of idParent, ordered by their Sort column.
     */
    fun getGroups(idParent: String): Array<GoodGroup> {
        val c = contextDrariLix.db.rawQuery(
            """
                SELECT ID, DESCR
                FROM GoodGroups
                WHERE PARENT=?1
                ORDER BY Sort
            """, arrayOf(idParent)
        )

        return readCursor(c) {
            GoodGroup(
                contextDrariLix.dbParams,
                contextDrariLix.db,
                it.getString(0), it.getString(1)
            )
        }.toTypedArray()
    }

    /**
     * The recursive query is seeded with the item itself and climbs through Parent links until it
     * reaches an ID of ''. UNION drops repeated rows, so a loop in the parent links ends the
     * recursion. OFFSET 1 skips the seed row, and LIMIT 10 keeps at most ten ancestors.
     */
    fun getGroupParents(item: GoodGroup): Array<GoodGroup> {
        val c = contextDrariLix.db.rawQuery(
            """
                WITH RECURSIVE parents(Parent, Id, Descr) AS (
                    VALUES(?1, ?2, ?3)
                    UNION
                    SELECT GoodGroups.Parent, GoodGroups.ID, GoodGroups.DESCR
                    FROM GoodGroups, parents
                    WHERE GoodGroups.ID=parents.Parent AND GoodGroups.ID!=''
                )
                SELECT Id, Descr
                FROM parents
                LIMIT 10 OFFSET 1 
            """, arrayOf(item.parent?.Id ?: "", item.Id, item.Descr)
        )

        // Rows come out nearest parent first as the recursion climbs. Reversing them puts the
        // highest ancestor first.
        return readCursor(c) {
            GoodGroup(
                contextDrariLix.dbParams,
                contextDrariLix.db,
                it.getString(0), it.getString(1)
            )
        }.asReversed().toTypedArray()
    }

    fun getGoodManufacturer(good: Good): String {
        val c = contextDrariLix.db.rawQuery(
            """
                SELECT Value
                FROM Properties
                WHERE PropertyID='Производитель'
                    AND TableID=4
                    AND ObjectID=?
            """, arrayOf(good.Id)
        )

        // Returns "" when the good has no manufacturer property row.
        c.use {
            if (!it.moveToNext()) return ""
            return it.getString(0)
        }
    }

    fun getGoodCount(): Int {
        val c = contextDrariLix.db.rawQuery(
            """
                SELECT COUNT(*) FROM Goods                
            """, null
        )

        // COUNT(*) always yields exactly one row, so first() does not meet an empty list.
        return readCursor(c) {
            c.getInt(0)
        }.first()
    }

    fun getAllGoods(): Sequence<Good> {
        val c = contextDrariLix.db.rawQuery(
            """
                SELECT ID, DESCR FROM Goods                
            """, null
        )

        // Rows are mapped lazily through DbUtils.cursorToSequence, so the cursor is read only as
        // the sequence is consumed.
        return DbUtils.cursorToSequence(c) {
            Good(contextDrariLix.dbParams, contextDrariLix.db, c.getString(0), c.getString(1))
        }
    }

    fun getAllGoodGroups(): Sequence<GoodGroup> {
        val c = contextDrariLix.db.rawQuery(
            """
                SELECT ID, DESCR FROM GoodGroups                
            """, null
        )

        return DbUtils.cursorToSequence(c) {
            GoodGroup(contextDrariLix.dbParams, contextDrariLix.db, c.getString(0), c.getString(1))
        }
    }

    /**
     * A mutable set, so a file name shared by several goods appears only once.
     */
    fun getAllGoodsPhotos(): Array<String> {
        val photos = mutableSetOf<String>()

        val c = contextDrariLix.db.rawQuery(
            """
                SELECT DISTINCT Picture FROM Goods                
            """, null
        )
        while (c.moveToNext()) {
            photos.addAll(c.getString(0).split('\u001f').filter { it.isNotBlank() })
        }
        c.close()

        return photos.toTypedArray()
    }

    fun deleteNotSentOrders() {
        // Lines are deleted before their headers because the subquery finds them through the
        // Orders rows that the next statement removes.
        contextDrariLix.dbParams.Database!!.execSQL("DELETE FROM OrderTables WHERE Doc IN (SELECT ID FROM Orders WHERE Sent=0 AND BackgroundSend=0)")
        contextDrariLix.dbParams.Database!!.execSQL("DELETE FROM Orders WHERE Sent=0 AND BackgroundSend=0")
    }

    /**
     * Returns the first unsent order as an OrderDocument, or null when there is none.
     */
    fun loadShoppingCartOrder(): OrderDocument? {
        val c = contextDrariLix.db.rawQuery(
            """
                SELECT ID FROM Orders WHERE Sent=0 AND BackgroundSend=0 LIMIT 1
            """.trimIndent(),
        emptyArray()
        )

        return readCursor(c) {
            it.getInt(0)
        }.firstOrNull()?.let { orderId ->
            OrderDocument.Load(contextDrariLix, orderId)
        }
    }

    /**
     * Reads the lines of unsent orders in their stored index order. The INNER JOIN on Units drops
     * lines whose unit no longer exists for that good.
     */
    fun loadShoppingCart(client: Client, priceType: PriceType): Array<ShoppingCartItem> {
        val c = contextDrariLix.db.rawQuery(
            """
                SELECT
                    OrderTables.Good,
                    Goods.DESCR,
                    OrderTables.Unit,
                    OrderTables.Count,
                    PricesClient.Price AS PriceClient,
                    PricesDefault.Price AS PriceDefault,
                    Properties.Value AS Manufacturer
                FROM OrderTables
                    INNER JOIN Orders ON Orders.ID=OrderTables.Doc
                    INNER JOIN Goods ON OrderTables.Good=Goods.ID
                    INNER JOIN Units ON OrderTables.Good=Units.Good AND OrderTables.Unit=Units.ID
                    LEFT OUTER JOIN Prices AS PricesDefault ON PricesDefault.Good=OrderTables.Good AND PricesDefault.PriceType=?1 
                    LEFT OUTER JOIN Prices AS PricesClient ON PricesClient.Good=OrderTables.Good AND PricesClient.PriceType=?2 
                    LEFT OUTER JOIN Properties ON
                        Properties.PropertyID='Производитель'
                            AND Properties.TableID=4
                            AND Properties.ObjectID=Goods.ID
               WHERE Orders.Sent=0 AND Orders.BackgroundSend=0
               ORDER BY OrderTables.[Index]
            """.trimIndent(),
            arrayOf(PriceType.getDefault(contextDrariLix.dbParams, contextDrariLix.db).Id, priceType.Id)
        )

        return readCursor(c) {
            val unit = GoodUnit.load(contextDrariLix, it.getString(0), it.getString(2))
            // Uses the client price when it is above zero, otherwise the default price. The
            // client's discount is then applied to that base price.
            val baseprice = when {
                it.getDouble(4) > 0 -> it.getDouble(4)
                else -> it.getDouble(5)
            }
            val basepriceWithDiscount =
                MoneyUtils.applyDiscount(baseprice, client.discount.discount)

            val manufacturer = it.getString(6) ?: ""

            // basepriceNoDiscount is filled from column 5, which is the default price.
            ShoppingCartItem(
                Good(contextDrariLix.dbParams, contextDrariLix.db, it.getString(0), it.getString(1)),
                manufacturer,
                unit,
                it.getDouble(3),
                it.getDouble(5),
                basepriceWithDiscount
            )
        }.toTypedArray()
    }

    /**
     * Collects each good in an unsent order that is no longer available for sale or whose unit no
     * longer exists, then deletes its lines.
     */
    fun deleteDisappearedGoods() {
        val itemsForDelete: MutableSet<String> = mutableSetOf()
        contextDrariLix.db.rawQuery(
            """
                SELECT Good, Unit
                FROM OrderTables
                    INNER JOIN Orders ON Orders.ID=OrderTables.Doc AND Orders.Sent=0 AND Orders.BackgroundSend=0
            """.trimIndent(),
            null
        )
            .use {
                while (it.moveToNext()) {
                    val goodId: String = it.getString(0)
                    val unitId: String = it.getString(1)

                    // A count of 0 means the good is missing or has IsAvailableForSale equal to 0.
                    contextDrariLix.db.rawQuery(
                        "SELECT COUNT(ID) FROM Goods WHERE ID=?1 AND IsAvailableForSale<>0",
                        arrayOf(goodId)
                    ).use { goodCount ->
                        if (goodCount.moveToNext() && goodCount.getInt(0) == 0)
                            itemsForDelete.add(goodId)
                    }

                    // A count of 0 means the line's unit is not listed for this good.
                    contextDrariLix.db.rawQuery(
                        "SELECT COUNT(ID) FROM Units WHERE ID=?1 AND Good=?2",
                        arrayOf(unitId, goodId)
                    ).use { unitCount ->
                        if (unitCount.moveToNext() && unitCount.getInt(0) == 0)
                            itemsForDelete.add(goodId)
                    }
                }
            }

        // Deletion is by good ID only, so every OrderTables row for a collected good is removed.
        // The set keeps each good from being deleted twice.
        itemsForDelete.forEach { contextDrariLix.db.execSQL("DELETE FROM OrderTables WHERE Good=?", arrayOf(it)) }
    }

    @Deprecated(message = "Use DbModel rests")
    fun isGoodInStock(good: Good): Boolean {
        // Counts the good as in stock only when the sum of Rest over all its GoodRests rows is
        // above zero.
        return contextDrariLix.db.rawQuery("SELECT SUM(Rest) FROM GoodRests WHERE Good=?", arrayOf(good.Id))
            .use { it.moveToNext() && it.getDouble(0) > 0 }
    }

    override fun getRest(
        good: Good,
        storage: Storage?,
        firm: Firm?,
        skipDocId: String,
        isStorageInTable: Boolean
    ): GoodRest {
        val goodId = good.Id
        // An empty ID turns off the matching filter, through the ?3='' and ?4='' checks in the
        // query.
        val firmId = firm?.Id ?: ""
        val storageId = storage?.Id ?: ""

        // Combines per-storage sums from GoodRests with per-storage sums of GoodActions counts.
        // Actions from the document skipDocId are left out. The outer GROUP BY merges both sources
        // per storage. Because actions carry Type 0, MAX(Type) takes the stored rest's type
        // whenever one exists. The bind order must match the placeholders: ?1 is the good, ?2
        // skipDocId, ?3 storage and ?4 firm.
        val rests = contextDrariLix.db.rawQuery(
            """
            SELECT Storage, SUM(Rest), MAX(Type)
            FROM (
                SELECT GoodRests.Storage, SUM(COALESCE(GoodRests.Rest, 0)) AS Rest, MAX(GoodRests.Type) AS Type
                FROM GoodRests
                WHERE GoodRests.Good = ?1 AND (?3='' OR GoodRests.Storage=?3) AND (?4='' OR GoodRests.Firm=?4)
                GROUP BY GoodRests.Storage

                UNION ALL
            
                SELECT GoodActions.Storage, SUM(COALESCE(GoodActions.Count, 0)) AS Rest, 0 AS Type
                FROM GoodActions
                WHERE GoodActions.Good = ?1 AND (?3='' OR GoodActions.Storage=?3) AND (?4='' OR GoodActions.Firm=?4) AND GoodActions.Doc!=?2
                GROUP BY GoodActions.Storage
            )
            GROUP BY Storage
            """,
            arrayOf(goodId, skipDocId, storageId, firmId)
        ).use {
            val goodRests = mutableListOf<GoodRest>()
            while (it.moveToNext()) {
                // Type 0 gives a counted quantity, 1 gives Many, and 2 or 3 give Uncountable
                // without a number. Any other value is treated as counted.
                val rest: GoodRest = when (it.getInt(2)) {
                    0 -> Countable(it.getDouble(1))
                    1 -> Many(it.getDouble(1))
                    2, 3 -> Uncountable()
                    else -> Countable(it.getDouble(1))
                }
                goodRests.add(rest)
            }

            goodRests
        }

        return if (isStorageInTable) {
            rests.sum()
        } else {
            rests.sum()
        }
    }

    override fun getRests(
        good: Good,
        firm: Firm?,
        skipDocId: String
    ): Map<String, GoodRest> {
        // Returns one GoodRest per storage ID, using the same merge of rests and actions as
        // getRest but without a storage filter.
        val map = HashMap<String, GoodRest>()
        val goodId = good.Id
        val firmId = firm?.Id ?: ""
        // Here ?3 is the firm, because there is no storage parameter.
        val args = arrayOf(goodId, skipDocId, firmId)
        contextDrariLix.db.rawQuery(
            """
            SELECT Storage, SUM(Rest), MAX(Type)
            FROM(
                SELECT GoodRests.Storage AS Storage, COALESCE(GoodRests.Rest, 0) AS Rest, GoodRests.Type AS Type
                FROM GoodRests
                WHERE GoodRests.Good = ?1 AND (?3='' OR GoodRests.Firm=?3)
            
                UNION ALL
            
                SELECT GoodActions.Storage, COALESCE(GoodActions.Count, 0), 0 AS Type
                FROM GoodActions
                WHERE GoodActions.Good = ?1 AND (?3='' OR GoodActions.Firm=?3) AND GoodActions.Doc!=?2
            )
            GROUP BY Storage
        """, args).use {
            while (it.moveToNext()) {
                val storageId = it.getString(0)
                val rest: GoodRest = when (it.getInt(2)) {
                    0 -> Countable(it.getDouble(1))
                    1 -> Many(it.getDouble(1))
                    2, 3 -> Uncountable()
                    else -> Countable(it.getDouble(1))
                }
                map[storageId] = rest
            }
        }
        return map
    }

    fun getGoodsRests55(goods: Array<Good>, storage: Storage?, firm: Firm?): Map<String, GoodRest> {
        // The IDs are placed straight into the SQL IN list, so each single quote is doubled to
        // keep the string literals intact.
        val goodsIds = goods.joinToString("','") { it.Id.replace("'", "''") }
        val useFirmInRests = UserSettings.isUseFirmInRests(contextDrariLix.db)

        // The firm filter is used only when the user setting enables firms in rests. An empty ID
        // otherwise matches every firm.
        val firmId = if (useFirmInRests) {
            firm?.Id ?: ""
        } else ""
        val storageId = storage?.Id ?: ""

        // Both subqueries apply the same storage and firm filters, where an empty value means all.
        // Only goods listed in goods are returned, with one row per good.
        val query = """
                SELECT
                    Goods.Id, 
                    SUM(COALESCE(GoodRestsStorage.Rest, 0)-COALESCE(CurDocActions.Count, 0)) AS GoodRest,
                    MAX(GoodRestsStorage.Type)
                FROM Goods
                  LEFT OUTER JOIN (
                    SELECT GoodRests.Good, SUM(COALESCE(GoodRests.Rest, 0)+COALESCE(GoodActionsTmp.Count, 0)) AS Rest, MAX(GoodRests.Type) AS Type
                    FROM GoodRests
                       LEFT OUTER JOIN (
                          SELECT Good, SUM(Count) AS Count
                          FROM GoodActions
                          WHERE (Storage=?1 OR ?1 = '')
                                AND (Firm=?2 OR ?2 = '')
                          GROUP BY Good) AS GoodActionsTmp ON GoodRests.Good=GoodActionsTmp.Good
                    WHERE (GoodRests.Storage=?1 OR ?1 = '')
                        AND (GoodRests.Firm=?2 OR ?2 = '')
                    GROUP BY GoodRests.Good) AS GoodRestsStorage ON GoodRestsStorage.Good=Goods.ID
                  LEFT OUTER JOIN (
                    SELECT Good, SUM(Count) AS Count
                    FROM GoodActions
                    WHERE (Storage=?1 OR ?1 = '')
                        AND (Firm=?2 OR ?2 = '')
                    GROUP BY Good) AS CurDocActions ON CurDocActions.Good=Goods.ID
                WHERE Goods.Id IN ('$goodsIds')
                GROUP BY Goods.Id"""

        val rests = mutableMapOf<String, GoodRest>()
        contextDrariLix.db.rawQuery(query, arrayOf(storageId, firmId)).use {
            while (it.moveToNext()) {
                // Column 0 is the good ID, so the returned map is keyed by good and not by
                // storage.
                val storageKey = it.getString(0)
                val rest: GoodRest = when (it.getInt(2)) {
                    0 -> Countable(it.getDouble(1))
                    1 -> Many(it.getDouble(1))
                    2, 3 -> Uncountable()
                    else -> Countable(it.getDouble(1))
                }
                rests[storageKey] = rest
            }
        }
        return rests
    }

    /**
     * Sets client on every order whose client differs, whether it has been sent or not.
     */
    fun replaceDocsClient(client: Client) {
        val query = """
UPDATE Orders SET Client=?1 WHERE Client!=?1
        """
        contextDrariLix.db.execSQL(query, arrayOf(client.Id))
    }

    fun deleteOrdersWithReceivedDocReasons() {
        val orderIds = mutableListOf<Int>()
        // Only sent orders are checked against the loaded doc reasons.
        contextDrariLix.db.rawQuery("SELECT ID FROM Orders WHERE Sent=1", emptyArray()).use{
            while (it.moveToNext()) {
                orderIds.add(it.getInt(0))
            }
        }
        val docreasons = DocReasons.getAll(
            contextDrariLix,
            14,
            null,
            Client.Companion.getEmpty(contextDrariLix),
            Contract.Companion.getEmpty(contextDrariLix),
            Firm.Companion.getEmpty(contextDrariLix),
            14
        ).associateBy { it.Id }

        val orderIdsForDelete = mutableListOf<Int>()
        // A sent order whose extId matches a loaded doc reason is queued for deletion. Every other
        // sent order has saveDocReason67 called on it.
        orderIds.map { OrderDocument.Load(contextDrariLix, it) }.forEach {
            if (docreasons.containsKey(it.extId)) {
                orderIdsForDelete.add(it.number)
            } else {
                it.saveDocReason67()
            }
        }
        // For each collected number, removes the order header and then its lines.
        orderIdsForDelete.forEach { orderId ->
            contextDrariLix.db.execSQL("DELETE FROM Orders WHERE ID=?", arrayOf(orderId))
            contextDrariLix.db.execSQL("DELETE FROM OrderTables WHERE Doc=?", arrayOf(orderId))
        }
    }
}
