/*
 * Draws one sale-order goods line as a Compose card. OrderListItemContainer supplies a bordered,
 * fixed-height row, and OrderListItem fills that row with three columns of cell texts. Both take
 * the same textSize, the pixel size of one measured character, so the card height and the right
 * column width scale with the text style. OrderListItem starts with ten empty strings and fills
 * them off the main thread through the caller's getCellText, recomposing once the result is
 * stored. getCellColor maps the adapter's colour ints to Compose colours, and the preview renders
 * three cell layouts against a local database.
 */
package ru.pelsatro.documents.saleorder

import android.text.Html
import android.util.Log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.drarilix.common.TextUtils
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.resources.LocalCustomColorsPalette

/**
 * The card height fits three text lines plus the Row's 4dp padding above and below, and
 * requiredHeight keeps it from growing with the content. Selected rows use the secondary container
 * colour; other rows use the palette's widget background.
 */
@Composable
fun OrderListItemContainer(textSize: IntSize, modifier: Modifier = Modifier, isSelected: Boolean = false, content: @Composable RowScope.() -> Unit) {
    Log.d("OrderListItemContainer", "render")

    val density = LocalDensity.current

    // For example, textSize.height of 50px at density 2.5 gives 150px, which is 60dp, plus 8dp for
    // 68dp in total.
    val height = with(density) { (textSize.height * 3).toDp() + 8.dp }

    OutlinedCard(
        modifier = modifier
            .fillMaxWidth()
            .requiredHeight(height),
        shape = MaterialTheme.shapes.small,
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else LocalCustomColorsPalette.current.colorWidgetBackground,
            contentColor = MaterialTheme.colorScheme.onBackground
        )
    ) {

        Row(
            modifier = Modifier
                .padding(4.dp)
                .fillMaxHeight()
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The content runs as an extension of this Row's scope, so OrderListItem can use
            // weight on its columns.
            content.invoke(this)
        }
    }
}

/**
 * Precondition: cellInfos needs at least ten entries, because the effect reads indices 0..9 and
 * fewer entries throw. Slot i of the state holds getCellText(cellInfos[i], goodrow), and each cell
 * Text takes its colour from cellInfos[i].color.
 */
@Composable
fun RowScope.OrderListItem(
    goodrow: GoodRow,
    cellInfos: Array<GoodsTableAdapter.CellInfo>,
    textSize: IntSize,
    getCellText: (GoodsTableAdapter.CellInfo, GoodRow) -> String
) {
    // The state starts as ten empty strings, so the first frame shows blank cells until the effect
    // finishes.
    val state = remember {
        mutableStateOf(Array(10) { "" })
    }

    // The effect is keyed on the good's Id only. A new Id cancels and restarts the load, but a new
    // cellInfos or getCellText with the same Id does not reload.
    LaunchedEffect(goodrow.good.Id) {
        // getCellText runs on the IO dispatcher, so it may do blocking work such as database
        // reads.
        withContext(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            // The whole array is replaced in one assignment, which triggers a single recomposition
            // carrying all ten texts.
            state.value = (0..9).map { i ->
                getCellText(cellInfos[i], goodrow)
            }.toTypedArray()
            // The elapsed milliseconds for the ten calls are logged for timing.
            val timer = System.currentTimeMillis() - startTime
            Log.d("getCellTexts", timer.toString())
        }
    }

    // The weighted column takes whatever width the wrap-content and fixed-width columns leave
    // over.
    Column(modifier = Modifier.weight(0.1f)) {
        // A small weight with fill set to true gives the description all the height left after the
        // history text, so a long name is cut off instead of pushing the history out.
        Text(
            text = goodrow.good.Descr,
            modifier = Modifier.weight(0.01f, true),
            color = getCellColor(goodrow.color)
        )
        // The history block is shown only when the second cell has a non-empty title. It renders
        // slot 0 as compact-mode HTML in at most two lines, coloured by cellInfos[0].
        if (cellInfos[1].title.isNotEmpty()) {
            val historyStr2 = TextUtils.htmlToAnnotatedString(
                state.value[0],
                Html.FROM_HTML_MODE_COMPACT
            )
            Text(
                text = historyStr2,
                modifier = Modifier,
                color = getCellColor(cellInfos[0].color),
                maxLines = 2
            )
        }
    }

    // This column is sized to its widest value and shows slots 1 to 3, right-aligned, one line
    // each.
    Column(modifier = Modifier.wrapContentWidth(), horizontalAlignment = Alignment.End) {
        Text(
            text = state.value[1],
            modifier = Modifier,
            color = getCellColor(cellInfos[1].color),
            textAlign = TextAlign.Right,
            maxLines = 1,
        )
        Text(
            text = state.value[2],
            modifier = Modifier,
            color = getCellColor(cellInfos[2].color),
            textAlign = TextAlign.Right,
            maxLines = 1,
        )
        Text(
            text = state.value[3],
            modifier = Modifier,
            color = getCellColor(cellInfos[3].color),
            textAlign = TextAlign.Right,
            maxLines = 1,
        )
    }

    val density = LocalDensity.current
    // The width is fixed at nine character widths, so this column lines up across rows whatever
    // its text. For example, 20px × 9 = 180px, which is 72dp at density 2.5. It shows slots 4 to
    // 6.
    Column(modifier = Modifier.requiredWidth(with(density) { (textSize.width * 9).toDp() })) {
        Text(
            text = state.value[4],
            modifier = Modifier.fillMaxWidth(),
            color = getCellColor(cellInfos[4].color),
            maxLines = 1
        )
        Text(
            text = state.value[5],
            modifier = Modifier.fillMaxWidth(),
            color = getCellColor(cellInfos[5].color),
            maxLines = 1
        )
        Text(
            text = state.value[6],
            modifier = Modifier.fillMaxWidth(),
            color = getCellColor(cellInfos[6].color),
            maxLines = 1
        )
    }
}

