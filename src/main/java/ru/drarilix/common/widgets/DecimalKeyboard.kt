/*
 * Draws an on-screen numeric keypad in Compose that types into an Android View by sending it
 * synthetic KeyEvents rather than editing text directly. All buttons share one
 * MutableState<DecimalKeyboardState>: the keypad appears only when its visible flag is set and it
 * holds both a view and an input connection, and the keys that type something clear lastValue
 * afterwards. The Enter key evaluates the current text when it is an expression and retypes the
 * rounded result through select-all plus keystrokes, replays lastValue when one is stored, and
 * otherwise sends the IME Done action. Whether the operator row is shown is read from
 * SharedPreferences when the state is created and written back on each toggle.
 */
package ru.drarilix.common.widgets

import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.automirrored.outlined.KeyboardReturn
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.calculateExpression
import ru.drarilix.common.isExpression
import ru.drarilix.common.ui.NumberField
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

/**
 * One digit key: it is weighted 1 inside its Row, so the five keys in a row share the width
 * equally, and each click goes through dispatchDigitKey.
 */
@Composable
fun RowScope.DecimalButton(digit: Int,
                           view: View,
                           state: MutableState<DecimalKeyboardState>) {
    OutlinedButton(onClick = {
        dispatchDigitKey(digit, view, state)
    }, modifier = Modifier
        .padding(1.dp)
        .weight(1f),
        shape = ShapeDefaults.Small) {
        Text(digit.toString())
    }
}

/**
 * Types one digit into the view as a key press followed by a key release, then clears lastValue.
 * Besides the digit buttons, sendString uses it for each digit of a value it retypes.
 */
fun dispatchDigitKey(digit: Int,
                     view: View,
                     state: MutableState<DecimalKeyboardState>) {

    // A digit outside 0..9 returns here, before any event is sent, so lastValue is kept as well.
    // For example, 12 sends nothing.
    when (digit) {
        0 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0))
        1 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
        2 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2))
        3 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3))
        4 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4))
        5 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        6 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6))
        7 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7))
        8 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8))
        9 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9))
        else -> return
    }

    // The release event must carry the same keycode as the press. Its else branch can't be
    // reached, because the first when has already returned.
    when (digit) {
        0 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0))
        1 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1))
        2 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2))
        3 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3))
        4 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4))
        5 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5))
        6 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6))
        7 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7))
        8 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8))
        9 -> view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9))
        else -> {}
    }

    // Writing state only when lastValue is set avoids a needless state change, and so a needless
    // recomposition, on every keystroke.
    if (state.value.lastValue != null) {
        state.value = state.value.copy(lastValue = null)
    }
}

/**
 * Maps an operator label to a keycode and sends it as a press and release. Labels other than the
 * five listed return without sending anything and without touching lastValue.
 */
@Suppress("DEPRECATION")
fun dispatchCalcKey(action: String,
                    view: View,
                    state: MutableState<DecimalKeyboardState>) {

    var code = 0
    var meta = 0

    when (action) {
        "+" -> code = KeyEvent.KEYCODE_PLUS
        "-" -> code = KeyEvent.KEYCODE_MINUS
        "÷" -> code = KeyEvent.KEYCODE_NUMPAD_DIVIDE
        "×" -> code = KeyEvent.KEYCODE_NUMPAD_MULTIPLY
        "%" -> {
            // Shift+5 produces the percent sign
            code = KeyEvent.KEYCODE_5
            meta = KeyEvent.META_SHIFT_ON
        }
        else -> return
    }

    // The longer KeyEvent constructor is needed because it is the one that takes a meta state,
    // which the percent key's Shift depends on. Both events share one timestamp.
    val time = SystemClock.uptimeMillis()
    view.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 1, meta))
    view.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_UP, code, 1, meta))

    if (state.value.lastValue != null) {
        state.value = state.value.copy(lastValue = null)
    }
}

/**
 * Operator key drawn in the tertiary colours. dispatchCalcKey already clears lastValue, so the
 * check after it only matters if that call returned early.
 */
@Composable
fun RowScope.CalcButton(action: String,
                        view: View,
                        state: MutableState<DecimalKeyboardState>) = Button(onClick = {
    dispatchCalcKey(action, view, state)

    if (state.value.lastValue != null) {
        state.value = state.value.copy(lastValue = null)
    }
}, modifier = Modifier
    .padding(1.dp)
    .weight(1f),
    shape = ShapeDefaults.Small,
    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer, contentColor = MaterialTheme.colorScheme.onTertiaryContainer)) {
    Text(action)
}

