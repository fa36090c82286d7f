/*
 * A Compose combobox: a read-only outlined text field shows the current value, and releasing a
 * press on it opens an AlertDialog that lists the options produced by adapter. Picking a row
 * closes the dialog and hands that row's first element to onChange. Nothing here stores the
 * selection, so the caller must pass the new choice back in through value. One remembered
 * interaction source is shared by the text field, its decoration and its container, so press
 * detection and the outline state react to the same events.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalTextStyle
import ru.drarilix.resources.LocalCustomColorsPalette

/**
 * In each adapter pair, first is the option: it is shown with toString, compared with value using
 * == to mark the selected row, and passed to onChange. A non-null second adds a subtitle line.
 */
@Composable
fun ComboboxField(
    modifier: Modifier,
    label: String,
    value: Any?,
    adapter: () -> Array<Pair<Any, String?>>,
    readOnly: Boolean = false,
    onChange: (Any) -> Unit
) {
    // Controls only whether the dialog is visible and which way the trailing arrow points; it is
    // remembered for each call site.
    var expanded by remember {
        mutableStateOf(false)
    }
    val interactionSource = remember { MutableInteractionSource() }
    // The field itself is read-only; a tap opens the selection dialog
    if (!readOnly) {
        // Keyed on a remembered source, so the collector starts once and runs while readOnly stays
        // false; switching to readOnly removes the effect and cancels it. Only Release opens the
        // dialog, so it appears after the finger lifts, and a cancelled press opens nothing.
        LaunchedEffect(interactionSource) {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Release -> {
                        expanded = true
                    }
                }
            }
        }
    }
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    // Height of a single text line, used to size the outlined container
    val labelHeight = remember {
        density.toDp(
            textMeasurer.measure(
                AnnotatedString("8"),
                textStyle
            ).size.height
        )
    }
    // Both DecorationBox and ContainerBox take these same colors. The container colour is the
    // palette widget background in every state, so the fill looks the same whether the field is
    // enabled, focused or disabled, while disabled text is dimmed to 60% alpha.
    val colors = OutlinedTextFieldDefaults.colors(
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        focusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        unfocusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        disabledContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        errorContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
    )

    // readOnly is always true, so the keyboard never edits the text and onValueChange does
    // nothing. enabled follows !readOnly, so a read-only combobox is drawn with the disabled
    // colors.
    BasicTextField(
        value = value.toString(),
        onValueChange = {},
        modifier = modifier.padding(top = 6.dp),
        enabled = !readOnly,
        readOnly = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = getFieldTextColor(readOnly, false)),
        singleLine = true,
        interactionSource = interactionSource,
        decorationBox = { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value.toString(),
                innerTextField = innerTextField,
                enabled = !readOnly,
                singleLine = true,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                isError = false,
                label = {
                    Text(
                        text = label,
                        fontSize = if (LocalTextStyle.current.fontSize > MaterialTheme.typography.bodyMedium.fontSize) MaterialTheme.typography.bodyMedium.fontSize
                        else LocalTextStyle.current.fontSize,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                trailingIcon = if (!readOnly) {
                    { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }
                } else null,
                colors = colors,
                contentPadding = PaddingValues(
                    start = 8.dp,
                    top = 16.dp,
                    end = 8.dp,
                    bottom = 8.dp,
                ),
                container = {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .requiredHeight(24.dp + labelHeight),
                        contentAlignment = Alignment.TopStart,
                        propagateMinConstraints = true
                    ) {
                        // The outline box is forced to 24dp plus the measured line height, for
                        // example 24 + 20 = 44dp, whatever the parent allows, because
                        // requiredHeight ignores incoming constraints.
                        OutlinedTextFieldDefaults.ContainerBox(
                            enabled = !readOnly,
                            isError = false,
                            interactionSource = interactionSource,
                            colors = colors,
                            shape = MaterialTheme.shapes.extraSmall
                        )
                    }
                }
            )
        }
    )

    // The dialog has no confirm button. Dismissing it with the back button or an outside tap only
    // resets expanded and never calls onChange.
    if (expanded) {
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {},
            title = { Text(text = label) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // adapter is called inside the dialog content, so the options are rebuilt each
                    // time this content composes rather than once per field.
                    val items = adapter()
                    items.forEachIndexed { index, data ->
                        if (data.second == null) {
                            // A row without a subtitle gets the single-line layout with 8dp
                            // vertical padding.
                            SingleLineListItem(
                                modifier = Modifier.clickable {
                                    expanded = false
                                    // expanded is cleared before onChange, so the dialog closes
                                    // even if the caller's handler changes state that recomposes
                                    // this field.
                                    onChange(data.first)
                                },
                                isSelectable = true,
                                isSelected = value == data.first,
                                paddings = PaddingValues(
                                    start = 0.dp,
                                    top = 8.dp,
                                    end = 0.dp,
                                    bottom = 8.dp,
                                ),
                                content = { Text(text = data.first.toString()) }
                            )
                        } else {
                            // second is non-null in this branch, which is what the !! in
                            // secondLine relies on. These rows use tighter 4dp vertical padding
                            // and 8dp between the two lines.
                            TwoLineListItem(
                                modifier = Modifier.clickable {
                                    expanded = false
                                    onChange(data.first)
                                },
                                isSelectable = true,
                                isSelected = value == data.first,
                                firstLine = { Text(text = data.first.toString()) },
                                secondLine = { Text(text = data.second!!) },
                                paddings = PaddingValues(
                                    start = 0.dp,
                                    top = 4.dp,
                                    end = 0.dp,
                                    bottom = 4.dp,
                                ),
                                spacing = 8.dp
                            )
                        }
                        // Dividers go only between rows. For three items, one is drawn after index
                        // 0 and one after index 1, and none after the last.
                        if (index < items.size - 1) {
                            Divider()
                        }
                    }
                }
            }
        )
    }
}
