/*
 * Shows a set of floats as one comma-joined line in a read-only outlined text field. Releasing a
 * press on the field opens a dialog where values are picked either as a contiguous span with a
 * range slider or one by one from a list. The `expanded` flag is shared: the field's trailing
 * arrow reads it, the interaction collector sets it, and only the dialog's dismiss callback clears
 * it. The dialog edits a private copy of the selection and passes it to `onChange` only on
 * confirm. The optional clear button calls `onChange` with an empty set directly, without the
 * dialog.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.DecimalFormat
import java.text.NumberFormat
import ru.drarilix.resources.LocalCustomColorsPalette
import ru.drarilix.resources.R

/**
 * `adapter` supplies the candidate values in display order, and the dialog takes its first and
 * last elements as the slider's minimum and maximum. `values` is only displayed here; the field
 * changes it only through `onChange`.
 */
@Composable
fun ComboboxRangeField(
    modifier: Modifier = Modifier,
    label: String,
    values: Set<Float>,
    adapter: () -> Collection<Float>,
    formatter: NumberFormat,
    readOnly: Boolean = false,
    isShowClearButton: Boolean = false,
    onChange: (Set<Float>) -> Unit,
) {
    // Set when a press on the field is released and cleared by the dialog's `onDismiss`; it also
    // drives the open/closed arrow of the trailing icon.
    val expanded = remember { mutableStateOf(false) }

    // The text field, its decoration box and its container share this one source, so press and
    // focus visuals and the open-on-release collector all see the same events.
    val source = remember { MutableInteractionSource() }

    // With `readOnly` no collector runs, so taps never open the dialog; the field is also disabled
    // below.
    if (!readOnly) {
        LaunchedEffect(source) {
            source.interactions.collect {
                // Reacting to `Release` rather than `Press` means a press that ends in `Cancel`
                // (for example during a scroll) does not open the dialog.
                if (it is PressInteraction.Release) {
                    expanded.value = true
                }
            }
        }
    }

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val style = LocalTextStyle.current

    // This is the height of one line of text in the current style, measured once. `remember` has
    // no keys, so a later style or density change is not re-measured. The container below is 24.dp
    // plus this height, for example 44.dp for a 20.dp line.
    val defaultHeight: Dp =
        remember {
            with(density) {
                textMeasurer.measure(AnnotatedString("8"), style).size.height.toDp()
            }
        }

    with(OutlinedTextFieldDefaults) {
        val textFieldColors = colors(
            unfocusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
            errorContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
            disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.60f),
            disabledContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
            focusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground
        )

        // Recomputed only when `values` changes, since `formatter` is not a key. The order follows
        // the set's iteration order; for example `{1f, 2f}` with "0.###" gives "1, 2".
        val selectedText = remember(values) {
            values.joinToString { formatter.format(it) }
        }

        Row(
            modifier = modifier
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            val textFieldModifier = Modifier
                .width(IntrinsicSize.Max)
                .weight(1f)

            // Always `readOnly = true` with an ignored `onValueChange`, so the text can never be
            // typed into; `enabled` only switches the disabled colors and interactions.
            BasicTextField(
                value = selectedText,
                onValueChange = { },
                modifier = textFieldModifier,
                enabled = !readOnly,
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium
                    .copy(
                        color = getFieldTextColor(readOnly, false)
                    ),
                singleLine = true,
                interactionSource = source,
                decorationBox = { innerTextField ->
                    DecorationBox(
                        value = selectedText,
                        innerTextField = innerTextField,
                        enabled = !readOnly,
                        singleLine = true,
                        visualTransformation = VisualTransformation.None,
                        interactionSource = source,
                        isError = false,
                        label = {
                            // Подпись не крупнее основного текста поля
                            Text(
                                text = label,
                                fontSize = if (LocalTextStyle.current.fontSize > MaterialTheme.typography.bodyMedium.fontSize)
                                    MaterialTheme.typography.bodyMedium.fontSize
                                else LocalTextStyle.current.fontSize,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        },
                        trailingIcon = if (!readOnly) {
                            { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) }
                        } else null,
                        colors = textFieldColors,
                        contentPadding = PaddingValues(
                            start = 8.dp,
                            end = 8.dp,
                            top = 16.dp,
                            bottom = 8.dp,
                        ),
                        container = {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .requiredHeight(24.dp + defaultHeight),
                                propagateMinConstraints = true
                            ) {
                                ContainerBox(
                                    enabled = !readOnly,
                                    isError = false,
                                    interactionSource = source,
                                    colors = textFieldColors,
                                    shape = MaterialTheme.shapes.extraSmall
                                )
                            }
                        }
                    )

                }
            )

            // Shown only by `isShowClearButton`; the click sends an empty set straight to
            // `onChange`.
            if (isShowClearButton) OutlinedButton(
                modifier = Modifier
                    .width(48.dp)
                    .height(IntrinsicSize.Max)
                    .absolutePadding(left = 4.dp),
                onClick = { onChange(emptySet()) },
                shape = MaterialTheme.shapes.extraSmall,
                contentPadding = PaddingValues(0.dp)
            ) {
                Icon(
                    modifier = Modifier.fillMaxSize(),
                    imageVector = Icons.Rounded.Close,
                    contentDescription = null
                )
            }
        }
    }

    // The dialog exists only while expanded, so its remembered pending state is dropped on close,
    // and the next opening starts again from the current `values`.
    if (expanded.value) {
        SelectDialog(label, values, adapter, formatter, onChange) { expanded.value = false }
    }

}

