/*
 * Money arithmetic on doubles kept to hundredths: discounts, VAT extraction, running-sum
 * correction and comparisons with a half-cent tolerance. Each calculation rounds its inputs with
 * roundMoney first, so results stay on whole cents.
 */
package ru.drarilix.common

import kotlin.math.abs

class MoneyUtils {
    class RunningSum(val money: Double, val sum: Double)

    companion object {
        fun roundMoney(v: Double): Double {
            // NaN and infinities fail this test and are returned unchanged. Math.rint rounds
            // halves to even, so 0.125 becomes 0.12.
            return if (Math.abs(v) <= Double.MAX_VALUE) {
                Math.rint(v * 100.0) / 100.0
            } else {
                v
            }
        }

        fun applyDiscount(sum: Double, discountPerc: Double) =
                roundMoney(
                        (roundMoney(sum)).let { it - getDiscount(it, discountPerc) })

        fun getDiscount(sum: Double, discountPerc: Double): Double =
                roundMoney(discountPerc * roundMoney(sum) / 100.0)

        /**
         * Spreads rounding error across lines. The money field holds the total of the rounded
         * values and sum holds the exact total, and each line takes up the cent difference. Three
         * lines of 0.333 give 0.33, 0.34 and 0.33, which total 1.00.
         */
        fun correctRunningSum(sum: Double, rs: RunningSum): Pair<Double, RunningSum> {
            val roundSum = roundMoney(sum)
            val newSum = rs.sum + sum
            val newMoney = rs.money + roundSum
            val correction = roundMoney(newSum - newMoney)
            val correctedSum = roundSum + correction
            val runningSum = RunningSum(newMoney + correction, newSum)

            return Pair(correctedSum, runningSum)
        }

        fun equalMoney(sum1: Double, sum2: Double): Boolean {
            // The half-cent tolerance absorbs floating-point error left after rounding.
            return abs(sum1 - sum2) < 0.005
        }

        fun greaterMoney(sum1: Double, sum2: Double): Boolean {
            return sum1 - sum2 > 0.005
        }

        fun greaterOrEqualMoney(sum1: Double, sum2: Double): Boolean {
            return sum1 - sum2 > -0.005
        }

        fun greaterZeroMoney(sum: Double): Boolean{
            return sum > 0.005
        }

        fun lowerMoney(sum1: Double, sum2: Double): Boolean {
            return sum2 - sum1 > 0.005
        }

        fun lowerOrEqualMoney(sum1: Double, sum2: Double): Boolean {
            return sum2 - sum1 > -0.005
        }

        fun extractVat(sum: Double, vatRate: Double): Double {
            // Gives the tax contained in a gross amount: 120 at rate 20 gives 20.
            return roundMoney(roundMoney(sum) * vatRate / (100.0 + vatRate))
        }
    }
}
