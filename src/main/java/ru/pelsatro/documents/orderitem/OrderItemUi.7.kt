package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.drarilix.common.barcode.MarkCodeParser
import ru.drarilix.multiversion.dbwidgets.ScannerWidgetCompose
import ru.drarilix.resources.LocalCustomColorsPalette

class OrderItemUi {
    companion object {
        // Scrollable column with one outlined card per scanned label.
        @Composable
        internal fun PageSeries(
            state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
        ) {
            // Emitted outside the scrolling column, so it does not scroll with the cards.
            ScannerWidgetCompose()
            Column(
                Modifier.verticalScroll(rememberScrollState())
            ) {
                // Every label is composed at once in a plain scrolling column, not a lazy list; an
                // empty list shows no cards.
                state.value.labels.forEach {
                    OutlinedCard(
                        onClick = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        colors = CardDefaults.outlinedCardColors(
                            containerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
                            contentColor = MaterialTheme.colorScheme.onBackground,
                        )
                    ) {
                        // The card has a fixed 64dp height, so the box fills it and centres the
                        // text vertically.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The mark code is parsed again on every recomposition; text beyond
                            // two lines is cut off to fit the fixed height.
                            Text(
                                text = MarkCodeParser.parseMarkCode(it).toString(),
                                modifier = Modifier.padding(8.dp, 0.dp),
                                maxLines = 2
                            )
                        }
                    }
                    // Adds a 4dp gap after every card, including the last.
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
