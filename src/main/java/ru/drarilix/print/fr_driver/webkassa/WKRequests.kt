package ru.drarilix.print.fr_driver.webkassa

import com.google.gson.annotations.SerializedName

/** OperationType of a check: 2 продажа, 3 возврат продажи. */
internal const val OPERATION_SALE = 2
internal const val OPERATION_RETURN_SALE = 3

/** PaymentType of a check payment: 0 наличные, 1 банковская карта. */
internal const val PAYMENT_CASH = 0
internal const val PAYMENT_CARD = 1

/** TaxType of a position: 0 без НДС, 100 НДС. */
internal const val TAX_NONE = 0
internal const val TAX_VAT = 100

/** One goods line of a check. */
class ReqPosition(
    @SerializedName("Count") val count: Double,
    @SerializedName("Price") val price: Double,
    @SerializedName("TaxPercent") val taxPercent: Double,
    @SerializedName("Tax") val tax: Double,
    @SerializedName("TaxType") val taxType: Int,
    @SerializedName("PositionName") val positionName: String,
    @SerializedName("PositionCode") val positionCode: String,
    @SerializedName("Discount") val discount: Double,
    @SerializedName("Markup") val markup: Double,
    @SerializedName("SectionCode") val sectionCode: String,
    @SerializedName("IsStorno") val isStorno: Boolean,
    @SerializedName("MarkupDeleted") val markupDeleted: Boolean,
    @SerializedName("DiscountDeleted") val discountDeleted: Boolean,
    @SerializedName("UnitCode") val unitCode: Int,
    @SerializedName("Mark") val mark: String?
)

/** One payment of a check. */
class ReqPayment(
    @SerializedName("Sum") val sum: Double,
    @SerializedName("PaymentType") val paymentType: Int
)

/**
 * A check (sale or return). ExternalCheckNumber identifies the check on the service: a check
 * sent again with the same number is not registered twice, the service answers with the check
 * registered before (this is how a check is repeated).
 */
class ReqCheck(
    @SerializedName("Token") val token: String,
    @SerializedName("CashboxUniqueNumber") val cashbox: String,
    @SerializedName("OperationType") val operationType: Int,
    @SerializedName("Positions") val positions: List<ReqPosition>,
    @SerializedName("Payments") val payments: List<ReqPayment>,
    @SerializedName("Change") val change: Double,
    @SerializedName("RoundType") val roundType: Int,
    @SerializedName("ExternalCheckNumber") val externalCheckNumber: String,
    @SerializedName("CustomerEmail") val customerEmail: String?,
    @SerializedName("CustomerPhone") val customerPhone: String?
) : WKRequest {
    @Transient
    override val path = "/api/Check"
}

/** A registered check, found by its number in a shift. */
class ReqHistoryByNumber(
    @SerializedName("Token") val token: String,
    @SerializedName("CashboxUniqueNumber") val cashbox: String,
    @SerializedName("Number") val number: String,
    @SerializedName("ShiftNumber") val shiftNumber: Int
) : WKRequest {
    @Transient
    override val path = "/api/Check/HistoryByNumber"
}

/** The shifts of the cashbox, newest first. */
class ReqShiftHistory(
    @SerializedName("Token") val token: String,
    @SerializedName("CashboxUniqueNumber") val cashbox: String,
    @SerializedName("Skip") val skip: Int,
    @SerializedName("Take") val take: Int
) : WKRequest {
    @Transient
    override val path = "/api/Cashbox/ShiftHistory"
}

/** The control tape (all documents) of one shift. */
class ReqControlTape(
    @SerializedName("Token") val token: String,
    @SerializedName("CashboxUniqueNumber") val cashbox: String,
    @SerializedName("ShiftNumber") val shiftNumber: Int
) : WKRequest {
    @Transient
    override val path = "/api/Reports/ControlTape"
}