/**
 * Sends a Backspace press and release to the view, which deletes as that view handles the key,
 * then drops lastValue.
 */
@Composable
fun RowScope.ButtonDel(view: View,
                       state: MutableState<DecimalKeyboardState>) = Button(onClick = {
    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))

    if (state.value.lastValue != null) {
        state.value = state.value.copy(lastValue = null)
    }
}, modifier = Modifier
    .padding(1.dp)
    .weight(1f),
    shape = ShapeDefaults.Small,
    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer)) {
    Icon(Icons.AutoMirrored.Outlined.Backspace, "")
}

/**
 * Toggles the operator row and saves the new flag under the same preferences file and key that
 * rememberDecimalKeyboardState reads. The saved value is read back from state after the
 * assignment, so it is the flipped value.
 */
@Composable
fun RowScope.ButtonShowCalc(state: MutableState<DecimalKeyboardState>) {
    val context = LocalContext.current

    Button(onClick = {
        state.value = state.value.copy(isCalcVisible = !state.value.isCalcVisible)

        val preferences = context.getSharedPreferences("DecimalKeyboard", 0)
        val editor = preferences.edit()
        editor.putBoolean("IsCalcVisible", state.value.isCalcVisible)
        editor.apply()
    }, modifier = Modifier
        .padding(1.dp)
        .weight(1f),
        shape = ShapeDefaults.Small,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer, contentColor = MaterialTheme.colorScheme.onTertiaryContainer)) {
        Icon(Icons.Outlined.Calculate, "")
    }
}

/**
 * Always types a period key, whatever the locale's decimal separator. This matches roundToString,
 * which always writes '.'.
 */
@Composable
fun RowScope.ButtonDot(view: View,
                       state: MutableState<DecimalKeyboardState>) = OutlinedButton(onClick = {
    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD))
    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PERIOD))

    if (state.value.lastValue != null) {
        state.value = state.value.copy(lastValue = null)
    }
}, modifier = Modifier
    .padding(1.dp)
    .weight(1f),
    shape = ShapeDefaults.Small) {
    Text(".")
}

/**
 * The onClick and the label pick their branch in the same order: expression text first, then
 * lastValue, then plain Done. Because of this, the label shows what a click will do; for example,
 * text "2+3" shows "5", and a click types 5.
 */
@Composable
fun RowScope.ButtonEnter(view: View,
                         inputConnection: InputConnection,
                         state: MutableState<DecimalKeyboardState>) {
    // sendString suspends, so it runs in this scope, which is cancelled when the button leaves the
    // composition.
    val coroutineScope = rememberCoroutineScope()

    Button(onClick = {
        val input = state.value.text
        if (input != null && isExpression(input)) {
            // When evaluation fails, output is an empty string, so sendString sends only the
            // select-all.
            val result = calculateExpression(input)
            val output = if (result.isSuccess) {
                result.getOrNull()?.let { roundToString(it) } ?: ""
            } else {
                ""
            }

            coroutineScope.launch {
                sendString(state, view, output)
            }
        } else if (state.value.lastValue != null) {
            coroutineScope.launch {
                // lastValue is read here, when the coroutine starts, not when the button was
                // clicked.
                sendString(state, view, state.value.lastValue!!)
            }
        } else {
            inputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE)
        }
    }, modifier = Modifier
        .padding(1.dp)
        .weight(2f),
        shape = ShapeDefaults.Small,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)) {
        // The label re-evaluates the expression on every recomposition. A failed evaluation shows
        // the error string instead of a number.
        val input = state.value.text
        if (input != null && isExpression(input)) {
            val result = calculateExpression(input)
            val output = if (result.isSuccess) {
                result.getOrNull()?.let { roundToString(it) } ?: ""
            } else {
                null
            }

            Text(output ?: stringResource(R.string.error), maxLines = 1)
        } else if (state.value.lastValue != null) {
            Text(state.value.lastValue!!, maxLines = 1)
        } else {
            Icon(Icons.AutoMirrored.Outlined.KeyboardReturn, "")
        }
    }
}

/**
 * Replaces the view's whole text with input: Ctrl+A first, then one key per character. For
 * example, "-1.5" becomes Minus, 1, Period, 5. It must be called from a coroutine because of the
 * delay.
 */
