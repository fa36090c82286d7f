package ru.drarilix.multiversion

import android.content.Context
import ru.drarilix.common.CommonFormats
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.database.Many
import ru.drarilix.multiversion.database.Uncountable
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sign

/**
 * Форматирование с учётом текущей базы: суммы в её локали и валюте, количества товара в его
 * единицах. Функции базового класса повторены здесь, потому что Kotlin не видит функции
 * companion-объекта базового класса через имя этого класса.
 */
open class Formatter : ru.drarilix.common.Formatter() {
    companion object {

        /**
         * Форматирует количество [count], заданное в базовых единицах, в единице [unit].
         *
         * @param showDescr дописать наименование единицы
         * @param showUnitType выводить три знака после запятой (весовой товар), иначе обычный формат количества
         * @param showCoef выводить и нулевое количество; иначе ноль даёт пустую строку
         * @param isShowRestUsUpSht для не базовой единицы выводить "упаковки/штуки", например 25 при
         * коэффициенте 12 даёт "2/1"
         * @return пустая строка, если нет единицы или коэффициент нулевой
         */
        @JvmStatic
        fun formatGoodBaseCount(
            count: Double,
            good: Good?,
            unit: GoodUnit?,
            showDescr: Boolean,
            showUnitType: Boolean,
            showCoef: Boolean,
            isShowRestUsUpSht: Boolean
        ): String {
            if (!showCoef && count == 0.0) return ""
            if (unit == null) return ""
            val unitCoef = unit.coef
            if (unitCoef == 0.0) return ""
            val res = StringBuilder()
            val baseUnit = if (isShowRestUsUpSht && unitCoef != 1.0) good?.defaultUnit else null
            if (baseUnit == null || baseUnit.Id == unit.Id) {
                res.append(formatCountValue(count / unitCoef, showUnitType))
            } else {
                val baseCoef = baseUnit.coef
                if (baseCoef == 0.0) return ""
                // The sign is written separately and the rest uses the absolute value, because
                // floor of a negative quotient would round away from zero.
                if (sign(count) < 0) res.append('-')
                val absCount = abs(count)
                val units = floor(absCount / unitCoef).toLong()
                val pieces = ((absCount - units * unitCoef) / baseCoef).roundToLong()
                res.append(units).append('/').append(pieces)
            }
            if (showDescr) res.append(' ').append(unit.Descr)
            return res.toString()
        }

        /**
         * Форматирует остаток товара [goodRest] (в базовых единицах). Неучитываемый остаток
         * выводится словами.
         *
         * @param isWithBaseUnitName дописать наименование единицы
         * @param isWithBaseCount для не базовой единицы дописать в скобках количество в базовых единицах
         * @param isBaseCountOnly выводить только количество в базовых единицах, без пересчёта в [unit]
         * @param showUpSht выводить не базовую единицу как "упаковки/штуки"
         */
        @JvmStatic
        fun formatGoodBaseCount(
            context: Context,
            goodRest: GoodRest,
            good: Good,
            unit: GoodUnit,
            isWithBaseUnitName: Boolean,
            isWithBaseCount: Boolean,
            isBaseCountOnly: Boolean,
            showUpSht: Boolean
        ): String {
            val rest = when (goodRest) {
                is Countable -> goodRest.rest
                is Many -> goodRest.rest
                is Uncountable -> return context.getString(R.string.goodCountUncountable)
                else -> 0.0
            }
            val baseUnit = good.defaultUnit
            if (isBaseCountOnly) {
                return formatGoodBaseCount(rest, good, baseUnit, isWithBaseUnitName, false, true, false)
            }
            val res = formatGoodBaseCount(rest, good, unit, isWithBaseUnitName, false, true, showUpSht)
            if (isWithBaseCount && unit.coef != 1.0 && baseUnit.Id != unit.Id) {
                return res + " (" + formatGoodBaseCount(rest, good, baseUnit, true, false, true, false) + ")"
            }
            return res
        }

        /**
         * Форматирует количество [count], заданное в единицах [unit] (не в базовых).
         *
         * @param showUnitName дописать наименование единицы
         * @param threeDigits три знака после запятой
         * @param useZero выводить и нулевое количество
         */
        @JvmStatic
        fun formatCount(count: Double, unit: GoodUnit?, showUnitName: Boolean, threeDigits: Boolean, useZero: Boolean): String {
            if (!useZero && count == 0.0) return ""
            val res = formatCountValue(count, threeDigits)
            return if (showUnitName && unit != null) res + " " + unit.Descr else res
        }

        /**
         * Остаток у клиента и фейсинг через черту: "5 | 2". Остаток в базовых единицах выводится в
         * единице [unit]; отсутствующее значение даёт пустую часть, если оба отсутствуют -
         * пустая строка.
         *
         * @param showZeroes выводить нулевые значения; иначе ноль считается отсутствующим
         */
        @JvmStatic
        fun formatMerch(
            good: Good,
            unit: GoodUnit,
            clientRest: Double?,
            clientFacing: Double?,
            showUnit: Boolean,
            showZeroes: Boolean,
            isShowRestUsUpSht: Boolean
        ): String {
            val rest = clientRest?.takeIf { showZeroes || it != 0.0 }
            val facing = clientFacing?.takeIf { showZeroes || it != 0.0 }
            if (rest == null && facing == null) return ""
            val restText = rest?.let {
                formatGoodBaseCount(it * unit.coef, good, unit, showUnit, false, true, isShowRestUsUpSht)
            } ?: ""
            val facingText = facing?.let { formatDoubleTrimZeros(it) } ?: ""
            return "$restText | $facingText"
        }

        /**
         * Форматирование суммы в локали и валюте базы контекста.
         *
         * @param showZero показать или не показать 0
         * @param showCurrency показать или не показывать денежную единицу
         */
        @JvmStatic
        fun formatSum(contextDrariLix: DrariLixContext, value: Double, showZero: Boolean, showCurrency: Boolean): String =
            formatSum(contextDrariLix.locale, contextDrariLix.currency, value, showZero, showCurrency)

        /**
         * Форматирование суммы без центов (".00") в локали и валюте базы контекста.
         */
        @JvmStatic
        fun formatSumWithoutCents(contextDrariLix: DrariLixContext, value: Double, showZero: Boolean, showCurrency: Boolean): String =
            formatSumWithoutCents(contextDrariLix.locale, contextDrariLix.currency, value, showZero, showCurrency)

        private fun formatCountValue(value: Double, threeDigits: Boolean): String =
            (if (threeDigits) CommonFormats.formatWeight3 else CommonFormats.formatWeight).format(value)

        // Функции базового класса, доступные через имя этого класса

        @JvmStatic
        fun formatSumWithoutCents(locale: Locale?, currency: java.util.Currency?, value: Double, showZero: Boolean, showCurrency: Boolean): String =
            ru.drarilix.common.Formatter.formatSumWithoutCents(locale, currency, value, showZero, showCurrency)

        @JvmStatic
        fun formatSum(locale: Locale?, currency: java.util.Currency?, value: Double, showZero: Boolean, showCurrency: Boolean): String =
            ru.drarilix.common.Formatter.formatSum(locale, currency, value, showZero, showCurrency)

        @JvmStatic
        fun formatDoubleTrimZeros(v: Double): String = ru.drarilix.common.Formatter.formatDoubleTrimZeros(v)

        @JvmStatic
        fun formatDoubleNoLocale(value: Double, showZero: Boolean, precisionMin: Int, precisionMax: Int): String =
            ru.drarilix.common.Formatter.formatDoubleNoLocale(value, showZero, precisionMin, precisionMax)

        @JvmStatic
        fun parseDoubleOrNull(s: String): Double? = ru.drarilix.common.Formatter.parseDoubleOrNull(s)

        @JvmStatic
        fun getPrecision(locale: Locale): Int = ru.drarilix.common.Formatter.getPrecision(locale)

        @JvmStatic
        fun formatDate(context: Context, date: Date?): String = ru.drarilix.common.Formatter.formatDate(context, date)

        @JvmStatic
        fun formatDateTime(context: Context, date: Date?): String = ru.drarilix.common.Formatter.formatDateTime(context, date)

        @JvmStatic
        fun formatDateLong(context: Context, date: Date?): String = ru.drarilix.common.Formatter.formatDateLong(context, date)

        @JvmStatic
        fun DateTimeToServerString(date: Date): String = ru.drarilix.common.Formatter.DateTimeToServerString(date)

        @JvmStatic
        fun DateToServerString(date: Date): String = ru.drarilix.common.Formatter.DateToServerString(date)

        @JvmStatic
        fun ServerDateToDateTime(str: String): Date = ru.drarilix.common.Formatter.ServerDateToDateTime(str)

        @JvmStatic
        fun formatDoubleToServer(value: Double): String = ru.drarilix.common.Formatter.formatDoubleToServer(value)
    }
}
