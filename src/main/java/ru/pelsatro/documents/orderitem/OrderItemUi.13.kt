package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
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
import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.common.ui.NumberField
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.common.widgets.decimalKeyboard
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.NumberError
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.Options

class OrderItemUi {

    companion object {

        // Portrait price row: price field and price type combobox side by side.
        @Composable
        internal fun PriceRowPortrait(
            contextDrarilix: DrariLixContext,
            options: Options,
            good: Good,
            unit: GoodUnit,
            price: String,
            errorPrice: NumberError?,
            priceType: PriceType,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            onPriceChanged: (String) -> Unit,
            onPricetypeChanged: (PriceType) -> Unit,
            onDone: () -> Unit
        ){
            // Top alignment keeps both fields level at the top even when one grows taller, such as
            // when it shows error text.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {

                // Both fields take weight 0.5, so they split the row width equally after the 8 dp
                // gap.
                NumberField(
                    modifier = Modifier
                        .weight(0.5f)
                        .decimalKeyboard(stateKeyboard, price)
                        .semantics {contentDescription = "Price"},
                    hint = "${stringResource(R.string.labelPrice)}, ${contextDrarilix.currency.symbol}",
                    text = price,
                    enabled = !options.isEditable || !options.isPriceEditable,
                    error = errorPrice?.let { stringResource(id = it.stringResId) },
                    keyboardActions = KeyboardActions(onDone = { onDone() }),
                    onValueChange = { onPriceChanged(it) }
                )

                ComboboxField(
                    modifier = Modifier
                        .weight(0.5f)
                        .semantics { contentDescription = "PriceType" },
                    hint = stringResource(R.string.labelPriceType),
                    value = priceType,
                    options = {
                        PriceType.getAll(contextDrarilix).map{ type ->
                            val price = good.getBasePrice(type.Id) * unit.coef
                            // Each option shows the price for the selected unit: base price times
                            // unit.coef, so a base price of 100 with coef 12 is listed as 1200.
                            type to Formatter.formatSum(contextDrarilix, price, true, true)
                        }.toTypedArray()
                    },
                    enabled = !options.isEditable || !options.isPricetypeEditable,
                    onValueChanged = { onPricetypeChanged(it) }
                )

            }
        }
    }
}
