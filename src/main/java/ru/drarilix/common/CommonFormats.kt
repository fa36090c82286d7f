package ru.drarilix.common

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

/**
 * Предустановленные форматы
 */
object CommonFormats {

    /**
     * Формат суммы
     */
    private var formatSumLocale: Pair<Locale, DecimalFormat>? = null

    /**
     * Формат веса (макс: 3 символа, мин: 0 символов)
     */
    private var formatWeightLocale: Pair<Locale, DecimalFormat>? = null

    /**
     * Формат веса (макс: 3 символа, мин: 3 символа)
     */
    private var formatWeight3Locale: Pair<Locale, DecimalFormat>? = null

    /**
     * Получить формат суммы
     * @return  Формат суммы
     */
    val formatSum: DecimalFormat get() {
        // Each cached format is keyed by the default locale and rebuilt when it changes, since
        // grouping and decimal separators depend on it.
        val locale = Locale.getDefault()
        val formatSumLocale = formatSumLocale
        if (formatSumLocale != null && formatSumLocale.first == locale)
            return formatSumLocale.second
        // DecimalFormat is not thread-safe and the cached instance is shared, so concurrent
        // callers can interfere.
        return (NumberFormat.getInstance() as DecimalFormat).also {
            // Always two decimals, for example 1234.5 becomes "1 234,50" in a Russian locale.
            it.maximumFractionDigits = 2
            it.minimumFractionDigits = 2
            this.formatSumLocale = Pair(locale, it)
        }
    }

    /**
     * Получить формат веса (макс: 3 символа, мин: 0 символов)
     * @return  Формат веса
     */
    val formatWeight: DecimalFormat get() {
        val locale = Locale.getDefault()
        val formatSumLocalenc = formatWeightLocale
        if (formatSumLocalenc != null && formatSumLocalenc.first == locale)
            return formatSumLocalenc.second
        return (NumberFormat.getInstance() as DecimalFormat).also {
            it.maximumFractionDigits = 3
            // Trailing zeros are dropped, for example 1.5 gives "1,5" and 2.0 gives "2" in a
            // Russian locale.
            it.minimumFractionDigits = 0
            this.formatWeightLocale = Pair(locale, it)
        }
    }

    /**
     * Получить формат веса (макс: 3 символа, мин: 3 символа)
     * @return  Формат веса
     */
    val formatWeight3: DecimalFormat get() {
        val locale = Locale.getDefault()
        val formatSumLocalenc = formatWeight3Locale
        if (formatSumLocalenc != null && formatSumLocalenc.first == locale)
            return formatSumLocalenc.second
        return (NumberFormat.getInstance() as DecimalFormat).also {
            it.maximumFractionDigits = 3
            // Always three decimals, for example 1.5 gives "1,500" in a Russian locale.
            it.minimumFractionDigits = 3
            this.formatWeight3Locale = Pair(locale, it)
        }
    }

    /**
     * Формат double перед отправкой на сервер (создается лениво при первом обращении)
     */
    private val formatDoubleToServerDelegate by lazy {
        (DecimalFormat().also {
            it.isGroupingUsed = false
            val symbols = DecimalFormatSymbols()
            // The separator is fixed to '.' and grouping is off, so 1234.5 becomes "1234.5"
            // whatever the device locale.
            symbols.decimalSeparator = '.'
            it.decimalFormatSymbols = symbols
            // Values are rounded to five decimals, for example 0.1234567 becomes "0.12346".
            it.maximumFractionDigits = 5
            it.minimumFractionDigits = 0
        })
    }
    /**
     * Получить формат double перед отправкой на сервер
     * @return  Формат double
     */
    val formatDoubleToServer: DecimalFormat get() {
        return formatDoubleToServerDelegate
    }

}
