package ru.drarilix.multiversion.dbobjects

import kotlinx.serialization.Serializable

/**
 * Детализированные платежные реквизиты фирмы (5.5, Firms.PaymentReqDetails в JSON): расчётный
 * счёт, банк, БИК, корреспондентский счёт; kpp и inn - длины/варианты, как их передаёт сервер.
 */
@Serializable
class BankDetails(
    val personalAccount: String = "",
    val name: String = "",
    val bic: String = "",
    val correspAcc: String = "",
    val kpp: Array<Int> = arrayOf(),
    val inn: Array<Int> = arrayOf()
) {
    /** Наименование банка. */
    val bankName: String
        get() = name
}