@Composable
private fun SelectDialog(
    label: String,
    values: Set<Float>,
    adapter: () -> Collection<Float>,
    formatter: NumberFormat,
    onChange: (Set<Float>) -> Unit,
    onDismiss: () -> Unit
) {

    // The pending selection is seeded from `values` once, when the dialog enters composition, so
    // changes to `values` while it is open do not reset it.
    val stateTemp = remember { mutableStateOf(values) }

    // Dismissing by tapping outside or pressing back only closes the dialog; the pending selection
    // is discarded without calling `onChange`.
    val dismiss = remember(onDismiss) { {
        onDismiss()
    } }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onChange(stateTemp.value)
                    onDismiss()
                },
                content = {
                    Text(stringResource(R.string.action_word_select))
                }
            )
        },
        title = { Text(label) },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // `adapter` is called on each recomposition of the dialog body. Its result feeds
                // both the slider bounds and the list items.
                val source = adapter()
                val minValue = source.firstOrNull()
                val maxValue = source.lastOrNull()

                // The slider appears only for a non-empty source whose last element is not below
                // its first; otherwise only the list is shown.
                if (minValue != null && maxValue != null && maxValue >= minValue) {

                    // `from` and `to` are the first and last selected candidates in source order;
                    // with nothing selected they fall back to the full bounds. For source
                    // [0,1,2,3] and selection {1,2}, from = 1 and to = 2; for selection {0,3},
                    // from = 0 and to = 3.
                    val from = source.firstOrNull { it in stateTemp.value } ?: source.first()
                    val to = source.reversed().firstOrNull { it in stateTemp.value } ?: source.last()

                    // Внутри диапазона from..to есть невыбранные значения
                    val hasGap = source.any { it > from && it < to && it !in stateTemp.value }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {

                        // With a gap the selection is not one span, so the end labels are left
                        // blank. For {0,3} over [0,1,2,3], the unselected 1 and 2 make `hasGap`
                        // true.
                        Text(if (!hasGap) formatter.format(from) else "")
                        Text(if (!hasGap) formatter.format(to) else "")

                    }

                    // При разрывах в выборе слайдер показывает весь диапазон
                    val rangeValues = remember(stateTemp.value) {
                        if (hasGap) mutableStateOf(minValue..maxValue)
                        else mutableStateOf(from..to)
                    }

                    RangeSlider(
                        value = rangeValues.value,
                        onValueChange = { rangeNew ->
                            rangeValues.value = rangeNew
                            stateTemp.value = source
                                .filter { c -> c >= rangeNew.start && c <= rangeNew.endInclusive }
                                .toMutableSet()
                        },
                        modifier = Modifier,
                        valueRange = minValue..maxValue,
                    )
                }

                // `weight(1f)` lets the list take the remaining dialog height and scroll within
                // it, instead of pushing the slider out of view.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start

                ) {

                    val count = source.size

                    source.forEachIndexed { index, value ->

                        val onItemSelect = remember(value) {
                            {
                                val items = stateTemp.value.toMutableSet()
                                if (items.contains(value)) items.remove(value)
                                else items.add(value)
                                stateTemp.value = items
                            }
                        }

                        SingleLineListItem(
                            content = { Text(formatter.format(value)) },
                            modifier = Modifier.clickable(onClick = onItemSelect),
                            isSelectable = true,
                            isSelected = value in stateTemp.value,
                            paddings = PaddingValues(
                                start = 0.dp,
                                top = 8.dp,
                                end = 0.dp,
                                bottom = 8.dp,
                            ),
                        )
                        // A divider is drawn only between items, never after the last one; `count`
                        // is used for this check.
                        if (index < count - 1)
                            HorizontalDivider()
                    }
                }
            }
        },
    )
}

/**
 * Previews the dialog alone, with candidates 0 to 3, 1 and 2 preselected, and no-op callbacks.
 */
@Preview
@Composable
private fun Preview() {
    SelectDialog(
        label = "Label",
        values = setOf(1f, 2f),
        adapter = remember { { setOf(0f, 1f, 2f, 3f) } },
        formatter = DecimalFormat("0.###"),
        onChange = remember { {} },
        onDismiss = remember { {} }
    )
}
