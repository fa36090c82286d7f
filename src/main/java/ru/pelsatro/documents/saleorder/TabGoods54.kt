/*
 * Two composables make up the goods tab of a sale order: TabGoods54 lists the document's goods
 * under the current filter, and GoodsHeader54 places a scanner widget, a filter button and a group
 * picker above that list. Both share one MutableState<SaleOrderState54> and update it only by
 * assigning a new state value returned by the controller or the activity. A scanned barcode or a
 * group picked in the header yields a new filter, and the list rebuilds its adapter and scroll
 * position keyed on that filter. A highlighted good in the state makes the list scroll to that row
 * and mark it.
 */
package ru.pelsatro.documents.saleorder

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import ru.drarilix.common.ui.FastScroller
import ru.drarilix.multiversion.barcode.BarcodeListener
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbwidgets.ScannerWidgetCompose
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.GoodGroupField

@Composable
fun TabGoods54(
    modifier: Modifier = Modifier,
    contextDrariLix: DrariLixContext,
    state: MutableState<SaleOrderState54>,
    controller: SaleOrderController54<SaleOrderState54>,
    onRowClick: (GoodRow) -> Unit = {}
) {
    // A scanned code (the header's scanner field or the camera) shows the group of its good, as
    // the other document screens do.
    val ctx = LocalContext.current
    // Keyed on Unit, the listener is attached once when the tab enters composition and detached
    // when it leaves, so a screen that has been left stops reacting to scans; the listener keeps
    // the state and controller captured at that first composition.
    DisposableEffect(Unit) {
        val listener = BarcodeListener { barcode ->
            val found = BarcodeUtils.findGoodsByBarcode(contextDrariLix, barcode.barcode, true)
            // With no match, the state is left untouched and only a long toast naming the scanned
            // code is shown.
            if (found.isEmpty())
                Toast.makeText(ctx, ctx.getString(ru.drarilix.resources.R.string.msgBarcodeNotFound, barcode.barcode), Toast.LENGTH_LONG).show()
            else {
                // When one barcode matches several goods, only the first match decides the group
                // and the highlight.
                val good = found[0].good
                state.value = controller.setFilterGoodGroup(state.value, FilterGoodGroup(good.getGroup(), null), false)
                // The good itself is singled out in its group, as for the screen's "Good" extra.
                (contextDrariLix.context as? SaleOrderActivityCompose)?.let { state.value = it.highlightGood(state.value, good.Id) }
            }
        }
        ExternalBarcodeSource.attachBarcodeListener(listener)
        onDispose { ExternalBarcodeSource.detachBarcodeListener(listener) }
    }
    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        val measurer = rememberTextMeasurer()
        // The measured size of the single digit "8" in the current text style is passed to every
        // row as its size unit.
        val height = measurer.measure(AnnotatedString("8"), LocalTextStyle.current).size

        val doc = state.value.doc
        val filter = state.value.filter
        // The adapter and its sales helps are rebuilt only when the filter changes. Filter updates
        // replace the filter with a copy rather than mutating it, so an equality change triggers
        // the rebuild.
        // A changed goods table (goodsChanged) also rebuilds it, so edited rows show their new values.
        val adapter = remember(filter, state.value.goodsChanged) {
            // Sales helps are read from the state at rebuild time and stay fixed until the next
            // rebuild.
            val salesHelps = controller.getSalesHelps(contextDrariLix, state.value)
            SaleOrderGoodsLazyAdapter54(contextDrariLix, doc, state.value.filter, salesHelps)
        }
        // Because the saved list state is keyed on the filter, a new filter starts the list at the
        // top, while the same filter keeps its scroll position across recreation.
        val listState = rememberSaveable(state.value.filter, saver = LazyListState.Saver) {
            LazyListState()
        }
        // The list scrolls to the good to highlight when it (or the list) changes.
        val highlighted = state.value.highlightedGood
        // Keyed on listState as well as the good, the search runs again after a filter change,
        // since that replaces listState; if no row matches, the list does not move.
        if (highlighted != null) LaunchedEffect(listState, highlighted) {
            // The search walks the cursor row by row and compares column 0 with the highlighted
            // id; for rows with ids A, B and C and highlighted B, index 1 is chosen.
            val index = (0 until adapter.count).firstOrNull {
                adapter.cursor.moveToPosition(it) && adapter.cursor.getString(0) == highlighted
            }
            if (index != null) listState.scrollToItem(index)
        }
        FastScroller(listState, 56.dp)
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Rows are fetched from the adapter by position, so the item count and the row
            // contents both come from its cursor.
            items(adapter.count) { index ->
                val row = adapter.getRow(index)
                val isHighlighted = row.good.Id == highlighted
                // The click handler reads the row again by index when it fires, instead of using
                // the row captured during composition.
                OrderListItemContainer(height, Modifier.selectable(isHighlighted) { onRowClick(adapter.getRow(index)) }, isHighlighted) {
                    val cellInfos = adapter.cellInfos
                    // Remembering the lambda per adapter gives OrderListItem a stable function
                    // until the adapter is rebuilt.
                    val cellText = remember(adapter) {
                        { ci: GoodsTableAdapter.CellInfo, rowLocal: GoodRow -> adapter.getCellText(ci, rowLocal) }
                    }
                    // Wrapping the row in key(adapter) restarts its content when a new adapter
                    // replaces the old one.
                    key(adapter) { OrderListItem(row, cellInfos, height, cellText) }
                }
            }
        }
    }
}

@Composable
fun GoodsHeader54(
    modifier: Modifier,
    contextDrariLix: DrariLixContext,
    state: MutableState<SaleOrderState54>,
    controller: SaleOrderController54<SaleOrderState54>
) {
    // A document that is not editable makes the group field read-only.
    val editable = state.value.doc.Editable()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ScannerWidgetCompose()
        val filterState = state.value.filter
        // The nullable flags are compared with true, so null counts as off; if any listed filter
        // is on, the button takes the tertiary colours instead of the primary ones.
        val enabled = filterState.filterPresent ||
                filterState.filterHasPrice == true ||
                filterState.filterHistory ||
                filterState.filterChannel ||
                filterState.filterColored ||
                filterState.filterSpecial == true ||
                filterState.filterLowLabels == true
        val iconButtonColors =
            if (enabled)
                IconButtonDefaults
                    .iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
            else
                IconButtonDefaults
                    .iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
        // The button does nothing unless the context is a SaleOrderActivity.
        IconButton(
            onClick = { (contextDrariLix.context as? SaleOrderActivity)?.openFilter() },
            colors = iconButtonColors
        ) {
            Icon(
                painter = painterResource(R.drawable.mobi_c),
                contentDescription = stringResource(R.string.filter),
            )
        }
        // Weight 1 lets the group field take the width left over after the scanner and the filter
        // button.
        GoodGroupField(
            modifier = Modifier.weight(1f),
            contextDrariLix = contextDrariLix,
            readOnly = !editable,
            value = state.value.filter.filterGoodGroup,
            specialItems = state.value.filter.filterSpecialItems,
            onChanged = { selected ->
                // НЕ мутируем state.filter* на месте (иначе Compose не увидит изменения),
                // а формируем новый иммутабельный filter и просим контроллер его применить.
                val f = state.value.filter
                val newFilter = f.copy(
                    filterGoodGroup = selected
                )
                // Контроллер возвращает новое состояние с этим filter.
                state.value = state.value.let { controller.setFilter(state = it, filter = newFilter) }
            }
        )
    }
}
