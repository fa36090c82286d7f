/*
 * Immutable data holder bundling a text field value, an operation character and op1.
 */
package ru.drarilix.common.ui

import androidx.compose.ui.text.input.TextFieldValue

internal data class State constructor(
    val text: TextFieldValue,
    val operation: Char,
    val op1: String
)
