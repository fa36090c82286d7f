package ru.pelsatro.documents.orderitem

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.pelsatro.R

class OrderItemUi {

    companion object {
        @Composable
        internal fun ConfirmDeleteItemDlg(state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>, onRemove: () -> Unit) {
            // Dismissing and Cancel only hide the dialog and leave the rest of the state as it
            // was.
            val updateState = {
                state.value = state.value.copy(showDeleteDlg = false)
            }
            AlertDialog(
                onDismissRequest = updateState,
                confirmButton = {
                    TextButton(onClick = {
                        state.value = state.value.copy(isLoading = true, showDeleteDlg = false)
                        onRemove()
                    }) {
                        Text(text = stringResource(id = R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { updateState() }) {
                        Text(text = stringResource(id = R.string.cancel))
                    }
                },
                text = {
                    Text(
                        text = stringResource(R.string.do_you_want_deleted_item),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            )

        }

        @Composable
        internal fun ConfirmDeleteAllLabelsDlg(state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>) {
            // Dismissing and Cancel keep the labels.
            val updateState = {
                state.value = state.value.copy(
                    showDeleteAllLabelsDlg = false
                )
            }
            AlertDialog(
                onDismissRequest = updateState,
                confirmButton = {
                    TextButton(onClick = {
                        state.value = state.value.copy(
                            labels = emptyArray(),
                            showDeleteAllLabelsDlg = false
                        )
                    }) {
                        Text(text = stringResource(id = R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { updateState() }) {
                        Text(text = stringResource(id = R.string.cancel))
                    }
                },
                text = {
                    Text(
                        text = stringResource(R.string.do_you_want_delete_all_labels),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            )

        }

        @Composable
        internal fun ErrorDlg(state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>) {
            // The error is read once into a local so it can be smart-cast to non-null; state.value
            // is a delegated property and cannot be. The dialog exists only while error is
            // non-null, so setting it to null closes it.
            val error = state.value.error
            if (error != null) {
                AlertDialog(
                    onDismissRequest = {state.value = state.value.copy(error = null)},
                    confirmButton = {
                        TextButton(onClick = { state.value = state.value.copy(error = null) }) {
                            Text(text = stringResource(id = R.string.ok))
                        }
                    },
                    text = {
                        Text(
                            text = error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                )
            }

        }
    }
}
