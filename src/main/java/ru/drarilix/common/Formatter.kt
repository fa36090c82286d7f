package ru.drarilix.common

import android.content.Context
import android.content.res.Resources
import android.text.format.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class Formatter {
    companion object {

        /**
         * Возвращает дату-время в формате, удобном серверу
         * для дальнейшей обработки
         */
        fun DateTimeToServerString(cal: Calendar): String {
            // Fields are zero-padded, so 5 March 2024 09:07:03 gives "05.03.2024 09:07:03"; the
            // month gets +1 because Calendar months start at 0.
            val fmt = java.util.Formatter()
            fmt.format(
                ("%02d.%02d.%04d %02d:%02d:%02d"),
                cal[Calendar.DAY_OF_MONTH],
                cal[Calendar.MONTH] + 1,
                cal[Calendar.YEAR],
                cal[Calendar.HOUR_OF_DAY],
                cal[Calendar.MINUTE],
                cal[Calendar.SECOND]
            )
            val res = fmt.toString()
            fmt.close()
            return res
        }

        /**
         * Возвращает дату-время в формате, удобном серверу
         * для дальнейшей обработки
         */
        @JvmStatic
        fun DateTimeToServerString(Date: Date): String {
            // A date at epoch zero is treated as "no value" and becomes an empty string instead of
            // "01.01.1970 ...".
            if (Date.time == 0L) return ""
            val fmt = java.util.Formatter()
            fmt.format(
                ("%td.%tm.%tY %tH:%tM:%tS"),
                Date,
                Date,
                Date,
                Date,
                Date,
                Date
            )
            val res = fmt.toString()
            fmt.close()
            return res
        }

        /**
         * Возвращает дату (без времени) в формате, удобном серверу
         * для дальнейшей обработки
         */
        @JvmStatic
        fun DateToServerString(Date: Date): String {
            // Epoch zero means "no date" here as well.
            if (Date.time == 0L) return ""
            val fmt = java.util.Formatter()
            fmt.format(("%td.%tm.%tY"), Date, Date, Date)
            val res = fmt.toString()
            fmt.close()
            return res
        }


        /**
         * Преобразование строки даты, полученной от сервера, в объект даты
         * формат даты: дд.мм.гггг [чч:мм:сс]
         * @param str   Строка с датой в принятом на сервере формате
         */
        @JvmStatic
        fun ServerDateToDateTime(str: String): Date {
            // Если что-то не так, то возвращаем в качестве результата текущую дату
            val result = Date()

            // Any parse failure, including too few parts or non-numbers, falls back to the current
            // time instead of throwing, so callers cannot tell a bad string from "now".
            try {
                // Возможно, строка с лишними пробелами в начале/конце.
                // Убираю их.
                val valueTrim: String = str.trim { it <= ' ' }

                // Splits on single spaces only, so a double space between date and time yields an
                // extra empty element and the string is rejected.
                val threeElements: Array<String> =
                    valueTrim.split("\\ ".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                // Слишком много элементов во фрагменте даты. Мы не умеет такой разбирать
                // В принятом на сервере формате
                // число элементов - либо два, либо один
                if (threeElements.size > 2 || threeElements.isEmpty()) return result
                val dateElements =
                    threeElements[0].split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // Only the first three dot-separated parts are read; extra parts are ignored and a
                // missing one throws into the fallback.
                val day = dateElements[0].toInt()
                val month = dateElements[1].toInt()
                var year = dateElements[2].toInt()
                var h: Int
                var m: Int
                var s: Int
                if (threeElements.size > 1) {
                    val timeElements =
                        threeElements[1].split("\\:".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    // Time needs all three of hours, minutes and seconds; "10:30" throws and
                    // returns the current time.
                    h = timeElements[0].toInt()
                    m = timeElements[1].toInt()
                    s = timeElements[2].toInt()
                } else {
                    h = 0;
                    m = 0;
                    s = 0
                }

                // The Date constructor counts years from 1900 and months from 0, so "05.03.2024"
                // becomes Date(124, 2, 5); out-of-range values roll over instead of failing.
                year -= 1900;
                return Date(year, month - 1, day, h, m, s)
            } catch (e: Exception) {
            }

            return result
        }

        @JvmStatic
        fun formatDate(context: Context, date: Date?): String {
            return DateFormat.getDateFormat(context).format(date)
        }

        fun formatTime(context: Context, date: Date?): String {
            return DateFormat.getTimeFormat(context).format(date)
        }

        /**
         * Форматирует только дату, без времени
         */
        @JvmStatic
        fun formatDateLong(context: Context, date: Date?): String {
            return DateFormat.getLongDateFormat(context).format(date)
        }

        /**
         * Форматирует дату и время.
         */
        @JvmStatic
        fun formatDateTime(context: Context, date: Date?): String {
            return (DateFormat.getDateFormat(context).format(date)
                    + " "
                    + DateFormat.getTimeFormat(context).format(date))
        }


        /**
         * Форматирует double в локализованной форме, но удаляет десятичную часть,
         * если она равна нолю. Например: 5.0 -> "5"; 3.14 -> "3.14"
         */
        @JvmStatic
        fun formatDoubleTrimZeros(v: Double): String {
            // Uses the default locale, so both "." and "," are checked as the separator; grouping
            // stays on, so 1234.0 gives "1,234" in an English locale.
            val formated = NumberFormat.getInstance().format(v)
            if (formated.endsWith(".0") || formated.endsWith(",0")) {
                return formated.substring(0, formated.length - 2)
            }
            return formated
        }

        /**
         * Получает количество цифр после десятичного разделителя для числа,
         * отформатированного посредством locale
         *
         * @param locale Локализация
         * @return Количество цифр после десятичного разделителя
         */
        fun getPrecision(locale: Locale): Int {
            // coerceAtLeast(0) is needed because defaultFractionDigits returns -1 for
            // pseudo-currencies.
            return NumberFormat.getInstance(locale).currency.defaultFractionDigits.coerceAtLeast(0)
        }


        /**
         * Always uses "." as separator, no grouping and at most two decimals: 1234.5 gives
         * "1234.5". The cache is keyed by the default locale, which the pattern itself does not
         * depend on, and is kept per thread, since DecimalFormat is not thread-safe.
         */
        fun getFormatSum(): DecimalFormat {
            val locale = Locale.getDefault()
            sumFormatLocale.get()?.let {
                if (it.first == locale) {
                    return it.second
                }
            }
            val symbols = DecimalFormatSymbols()
            symbols.decimalSeparator = '.'
            return DecimalFormat("#.##", symbols).apply {
                isGroupingUsed = false
            }.also {
                // The cached instance is shared by the thread's callers; those that change settings
                // must clone it first, as formatDoubleNoLocale does.
                sumFormatLocale.set(Pair(locale, it))
            }
        }

        private val sumFormatLocale = ThreadLocal<Pair<Locale, DecimalFormat>>()


        fun getDecimalSeparatorSum(): String {
            return getFormatSum().decimalFormatSymbols.decimalSeparator.toString()
        }

        /**
         * Форматирует числовое значение без локализации.
         *
         * @param showZero  показать или не показать 0
         * @param precisionMin сколько цифр после точки выводить (минимум)
         * @param precisionMax сколько цифр после точки выводить (максимум)
         * @return Строка для отображения
         */
        fun formatDoubleNoLocale(
            value: Double,
            showZero: Boolean,
            precisionMin: Int,
            precisionMax: Int
        ): String {
            // Если ноль и сказали не показывать ноль - возвращаю пустую строку
            if (value == 0.0 && !showZero) return ""

            // Clone so that changing the digit limits does not alter the shared cached format.
            return (getFormatSum().clone() as DecimalFormat)
                .apply {
                    maximumFractionDigits = precisionMax
                    minimumFractionDigits = precisionMin
                }
                .format(value)
        }

        /**
         * Форматирует double в нелокализованной форме, но удаляет десятичную часть,
         * если она равна нолю. Например: 5.0 -> "5"; 3.14 -> "3.14"
         */
        fun formatDoubleTrimZerosNoLocale(v: Double): String {
            // Double.toString may give exponent form, e.g. 1.0E7, which keeps its mantissa and is
            // not trimmed.
            var s = v.toString()
            if (s.endsWith(".0"))
                s = s.dropLast(2)
            return s
        }

        /**
         * Drops everything but digits, '.', ',' and '-'; "1 234,5 р." becomes "1234.5", while
         * "1,234.5" becomes "1.234.5" and gives null.
         */
        private val reDoubleChars by lazy { Regex("[^0-9.,-]") }

        /**
         * Убирает все символы, не являющиеся числом и преобразует строку в double
         * @return null если не получилось преобразовать
         */
        fun parseDoubleOrNull(s: String) =
            reDoubleChars.replace(s, "").replace(',', '.').toDoubleOrNull()

        /**
         * Форматирование суммы
         *
         * @param res Ресурсы, из конфигурации которых берётся локаль
         * @param value Форматируемое число
         * @param showZero  показать или не показать 0
         * @param showCurrency   показать или не показывать денежную единицу
         * @return
         */
        @Deprecated("")
        @JvmStatic
        fun formatSum(res: Resources, value: Double, showZero: Boolean, showCurrency: Boolean): String {
            // Если ноль и сказали не показывать ноль - возвращаю пустую строку
            if (!showZero && value == 0.0) return ""

            // Если не надо форматировать до денижной единицы
            if (!showCurrency) return getFormatSum().format(value)

            // Продолжаем
            return NumberFormat.getCurrencyInstance(res.configuration.locale).format(value)
        }

        /**
         * Форматирование суммы
         *
         * @param locale Локаль
         * @param value Форматируемое число
         * @param showZero  показать или не показать 0
         * @param showCurrency   показать или не показывать денежную единицу
         * @return
         */
        @JvmStatic
        fun formatSum(locale: Locale?, currency: Currency?, value: Double, showZero: Boolean, showCurrency: Boolean): String {
            // Если ноль и сказали не показывать ноль - возвращаю пустую строку
            if (!showZero && value == 0.0) return ""

            // Если не надо форматировать до денижной единицы
            if (!showCurrency) return getFormatSum().format(value)

            // Продолжаем
            return NumberFormat.getCurrencyInstance(locale).apply {
                setCurrency(currency)
            }.format(value)
        }

        /**
         * Форматирование суммы без центов
         *
         * @param locale Локаль
         * @param currency Валюта
         * @param value Форматируемое число
         * @param showZero  показать или не показать 0
         * @param showCurrency   показать или не показывать денежную единицу
         * @return
         */
        fun formatSumWithoutCents(
            locale: Locale?,
            currency: Currency?,
            value: Double,
            showZero: Boolean,
            showCurrency: Boolean
        ): String {
            // Only the exact separator-plus-"00" text is removed, so 5.50 stays "5.5"; a currency
            // string is matched against the separator of its own format.
            val cents = getDecimalSeparatorSum() + "00"
            // Если ноль и сказали не показывать ноль - возвращаю пустую строку
            if (!showZero && value == 0.0) return ""

            // Если не надо форматировать до денижной единицы
            if (!showCurrency) return getFormatSum().format(value).replace(cents, "")

            // Продолжаем
            return (NumberFormat.getCurrencyInstance(locale)).apply {
                // A null currency is passed straight to setCurrency.
                setCurrency(currency)
            }.let { f ->
                val sep = (f as? DecimalFormat)?.decimalFormatSymbols?.monetaryDecimalSeparator?.toString()
                f.format(value).replace(if (sep != null) sep + "00" else cents, "")
            }
        }

        /**
         * Форматирует double удобном для сервера виде.
         */
        @JvmStatic
        fun formatDoubleToServer(value: Double): String {
            return CommonFormats.formatDoubleToServer.format(value)
        }

        /**
         * Форматирует дату/время в виде ДД.ММ.ГГГГ чч:мм:сс по UTC
         * @param time UNIX-время в ms
         */
        fun formatDateUTC(time: Long): String {
            // Fixed to UTC, so the result does not depend on the device time zone.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = time
            return DateTimeToServerString(calendar)
        }

        fun formatMinSec(sec: Int): String {
            // Minutes are not wrapped into hours: 3725 seconds gives "62:05".
            val min = sec / 60
            val secInMinute = sec % 60
            return String.format(Locale.getDefault(), "%02d:%02d", min, secInMinute)
        }
    }
}