private suspend fun sendString(state: MutableState<DecimalKeyboardState>,
                               view: View,
                               input: String) {
    // Ctrl+A selects the current text so the typed value replaces it
    val time = SystemClock.uptimeMillis()
    view.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1, KeyEvent.META_CTRL_ON))
    view.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 1, KeyEvent.META_CTRL_ON))

    // The 100 ms pause comes between the select-all and the first typed key, so typing starts only
    // after the selection has been sent.
    delay(100)

    // Only '-', '.' and the digits 0-9 are sent; any other character in the input is dropped
    // without a keystroke. Each digit goes through dispatchDigitKey, so lastValue is cleared as a
    // side effect.
    for (char in input) {
        if (char == '.') {
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD))
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PERIOD))
        } else if (char == '-') {
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS))
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MINUS))
        } else {
            val digit = char.digitToIntOrNull()
            if (digit != null) {
                dispatchDigitKey(digit, view, state)
            }
        }
    }
}

/**
 * Shows nothing if the state is not visible or lacks a view or input connection. The rows go 1 to
 * 5, 6 to 9 then 0, the optional operators, and finally Delete, the operator toggle, Dot and a
 * double-width Enter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DecimalKeyboard(state: MutableState<DecimalKeyboardState>) {

    if (state.value.isVisible) {
        val view = state.value.view ?: return
        val connection = state.value.inputConnection ?: return

        // Turning off the minimum touch-target enforcement lets these Material buttons be smaller
        // than the usual 48 dp interactive size, which keeps the keypad compact.
        CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
            Surface(tonalElevation = 3.dp) {
                Column(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(top = 4.dp)
                        .fillMaxWidth()
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        DecimalButton(1, view, state)
                        DecimalButton(2, view, state)
                        DecimalButton(3, view, state)
                        DecimalButton(4, view, state)
                        DecimalButton(5, view, state)
                    }

                    Row(verticalAlignment = Alignment.Top) {
                        DecimalButton(6, view, state)
                        DecimalButton(7, view, state)
                        DecimalButton(8, view, state)
                        DecimalButton(9, view, state)
                        DecimalButton(0, view, state)
                    }

                    if (state.value.isCalcVisible) {
                        Row(verticalAlignment = Alignment.Top) {
                            CalcButton("+", view, state)
                            CalcButton("-", view, state)
                            CalcButton("×", view, state)
                            CalcButton("÷", view, state)
                            CalcButton("%", view, state)
                        }
                    }

                    Row(verticalAlignment = Alignment.Top) {
                        ButtonDel(view, state)
                        ButtonShowCalc(state)
                        ButtonDot(view, state)
                        ButtonEnter(view, connection, state)
                    }
                }
            }
        }
    }
}

/**
 * Builds the shared state once per composition position: remember has no keys, so the preference
 * is read and the ExpressionEvaluator is created only on first composition. The state starts not
 * visible, with the saved operator-row flag, which defaults to false.
 */
@Composable
fun rememberDecimalKeyboardState(): MutableState<DecimalKeyboardState> {
    val context = LocalContext.current

    return remember {
        // Mode 0 is MODE_PRIVATE. The file and key names must stay in step with ButtonShowCalc.
        val preferences = context.getSharedPreferences("DecimalKeyboard", 0)
        val isCalcVisible = preferences.getBoolean("IsCalcVisible", false)
        val calculator = ExpressionEvaluator(context)
        calculator.createTable("Calc", "id INTEGER")
        mutableStateOf(DecimalKeyboardState(false, null, null, null, null, isCalcVisible, calculator))
    }
}

/**
 * Sample wiring: one field with the keyboard modifier, fed the current text, and the keypad under
 * it, both sharing one state. Done only writes to the log.
 */
@Composable
fun PreviewKeyboard() {
    val state = rememberDecimalKeyboardState()
    val text = remember { mutableStateOf("") }

    DrariLixTheme {
        Column {
            NumberField(modifier = Modifier.decimalKeyboard(state, text.value),
                label = "Test",
                value = text.value,
                onChange = { text.value = it },
                keyboardActions = KeyboardActions(onDone = { Log.d("", "Finish") }))

            DecimalKeyboard(state)
        }
    }
}

/**
 * Attaches the keyboard's modifier element to this modifier chain, passing it the shared state and
 * the field's current text.
 */
fun Modifier.decimalKeyboard(state: MutableState<DecimalKeyboardState>,
                             text: String) = this then (DecimalKeyboardInputModifierElement(state, text))

/**
 * Formats a number with at most three decimals, no trailing zeros, no grouping and always '.' as
 * separator, whatever the locale. For example, 3.0 gives "3", 2.5 gives "2.5", 1.23456 gives
 * "1.235" and 1234567.0 gives "1234567".
 */
fun roundToString(v: Double): String {
    val otherSymbols = DecimalFormatSymbols()
    otherSymbols.decimalSeparator = '.'
    val df = DecimalFormat("0.###", otherSymbols)
    df.isGroupingUsed = false

    return df.format(v)
}
