/*
 * Shows a combobox of storages, each labelled with the good's rest in the given unit. An
 * automatic-selection entry comes first and shows the total over all storages. Rests are read from
 * the database model once per build of the item list, and the firm limits them only when the user
 * setting enables that. The chosen entry is cast back to Storage before it is handed to onChanged.
 */
package ru.drarilix.multiversion.dbwidgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.DbUtils
import ru.drarilix.resources.R

@Composable
fun StorageField(
    modifier: Modifier,
    contextDrariLix: DrariLixContext,
    readOnly: Boolean,
    skipDocId: String,
    firm: Firm,
    good: Good,
    unit: GoodUnit,
    value: Storage,
    label: String = stringResource(R.string.labelStorage),
    onChanged: (Storage) -> Unit
) {
    // the label is also used as the content description
    val mtags: SemanticsPropertyReceiver.() -> Unit = remember(label) {{ contentDescription = label }}
    // mergeDescendants = false keeps the children's own semantics separate from this description.
    val localModifier = modifier.semantics(mergeDescendants = false, properties = mtags)
    // The double braces make remember keep a function, not an array, so the rests query runs each
    // time ComboboxField calls it. The function is rebuilt when any of the listed keys changes.
    val items = remember(contextDrariLix, good, firm, skipDocId, unit) {{
        val isUpSht = contextDrariLix.dbParams.showRestAsUpSht()
        // When firm-scoped rests are off, null is passed, so rests cover all firms. skipDocId is
        // forwarded to getRests.
        val rests = contextDrariLix.dbModel.getRests(good, if (UserSettings.isUseFirmInRests(contextDrariLix.db)) firm else null, skipDocId)
        val result = arrayListOf<Pair<Any, String?>>()
        for (storage in arrayOf(Storage.getAuto(contextDrariLix)) + Storage.getAll(contextDrariLix.dbParams, contextDrariLix.db)) {
            // The auto entry shows the total over all storages, while any storage missing from the
            // rests map shows a zero count.
            val rest: GoodRest = if (storage.isAutoselect) DbUtils.restsTotal(rests) else rests[storage.Id]
                ?: Countable(0.0)
            result.add(
                Pair(
                    storage, Formatter.formatGoodBaseCount(
                        contextDrariLix.context,
                        rest,
                        good,
                        unit,
                        isWithBaseUnitName = true,
                        isWithBaseCount = false,
                        isBaseCountOnly = true,
                        isUpSht
                    )
                )
            )
        }
        result.toTypedArray()
    }}
    // Items hold Storage values typed as Any, so the selection is cast back before it is passed on.
    ComboboxField(modifier = localModifier, label, value, items, readOnly, { onChanged(it as Storage) })
}
