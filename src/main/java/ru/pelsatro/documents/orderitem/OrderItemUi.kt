package ru.pelsatro.documents.orderitem

import android.content.Intent
import android.content.res.Configuration
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

class OrderItemUi{
    companion object
    {
        @Composable
        fun isKeyboardVisible(): State<Boolean> {
            // The keyboard counts as visible whenever the IME bottom inset is above 0 px.
            // rememberUpdatedState refreshes the value on each recomposition.
            val imeInset = WindowInsets.ime
            val density = LocalDensity.current
            // Отслеживаем размер клавиатуры (IME)
            return rememberUpdatedState(imeInset.getBottom(density) > 0)
        }

        @Composable
        fun AppBar(
            contextDrariLix: DrariLixContext,
            state: MutableState<OrderItemActivityCompose.Companion.StateOrderItem>,
            stateKeyboard: MutableState<DecimalKeyboardState>,
            launcherCameraAdd: ManagedActivityResultLauncher<Intent, ActivityResult>,
            launcherCameraRemove: ManagedActivityResultLauncher<Intent, ActivityResult>,
            onClose: () -> Unit
        ) {
            // Series scanning needs both series support and an editable document.
            val isUseSeries = state.value.options.isUseSeries && state.value.options.isEditable
            // Follows the save button's focus. It switches the icon to the warning and forces the
            // remaining-goods check on save.
            val isGoodsRemainedInDocument = remember { mutableStateOf(false) }

            // Состояния
            val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
            val isKeyboardOpen = isKeyboardVisible()
            // Counts as open only in landscape, when either the system IME inset is present or the
            // decimal keyboard state is visible.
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
                        // While the keyboard counts as open, a click never scans; it only hides
                        // the decimal keyboard. Scanning starts only when both keyboards are
                        // closed. The button is also shown without series for that purpose.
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
                            // In a read-only document the click only closes the keyboard and saves
                            // nothing.
                            return@IconButton
                        }

                        state.value = state.value.copy(
                            isUserClickSave = true
                        )

                        scope.launch {
                            val error: String? = when {
                                // "0" or "0.0" parses to 0.0 and is rejected as a blank position.
                                // Non-numeric or empty text parses to null and falls to the next
                                // branch.
                                state.value.quantity.toDoubleOrNull() == 0.0 ->
                                    contextDrariLix.getString(ru.drarilix.resources.R.string.position_blank_prohibited)
                                state.value.quantity.toDoubleOrNull() == null ->
                                    contextDrariLix.getString(ru.drarilix.resources.R.string.position_check_data)
                                !state.value.options.isUseSeries -> {

                                    if (state.value.option != null){
                                        // The remaining-goods check runs when the save button
                                        // holds focus or the option demands it. Its result is used
                                        // as the error, and null lets saving continue.
                                        if (isGoodsRemainedInDocument.value || state.value.option!!.goodsRemainingOption){
                                            contextDrariLix.checkGoodsRemainedInDocument()
                                        }else{
                                            null
                                        }
                                    }else{
                                        null
                                    }

                                }

                                else -> {
                                    // Series quantities are summed with unparsable values counted
                                    // as 0 and compared by exact Double equality, so series "1.5"
                                    // and "2.5" (sum 4.0) pass for quantity "4", while "1.5" and
                                    // "2" (3.5) give the mismatch message. The mismatch check runs
                                    // before the blank-series check, so it wins when both apply.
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

                            if (error != null) {
                                state.value = state.value.copy(isUserClickSave = false)
                                contextDrariLix.message(error)
                                return@launch
                            }

                            // With Vetis, the result is never set to SUCCEEDED here. The check
                            // starts only when the good has TNVED codes; otherwise the coroutine
                            // just ends.
                            if (state.value.options.isUseVetis){

                                if (state.value.good.ListTNVED.isNotEmpty()){
                                    check(contextDrariLix, state, launcherCameraAdd)
                                }
                                return@launch
                            }

                            // IVMS goods always go through the check instead of finishing
                            // directly.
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
                        Icon(
                            imageVector = if (isGoodsRemainedInDocument.value) Icons.Outlined.Warning else Icons.Default.Check,
                            contentDescription = "Сохранить",
                            tint = if (isGoodsRemainedInDocument.value) WarningColor else Color.Unspecified

                        )
                    }

                    //Удалить
                    if (state.value.operation == Operation.UPDATE && state.value.options.isForRemove) {
                        IconButton(onClick = {

                            if (isDecimalKeyboardOpen) {//настраиваем для случая когда открыта клавиатура и хотим удалить
                                // The decimal keyboard is hidden and its text cleared before the
                                // item is switched to DELETE with empty quantity and no series.
                                scope.launch {
                                    stateKeyboard.value = stateKeyboard.value.copy(isVisible = false).copy(decimalText = "")
                                    state.value = state.value.copy(
                                        operation = Operation.DELETE,
                                        quantity ="",
                                        series = mapOf()
                                    )
                                }
                            } else {//если клавиатура не видна
                                // The keyboard text is cleared too, so no old quantity stays there
                                // after the delete.
                                stateKeyboard.value = stateKeyboard.value.copy(decimalText = "")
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

    }
}
