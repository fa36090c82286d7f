/*
 * Builds one filter field per property. It uses a numeric range picker when every option parses as
 * a number and a multi-select list otherwise. Both pickers report a copy of the whole selection
 * map with only their own property's entry replaced.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.text.DecimalFormat

internal class FilterProperties {

    data class State(
        val filterProperties: Map<String, Set<String>>
    )
}

@Composable
fun FilterProperties(
    props: Map<String, Set<String>>,
    value: Map<String, Set<String>>,
    onChanged: (Map<String, Set<String>>) -> Unit
) {
    props.forEach {
        // A property with fewer than two options offers no choice, so it gets no field.
        if (it.value.size < 2) return@forEach
        val numbers = it.value.toNumbers()
        if (numbers != null) {
            val format = remember { DecimalFormat("0.###") }
            // Current selections also go through toNumbers, so a selection holding any non-numeric
            // string shows as empty.
            ComboboxRangeField(
                modifier = Modifier.fillMaxWidth(),
                label = it.key,
                values = (value[it.key] ?: setOf<String>())
                    .toNumbers()?.keys?.toSet() ?: setOf(),
                adapter = remember(numbers) { {
                    numbers.keys.sorted()
                } },
                formatter = format,
                isShowClearButton = true
            ) { selected ->
                onChanged(value.toMutableMap().apply {
                    // Selected floats map back to the original option strings, such as 1.5 to 1,5;
                    // this assumes every selected value is one of the adapter's keys.
                    this[it.key] = selected.map { numbers[it]!! }.toSet()
                })
            }
        } else {
            ComboboxMultiselectField(
                modifier = Modifier.fillMaxWidth(),
                label = it.key,
                values = value[it.key] ?: setOf(),
                adapter = remember(it) { {
                    it.value.sorted().map { Pair(it, null) }
                } },
                isShowClearButton = true
            ) { re ->
                onChanged(value.toMutableMap().apply { this[it.key] = re.map { v -> v.toString() }.toSet() })
            }
        }
    }
}

// Parses every value as a number (comma or dot as decimal separator); null if any value isn't numeric.
private fun Set<String>.toNumbers(): Map<Float, String>? {
    // Example: the strings 1,5 and 2 give 1.5 mapped to 1,5 and 2.0 mapped to 2, while 1 and a
    // give null; numerically equal strings such as 1 and 1.0 share one key, and the later one is
    // kept.
    return map { it.replace(',', '.').toFloatOrNull()?.let { f -> f to it } ?: return null }.toMap()
}
