/*
 * Shows a price type as a combobox whose choices are all price types read from the context's
 * database; the picked item is cast back to a price type and passed to onChanged, and the label
 * also serves as the accessibility content description.
 */
package ru.drarilix.multiversion.dbwidgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

@Composable
fun PricetypeField(modifier: Modifier, contextDrariLix: DrariLixContext, readOnly: Boolean, value: ru.drarilix.multiversion.dbobjects.PriceType, label: String = stringResource(R.string.labelPriceType), onChanged: (ru.drarilix.multiversion.dbobjects.PriceType)-> Unit) {
    // Options are passed as a lambda, so the query runs only when ComboboxField calls it; each
    // option is paired with null.
    ComboboxField(
        modifier.semantics(false) { contentDescription = label }, label, value,
        when {
            else -> { ->
                ru.drarilix.multiversion.dbobjects.PriceType.getAll(contextDrariLix.dbParams, contextDrariLix.db).map { Pair(it, null) }.toTypedArray()
            }
        }, readOnly = readOnly,
        onChange = { value->
            onChanged(value as ru.drarilix.multiversion.dbobjects.PriceType)
        }
    )
}
