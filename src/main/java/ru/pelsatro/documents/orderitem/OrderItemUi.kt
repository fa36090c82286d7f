/*
 * Renders the editor for one line of an order document in Jetpack Compose. A single
 * MutableState<StateOrderItem> drives all of it: every composable here reads that state and
 * replaces it with copy(). Content picks the main page or the scanned-labels page by idxTab and
 * puts the label-scan bar and the decimal keyboard below it. It also shows the delete,
 * clear-labels and error dialogs whenever their flags in the state are set, and each dialog clears
 * its own flag. PageMain stacks the portrait rows, which take plain values and report edits
 * through callbacks that write a new state, while AppBar validates the line on save and then
 * either sets the result to SUCCEEDED or starts a marking-code scan through OrderItemUtils.
 */
package ru.pelsatro.documents.orderitem

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.TableLayout
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.collections.firstOrNull
import kotlin.text.replace
import kotlinx.coroutines.launch
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Formatter
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.TextUtils
import ru.drarilix.common.barcode.MarkCodeParser
import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.common.ui.NumberField
import ru.drarilix.common.ui.NumberInfoField
import ru.drarilix.common.widgets.DecimalKeyboard
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.common.widgets.decimalKeyboard
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.GoodWithBarcodePhotoOwner
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget
import ru.drarilix.multiversion.dbwidgets.ScannerWidgetCompose
import ru.drarilix.multiversion.dbwidgets.StorageField
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.photo.CarouselPhotosWidget
import ru.drarilix.resources.LocalCustomColorsPalette
import ru.pelsatro.R
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.NumberError
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.Options
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.StateOrderItem

/**
 * Every composable sits in the companion object, and the class keeps no data of its own beyond
 * remember blocks. The only shared state is the MutableState<StateOrderItem> and the
 * MutableState<DecimalKeyboardState> that callers pass down.
 */
