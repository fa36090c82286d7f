/*
 * Renders a card with two decimal text fields that edit the lower and upper bounds of a price
 * range held by the caller. Each field keeps its raw typed text in local state. priceText shows
 * that text only while it still parses to the bound in value, so an outside change to value
 * replaces what was typed. An edit reports a new pair through onchanged and leaves the other bound
 * unchanged. Blank text clears that bound to null, text that parses sets it, and text that fails
 * to parse reports nothing.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.DecimalFormat
import ru.drarilix.resources.R
import kotlin.text.isBlank

@Composable
fun FilterPriceRange(
    value: Pair<Float?, Float?>,
    onchanged: (Pair<Float?, Float?>) -> Unit,
) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(id = R.string.labelPrice),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The pattern 0.## formats 3f as 3 and 2.5f as 2.5, and both parsing and formatting
            // use the default locale's decimal separator.
            val format = remember { DecimalFormat("0.##") }
            // The text as typed, shown while it still parses to the current bound.
            val fromText = remember { mutableStateOf("") }
            val toText = remember { mutableStateOf("") }
            // The change lambda is remembered with value as a key, so it always captures the
            // current upper bound and sends it back with the new lower one.
            OutlinedTextField(
                value = priceText(fromText.value, value.first, format),
                onValueChange = remember(onchanged, value, format) {
                    { string ->
                        fromText.value = string
                        // Blank input, including input of only spaces, clears the lower bound.
                        if (string.isBlank() == true) {
                            onchanged(Pair(null, value.second))
                        } else {
                            try {
                                // parse reads a leading number, so 12x still yields 12; text with
                                // no leading number throws, the error is swallowed, and the bound
                                // stays as it was.
                                format.parse(string)?.let {
                                    onchanged(Pair(it.toFloat(), value.second))
                                }
                            } catch (_: Throwable) {
                            }
                        }
                    }
                },
                modifier = Modifier.weight(0.5f),
                label = { Text(text = stringResource(id = R.string.labelPriceFrom)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // Mirrors the lower field, but edits the upper bound and keeps the lower one.
            OutlinedTextField(
                value = priceText(toText.value, value.second, format),
                onValueChange = remember(onchanged, value, format) {
                    { string ->
                        toText.value = string
                        if (string.isBlank() == true) {
                            onchanged(Pair(value.first, null))
                        } else {
                            try {
                                format.parse(string)?.let {
                                    onchanged(Pair(value.first, it.toFloat()))
                                }
                            } catch (_: Throwable) {
                            }
                        }
                    }
                },
                modifier = Modifier.weight(0.5f),
                label = { Text(text = stringResource(id = R.string.labelPriceTo)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
    }
}

/** The text as typed while it still parses to the bound, else the bound formatted. */
fun priceText(text: String, bound: Float?, format: DecimalFormat): String {
    // Example: the text 1.50 with bound 1.5 parses as equal, so 1.50 stays on screen; if the bound
    // becomes 2, the typed text is dropped and 2 is shown.
    val kept = try {
        if (text.isBlank()) bound == null else format.parse(text)?.toFloat() == bound
    } catch (_: Throwable) {
        // Unparseable text is never kept, so the formatted bound replaces it.
        false
    }
    return if (kept) text else bound?.let { format.format(it).toString() } ?: ""
}
