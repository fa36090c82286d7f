package ru.drarilix.common

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParsePosition

/**
 * DecimalFormat of the default locale, without grouping, whose parsing takes both the Russian (',')
 * and the English ('.') decimal separator.
 */
class RuEnDecimalFormat : DecimalFormat("0.##", DecimalFormatSymbols.getInstance()) {
    init {
        isGroupingUsed = false
    }

    override fun parse(text: String, pos: ParsePosition): Number? {
        val sep = decimalFormatSymbols.decimalSeparator
        val other = if (sep == ',') '.' else ','
        return super.parse(text.replace(other, sep), pos)
    }
}
