/*
 * Builds a Compose summary screen for the current database. It shows counts and totals for each
 * document type, plus a plan-versus-actual table for visits and documents. SummaryActivity runs
 * the SQLite queries through loadData, which calls getDocs, getDocsPlanFact and getVisitesPlanFact
 * and folds their results into one immutable State held in a mutableStateOf. Replacing that value
 * recomposes Documents, whose two tabs route to DocumentsSection or VisitesSection. When
 * Globals.CurrentDatabase is null, only NoDatabase is shown and no query runs.
 */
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
import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ru.drarilix.common.ui.DrarilixTopBar

/**
 * Open, with an open protected docInfoFactory, so a subclass can change which document types the
 * summary lists.
 */
open class SummaryActivity : DrariLixMaterialActivity() {
    /**
     * Set in the initializer, so it is already in place before onCreate reaches the base class;
     * the screen draws its own TopBar inside the Scaffold.
     */
    init {
        noActionBar = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Starts with every field null so the UI can render before anything is loaded;
            // remember keeps the same holder across recompositions, so the value assigned later by
            // LaunchedEffect survives them.
            val state = remember {
                mutableStateOf(State(null, null, null, null, null, null, null, null))
            }
            // Returning from the setContent lambda with NoDatabase leaves only the error text on
            // screen, and nothing below runs, including the data load.
            val params = Globals.CurrentDatabase ?: return@setContent NoDatabase()
            val database = params.Database
            // Rebuilt on every recomposition; it bundles this activity, the database parameters
            // and the SQLiteDatabase used by loadData and by the money formatting in
            // DocumentsSection.
            val contextDrariLix = DrariLixContext(this, params, database)
            // The constant key starts the effect once, when this content enters composition, and
            // recomposition does not restart it; assigning state.value then triggers a
            // recomposition with the loaded data.
            LaunchedEffect(0) {
                state.value = loadData(contextDrariLix)
            }
            DrariLixTheme {
                Documents(contextDrariLix, state.value)
            }
        }
    }

    /**
     * Each read creates a new DocInfoFactory; getDocs reads it once into a local and uses that one
     * instance for its whole loop.
     */
    protected open val docInfoFactory: DocInfoFactory
        protected get() = DocInfoFactory()

    // Returns today's planned clients, visited planned clients and visited unplanned clients
    private fun getVisitesPlanFact(db: SQLiteDatabase): Triple<Int, Int, Int> {
        var plan = 0
        var withClient = 0
        var withoutClient = 0
        val dSd = Date()
        // Counts distinct clients with a task today by comparing the first 10 characters of
        // Tasks.Date with Formatter.DateToServerString of the current time, so stored dates must
        // begin with the same text that formatter produces.
        var cursor: Cursor = db.rawQuery(
            """SELECT COUNT(DISTINCT Tasks.Client) AS [Plan]
FROM Tasks
WHERE SUBSTR(Tasks.Date,1,10)=?
""", arrayOf(Formatter.DateToServerString(dSd))
        )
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
        // Each document table gives one row per document with its client, and the left join
        // against today's distinct task clients leaves Tasks.Client null for clients not planned
        // today. Grouping by both client columns yields one row per distinct document client. The
        // ?1 placeholder reuses the single bound date, while the document tables themselves are
        // not filtered by date.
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
            if (cursor.getString(0) != null) {
                // Rows with a null document client are ignored. Example: planned clients A and B
                // with documents for A and C give rows (A, A) and (C, null), so withClient is 1,
                // withoutClient is 1, and B counts only in plan.
                if (cursor.getString(1) != null && cursor.getString(1) != "") ++withClient else ++withoutClient
            }
        }
        cursor.close()
        return Triple(plan, withClient, withoutClient)
    }

    /**
     * Yields one DocTypeItem per document type that has a Sum column or a weight-capable line
     * table and at least one document counted as sent or not sent, in the order returned by
     * getAll.
     */
    private fun getDocs(contextDrariLix: DrariLixContext): Array<DocTypeItem> {
        val docInfoFactory = docInfoFactory
        val docsTypeInfo = docInfoFactory.getAll(contextDrariLix.dbParams)
        val docTypeItems: MutableCollection<DocTypeItem> = ArrayList()
        for (docInfo in docsTypeInfo) {
            val hasSum = docInfo.headerTable.Fields.containsKey("Sum")
            val tableTable = docInfo.tableTable
            // Weight needs Good, Unit and Count on the line table because the weight query joins
            // Units on Good and Unit and multiplies Units.Weight by Count.
            val hasWeight = tableTable != null && tableTable.Fields.containsKey(
                "Good"
            ) && tableTable.Fields.containsKey("Unit") && tableTable.Fields.containsKey(
                "Count"
            )
            var item: DocTypeItem? = null
            // Types with neither a Sum column nor such a line table are skipped without any query,
            // even if they hold documents.
            if (hasSum || hasWeight) {
                val tableDoc = docInfo.headerTable.Name
                // The base part always supplies the sent and not-sent counts; SUM(1-Sent) counts
                // unsent rows when Sent holds 0 or 1, so Sent values 1, 0, 1 give TotalSent 2 and
                // TotalNotSent 1. This part and each one added below count only header rows with
                // ID above 0. Table names are spliced into the text, not bound as parameters.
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
                // The !! relies on hasWeight being true only when tableTable is non-null. Each
                // line weighs Units.Weight times Count for its good's unit, and lines with no
                // matching Units row drop out of the inner join.
                if (hasWeight) {
                    val tableDocTable = docInfo.tableTable!!.Name
                    sql += """
                    UNION ALL
                    SELECT 0 AS TotalSum, SUM(Units.Weight*$tableDocTable.Count) AS TotalWeight, 0, 0
                    FROM $tableDoc
                        INNER JOIN $tableDocTable ON $tableDoc.ID= $tableDocTable.Doc
                        INNER JOIN Units ON Units.Good= $tableDocTable.Good AND Units.ID= $tableDocTable.Unit
                    WHERE $tableDoc.ID>0
                """
                }
                // Closes the union so the outer SUMs collapse all parts into one row: column 0 is
                // total sum, 1 total weight, 2 sent and 3 not sent.
                sql += ")"
                // use closes the cursor even if reading throws; a type is kept only when its sent
                // or not-sent count is positive.
                contextDrariLix.db.rawQuery(sql, arrayOf()).use { cursor ->
                    if (cursor.moveToNext() && (cursor.getInt(2) > 0 || cursor.getInt(3) > 0)) item = DocTypeItem(
                        docInfo.descr, cursor.getInt(2), cursor.getInt(3),
                        cursor.getDouble(0), cursor.getDouble(1)
                    )
                }
            }
            if (item != null) docTypeItems.add(item!!)
        }
        return docTypeItems.toTypedArray()
    }

    /**
     * Runs every query synchronously on the calling thread and builds the result by successive
     * copy calls on an all-null State, so each step fills only its own fields.
     */
    internal fun loadData(contextDrariLix: DrariLixContext): State {
        var sql = "SELECT DESCR FROM Agents WHERE ID=?"
        var state = State(null, null, null, null, null, null, null, null)
        // If no agent row matches, nameAgent stays null.
        contextDrariLix.db.rawQuery(sql, arrayOf(contextDrariLix.dbParams.getAgentCode())).use { cursor ->
            if (cursor.moveToNext()) state = state.copy(
                nameAgent = cursor.getString(0)
            )
        }
        val docItems = getDocs(contextDrariLix)
        // The total row takes the localized total label and adds up counts, money and weight over
        // all kept types. It is appended last, so DocumentsSection lists it after the types, and
        // it is present, with zeros, even when no type was kept.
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
            documents = docItems + totalItem
        )
        // The document and visit plan-fact queries are independent, so computing documents first
        // and storing visits first does not change the result.
        val docsPlanFact =
            getDocsPlanFact(contextDrariLix.db)
        val visitesPlanFact =
            getVisitesPlanFact(contextDrariLix.db)
        state = state.copy(
            countVisitPlan = visitesPlanFact.first,
            countVisitFact = visitesPlanFact.second,
            countVisitNotPlan = visitesPlanFact.third
        )
        state = state.copy(
            countDocPlan = docsPlanFact.first,
            countDocFact = docsPlanFact.second,
            countDocNotPlan = docsPlanFact.third
        )
        return state
    }

    // Returns today's planned tasks, planned documents done and unplanned documents done
    private fun getDocsPlanFact(db: SQLiteDatabase): Triple<Int, Int, Int> {
        var plan = 0
        var planFact = 0
        var sumFact = 0
        val dSd = Date()
        // COUNT(Tasks.Client) is not DISTINCT, so it counts each of today's task rows with a
        // non-null client; two tasks for one client count 2 here but 1 in getVisitesPlanFact.
        val sql = """
            SELECT COUNT(Tasks.Client) AS [Plan]
            FROM Tasks
            WHERE SUBSTR(Tasks.Date,1,10)=?
            """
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
        // Every document row has Fact 1. TaskReports rows are always Planned, and the other tables
        // are Planned when their Task column is non-empty after COALESCE. SUM(Fact*Planned) counts
        // planned documents and SUM(Fact-Planned) unplanned ones: 2 task reports plus 3 orders, 1
        // of them with a Task, give 3 and 2. These tables are not filtered by date.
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
                planFact = cursor.getInt(0)
                // sumFact receives the unplanned document count from column 1, not the money
                // column; column 2 is never read.
                sumFact = cursor.getInt(1)
            }
        }
        return Triple(plan, planFact, sumFact)
    }
}

