package ru.drarilix.common.widgets

import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import ru.drarilix.common.ExpressionEvaluator

/**
 * State of the on-screen decimal keyboard (see [DecimalKeyboard]).
 *
 * @property isVisible the keyboard is wanted: a field with [decimalKeyboard] has focus
 * @property view the view that receives the simulated key events
 * @property inputConnection the focused field's connection, used for the Done action
 * @property text the focused field's current text, evaluated by Enter when it is an expression
 * @property lastValue a value Enter offers to type back (set by the field, cleared by any key)
 * @property isCalcVisible the calculator row is shown; remembered in preferences
 * @property calculator evaluates expressions typed with the calculator row
 */
data class DecimalKeyboardState(
    val isVisible: Boolean,
    val view: View?,
    val inputConnection: InputConnection?,
    val text: String?,
    val lastValue: String?,
    val isCalcVisible: Boolean,
    val calculator: ExpressionEvaluator?
)

/**
 * Attaches the decimal keyboard to a text field: while the field has focus the state holds its
 * view, input connection and text, and the system soft keyboard is hidden; losing focus hides the
 * decimal keyboard again.
 */
internal data class DecimalKeyboardInputModifierElement(
    val state: MutableState<DecimalKeyboardState>,
    val text: String
) : ModifierNodeElement<DecimalKeyboardInputModifierNode>() {

    override fun create() = DecimalKeyboardInputModifierNode(state, text)

    override fun update(node: DecimalKeyboardInputModifierNode) {
        node.update(state, text)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "decimalKeyboard"
        properties["text"] = text
    }
}

internal class DecimalKeyboardInputModifierNode(
    private var state: MutableState<DecimalKeyboardState>,
    private var text: String
) : Modifier.Node(), FocusEventModifierNode, CompositionLocalConsumerModifierNode {

    private var isFocused = false

    override fun onFocusEvent(focusState: FocusState) {
        if (focusState.isFocused == isFocused) return
        isFocused = focusState.isFocused

        if (isFocused) {
            val view = currentValueOf(LocalView)
            currentValueOf(LocalSoftwareKeyboardController)?.hide()
            state.value = state.value.copy(isVisible = true,
                view = view,
                inputConnection = view.onCreateInputConnection(EditorInfo()),
                text = text)
        } else {
            state.value = state.value.copy(isVisible = false, view = null, inputConnection = null, text = null)
        }
    }

    fun update(state: MutableState<DecimalKeyboardState>, text: String) {
        this.state = state
        this.text = text
        if (isFocused) {
            val current = state.value
            // The connection may not exist yet when focus arrives, so it is taken again on the
            // next change of the text.
            val connection = current.inputConnection
                ?: current.view?.onCreateInputConnection(EditorInfo())
            state.value = current.copy(text = text, inputConnection = connection)
        }
    }
}
