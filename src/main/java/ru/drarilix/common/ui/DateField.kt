/*
 * Shows a date in an outlined text field and lets the user pick a new one from a Material 3 date
 * picker dialog. Tapping the field sends a press through a shared interaction source to a
 * coroutine, which sets the expanded flag. That flag turns the dropdown arrow and shows the
 * dialog. Confirming passes the picked day to onChange as a Date and closes the dialog, while
 * dismissing only closes it. With readOnly set, the field is disabled, shows no arrow and has no
 * tap handler.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.drarilix.common.Formatter
import ru.drarilix.resources.LocalCustomColorsPalette
import java.util.Date
import java.util.TimeZone

/**
 * The caller owns the date, since the field keeps only the open flag. A new date appears only if
 * the caller passes it back as value after onChange.
 */
@Composable
fun DateField(
    modifier: Modifier,
    label: String,
    value: Date,
    readOnly: Boolean = false,
    onChange: (Date) -> Unit,
) {
    // True while the picker dialog is shown. The tap collector, the trailing arrow and the dialog
    // all read and write this one flag.
    var expanded by remember { mutableStateOf(false) }
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(
            alpha = 0.6f,
        ),
        focusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        unfocusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        disabledContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        errorContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
    )
    // Remembered so the text field, the decoration box and the LaunchedEffect key all share one
    // instance. A fresh instance on each recomposition would restart the collector.
    val interactionSource = remember { MutableInteractionSource() }
    if (!readOnly) {
        // Open the picker when the field is tapped
        LaunchedEffect(interactionSource) {
            interactionSource.interactions.collect {
                // Only a completed tap opens the picker. A press that is dragged away ends in a
                // Cancel interaction and leaves the flag alone.
                if (it is PressInteraction.Release) {
                    expanded = true
                }
            }
        }
    }
    // The field is always readOnly and drops edits, so its text comes only from
    // Formatter.formatDate. Enabled still follows readOnly, which sets the dimmed disabled
    // colours.
    BasicTextField(
        value = Formatter.formatDate(LocalContext.current, value),
        onValueChange = { },
        modifier = modifier
            .padding(top = 6.dp)
            .height(48.dp),
        enabled = !readOnly,
        readOnly = true,
        textStyle = TextStyle.Default.copy(
            color = getFieldTextColor(readOnly, false),
        ),
        singleLine = true,
        interactionSource = interactionSource,
        decorationBox = { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value.toString(),
                innerTextField = innerTextField,
                enabled = !readOnly,
                singleLine = true,
                interactionSource = interactionSource,
                visualTransformation = VisualTransformation.None,
                isError = false,
                colors = textFieldColors,
                contentPadding = TextFieldDefaults.contentPaddingWithoutLabel(
                    start = 8.dp,
                    top = 0.dp,
                    end = 8.dp,
                    bottom = 0.dp,
                )
                ,
                trailingIcon = if (!readOnly) {
                    {
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            expanded = expanded,
                        )
                    }
                } else null,
                label = {
                    val bodyMediumFontSize = MaterialTheme.typography.bodyMedium.fontSize
                    val labelFontSize = if (LocalTextStyle.current.fontSize > bodyMediumFontSize) {
                        // Caps the label at the bodyMedium size. If the surrounding style is 16sp
                        // and bodyMedium is 14sp, the label uses 14sp, while a 12sp style keeps
                        // 12sp.
                        bodyMediumFontSize
                    } else {
                        LocalTextStyle.current.fontSize
                    }
                    Text(
                        text = label,
                        fontSize = labelFontSize,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            )
        },
    )

    if (expanded) {
        // The picker state is created only while the dialog is shown, so each opening starts from
        // the current value rather than an earlier, unconfirmed selection.
        // The picker counts days from UTC midnight: the value's local day is handed to it as that
        // day at UTC midnight, and the day picked is taken back as local midnight.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = value.time + TimeZone.getDefault().getOffset(value.time))
        // In a UTC+3 zone, local midnight is 21:00 UTC of the day before, and adding the 3 hour
        // offset hands the picker 00:00 UTC of the right day. Dismissing calls nothing, and
        // confirming with no day selected closes the dialog without calling onChange.
        DatePickerDialog(onDismissRequest = {
            expanded = false
        }, confirmButton = {
            TextButton(onClick = {
                datePickerState.selectedDateMillis?.let { onChange(Date(it - TimeZone.getDefault().getOffset(it))) }
                expanded = false
            }) {
                // The OK label is the platform's string resource, so it follows the device
                // language.
                Text(text = stringResource(android.R.string.ok))
            }
        }) {
            DatePicker(state = datePickerState)
        }
    }
}
