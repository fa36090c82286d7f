/*
 * Maps 1 to cash, 2 to card, and any other id to PaymentTypeEmpty.
 */
package ru.drarilix.common

fun paymentTypeFromId(id: Int): PaymentType =
        when (id) {
            1 -> PaymentTypeCash()
            2 -> PaymentTypeCard()
            else -> PaymentTypeEmpty()
        }