class OrderItemUi {
    companion object {
        @Composable
        fun isKeyboardVisible(): State<Boolean> {
            // The bottom IME inset is read in pixels through the current density, and any value
            // above zero counts as a shown soft keyboard. Reading WindowInsets.ime here makes the
            // caller recompose when that inset changes.
            val imeInset = WindowInsets.ime
            val density = LocalDensity.current
            // Отслеживаем размер клавиатуры (IME)
            return rememberUpdatedState(imeInset.getBottom(density) > 0)
        }

        /**
         * The title shows the good's name under a fixed caption. The actions are a scan button, a
         * save button that validates the line, and a delete button for existing lines. How each
         * action first hides the keyboards depends on isDecimalKeyboardOpen.
         */
        @Composable
        fun AppBar(
            contextDrariLix: DrariLixContext,
            state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            launcherCameraAdd: ManagedActivityResultLauncher<Intent, ActivityResult>,
            launcherCameraRemove: ManagedActivityResultLauncher<Intent, ActivityResult>,
            onClose: () -> Unit
        ) {
            // Series scanning is offered only when the options both use series and allow editing.
            val isUseSeries = state.value.options.isUseSeries && state.value.options.isEditable
            // This flag is set from the save button's focus events. While it is true, the button
            // shows a warning icon and saving runs the remaining-goods check even when the line's
            // option does not ask for it.
            val isGoodsRemainedInDocument = remember { mutableStateOf(false) }

            // Состояния
            val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
            val isKeyboardOpen = isKeyboardVisible()
            // This is true only in landscape while the soft keyboard or the custom decimal
            // keyboard is up; in portrait it is always false, so the buttons below clear focus
            // instead of hiding the decimal keyboard. For example, landscape with the IME hidden
            // and the decimal keyboard visible gives true, and portrait with the IME shown gives
            // false.
            val isDecimalKeyboardOpen = isLandscape && (isKeyboardOpen.value || stateKeyboard.value.isVisible)
            val focusManager = LocalFocusManager.current
            // TopAppBar
            TopAppBar(
                title = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(text = stringResource(ru.drarilix.resources.R.string.good))
                        Text(
                            text = state.value.good.Descr,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                },
                modifier = Modifier,
                navigationIcon = {
                    IconButton(onClick = { onClose.invoke() }) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    val scope = rememberCoroutineScope()

                    // Скан серий
                    if (isUseSeries || isDecimalKeyboardOpen) {
                        IconButton(onClick = {
                            if (isDecimalKeyboardOpen && stateKeyboard.value.isVisible)
                                stateKeyboard.value = stateKeyboard.value.copy(isVisible = false)

                            if (!isDecimalKeyboardOpen) {
                                focusManager.clearFocus()//скрываем внедренную клавиатуру
                            }

                            if (!isDecimalKeyboardOpen && !stateKeyboard.value.isVisible) {
                                check(contextDrariLix, state, launcherCameraAdd)
                            }
                        }) {
                            Icon(
                                imageVector = if (isDecimalKeyboardOpen) Icons.Default.QrCode2 else Icons.Default.QrCodeScanner,
                                contentDescription = "Сканировать"
                            )
                        }
                    }

                    //Сохранить
                    IconButton(onClick = {
                        if (isDecimalKeyboardOpen && stateKeyboard.value.isVisible)
                            stateKeyboard.value = stateKeyboard.value.copy(isVisible = false)

                        if (!isDecimalKeyboardOpen) {
                            focusManager.clearFocus()//скрываем внедренную клавиатуру
                        }

                        if (!state.value.options.isEditable) {
                            // A read-only line is never saved. The click still hides the
                            // keyboards, but isUserClickSave is not set and no validation runs.
                            return@IconButton
                        }

                        state.value = state.value.copy(
                            isUserClickSave = true
                        )

                        scope.launch {
                            val error: String? = when {
                                state.value.quantity.toDoubleOrNull() == 0.0 ->
                                    contextDrariLix.getString(ru.drarilix.resources.R.string.position_blank_prohibited)
                                state.value.quantity.toDoubleOrNull() == null ->
                                    contextDrariLix.getString(ru.drarilix.resources.R.string.position_check_data)
                                !state.value.options.isUseSeries -> {

                                    if (state.value.option != null){
                                        if (isGoodsRemainedInDocument.value || state.value.option!!.goodsRemainingOption){
                                            // Whatever this call returns becomes the error: null
                                            // lets the save go on, and a text stops it. This
                                            // branch runs only when the line has an option and
                                            // either the save button is focused or the option
                                            // requests the check.
                                            contextDrariLix.checkGoodsRemainedInDocument()
                                        }else{
                                            null
                                        }
                                    }else{
                                        null
                                    }

                                }

                                else -> {
                                    // With series, unparseable series quantities count as 0 in the
                                    // sum, and the sum must equal the line quantity. For example,
                                    // quantity "5" with series "2" and "3" sums to 5.0 and passes.
                                    // Series "2", "abc" and "3" also sum to 5.0 but then fail the
                                    // next test, because any series whose quantity is missing or
                                    // not above zero is refused.
                                    state.value.series.values.sumOf { it.quantity.toDoubleOrNull() ?: 0.0 }.let {
                                        if (it != state.value.quantity.toDoubleOrNull())
                                            contextDrariLix.getString(ru.drarilix.resources.R.string.quantity_series_does_not_match)
                                        else if (state.value.series.values.any { risk ->
                                                risk.quantity.toDoubleOrNull()
                                                    .let { num ->
                                                        num == null || num <= 0.0
                                                    }
                                            }
                                        )
                                            contextDrariLix.getString(ru.drarilix.resources.R.string.series_blank_prohibited)
                                        else null
                                    }
                                }
                            }

                            // On a failed check the save flag is reset before the message is
                            // shown, so the state no longer reports a pending save.
                            if (error != null) {
                                state.value = state.value.copy(isUserClickSave = false)
                                contextDrariLix.message(error)
                                return@launch
                            }

                            // With Vetis, a good with TNVED codes goes through the check instead
                            // of finishing directly; a good without them saves as below.
                            if (state.value.options.isUseVetis){

                                if (state.value.good.ListTNVED.isNotEmpty()){
                                    check(contextDrariLix, state, launcherCameraAdd)
                                    return@launch
                                }
                            }

                            // A good flagged goodIvms also goes to the marks scan instead of
                            // finishing. On both scan paths isUserClickSave stays true and result
                            // is not set here.
                            if (state.value.options.goodIvms){
                                check(contextDrariLix, state, launcherCameraAdd)
                                return@launch
                            }

                            // Если ничего не требуется, завершаем с успехом
                            state.value = state.value.copy(result = Result.SUCCEEDED)
                        }
                    },
                        // Меняем иконку: предупреждение или обычная галочка
                        modifier = Modifier.onFocusEvent { focusEvent ->
                            isGoodsRemainedInDocument.value = focusEvent.isFocused
                        }
                    )
                    {
                        // While the save button has focus, the icon becomes Warning tinted with
                        // WarningColor; otherwise the check mark keeps its default tint.
                        Icon(
                            imageVector = if (isGoodsRemainedInDocument.value) Icons.Outlined.Warning else Icons.Default.Check,
                            contentDescription = "Сохранить",
                            tint = if (isGoodsRemainedInDocument.value) WarningColor else Color.Unspecified

                        )
                    }

                    //Удалить
                    if (state.value.operation == Operation.UPDATE && state.value.options.isForRemove) {
                        // The button is shown only when editing an existing line and the options
                        // allow removal. The click skips the save checks: it empties the keyboard
                        // text and switches the state to DELETE with an empty quantity and no
                        // series.
                        IconButton(onClick = {

                            if (isDecimalKeyboardOpen) {//настраиваем для случая когда открыта клавиатура и хотим удалить
                                // With the landscape keyboard open, the same change is made inside
                                // a coroutine and also hides the decimal keyboard. The other
                                // branch leaves the decimal keyboard's visibility as it is.
                                scope.launch {
                                    stateKeyboard.value = stateKeyboard.value.copy(isVisible = false).copy(text = "")
                                    state.value = state.value.copy(
                                        operation = Operation.DELETE,
                                        quantity ="",
                                        series = mapOf()
                                    )
                                }
                            } else {//если клавиатура не видна
                                stateKeyboard.value = stateKeyboard.value.copy(text = "")
                                state.value = state.value.copy(
                                    operation = Operation.DELETE,
                                    quantity ="",
                                    series = mapOf()
                                )
                            }
                        }) {
                            Icon(imageVector = Icons.Default.Delete,contentDescription = "Удалить")
                        }
                    }
                }
            )
        }

        /**
         * The marks check of the app bar: starts the camera scan of marking codes for the line;
         * the scanned codes come back to the state through launcherCameraAdd.
         */
        private fun check(
            contextDrariLix: DrariLixContext,
            state: MutableState<StateOrderItem>,
            launcherCameraAdd: ManagedActivityResultLauncher<Intent, ActivityResult>,
        ) {
            // Only a snapshot of the state, state.value, is passed here, not the MutableState
            // itself.
            OrderItemUtils.scanBarcodesAdd(contextDrariLix, state.value, launcherCameraAdd)
        }

        /**
         * This is a second set of app bar actions for a RowScope: hide the keyboard, scan and add,
         * delete the line, and a barcode menu. Each button only writes state or starts a launcher,
         * and scan results come back through the launchers passed in.
         */
        @Composable
        fun RowScope.appBarActions(
            showDecimalKeyboardButton: Boolean,
            decimalKeyboardState: MutableState<DecimalKeyboardState>,
            focusManager: FocusManager,
            isScanningAvailable: Boolean,
            context: DrariLixContext,
            state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
            scanBarcodesAddLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            isBarcodesManipulationsMenuVisible: MutableState<Boolean>,
            scanBarcodesRemoveLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        ) {
            if (showDecimalKeyboardButton) {
                // Hides the decimal keyboard and clears focus, which also drops the soft keyboard
                // from the focused field.
                IconButton(
                    onClick = {
                        decimalKeyboardState.value = decimalKeyboardState.value.copy(isVisible = false)
                        focusManager.clearFocus()
                    },
                    content = { Icon(Icons.Rounded.Keyboard, contentDescription = null) },
                )
            }

            if (isScanningAvailable) {
                // Starts the add scan with a snapshot of the state, like the app bar's check.
                IconButton(
                    onClick = { OrderItemUtils.scanBarcodesAdd(context, state.value, scanBarcodesAddLauncher) },
                    content = { Icon(Icons.Rounded.Add, contentDescription = null) },
                )
            }

            // Shown only while the options allow editing. The click only asks to confirm removing
            // the item (ConfirmDeleteItemDlg) and removes nothing directly.
            if (state.value.options.isEditable) {
                IconButton(
                    onClick = {
                        state.value = state.value.copy(isShowConfirmDeleteItemDlg = true)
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
                IconButton(
                    onClick = { isBarcodesManipulationsMenuVisible.value = isBarcodesManipulationsMenuVisible.value.not() },
                    content = { Icon(Icons.Rounded.DocumentScanner, contentDescription = null) },
                )

                // The menu opens and closes only through the flag. The items below do not reset
                // it, so after a choice the menu stays open until it is dismissed.
                DropdownMenu(
                    expanded = isBarcodesManipulationsMenuVisible.value,
                    onDismissRequest = { isBarcodesManipulationsMenuVisible.value = false },
                ) {

                    // Unlike the add button, the list items hand the MutableState itself to
                    // OrderItemUtils, so the utility gets the live state and not a snapshot.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.barcodes_list_1)) }, // Добавить список
                        onClick = {
                            OrderItemUtils.scanBarcodesAddBad(context, state, scanBarcodesAddLauncher)
                        },
                    )

                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.barcodes_list_2)) }, // Удалить список
                        onClick = {
                            OrderItemUtils.scanBarcodesRemove(context, state, scanBarcodesRemoveLauncher)
                        },
                    )

                    // Only asks to confirm clearing the labels (ConfirmDeleteAllLabelsDlg); no
                    // barcode list is touched here.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.barcodes_list_3)) }, // Очистить список
                        onClick = { // Очистить список
                            state.value = state.value.copy(isShowConfirmDeleteAllLabelsDlg = true)
                        },
                    )
                }
            }
        }

		/**
		 * This is the screen body under the app bar. The selected page fills the height left above
		 * the optional label-scan bar and the decimal keyboard, and the dialogs are drawn outside
		 * the column whenever their flags are set.
		 */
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
			// Both effects are keyed on the state's timestamp, so each new timestamp cancels and
			// restarts the focus and scroll effects. Other state changes leave them running.
			LaunchedEffect(state.value.timestamp) { OrderItemUiFocusEffect(state, focusRequester) }

			val scrollState = rememberScrollState()
			// The same scrollState goes to PageMain, so the scroll effect moves that page's
			// column.
			LaunchedEffect(state.value.timestamp) { OrderItemUiScrollEffect(state, scrollState) }

			Column(modifier = Modifier.fillMaxSize()) {
				// weight(1f) gives the page all the height left after the scan bar and the
				// keyboard. The caller's modifier is added after the padding.
				Box(
					modifier = Modifier.padding(4.dp).weight(1f).then(modifier)
				) {
					// Tab 0 shows the main page and tab 1 the scanned labels; any other index
					// leaves the box empty.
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

				// While labels are being scanned, a bar shows the current operation text, up to
				// two lines, with a cancel button.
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
							// Cancel clears the in-progress flag first and then calls addLabels
							// with the state, so addLabels already sees scanning as stopped.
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

				// The custom decimal keyboard sits last in the column, under the page and the scan
				// bar.
				DecimalKeyboard(stateKeyboard)
			}

			// The dialogs are not in the column and overlay the screen. Each one depends on its
			// own flag, so several can be shown at once.
			if (state.value.isShowConfirmDeleteItemDlg) {
				// Confirming the delete sets isRemovePressed and then runs onClose.
				ConfirmDeleteItemDlg(state) { onClose() }
			}

			if (state.value.isShowConfirmDeleteAllLabelsDlg) {
				ConfirmDeleteAllLabelsDlg(state)
			}

			if (state.value.error != null) {
				ErrorDlg(state)
			}
		}

        @Composable
        internal fun ConfirmDeleteItemDlg(state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>, onRemove: () -> Unit) {
            // A single lambda serves both outside dismissal and Cancel; it hides the dialog
            // without any other change.
            val updateState = {
                state.value = state.value.copy(isShowConfirmDeleteItemDlg = false)
            }
            // OK sets isRemovePressed and hides the dialog in one copy before calling onRemove, so
            // onRemove sees the updated state.
            AlertDialog(
                onDismissRequest = updateState,
                confirmButton = {
                    TextButton(onClick = {
                        state.value = state.value.copy(isRemovePressed = true, isShowConfirmDeleteItemDlg = false)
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
            val updateState = {
                state.value = state.value.copy(
                    isShowConfirmDeleteAllLabelsDlg = false
                )
            }
            // OK empties the labels array and hides the dialog in a single copy, while dismissing
            // or Cancel only hides it. The labels are cleared in the state only; nothing else is
            // called here.
            AlertDialog(
                onDismissRequest = updateState,
                confirmButton = {
                    TextButton(onClick = {
                        state.value = state.value.copy(
                            labels = emptyArray(),
                            isShowConfirmDeleteAllLabelsDlg = false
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
            // The error is copied to a local value so it can be smart-cast to non-null for the
            // text below. Closing by the button or by an outside tap resets it to null, which
            // hides the dialog.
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

        // -----------------------------------------------------------------------
        // E1. Диалог ошибок проверки
        // -----------------------------------------------------------------------

        @Composable
        private fun ErrorDlgText(text: String) = Text(text)

        // Закрытие диалога сбрасывает ошибку в состоянии
        @Composable
        private fun ErrorDlgButton(state: MutableState<StateOrderItem>) =
            TextButton(onClick = { state.value = state.value.copy(error = null) }) {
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
            // The page scrolls with the ScrollState from Content. Before the rows, PresenceUpdater
            // and ErrorChecker write presence and the five error fields back into the state, and
            // the rows then read them from state.value.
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
                    onChanged = { newPresence ->
                        if (state.value.presence != newPresence) {
                            // The copy is made only when the value differs, so an unchanged
                            // presence writes no new state.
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
                    strClientRest = state.value.clientRest,
                    strClientFacing = state.value.clientFacing,
                    strPrice = state.value.strPrice,
                    presence = state.value.presence,
                    isCheckPresence = state.value.options.isCheckPresence,
                    onError = { count, bonus, rest, facing, price ->
                        state.value = state.value.copy(
                            errorCount = count,
                            errorBonus = bonus,
                            errorPrice = price,
                            errorClientRest = rest,
                            errorClientFacing = facing
                        )
                    }
                )
                // Основные строки
                MainRowsPortrait(contextDrariLix, state, focusRequester, stateKeyboard, onClose)

                Divider()

                // Реквизиты (редактируемое текстовое поле)
                RequisitesRow(
                    options = state.value.options,
                    good = state.value.good,
                    unit = state.value.unit,
                    requisites = state.value.requisites,
                    onRequisitesChanged = { newText ->
                        state.value = state.value.copy(requisites = newText)
                    }
                )
                // Длинное наименование / описание
                LongDescrRow(contextDrariLix.context, state.value.good)
                // Фотографии
                PhotosRow(contextDrariLix, state.value.options, state.value.client, state.value.good, state.value.unit)
            }
        }

    /**
     * The count and price rows are always shown. Bonus, stock, client rest and facing, plan,
     * history and discount depend on their option flags, and the sum row closes the block. Every
     * edit comes back as a callback that writes one copy of the state.
     */
    @Composable
    internal fun MainRowsPortrait(
        contextDrariLix: DrariLixContext,
        state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
        focusRequester: FocusRequester,
        stateKeyboard: MutableState<DecimalKeyboardState>,
        onClose: () -> Unit
    ) {
        // A count edit stores both the text and its parsed value; text that does not parse leaves
        // count null.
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
                // On a unit change the price text is rebuilt from the base price: priceBase 12.5
                // with coef 6 gives 75.0, formatted with the locale precision. The count text is
                // left as it was, so the same number now counts units of the new size.
                val precision = Formatter.getPrecision(contextDrariLix.locale)
                state.value = state.value.copy(
                    unit = unit, strPrice = Formatter.formatDoubleNoLocale(
                        MoneyUtils.roundMoney(price), true, precision, precision))
            },
            { onClose() }
        )
        // The bonus row appears only with isUseBonus, and its text is parsed into bonus the same
        // way as the count.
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
        // The stock row appears only with isUseRest. A storage choice writes only storage, and
        // PresenceUpdater in PageMain then receives the new storage as its input.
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
        // The row appears when either client rest or facing is used; inside it, an empty half
        // stands in for whichever one is off. Both values are kept as raw text with no parsed
        // copy.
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
        // Plan and history appear only with isUseHistoryPlan, and each one also needs a non-blank
        // expression or history text.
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
                // A price edit also moves the base price: typed "75" with coef 6 gives priceBase
                // 12.5. Text that does not parse keeps the old priceBase, while strPrice still
                // holds the typed text.
                val priceBase = price?.div(state.value.unit.coef) ?: state.value.priceBase
                state.value = state.value.copy(strPrice = priceStr, priceBase = priceBase)
            },
            { priceType ->
                val price = state.value.good.getBasePrice(priceType.Id)
                // A new price type takes the good's base price for that type, and the shown price
                // is that price times the unit coef, rounded. For example, a base of 12.5 with
                // coef 6 shows 75.0 in the locale precision.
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
        // The discount row appears only with isUseDiscount. Picking a discount just stores it, and
        // the discount and sum rows recompute from it.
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
        // The sum comes from the parsed count, the base price, the unit and the discount, not from
        // the price text.
        SumRowPortrait(
            contextDrariLix,
            state.value.unit,
            state.value.discount,
            state.value.count,
            state.value.priceBase
        )

        }

        // Scrollable column with one outlined card per scanned label.
        @Composable
        internal fun PageSeries(
            state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
        ) {
            // The scanner widget and the column are both emitted straight into the caller's Box in
            // Content, so they are stacked on top of each other.
            ScannerWidgetCompose()
            Column(
                Modifier.verticalScroll(rememberScrollState())
            ) {
                // There is one 64dp card per label, in array order. The empty onClick means a tap
                // on a card does nothing, and each label is shown as the toString of its
                // MarkCodeParser result.
                state.value.labels.forEach {
                    OutlinedCard(
                        onClick = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        colors = CardDefaults.outlinedCardColors(
                            containerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
                            contentColor = MaterialTheme.colorScheme.onBackground,
                        )
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = MarkCodeParser.parseMarkCode(it).toString(),
                                modifier = Modifier.padding(8.dp, 0.dp),
                                maxLines = 2
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
        }

        // Count row of the portrait layout: a count field and a units combobox side by side.
        @Composable
        internal fun CountRowPortrait(
            context: DrariLixContext,
            options: OrderItemActivityCompose.Companion.Options,
            good: Good,
            unit: GoodUnit,
            strCount: String,
            errorCount: OrderItemActivityCompose.Companion.NumberError?,
            countLast: String?,
            focusRequester: FocusRequester,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            onCountChanged: (String) -> Unit,
            onUnitChanged: (GoodUnit) -> Unit,
            onDone: () -> Unit
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // stringResource only works in a composable scope, so the error id is resolved
                // here; no error gives null and no error text.
                val errorTextCount = errorCount?.stringResId?.let { stringResource(id = it) }
                // The count field gets the focus requester from Content, so the focus effect
                // started there acts on this field.
                NumberField(
                    modifier = Modifier
                        .weight(0.5f)
                        .semantics { contentDescription = "Count" }
                        .decimalKeyboard(stateKeyboard, strCount),
                    label = stringResource(id = R.string.labelCount) + ", " + unit.Descr,
                    value = strCount,
                    lastValue = countLast,
                    readOnly = !options.isEditable,
                    error = errorTextCount,
                    focusRequester = focusRequester,
                    stateKeyboard = stateKeyboard,
                    keyboardActions = KeyboardActions(onDone = { onDone.invoke() }),
                    onChange = { onCountChanged(it) }
                )
                // The selected unit is wrapped in UnitWithCoef, while the adapter lists plain
                // GoodUnit items labelled with "k=" and the trimmed coefficient.
                // UnitWithCoef.equals accepts a GoodUnit, so the selection and an item can compare
                // equal. The choice is cast back to GoodUnit, and every adapter item is one.
                ComboboxField(
                    modifier = Modifier
                        .weight(0.5f)
                        .semantics { contentDescription = "Unit" },
                    label = stringResource(R.string.labelUnit),
                    value = UnitWithCoef(unit),
                    adapter = {
                        GoodUnit.getAll(context, good.Id)
                            .map { u: GoodUnit -> Pair<Any, String?>(u, "k=" + Formatter.formatDoubleTrimZeros(u.coef)) }
                            .toTypedArray()
                    },
                    readOnly = !options.isEditable,
                    onChange = { newUnit: Any ->
                        onUnitChanged(newUnit as GoodUnit)
                    }
                )
            }
        }

        /**
         * Bonus field in the left half of a row, with the same decimal keyboard and Done handling
         * as the count.
         */
        @Composable
        internal fun BonusRowPortrait(
            options: OrderItemActivityCompose.Companion.Options,
            unit: GoodUnit,
            strBonus: String,
            errorBonus: OrderItemActivityCompose.Companion.NumberError?,
            bonusLast: String?,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            onBonusChanged: (String) -> Unit,
            onDone: () -> Unit,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The bonus error id is turned into text here; with no error the field gets null.
                val errorText = if (errorBonus != null)
                {
                    stringResource(errorBonus.stringResId)
                } else {
                    null
                }
                // The arguments after the modifier are positional: label, value, last value,
                // read-only flag and error text.
                NumberField(
                    Modifier
                        .weight(0.5f)
                        .decimalKeyboard(stateKeyboard, strBonus)
                        .semantics {
                            contentDescription = "Bonus"
                        },
                    stringResource(R.string.labelBonus) + ", " + unit.Descr,
                    strBonus,
                    bonusLast,
                    !options.isEditable,
                    errorText,
                    stateKeyboard = stateKeyboard,
                    keyboardActions = KeyboardActions(onDone = {onDone()}),
                    onChange = { onBonusChanged(it) }
                )
                // Empty half-width spacer keeps the field in the left half of the row
                Box(modifier = Modifier.weight(0.5f))
            }

        }

        @Composable
        private fun PresenceField(modifier: Modifier, context: DrariLixContext, good: Good, unit: GoodUnit, rest: GoodRest?) {
            // The stock text is formatted by formatRest for the good and unit; with no rest record
            // the field shows an empty string. The field is shifted 6dp down.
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

        // Stock field and, when storages are used, the storage picker side by side; otherwise an empty half.
        @Composable
        internal fun PresenceRowPortrait(
            contextDrariLix: DrariLixContext,
            options: OrderItemActivityCompose.Companion.Options,
            firm: Firm,
            good: Good,
            unit: GoodUnit,
            storage: Storage,
            isStorageInTable: Boolean,
            presence: GoodRest?,
            onStorageChanged: (Storage) -> Unit
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PresenceField(
                    Modifier.weight(0.5f),
                    contextDrariLix,
                    good,
                    unit,
                    presence
                )
                // The storage picker is read-only when either the document or the storage is not
                // editable. With storages off, an empty half keeps the stock field at half width.
                if (options.isUseStorage) {
                    StorageField(
                        Modifier.weight(0.5f),
                        contextDrariLix,
                        !options.isEditable || !options.isStorageEditable,
                        options.idDoc,
                        firm,
                        good,
                        unit,
                        storage,
                        onChanged = { storage1 -> onStorageChanged(storage1) })
                } else Box(modifier = Modifier.weight(0.5f))
            }
        }

        // Lays out the client-rest and client-facing number fields side by side in a row,
        // each shown with a decimal keyboard, or an empty weighted box when it is not in use.
        @Composable
        internal fun ClientRestRowPortrait(
            options: OrderItemActivityCompose.Companion.Options,
            unit: GoodUnit,
            clientRest: String,
            errorClientRest: OrderItemActivityCompose.Companion.NumberError?,
            clientFacing: String,
            errorClientFacing: OrderItemActivityCompose.Companion.NumberError?,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            onClientRestChange: (String) -> Unit,
            onClientFacingChange: (String) -> Unit,
            onDone: () -> Unit,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each field is present only when its own option is on; otherwise an empty half
                // keeps the other field at half width.
                if (options.isUseClientRest)
                    NumberField(
                        modifier = Modifier
                            .weight(0.5F)
                            .decimalKeyboard(stateKeyboard, clientRest)
                            .semantics(false) { contentDescription = "ClientRest" },
                        label = "${options.labelClientRest}, ${unit.Descr}",
                        value = clientRest,
                        readOnly = !options.isEditable,
                        error = errorClientRest?.let { stringResource(id = it.stringResId) },
                        keyboardActions = KeyboardActions(onDone = { onDone() })
                    ) { onClientRestChange(it) }
                else
                    Box(Modifier.weight(0.5F))
                if (options.isUseFacing)
                    NumberField(
                        modifier = Modifier
                            .weight(0.5F)
                            .decimalKeyboard(stateKeyboard, clientFacing)
                            .semantics(false) { contentDescription = "ClientFacing" },
                        label = "${options.labelClientFacing}, ${unit.Descr}",
                        value = clientFacing,
                        readOnly = !options.isEditable,
                        error = errorClientFacing?.let { stringResource(id = it.stringResId) },
                        keyboardActions = KeyboardActions(onDone = { onDone() })
                    ) { onClientFacingChange(it) }
                else
                    Box(Modifier.weight(0.5F))
            }
        }

        /**
         * Portrait view: plan row.
         */
        @Composable
        internal fun PlanRowPortrait(
            contextDrariLix: DrariLixContext,
            planExpr: String,
            clientRest: String,
            good: Good,
            unit: GoodUnit,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The evaluator is created once and kept by remember. The plan is evaluated again
                // on every recomposition from the expression, the client rest text, the good and
                // the unit.
                val evaluator = remember { ExpressionEvaluator(contextDrariLix.context) }
                val calculatedPlan = OrderItemUtils.getPlan(
                    contextDrariLix,
                    planExpr,
                    clientRest,
                    good,
                    unit,
                    evaluator
                )
                NumberInfoField(
                    value = calculatedPlan,
                    label = stringResource(id = R.string.labelPlan) + ", " + unit.Descr,
                    modifier = Modifier
                        .weight(1f / 2)
                        .semantics {
                        contentDescription = "Plan"
                    },
                )
                // The empty half keeps the plan field at half the row width.
                Box(
                    modifier = Modifier.weight(1f / 2),
                )
            }
        }

        /**
         * History row.
         */
        @Composable
        internal fun HistoryRow(
            history: String,
        ) {
            // The history text is HTML, turned into an annotated string before display.
            Text(
                text = TextUtils.htmlToAnnotatedString(history),
                modifier = Modifier
                    .semantics { contentDescription = "History" },
                style = MaterialTheme.typography.bodyMedium,
            )
        }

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
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {

                // The price is read-only when either the document or the price is not editable,
                // and the label ends with the currency symbol.
                NumberField(
                    modifier = Modifier
                        .weight(0.5f)
                        .decimalKeyboard(stateKeyboard, price)
                        .semantics {contentDescription = "Price"},
                    label = "${stringResource(R.string.labelPrice)}, ${contextDrarilix.currency.symbol}",
                    value = price,
                    readOnly = !options.isEditable || !options.isPriceEditable,
                    error = errorPrice?.let { stringResource(id = it.stringResId) },
                    keyboardActions = KeyboardActions(onDone = { onDone() }),
                    onChange = { onPriceChanged(it) }
                )

                // Each price type is listed with the good's base price for it times the unit coef,
                // formatted with currency. The fully qualified Formatter is the multiversion one,
                // not the imported ru.drarilix.common.Formatter, and the choice is cast back to
                // PriceType.
                ComboboxField(
                    modifier = Modifier
                        .weight(0.5f)
                        .semantics { contentDescription = "PriceType" },
                    label = stringResource(R.string.labelPriceType),
                    value = priceType,
                    adapter = {
                        PriceType.getAll(contextDrarilix).map{ type ->
                            val price = good.getBasePrice(type.Id) * unit.coef
                            Pair<Any, String?>(type, ru.drarilix.multiversion.Formatter.formatSum(contextDrarilix, price, true, true))
                        }.toTypedArray()
                    },
                    readOnly = !options.isEditable || !options.isPricetypeEditable,
                    onChange = { onPricetypeChanged(it as PriceType) }
                )

            }
        }

        /**
         * Shows the discount amount for the whole line next to a chooser of discounts.
         */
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
            onDiscountChange: (Discount) -> Unit
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The discount amount is taken on the rounded line sum. For example, coef 6,
                // priceBase 12.5 and count 4 give unitPrice 75.0 and positionSum 300.0, and
                // getDiscount then receives 300.0 with the discount value. A null count counts as
                // 0.
                val unitPrice = MoneyUtils.roundMoney(unit.coef * priceBase)
                val positionSum = MoneyUtils.roundMoney(unitPrice * (count ?: 0.0))
                val discountSum = MoneyUtils.getDiscount(positionSum, discount.discount)
                NumberInfoField(
                    value = ru.drarilix.multiversion.Formatter.formatSum(
                        contextDrariLix,
                        discountSum,
                        showZero = true,
                        showCurrency = false
                    ),
                    label = stringResource(id = R.string.labelDiscount) + ", " + contextDrariLix.currency.symbol,
                    modifier = Modifier
                        .weight(0.50f)
                        .offset(y = 8.dp)
                        .semantics {
                            contentDescription = "DiscountSum"
                        }
                )
                // The chooser is read-only when either the document or the discount is not
                // editable, and its items come from discountPairs.
                ComboboxField(
                    label = stringResource(id = R.string.labelDiscount),
                    adapter = { discountPairs(contextDrariLix, good, priceType, unit) },
                    value = discount,
                    readOnly = !options.isEditable || !options.isDiscountEditable,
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
            // The unit price is the same for every discount; each item shows it after
            // applyDiscount, with the currency sign.
            val unitPrice = good.getBasePrice(priceType.Id) * unit.coef
            val discountedPrice = MoneyUtils.applyDiscount(unitPrice, it.discount)
            Pair<Any, String?>(
                first = it, second = ru.drarilix.multiversion.Formatter.formatSum(
                    contextDrariLix, discountedPrice, showZero = true, showCurrency = true
                )
            )
        }.toTypedArray()

        /**
         * The line total after discount, in the left half of the row.
         */
        @Composable
        internal fun SumRowPortrait(contextDrariLix: DrariLixContext, unit: GoodUnit, discount: Discount, count: Double?, priceBase: Double) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Price per unit times count, rounded, then reduced by the discount
                val price = unit.coef * priceBase
                // Only the product is rounded here, not the unit price first as in
                // DiscountRowPortrait. Coef 6, priceBase 12.5 and count 4 give 300.0 before the
                // discount, and a null count gives 0.
                val sum = MoneyUtils.roundMoney(price * (count ?: 0.0))
                val discountValue = discount.discount
                // The sum is formatted with zero shown and no currency sign; the label carries the
                // symbol instead.
                val sumText = ru.drarilix.multiversion.Formatter.formatSum(contextDrariLix, MoneyUtils.applyDiscount(sum, discountValue), true, false)
                NumberInfoField(modifier = Modifier
                    .weight(0.5f)
                    .semantics { contentDescription = "Sum" },
                    label = stringResource(id = R.string.labelSum) + ", " + contextDrariLix.currency.symbol,
                    value = sumText)
                // Keeps the sum field at half of the row width
                Box(Modifier.weight(0.5f))
            }
        }

        /**
         * Bridges the view-based RequisitesWidget into Compose and keeps it in step with the
         * requisites text in the state.
         */
        @Composable
        internal fun RequisitesRow(
            options: OrderItemActivityCompose.Companion.Options,
            good: Good,
            unit: GoodUnit,
            requisites: String?,
            onRequisitesChanged: (String) -> Unit
        ) {
            // A null requisites hides the row, while an empty string still shows the widget.
            if (requisites != null) {
                val modifier = Modifier.fillMaxWidth()
                // The factory builds the view once. update runs on recompositions and writes the
                // table id, enabled flag, linked object and text only when each differs from the
                // widget's current value, so an unchanged state leaves the widget as it is.
                AndroidView(
                    modifier = modifier,
                    factory = { context ->
                        RequisitesWidget(context).apply {
                            layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                            setDisableKeyboardOnNumbers(false)
                            id = ru.pelsatro.R.id.requisitesInOrderItem
                            // A selection writes the widget's text back, with null turned into an
                            // empty string.
                            setOnSelectedListener {
                                onRequisitesChanged(get() ?: "")
                            }
                        }
                    },
                    update = { widget ->
                        if (widget.tableID != options.idTable)
                            widget.tableID = options.idTable
                        if (widget.isEnabled != options.isEditable)
                            widget.isEnabled = options.isEditable
                        OrderItemActivityCompose.RequisiteBindObject(good, unit).apply {
                            // A new RequisiteBindObject is built on every update. The comparison
                            // uses its equals, so an equal object does not replace the linked one.
                            if (widget.linkedObject != this) {
                                widget.linkedObject = this
                            }
                        }
                        if (widget.get() != requisites)
                            widget.set(requisites)
                    },
                )
            }
        }

        /**
         * Shows the good's long description as HTML, with tappable links.
         */
        @Composable
        internal fun LongDescrRow(context: Context, good: Good) {
            val annotatedString = TextUtils.htmlToAnnotatedString(good.longDescr.replace("\u000f", "\n"))
            val modifier = Modifier
                .semantics { contentDescription = "LongDescr" }
            val style = MaterialTheme.typography.bodyMedium
                .copy(color = MaterialTheme.colorScheme.onBackground)
            // A tap looks for URL annotations at the tapped offset and opens the first one with
            // ACTION_VIEW; taps outside a link do nothing.
            ClickableText(text = annotatedString,
                modifier = modifier,
                style = style,
                onClick = {
                    annotatedString.getUrlAnnotations(it, it).firstOrNull()
                        ?.let {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.item.url))
                            context.startActivity(intent)
                        }
                })
        }

        /**
         * Wraps a unit so the chooser shows its coefficient next to the name.
         */
        data class UnitWithCoef(val unit: GoodUnit) {
            override fun toString(): String {
                // The text is the unit's own text followed by its coefficient in parentheses,
                // formatted without locale.
                val coef = Formatter.formatDoubleNoLocale(unit.coef, true, 0, 3)
                return "$unit (k=$coef)"
            }

            /**
             * Equality compares the wrapped unit and also holds against a bare GoodUnit. The
             * reverse comparison, a GoodUnit against a wrapper, depends on GoodUnit.equals.
             */
            override fun equals(other: Any?) = when (other) {
                is UnitWithCoef -> unit == other.unit
                is GoodUnit -> unit == other
                else -> false
            }

            /**
             * The hash follows the wrapped unit, so a wrapper hashes like its unit and equal
             * wrappers hash alike.
             */
            override fun hashCode() = unit.hashCode()
        }

        /**
         * Photo carousel for the good and unit as seen by this client, built from a view-based
         * widget.
         */
        @Composable
        internal fun PhotosRow(
            contextDrariLix: DrariLixContext,
            options: OrderItemActivityCompose.Companion.Options,
            client: Client,
            good: Good,
            unit: GoodUnit,
        ) {
            // update is remembered with the five inputs as keys, so a new lambda appears only when
            // one of them changes. Each run loads the good again by its id and the client id and
            // hands it to the widget with the unit. A selection in the carousel calls the widget's
            // own save().
            AndroidView(
                factory = { context ->
                    // Fall back to the Material light theme when the host theme is not Material 3
                    val value = TypedValue()
                    context.theme.resolveAttribute(com.google.android.material.R.attr.isMaterial3Theme, value, true)
                    val ctx: Context = if (value.data == 0) ContextThemeWrapper(context, R.style.MaterialLightTheme) else context
                    CarouselPhotosWidget(ctx).apply {
                        setOnSelectedListener { save() }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                update = remember(contextDrariLix, good, client, unit, options) {
                    { widget ->
                        widget.set(GoodWithBarcodePhotoOwner(Good.load(contextDrariLix, good.Id, client.Id), unit))
                        // The carousel is enabled only while the options allow editing.
                        widget.isEnabled = options.isEditable
                    }
                }
            )
        }
    }
}
