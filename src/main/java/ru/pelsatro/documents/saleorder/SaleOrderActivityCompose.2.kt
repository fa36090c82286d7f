package ru.pelsatro.documents.saleorder

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ru.pelsatro.R

@Composable
private fun TopSaleOrderBar(state: MutableState<SaleOrderState54>, scrollBehavior: TopAppBarScrollBehavior) {
    TopAppBar(
        title = {
            Text(state.value.doc.docInfo.descr)
        },
        navigationIcon = {
            Image(
                painter = painterResource(state.value.doc.docInfo.drawableId),
                contentDescription = ""
            )
        },
        scrollBehavior = scrollBehavior
    )
}

@Composable
fun Tabs(
    idxTab: MutableIntState,
    isShowAnketa: Boolean
) {
    // zIndex(1f) draws the tab row above siblings with a lower z-index, so content scrolled under
    // it is hidden.
    Surface(
        modifier = Modifier.fillMaxWidth().zIndex(1f)
    ) {
        // The index is hoisted state owned by the caller, so each tab's onClick only writes its
        // own position and the row recomposes from that value.
        TabRow(selectedTabIndex = idxTab.intValue) {
            Tab(
                selected = idxTab.intValue == 0,
                onClick = { idxTab.intValue = 0 },
                modifier = Modifier.height(56.dp)
            ) {
                Text(stringResource(R.string.mnuHead))
            }
            Tab(selected = idxTab.intValue == 1,
                onClick = { idxTab.intValue = 1 },
                modifier = Modifier.height(56.dp)
            ) {
                Text(stringResource(R.string.titleTabMarkedItems))
            }
            Tab(selected = idxTab.intValue == 2,
                onClick = { idxTab.intValue = 2 },
                modifier = Modifier.height(56.dp)
            ) {
                Text(stringResource(R.string.mnuTabPgr))
            }
            // The fourth tab exists only when isShowAnketa is true; if it turns false while idxTab
            // is 3, selectedTabIndex points past the last tab, so callers must reset the index
            // first.
            if (isShowAnketa) {
                Tab(selected = idxTab.intValue == 3,
                    onClick = { idxTab.intValue = 3 },
                    modifier = Modifier.height(56.dp)
                ) {
                    Text(stringResource(R.string.titleTabAnketa))
                }
            }

        }
    }
}