// NO_COLOR (0xFFFFFF) means "no color set": the default text color is used then
private fun getCellColor(color: Int): Color {
    // Other values get full alpha: 0xFF00FF becomes 0xFFFF00FF, which is opaque magenta.
    return if (color == GoodsTableAdapter.NO_COLOR) Color.Unspecified
    else Color(0xFF000000 or color.toLong())
}

/**
 * The preview needs an open database. It sets the global context, uses the first registered
 * database or registers one named Main, then opens it and makes it current before building a
 * GoodRow.
 */
@Preview
@Composable
fun PreviewOrderItem() {
    Globals.context = LocalContext.current
    val db = DatabaseParams.getAllDatabasePreferences().getOrNull(0)
        ?: DatabaseParams.RegisterNewDatabase("Main", true)
            .also { params -> params.setVersionCode(91) }
    db.OpenDatabase()
    Globals.CurrentDatabase = db

    val row = GoodRow(db, db.Database, 0)

    // Each cell title is passed through as its own text, so the slots show the titles. The first
    // title uses non-breaking spaces so those words stay on one line.
    val infos = arrayOf(
        GoodsTableAdapter.CellInfo(
            "Title\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long\u00a0long long long long long long long long long long long long long long long long long long long long long long long long long long long long",
            "", GoodsTableAdapter.NO_COLOR
        ),
        GoodsTableAdapter.CellInfo("<font color='green'>History</font>", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("1", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("2", "", 0xFF00FF),
        GoodsTableAdapter.CellInfo("3", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("4", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("5", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("6", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("7", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("8", "", GoodsTableAdapter.NO_COLOR)
    )

    // With an empty second title, the history block is hidden and the description takes the full
    // column height.
    val infosNoHistory = arrayOf(
        GoodsTableAdapter.CellInfo(
            "Title long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long",
            "", GoodsTableAdapter.NO_COLOR
        ),
        GoodsTableAdapter.CellInfo("", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("1", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("2", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("3", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("4", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("5", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("6", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("7", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("8", "", GoodsTableAdapter.NO_COLOR)
    )


    // The <br/> splits the history into two lines, which is the most the history Text shows.
    val infosTwoLineHistory = arrayOf(
        GoodsTableAdapter.CellInfo(
            "Title long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long long",
            "", GoodsTableAdapter.NO_COLOR
        ),
        GoodsTableAdapter.CellInfo("<font color='green'>History1<br/>History2</font>", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("1", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("2", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("3", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("4", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("5", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("6", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("7", "", GoodsTableAdapter.NO_COLOR),
        GoodsTableAdapter.CellInfo("8", "", GoodsTableAdapter.NO_COLOR)
    )

    val measurer = rememberTextMeasurer()
    // The measured size of one "8" glyph is the unit for the card height and the right column's
    // width.
    val textSize = measurer.measure(AnnotatedString("8"), LocalTextStyle.current).size

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OrderListItemContainer(textSize) {
            // The lambda ignores the GoodRow and returns the cell's title.
            OrderListItem(row, infos, textSize) { cellInfo, _ ->
                cellInfo.title
            }
        }
        OrderListItemContainer(textSize) {
            OrderListItem(row, infosNoHistory, textSize) { cellInfo, _ ->
                cellInfo.title
            }
        }
        OrderListItemContainer(textSize) {
            OrderListItem(row, infosTwoLineHistory, textSize) { cellInfo, _ ->
                cellInfo.title
            }
        }
    }
}
