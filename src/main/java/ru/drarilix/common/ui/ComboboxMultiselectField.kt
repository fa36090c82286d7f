/*
 * Shows a read-only outlined field that lists the selected values and, on tap, opens a dialog of
 * checkable items where the user builds a new selection. The field keeps no selection of its own.
 * It displays the values set passed in, joined with commas using each item's toString, and reports
 * changes only through onChange, so the caller must pass the new set back for the display to
 * update. A press release on the field's shared interaction source sets the expanded flag, which
 * composes SelectDialog. The dialog edits a private draft and hands it to onChange only on
 * confirm, and an optional clear button reports an empty set.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ru.drarilix.resources.LocalCustomColorsPalette

/**
 * Entries from adapter are matched to values by equals on each pair's first element, so both must
 * use the same types: a Double 3.0 does not match an Int 3. When the second element is non-null,
 * the dialog shows it as a description line.
 */
@Composable
public fun ComboboxMultiselectField(
    modifier: Modifier = Modifier,
    label: String,
    values: Set<Any>,
    adapter: () -> Collection<Pair<Any, String?>>,
    readOnly: Boolean = false,
    isShowClearButton: Boolean = false,
    onChange: (Set<Any>) -> Unit,
) {
    // Controls whether the dialog is shown. A press release sets it to true and the dialog's
    // onClosed sets it back to false.
    val expanded = remember { mutableStateOf(false) }

    val interactionSource = remember { MutableInteractionSource() }
    if (!readOnly) {
        // Keyed on the remembered source, so collection starts once and runs until readOnly
        // becomes true or the field leaves composition, either of which cancels it. Only Release
        // opens the dialog, so a press that ends as a Cancel does not.
        LaunchedEffect(interactionSource) {
            interactionSource.interactions.collect { interaction ->
                if (interaction is PressInteraction.Release) {
                    expanded.value = true
                }
            }
        }
    }

    // Height of a single line of text in the current style, used to size the container
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    // Remembered with no keys, so the height is measured once with the density and style of the
    // first composition. Later changes to font scale or text style do not remeasure it.
    val eightHeight = remember {
        with(density) {
            val measuredText = textMeasurer.measure(
                text = AnnotatedString("8"),
                style = textStyle,
            )
            measuredText.size.height.toDp()
        }
    }
    val containerColor = LocalCustomColorsPalette.current.colorWidgetBackground
    // Every state uses the same container color, so the background stays put on focus, disable or
    // error. Only disabled text changes, dimmed to 60% alpha.
    val colors = OutlinedTextFieldDefaults.colors(
        unfocusedContainerColor = containerColor,
        focusedContainerColor = containerColor,
        disabledContainerColor = containerColor,
        errorContainerColor = containerColor,
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.60f),
    )

    Row(
        modifier = modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Recomputed only when values changes by equals. For the set 1.0, 2.2, 3.5678 it gives
        // "1.0, 2.2, 3.5678". Adapter descriptions are not used here.
        val selectedValues = remember(values) {
            values.joinToString(separator = ", ")
        }
        // readOnly is fixed to true so the text can never be typed into, while enabled follows the
        // component's readOnly. Sharing interactionSource with the decoration is what lets the
        // press collector above see taps.
        BasicTextField(
            value = selectedValues,
            onValueChange = {},
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .weight(1f),
            enabled = !readOnly,
            readOnly = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = getFieldTextColor(readOnly, false)),
            singleLine = true,
            interactionSource = interactionSource,
            decorationBox = { innerTextField ->
                OutlinedTextFieldDefaults.DecorationBox(
                    value = selectedValues,
                    innerTextField = innerTextField,
                    enabled = !readOnly,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = false,
                    label = {
                        val localTextStyleFontSize = LocalTextStyle.current.fontSize
                        val expectedFontSize = MaterialTheme.typography.bodyMedium.fontSize
                        val fontSize = if (localTextStyleFontSize > expectedFontSize) {
                            // Caps the label size at bodyMedium. With a local size of 16sp and
                            // bodyMedium at 14sp, the label uses 14sp, while a 12sp local size
                            // stays 12sp.
                            MaterialTheme.typography.bodyMedium.fontSize
                        } else {
                            LocalTextStyle.current.fontSize
                        }
                        Text(
                            text = label,
                            fontSize = fontSize,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    },
                    trailingIcon = if (!readOnly) {
                        { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) }
                    } else null,
                    colors = colors,
                    contentPadding = PaddingValues(
                        start = 8.dp,
                        top = 16.dp,
                        end = 8.dp,
                        bottom = 8.dp
                    ),
                    container = {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .requiredHeight(height = 24.dp + eightHeight),
                            contentAlignment = Alignment.TopStart,
                            propagateMinConstraints = true
                        ) {
                            // The surrounding Box fixes the outline height at 24dp plus one
                            // measured text line. The 24dp matches the 16dp top plus 8dp bottom
                            // content padding, so the outline does not grow with the label or
                            // trailing icon.
                            OutlinedTextFieldDefaults.ContainerBox(
                                enabled = !readOnly,
                                isError = false,
                                interactionSource = interactionSource,
                                colors = colors,
                                shape = MaterialTheme.shapes.extraSmall,
                            )
                        }
                    }
                )
            },
        )
        // The clear button only reports an empty set. The field text empties once the caller
        // passes that set back as values.
        if (isShowClearButton) {
            OutlinedButton(
                onClick = {
                    onChange(emptySet())
                },
                modifier = Modifier
                    .width(48.dp)
                    .height(IntrinsicSize.Max)
                    .absolutePadding(left = 4.dp),
                shape = MaterialTheme.shapes.extraSmall,
                contentPadding = PaddingValues(0.dp),
            ) {
            }
        }
    }

    // The dialog leaves composition when closed, so its draft selection is rebuilt from the
    // current values each time it opens.
    if (expanded.value) {
        SelectDialog(
            label = label,
            values = values,
            adapter = adapter,
            onChange = onChange,
            onClosed = { expanded.value = false }
        )
    }
}

