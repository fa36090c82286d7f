package ru.drarilix.common.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Text colour of a field's value: the error colour for a wrong value, a dimmed colour for a
 * read-only field (as the fields' disabledTextColor), else the normal text colour.
 */
@Composable
fun getFieldTextColor(readOnly: Boolean, isError: Boolean): Color = when {
    isError -> MaterialTheme.colorScheme.error
    readOnly -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    else -> MaterialTheme.colorScheme.onSurface
}
