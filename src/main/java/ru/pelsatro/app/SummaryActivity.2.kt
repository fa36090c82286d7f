package ru.pelsatro.app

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
import ru.drarilix.common.Formatter
import ru.drarilix.common.ui.DrarilixTopBar
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

/**
 * Top bar for the summary screen; its back arrow closes the hosting activity.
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

/**
 * Summary screen with two tabs: per-type document totals and visit plan versus actual figures.
 */
@Composable
internal fun Documents(contextDrariLix: DrariLixContext, state: State) {
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation; index 0
    // (documents) is the default.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        topBar = { TopBar() }
    ) { paddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)) {

            // The tab row sits inside a Surface raised with zIndex so it draws over the scrolling
            // section beneath it rather than being covered by it.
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

            // Only indexes 0 and 1 are handled; a third tab would select an index that renders no
            // content below the tab row.
            when (selectedTab.intValue) {
                0 -> DocumentsSection(contextDrariLix, state)
                1 -> VisitesSection(state)
            }
        }
    }
}

/**
 * Shown in place of the summary when the database has not been opened.
 */
@Composable
internal fun NoDatabase() {
    Text(text = stringResource(id = R.string.msgDatabaseNotOpened))
}

/**
 * Lists every document type with its count, sum, weight and, when any exist, the number of unsent
 * documents.
 */
@Composable
private fun DocumentsSection(contextDrariLix: DrariLixContext, state: State) {
    Column (modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(8.dp))
    {
        // A null documents array renders an empty list rather than failing.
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
                // The count shown is the total of sent and unsent documents, e.g. 2 sent and 1
                // unsent gives 3.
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
                // Trailing zeros are trimmed from the weight, so a value like 1234.5600 is shown
                // in its shortest form.
                Text(text = Formatter.formatDoubleTrimZeros(doc.weight), modifier = Modifier.weight(0.5f), textAlign = TextAlign.End)
            }
            // The unsent row, drawn in the error color, appears only when at least one document of
            // this type has not been sent.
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
 * Table of planned, actual and unplanned counts, giving visits and documents for each.
 */
@Composable
private fun VisitesSection(state: State) {
    Column (modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(8.dp))
    {
        // Each row splits its width into three equal weights, so the label, visit count and
        // document count columns line up across all rows.
        Row (modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This blank cell keeps the header's visits and documents titles aligned over the
            // numeric columns of the rows below.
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
 * Sample data for the preview only; the six trailing numbers fill the visit and document counters
 * in the State constructor's parameter order.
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
