/*
 * Shows a contract picker: it loads the contracts for the given firm and client from the context's
 * database into a combobox and passes the picked contract to onChanged.
 */
package ru.drarilix.multiversion.dbwidgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

@Composable
fun ContractField(
    modifier: Modifier, contextDrariLix: DrariLixContext, readOnly: Boolean,
    idFirm: String, idClient: String,
    value: Contract, label: String = stringResource(R.string.labelContract),
    onChanged: (Contract) -> Unit
) {
    // The list comes from a lambda, so the database is read when the combobox calls it rather than
    // on every recomposition.
    ComboboxField(
        modifier.semantics(mergeDescendants = false) {
            // The label also serves as the field's accessibility description.
            contentDescription = label
        },
        label,
        value,
        {
            // Each contract is paired with null to fit the combobox's item format.
            Contract.getAll(contextDrariLix.dbParams, contextDrariLix.db, idFirm, idClient).
            map { it to null }.toTypedArray()
        },
        readOnly,
        { v -> onChanged(v as Contract) }
    )
}
