/*
 * Shows a FilterGoodGroup as an outlined, non-typable field and, when editable, opens
 * GroupsActivity on tap so the user can pick a goods group or a special item. A press release on
 * the shared interaction source starts the picker with the current group id and search string. The
 * picker's result becomes a new FilterGoodGroup that is passed to onChanged. The field never
 * stores a selection itself, so the text changes only when the caller recomposes it with the new
 * value.
 */
package ru.pelsatro.dbwidgets

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.drarilix.common.ui.getFieldTextColor
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbobjects.GoodGroup
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.LocalCustomColorsPalette
import ru.drarilix.resources.R
import ru.pelsatro.dbwidgets.groups.GroupsActivity

@Composable
fun GoodGroupField(
    modifier: Modifier,
    contextDrariLix: DrariLixContext,
    readOnly: Boolean,
    value: FilterGoodGroup,
    specialItems: Array<String>,
    label: String = stringResource(R.string.goodGroups),
    onChanged: (FilterGoodGroup) -> Unit
) {

    // Only a RESULT_OK result is handled, so when the picker is cancelled onChanged is not called
    // and the caller's value stays as it was.
    val launcherGroups = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing intent or a missing extra both become an empty string, which sends the
            // result down the special-item branch.
            val groupId: String = result.data?.getStringExtra("GroupId") ?: ""
            if (groupId.isNotEmpty()) {
                // A non-empty id wins and the special item is set to null. The group is loaded
                // from Globals.CurrentDatabase, and the !! throws a NullPointerException if that
                // is null when the result arrives.
                onChanged(FilterGoodGroup(
                    GoodGroup.load(
                        Globals.CurrentDatabase!!,
                        Globals.CurrentDatabase!!.Database,
                        groupId), null))
            } else {
                // With no group id, the filter holds only the returned special item, which is null
                // if the picker set no such extra.
                onChanged(FilterGoodGroup(null, result.data?.getStringExtra("SpecialItem")))
            }
        }
    }

    val context = LocalContext.current
    // The same source goes to both BasicTextField and DecorationBox, so the press that draws the
    // focused outline is also the one the collector below sees.
    val source = remember { MutableInteractionSource() }
    val currentValue = rememberUpdatedState(value)
    val currentSpecialItems = rememberUpdatedState(specialItems)

    // In read-only mode no collector is started, so taps open nothing; the field is also disabled
    // below.
    if (!readOnly) {
        // Keyed on source, which is remembered, so the collector starts once per composition
        // entry; the intent is built from the latest value and specialItems, read through updated
        // state, since a new value or specialItems does not restart it.
        LaunchedEffect(source) {
            source.interactions.collect {
                if (it is PressInteraction.Release)  {
                    val intent = Intent()
                    intent.setClass(context, GroupsActivity::class.java)
                    intent.putExtra("SpecialItems", currentSpecialItems.value)
                    intent.putExtra("TableName", "GoodGroups")
                    // Empty strings are sent when the filter has no group or no search text, so
                    // these extras are always present in the intent.
                    intent.putExtra("GroupId", currentValue.value.goodGroup?.Id ?: "")
                    intent.putExtra("SearchString", currentValue.value.str ?: "")
                    launcherGroups.launch(intent)
                }
            }
        }
    }

    // The focused, unfocused, disabled and error states all use the same widget background, so the
    // container colour does not change with state.
    val colors = OutlinedTextFieldDefaults.colors(
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        focusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        unfocusedContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        disabledContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground,
        errorContainerColor = LocalCustomColorsPalette.current.colorWidgetBackground
    )


    // The text colour depends on readOnly; the second argument is always false here.
    val style = TextStyle.Default.copy(
        color = getFieldTextColor(readOnly, false))
    // readOnly = true and the empty onValueChange keep out keyboard edits, so the text changes
    // only through the picker result.
    BasicTextField(
        value = value.toString(),
        onValueChange = { },
        modifier = modifier.padding(top = 6.dp).height(48.dp),
        enabled = !readOnly,
        readOnly = true,
        textStyle = style,
        singleLine = true,
        interactionSource = source,
        decorationBox = @Composable { innerTextField ->
            // outlined decoration with label and, when editable, a trailing icon
            OutlinedTextFieldDefaults.DecorationBox(
                value = value.toString(),
                innerTextField = innerTextField,
                enabled = !readOnly,
                singleLine = true,
                visualTransformation = VisualTransformation.None,
                interactionSource = source,
                isError = false,
                label = {
                    val fontSize = if (LocalTextStyle.current.fontSize > MaterialTheme.typography.bodyMedium.fontSize)
                        MaterialTheme.typography.bodyMedium.fontSize
                    else
                        LocalTextStyle.current.fontSize
                    Text(
                        text = label,
                        fontSize = fontSize,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false
                    )
                },
                trailingIcon = if (!readOnly) {{ Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null) }} else null,
                colors = colors,
                contentPadding = TextFieldDefaults.contentPaddingWithoutLabel(
                    top = 0.dp,
                    bottom = 0.dp
                )
            )

        }
    )
}
