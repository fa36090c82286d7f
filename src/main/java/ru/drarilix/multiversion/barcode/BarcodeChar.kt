package ru.drarilix.multiversion.barcode

import android.view.KeyEvent

/**
 * One element of a scanner's key sequence: either a key event (action, key code, meta state) or a
 * plain character. A sequence serializes to a string of tokens, "[action,keyCode,metaState]" for a
 * key event and "{code}" for a character, so that a stored key sequence (such as the scanner's FNC1)
 * can be found in it and replaced.
 */
class BarcodeChar private constructor(
    val action: Int,
    val keyCode: Int,
    val metaState: Int,
    val char: Char?
) {
    constructor(event: KeyEvent) : this(event.action, event.keyCode, event.metaState, null)

    constructor(char: Char) : this(0, 0, 0, char)

    /** The character this element types; key-up events and keys without a character give null. */
    fun toChar(): Char? {
        char?.let { return it }
        if (action != KeyEvent.ACTION_DOWN) return null
        val code = KeyEvent(0, 0, action, keyCode, 0, metaState).getUnicodeChar(metaState)
        return if (code == 0) null else code.toChar()
    }

    fun serialize(): String =
        if (char != null) "{${char.code}}" else "[$action,$keyCode,$metaState]"

    companion object {
        fun serialize(chars: Array<BarcodeChar>): String =
            chars.joinToString(separator = "") { it.serialize() }

        fun deserialize(str: String): Array<BarcodeChar> {
            val result = ArrayList<BarcodeChar>()
            var i = 0
            while (i < str.length) {
                when (str[i]) {
                    '{' -> {
                        val end = str.indexOf('}', i)
                        if (end < 0) break
                        str.substring(i + 1, end).toIntOrNull()?.let { result.add(BarcodeChar(it.toChar())) }
                        i = end + 1
                    }
                    '[' -> {
                        val end = str.indexOf(']', i)
                        if (end < 0) break
                        val parts = str.substring(i + 1, end).split(',').map { it.trim().toIntOrNull() ?: 0 }
                        if (parts.size == 3) {
                            result.add(BarcodeChar(parts[0], parts[1], parts[2], null))
                        }
                        i = end + 1
                    }
                    // Text typed outside the token syntax (e.g. a FNC1 setting entered by hand)
                    else -> {
                        result.add(BarcodeChar(str[i]))
                        i++
                    }
                }
            }
            return result.toTypedArray()
        }

        /** The text the sequence types. */
        fun toBarcode(chars: Array<BarcodeChar>): String {
            val sb = StringBuilder()
            chars.forEach { c -> c.toChar()?.let { sb.append(it) } }
            return sb.toString()
        }
    }
}
