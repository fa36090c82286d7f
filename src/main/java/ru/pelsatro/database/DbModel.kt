package ru.pelsatro.database

import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.preferences.UserSettings

/**
 * Модель данных базы 5.4. Остаток товара в 5.4 один на товар (Goods.Rest, без складов и фирм);
 * при торговле с колёс к нему прибавляются движения документов агента (Goods.Acts).
 * 5.5 (ru.belrorex.database.DbModel) переопределяет остатки по складам.
 */
open class DbModel(contextDrariLix: DrariLixContext) : ru.drarilix.multiversion.database.DbModel(contextDrariLix) {

    /** Остаток товара (склад, фирма и документ в 5.4 не учитываются). */
    override fun getRest(good: Good, storage: Storage?, firm: Firm?, skipDocId: String, isStorageInTable: Boolean): GoodRest {
        val vanSelling = UserSettings.isVanSelling(contextDrariLix.db)
        contextDrariLix.db.rawQuery(
            "SELECT COALESCE(Rest, 0)" + (if (vanSelling) " + COALESCE(Acts, 0)" else "") + " FROM Goods WHERE ID=?",
            arrayOf(good.Id)
        ).use { c ->
            if (c.moveToNext()) return Countable(c.getDouble(0))
        }
        return Countable(0.0)
    }

    /** Остатки по складам: в 5.4 один остаток без склада (ключ ""). */
    override fun getRests(good: Good, firm: Firm?, skipDocId: String): Map<String, GoodRest> =
        mapOf("" to getRest(good, null, firm, skipDocId, false))

    /**
     * Колонки таблицы товаров документа (DocColumns по номеру таблицы документа): всегда 10
     * ячеек; ячейка без настройки пустая и без цвета (0xFFFFFF).
     */
    fun loadCellInfo(tableId: Int): Array<GoodsTableAdapter.CellInfo> {
        val rows = ArrayList<Pair<Int, GoodsTableAdapter.CellInfo>>()
        contextDrariLix.db.rawQuery(
            "SELECT Cell, Title, Value, Color FROM DocColumns WHERE Document=? ORDER BY Cell",
            arrayOf(tableId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                rows.add(Pair(
                    c.getInt(0),
                    GoodsTableAdapter.CellInfo(
                        c.getString(1) ?: "",
                        c.getString(2) ?: "",
                        if (c.isNull(3)) NO_COLOR else c.getInt(3)
                    )
                ))
            }
        }
        // Ячейки нумеруются с 0 или с 1 - смотря что пришло с сервера
        val shift = if (rows.isNotEmpty() && rows.none { it.first == 0 }) 1 else 0
        return Array(CELL_COUNT) { i ->
            rows.firstOrNull { it.first - shift == i }?.second ?: GoodsTableAdapter.CellInfo("", "", NO_COLOR)
        }
    }

    /** Наименование значения реквизита (ReqValues); если его нет - сам ID значения. */
    fun getRequisiteValueDescr(requisiteId: String, valueId: String): String {
        contextDrariLix.db.rawQuery(
            "SELECT DESCR FROM ReqValues WHERE Requisite=? AND ID=?", arrayOf(requisiteId, valueId)
        ).use { c ->
            if (c.moveToNext()) return c.getString(0) ?: ""
        }
        return valueId
    }

    companion object {
        /** Число ячеек строки таблицы товаров. */
        const val CELL_COUNT = 10

        /** Цвет "не задан". */
        const val NO_COLOR = 0xFFFFFF
    }
}
