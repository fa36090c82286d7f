/*
 * Shows a value as a read-only, right-aligned filled text field with a one-line label. A disabled
 * BasicTextField renders the value, and the Material decoration box draws the label and container
 * around it. The container height comes from a measured glyph height. One interaction source feeds
 * both the decoration and the container so they show the same state.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalTextStyle

@Composable
fun NumberInfoField(
    modifier: Modifier = Modifier,
    label: String,
    value: String
) {
    // Shared by DecorationBox and ContainerBox; because the field is disabled it gets no focus or
    // press events, so both keep their idle look.
    val interactionSource = remember { MutableInteractionSource() }
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val textStyle: TextStyle = LocalTextStyle.current
    // Height of a single digit line in the current text style
    val textHeight: Dp = remember {
        // The remember block has no keys, so this measurement runs once per instance and is not
        // redone if the ambient style or density changes later.
        val height = with(density) {
            textMeasurer.measure(AnnotatedString("8"), textStyle).size.height.toDp()
        }
        height
    }
    // Input is turned off with enabled = false and readOnly = true, while the decoration passes
    // enabled = true so the label and container get normal rather than dimmed colours.
    BasicTextField(
        modifier = modifier
            .padding(top = 3.dp),
        value = value,
        onValueChange = {},
        enabled = false,
        readOnly = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Right
        ),
        decorationBox = { innerTextField ->
            TextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = true,
                singleLine = true,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                isError = false,
                label = {
                    val fontSize = if (LocalTextStyle.current.fontSize > MaterialTheme.typography.bodyMedium.fontSize) {
                        // The label font is capped at bodyMedium's size: with a 16sp ambient size
                        // and 14sp bodyMedium the label uses 14sp, while a 12sp ambient size stays
                        // 12sp.
                        MaterialTheme.typography.bodyMedium.fontSize
                    } else {
                        LocalTextStyle.current.fontSize
                    }
                    Text(
                        text = label,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false,
                        fontSize = fontSize
                    )
                },
                contentPadding = TextFieldDefaults.contentPaddingWithoutLabel(
                    start = 8.dp,
                    top = 0.dp,
                    end = 8.dp,
                    bottom = 0.dp
                ),
                container = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .requiredHeight(textHeight + 24.dp),
                        contentAlignment = Alignment.TopStart,
                        propagateMinConstraints = true
                    ) {
                        // The enclosing Box is fixed at the measured digit height plus 24dp, so a
                        // 19dp digit gives 43dp, and requiredHeight holds that even under other
                        // parent constraints; propagateMinConstraints makes this container fill
                        // that box.
                        TextFieldDefaults.ContainerBox(
                            enabled = true,
                            isError = false,
                            interactionSource = interactionSource,
                            colors = TextFieldDefaults.colors(),
                            shape = MaterialTheme.shapes.extraSmall
                        )
                    }
                }
            )
        }
    )
}
