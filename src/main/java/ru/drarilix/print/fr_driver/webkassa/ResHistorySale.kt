/*
 * Holds the read-only details of one sold receipt: the cashbox identifiers and address, the
 * receipt number, time, shift and operation type, the payments, the totals with change, discount,
 * markup and tax, the line positions, and an offline flag.
 */
package ru.drarilix.print.fr_driver.webkassa

class ResHistorySale (
    val CashboxUniqueNumber: String,
    val CashboxRegistrationNumber: String,
    val CashboxIdentityNumber: String,
    val Address: String,

    val Number: String,
    val OrderNumber: Int,
    val RegistratedOn: String,
    val EmployeeName: String,
    val ShiftNumber: Int,
    val OperationType: Int,
    val OperationTypeText: String,

    val Payments: Array<Payment>,

    val Total: Double,
    val Change: Double,
    val Taken: Double,
    val Discount: Double,
    val MarkupPercent: Double,
    val Markup: Double,
    val TaxPercent: Double,
    val Tax: Double,
    val VatPayer: Boolean,

    val Positions: Array<Position>,

    val IsOffline: Boolean,
    val TicketUrl: String
    ) : WKResponse {

    /**
     * Every field gets an empty string, a zero, false or an empty array, so an instance can be
     * built without data and no field is ever null.
     */
    constructor() : this("", "", "",
        "", "", 0, "",
        "", 0, 0, "",
        arrayOf(), 0.0, 0.0,
        0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
        false, arrayOf(), false, "")
}
