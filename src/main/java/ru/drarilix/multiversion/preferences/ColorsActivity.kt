/*
 * Builds a Compose screen with two choices, interface language and colour theme, both kept in the
 * "Global" shared preferences. onCreate reads value/name string arrays and the stored values, then
 * wraps them in a State held in a MutableState that Content reads. Each PreferenceRow shows the
 * current name and opens a SingleChoiceDialog. A pick flows back through onChanged, which replaces
 * the State, commits the stored value and, for language, re-applies the locale to the activity.
 * Because darkTheme is derived from the State, a theme pick repaints the screen on the next
 * recomposition.
 */
package ru.drarilix.multiversion.preferences

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.drarilix.common.CommonAppPreferences
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R
import java.util.Locale

/** Appearance settings: the interface language and the colour theme, stored in the "Global" preferences. */
class ColorsActivity : DrariLixMaterialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // zip pairs each stored value with the display name at the same position. If the arrays
        // differ in length, the extra entries of the longer one are dropped.
        val languages = resources.getStringArray(R.array.language_values)
            .zip(resources.getStringArray(R.array.language_names)).toTypedArray()
        val themes = resources.getStringArray(R.array.theme_values)
            .zip(resources.getStringArray(R.array.theme_names)).toTypedArray()
        val prefs = getSharedPreferences("Global", Context.MODE_PRIVATE)
        // The same defaults as CommonAppPreferences: the system language, and the system theme
        // from Android 10 on (light before).
        val language = prefs.getString("Language", "default_DEFAULT")
        val theme = prefs.getString("Theme", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "System" else "Light")
        // indexOfFirst gives -1 when the stored value is not in the list, for example an unknown
        // string. coerceAtLeast turns that into 0, so the first entry is shown instead and the
        // later items[idx] lookups stay in range.
        val initial = State(
            languages = languages,
            idxLanguage = languages.indexOfFirst { it.first == language }.coerceAtLeast(0),
            themes = themes,
            idxTheme = themes.indexOfFirst { it.first == theme }.coerceAtLeast(0)
        )
        setContent {
            // remember keeps one MutableState across recompositions, seeded once with the State
            // built above.
            val state = remember { mutableStateOf(initial) }
            Content(this, state)
        }
    }
}

/**
 * Each Pair is (stored value, display name), and each idx field selects the current entry in its
 * array. copy() only swaps an index and reuses the same array references.
 */
private data class State(
    val languages: Array<Pair<String, String>>,
    val idxLanguage: Int,
    val themes: Array<Pair<String, String>>,
    val idxTheme: Int
)

/**
 * commit writes synchronously on the caller's thread, here the main thread from a click, and its
 * boolean result is ignored.
 */
@SuppressLint("CommitPrefEdits")
private fun savePref(context: Context, id: String, value: String) {
    val sharedPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE)
    with (sharedPref.edit()) {
        putString(id, value)
        commit()
    }
}

/**
 * The JVM default locale is set first. Then the base context's existing configuration object is
 * mutated and pushed back through updateConfiguration, so resources resolved through that context
 * afterwards use the new locale.
 */
private fun resetLanguage(activity: Activity) {
    val locale = CommonAppPreferences(activity, false).getLocale()
    Locale.setDefault(locale)
    val config = activity.baseContext.resources.configuration
    config.locale = locale
    activity.baseContext.resources.updateConfiguration(
        config, activity.baseContext.resources.displayMetrics
    )
}

@Composable
@Preview(showBackground = true)
private fun Preview() {
    val languageNames = stringArrayResource(R.array.language_names)
    val languageValues = stringArrayResource(R.array.language_values)
    val themeNames = stringArrayResource(R.array.theme_names)
    val themeValues = stringArrayResource(R.array.theme_values)
    val state = remember {
        mutableStateOf(
            State(
                languages = languageValues.zip(languageNames).toTypedArray(),
                idxLanguage = 0,
                themes = themeValues.zip(themeNames).toTypedArray(),
                idxTheme = 0
            )
        )
    }
    Content(null, state)
}

