package ru.drarilix.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.sql.SQLException
import java.util.Date
import java.util.Locale

/**
 * Вычисляет выражения печатных форм, анкет и планов продаж средствами SQLite (база в памяти).
 *
 * Переменные задаются группами: setVariable("Row", "Sum", 12.5) делает доступной в выражении
 * ссылку Row.Sum (без учёта регистра). Перед вычислением ссылки на известные переменные
 * заменяются их значениями (числа - как есть, строки - в кавычках), и выполняется
 * `SELECT <выражение>`; так в выражениях доступны функции и операторы SQLite, а также таблицы,
 * созданные через [createTable] и заполненные через [executeNonQuery].
 */
class ExpressionEvaluator(val context: Context?) {

    private val variables = HashMap<String, Any?>()

    private val db: SQLiteDatabase by lazy { SQLiteDatabase.create(null) }

    private fun key(group: String, name: String) = (group + "." + name).lowercase(Locale.ROOT)

    /** Задаёт переменную Group.Name; значение - строка, число, логическое, дата или null. */
    fun setVariable(group: String, name: String, value: Any?) {
        variables[key(group, name)] = value
    }

    /** Значение переменной строкой; нет переменной или null - пустая строка. */
    fun getStringVariable(group: String, name: String): String = toText(variables[key(group, name)])

    /** Значение переменной числом; нет переменной или не число - 0. */
    fun getDoubleVariable(group: String, name: String): Double =
        when (val v = variables[key(group, name)]) {
            is Number -> v.toDouble()
            is Boolean -> if (v) 1.0 else 0.0
            null -> 0.0
            else -> v.toString().trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        }

    /** Значение переменной целым; дробное отбрасывается, нет переменной или не число - 0. */
    fun getIntVariable(group: String, name: String): Int =
        when (val v = variables[key(group, name)]) {
            is Number -> v.toInt()
            is Boolean -> if (v) 1 else 0
            null -> 0
            else -> v.toString().trim().let { s -> s.toIntOrNull() ?: s.replace(',', '.').toDoubleOrNull()?.toInt() ?: 0 }
        }

    /** Создаёт таблицу [name] с колонками [columns] (SQL-описание колонок) для запросов в выражениях. */
    @Throws(SQLException::class)
    fun createTable(name: String, columns: String) {
        execSQL("CREATE TABLE [$name] ($columns)", emptyArray())
    }

    /** Выполняет запрос без результата (INSERT и т.п.) с параметрами. */
    @Throws(SQLException::class)
    fun executeNonQuery(sql: String, params: Array<String>) {
        execSQL(sql, params)
    }

    /** Ошибка SQLite передаётся вызывающему как SQLException. */
    private fun execSQL(sql: String, params: Array<String>) {
        try {
            db.execSQL(sql, params)
        } catch (e: android.database.SQLException) {
            throw SQLException(e.message, e)
        }
    }

    /**
     * Вычисляет выражение и возвращает результат строкой: NULL - пустая строка. Ошибка в
     * выражении записывается в журнал и тоже даёт пустую строку.
     */
    fun evaluate(expression: String): String {
        if (expression.isBlank()) return ""
        val sql = "SELECT " + substitute(expression)
        return try {
            db.rawQuery(sql, null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) ?: "" else ""
            }
        } catch (e: Exception) {
            Log.logError("Ошибка вычисления выражения: $expression", e)
            ""
        }
    }

    /** Закрывает базу; после этого вычислять нельзя. */
    fun close() {
        if (db.isOpen) db.close()
    }

    private fun toText(v: Any?): String = when (v) {
        null -> ""
        is Double -> Formatter.formatDoubleTrimZerosNoLocale(v)
        is Float -> Formatter.formatDoubleTrimZerosNoLocale(v.toDouble())
        is Boolean -> if (v) "1" else "0"
        is Date -> Formatter.DateTimeToServerString(v)
        else -> v.toString()
    }

    private fun toSqlLiteral(v: Any?): String = when (v) {
        null -> "NULL"
        is Double -> if (v.isFinite()) v.toString() else "NULL"
        is Float -> if (v.isFinite()) v.toDouble().toString() else "NULL"
        is Number -> v.toString()
        is Boolean -> if (v) "1" else "0"
        else -> "'" + toText(v).replace("'", "''") + "'"
    }

    private fun isIdentStart(ch: Char) = ch == '_' || Character.isLetter(ch)
    private fun isIdentPart(ch: Char) = ch == '_' || Character.isLetterOrDigit(ch)

    /**
     * Заменяет ссылки Group.Name (и [Group.Name]) на известные переменные их значениями.
     * Строки в кавычках и прочие идентификаторы не трогает.
     */
    private fun substitute(expression: String): String {
        val sb = StringBuilder()
        var i = 0
        val n = expression.length
        while (i < n) {
            val ch = expression[i]
            when {
                ch == '\'' || ch == '"' -> {
                    // Literal or quoted identifier, a doubled quote stays inside
                    var j = i + 1
                    while (j < n) {
                        if (expression[j] == ch) {
                            if (j + 1 < n && expression[j + 1] == ch) j += 2 else break
                        } else j++
                    }
                    val end = minOf(j + 1, n)
                    sb.append(expression, i, end)
                    i = end
                }
                ch == '[' -> {
                    val close = expression.indexOf(']', i + 1)
                    if (close < 0) {
                        sb.append(expression, i, n); i = n
                    } else {
                        val inner = expression.substring(i + 1, close)
                        val k = inner.lowercase(Locale.ROOT)
                        if (variables.containsKey(k)) sb.append(toSqlLiteral(variables[k]))
                        else sb.append(expression, i, close + 1)
                        i = close + 1
                    }
                }
                isIdentStart(ch) && (i == 0 || !isIdentPart(expression[i - 1])) -> {
                    var j = i
                    while (j < n && isIdentPart(expression[j])) j++
                    if (j + 1 < n && expression[j] == '.' && isIdentStart(expression[j + 1])) {
                        var dottedEnd = j + 1
                        while (dottedEnd < n && isIdentPart(expression[dottedEnd])) dottedEnd++
                        val k = expression.substring(i, dottedEnd).lowercase(Locale.ROOT)
                        if (variables.containsKey(k)) sb.append(toSqlLiteral(variables[k]))
                        else sb.append(expression, i, dottedEnd)
                        i = dottedEnd
                    } else {
                        sb.append(expression, i, j)
                        i = j
                    }
                }
                else -> {
                    sb.append(ch); i++
                }
            }
        }
        return sb.toString()
    }
}

