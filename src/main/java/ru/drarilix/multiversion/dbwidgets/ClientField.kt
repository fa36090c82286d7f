/*
 * Shows a Client as an outlined, non-typable text field that opens a client-picker activity when
 * tapped and reports the chosen client through onChanged. The activity class is found by
 * reflection from the current database's version. The text field and its decoration box share one
 * interaction source. A coroutine collects presses from that source, builds a "Select" intent
 * carrying the current client's Id, and launches it. The result callback reads "ClientId" back,
 * loads that Client and passes it on.
 */
package ru.drarilix.multiversion.dbwidgets

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.drarilix.common.ui.getFieldTextColor
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.LocalCustomColorsPalette
import ru.drarilix.resources.R

// Resolves the version-specific clients activity of the current database by class name.
private fun getClientsClass(): Class<*>? {
    // The version picks the package, so "5.4" looks up ru.pelsatro.dbwidgets.ClientsActivity.
    // CurrentDatabase must be set before this runs.
    val version = Globals.versionToPackage(Globals.CurrentDatabase!!.version)
    // A missing class is swallowed here, so the caller gets null instead of an exception.
    try {
        @Suppress("KotlinConstantConditions")
        return Class.forName("%s.dbwidgets.ClientsActivity".format(version))
    } catch (ignore: ClassNotFoundException) {
    }
    return null
}

/**
 * The displayed text is value.toString(). Because BasicTextField is readOnly and onValueChange
 * discards edits, the value can change only through the picker.
 */
@Composable
fun ClientField(
    modifier: Modifier,
    context: DrariLixContext,
    readOnly: Boolean,
    value: Client,
    label: String = stringResource(id = R.string.labelClient),
    onChanged: (Client) -> Unit
) {
    // The callback calls onChanged only on RESULT_OK with a non-null "ClientId" extra. A cancelled
    // picker or missing data leaves the value unchanged.
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { data ->
                    data.getStringExtra("ClientId")?.let {
                        onChanged(Client.load(context, it))
                    }
                }
            }
        }

    // Captured during composition because the LaunchedEffect coroutine below cannot read
    // CompositionLocals itself.
    val androidContext = LocalContext.current

    // Remembered so the text field, the decoration box and the effect key share one instance. A
    // fresh source on each recomposition would restart the collector and drop presses.
    val interactionSource = remember { MutableInteractionSource() }

    // When readOnly, no collector runs, so taps never open the picker; the field is also disabled
    // below.
    if (!readOnly)
        // Keyed on the remembered source, so the collector is not restarted on ordinary
        // recompositions.
        LaunchedEffect(interactionSource) {
            interactionSource.interactions.collect {
                // Reacting to Release rather than Press opens the picker once per completed tap,
                // and a cancelled press does not trigger it.
                if (it is PressInteraction.Release) {
                    val intent = Intent()
                    intent.setClass(androidContext, getClientsClass() as Class<*>)
                    // The "ClientId" extra key matches the one read back in the launcher's result
                    // callback.
                    intent.action = "Select"
                    intent.putExtra(
                        "ClientId",
                        if (Client == null) "" else value.Id
                    )

                    launcher.launch(intent)
                }
            }
        }

    // All four container states use the same widget background, so focus or disabling changes only
    // text and outline. Disabled text is drawn at 60% of onSurface.
    val colors: TextFieldColors = OutlinedTextFieldDefaults.colors(
        unfocusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        focusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        disabledContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        errorContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    )

    val fieldModifier = modifier
        .padding(top = 6.dp)
        .height(48.dp)
    // The text colour depends on readOnly through getFieldTextColor.
    val fieldStyle = TextStyle.Default.copy(color = getFieldTextColor(readOnly, false))
    // BasicTextField plus DecorationBox gives the outlined look with zero vertical content
    // padding. The label font is capped at bodyMedium: if the local style were 16sp and bodyMedium
    // 14sp, the label would use 14sp. The arrow icon appears only when the field is editable.
    BasicTextField(
        modifier = fieldModifier,
        value = value.toString(),
        onValueChange = {},
        enabled = !readOnly,
        readOnly = true,
        textStyle = fieldStyle,
        singleLine = true,
        interactionSource = interactionSource,
        decorationBox = @Composable { innerTextField ->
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
                        fontSize = if (LocalTextStyle.current.fontSize > MaterialTheme.typography.bodyMedium.fontSize) MaterialTheme.typography.bodyMedium.fontSize else LocalTextStyle.current.fontSize,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                },
                trailingIcon = if (readOnly) null else {{ Icon(Icons.Filled.ArrowForwardIos, "",modifier = Modifier.size(30.dp))}},
                colors = colors,
                contentPadding = TextFieldDefaults.contentPaddingWithoutLabel(top = 0.dp, bottom = 0.dp)
            )
        })
}
