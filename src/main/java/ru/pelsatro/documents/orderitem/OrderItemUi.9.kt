package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.drarilix.common.ui.NumberField
import ru.drarilix.common.ui.NumberInfoField
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.common.widgets.decimalKeyboard
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

class OrderItemUi {

    companion object {

        /**
         * Bonus entry for the portrait layout, labelled with the unit's description.
         */
        @Composable
        internal fun BonusRowPortrait(
            options: OrderItemActivityCompose.Companion.Options,
            unit: GoodUnit,
            strBonus: String,
            errorBonus: OrderItemActivityCompose.Companion.NumberError?,
            bonusLast: String?,
            stateKeyboard: MutableState<DecimalKeyboardState?>,
            onBonusChanged: (String?) -> Unit,
            onDone: () -> Unit,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A null error text leaves the field without an error message.
                val errorText = if (errorBonus != null)
                {
                    stringResource(errorBonus.stringResId)
                } else {
                    null
                }
                // The field is read-only whenever the options forbid editing. Keyboard state is
                // shared with the caller through stateKeyboard.
                NumberField(
                    Modifier
                        .weight(0.5f)
                        .decimalKeyboard(stateKeyboard, strBonus)
                        .semantics {
                            // A fixed, non-localized description. Unlike the visible label, it
                            // stays the same in every locale.
                            contentDescription = "Bonus"
                        },
                    stringResource(R.string.labelBonus) + ", " + unit.Descr,
                    strBonus,
                    bonusLast,
                    !options.isEditable,
                    errorText,
                    keyBoard = stateKeyboard,
                    keyboardActions = KeyboardActions(onDone = {onDone()}),
                    onValueChange = { onBonusChanged(it) }
                )
                // Empty half-width spacer keeps the field in the left half of the row
                Box(modifier = Modifier.weight(0.5f))
            }

        }

        @Composable
        private fun PresenceField(modifier: Modifier, context: DrariLixContext, good: Good, unit: GoodUnit, rest: GoodRest?) {
            // The offset moves the drawn field 6dp down without changing its measured size, so
            // neighbours in the same row keep their positions.
            NumberInfoField(
                modifier
                    .offset(0.dp, 6.dp)
                    .semantics {
                        contentDescription = "Presence"
                    },
                stringResource(R.string.labelPresence) + ", " + unit.Descr,
                rest?.let {OrderItemActivityCompose.formatRest(context, it, good, unit)} ?: ""
            )
        }
    }

}
