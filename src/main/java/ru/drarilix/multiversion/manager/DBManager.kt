/*
 * Holds the database queries shared by the main forms: the agent's display name and a count of
 * saved and unsent documents. getDocInfo asks a DocInfoFactory, chosen by database version, for
 * every document kind. It then adds up one COUNT query per header table that has a Sent field.
 * Query failures are logged and lower the result instead of propagating to the caller.
 */
package ru.drarilix.multiversion.manager

import android.database.sqlite.SQLiteDatabase
import ru.drarilix.common.Log
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DocInfoFactory
import ru.drarilix.multiversion.documents.DrariLixContext

/** Запросы к базе, общие для главных форм версий. */
object DBManager {

    /** Сводка по документам базы: всего сохранённых и ещё не отправленных. */
    class DocsInfo(private val total: Int, private val notSent: Int) {
        fun getTotal(): Int = total
        fun getNotSent(): Int = notSent
    }

    /** Наименование агента базы (Agents.DESCR по коду агента), "" - если не найден. */
    @JvmStatic
    fun getAgentName(contextDrariLix: DrariLixContext): String {
        // The agent code is the only query parameter. A missing row and a NULL DESCR both give "".
        val code = contextDrariLix.dbParams.getAgentCode()
        return try {
            // use closes the cursor even when reading from it throws.
            contextDrariLix.db.rawQuery("SELECT DESCR FROM Agents WHERE ID=?", arrayOf(code)).use { c ->
                if (c.moveToNext()) c.getString(0) ?: "" else ""
            }
        } catch (e: Exception) {
            Log.logError(e)
            ""
        }
    }

    /** Фабрика описаний документов версии базы (5.5 - ru.belrorex, иначе ru.pelsatro). */
    @JvmStatic
    fun getDocInfoFactory(dbParams: DatabaseParams): DocInfoFactory {
        // Version 5.5 loads its factory by reflection through a no-argument constructor that must
        // be accessible from here.
        if (dbParams.version == "5.5") {
            try {
                return Class.forName("ru.belrorex.documents.DocInfoFactory").getDeclaredConstructor().newInstance() as DocInfoFactory
            } catch (e: Exception) {
                // If loading fails, the default factory below is used for the 5.5 database as
                // well.
                Log.logError(e)
            }
        }
        return ru.pelsatro.documents.DocInfoFactory()
    }

    /**
     * Число сохранённых (ID>0) и неотправленных (Sent=0) документов всех видов базы.
     */
    @JvmStatic
    fun getDocInfo(dbParams: DatabaseParams, db: SQLiteDatabase): DocsInfo {
        var total = 0
        var notSent = 0
        val docInfos: Array<DocInfo> = try {
            getDocInfoFactory(dbParams).getAll(dbParams)
        } catch (e: Exception) {
            Log.logError(e)
            arrayOf()
        }
        for (docInfo in docInfos) {
            val table = docInfo.headerTable
            // Kinds without a Sent column are skipped completely, so they count neither in the
            // total nor in the unsent number.
            if (!table.Fields.containsKey("Sent")) continue
            try {
                // A table name cannot be a bound parameter, so it is placed in the text in
                // brackets. ID>0 leaves out rows with zero or negative ID. SUM over no rows is
                // NULL and getInt reads it as 0, so an empty table adds 0 and 0.
                db.rawQuery(
                    "SELECT COUNT(*), SUM(CASE WHEN Sent=0 THEN 1 ELSE 0 END) FROM [${table.Name}] WHERE ID>0", null
                ).use { c ->
                    if (c.moveToNext()) {
                        total += c.getInt(0)
                        notSent += c.getInt(1)
                    }
                }
            } catch (e: Exception) {
                // A failing table is logged and skipped, and the other tables still count.
                Log.logError(e)
            }
        }
        return DocsInfo(total, notSent)
    }
}
