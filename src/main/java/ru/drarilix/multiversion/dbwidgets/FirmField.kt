/*
 * A Compose field for a document's firm that delegates to ComboboxField, handing it the current
 * value, a lambda that builds the options and a callback that passes the chosen item on.
 */
package ru.drarilix.multiversion.dbwidgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

/** The firm of a document, chosen from all firms. */
@Composable
fun FirmField(
    modifier: Modifier,
    context: DrariLixContext,
    readOnly: Boolean,
    value: Firm,
    label: String = stringResource(R.string.labelFirm),
    onValueChanged: (Firm) -> Unit
) {
    // Each firm becomes an option paired with a null text, and the chosen item is cast back to
    // Firm; the label doubles as the content description.
    ComboboxField(
        modifier.semantics(mergeDescendants = false) { contentDescription = label },
        label,
        value,
        { Firm.getAll(context.dbParams, context.db).map { Pair<Any, String?>(it, null) }.toTypedArray() },
        readOnly = readOnly,
        onChange = { onValueChanged(it as Firm) }
    )
}
