package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.drarilix.common.Formatter
import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.common.ui.NumberField
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.common.widgets.decimalKeyboard
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

class OrderItemUi {

    companion object {

        // Count row of the portrait layout: a count field and a units combobox side by side.
        @Composable
        internal fun CountRowPortrait(
            context: DrariLixContext,
            options: OrderItemActivityCompose.Companion.Options,
            good: Good,
            unit: GoodUnit,
            strCount: String,
            errorCount: OrderItemActivityCompose.Companion.NumberError?,
            countLast: String?,
            focusRequester: FocusRequester,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            onCountChanged: (String) -> Unit,
            onUnitChanged: (GoodUnit) -> Unit,
            onDone: () -> Unit
        ) {
            // Top alignment keeps the combobox level with the count field when error text under
            // that field makes it taller.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Error text is resolved only when both errorCount and its stringResId are
                // non-null; otherwise the field shows no error.
                val errorTextCount = errorCount?.stringResId?.let { stringResource(id = it) }
                // The label includes the current unit's Descr, so picking another unit also
                // changes the count label. Both fields are read-only when options.isEditable is
                // false.
                NumberField(
                    modifier = Modifier
                        .weight(0.5f)
                        .semantics { contentDescription = "Count" }
                        .decimalKeyboard(stateKeyboard, strCount),
                    label = stringResource(id = R.string.labelCount) + ", " + unit.Descr,
                    value = strCount,
                    valueLast = countLast,
                    readOnly = !options.isEditable,
                    error = errorTextCount,
                    focusRequester = focusRequester,
                    stateKeyboard = stateKeyboard,
                    keyboardActions = KeyboardActions(onDone = { onDone.invoke() }),
                    onValueChange = { onCountChanged(it) }
                )
                // The unit list is built inside a lambda, so GoodUnit.getAll runs only when
                // ComboboxField invokes it. Each option pairs a GoodUnit with a "k=" label showing
                // its coefficient. The selected value comes back as Any and is cast to GoodUnit,
                // matching the first element of each pair.
                ComboboxField(
                    modifier = Modifier
                        .weight(0.5f)
                        .semantics { contentDescription = "Unit" },
                    label = stringResource(R.string.labelUnit),
                    value = UnitWithCoef(unit),
                    items = {
                        GoodUnit.getAll(context, good.Id)
                            .map { u: GoodUnit -> Pair(u, "k=" + Formatter.formatDoubleTrimZeros(u.coef)) }
                            .toTypedArray()
                    },
                    readOnly = !options.isEditable,
                    onValueChange = { newUnit: Any ->
                        onUnitChanged(newUnit as GoodUnit)
                    }
                )
            }
        }
    }
}
