package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.common.ui.NumberInfoField
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

class OrderItemUi {

    companion object {

        @Composable
        internal fun DiscountRowPortrait(
            contextDrariLix: DrariLixContext,
            options: OrderItemActivityCompose.Companion.Options,
            good: Good,
            unit: GoodUnit,
            priceType: PriceType,
            discount: Discount,
            priceBase: Double,
            count: Double?,
            onDiscountChange: (Discount?) -> Unit
        ) {
            // The discount sum and the combo box each take half the row width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val unitPrice = MoneyUtils.roundMoney(unit.coef * priceBase)
                // A null count is taken as zero, so the discount sum shows zero until a count is
                // entered. The unit price is rounded before it is multiplied and the product is
                // rounded again: coef 12, base price 10.5 and count 3 give 126 per unit and 378
                // for the position.
                val positionSum = MoneyUtils.roundMoney(unitPrice * (count ?: 0.0))
                val discountSum = MoneyUtils.getDiscount(positionSum, discount.discount)
                NumberInfoField(
                    value = Formatter.formatSum(
                        contextDrariLix,
                        discountSum,
                        shouldMultiply = true,
                        withCurrency = false
                    ),
                    label = stringResource(id = R.string.labelDiscount) + ", " + contextDrariLix.currency.symbol,
                    modifier = Modifier
                        .weight(0.50f)
                        .offset(y = 8.dp)
                        .semantics {
                            contentDescription = "DiscountSum"
                        }
                )
                ComboboxField(
                    label = stringResource(id = R.string.labelDiscount),
                    items = { discountPairs(contextDrariLix, good, priceType, unit) },
                    selectedItem = discount,
                    isReadOnly = !options.isEditable || !options.isDiscountEditable,
                    modifier = Modifier.weight(0.50f).semantics {
                        contentDescription = "Discount"
                    },
                ) {
                    onDiscountChange(it as Discount)
                }
            }
        }

        // Every discount paired with the unit price after that discount, for the combo box
        private fun discountPairs(
            contextDrariLix: DrariLixContext,
            good: Good,
            priceType: PriceType,
            unit: GoodUnit
        ) = Discount.getAll(contextDrariLix).map {
            // The price here comes from the good's base price for the price type, not from
            // priceBase, and is not rounded before the discount is applied.
            val unitPrice = good.getBasePrice(priceType.Id) * unit.coef
            val discountedPrice = MoneyUtils.applyDiscount(unitPrice, it.discount)
            Pair(
                first = it, second = Formatter.formatSum(
                    contextDrariLix, discountedPrice, shouldMultiply = true, withCurrency = true
                )
            )
        }.toTypedArray()
    }
}
