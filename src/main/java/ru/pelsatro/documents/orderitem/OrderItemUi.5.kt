package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.StateOrderItem

/**
 * Holds only companion composables, so the page is built by calling them directly with the shared
 * state and no instance is created.
 */
class OrderItemUi {
    companion object {

        // -----------------------------------------------------------------------
        // E1. Диалог ошибок проверки
        // -----------------------------------------------------------------------

        @Composable
        private fun ErrorDlgText(text: String) = Text(text)

        // Закрытие диалога сбрасывает ошибку в состоянии
        @Composable
        private fun ErrorDlgButton(state: MutableState<StateOrderItem>) =
            TextButton(onClick = { state.value = state.value.copy(error = null) }) {
                // Tapping the button only clears the error in the state and leaves every entered
                // value unchanged.
                Text("ок")
            }

        // =======================================================================
        // G1. Корневой Composable для портретной ориентации
        // =======================================================================

        @Composable
        internal fun PageMain(
            contextDrariLix: DrariLixContext,
            state: MutableState<StateOrderItem>,
            modifier: Modifier = Modifier,
            focusRequester: FocusRequester,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            scrollState: ScrollState,
            onClose: () -> Unit
        ) {
            // The two checker composables come before the visible rows on purpose. PresenceUpdater
            // writes the presence that ErrorChecker reads, so a new presence reaches the error
            // flags on the next recomposition. The scroll state comes from the caller, so the
            // scroll position is kept by the caller rather than by this page.
            Column(
                modifier
                    .verticalScroll(scrollState), verticalArrangement =
                    Arrangement.spacedBy(6.dp)
            ) {
                // Keep presence in sync with the current good and storage
                OrderItemUtils.PresenceUpdater(
                    contextDrariLix = contextDrariLix,
                    idDoc = state.value.options.idDoc,
                    firm = state.value.firm,
                    storage = state.value.storage,
                    isStorageInTable = state.value.options.isStorageInTable,
                    good = state.value.good,
                    timestamp = state.value.timestamp,
                    onPresenceChange = { newPresence ->
                        if (state.value.presence != newPresence) {
                            // Assign only when presence actually changes, so each pass of the
                            // updater does not write a fresh copy of the state and recompose this
                            // page again.
                            state.value = state.value.copy(presence = newPresence)
                        }
                    }
                )
                // Compute error flags and store them in the state
                OrderItemUtils.ErrorChecker(
                    good = state.value.good,
                    unit = state.value.unit,
                    strCount = state.value.strCount,
                    count = state.value.count,
                    strBonus = state.value.strBonus,
                    bonus = state.value.bonus,
                    clientRest = state.value.clientRest,
                    clientFacing = state.value.clientFacing,
                    strPrice = state.value.strPrice,
                    presence = state.value.presence,
                    checkPresence = state.value.options.isCheckPresence,
                    onError = { count, bonus, price, rest, facing ->
                        state.value = state.value.copy(
                            strCountError = count,
                            strBonusError = bonus,
                            strPriceError = price,
                            strRestError = rest,
                            strFacingError = facing
                        )
                    }
                )
                // Основные строки
                MainRowsPortrait(contextDrariLix, state, focusRequester, stateKeyboard, onClose)

                // Separates the editable quantity and price rows above from the requisites,
                // description and photos below.
                Divider()

                // Реквизиты (редактируемое текстовое поле)
                RequisitesRow(
                    options = state.value.options,
                    good = state.value.good,
                    unit = state.value.unit,
                    requisites = state.value.requisites,
                    onValueChange = { newText ->
                        state.value = state.value.copy(requisites = newText)
                    }
                )
                // Длинное наименование / описание
                LongDescrRow(_context = contextDrariLix.context, state.value.good)
                // Фотографии
                PhotosRow(_context = contextDrariLix, state.value.options, state.value.client, state.value.good, state.value.unit)
            }
        }


    }
}
