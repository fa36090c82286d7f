@file:JvmName("InnUtils")

package ru.drarilix.common

/**
 * Проверяет ИНН по контрольным цифрам: 10 цифр (организация) или 12 цифр (физическое лицо,
 * ИП). Пробелы по краям не учитываются.
 */
fun checkInn(inn: String): Boolean {
    val s = inn.trim()
    if (!s.all { it in '0'..'9' }) return false
    val d = s.map { it - '0' }

    fun control(weights: IntArray): Int =
        weights.indices.sumOf { weights[it] * d[it] } % 11 % 10

    return when (d.size) {
        10 -> control(intArrayOf(2, 4, 10, 3, 5, 9, 4, 6, 8)) == d[9]
        12 -> control(intArrayOf(7, 2, 4, 10, 3, 5, 9, 4, 6, 8)) == d[10] &&
                control(intArrayOf(3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8)) == d[11]
        else -> false
    }
}
