package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.drarilix.common.ui.NumberField
import ru.drarilix.common.widgets.decimalKeyboard
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.multiversion.dbobjects.GoodUnit

class OrderItemUi() {
    companion object {
        // Lays out the client-rest and client-facing number fields side by side in a row,
        // each shown with a decimal keyboard, or an empty weighted box when it is not in use.
        @Composable
        internal fun ClientRestRowPortrait(
            options: OrderItemActivityCompose.Companion.Options,
            unit: GoodUnit,
            clientRest: String,
            errorClientRest: OrderItemActivityCompose.Companion.NumberError?,
            clientFacing: String,
            errorClientFacing: OrderItemActivityCompose.Companion.NumberError?,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            onClientRestChange: (String) -> Unit,
            onClientFacingChange: (String) -> Unit,
            onDone: () -> Unit,
        ) {
            // Top alignment keeps both labels level when only one field shows an error line and
            // grows taller.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The empty box takes the same 0.5 weight as a field, so a hidden field still
                // keeps its half of the row and the other field stays the same width and on the
                // same side.
                if (options.isUseClientRest)
                    // Both fields share one keyboard state, each bound to its own value. The field
                    // is read-only when the options disallow editing, and error text shows only
                    // for a non-null error.
                    NumberField(
                        modifier = Modifier
                            .weight(0.5F)
                            .decimalKeyboard(stateKeyboard, clientRest)
                            .semantics(false) { contentDescription = "ClientRest" },
                        label = "${options.labelClientRest}, ${unit.Descr}",
                        value = clientRest,
                        readOnly = !options.isEditable,
                        supportingText = errorClientRest?.let { stringResource(id = it.stringResId) },
                        keyboardActions = KeyboardActions(onDone = { onDone() })
                    ) { onClientRestChange(it) }
                else
                    Box(Modifier.weight(0.5F))
                if (options.isUseFacing)
                    // The content description is a fixed string, not a localized resource.
                    NumberField(
                        modifier = Modifier
                            .weight(0.5F)
                            .decimalKeyboard(stateKeyboard, clientFacing)
                            .semantics(false) { contentDescription = "ClientFacing" },
                        label = "${options.labelClientFacing}, ${unit.Descr}",
                        value = clientFacing,
                        readOnly = !options.isEditable,
                        supportingText = errorClientFacing?.let { stringResource(id = it.stringResId) },
                        keyboardActions = KeyboardActions(onDone = { onDone() })
                    ) { onClientFacingChange(it) }
                else
                    Box(Modifier.weight(0.5F))
            }
        }
    }
}
