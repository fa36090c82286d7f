/*
 * Carries a sale's result: check number, time, offline flags, cashbox, order and shift numbers,
 * cashier and ticket link.
 */
package ru.drarilix.print.fr_driver.webkassa

open class ResSale (
    val CheckNumber: String,
    val DateTime: String,
    val OfflineMode: Boolean,
    val CashboxOfflineMode: Boolean,
    val Cashbox: Cashbox?,
    val CheckOrderNumber: Int,
    val ShiftNumber: Int,
    val EmployeeName: String,
    val TicketUrl: String) : WKResponse {

    /**
     * Only Cashbox defaults to null here.
     */
    constructor() : this("", "", false, false, null,
    0, 0, "", "")
}
