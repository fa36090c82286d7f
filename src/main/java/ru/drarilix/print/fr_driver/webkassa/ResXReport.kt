/*
 * Holds X-report figures: taxpayer and cashbox identity, report and shift times and numbers,
 * document count, the sell, return-sell, buy and return-buy summaries, the cash in the cashbox,
 * the sums taken and put, and the offline and VAT flags. Every property starts at an empty, zero,
 * false or null value, and no code in this class changes them. The var properties have private
 * setters, so other classes cannot assign them.
 */
package ru.drarilix.print.fr_driver.webkassa

open class ResXReport : WKResponse {

    val TaxPayerName: String = ""
    val TaxPayerIN: String = ""
    val TaxPayerVATSeria: String = ""
    val TaxPayerVATNumber: String = ""
    val CashboxSN: String = ""
    val CashboxRN: String = ""
    var CashboxIN: Int = 0
        private set
    val StartOn: String = ""
    val ReportOn: String = ""
    val CloseOn: String = ""
    var ReportNumber: Int = 0
        private set
    var ShiftNumber: Int = 0
        private set
    var DocumentCount: Int = 0
        private set
    /**
     * These four operation summaries stay null until set, so readers must handle their absence.
     */
    var Sell: OperationTypeSummary? = null
        private set
    var ReturnSell: OperationTypeSummary? = null
        private set
    var Buy: OperationTypeSummary? = null
        private set
    var ReturnBuy: OperationTypeSummary? = null
        private set
    var SumInCashbox: Double = 0.0
        private set
    var TakeMoneySum: Double = 0.0
        private set
    var PutMoneySum: Double = 0.0
        private set
    var CashierCode: Int = 0
        private set
    val ControlSum: String = ""
    var OfflineMode: Boolean = false
        private set
    var CashboxOfflineMode: Boolean = false
        private set
    var TaxPayerVAT: Boolean = false
        private set
    var StartNonNullable: NonNullable? = null
        private set
    var EndNonNullable: NonNullable? = null
        private set
    var Ofd: Ofd? = null
        private set
}