/**
 * Confirming calls onChange with the draft and then onClosed. A dismiss request, such as a tap
 * outside or back, calls only onClosed, so the draft is dropped.
 */
@Composable
private fun SelectDialog(
    label: String,
    values: Set<Any>,
    adapter: () -> Collection<Pair<Any, String?>>,
    onChange: (Set<Any>) -> Unit,
    onClosed: () -> Unit
) {
    // Initialised from values once per dialog instance. Changes to values while the dialog is open
    // do not reset the draft.
    val selectedValues = remember { mutableStateOf(values) }
    AlertDialog(
        onDismissRequest = onClosed,
        confirmButton = {
            TextButton(onClick = {
                onChange(selectedValues.value)
                onClosed()
            }) {
            }
        },
        title = {
            Text(text = label)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // adapter is called again on every recomposition of this column, including after
                // each toggle.
                val adapterValues = adapter()
                val adapterValuesWithIndex = adapterValues.withIndex()
                // Each click copies the draft into a new mutable set and assigns it back, so the
                // state receives a new object and recomposes. Toggling 2.2 in {1.0, 2.2} gives
                // {1.0}, and toggling 4.0 gives {1.0, 2.2, 4.0}.
                adapterValuesWithIndex.forEach { (index, value) ->
                    val selectAction: () -> Unit = {
                        val newValues = selectedValues.value.toMutableSet()
                        if (newValues.contains(value.first)) {
                            newValues.remove(value.first)
                        } else {
                            newValues.add(value.first)
                        }
                        selectedValues.value = newValues
                    }
                    // A null second element selects the one-line item with 8dp vertical padding.
                    // Otherwise the two-line item, with 4dp padding, shows the description under
                    // the value.
                    if (value.second == null) {
                        SingleLineListItem(
                            modifier = Modifier.clickable(onClick = selectAction),
                            isCheckable = true,
                            isSelected = selectedValues.value.contains(value.first),
                            paddings = PaddingValues(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
                            content = { Text(text = value.first.toString()) },
                        )
                    } else {
                        // value.second!! is reached only in this branch, after second was checked
                        // to be non-null.
                        TwoLineListItem(
                            modifier = Modifier.clickable(
                                onClick = selectAction
                            ),
                            isCheckable = true,
                            secondLine = {
                                Text(text = value.second!!)
                            },
                            firstLine = {
                                Text(text = value.first.toString())
                            },
                            isSelected = selectedValues.value.contains(value.first),
                            paddings = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
                            spacing = 8.dp,
                        )
                    }
                    // Dividers go only between items. With five entries, indices 0 to 3 get one
                    // and index 4 does not. count() walks the indexed view again for every item.
                    if (index < adapterValuesWithIndex.count() - 1) {
                        HorizontalDivider()
                    }
                }
            }
        },
    )
}

@Composable
@Preview(showBackground = true)
private fun Preview() {
    // The field shows "1.0, 2.2, 3.5678". In the dialog those three entries are checked and 3.0
    // and 4.0 are not, all as single-line items because no description is given.
    val values = setOf(1.0, 2.2, 3.5678)
    ComboboxMultiselectField(
        label = "Label",
        values = values,
        adapter = { listOf(1.0 to null, 2.2 to null, 3.0 to null, 3.5678 to null, 4.0 to null) },
        isShowClearButton = true,
        onChange = {},
    )
}
