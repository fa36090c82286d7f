/*
 * Shows a right-aligned decimal text field with the outlined Material look, a one-line label, an
 * optional error line and a container whose height comes from the measured height of the digit
 * "8". The caller owns the text through value and onChange, while the field keeps only the cursor
 * selection in its own state and builds a new TextFieldValue from both on each recomposition. When
 * a shared DecimalKeyboardState is passed, gaining focus writes lastValue into it and losing focus
 * clears it. The Done action reads that state to either restore lastValue once or forward Done to
 * the caller's keyboardActions. A preview shows the field next to NumberInfoField.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ru.drarilix.common.widgets.DecimalKeyboardState
import ru.drarilix.resources.LocalCustomColorsPalette

@Composable
fun NumberField(
    modifier: Modifier,
    label: String,
    value: String,
    lastValue: String? = null,
    readOnly: Boolean = false,
    error: String? = null,
    focusRequester: FocusRequester? = null,
    stateKeyboard: MutableState<DecimalKeyboardState>? = null,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onChange: (String) -> Unit,
) {
    // The selection is kept here because the text comes from the caller; without these two states
    // each recomposition would rebuild the TextFieldValue with a lost cursor position.
    val textSelectionStart = remember { mutableIntStateOf(0) }
    val textSelectionEnd = remember { mutableIntStateOf(0) }
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Keyed on isFocused, so it runs only when focus changes, not on each edit; gaining focus
    // selects the whole text, e.g. "123" gets range 0..3, so the first typed digit replaces it.
    LaunchedEffect(isFocused) {
        if (isFocused) {
            textSelectionStart.intValue = 0
            textSelectionEnd.intValue = value.length
        }
    }

    // The focus requester is attached only when one is supplied; otherwise the caller's modifier
    // is used unchanged.
    val modifierWithFocus = if (focusRequester != null) {
        modifier.focusRequester(focusRequester)
    } else modifier

    //определяем высоту символа "8" для расчёта высоты контейнера
    val measurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    val density = LocalDensity.current
    // remember has no keys, so the height is measured once and kept for the life of this
    // composition.
    val minHeightWidget8 = remember {
        density.toDp(
            measurer.measure(
                AnnotatedString("8"),
                textStyle,
            ).size.height
        )
    }

    // Combines the caller's current text with the stored selection; this value also feeds the
    // decoration box so the label and empty state follow the same text.
    val textFieldValue = TextFieldValue(
        value,
        TextRange(textSelectionStart.intValue, textSelectionEnd.intValue)
    )
    // The same colors object goes to both DecorationBox and ContainerBox so the text, outline and
    // background agree; every container state uses the palette's widget background.
    val colors = OutlinedTextFieldDefaults.colors(
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        focusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        unfocusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        disabledContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        errorContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
    )

    // Focus makes the keyboard state carry this field's lastValue, and blur resets it to null, so
    // the state holds lastValue only while this field is focused.
    val modifierWithKeyboard = modifierWithFocus
        .onFocusChanged {
            if (stateKeyboard != null) {
                if (it.isFocused) {
                    stateKeyboard.value = stateKeyboard.value.copy(lastValue = lastValue)
                } else {
                    stateKeyboard.value = stateKeyboard.value.copy(lastValue = null)
                }
            }
        }
        .padding(top = 6.dp)

    // Because enabled is !readOnly, a read-only field is also disabled and cannot take focus, so
    // neither the select-all effect nor the keyboard-state updates run for it.
    BasicTextField(
        value = textFieldValue,
        onValueChange = {
            textSelectionStart.intValue = it.selection.start
            textSelectionEnd.intValue = it.selection.end
            onChange(it.text)
        },
        modifier = modifierWithKeyboard,
        enabled = !readOnly,
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = getFieldTextColor(readOnly, error != null),
            textAlign = TextAlign.Right
        ),
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                if (lastValue != null) {
                    // With lastValue set but no stateKeyboard, Done does nothing; with both set,
                    // the first Done puts lastValue back through onChange and clears it in the
                    // state.
                    if (stateKeyboard != null) {
                        if (stateKeyboard.value.lastValue != null) {
                            onChange(lastValue)
                            stateKeyboard.value = stateKeyboard.value.copy(lastValue = null)
                        } else {
                            // This branch is reached once the stored lastValue has been used or
                            // cleared, so a second Done goes on to the caller's onDone.
                            keyboardActions.onDone?.invoke(this)
                        }
                    }
                } else keyboardActions.onDone?.invoke(this)
            }
        ),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = {
            OutlinedTextFieldDefaults.DecorationBox(
                value = textFieldValue.text,
                innerTextField = it,
                enabled = !readOnly,
                singleLine = true,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                isError = error != null,
                label = {
                    //Contract для label
                    //Правило такое - fontSize label из стиля LocalTextStyle.
                    //если fontSize из LocalTextStyle > fontSize стиля bodyMedium (который input text по умолчанию)
                    // то для label используем bodyMedium.fontSize
                    val labelStyleFontSize =
                        if (LocalTextStyle.current.fontSize > MaterialTheme.typography.bodyMedium.fontSize) {
                            // Example: with LocalTextStyle at 16sp and bodyMedium at 14sp, the
                            // label uses 14sp; at 12sp it keeps 12sp.
                            MaterialTheme.typography.bodyMedium.fontSize
                        } else {
                            LocalTextStyle.current.fontSize
                        }

                    Text(
                        text = label,
                        fontSize = labelStyleFontSize,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                supportingText = {
                    if (error != null) {
                        // The error line appears only when error is non-null; the same null check
                        // also turns on isError for the outline and the text color.
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                },
                colors = colors,
                contentPadding = PaddingValues(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 8.dp),
                container = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .requiredHeight(minHeightWidget8 + 24.dp), //24dp - это паддинги сверху и снизу
                        contentAlignment = Alignment.TopStart,
                        propagateMinConstraints = true,
                    ) {
                        // The outline sits in a Box of fixed height, the "8" height plus 24dp,
                        // which matches the content padding of 16dp on top plus 8dp on the bottom;
                        // if "8" measures 20dp, the container is 44dp whatever constraints arrive.
                        OutlinedTextFieldDefaults.ContainerBox(
                            enabled = !readOnly,
                            isError = error != null,
                            interactionSource = interactionSource,
                            colors = colors,
                            shape = MaterialTheme.shapes.extraSmall
                        )
                    }
                }
            )
        }
    )
}

/**
 * Renders the field in its error state next to the info variant, so both can be checked side by
 * side.
 */
@Preview
@Composable
fun PreviewNumberField() {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Passing error = "Error" shows the red outline, the error text color and the supporting
        // line.
        NumberField(modifier = Modifier, label = "Count", value = "123", error = "Error", onChange = {})
        NumberInfoField(modifier = Modifier, label = "Count", value = "123")
    }
}
