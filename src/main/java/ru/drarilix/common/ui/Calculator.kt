/*
 * Implements a two-operand keypad calculator as a composable. A remembered state holds the entry
 * being typed, a pending operator and the first operand, and each button sends a key id through
 * onKeyPressed to the local functions that rewrite that state. Picking an operator moves the entry
 * into the first operand and clears the entry; a second operator or = folds the pair into one
 * number through completeOperation, and formatDouble trims a trailing .0 from the result. The last
 * button finishes any pending operation and hands the entry, parsed as a Double or null, to the
 * onDone callback.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.localCustomColorsPalette

private fun audioAlert() {
    // todo
}

@Composable
fun Calculator(v: String, onDone: (Double?) -> Unit) {
    // Remembered without a key, so v seeds the entry only on first composition and later values of
    // v are ignored. The operation ' ' means no operator is pending, and the cursor is kept at the
    // end of the text.
    val state = remember {
        mutableStateOf(
            State(
                TextFieldValue(v, TextRange(v.length, v.length)),
                ' ',
                ""
            )
        )
    }

    // Digits and the dot are appended as typed with no check, so an entry like 1.2.3 is kept; it
    // fails to parse and then counts as 0.0 in arithmetic or as null in onDone.
    fun appendTextToControl(text: String) {
        val str = state.value.text.text + text
        state.value = state.value.copy(
            text = TextFieldValue(str, TextRange(str.length, str.length))
        )
    }

    // Подтвердить операцию, результат в text
    fun completeOperation() {
        val op2 = state.value.text.text

        // Both operands fall back to 0.0 when empty or unparseable, so 5 + followed by = with an
        // empty entry gives 5.
        var opr1 = state.value.op1.toDoubleOrNull() ?: 0.0
        val opr2 = op2.toDoubleOrNull() ?: 0.0
        // Division by zero leaves the first operand as the result, so 8 / 0 shows 8. With no
        // operator pending, the else branch returns before touching state.
        when (state.value.operation) {
            '+' -> opr1 += opr2
            '-' -> opr1 -= opr2
            '×', '*' -> opr1 *= opr2
            '÷', '/' -> if (opr2 != 0.0) { opr1 /= opr2 }
            '%' -> opr1 /= opr2
            else -> return
        }

        // For example, op1 12, entry 3 and operator * give 36.0, shown as 36. The operator and
        // first operand are then cleared, so the result becomes the new entry for further input.
        val str = formatDouble(opr1)
        state.value = state.value.copy(
            text = TextFieldValue(str, TextRange(str.length, str.length)),
            operation = ' ',
            op1 = ""
        )
    }

    fun calcPercent() {
        val op2 = state.value.text.text

        val opr1 = state.value.op1.toDoubleOrNull() ?: 0.0
        val opr2 = op2.toDoubleOrNull() ?: 0.0

        // Treats the entry as a percentage of the first operand and replaces only the entry,
        // keeping the operator. For example, 200 + 10 % turns the entry into 20, and = then yields
        // 220.
        val str = formatDouble(opr1 * opr2 / 100)
        state.value = state.value.copy(
            text = TextFieldValue(str, TextRange(str.length, str.length))
        )
    }

    // Начать новую операцию
    fun startOperation(oper: Char) {
        // Chained operators settle the pending pair first. The copy below reads state.value after
        // that call, so the result rather than the old entry becomes the new first operand: 2 + 3
        // * stores op1 as 5.
        if (state.value.operation != ' ') {
            completeOperation() // завершить текущую
        }
        state.value = state.value.copy(
            text = TextFieldValue("", TextRange(0, 0)),
            operation = oper,
            op1 = state.value.text.text
        )
    }

    // Dispatches a key id coming from the buttons; ids outside the listed set are ignored.
    fun onKeyPressed(idKey: String) {
        audioAlert()

        when (idKey) {
            "+" -> startOperation('+')
            "-" -> startOperation('-')
            "*" -> startOperation('*')
            "/" -> startOperation('/')
            "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "0", "." -> {
                appendTextToControl(idKey)
            }

            "C" -> {
                // Clear resets the entry, the operator and the first operand together.
                state.value = state.value.copy(
                    text = TextFieldValue("", TextRange(0, 0)),
                    operation = ' ',
                    op1 = ""
                )
            }

            "Del" -> {
                // Removes only the last character of the current entry; an empty entry stays empty
                // and the first operand is untouched.
                val s = state.value.text.text.dropLast(1)
                state.value = state.value.copy(
                    text = TextFieldValue(s, TextRange(s.length, s.length))
                )
            }

            "=" -> if (state.value.operation != ' ') completeOperation()
            "%" -> if (state.value.operation != ' ') calcPercent()
        }
    }

    // Width is clamped between 310 and 400 dp. A top panel shows the first operand, the pending
    // operator character and the entry, and below it four rows of five buttons each send a key id
    // to onKeyPressed.
    Column(
        modifier = Modifier
            .widthIn(310.dp, 400.dp)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Панель

        val customColors = localCustomColorsPalette.current
        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = customColors.colorWidgetBackground,
            border = BorderStroke(
                width = OutlinedTextFieldDefaults.UnfocusedBorderThickness,
                color = MaterialTheme.colorScheme.outline
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 16.dp,
                        vertical = 8.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The first operand is shown right-aligned above the operator and the entry. All
                // three are read from state, so any change to it recomposes this panel.
                Text(
                    text = state.value.op1, modifier = Modifier
                        .fillMaxWidth(),
                    textAlign = TextAlign.Right
                )

                // todo: иконку
                Text(text = "${state.value.operation}")

                Text(
                    text = state.value.text.text, modifier = Modifier
                        .fillMaxWidth(),
                    textAlign = TextAlign.Right
                )
            }
        }

        // Калькулятор

        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each row puts an operator key first, three keys in between, and C, Del, % or the
            // finishing button last, spaced evenly across the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Действия
                Button(
                    onClick = { onKeyPressed("+") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text("+")
                }
                // Цифры
                OutlinedButton(onClick = { onKeyPressed("1") }) {
                    Text("1")
                }
                OutlinedButton(onClick = { onKeyPressed("2") }) {
                    Text("2")
                }
                OutlinedButton(onClick = { onKeyPressed("3") }) {
                    Text("3")
                }
                OutlinedButton(
                    onClick = { onKeyPressed("C") },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Text("C")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onKeyPressed("-") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text("-")
                }
                OutlinedButton(onClick = { onKeyPressed("4") }) {
                    Text("4")
                }
                OutlinedButton(onClick = { onKeyPressed("5") }) {
                    Text("5")
                }
                OutlinedButton(onClick = { onKeyPressed("6") }) {
                    Text("6")
                }
                OutlinedButton(
                    onClick = { onKeyPressed("Del") },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Del")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onKeyPressed("*") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text("*")
                }
                OutlinedButton(onClick = { onKeyPressed("7") }) {
                    Text("7")
                }
                OutlinedButton(onClick = { onKeyPressed("8") }) {
                    Text("8")
                }
                OutlinedButton(onClick = { onKeyPressed("9") }) {
                    Text("9")
                }
                Button(
                    onClick = { onKeyPressed("%") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text("%")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onKeyPressed("/") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text("/")
                }
                Button(
                    onClick = { onKeyPressed(".") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text(".")
                }
                OutlinedButton(onClick = { onKeyPressed("0") }) {
                    Text("0")
                }
                Button(
                    onClick = { onKeyPressed("=") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text("=")
                }
                // Готовность
                val onDoneClick = remember(onDone) {
                    {
                        // The lambda is cached per onDone, but it reads the remembered state
                        // object at click time, so it always sees the current values. A pending
                        // operation is completed through the same path as the = key, so 4 + 5
                        // followed by this button reports 9.0.
                        if (state.value.operation != ' ') {
                            onKeyPressed("=")
                        }
                        // Reports null when the entry is empty or not a valid number, for example
                        // right after C.
                        onDone(state.value.text.text.toDoubleOrNull())
                    }
                }
                // Labelled = like the key to its left, but this one ends by calling onDone with
                // the result.
                Button(onClick = onDoneClick, contentPadding = PaddingValues(0.dp)) {
                    Text("=")
                }
            }
        }
    }
}

/**
 * Drops a trailing .0 from Double.toString so whole results read as integers: 36.0 becomes 36 and
 * 3.5 stays 3.5. Values printed in exponent form, such as 1.0E10, do not end in .0 and are kept as
 * they are.
 */
private fun formatDouble(v: Double): String {
    val str = v.toString()
    return if (str.endsWith(".0")) {
        str.dropLast(2)
    } else {
        str
    }
}

/**
 * Renders the calculator inside the app theme with an initial entry of 0 and a callback that
 * ignores the result.
 */
@Preview(showBackground = true)
@Composable
fun PreviewCalculator() {
    DrariLixTheme {
        Calculator(v = "0", onDone = {})
    }
}
