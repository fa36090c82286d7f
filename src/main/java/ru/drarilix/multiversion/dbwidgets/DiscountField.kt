/*
 * A Compose field for a document's discount that delegates to ComboboxField, handing it the
 * current value, a lambda that builds the options and a callback that passes the chosen item on.
 */
package ru.drarilix.multiversion.dbwidgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

/** The discount of a document, chosen from all discounts. */
@Composable
fun DiscountField(
    modifier: Modifier,
    context: DrariLixContext,
    readOnly: Boolean,
    value: Discount,
    label: String = stringResource(R.string.labelDiscount),
    onValueChanged: (Discount) -> Unit
) {
    // Each discount becomes an option paired with a null text, and the chosen item is cast back to
    // Discount; the label doubles as the content description.
    ComboboxField(
        modifier.semantics(mergeDescendants = false) { contentDescription = label },
        label,
        value,
        { Discount.getAll(context.dbParams, context.db).map { Pair<Any, String?>(it, null) }.toTypedArray() },
        readOnly = readOnly,
        onChange = { onValueChanged(it as Discount) }
    )
}