/**
 * Похоже ли введённое в поле числа на выражение калькулятора: есть знак действия после первого
 * символа (ведущий минус - знак числа) или знак процента.
 */
fun isExpression(input: String): Boolean {
    val s = input.trim()
    if (s.isEmpty()) return false
    if (s.contains('%')) return true
    return s.substring(1).any { it in "+-*/×÷" }
}

/**
 * Вычисляет выражение калькулятора: числа, + - * / (× ÷) с обычным приоритетом и %:
 * "a+b%" - a плюс b процентов от a, "a-b%" - минус b процентов, иначе "b%" - b/100.
 * Например "200+10%" = 220, "50*10%" = 5.
 */
fun calculateExpression(input: String): Result<Double> = runCatching {
    val tokens = tokenize(input)
    val result = evaluateTokens(tokens)
    if (!result.isFinite()) throw ArithmeticException("Деление на ноль")
    result
}

private fun tokenize(input: String): List<Token> {
    val tokens = ArrayList<Token>()
    var state = ParserState.AwaitAcc
    var i = 0
    val s = input.trim()
    while (i < s.length) {
        val ch = s[i]
        when {
            ch.isWhitespace() -> i++
            ch.isDigit() || ch == '.' || ch == ',' ||
                    (ch == '-' && state != ParserState.AwaitAction) -> {
                if (state == ParserState.AwaitAction) throw IllegalArgumentException("Ожидается знак действия")
                val start = i
                i++
                while (i < s.length && (s[i].isDigit() || s[i] == '.' || s[i] == ',')) i++
                val text = s.substring(start, i).replace(',', '.')
                tokens.add(NumberToken(text.toDouble()))
                state = ParserState.AwaitAction
            }
            ch == '%' -> {
                if (state != ParserState.AwaitAction) throw IllegalArgumentException("Процент без числа")
                // The percent turns the operation before its number into "plus/minus percent"
                val op = if (tokens.size >= 2) tokens[tokens.size - 2] else null
                when (op) {
                    is TokenPlus -> tokens[tokens.size - 2] = TokenPlusPerc()
                    is TokenMinus -> tokens[tokens.size - 2] = TokenMinusPerc()
                    else -> tokens.add(TokenPercent())
                }
                i++
            }
            else -> {
                if (state != ParserState.AwaitAction) throw IllegalArgumentException("Ожидается число")
                tokens.add(
                    when (ch) {
                        '+' -> TokenPlus()
                        '-' -> TokenMinus()
                        '*', '×' -> TokenMul()
                        '/', '÷' -> TokenDiv()
                        else -> throw IllegalArgumentException("Недопустимый символ '$ch'")
                    }
                )
                state = ParserState.AwaitOperand
                i++
            }
        }
    }
    if (state != ParserState.AwaitAction) throw IllegalArgumentException("Выражение не закончено")
    return tokens
}

/**
 * Сначала выполняет умножение и деление (приоритет 1), затем слева направо сложение, вычитание
 * и проценты от накопленной суммы.
 */
private fun evaluateTokens(tokens: List<Token>): Double {
    // Percent after a number: the number divided by 100
    val items = ArrayList<Token>()
    for (t in tokens) {
        if (t is TokenPercent) {
            val last = items.removeAt(items.size - 1) as NumberToken
            items.add(NumberToken(last.v / 100.0))
        } else items.add(t)
    }
    // Terms joined by operations of priority 0, each term a product/quotient
    val terms = ArrayList<Double>()
    val ops = ArrayList<Token>()
    var term = (items[0] as NumberToken).v
    var idx = 1
    while (idx < items.size) {
        val op = items[idx]
        val v = (items[idx + 1] as NumberToken).v
        if (op.priority > 0) {
            term = if (op is TokenMul) term * v else term / v
        } else {
            terms.add(term)
            ops.add(op)
            term = v
        }
        idx += 2
    }
    terms.add(term)
    var acc = terms[0]
    for (k in ops.indices) {
        val v = terms[k + 1]
        acc = when (ops[k]) {
            is TokenPlus -> acc + v
            is TokenMinus -> acc - v
            is TokenPlusPerc -> acc + acc * v / 100.0
            is TokenMinusPerc -> acc - acc * v / 100.0
            else -> acc
        }
    }
    return acc
}
