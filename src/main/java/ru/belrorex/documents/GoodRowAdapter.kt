/*
 * Builds the display row and the cell texts for one good in a sale order document. A single SQLite
 * cursor is prepared at construction with the document's price types, client and contract. getItem
 * rebinds that cursor to one good, re-runs it, and combines the result with the document's
 * existing row for the good, or with a new row, then adds stock rests and sales hints. getCellText
 * turns a row into the text of one table cell, chosen by a template token. Create the adapter
 * first, call getItem and getCellText as often as needed, then call close to release the cursor.
 */
package ru.belrorex.documents

import android.database.sqlite.SQLiteCursor
import java.io.Closeable
import ru.drarilix.common.Log
import ru.drarilix.common.MoneyUtils
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.SalesHelp
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.DbUtils
import ru.belrorex.documents.saleorder.SaleOrderDocument
import ru.belrorex.documents.saleorder.SaleOrderTableAdapter

/**
 * docSupplier is called again on each use, so storage, firm and fullId come from whatever document
 * it returns at that moment. Price type, client and contract are read only once, into params.
 */
class GoodRowAdapter(
    private val contextDrariLix: DrariLixContext,
    private val docSupplier: () -> SaleOrderDocument,
    private val storageInTable: Boolean,
    idDefaultPriceType: String,
    idPricetypeMR: String,
    private val showMRPrice: Boolean,
    private val filter: SaleOrderTableAdapter.ItemsFilter
) : Closeable {

    /**
     * Read once at construction. It switches the missing-labels cell on or off.
     */
    private val isUseLabels = UserSettings.isUseMarks(contextDrariLix.db)
    /**
     * Used only by the merch cell. The other count cells read dbParams.showRestAsUpSht() on every
     * call instead.
     */
    private val isShowRestUsUpSht = UserSettings.showRestAsUpSht(contextDrariLix.db)

    /**
     * Uses the storage id from user settings when one is set, otherwise Storage.getDefault. It is
     * loaded once and shared by the main-storage rest and the main-storage name cell.
     */
    private val mainStorage = UserSettings
        .getDefaultStorage(contextDrariLix.dbParams, contextDrariLix.db)
        ?.let { Storage.load(contextDrariLix.dbParams, contextDrariLix.db, it) }
        ?: Storage.getDefault(contextDrariLix.dbParams, contextDrariLix.db)

    /**
     * When true, getItem passes the document firm to getRests, so rests are counted for that firm
     * only. Otherwise it passes null.
     */
    private val isUseFirmInRests = UserSettings.isUseFirmInRests(contextDrariLix.db)

    /**
     * Positions match the SQL placeholders: ?1 document price type, ?2 default price type, ?3
     * client, ?4 contract, ?5 purchase (MR) price type, ?6 good id. The empty ?6 only lets the
     * first query compile; getItem replaces it before every requery.
     */
    private val params = listOf(
        docSupplier().priceType.Id,
        idDefaultPriceType,
        docSupplier().client.Id,
        docSupplier().contract.Id,
        idPricetypeMR,
        ""
    )

    /**
     * Must stay declared after params, because Kotlin runs property initializers in declaration
     * order and createCursor reads params. A null cursor makes getItem return null for every good.
     */
    private val cursor: SQLiteCursor? = createCursor()

    /**
     * The inner first branch returns the good's unit rows. Only units with bit 2 of Type set are
     * joined. The price falls back from client price to selected type to default type to 0. The
     * second branch adds one row with Channel=1 for each sales-channel property value the good
     * shares with the client. The outer aggregate has no GROUP BY, so it always yields exactly one
     * row. MAX skips the NULL columns of channel rows, and SUM(Channel) counts the matches.
     * getItem reads columns 0 to 15 by position.
     */
    private fun createCursor(): SQLiteCursor? {
        // On any exception, the error and the full SQL text are logged and null is returned
        // instead of a cursor.
        return try {
            // ?6 is the good id, it is replaced in getItem before each requery
            @Suppress("ReplaceGetOrSet")
            contextDrariLix.db.rawQuery(
                """
            SELECT
                MAX(GoodId),
                MAX(Descr),
                MAX(UnitId),
                MAX(UnitDescr),
                MAX(UnitCoef),
                MAX(UnitWeight),
                MAX(UnitType),
                MAX(Price),
                MAX(GoodColor),
                MAX(UnitCode),
                MAX(ClientPrice),
                MAX(PriceMR),
                MAX(SalesHistory),
                MAX(SalesPlan),
                SUM(Channel),
                MAX(UnitBarCode)
            FROM (
                SELECT
                    Goods.Id AS GoodId,
                    Goods.DESCR AS Descr,
                    Units.Id AS UnitId,
                    Units.DESCR AS UnitDescr,
                    Units.Coef AS UnitCoef,
                    Units.Weight AS UnitWeight,
                    Units.Type AS UnitType,
                    COALESCE(PricesClient.Price, PricesSel.Price, PricesDef.Price, 0) AS Price,
                    Goods.Color AS GoodColor,
                    Units.Code AS UnitCode,
                    PricesClient.Price AS ClientPrice,
                    PricesPurchase.Price AS PriceMR,
                    SalesHelp.SalesHistory AS SalesHistory,
                    SalesHelp.SalesPlan AS SalesPlan,
                    0 AS Channel,
                    Units.BarCode AS UnitBarCode
                FROM Goods
                    INNER JOIN Units ON (Units.Good=Goods.Id AND Units.Type&2=2)
                    LEFT OUTER JOIN Prices AS PricesSel ON PricesSel.Good=?6 AND PricesSel.PriceType=?1
                    LEFT OUTER JOIN Prices AS PricesDef ON PricesDef.Good=?6 AND PricesDef.PriceType=?2
                    LEFT OUTER JOIN ClientPrices AS PricesClient ON PricesClient.Good=?6 AND PricesClient.Client=?3 AND PricesClient.Contract=?4
                    LEFT OUTER JOIN ClientGoods AS ClientGoods ON ClientGoods.Client=?3 AND ClientGoods.Good=?6
                    LEFT OUTER JOIN Prices AS PricesPurchase ON PricesPurchase.Good=?6 AND PricesPurchase.PriceType=?5
                    LEFT OUTER JOIN SalesHelp ON SalesHelp.Client=?3 AND SalesHelp.Good=?6
                WHERE Goods.Id=?6

                UNION ALL

                SELECT
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    1,
                    NULL
                FROM Properties
                WHERE
                    Properties.PropertyID='КаналСбыта'
                    AND Properties.TableID=4
                    AND Properties.ObjectID=?6
                    AND Properties.Value IN (
                        SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=1 AND ObjectID=?3
                    )
            )
        """, params.toTypedArray()
            ) as SQLiteCursor
        } catch (e: Exception) {
            Log.logError(e)
            Log.logError("""
            SELECT
                MAX(GoodId),
                MAX(Descr),
                MAX(UnitId),
                MAX(UnitDescr),
                MAX(UnitCoef),
                MAX(UnitWeight),
                MAX(UnitType),
                MAX(Price),
                MAX(GoodColor),
                MAX(UnitCode),
                MAX(ClientPrice),
                MAX(PriceMR),
                MAX(SalesHistory),
                MAX(SalesPlan),
                SUM(Channel),
                MAX(UnitBarCode)
            FROM (
                SELECT
                    Goods.Id AS GoodId,
                    Goods.DESCR AS Descr,
                    Units.Id AS UnitId,
                    Units.DESCR AS UnitDescr,
                    Units.Coef AS UnitCoef,
                    Units.Weight AS UnitWeight,
                    Units.Type AS UnitType,
                    COALESCE(PricesClient.Price, PricesSel.Price, PricesDef.Price, 0) AS Price,
                    Goods.Color AS GoodColor,
                    Units.Code AS UnitCode,
                    PricesClient.Price AS ClientPrice,
                    PricesPurchase.Price AS PriceMR,
                    SalesHelp.SalesHistory AS SalesHistory,
                    SalesHelp.SalesPlan AS SalesPlan,
                    0 AS Channel,
                    Units.BarCode AS UnitBarCode
                FROM Goods
                    INNER JOIN Units ON (Units.Good=Goods.Id AND Units.Type&2=2)
                    LEFT OUTER JOIN Prices AS PricesSel ON PricesSel.Good=?6 AND PricesSel.PriceType=?1
                    LEFT OUTER JOIN Prices AS PricesDef ON PricesDef.Good=?6 AND PricesDef.PriceType=?2
                    LEFT OUTER JOIN ClientPrices AS PricesClient ON PricesClient.Good=?6 AND PricesClient.Client=?3 AND PricesClient.Contract=?4
                    LEFT OUTER JOIN ClientGoods AS ClientGoods ON ClientGoods.Client=?3 AND ClientGoods.Good=?6
                    LEFT OUTER JOIN Prices AS PricesPurchase ON PricesPurchase.Good=?6 AND PricesPurchase.PriceType=?5
                    LEFT OUTER JOIN SalesHelp ON SalesHelp.Client=?3 AND SalesHelp.Good=?6
                WHERE Goods.Id=?6

                UNION ALL

                SELECT
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    NULL,
                    1,
                    NULL
                FROM Properties
                WHERE
                    Properties.PropertyID='КаналСбыта'
                    AND Properties.TableID=4
                    AND Properties.ObjectID=?6
                    AND Properties.Value IN (
                        SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=1 AND ObjectID=?3
                    )
            )
        """)
            return null
        }
    }

    /**
     * Returns null only when the cursor could not be created. Otherwise it returns a row with
     * prices, rests, sales help and color refreshed for the current document.
     */
    fun getItem(good: Good): GoodRow? {
        val c = cursor ?: return null
        // Keeps the first five bound values and appends the good id, so ?6 now points at this
        // good. For example, [pt, def, cl, ct, mr, ""] becomes [pt, def, cl, ct, mr, good.Id].
        c.setSelectionArguments(params.take(5).plus(good.Id).toTypedArray())
        c.requery()
        // The aggregate query always produces one row, so this moves onto it. If the good has no
        // matching unit, the columns there are NULL.
        c.moveToFirst()

        val doc = docSupplier()
        // Column 14 is the count of shared sales channels, so any value above zero marks the good
        // as sold in one of the client's channels. Missing history and plan become empty strings.
        val sh = SalesHelp(
            good.Id,
            c.getString(12) ?: "",
            c.getString(13) ?: "",
            c.getInt(14) > 0
        )

        // A row already in the document keeps its own unit, price, count and storage; only rests
        // and hints are refreshed. A new row gets id -1 and its unit and price from the query.
        val goodRow =
            if (doc.table.containsKey(good.Id))
                doc.table[good.Id]!!
            else
                GoodRow(contextDrariLix.dbParams, contextDrariLix.db, -1).apply {
                    this.good = good
                    this.unit = GoodUnit(
                        contextDrariLix.dbParams,
                        contextDrariLix.db,
                        goodId = good.Id,
                        unitId = c.getString(2) ?: "",
                        descr = c.getString(3) ?: "",
                        coef = c.getDouble(4),
                        weight = c.getDouble(5),
                        type = c.getInt(6),
                        code = c.getString(9) ?: "",
                        barCode = c.getString(15) ?: ""
                    )
                    // The query price is per base unit, so it is scaled to the chosen unit. For
                    // example, 10.0 per base unit with coef 6 gives 60.0 for the row.
                    this.price = c.getDouble(7) * unit.coef
                    // When storages are chosen per row, a new row's storage is left as GoodRow
                    // sets it; otherwise it takes the document storage.
                    if (!storageInTable)
                        this.storage = doc.storage
                }

        // Rests are fetched again on every call. The document's fullId is passed along with the
        // good and the optional firm.
        val rests = contextDrariLix.dbModel.getRests(
            goodRow.good,
            if (isUseFirmInRests) doc.firm else null,
            docSupplier().fullId
        )

        // rest covers the row storage, and restTotal covers all storages. restMainStorage is
        // forced to zero when the main storage is an autoselect one.
        goodRow.rest = DbUtils.restsStorage(rests, goodRow.storage, storageInTable)
        goodRow.restTotal = DbUtils.restsTotal(rests)
        goodRow.restMainStorage =
            if (mainStorage.isAutoselect) Countable(0.0)
            else DbUtils.restsStorage(rests, mainStorage, storageInTable)
        // Sales help is attached only if it carries history, a plan or a channel match; otherwise
        // it is null, and the history and plan cells stay empty.
        goodRow.salesHelp = if (sh.history.isNotEmpty() || sh.plan.isNotEmpty() || sh.channel) sh else null
        // Stored per base unit; getCellText multiplies it by the unit coef before showing it.
        goodRow.mrPrice = c.getDouble(11)
        // Column 8 is the good color, and a non-null column 10 means a client-specific price
        // exists. Both feed the row color.
        goodRow.updateColor(contextDrariLix.context, c.getInt(8), !c.isNull(10))

        return goodRow
    }

    /**
     * Maps the cell token in ci.value to text and puts ci.title in front of it. Unknown tokens,
     * and any token that yields an empty result, give an empty cell with no title.
     */
    @Suppress("ReplaceGetOrSet")
    fun getCellText(ci: GoodsTableAdapter.CellInfo, row: GoodRow): String {
        var prefix = ci.title
        val v = ci.value
        val res: String

        when {
            v == "<Цена>" -> {
                res = Formatter.formatSumWithoutCents(contextDrariLix, row.price!!, true, false)
            }
            v == "<Цена закупочная>" -> {
                // The purchase price is scaled from base unit to row unit, using coef 1.0 when the
                // unit is null. It stays empty while showMRPrice is off.
                res = if (!showMRPrice) "" else Formatter.formatSumWithoutCents(contextDrariLix, row.mrPrice * (row.unit?.coef?:1.0), true, false)
            }
            // An early return here skips the title as well, so the whole cell is empty when
            // purchase prices are hidden.
            v == "<% наценки>" -> {
                if (!showMRPrice) return ""

                val k = row.unit?.coef ?: 1.0
                val purchase = row.mrPrice
                // Markup is taken against the purchase price of the row unit. For example, a price
                // of 120 with purchase 50 and coef 2 gives 100*(120-100)/100 = 20%. A zero or
                // negative purchase price shows 0%.
                val markup: Double = if (purchase > 0.0)
                    100.0 * (row.price!! - purchase * k) / (purchase * k)
                else
                    0.0
                res = GoodRow.FormatSum(markup) + "%"
            }
            v == "<Цена со скидкой>" -> {
                res = Formatter.formatSumWithoutCents(contextDrariLix, MoneyUtils.applyDiscount(row.price!!, row.discount.discount), true, false)
            }
            v == "<Процент скидки>" -> {
                val d = row.discount.discount
                // No discount yields an empty result, which drops the title as well.
                res = if (d == 0.0) "" else "${MoneyUtils.roundMoney(d)}%"
            }
            v == "<Кол-во>" -> {
                // The row count is in row units; multiplying by coef turns it into base units
                // before the formatter renders it.
                res = Formatter.formatGoodBaseCount(row.count * row.unit.coef,
                    row.good, row.unit, showDescr = false, showUnitType = false, showCoef = false,
                    isShowRestUsUpSht = contextDrariLix.dbParams.showRestAsUpSht())
            }
            v == "<Кол-во> <Ед>" -> {
                res = Formatter.formatGoodBaseCount(row.count * row.unit.coef,
                    row.good, row.unit, showDescr = true, showUnitType = false, showCoef = false,
                    isShowRestUsUpSht = contextDrariLix.dbParams.showRestAsUpSht())
            }
            // Converts the unit price to a base-unit price, treating a zero coef as 1. For
            // example, a price of 240 for coef 12 with base coef 1 shows 20 followed by the base
            // unit.
            v == "<Цена базовая> <Ед>" -> {
                val baseUnit = GoodUnit.loadBase(contextDrariLix.dbParams,contextDrariLix.db, row.good.Id)
                val baseCoef = if (baseUnit.coef == 0.0) 1.0 else baseUnit.coef
                val priceCoef = if (row.unit.coef == 0.0) 1.0 else row.unit.coef
                res = Formatter.formatSumWithoutCents(contextDrariLix, row.price!! * baseCoef / priceCoef, true, false) + " " + baseUnit
            }
            v == "<Кол-во+Бонус> <Ед>" -> {
                // A total of zero or less leaves the cell empty.
                res = if (row.total > 0) GoodRow.FormatCount(row, row.total, false) + " " + row.unit else ""
            }
            v == "<Кол-во+Бонус>" -> {
                res = if (row.total > 0) GoodRow.FormatCount(row, row.total, false) else ""
            }
            v == "<Бонус> <Ед>" -> {
                res = Formatter.formatGoodBaseCount(row.bonus * row.unit.coef,
                    row.good, row.unit, showDescr = true, showUnitType = false, showCoef = false,
                    isShowRestUsUpSht = contextDrariLix.dbParams.showRestAsUpSht())
            }
            v == "<Бонус>" -> {
                res = Formatter.formatGoodBaseCount(row.bonus * row.unit.coef,
                    row.good, row.unit, showDescr = false, showUnitType = false, showCoef = false,
                    isShowRestUsUpSht = contextDrariLix.dbParams.showRestAsUpSht())
            }
            v == "<Сумма>" -> {
                res = Formatter.formatSumWithoutCents(contextDrariLix, row.sum!!, true, false)
            }
            v == "<Сумма без скидки>" -> {
                // The price before discount is rebuilt as the row sum plus its discount sum.
                res = Formatter.formatSumWithoutCents(contextDrariLix, row.sum!! + row.discountSum!!, true, false)
            }
            v == "<Сумма скидки>" -> {
                val discountSum = row.discountSum!!
                // The discount is shown as a negative amount, and it is empty when it is zero.
                res = if (discountSum == 0.0) "" else Formatter.formatSumWithoutCents(contextDrariLix, -discountSum, true, false)
            }
            v == "<Остаток в точке>" -> {
                // A missing client rest leaves the cell empty instead of showing zero.
                res = row.clientRest?.let { Formatter.formatGoodBaseCount(it * row.unit.coef,
                    row.good, row.unit, showDescr = false, showUnitType = false, showCoef = false,
                    isShowRestUsUpSht = contextDrariLix.dbParams.showRestAsUpSht()) } ?: ""
            }
            v == "<Остаток в точке> <Ед>" -> {
                res = row.clientRest?.let { Formatter.formatGoodBaseCount(it * row.unit.coef,
                    row.good, row.unit, showDescr = true, showUnitType = false, showCoef = false,
                    isShowRestUsUpSht = contextDrariLix.dbParams.showRestAsUpSht()) } ?: ""
            }
            v == "<Остаток в точке> | <Фэйсинг>" -> {
                res = Formatter.formatMerch(row.good, row.unit, row.clientRest, row.clientFacing, showUnit = false, showZeroes = true, isShowRestUsUpSht = isShowRestUsUpSht)
                if (res.isEmpty()) prefix = ""
            }
            v == "<Склад>" -> {
                // With per-row storages the row's storage is shown, otherwise the current
                // document's storage.
                res = (if (storageInTable) row.storage else docSupplier().storage).toString()
            }
            v == "<Наличие>" -> {
                res = GoodRow.FormatCount(row, row.rest)
            }
            v == "<НаличиеВсеСкл>" -> {
                res = GoodRow.FormatCount(row, row.restTotal)
            }
            v == "<Наличие на основном складе>" -> {
                res = GoodRow.FormatCount(row, row.restMainStorage)
            }
            v == "<Недостаточно меток>" -> {
                // Labels still needed = count plus bonus, truncated to an integer, minus the
                // series already attached. For example, 5 + 1 with 4 series gives 2. More series
                // than needed gives a negative number, and zero gives an empty cell.
                if (isUseLabels && row.good.isMarkable != Good.Markable.NotMarkable) {
                    val needPostLabels = (row.count + row.bonus).toInt() - row.series.size
                    if (needPostLabels == 0) prefix = ""
                    res = if (needPostLabels != 0) needPostLabels.toString() else ""
                } else {
                    res = ""
                    prefix = ""
                }
            }
            v == "<Есть фото>" -> {
                res = if (row.good.picture.isNotEmpty()) "Есть" else "Нет"
            }
            v == "<Описание>" -> {
                res = row.good.longDescr
            }
            v == "<Фэйсинг>" -> {
                res = row.clientFacing?.toInt()?.toString() ?: ""
            }
            v == "<История продаж>" -> {
                res = row.salesHelp?.history ?: ""
            }
            v == "<План> <Ед>" -> {
                res = row.salesHelp?.let { planToString(contextDrariLix.context, row, it, contextDrariLix.dbParams.showRestAsUpSht()) } ?: ""
            }
            v == "<Основной склад>" -> {
                res = mainStorage.Descr
            }
            // Tokens of the form "<Req_NAME rest>" show a requisite value of the good row,
            // resolved by requisiteToString.
            v.startsWith("<Req_") -> {
                res = requisiteToString(row, v)
            }
            else -> {
                res = ""
            }
        }
        // The title and one space are added only when the title is not blank and the result is not
        // empty.
        return if (res.isNotEmpty()) (if (prefix.isNotBlank()) "$prefix " else "") + res else ""
    }

    /**
     * Closes the cursor only if it exists and is still open, so calling this more than once does
     * nothing extra.
     */
    override fun close() {
        cursor?.takeUnless { it.isClosed }?.close()
    }

    /**
     * The token must contain a space; otherwise the result is empty. The first word without its
     * five-character "<Req_" start is the requisite name. row.requisites holds CRLF-separated
     * "name<TAB>value" lines. For example, token "<Req_Size x>" with a line "Size\tL" asks the
     * model to describe ("Size", "L").
     */
    private fun requisiteToString(row: GoodRow, v: String): String {
        val r = v.split(" ")
        if (r.size < 2) return ""

        val value = r[0].substring(5)
        val reqs = row.requisites
        val lines = reqs.split("\r\n")
        for (line in lines) {
            // The trailing tab stops a name from matching another name that merely starts with it.
            // The first matching line with a value wins, and no match gives an empty string.
            if (line.startsWith("$value\t")) {
                val data = line.split("\t")
                if (data.size > 1)
                    return (contextDrariLix.dbModel as ru.belrorex.database.DbModel).getRequisiteValueDescr(data[0], data[1])
            }
        }

        return ""
    }
}
