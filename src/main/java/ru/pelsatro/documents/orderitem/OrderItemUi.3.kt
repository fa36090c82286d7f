package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import ru.drarilix.common.widgets.DecimalKeyboard
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.StateOrderItem

class OrderItemUi {
	companion object {
		@Suppress("CyclomaticComplexity")
		@Composable
		fun Content(
			contextDrariLix: DrariLixContext,
			state: MutableState<StateOrderItem>,
			stateKeyboard: MutableState<DecimalKeyboardState>,
			modifier: Modifier = Modifier,
			onClose: () -> Unit
		) {
			val focusRequester = remember { FocusRequester() }
			// Keyed on timestamp, so bumping it reruns the focus effect even when no other field
			// changed, and cancels a run still in progress.
			LaunchedEffect(state.value.timestamp) { OrderItemUiFocusEffect(state, focusRequester) }

			val scrollState = rememberScrollState()
			// Restarts on the same timestamp change as the focus effect, so scrolling follows each
			// state refresh.
			LaunchedEffect(state.value.timestamp) { OrderItemUiScrollEffect(state, scrollState) }

			Column(modifier = Modifier.fillMaxSize()) {
				// weight(1f) gives the page only the height left over, keeping the scan bar and
				// keyboard visible; the caller's modifier is applied after padding and weight.
				Box(
					modifier = Modifier.padding(4.dp).weight(1f).then(modifier)
				) {
					// Any idxTab other than 0 or 1 leaves the box empty.
					when (state.value.idxTab) {
						0 -> PageMain(
							contextDrariLix,
							state,
							focusRequester = focusRequester,
							stateKeyboard = stateKeyboard,
							scrollState = scrollState,
							onClose = onClose
						)

						1 -> PageSeries(state)
					}
				}

				if (state.value.isScanLabelsInProgress) {
					Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.background) {
						Row(
							modifier = Modifier
								.fillMaxWidth()
								.padding(4.dp),
							horizontalArrangement = Arrangement.SpaceBetween,
							verticalAlignment = Alignment.CenterVertically
						) {
							Text(state.value.operationWithLabels, maxLines = 2)
							Button(
								onClick = {
									state.value = state.value.copy(isScanLabelsInProgress = false)
									OrderItemUtils.addLabels(state)
								},
							) {
								Text("Отменить сканирование")
							}
						}
					}
				}

				DecimalKeyboard(stateKeyboard)
			}

			// Dialogs are composed after the column, so they draw over it; more than one can be
			// open together.
			if (state.value.isShowConfirmDeleteItemDlg) {
				ConfirmDeleteItemDlg(state) { onClose() }
			}

			if (state.value.isShowConfirmDeleteAllLabelsDlg) {
				ConfirmDeleteAllLabelsDlg(state)
			}

			if (state.value.error != null) {
				ErrorDlg(state)
			}
		}
	}
}
