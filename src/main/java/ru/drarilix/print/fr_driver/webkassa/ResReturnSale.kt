/*
 * Gives a return the same shape as a sale: every argument passes unchanged to ResSale. Unlike
 * there, the cashbox here cannot be null.
 */
package ru.drarilix.print.fr_driver.webkassa

class ResReturnSale (
        checkNumber: String,
        dateTime: String,
        offlineMode: Boolean,
        cashboxOfflineMode: Boolean,
        cashbox: Cashbox,
        checkOrderNumber: Int,
        shiftNumber: Int,
        employeeName: String,
        ticketUrl: String
    ) : ResSale(
        checkNumber, dateTime, offlineMode, cashboxOfflineMode, cashbox,
        checkOrderNumber, shiftNumber, employeeName, ticketUrl
    )
