package ru.pelsatro.app

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocInfoFactory

open class SummaryActivity : DrariLixMaterialActivity() {
    init {
        noActionBar = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state = remember {
                // All eight fields stay null until loadData returns, so Documents has to render an
                // empty state first.
                mutableStateOf(State(null, null, null, null, null, null, null, null))
            }
            // Without a current database only NoDatabase is shown, and no context is built and
            // nothing is loaded.
            val params = Globals.CurrentDatabase ?: return@setContent NoDatabase()
            val database = params.Database
            val contextDrariLix = DrariLixContext(this, params, database)
            // The constant key starts the load once when this composition is entered, not on every
            // recomposition.
            LaunchedEffect(0) {
                state.value = loadData(contextDrariLix)
            }
            DrariLixTheme {
                Documents(contextDrariLix, state.value)
            }
        }
    }

    /**
     * Open so a subclass can supply its own factory. The getter builds a new factory on every
     * access.
     */
    protected open val docInfoFactory: DocInfoFactory
        protected get() = DocInfoFactory()

    // Returns today's planned clients, visited planned clients and visited unplanned clients
    private fun getVisitesPlanFact(db: SQLiteDatabase): Triple<Int, Int, Int> {
        var plan = 0
        var withClient = 0
        var withoutClient = 0
        val dSd = Date()
        var cursor: Cursor = db.rawQuery(
            """SELECT COUNT(DISTINCT Tasks.Client) AS [Plan]
FROM Tasks
WHERE SUBSTR(Tasks.Date,1,10)=?
""", arrayOf(Formatter.DateToServerString(dSd))
        )
        // SUBSTR keeps only the first ten characters of Tasks.Date, so a stored time part does not
        // stop the match with today's date string. Each client counts once, however many tasks it
        // has today.
        if (cursor.moveToNext()) plan = cursor.getInt(0)
        cursor.close()
        var instance: Calendar = Calendar.getInstance()
        instance.time = dSd
        instance[Calendar.HOUR_OF_DAY] = 0
        instance[Calendar.MINUTE] = 0
        instance[Calendar.SECOND] = 0
        instance = Calendar.getInstance()
        instance.time = dSd
        instance[Calendar.HOUR_OF_DAY] = instance.getMaximum(Calendar.HOUR_OF_DAY)
        instance[Calendar.MINUTE] = instance.getMaximum(Calendar.MINUTE)
        instance[Calendar.SECOND] = instance.getMaximum(Calendar.SECOND)
        // The LEFT JOIN leaves Tasks.Client null for a client that has documents but no task
        // today. Grouping gives one row per client that has documents.
        cursor = db.rawQuery(
            """
            SELECT Fact.Client, Tasks.Client, SUM(Sum)
            FROM (
                SELECT
                    TaskReports.Client AS Client,
                    0 AS Sum
                FROM TaskReports
            
                UNION ALL
            
                SELECT
                    Invoices.Client AS Client,
                    Invoices.Sum AS Sum
                FROM Invoices
            
                UNION ALL
            
                SELECT
                    Orders.Client AS Client,
                    Orders.Sum AS Sum
                FROM Orders
            
                UNION ALL
            
                SELECT
                    PKOs.Client AS Client,
                    PKOs.Sum AS Sum
                FROM PKOs
            
                UNION ALL
            
                SELECT
                    ReceiptInvoices.Client AS Client,
                    ReceiptInvoices.Sum AS Sum
                FROM ReceiptInvoices
            
                UNION ALL
            
                SELECT
                    Ankets.Client AS Client,
                    0 AS Sum
                FROM Ankets
            
                UNION ALL
            
                SELECT
                    Inventories.Client AS Client,
                   0 AS Sum
                FROM Inventories
            ) AS Fact LEFT OUTER JOIN (SELECT DISTINCT Client FROM Tasks WHERE SUBSTR(Date,1,10)=?1) AS Tasks    ON Fact.Client=Tasks.Client
            GROUP BY Fact.Client, Tasks.Client
        """, arrayOf<String>(Formatter.DateToServerString(dSd))
        )
        while (cursor.moveToNext()) {
            // Rows from documents with no client are not counted.
            if (cursor.getString(0) != null) {
                // Example: client A has an invoice and a task today, so it counts under
                // withClient. Client B has only an order, so it counts under withoutClient. An
                // empty Tasks.Client is treated as unplanned.
                if (cursor.getString(1) != null && cursor.getString(1) != "") ++withClient else ++withoutClient
            }
        }
        cursor.close()
        return Triple(plan, withClient, withoutClient)
    }

    private fun getDocs(contextDrariLix: DrariLixContext): Array<DocTypeItem> {
        // Read once into a local so the loop works with a single factory instance.
        val docInfoFactory = docInfoFactory
        val docsTypeInfo = docInfoFactory.getAll(contextDrariLix.dbParams)
        val docTypeItems: MutableCollection<DocTypeItem> = ArrayList()
        for (docInfo in docsTypeInfo) {
            // Sum totals need a Sum header field. Weight needs Good, Unit and Count in the table
            // part.
            val hasSum = docInfo.getHeaderTable().Fields.containsKey("Sum")
            val tableTable = docInfo.getTableTable()
            val hasWeight = tableTable != null && tableTable.Fields.containsKey(
                "Good"
            ) && tableTable.Fields.containsKey("Unit") && tableTable.Fields.containsKey(
                "Count"
            )
            var item: DocTypeItem? = null
            if (hasSum || hasWeight) {
                val tableDoc = docInfo.getHeaderTable().Name
                // SUM(1-Sent) expects Sent to be 0 or 1. With three documents, two of them sent,
                // this gives TotalSent 2 and TotalNotSent 1. Rows with ID not above 0 are left out
                // of every part.
                var sql = """
                SELECT SUM(TotalSum), SUM(TotalWeight), SUM(TotalSent), SUM(TotalNotSent) FROM (
                SELECT 0 AS TotalSum, 0 AS TotalWeight, SUM(Sent) AS TotalSent, SUM(1-Sent) AS TotalNotSent
                FROM $tableDoc
                WHERE $tableDoc.ID>0
            """
                if (hasSum) {
                    sql += """
                    UNION ALL
                    SELECT SUM($tableDoc.Sum) AS TotalSum, 0 AS TotalWeight, 0 AS TotalSent, 0 AS TotalNotSent
                    FROM $tableDoc
                    WHERE $tableDoc.ID>0
                """
                }
                if (hasWeight) {
                    // hasWeight already required a non-null table part.
                    val tableDocTable = docInfo.getTableTable()!!.Name
                    sql += """
                    UNION ALL
                    SELECT 0 AS TotalSum, SUM(Units.Weight*$tableDocTable.Count) AS TotalWeight, 0, 0
                    FROM $tableDoc
                        INNER JOIN $tableDocTable ON $tableDoc.ID= $tableDocTable.Doc
                        INNER JOIN Units ON Units.Good= $tableDocTable.Good AND Units.ID= $tableDocTable.Unit
                    WHERE $tableDoc.ID>0
                """
                }
                // The outer SUMs fold the union into one row of sum, weight, sent and not sent.
                sql += ")"
                // A document type with no documents gives NULL counts, which read as 0, so it gets
                // no item.
                contextDrariLix.Db.rawQuery(sql, arrayOf()).use { cursor ->
                    if (cursor.moveToNext() && (cursor.getInt(2) > 0 || cursor.getInt(3) > 0)) item = DocTypeItem(
                        docInfo.getDescr(), cursor.getInt(2), cursor.getInt(3),
                        cursor.getDouble(0), cursor.getDouble(1)
                    )
                }
            }
            // The lambda writes item, so no smart cast applies here.
            if (item != null) docTypeItems.add(item!!)
        }
        return docTypeItems.toTypedArray()
    }

    fun loadData(contextDrariLix: DrariLixContext): State {
        var sql = "SELECT DESCR FROM Agents WHERE ID=?"
        var state = State(null, null, null, null, null, null, null, null)
        // If no agent row matches, agentName stays null.
        contextDrariLix.Db.rawQuery(sql, arrayOf(contextDrariLix.dbParams.getAgentCode())).use { cursor ->
            if (cursor.moveToNext()) state = state.copy(
                agentName = cursor.getString(0)
            )
        }
        val docItems = getDocs(contextDrariLix)
        // The total row is appended after every per-type row and adds up their four values.
        var totalItem = DocTypeItem(contextDrariLix.context.getString(R.string.total), 0, 0, 0.0, 0.0)
        for (docInfo in docItems) {
            totalItem = totalItem.copy(
                countSent = totalItem.countSent + docInfo.countSent,
                countNotSent = totalItem.countNotSent + docInfo.countNotSent,
                sum = totalItem.sum + docInfo.sum,
                weight = totalItem.weight + docInfo.weight
            )
        }
        state = state.copy(
            docTypes = docItems + totalItem
        )
        val docsPlanFact =
            getDocsPlanFact(contextDrariLix.Db)
        val visitesPlanFact =
            getVisitesPlanFact(contextDrariLix.Db)
        state = state.copy(
            visitesPlan = visitesPlanFact.first,
            visitesWithClient = visitesPlanFact.second,
            visitesWithoutClient = visitesPlanFact.third
        )
        state = state.copy(
            docsPlanned = docsPlanFact.first,
            docsFact = docsPlanFact.second,
            docsDiff = docsPlanFact.third
        )
        return state
    }

    // Returns today's planned tasks, planned documents done and unplanned documents done
    private fun getDocsPlanFact(db: SQLiteDatabase): Triple<Int, Int, Int> {
        var plan = 0
        var planFact = 0
        var sumFact = 0
        val dSd = Date()
        val sql = """
            SELECT COUNT(Tasks.Client) AS [Plan]
            FROM Tasks
            WHERE SUBSTR(Tasks.Date,1,10)=?
            """
        // Unlike the visit plan, this counts every task row today that has a client, so two tasks
        // for one client count twice.
        db.rawQuery(sql, arrayOf(Formatter.DateToServerString(dSd))).use { cursor ->
            if (cursor.moveToNext()) plan =
                cursor.getInt(0)
        }
        var instance = Calendar.getInstance()
        instance.time = dSd
        instance[Calendar.HOUR_OF_DAY] = 0
        instance[Calendar.MINUTE] = 0
        instance[Calendar.SECOND] = 0
        instance = Calendar.getInstance()
        instance.time = dSd
        instance[Calendar.HOUR_OF_DAY] = instance.getMaximum(Calendar.HOUR_OF_DAY)
        instance[Calendar.MINUTE] = instance.getMaximum(Calendar.MINUTE)
        instance[Calendar.SECOND] = instance.getMaximum(Calendar.SECOND)
        db.rawQuery(
            """
        SELECT SUM(Fact*Planned), SUM(Fact-Planned), SUM(Sum)
        FROM (
            SELECT
                1 AS Fact,
                1 AS Planned,
                0 AS Sum
            FROM TaskReports
        
            UNION ALL
        
            SELECT
                1 AS Fact,
                CASE WHEN COALESCE(Task, '')<>'' THEN 1 ELSE 0 END AS Planned,
                Invoices.Sum AS Sum
            FROM Invoices
        
            UNION ALL
        
            SELECT
                1 AS Fact,
                CASE WHEN COALESCE(Task, '')<>'' THEN 1 ELSE 0 END AS Planned,
                Orders.Sum AS Sum
            FROM Orders
        
            UNION ALL
        
            SELECT
                1 AS Fact,
                CASE WHEN COALESCE(Task, '')<>'' THEN 1 ELSE 0 END AS Planned,
                PKOs.Sum AS Sum
            FROM PKOs
        
            UNION ALL
        
            SELECT
                1 AS Fact,
                CASE WHEN COALESCE(Task, '')<>'' THEN 1 ELSE 0 END AS Planned,
                ReceiptInvoices.Sum AS Sum
            FROM ReceiptInvoices
        
            UNION ALL
        
            SELECT
                1 AS Fact,
                CASE WHEN COALESCE(Task, '')<>'' THEN 1 ELSE 0 END AS Planned,
                0 AS Sum
            FROM Ankets
        
            UNION ALL
        
            SELECT
                1 AS Fact,
                CASE WHEN COALESCE(Task, '')<>'' THEN 1 ELSE 0 END AS Planned,
               0 AS Sum
            FROM Inventories
        ) AS Subquery
    """, arrayOf()
        ).use { cursor ->
            if (cursor.moveToNext()) {
                // Fact*Planned counts documents tied to a task, and Fact-Planned counts those
                // without one. Every TaskReport counts as planned. Example: two orders with Task,
                // one without and one task report give 3 and 1. The Sum column is not read.
                planFact = cursor.getInt(0)
                sumFact = cursor.getInt(1)
            }
        }
        return Triple(plan, planFact, sumFact)
    }
}
