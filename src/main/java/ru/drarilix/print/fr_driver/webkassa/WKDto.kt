package ru.drarilix.print.fr_driver.webkassa

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * A request to the Webkassa API: the path it is POSTed to and its JSON body. Field names of the
 * requests are the API's JSON names.
 */
interface WKRequest {
    val path: String

    fun stringify(): String = Gson().toJson(this)
}

/** The "Data" payload of a Webkassa reply. */
interface WKResponse

/** One error of a reply. */
class Error(
    @SerializedName("Code") val code: Int,
    @SerializedName("Text") val text: String
)

/** The envelope of every reply: {"Data": ..., "Errors": [...]}. */
class WKAnswer(
    @SerializedName("Errors") val errors: List<Error>?
)

/** A unit of measure with its names in Russian, Kazakh and English. */
class WKUnit(val code: Int, val nameRu: String, val nameKz: String, val nameEn: String)

class ReqAuth(
    @SerializedName("Login") val login: String,
    @SerializedName("Password") val password: String
) : WKRequest {
    @Transient
    override val path = "/api/Authorize"
}

class ResAuth(@SerializedName("Token") val token: String) : WKResponse {
    constructor() : this("")
}

class ReqXReport(
    @SerializedName("Token") val token: String,
    @SerializedName("CashboxUniqueNumber") val cashbox: String
) : WKRequest {
    @Transient
    override val path = "/api/XReport"
}

class ReqZReport(
    @SerializedName("Token") val token: String,
    @SerializedName("CashboxUniqueNumber") val cashbox: String
) : WKRequest {
    @Transient
    override val path = "/api/ZReport"
}

/** OperationType 0: внесение, 1: изъятие. */
open class ReqMoneyOperation(
    @SerializedName("Token") val token: String,
    @SerializedName("CashboxUniqueNumber") val cashbox: String,
    @SerializedName("Sum") val sum: Double,
    @SerializedName("OperationType") val operationType: Int,
    @SerializedName("ExternalCheckNumber") val externalCheckNumber: String = java.util.UUID.randomUUID().toString()
) : WKRequest {
    @Transient
    override val path = "/api/MoneyOperation"
}

class ReqCashIn(token: String, cashbox: String, sum: Double) : ReqMoneyOperation(token, cashbox, sum, 0)

class ReqCashOut(token: String, cashbox: String, sum: Double) : ReqMoneyOperation(token, cashbox, sum, 1)

open class ResMoneyOperation(
    val OfflineMode: Boolean,
    val CashboxOfflineMode: Boolean,
    val DateTime: String,
    val Sum: Double,
    val Cashbox: Cashbox?
) : WKResponse {
    constructor() : this(false, false, "", 0.0, null)
}

class ResCashIn : ResMoneyOperation()

class ResCashOut : ResMoneyOperation()

class Cashbox(
    val UniqueNumber: String,
    val RegistrationNumber: String,
    val IdentityNumber: String,
    val Address: String,
    val Ofd: Ofd?
) {
    constructor() : this("", "", "", "", null)
}

class Ofd(val Name: String, val Host: String, val Code: Int) {
    constructor() : this("", "", 0)
}

/** Totals of one operation type in an X/Z report. */
class OperationTypeSummary(
    val PaymentsByTypesApiModel: Array<PaymentByType>,
    val Discount: Double,
    val Markup: Double,
    val Taken: Double,
    val Change: Double,
    val Count: Int,
    val VAT: Double
) {
    constructor() : this(arrayOf(), 0.0, 0.0, 0.0, 0.0, 0, 0.0)
}

class PaymentByType(val Sum: Double, val Type: Int) {
    constructor() : this(0.0, 0)
}

/** Необнуляемые суммы. */
class NonNullable(val Sell: Double, val Buy: Double, val ReturnSell: Double, val ReturnBuy: Double) {
    constructor() : this(0.0, 0.0, 0.0, 0.0)
}

class Payment(val Sum: Double, val PaymentTypeName: String, val PaymentType: Int) {
    constructor() : this(0.0, "", 0)
}

class Position(
    val PositionName: String,
    val PositionCode: String,
    val Count: Double,
    val Price: Double,
    val DiscountTenge: Double,
    val MarkupTenge: Double,
    val Tax: Double,
    val TaxPercent: Double,
    val Sum: Double,
    val UnitCode: Int,
    val Mark: String?
) {
    constructor() : this("", "", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 796, null)
}

/** One shift in the shift history. */
class Shift(
    val ShiftNumber: Int,
    val OpenDate: String,
    val CloseDate: String?
) : Parcelable {
    constructor() : this(0, "", null)

    constructor(src: Parcel) : this(src.readInt(), src.readString() ?: "", src.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ShiftNumber)
        dest.writeString(OpenDate)
        dest.writeString(CloseDate)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "Смена $ShiftNumber ($OpenDate)"

    companion object CREATOR : Parcelable.Creator<Shift> {
        override fun createFromParcel(parcel: Parcel): Shift = Shift(parcel)
        override fun newArray(size: Int): Array<Shift?> = arrayOfNulls(size)
    }
}

/** One document of a shift's control tape. */
class ResControlTapeItem(
    @SerializedName("OperationTypeText") val operationTypeText: String,
    @SerializedName("Sum") val sum: Double,
    @SerializedName("Date") val date: String,
    @SerializedName("EmployeeCode") val employeeCode: Int,
    @SerializedName("Number") val number: String,
    @SerializedName("IsOffline") val isOffline: Boolean,
    @SerializedName("ExternalOperationId") val externalOperationId: String?
) {
    constructor() : this("", 0.0, "", 0, "", false, null)
}