@Composable
private fun Content(activity: Activity?, state: MutableState<State>) {
    // Maps the selected stored value to dark mode: "Black" is dark, "Light" is light and "System"
    // follows the night bits of uiMode. Any other value, or an undefined night mode, gives light.
    // Example: "System" with UI_MODE_NIGHT_YES gives true.
    DrariLixTheme(
        darkTheme = when (state.value.themes[state.value.idxTheme].first) {
            "Black" -> true
            "Light" -> false
            "System" ->
                when (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> false
                    Configuration.UI_MODE_NIGHT_YES -> true
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> false
                    else -> false
                }
            else -> false
        }
    ) {
        Scaffold(
            topBar = { TopBar() },
            content = { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // The context is read during composition because the onChanged lambdas run
                    // outside it, where LocalContext cannot be read.
                    val context = LocalContext.current
                    // The order matters. The State is replaced first, so the index read back right
                    // after equals idxValue and the right value is saved. The locale is reset only
                    // after the commit.
                    PreferenceRow(
                        title = stringResource(R.string.language),
                        idxValue = state.value.idxLanguage,
                        items = state.value.languages,
                        onChanged = { idxValue ->
                            state.value = state.value.copy(idxLanguage = idxValue)
                            savePref(
                                context = context,
                                id = "Language",
                                value = state.value
                                    .languages[state.value.idxLanguage].first
                            )
                            activity?.let { resetLanguage(it) }
                        }
                    )
                    Divider()
                    // No extra step follows a theme pick, because the new idxTheme alone changes
                    // darkTheme above.
                    PreferenceRow(
                        title = stringResource(R.string.colorTheme),
                        idxValue = state.value.idxTheme,
                        items = state.value.themes,
                        onChanged = { idxValue ->
                            state.value = state.value.copy(idxTheme = idxValue)
                            savePref(
                                context = context,
                                id = "Theme",
                                value = state.value
                                    .themes[state.value.idxTheme].first
                            )
                        },
                    )
                    Divider()
                }
            }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopBar() {
    TopAppBar(
        title = {
            Text(text = stringResource(R.string.app_preferences))
        },
        navigationIcon = {
            val activity = LocalContext.current as? Activity
            IconButton(onClick = { activity?.finish() }) {
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.back)
                )
            }
        },
    )
}

@Composable
private fun PreferenceRow(
    title: String,
    idxValue: Int,
    items: Array<Pair<String, String>>,
    onChanged: (idx: Int) -> Unit
) {
    // Each row owns its own dialog flag. It is set by tapping the row and cleared only through
    // onDismiss.
    val showDialog = remember { mutableStateOf(false) }
    Column(modifier = Modifier
        .fillMaxWidth()
        .height(60.dp)
        .padding(8.dp)
        .clickable { showDialog.value = true }
    ) {
        Text(text = title, style = MaterialTheme.typography.bodyMedium)
        // idxValue must be a valid index into items, which the coerceAtLeast in onCreate and the
        // dialog indices provide.
        Text(text = items[idxValue].second, style = MaterialTheme.typography.bodySmall)
    }
    if (showDialog.value) {
        SingleChoiceDialog(
            title = title,
            items = items,
            idxSelected = idxValue,
            onSelected = onChanged,
            onDismiss = { showDialog.value = false }
        )
    }
}

@Composable
private fun SingleChoiceDialog (
    title: String,
    items: Array<Pair<String, String>>,
    idxSelected: Int,
    onSelected: (idx: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Without a remember key this is seeded only when the dialog enters composition. The dialog
    // leaves composition on dismiss, so each opening starts from the current value.
    val currentSelected = remember { mutableIntStateOf(idxSelected) }
    val scope = rememberCoroutineScope()
    // confirmButton is empty because tapping an entry is itself the confirmation.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text(text = title) },
        text = {
            Column(modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
            ) {
                items.forEachIndexed { idx, item ->
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable {
                            currentSelected.intValue = idx
                            // The callbacks run later in the composition's coroutine scope, not
                            // inside the click handler. The selection is delivered before the
                            // dialog is dismissed.
                            scope.launch {
                                onSelected(idx)
                                onDismiss()
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = item.second,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                        )
                        // A tap on the radio itself reports and closes the dialog the same way but
                        // leaves currentSelected unchanged, since the dialog is dismissed right
                        // after.
                        RadioButton(
                            selected = idx == currentSelected.intValue,
                            onClick = {
                                scope.launch {
                                    onSelected(idx)
                                    onDismiss()
                                }
                            }
                        )
                    }
                }
            }
        }
    )
}
