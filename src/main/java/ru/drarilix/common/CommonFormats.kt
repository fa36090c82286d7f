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
    private val formatSumLocale = ThreadLocal<Pair<Locale, DecimalFormat>>()

    /**
     * Формат веса (макс: 3 символа, мин: 0 символов)
     */
    private val formatWeightLocale = ThreadLocal<Pair<Locale, DecimalFormat>>()

    /**
     * Формат веса (макс: 3 символа, мин: 3 символа)
     */
    private val formatWeight3Locale = ThreadLocal<Pair<Locale, DecimalFormat>>()

    /**
     * Получить формат суммы
     * @return  Формат суммы
     */
    val formatSum: DecimalFormat get() {
        // Each cached format is keyed by the default locale and rebuilt when it changes, since
        // grouping and decimal separators depend on it. DecimalFormat is not thread-safe, so each
        // thread caches its own instance.
        val locale = Locale.getDefault()
        val formatSumLocale = formatSumLocale.get()
        if (formatSumLocale != null && formatSumLocale.first == locale)
            return formatSumLocale.second
        return (NumberFormat.getInstance() as DecimalFormat).also {
            // Always two decimals, for example 1234.5 becomes "1 234,50" in a Russian locale.
            it.maximumFractionDigits = 2
            it.minimumFractionDigits = 2
            this.formatSumLocale.set(Pair(locale, it))
        }
    }

    /**
     * Получить формат веса (макс: 3 символа, мин: 0 символов)
     * @return  Формат веса
     */
    val formatWeight: DecimalFormat get() {
        val locale = Locale.getDefault()
        val formatSumLocalenc = formatWeightLocale.get()
        if (formatSumLocalenc != null && formatSumLocalenc.first == locale)
            return formatSumLocalenc.second
        return (NumberFormat.getInstance() as DecimalFormat).also {
            it.maximumFractionDigits = 3
            // Trailing zeros are dropped, for example 1.5 gives "1,5" and 2.0 gives "2" in a
            // Russian locale.
            it.minimumFractionDigits = 0
            this.formatWeightLocale.set(Pair(locale, it))
        }
    }

    /**
     * Получить формат веса (макс: 3 символа, мин: 3 символа)
     * @return  Формат веса
     */
    val formatWeight3: DecimalFormat get() {
        val locale = Locale.getDefault()
        val formatSumLocalenc = formatWeight3Locale.get()
        if (formatSumLocalenc != null && formatSumLocalenc.first == locale)
            return formatSumLocalenc.second
        return (NumberFormat.getInstance() as DecimalFormat).also {
            it.maximumFractionDigits = 3
            // Always three decimals, for example 1.5 gives "1,500" in a Russian locale.
            it.minimumFractionDigits = 3
            this.formatWeight3Locale.set(Pair(locale, it))
        }
    }

    /**
     * Формат double перед отправкой на сервер (свой у каждого потока, создается при первом обращении)
     */
    private val formatDoubleToServerDelegate = ThreadLocal.withInitial {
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
        return formatDoubleToServerDelegate.get()
    }

}
