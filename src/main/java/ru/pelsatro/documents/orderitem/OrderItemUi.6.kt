package ru.pelsatro.documents.orderitem

import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import ru.drarilix.common.Formatter
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * The composables sit in the companion object, so they are called without an OrderItemUi instance.
 */
class OrderItemUi {
    companion object{


    @Composable
    internal fun MainRowsPortrait(
        contextDrariLix: DrariLixContext,
        state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
        focusRequester: FocusRequester,
        stateKeyboard: MutableState<DecimalKeyboardState>,
        onClose: () -> Unit
    ) {
        // Each callback replaces the whole state with a copy, which lets Compose see the change.
        // The typed text is stored as is, and count becomes null when it does not parse.
        CountRowPortrait(
            contextDrariLix,
            state.value.options,
            state.value.good,
            state.value.unit,
            state.value.strCount,
            state.value.errorCount,
            state.value.countLast,
            focusRequester,
            stateKeyboard,
            { strCount -> state.value = state.value.copy(strCount = strCount, count = Formatter.parseDoubleOrNull(strCount)) },
            { unit ->
                val price = MoneyUtils.roundMoney(state.value.priceBase * unit.coef)
                // A unit change recomputes the shown price from priceBase and leaves priceBase as
                // it is. For example, priceBase 10 with coef 6 shows 60, and the locale sets how
                // many decimal places are shown.
                val precision = Formatter.getPrecision(contextDrariLix.locale)
                state.value = state.value.copy(
                    unit = unit, strPrice = Formatter.formatDoubleNoLocale(
                        MoneyUtils.roundMoney(price), true, precision, precision))
            },
            { onClose() }
        )
        if (state.value.options.isUseBonus) {
            BonusRowPortrait(
                state.value.options,
                state.value.unit,
                state.value.strBonus,
                state.value.errorBonus,
                state.value.bonusLast,
                stateKeyboard,
                { strBonus ->  state.value = state.value.copy(strBonus = strBonus, bonus = Formatter.parseDoubleOrNull(strBonus))},
                { onClose() }
            )
        }
        if (state.value.options.isUseRest) {
                PresenceRowPortrait(
                    contextDrariLix,
                    state.value.options,
                    state.value.firm,
                    state.value.good,
                    state.value.unit,
                    state.value.storage,
                    state.value.options.isStorageInTable,
                    state.value.presence,
                    {st -> state.value = state.value.copy(storage = st) }
                )
            }
        // One row holds both the client rest and facing fields, and it is shown when either option
        // is on.
        if (state.value.options.isUseClientRest ||state.value.options.isUseFacing) {
            ClientRestRowPortrait(
                state.value.options,
                state.value.unit,
                state.value.clientRest,
                state.value.errorClientRest,
                state.value.clientFacing,
                state.value.errorClientFacing,
                stateKeyboard,
                { rStr ->
                    state.value = state.value.copy(clientRest = rStr)
                },
                { fStr ->state.value = state.value.copy(clientFacing = fStr)},
                { onClose() })
        }
        // The plan and history rows appear only when their text is not blank.
        if(state.value.options.isUseHistoryPlan){
            if (state.value.options.planExpr.isNotBlank())PlanRowPortrait(
                contextDrariLix,
                state.value.options.planExpr,
                state.value.clientRest,
                state.value.good,
                state.value.unit
            )
            if (state.value.options.history.isNotBlank())HistoryRow(state.value.options.history)
        }
        Divider()
        PriceRowPortrait(
            contextDrariLix,
            state.value.options,
            state.value.good,
            state.value.unit,
            state.value.strPrice,
            state.value.errorPrice,
            state.value.priceType,
            stateKeyboard,
            { priceStr ->
                val price = Formatter.parseDoubleOrNull(priceStr)
                // Unparsable price text keeps the previous priceBase. Otherwise the price is
                // converted back to the base unit: 120 entered for a unit with coef 12 gives
                // priceBase 10.
                val priceBase = price?.div(state.value.unit.coef) ?: state.value.priceBase
                state.value = state.value.copy(strPrice = priceStr, priceBase = priceBase)
            },
            { priceType ->
                val price = state.value.good.getBasePrice(priceType.Id)
                // A price type change discards any typed price. The base price comes from the good
                // for that type and is shown scaled to the current unit.
                val priceLoc = MoneyUtils.roundMoney(state.value.unit.coef * price)
                val precision = Formatter.getPrecision(contextDrariLix.locale)
                state.value = state.value.copy(
                    priceType = priceType,
                    priceBase = price,  // поменяли тип цены баз. цена изменилась
                    strPrice = Formatter.formatDoubleNoLocale(
                        priceLoc, true, precision, precision)
                )
            },
            { onClose() }
        )
        if (state.value.options.isUseDiscount) {
            DiscountRowPortrait(
                contextDrariLix,
                state.value.options,
                state.value.good,
                state.value.unit,
                state.value.priceType,
                state.value.discount,
                state.value.priceBase,
                state.value.count,
                { discount -> state.value = state.value.copy(discount = discount)
                }
            )
        }
        // The sum uses priceBase and count, not the price text, so it follows unit changes without
        // reparsing.
        SumRowPortrait(
            contextDrariLix,
            state.value.unit,
            state.value.discount,
            state.value.count,
            state.value.priceBase
        )

        }


}
}
