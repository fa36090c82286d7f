package ru.drarilix.multiversion.barcode

import ru.drarilix.common.MessageException
import ru.drarilix.common.barcode.MarkCodeParser
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.documents.DocUtil
import ru.drarilix.multiversion.documents.DrariLixContext

/** Looks goods up by barcode (Units.BarCode) and by marking label (Labels), and keeps label lists. */
object BarcodeUtils {

    /**
     * A good found by a barcode or label: the unit the code belongs to, the storage and firm of a
     * stocked label (null otherwise), the quantity one scan stands for, and whether the code is a
     * marking label.
     */
    data class BarcodeSearchResult(
        val barcode: String,
        val good: Good,
        val unit: GoodUnit,
        val storageId: String?,
        val firmId: String?,
        val count: Double,
        val isLabel: Boolean
    )

    /** The quantities and labels of one document line while labels are scanned into it. */
    class BarcodeState(
        val unit: GoodUnit,
        val count: Double,
        val bonus: Double,
        val countTarget: Double,
        val labels: Array<String>
    )

    /** Goods whose unit carries this barcode; a marking code is also tried as a label when [findLabels] is set. */
    fun findGoodsByBarcode(con: DrariLixContext, barcode: String, findLabels: Boolean): Array<BarcodeSearchResult> {
        val result = ArrayList<BarcodeSearchResult>()
        findUnitsByBarcode(con, barcode).forEach { (goodId, unitId) ->
            val good = Good.load(con, goodId)
            if (!good.isEmpty()) {
                result.add(BarcodeSearchResult(barcode, good, GoodUnit.load(con, goodId, unitId), null, null, 1.0, false))
            }
        }
        if (result.isEmpty() && findLabels) {
            result.addAll(findGoodsByLabel(con, emptyList(), barcode, false))
        }
        return result.toTypedArray()
    }

    /**
     * Goods a marking label belongs to. A label listed in Labels (stocked labels) gives its good,
     * unit, storage and firm; without [mustHaveRests] the GTIN of the code is also looked up among
     * the unit barcodes. A label in [alreadyUsedLabels] finds nothing.
     */
    fun findGoodsByLabel(
        con: DrariLixContext,
        alreadyUsedLabels: List<String>,
        label: String,
        mustHaveRests: Boolean
    ): List<BarcodeSearchResult> {
        if (label.isEmpty() || alreadyUsedLabels.contains(label)) return emptyList()
        val result = ArrayList<BarcodeSearchResult>()
        con.db.rawQuery(
            "SELECT Good, Unit, Storage, Firm FROM Labels WHERE ID=? OR (length(ID)>0 AND substr(?,1,length(ID))=ID)",
            arrayOf(label, label)
        ).use { c ->
            while (c.moveToNext()) {
                val goodId = c.getString(0) ?: continue
                val good = Good.load(con, goodId)
                if (good.isEmpty()) continue
                val unit = c.getString(1)?.takeIf { it.isNotBlank() }?.let { GoodUnit.load(con, goodId, it) }
                    ?: GoodUnit.loadBase(con.dbParams, con.db, goodId)
                result.add(BarcodeSearchResult(label, good, unit, c.getString(2), c.getString(3), 1.0, true))
            }
        }
        if (result.isEmpty() && !mustHaveRests) {
            val gtin = MarkCodeParser.parseMarkCode(label).gtin
            if (gtin != null) {
                findUnitsByBarcode(con, gtin).forEach { (goodId, unitId) ->
                    val good = Good.load(con, goodId)
                    if (!good.isEmpty()) {
                        result.add(BarcodeSearchResult(label, good, GoodUnit.load(con, goodId, unitId), null, null, 1.0, true))
                    }
                }
            }
        }
        return result
    }

    /** Pairs (good id, unit id) of the units whose barcode is [barcode] (a GTIN also without its leading zeros). */
    private fun findUnitsByBarcode(con: DrariLixContext, barcode: String): List<Pair<String, String>> {
        val short = barcode.trimStart('0')
        val list = ArrayList<Pair<String, String>>()
        con.db.rawQuery(
            "SELECT Good, ID FROM Units WHERE BarCode=? OR (length(?)>0 AND BarCode=?)",
            arrayOf(barcode, short, short)
        ).use { c ->
            while (c.moveToNext()) {
                val goodId = c.getString(0) ?: continue
                val unitId = c.getString(1) ?: continue
                if (list.none { it.first == goodId && it.second == unitId }) list.add(goodId to unitId)
            }
        }
        return list
    }

    /**
     * Adds the label of [result] to the line. A label already in the line is refused. Each label is
     * one unit of the label's unit; when the labels outnumber count + bonus the count grows with them.
     */
    @Throws(MessageException::class)
    fun addLabel(con: DrariLixContext, result: BarcodeSearchResult, state: BarcodeState): BarcodeState {
        if (state.labels.contains(result.barcode)) {
            throw MessageException("Марка уже отсканирована")
        }
        var unit = state.unit
        var count = state.count
        var bonus = state.bonus
        if (result.unit.Id != unit.Id && result.unit.coef != 0.0) {
            // The quantities are converted so that the base amount stays the same.
            val k = unit.coef / result.unit.coef
            count *= k
            bonus *= k
            unit = result.unit
        }
        val labels = state.labels + result.barcode
        if (labels.size > count + bonus) {
            count = labels.size - bonus
        }
        return BarcodeState(unit, count, bonus, state.countTarget, labels)
    }

    /** Removes the label of [result] from the line; a label that is not in the line is refused. */
    fun removeLabel(con: DrariLixContext, result: BarcodeSearchResult, state: BarcodeState): BarcodeState {
        if (!state.labels.contains(result.barcode)) {
            throw MessageException("Марка не найдена в документе")
        }
        return BarcodeState(
            state.unit, state.count, state.bonus, state.countTarget,
            state.labels.filter { it != result.barcode }.toTypedArray()
        )
    }

    /** Labels already written in the lines (Series) of the table [idTable] for documents other than [docId]. */
    fun getUsedLabels(con: DrariLixContext, idTable: Int, docId: Int): Set<String> {
        val table = con.dbParams.metadata?.Tables?.values?.firstOrNull { it.Id == idTable } ?: return emptySet()
        if (!table.Fields.containsKey("Series")) return emptySet()
        val result = HashSet<String>()
        con.db.rawQuery("SELECT Series FROM [${table.Name}] WHERE Doc<>?", arrayOf(docId.toString())).use { c ->
            while (c.moveToNext()) {
                result.addAll(DocUtil.labelsFromDocTableString(c.getString(0)))
            }
        }
        return result
    }
}