/**
 * The back icon finishes the hosting activity only when the composition context is an Activity;
 * otherwise the safe cast yields null and the click does nothing.
 */
@Composable
internal fun TopBar() {
    DrarilixTopBar(
        title = { Text(text = stringResource(R.string.summary)) },
        navigationIcon = {
            val activity = LocalContext.current as? Activity
            IconButton(onClick = { activity?.finish() }) {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        }
    )
}

@Composable
internal fun Documents(contextDrariLix: DrariLixContext, state: State) {
    // rememberSaveable keeps the chosen tab across activity recreation; index 0 is documents and 1
    // is visits, matching the when below.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        topBar = { TopBar() }
    ) { paddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)) {

            // zIndex 1 draws the tab row above the scrolling section placed after it in the
            // Column.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .zIndex(1f)
            ) {
                TabRow(selectedTabIndex = selectedTab.intValue) {
                    Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 },
                        modifier = Modifier.height(56.dp)) {
                        Text(text = stringResource(R.string.documents))
                    }
                    Tab(selected = selectedTab.intValue == 1, onClick = { selectedTab.intValue = 1 },
                        modifier = Modifier.height(56.dp)) {
                        Text(text = stringResource(R.string.visits))
                    }
                }
            }

            // Only indexes 0 and 1 are ever set by the tabs, so each value has a branch.
            when (selectedTab.intValue) {
                0 -> DocumentsSection(contextDrariLix, state)
                1 -> VisitesSection(state)
            }
        }
    }
}

