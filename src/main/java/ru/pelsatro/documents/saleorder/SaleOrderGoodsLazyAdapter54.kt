/*
 * Builds one SQL query listing the goods that can go into a sale order, with unit, rest and price.
 * It keeps the cursor open so rows are only built when asked for. The constructor reads a display
 * setting, runs the query and loads the cell layout for the document's header table. Callers then
 * use count, getRow for a position and getCellText for each cell of that row, and must call close
 * to release the cursor. getRow prefers the document's own row for a good, so entered counts and
 * discounts show, and on every call refreshes rest, sales help and color from the query.
 */
package ru.pelsatro.documents.saleorder

import android.database.Cursor
import java.io.Closeable
import ru.drarilix.common.CommonFormats
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.SalesHelp
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.DbUtils
import ru.drarilix.resources.R
import ru.pelsatro.database.DbModel

class SaleOrderGoodsLazyAdapter54(private val contextDrariLix: DrariLixContext, private val doc: SaleOrderDocument, private val filter: GoodsFilter,
                            private val salesHelps: Map<String, SalesHelp?>) : Closeable {
    /**
     * Read once in init from user settings and used only by the merch cell; the other count cells
     * ask the current database on each call.
     */
    private val isShowRestUsUpSht: Boolean

    /**
     * Column order is fixed by initCursor and read by index in getRow: 0 good id, 2 to 6 unit
     * fields, 7 rest, 8 price, 10 and 11 unit code and barcode.
     */
    val cursor: Cursor
    val cellInfos: Array<GoodsTableAdapter.CellInfo>
    val dbModel: DbModel
        get() = contextDrariLix.dbModel as DbModel

    override fun close() {
        cursor.close()
    }

    /**
     * The query text keeps the placeholders <ORDERJOIN>, <WHERE> and <ORDER> until all filters
     * have run, because the order filter can change both the join and the sort.
     */
    private fun initCursor(): Cursor {
        val isVanSelling = UserSettings.isVanSelling(contextDrariLix.db) && doc is SaleDocument
        // in van selling the rest includes the goods of the current document's acts
        val act = if (isVanSelling) "+Goods.Acts+COALESCE((CurActs.Count+CurActs.Bonus)*CurActs.Coef,0)" else ""
        // Price falls back from the document's price type to the default price type, then to 0.
        // The inner join keeps only units whose Type has bit 2 set, so a good gets one result row
        // for each such unit.
        var sqlGoods = "SELECT Goods.Id,Goods.DESCR,Units.Id,Units.DESCR,Units.Coef, Units.Weight, Units.Type, Goods.Rest" + act +
                " AS GoodRest, COALESCE(PricesSel.Price,PricesDef.Price,0), Goods.Color,COALESCE(Units.Code,''), Units.BarCode FROM Goods " +
                "  INNER JOIN Units ON (Units.Good=Goods.ID AND Units.Type&2=2) " +
                "  LEFT OUTER JOIN Prices AS PricesSel ON ((PricesSel.Good=Goods.ID) AND (PricesSel.PriceType='" + doc.priceType.Id + "')) " +
                "  LEFT OUTER JOIN Prices AS PricesDef ON ((PricesDef.Good=Goods.ID) AND (PricesDef.PriceType='" + Globals.CurrentDatabase!!.defaultPriceType + "')) "
        if (isVanSelling) {
            val tableActs = (doc as SaleDocument).tableTable
            // Acts are matched by document number and good; goods with no act row add 0 through
            // the COALESCE in the rest expression.
            sqlGoods += "  LEFT OUTER JOIN " + tableActs!!.Name + " AS CurActs ON ((CurActs.Doc=" + doc.number + ") AND (CurActs.Good=Goods.ID)) "
        }
        // The order join placeholder sits after the acts join so both joins end up in the FROM
        // part; LIMIT caps count at 10000.
        sqlGoods = "$sqlGoods<ORDERJOIN> <WHERE> <ORDER> LIMIT 10000"
        var sqlWhere = "WHERE 1=1"
        if (filter.filterPresent) {
            // Filters on the computed GoodRest alias, so in van selling a good whose only stock is
            // in the current acts still passes.
            sqlWhere += " AND GoodRest>0 "
        }
        if (filter.filterHasPrice == true) {
            sqlWhere += " AND COALESCE(PricesSel.Price,PricesDef.Price,0)>0 "
        }
        // Counts, per good id, how many of the set-based filters (history, channel, order) the
        // good passes; historyFilterCount counts how many of those filters are on.
        val goodsHits = HashMap<String?, Int>()
        var historyFilterCount = 0
        val args = ArrayList<String?>()
        if (filter.filterHistory) {
            historyFilterCount += 1
            for (history in salesHelps.values) {
                // Every salesHelps value must be non-null when this filter is on, or the !!
                // throws.
                if (!history!!.history.isEmpty() || !history.plan.isEmpty()) {
                    val count = goodsHits.get(history.goodId)
                    goodsHits[history.goodId] = if (count == null) 1 else count + 1
                }
            }
        }
        if (filter.filterChannel) {
            historyFilterCount += 1
            for (history in salesHelps.values) {
                if (history!!.channel) {
                    val count = goodsHits.get(history.goodId)
                    goodsHits[history.goodId] = if (count == null) 1 else count + 1
                }
            }
        }
        var sqlOrderJoin = ""
        var sqlOrder = "ORDER BY Goods.Sort"
        if (filter.filterColored) {
            sqlWhere += " AND Goods.Color<>0 "
        }
        // A text filter of showAll adds nothing, showHasCountOrder limits to goods filled in the
        // order, and any other text is matched against Goods.Extra. The group filter is used only
        // when the text is null.
        if (filter.filterGoodGroup.str != null) {
            if (filter.filterGoodGroup.str != contextDrariLix.context.getString(R.string.showAll)) {
                if (filter.filterGoodGroup.str == contextDrariLix.context.getString(R.string.showHasCountOrder)) {
                    // use the negative-numbered copy of the document when it exists
                    val cursor = contextDrariLix.db.rawQuery("SELECT COUNT(*) FROM " + doc.headerTable.Name + " WHERE ID=?", arrayOf<String?>(java.lang.String.valueOf(-doc.number)))
                    val isEdit = cursor.moveToFirst() && cursor.getInt(0) > 0
                    cursor.close()
                    val tableTable = doc.tableTable
                    sqlOrderJoin = "  LEFT OUTER JOIN " + tableTable!!.Name + " AS OrderTable ON ((OrderTable.Doc=" + (if (isEdit) -doc.number else doc.number) + ") AND (OrderTable.Good=Goods.ID)) "
                    // Sorts by the good's position in the document table rather than by
                    // Goods.Sort.
                    sqlOrder = "ORDER BY OrderTable.[Index]"
                    historyFilterCount += 1
                    // A document row counts as filled if it has count, bonus, client rest, facing
                    // or any requisites.
                    for (r in doc.table.values) {
                        if (r.bonus != 0.0 || r.count != 0.0 || r.clientRest != null || r.clientFacing != null || !r.requisites.isEmpty()) {
                            val count = goodsHits.get(r.good.Id)
                            goodsHits[r.good.Id] = if (count == null) 1 else count + 1
                        }
                    }
                } else {
                    val expression = DbUtils.createLowercaseLikeExpression(filter.filterGoodGroup.str!!)
                    args.add(expression.str)
                    // The lowercased pattern goes in as a bind argument and its escape clause is
                    // appended after the LIKE.
                    sqlWhere += " AND Goods.Extra LIKE ? " + expression.escape
                }
            }
        } else if (filter.filterGoodGroup.goodGroup != null) {
            sqlWhere += " AND Goods.PARENT='" + filter.filterGoodGroup.goodGroup!!.Id + "'"
        }
        if (historyFilterCount > 0) {
            // keep only goods that passed every active filter
            val sbGoods = StringBuilder()
            sbGoods.append(" AND Goods.ID IN (")
            // The leading empty literal keeps the IN list valid SQL when no good qualifies.
            sbGoods.append("''")
            for (goodId in goodsHits.keys) {
                val hits = goodsHits.get(goodId)
                // Example: history and channel on gives historyFilterCount 2; a good with history
                // and channel has 2 hits and is kept, one with history only has 1 and is dropped.
                if (hits!! >= historyFilterCount) {
                    sbGoods.append(",'")
                    sbGoods.append(goodId)
                    sbGoods.append("'")
                }
            }
            sbGoods.append(")")
            sqlWhere += sbGoods.toString()
        }
        sqlGoods = sqlGoods.replace("<ORDERJOIN>", sqlOrderJoin)
                .replace("<WHERE>", sqlWhere)
                .replace("<ORDER>", sqlOrder)

        val cursor = Globals.CurrentDatabase!!.Database.rawQuery(sqlGoods, args.toTypedArray<String?>())
        return cursor
    }

    /**
     * Number of result rows, one for each good and unit pair, at most 10000.
     */
    val count: Int
        get() = cursor.count

    /**
     * Moves the cursor to position, loads the good by its id, and reuses the document's row for
     * that good if one exists. Otherwise it builds a row with index -1 from the unit columns.
     */
    fun getRow(position: Int): GoodRow {
        var row: GoodRow?
        cursor.moveToPosition(position)
        val good = Good.load(contextDrariLix, cursor.getString(0))
        row = doc.table[good.Id]
        if (row == null) {
            row = GoodRow(contextDrariLix.dbParams, contextDrariLix.db, -1)
            row.setGood(good)

            row.setUnit(
                GoodUnit(
                    contextDrariLix.dbParams, contextDrariLix.db, good.Id, cursor.getString(2), cursor.getString(3), cursor.getDouble(4),
                    cursor.getDouble(5), cursor.getInt(6), cursor.getString(10), cursor.getString(11)
                )
            )
            // The price column is multiplied by the unit coefficient; for example 10 with a unit
            // coef of 6 gives 60.
            row.setPrice(cursor.getDouble(8) * row.getUnit().getCoef())
        }
        // Set on reused document rows too, so rest, sales help and color follow the current query.
        row.setRest(Countable(cursor.getDouble(7)))
        row.setSalesHelp(salesHelps[good.Id])
        row.updateColor(contextDrariLix.context, good.color, false)
        return row
    }

    /**
     * Maps a cell's placeholder value to display text for the row; an unknown placeholder gives
     * empty text. A non-empty result gets the cell title in front.
     */
    fun getCellText(ci: GoodsTableAdapter.CellInfo, row: GoodRow): String {
        var result: String?
        when (ci.value) {
            "<Кол-во+Бонус>" -> result = if (row.total > 0) {
                GoodRow.FormatCount(row, row.total, false)
            } else {
                ""
            }

            "<Кол-во+Бонус> <Ед>" -> result = if (row.total > 0) {
                GoodRow.FormatCount(row, row.total, false) + " " + row.getUnit()
            } else {
                ""
            }

            "<Бонус>" -> {
                // Counts are kept per row unit and turned into base units before formatting; for
                // example bonus 2 with coef 6 formats 12 base units.
                val bonusCount = row.bonus * row.getUnit().getCoef()
                result = Formatter.formatGoodBaseCount(bonusCount, row.good, row.unit, false, false, false, Globals.CurrentDatabase!!.showRestAsUpSht())
            }

            "<Бонус> <Ед>" -> {
                val bonusCount = row.bonus * row.getUnit().getCoef()
                result = Formatter.formatGoodBaseCount(bonusCount, row.good, row.unit, true, false, false, Globals.CurrentDatabase!!.showRestAsUpSht())
            }

            "<Кол-во>" -> {
                val baseGoodCount = row.count * row.getUnit().getCoef()
                result = Formatter.formatGoodBaseCount(baseGoodCount, row.good, row.unit, false, false, false, Globals.CurrentDatabase!!.showRestAsUpSht())
            }

            "<Кол-во> <Ед>" -> {
                val bonusCount = row.count * row.getUnit().getCoef()
                result = Formatter.formatGoodBaseCount(bonusCount, row.good, row.unit, true, false, false, Globals.CurrentDatabase!!.showRestAsUpSht())
            }

            "<Есть фото>" -> result = if (row.good.picture.length > 0) "Есть" else "Нет"
            "<Остаток в точке>" -> if (row.clientRest != null) {
                // Client rest is empty when not entered, instead of showing zero.
                val baseGoodCount = row.clientRest * row.getUnit().getCoef()
                result = Formatter.formatGoodBaseCount(baseGoodCount, row.good, row.unit, false, false, false, Globals.CurrentDatabase!!.showRestAsUpSht())
            } else {
                result = ""
            }

            "<Остаток в точке> <Ед>" -> if (row.clientRest != null) {
                val baseGoodCount = row.clientRest * row.getUnit().getCoef()
                result = Formatter.formatGoodBaseCount(baseGoodCount, row.good, row.unit, true, false, false, Globals.CurrentDatabase!!.showRestAsUpSht())
            } else {
                result = ""
            }

            "<Наличие>" -> result = GoodRow.FormatCount(row, row.rest)
            "<Остаток в точке> | <Фэйсинг>" -> result = Formatter.formatMerch(row.good, row.unit, row.clientRest, row.clientFacing, false, true, isShowRestUsUpSht)
            "<Фэйсинг>" -> result = if (row.clientFacing != null) row.clientFacing!!.toInt().toString() else ""
            "<Описание>" -> result = row.good.longDescr
            "<Цена>" -> result = Formatter.formatSumWithoutCents(contextDrariLix, row.price, true, false)
            "<Цена базовая> <Ед>" -> {
                val baseUnit = GoodUnit.loadBase(contextDrariLix.dbParams, contextDrariLix.db, row.good.Id)
                // A zero coefficient is treated as 1 on either side so the division below cannot
                // divide by zero.
                val coefTo = if (baseUnit.coef != 0.0) baseUnit.coef else 1.0
                val coefFrom = if (row.unit.coef != 0.0) row.unit.coef else 1.0
                // Example: price 60 for a unit of coef 6 with base coef 1 gives 60 * 1 / 6 = 10
                // per base unit.
                val goodCount = row.price * coefTo / coefFrom
                result = Formatter.formatSumWithoutCents(contextDrariLix, goodCount, true, false) + " " + baseUnit
            }

            "<Сумма>" -> result = Formatter.formatSumWithoutCents(contextDrariLix, row.sum, true, false)
            "<Процент скидки>" -> {
                val discount = row.discount.discount
                // Rounds to two decimals; 3.14159 becomes 3.14%.
                result = if (discount == 0.0) "" else (Math.round(discount * 100.0) / 100.0).toString() + "%"
            }

            "<Сумма скидки>" -> result = if (row.discountSum == 0.0) "" else Formatter.formatSumWithoutCents(contextDrariLix, -row
                .discountSum, true, false)
            "<Сумма без скидки>" -> result = Formatter.formatSumWithoutCents(contextDrariLix, row.sum + row.discountSum, true, false)
            "<История продаж>" -> result = row.salesHelp?.history ?: ""
            "<План> <Ед>" -> {
                val history: SalesHelp? = row.salesHelp
                // Evaluates the plan expression only when it is non-empty and does not contain
                // КонОстаток; the client rest, or 0, is set as the Rest variable first.
                if (history != null && !history.plan.isEmpty() && !history.plan.contains("КонОстаток")) {
                    val evaluator = ExpressionEvaluator(contextDrariLix.context)
                    result = try {
                        evaluator.setVariable("Rest", "КонОстаток", row.clientRest ?: 0.0)

                        val planText = evaluator.evaluate(history.plan)
                        val planCount = CommonFormats.formatDoubleToServer.parse(planText)

                        // Negative plans and unparsable text both end up as 0 at least; any
                        // exception during evaluation gives an empty cell.
                        val plan = Math.max(0.0, planCount?.toDouble() ?: 0.0)
                        Formatter.formatGoodBaseCount(plan, row.good, row.unit, true, false, false, Globals.CurrentDatabase!!.showRestAsUpSht())
                    } catch (e: Exception) {
                        ""
                    } finally {
                        // Runs on success and on failure, so the evaluator is closed for every
                        // evaluated plan.
                        evaluator.close()
                    }
                } else {
                    result = ""
                }
            }

            else -> {
                result = ""
                if (ci.value.startsWith("<Req_")) {
                    // requisites are stored as lines of "name<TAB>value"
                    var pars: Array<String> = ci.value.split(" ".toRegex(), limit = 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (pars.size < 2) {
                        // This early return skips the title prefix.
                        return ""
                    }
                    val name = pars[0].substring(5)
                    var line: String
                    for (s in row.requisites.split("\r\n".toRegex(), limit = 0).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                        line = s
                        // Takes the first requisite line "Color<TAB>Red" and shows "Red"; a line
                        // with no value after the tab leaves the cell empty.
                        if (line.startsWith(name + "\t")) {
                            pars = line.split("\t".toRegex(), limit = 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (pars.size > 1) {
                                result = pars[1]
                            }
                            break
                        }
                    }
                }
            }
        }
        // Example: title "Цена:" and text "120" give "Цена: 120"; empty text stays empty with no
        // title.
        if (result!!.isEmpty()) {
            result = ""
        } else {
            if (ci.title.length > 0) {
                result = ci.title + " " + result
            }
        }
        return result
    }

    /**
     * Runs after the constructor properties are set, so initCursor can read doc, filter and
     * salesHelps. cellInfos is loaded after the query has run.
     */
    init {
        isShowRestUsUpSht = UserSettings.showRestAsUpSht(contextDrariLix.db)
        cursor = initCursor()
        cellInfos = dbModel.loadCellInfo(doc.headerTable.Id)
    }
}
