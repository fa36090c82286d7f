/*
 * Declares the rest lookups that subclasses implement, plus a shared getProperties that queries
 * the database held by contextDrariLix. getProperties builds one WHERE clause from the
 * FilterGoodGroup, which can be a text match, a good group, or the goods of a document. It then
 * reads property/value pairs for the matching goods and groups the values by property ID.
 * ContextRest pairs a database with a statement that callers set before calling close.
 */
package ru.drarilix.multiversion.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.utils.DbUtils
import ru.drarilix.resources.R

/**
 * Subclasses supply the rest lookups; getProperties is shared and queries the database from
 * contextDrariLix.
 */
abstract class DbModel(
    protected val contextDrariLix: DrariLixContext
) {

    // Остатки номенклатуры
    abstract fun getRest(good: Good, storage: Storage?, firm: Firm?, skipDocId: String, isStorageInTable: Boolean): GoodRest

    abstract fun getRests(good: Good, firm: Firm?, skipDocId: String): Map<String, GoodRest>

    fun getProperties(
        filterGoodGroup: FilterGoodGroup,
        nameTableDocHeader: String,
        nameTableDocTable: String,
        numberDoc: Int,
        idgoodsOfDoc: Array<String>
    ): Map<String, Set<String>> {
        // Holds bound arguments in the order their placeholders appear in the final SQL.
        val params: MutableList<String?> = ArrayList<String?>()
        // Counts how often each good ID occurs in idgoodsOfDoc, e.g. [a, a, b] gives a=2, b=1.
        val mustComply: HashMap<String, Int> = HashMap<String, Int>()
        // Stays empty unless the document-goods filter is chosen, so the --ORDERJOIN marker then
        // simply disappears.
        var mustComplyJoinQuery = ""
        val filterText = filterGoodGroup.str
        var mustComplyQty = 0

        // условие отбора товаров для запроса
        var query = "WHERE TableID=4"
        // A non-null text filter takes precedence, and goodGroup is consulted only when str is
        // null; the showAll text leaves only TableID=4.
        if (filterText != null) {
            if (filterGoodGroup.str != contextDrariLix.context.getString(R.string.showAll)) {
                if (filterGoodGroup.str == contextDrariLix.context
                        .getString(R.string.showHasCountOrder)
                ) {
                    // документ с отрицательным номером уже есть в шапке - берём его строки
                    var isNewDocument = false
                    // Looks for a header row whose ID is the negated document number, e.g.
                    // numberDoc 7 checks ID -7; if one exists, the join uses Doc=-7 instead of 7.
                    val cur = contextDrariLix.db.rawQuery(
                        "SELECT COUNT(*) FROM " + nameTableDocHeader + " WHERE ID=?",
                        arrayOf<String?>(
                            (-numberDoc).toString()
                        )
                    )
                    if (cur.moveToFirst()) {
                        isNewDocument = cur.getInt(0) > 0
                    }
                    cur.close()

                    // Results end up in sets, so extra rows produced by this outer join do not
                    // change the returned values.
                    mustComplyJoinQuery = "  LEFT OUTER JOIN " + nameTableDocTable + " AS OrderTable ON ((OrderTable.Doc=" + (if (isNewDocument) -numberDoc else numberDoc) + ") AND (OrderTable.Good=Goods.ID)) "
                    for (id in idgoodsOfDoc) {
                        // A missing ID starts at zero before being incremented.
                        var qty = mustComply[id]
                        if (qty == null) {
                            qty = 0
                        }
                        mustComply[id] = qty + 1
                    }
                    // With a threshold of 1, every ID present in idgoodsOfDoc qualifies.
                    mustComplyQty = 1
                } else {
                    // The pattern is bound as a parameter, and the escape text is appended after
                    // the LIKE placeholder.
                    val lc = DbUtils.createLowercaseLikeExpression(filterText)
                    params.add(lc.str)
                    query = "WHERE TableID=4 AND Goods.Extra LIKE ? " + lc.escape
                }
            }
        } else if (filterGoodGroup.goodGroup != null) {
            // фильтруем линейку свойств по текущей группе
            params.add(filterGoodGroup.goodGroup.Id)
            // The numbered placeholder ?1 refers to the group ID added just above. GoodGroupAssign
            // membership is used when the metadata lists that table, otherwise Goods.PARENT.
            // getMetadata is force-unwrapped, so a null result throws.
            query =
                "WHERE TableID=4" + if (contextDrariLix.dbParams
                        .getMetadata()!!.Tables.containsKey("GoodGroupAssign")
                ) " AND Goods.Id IN (SELECT Good FROM GoodGroupAssign WHERE GoodGroup=?1)" else " AND Goods.PARENT=?1"
        }
        if (mustComplyQty > 0) {
            // The leading '' keeps the IN list valid when no ID qualifies; the filter then matches
            // only goods whose ID is empty.
            val q = StringBuilder(" AND Goods.ID IN (''")
            for (id in mustComply.keys) {
                val qty = mustComply[id]!!
                if (qty >= mustComplyQty) {
                    // IDs are quoted into the SQL text rather than bound as parameters.
                    q.append(",'")
                    q.append(id)
                    q.append("'")
                }
            }
            q.append(")")
            // In this branch query is still the bare TableID=4 clause, so the ID list is appended
            // to it.
            query += q.toString()
        }

        // значения свойств отобранных товаров, сгруппированные по свойству
        val sql = """
            SELECT Properties.PropertyID, Properties.Value
            FROM Properties
                INNER JOIN Goods ON Goods.ID=Properties.ObjectID
            --ORDERJOIN
            --WHERE
        """.replace("--ORDERJOIN", mustComplyJoinQuery).replace("--WHERE", query)
        // use closes the cursor after reading; LinkedHashMap keeps properties in the order they
        // first appear.
        return contextDrariLix.db
            .rawQuery(sql, params.toTypedArray<String?>()).use { cur ->
                val properties: MutableMap<String, Set<String>> = LinkedHashMap()
                while (cur.moveToNext()) {
                    val propertyId = cur.getString(0)
                    // Copies the stored set into a new mutable set on each row, so repeated values
                    // for one property collapse into one entry.
                    val values = (properties[propertyId] ?: emptySet()).toMutableSet()
                    val value: String = cur.getString(1)
                    values.add(value)
                    properties[propertyId] = values
                }
                properties
            }
    }

    /**
     * statementRest starts as null; close force-unwraps it, so it must be assigned before close is
     * called.
     */
    class ContextRest(db: SQLiteDatabase) {
        var statementRest: SQLiteStatement? = null
        var db: SQLiteDatabase

        init {
            this.db = db
        }

        fun close() {
            statementRest!!.close()
        }
    }
}