/**
 * Composed directly, without DrariLixTheme or a Scaffold, when there is no open database.
 */
@Composable
internal fun NoDatabase() {
    Text(text = stringResource(id = R.string.msgDatabaseNotOpened))
}

@Composable
private fun DocumentsSection(contextDrariLix: DrariLixContext, state: State) {
    Column (modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(8.dp))
    {
        // documents is null until loadData finishes, so the list starts empty; once loaded it ends
        // with the total row.
        for (doc in state.documents ?: arrayOf()) {
            Text(text = doc.descr, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.headlineSmall)
            Row (modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp)
                .height(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                Text(text = stringResource(R.string.labelCount), modifier = Modifier.weight(0.5f))
                // The count is sent plus not sent: 2 sent and 1 not sent show 3.
                Text(text = (doc.countSent + doc.countNotSent).toString(), modifier = Modifier.weight(0.5f), textAlign = TextAlign.End)
            }
            Row (modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp)
                .height(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                Text(text = stringResource(R.string.labelSum), modifier = Modifier.weight(0.5f))
                // The sum is formatted with the locale and currency held by the DrariLixContext, so
                // every document type uses the same money format.
                Text(text = Formatter.formatSum(contextDrariLix.locale, contextDrariLix.currency, doc.sum, true, false), modifier = Modifier.weight(0.5f), textAlign = TextAlign.End)
            }
            Row (modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp)
                .height(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                Text(text = stringResource(R.string.labelWeight), modifier = Modifier.weight(0.5f))
                // formatDoubleTrimZeros formats the weight without the money formatting used for
                // the sum.
                Text(text = Formatter.formatDoubleTrimZeros(doc.weight), modifier = Modifier.weight(0.5f), textAlign = TextAlign.End)
            }
            // The not-sent row, in the error color, appears only when countNotSent is positive.
            if (doc.countNotSent > 0) {
                Row (modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp)
                    .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ){
                    Text(text = stringResource(R.string.notSent), modifier = Modifier.weight(0.5f), color = MaterialTheme.colorScheme.error)
                    Text(text = doc.countNotSent.toString(), modifier = Modifier.weight(0.5f), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.End)
                }
            }
        }
    }
}

