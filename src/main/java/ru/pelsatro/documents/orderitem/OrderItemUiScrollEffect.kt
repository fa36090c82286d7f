package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.StateOrderItem

/**
 * After a state refresh the main page is scrolled back to its top, where the count, bonus and
 * price fields are, when one of them holds an error, so the error is not left out of sight.
 */
internal suspend fun OrderItemUiScrollEffect(state: MutableState<StateOrderItem>, scrollState: ScrollState) {
    val value = state.value
    if (value.idxTab != 0) return
    val hasError = value.errorCount != null || value.errorBonus != null || value.errorPrice != null ||
            value.errorClientRest != null || value.errorClientFacing != null
    if (hasError && scrollState.value != 0) {
        scrollState.animateScrollTo(0)
    }
}
