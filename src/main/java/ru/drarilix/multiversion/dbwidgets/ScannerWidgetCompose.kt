/*
 * Puts an invisible 1 dp box on screen that takes focus on first composition and receives hardware
 * key events, in the way a keyboard-style barcode scanner sends them. Every key event except Back
 * and Enter is buffered as a BarcodeChar in one remembered list. An Enter key-down flushes that
 * list through sendBarcode, which turns it into text. The external FNC1 sequence from preferences
 * is swapped for the internal one, ends are trimmed, and any non-empty result is pushed to
 * ExternalBarcodeSource as a scanner read.
 */
package ru.drarilix.multiversion.dbwidgets

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp

import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeChar
import ru.drarilix.multiversion.barcode.BarcodeSource
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource
import ru.drarilix.multiversion.preferences.AppPreferences

@Composable
fun ScannerWidgetCompose() {
    // The box only gets key events while focused, so it asks for focus once when first composed.
    val focusRequester = remember { FocusRequester() }
    val barcodeEvent = remember { ArrayList<BarcodeChar>() }

    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // The list is remembered with a stable identity, so the listener is created once and keeps
    // adding to the same buffer across recompositions.
    val keyListener: (KeyEvent) -> Boolean = remember(barcodeEvent) {
        { event ->
            val keyEvent = event.nativeKeyEvent
            if (keyEvent.keyCode == NativeKeyEvent.KEYCODE_BACK) {
                // Back is left unconsumed so that navigation still handles it.
                false
            }
            else {
                if (keyEvent.action == NativeKeyEvent.ACTION_DOWN && keyEvent.keyCode == NativeKeyEvent.KEYCODE_ENTER) {
                    sendBarcode(
                        barcodeEvent.toTypedArray()
                    )
                    // toTypedArray copied the characters, so clearing here starts the next barcode
                    // without touching the one just sent.
                    barcodeEvent.clear()
                }
                // Enter, up or down, is never buffered; all other keys are buffered for both down
                // and up events.
                if (keyEvent.keyCode != NativeKeyEvent.KEYCODE_ENTER) {
                    barcodeEvent.add(BarcodeChar(keyEvent))
                }
                true
            }
        }
    }

    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .onKeyEvent(keyListener)
            .focusable(true)
            .width(1.dp)
            .height(1.dp)
    )
}

private fun sendBarcode(barcodeEvent: Array<BarcodeChar>) {
    val externalFnc1: String = AppPreferences(false).externalBarcodeScannerFnc1
    val text = filterKeyEventsToString(barcodeEvent, externalFnc1, BarcodeChar('\u001D'))
    // An empty or all-whitespace read is dropped without notifying anyone.
    if (text.isNotEmpty()) {
        val barcode = Barcode(text, barcodeEvent, BarcodeSource.SCANNER)
        ExternalBarcodeSource.simulateBarcodeScanned(barcode)
    }
}

private fun filterKeyEventsToString (barcodeEvent: Array<BarcodeChar>, externalFnc1: String, internalFnc1: BarcodeChar): String
{
    // With nothing buffered there is nothing to convert, so the caller gets an empty string and
    // sends nothing.
    if (barcodeEvent.isEmpty())
        return ""
    // фнк1 в коде должны быть двух типов: внутреннего и внешнего
    val text = BarcodeChar.toBarcode(
        BarcodeChar.deserialize(BarcodeChar.serialize(barcodeEvent).replace(externalFnc1, internalFnc1.serialize()))
    )
    // trim characters <= ' ' from both ends
    var startIndex = 0
    var endIndex = text.length - 1
    var truncateStarted = false
    while (startIndex <= endIndex) {
        // The loop first moves startIndex forward past leading characters, then moves endIndex
        // back. For "  AB \n" startIndex stops at 2 and endIndex falls from 5 to 3, giving "AB".
        val index = if (!truncateStarted) startIndex else endIndex
        val isWhitespace = text[index].code <= ' '.code
        when {
            !truncateStarted -> {
                if (isWhitespace)
                    startIndex++
                else
                    truncateStarted = true
            }
            !isWhitespace ->
                break
            else ->
                endIndex--
        }
    }
    // If every character is whitespace, startIndex ends at text.length and this yields an empty
    // string.
    return text.substring(startIndex, endIndex+1)
}