/**
 * Lays out four rows (a header, then planned, actual and not planned) with visits in the middle
 * column and documents on the right; each cell takes a third of the width.
 */
@Composable
private fun VisitesSection(state: State) {
    Column (modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(8.dp))
    {
        Row (modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "", modifier = Modifier.weight(1f / 3f)) // empty column
            Text(text = stringResource(R.string.visits), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
            Text(text = stringResource(R.string.documents), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
        }
        Row (modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = stringResource(R.string.planned), modifier = Modifier.weight(1f / 3f))
            Text(text = state.countVisitPlan.toString(), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
            Text(text = state.countDocPlan.toString(), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
        }
        Row (modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = stringResource(R.string.actual), modifier = Modifier.weight(1f / 3f))
            Text(text = state.countVisitFact.toString(), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
            Text(text = state.countDocFact.toString(), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
        }
        Row (modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = stringResource(R.string.notPlanned), modifier = Modifier.weight(1f / 3f))
            Text(text = state.countVisitNotPlan.toString(), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
            Text(text = state.countDocNotPlan.toString(), modifier = Modifier.weight(1f / 3f), textAlign = TextAlign.End)
        }
    }
}

/**
 * Fixed sample values passed positionally in the State constructor's field order; the third
 * document item carries the total label, as loadData's appended row does.
 */
private fun getPreviewState(): State {
    return State(
        "Петрова Анна",
        arrayOf(
            DocTypeItem("Продажа", 2, 1, 123456.78, 1234.5600),
            DocTypeItem("Заказ", 2, 1, 123456.78, 1234.5678),
            DocTypeItem("Итого", 2, 1, 123456.78, 1234.5678)
        ),
        10, 3, 2, 5, 2, 1
    )
}

/**
 * Renders only the visits section with the sample state, inside DrariLixTheme so colors and
 * typography match the app.
 */
@Preview @Composable
fun ComposablePreviewVisits() {
    val previewState = getPreviewState()
    DrariLixTheme {
        Surface(modifier = Modifier
            .fillMaxSize())
        {
            VisitesSection(previewState)
        }
    }
}
