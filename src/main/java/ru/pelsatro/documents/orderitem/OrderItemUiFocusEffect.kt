package ru.pelsatro.documents.orderitem

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.StateOrderItem

/**
 * Puts the focus into the count field of the main page after each state refresh, so the quantity
 * can be typed at once. Nothing is focused on the series page, while labels are being scanned or
 * when the line cannot be edited.
 */
internal suspend fun OrderItemUiFocusEffect(state: MutableState<StateOrderItem>, focusRequester: FocusRequester) {
    val value = state.value
    if (value.idxTab != 0 || !value.options.isEditable || value.isScanLabelsInProgress) return
    // the count field is attached to the requester only after the next frame
    withFrameNanos { }
    try {
        focusRequester.requestFocus()
    } catch (_: IllegalStateException) {
        // the count field is not in the composition (e.g. the page is being replaced)
    }
}
