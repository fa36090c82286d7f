/*
 * Classifies a scanned marking code into a MarkCodeParsed with optional GTIN, serial and price
 * fields. parseMarkCode tries four parsers in a fixed order (the GS1 pattern, a fixed 29-character
 * layout, the tobacco pattern and the fur pattern), and the first non-null result wins. When none
 * matches, the result wraps the raw code with type Raw.
 */
package ru.drarilix.common.barcode

import kotlin.text.Regex

class MarkCodeParser {

    companion object {
        private val reValidChars = Regex("")

        private val reLabelGs1Datamatrix =
            Regex("")

        private val reLabelTobacco =
            Regex("")

        private val reLabelFur =
            Regex("")

        private fun parseGS1DataMatrixMarkCode(markCode: String): MarkCodeParsed? {
            val m = reLabelGs1Datamatrix.matchEntire(markCode) ?: return null
            // The groups collection includes the whole match at index 0, so at least two capture
            // groups are needed for the GTIN and the serial.
            if (m.groups.size < 3) return null
            val gtin = m.groups[1]!!.value
            val serial = m.groups[2]!!.value
            // Group 4 is optional; when it is absent or did not take part in the match, the price
            // is null.
            val price = if (m.groups.size < 5) null else m.groups[4]?.value
            return MarkCodeParsed(markCode, gtin, serial, price, MarkCodeType.GS1DataMatrix)
        }

        private fun parseGS1DataMatrixMarkCode29(markCode: String): MarkCodeParsed? {
            // This accepts only codes of exactly 29 characters with no group separator that match
            // reValidChars as a whole. The first 14 characters become the GTIN, the next 11 become
            // the serial, and the last 4 are not kept.
            if (markCode.length != 29 || markCode.contains('\u001d') || !reValidChars.matches(
                    markCode
                )
            ) return null
            return MarkCodeParsed(
                markCode,
                markCode.substring(0, 14),
                markCode.substring(14, 25),
                null,
                MarkCodeType.GS1DataMatrix
            )
        }

        private fun parseTobaccoMarkCode(markCode: String): MarkCodeParsed? {
            val m = reLabelTobacco.matchEntire(markCode) ?: return null
            if (m.groups.size < 3) return null
            val gtin = m.groups[1]!!.value
            val value = m.groups[2]!!.value
            // Tobacco codes are reported with the GS1DataMatrix type, and the second group is
            // stored as the serial.
            return MarkCodeParsed(markCode, gtin, value, null, MarkCodeType.GS1DataMatrix)
        }

        private fun parseFurMarkCode(markCode: String): MarkCodeParsed? =
            reLabelFur.matchEntire(markCode)?.let {
                MarkCodeParsed(markCode, null, null, null, MarkCodeType.Fur)
            }

        fun parseMarkCode(markCode: String): MarkCodeParsed =
            parseGS1DataMatrixMarkCode(markCode) ?: parseGS1DataMatrixMarkCode29(markCode)
            ?: parseTobaccoMarkCode(markCode) ?: parseFurMarkCode(markCode)
            ?: MarkCodeParsed(
                markCode,
                null,
                null,
                null,
                MarkCodeType.Raw
            )
    }

    @Suppress("MemberVisibilityCanBePrivate")
    class MarkCodeParsed(
        val raw: String,
        val gtin: String?,
        val serial: String?,
        val price: String?,
        val type: MarkCodeType
    ) {
        /**
         * Returns "gtin serial" when both are present, the raw code when there is no GTIN, and the
         * GTIN alone when only the serial is missing.
         */
        override fun toString(): String = when {
            gtin != null && serial != null -> "$gtin $serial"
            gtin == null -> raw
            else -> gtin
        }
    }

    enum class MarkCodeType { GS1DataMatrix, Fur, Raw }
}
