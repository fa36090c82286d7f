package ru.pelsatro.documents.orderitem

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.R

class OrderItemUi {

    companion object {

        /**
         * The buttons appear in the app bar in declaration order. The scan buttons appear only
         * when scanning is available.
         */
        @Composable
        fun RowScope.appBarActions(
            showDecimalKeyboardButton: Boolean,
            decimalKeyboardState: MutableState<DecimalKeyboardState>,
            focusManager: FocusManager,
            isScanningAvailable: Boolean,
            context: DrariLixContext,
            state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
            scanBarcodesAddLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult?>,
            isBarcodesManipulationsMenuVisible: MutableState<Boolean>,
            scanBarcodesRemoveLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult?>,
        ) {
            if (showDecimalKeyboardButton) {
                // Hides the decimal keyboard and drops focus. It never reopens the keyboard.
                IconButton(
                    onClick = {
                        decimalKeyboardState.value = decimalKeyboardState.value.copy(isShowing = false)
                        focusManager.clearFocus()
                    },
                    content = { Icon(Icons.Rounded.Keyboard, contentDescription = null) },
                )
            }

            if (isScanningAvailable) {
                IconButton(
                    onClick = { OrderItemUtils.scanBarcodesAdd(context, state.value, scanBarcodesAddLauncher) },
                    content = { Icon(Icons.Rounded.Add, contentDescription = null) },
                )
            }

            // Shown only while the options allow editing. The click only raises isClear in a
            // copied state and clears nothing directly.
            if (state.value.options.isEditable) {
                IconButton(
                    onClick = {
                        state.value = state.value.copy(isClear = true)
                    },
                    content = {
                        Icon(
                            Icons.Rounded.Clear,
                            contentDescription = null,
                        )
                    },
                )
            }

            if (isScanningAvailable) {
                // Toggles the same flag that expands the menu below, so a second tap closes it.
                IconButton(
                    onClick = { isBarcodesManipulationsMenuVisible.value = isBarcodesManipulationsMenuVisible.value.not() },
                    content = { Icon(Icons.Rounded.DocumentScanner, contentDescription = null) },
                )

                DropdownMenu(
                    expanded = isBarcodesManipulationsMenuVisible.value,
                    onDismissRequest = { isBarcodesManipulationsMenuVisible.value = false },
                ) {

                    // The list items reuse the Add button's launcher but pass the state holder
                    // rather than a snapshot of its value. None of the three items closes the
                    // menu, so it stays open until dismissed or toggled.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.barcodes_list_1)) }, // Добавить список
                        onClick = {
                            OrderItemUtils.scanBarcodesAddBad(context, state, scanBarcodesAddLauncher)
                        },
                    )

                    // Removal uses its own launcher, which keeps removal results apart from those
                    // of the add launcher.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.barcodes_list_2)) }, // Удалить список
                        onClick = {
                            OrderItemUtils.scanBarcodesRemove(context, state, scanBarcodesRemoveLauncher)
                        },
                    )

                    // Only raises isClearListBarcodes in a copied state; no barcode list is
                    // touched here.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.barcodes_list_3)) }, // Очистить список
                        onClick = { // Очистить список
                            state.value = state.value.copy(isClearListBarcodes = true)
                        },
                    )
                }
            }
        }
    }
}
