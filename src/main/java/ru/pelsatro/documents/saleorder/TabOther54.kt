/*
 * Edits the delivery date, the self-delivery flag and the comment of the order, and shows the sum
 * of its rows. Each handler changes the document object in place and then puts a copy of the state
 * with isModified set into state.value. The copy keeps the same document, so only the new state
 * object tells Compose to redraw.
 */
package ru.pelsatro.documents.saleorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.drarilix.common.ui.DateField
import ru.drarilix.multiversion.Formatter
import ru.pelsatro.R

/**
 * The "other" tab of the sales order: delivery date, self-delivery, comment and the document
 * total. Changes are written into the document and the state is replaced, so the screen knows
 * the document was modified.
 */
@Composable
fun TabOther54(state: MutableState<SaleOrderState54>) {
    val doc = state.value.doc
    // One flag drives all three inputs: the date and the comment become read-only, and the
    // checkbox is disabled.
    val readOnly = !doc.Editable()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The new date is written before the state is replaced, so the redrawn field reads it back
        // from the document.
        DateField(
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.screens_delivery),
            value = doc.delivery,
            readOnly = readOnly,
            onChange = { value ->
                doc.delivery = value
                state.value = state.value.copy(isModified = true)
            }
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = doc.selfDeliver,
                enabled = !readOnly,
                onCheckedChange = { value ->
                    doc.selfDeliver = value
                    state.value = state.value.copy(isModified = true)
                }
            )
            Text(stringResource(R.string.screens_self_deliver))
        }
        // Each keystroke stores the text in the document and replaces the state, so the field is
        // redrawn from doc.comment.
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.screens_comment)) },
            value = doc.comment,
            readOnly = readOnly,
            onValueChange = { value ->
                doc.comment = value
                state.value = state.value.copy(isModified = true)
            }
        )
        // Adds up the sum of every row of the document table and is recomputed on each
        // recomposition. An empty table gives 0, and rows of 20.0 and 15.5 give 35.5.
        val total = doc.table.values.sumOf { it.sum }
        Text(
            text = stringResource(R.string.total) + ": " +
                    Formatter.formatSum(doc.drarilixContext, total, true, true),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
