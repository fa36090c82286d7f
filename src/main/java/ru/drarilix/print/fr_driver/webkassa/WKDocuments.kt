/*
 * Builds Webkassa check requests from the app's printable documents, and printable documents from
 * the service's replies, then renders them to PDF. readDocument drives a document's variable
 * callbacks through an ExpressionEvaluator and collects goods positions, the document sum and the
 * payment type. createCheck turns positions into a ReqCheck whose only payment equals the
 * positions' total; the sale, payment and return builders all take this path. The repeat functions
 * choose the builder, the reply class and the print form by checkKind, which looks at the
 * document's class name. The WK*Document classes expose reports, checks and cash operations as
 * print-form variables, and showPdf prints one of them into a cache PDF and opens
 * WKDocumentActivity.
 */
package ru.drarilix.print.fr_driver.webkassa

import android.content.Context
import android.content.Intent
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToLong
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Globals
import ru.drarilix.print.DocumentPrinter
import ru.drarilix.print.PrintableDocument
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.print.fr_driver.FRUtils
import ru.drarilix.print.io.FileInterface
import ru.drarilix.print.printer_driver.PdfPrinter

/**
 * Rounds to hundredths with roundToLong, where ties go toward positive infinity: 12.3456 becomes
 * 1234.56, then 1235, then 12.35. Every money value in this file passes through it.
 */
private fun round2(v: Double): Double = (v * 100).roundToLong() / 100.0

/**
 * Renders [doc] by the print form [form] into a PDF file and shows it on the screen
 * ([WKDocumentActivity]). Runs on the calling thread, which must not be the UI thread.
 */
@Throws(MessageException::class)
fun showPdf(context: CommonMaterialActivity, doc: PrintableDocument, form: String) {
    // The file name is fixed, so each call overwrites the previous PDF; WKDocumentActivity reads
    // whatever is at this path when it opens.
    val file = File(context.cacheDir, "webkassa.pdf")
    // The file interface writes into this one file and starts no external application, so the PDF
    // is shown only by WKDocumentActivity.
    val ifs = FileInterface(context).apply {
        filePath = file.absolutePath
        multiPageMode = false
        startExternalApplication = false
    }
    // printNow must finish writing the file before the activity starts, because the activity reads
    // it straight away; that is why this must run off the UI thread.
    DocumentPrinter(context, context, doc).printNow("Webkassa", form, PdfPrinter(context), ifs)
    context.startActivity(
        Intent(context, WKDocumentActivity::class.java).putExtra(WKDocumentActivity.EXTRA_FILE, file.absolutePath)
    )
}

/**
 * Base of the printable Webkassa documents: sets the taxpayer (TaxPayer.*) and cashbox
 * (Cashbox.*) variables; the subclasses add their own.
 */
abstract class WKPrintableDocument(protected val settings: WKSettings) : PrintableDocument {
    /**
     * Cashbox.UniqueNumber here comes from the settings and is a default only; setCashbox or a
     * subclass header may replace it later. The VAT flag is passed as 1 or 0, not as a Boolean.
     */
    override fun onStartDocument(evaluator: ExpressionEvaluator, docType: String?) {
        evaluator.setVariable("TaxPayer", "Name", settings.taxPayerName)
        evaluator.setVariable("TaxPayer", "IN", settings.taxPayerIN)
        evaluator.setVariable("TaxPayer", "VAT", if (settings.taxPayerVat) 1 else 0)
        evaluator.setVariable("TaxPayer", "VATSeria", settings.taxPayerVatSeria)
        evaluator.setVariable("TaxPayer", "VATNumber", settings.taxPayerVatNumber)
        evaluator.setVariable("Cashbox", "UniqueNumber", settings.cashbox)
    }

    /**
     * A null cashbox keeps the values set in onStartDocument. A missing OFD gives empty OfdName
     * and OfdHost, so forms never see null there.
     */
    protected fun setCashbox(evaluator: ExpressionEvaluator, cashbox: Cashbox?) {
        cashbox ?: return
        evaluator.setVariable("Cashbox", "UniqueNumber", cashbox.UniqueNumber)
        evaluator.setVariable("Cashbox", "RegistrationNumber", cashbox.RegistrationNumber)
        evaluator.setVariable("Cashbox", "IdentityNumber", cashbox.IdentityNumber)
        evaluator.setVariable("Cashbox", "Address", cashbox.Address)
        evaluator.setVariable("Cashbox", "OfdName", cashbox.Ofd?.Name ?: "")
        evaluator.setVariable("Cashbox", "OfdHost", cashbox.Ofd?.Host ?: "")
    }

    /**
     * Defaults: no rows and empty hooks, so a subclass overrides only what its form prints.
     */
    override fun onStartPage(pageNumber: Int, evaluator: ExpressionEvaluator) {}
    override fun getRowCount(): Int = 0
    override fun setDocHeaderVariables(evaluator: ExpressionEvaluator) {}
    override fun setDocRowVariables(rowIndex: Int, evaluator: ExpressionEvaluator) {}
    override fun setDocFooterVariables(evaluator: ExpressionEvaluator) {}
    override fun setPageHeaderVariables(evaluator: ExpressionEvaluator) {}
    override fun setPageFooterVariables(evaluator: ExpressionEvaluator) {}
    override fun onComplete() {}
}

/**
 * An X or Z report. Header: Report.* (numbers, dates, sums in the cashbox), the non-zeroing
 * sums (Report.StartSell ... Report.EndReturnBuy); one row per operation type (продажа, возврат
 * продажи, покупка, возврат покупки) with Row.Name, Count, Taken, Discount, Markup, Change, VAT,
 * Cash and Card.
 */
class XReportDocument(settings: WKSettings, private val rep: ResXReport) : WKPrintableDocument(settings) {
    /**
     * The four operation types in a fixed print order. A section may be null, and then its row
     * prints zeros.
     */
    private val rows = listOf(
        "Продажа" to rep.Sell,
        "Возврат продажи" to rep.ReturnSell,
        "Покупка" to rep.Buy,
        "Возврат покупки" to rep.ReturnBuy
    )

    override fun onStartDocument(evaluator: ExpressionEvaluator, docType: String?) {
        super.onStartDocument(evaluator, docType)
        // The same class prints both reports; it is a Z-report only when the reply is a
        // ResZReport.
        evaluator.setVariable("Doc", "Descr", if (rep is ResZReport) "Z-отчёт" else "X-отчёт")
        evaluator.setVariable("Doc", "Number", rep.ReportNumber)
    }

    override fun getRowCount(): Int = rows.size

    override fun setDocHeaderVariables(evaluator: ExpressionEvaluator) {
        // The report's taxpayer values replace those from the settings only when they are
        // non-empty.
        if (rep.TaxPayerName.isNotEmpty()) evaluator.setVariable("TaxPayer", "Name", rep.TaxPayerName)
        if (rep.TaxPayerIN.isNotEmpty()) evaluator.setVariable("TaxPayer", "IN", rep.TaxPayerIN)
        evaluator.setVariable("Cashbox", "SN", rep.CashboxSN)
        evaluator.setVariable("Cashbox", "RN", rep.CashboxRN)
        evaluator.setVariable("Cashbox", "IN", rep.CashboxIN)
        evaluator.setVariable("Cashbox", "OfdName", rep.Ofd?.Name ?: "")
        evaluator.setVariable("Report", "StartOn", rep.StartOn)
        evaluator.setVariable("Report", "ReportOn", rep.ReportOn)
        evaluator.setVariable("Report", "CloseOn", rep.CloseOn)
        evaluator.setVariable("Report", "ReportNumber", rep.ReportNumber)
        evaluator.setVariable("Report", "ShiftNumber", rep.ShiftNumber)
        evaluator.setVariable("Report", "DocumentCount", rep.DocumentCount)
        evaluator.setVariable("Report", "SumInCashbox", rep.SumInCashbox)
        evaluator.setVariable("Report", "TakeMoneySum", rep.TakeMoneySum)
        evaluator.setVariable("Report", "PutMoneySum", rep.PutMoneySum)
        evaluator.setVariable("Report", "CashierCode", rep.CashierCode)
        evaluator.setVariable("Report", "ControlSum", rep.ControlSum)
        // Reported as offline (1) when either the report or the cashbox is flagged offline.
        evaluator.setVariable("Report", "OfflineMode", if (rep.OfflineMode || rep.CashboxOfflineMode) 1 else 0)
        setNonNullable(evaluator, "Start", rep.StartNonNullable)
        setNonNullable(evaluator, "End", rep.EndNonNullable)
    }

    /**
     * The prefix builds names such as StartSell or EndReturnBuy. A null block sets all four to
     * 0.0, so the form's variables always exist.
     */
    private fun setNonNullable(evaluator: ExpressionEvaluator, prefix: String, n: NonNullable?) {
        evaluator.setVariable("Report", prefix + "Sell", n?.Sell ?: 0.0)
        evaluator.setVariable("Report", prefix + "Buy", n?.Buy ?: 0.0)
        evaluator.setVariable("Report", prefix + "ReturnSell", n?.ReturnSell ?: 0.0)
        evaluator.setVariable("Report", prefix + "ReturnBuy", n?.ReturnBuy ?: 0.0)
    }

    override fun setDocRowVariables(rowIndex: Int, evaluator: ExpressionEvaluator) {
        // Row order matches the rows list. A null section prints zero count and sums.
        val (name, s) = rows[rowIndex]
        evaluator.setVariable("Row", "Name", name)
        evaluator.setVariable("Row", "Count", s?.Count ?: 0)
        evaluator.setVariable("Row", "Taken", s?.Taken ?: 0.0)
        evaluator.setVariable("Row", "Discount", s?.Discount ?: 0.0)
        evaluator.setVariable("Row", "Markup", s?.Markup ?: 0.0)
        evaluator.setVariable("Row", "Change", s?.Change ?: 0.0)
        evaluator.setVariable("Row", "VAT", s?.VAT ?: 0.0)
        val payments = s?.PaymentsByTypesApiModel ?: arrayOf()
        // Payments are summed by type; a payment of any type other than cash or card is counted in
        // neither column.
        evaluator.setVariable("Row", "Cash", payments.filter { it.Type == PAYMENT_CASH }.sumOf { it.Sum })
        evaluator.setVariable("Row", "Card", payments.filter { it.Type == PAYMENT_CARD }.sumOf { it.Sum })
    }
}

/** The header of a registered check. */
class WKCheckHeader(
    val number: String,
    val orderNumber: Int,
    val dateTime: String,
    val employeeName: String,
    val shiftNumber: Int,
    val operationTypeText: String,
    val total: Double,
    val change: Double,
    val taken: Double,
    val discount: Double,
    val markup: Double,
    val tax: Double,
    val taxPercent: Double,
    val isOffline: Boolean,
    val ticketUrl: String,
    val cashbox: Cashbox?
)

/**
 * A registered check. Header: Check.* (Number, OrderNumber, DateTime, EmployeeName, ShiftNumber,
 * OperationTypeText, Total, Change, Taken, Discount, Markup, Tax, TaxPercent, IsOffline,
 * TicketUrl, Cash, Card, Copy = 1 for a duplicate) plus Doc.Descr/Number/Date/Sum; one row per
 * position: Row.Name, Code, Count, Price, Discount, Markup, Tax, TaxPercent, Sum, Unit, Mark.
 */
open class WKCheckDocument(
    settings: WKSettings,
    private val header: WKCheckHeader,
    private val positions: List<Position>,
    private val payments: List<Payment>,
    private val isCopy: Boolean
) : WKPrintableDocument(settings) {

    override fun onStartDocument(evaluator: ExpressionEvaluator, docType: String?) {
        super.onStartDocument(evaluator, docType)
        // The check's own cashbox replaces the settings' UniqueNumber set by the base class.
        setCashbox(evaluator, header.cashbox)
    }

    override fun getRowCount(): Int = positions.size

    override fun setDocHeaderVariables(evaluator: ExpressionEvaluator) {
        // Check.* carries the check fields, and Doc.* repeats the generic ones at the end, so both
        // kinds of form variables are available.
        evaluator.setVariable("Check", "Number", header.number)
        evaluator.setVariable("Check", "OrderNumber", header.orderNumber)
        evaluator.setVariable("Check", "DateTime", header.dateTime)
        evaluator.setVariable("Check", "EmployeeName", header.employeeName)
        evaluator.setVariable("Check", "ShiftNumber", header.shiftNumber)
        evaluator.setVariable("Check", "OperationTypeText", header.operationTypeText)
        evaluator.setVariable("Check", "Total", header.total)
        evaluator.setVariable("Check", "Change", header.change)
        evaluator.setVariable("Check", "Taken", header.taken)
        evaluator.setVariable("Check", "Discount", header.discount)
        evaluator.setVariable("Check", "Markup", header.markup)
        evaluator.setVariable("Check", "Tax", header.tax)
        evaluator.setVariable("Check", "TaxPercent", header.taxPercent)
        evaluator.setVariable("Check", "IsOffline", if (header.isOffline) 1 else 0)
        evaluator.setVariable("Check", "TicketUrl", header.ticketUrl)
        // Cash and Card are sums filtered by payment type: payments of 500 cash and 300 card give
        // Cash 500 and Card 300.
        evaluator.setVariable("Check", "Cash", payments.filter { it.PaymentType == PAYMENT_CASH }.sumOf { it.Sum })
        evaluator.setVariable("Check", "Card", payments.filter { it.PaymentType == PAYMENT_CARD }.sumOf { it.Sum })
        evaluator.setVariable("Check", "Copy", if (isCopy) 1 else 0)
        evaluator.setVariable("Doc", "Descr", header.operationTypeText)
        evaluator.setVariable("Doc", "Number", header.number)
        evaluator.setVariable("Doc", "Date", header.dateTime)
        evaluator.setVariable("Doc", "Sum", header.total)
    }

    override fun setDocRowVariables(rowIndex: Int, evaluator: ExpressionEvaluator) {
        val p = positions[rowIndex]
        evaluator.setVariable("Row", "Name", p.PositionName)
        evaluator.setVariable("Row", "Code", p.PositionCode)
        evaluator.setVariable("Row", "Count", p.Count)
        evaluator.setVariable("Row", "Price", p.Price)
        evaluator.setVariable("Row", "Discount", p.DiscountTenge)
        evaluator.setVariable("Row", "Markup", p.MarkupTenge)
        evaluator.setVariable("Row", "Tax", p.Tax)
        evaluator.setVariable("Row", "TaxPercent", p.TaxPercent)
        evaluator.setVariable("Row", "Sum", p.Sum)
        // The unit name is looked up in getUnits by the position's UnitCode; an unknown code
        // prints an empty name.
        evaluator.setVariable("Row", "Unit", getUnits()[p.UnitCode]?.nameRu ?: "")
        // A position without a mark prints an empty string.
        evaluator.setVariable("Row", "Mark", p.Mark ?: "")
    }

    companion object {
        /**
         * Maps a history reply to a header. The cashbox is built from separate reply fields with
         * no OFD, so OfdName and OfdHost print empty for history checks.
         */
        internal fun header(rep: ResHistorySale): WKCheckHeader = WKCheckHeader(
            rep.Number, rep.OrderNumber, rep.RegistratedOn, rep.EmployeeName, rep.ShiftNumber,
            rep.OperationTypeText, rep.Total, rep.Change, rep.Taken, rep.Discount, rep.Markup,
            rep.Tax, rep.TaxPercent, rep.IsOffline, rep.TicketUrl,
            Cashbox(rep.CashboxUniqueNumber, rep.CashboxRegistrationNumber, rep.CashboxIdentityNumber, rep.Address, null)
        )

        /** Loads a registered check from the service history by its shift and number. */
        internal suspend fun loadHistory(conn: WKConnection, settings: WKSettings, shift: Int, number: String): ResHistorySale {
            // A token is fetched on every call; the history is then queried by check number and
            // shift for the cashbox in the settings.
            val token = conn.getToken()
            return conn.sendRequestGetObject(ReqHistoryByNumber(token, settings.cashbox, number, shift), ResHistorySale::class.java)
        }
    }
}

/** A sale check loaded back from the service history. */
class SaleHistoryDocument(settings: WKSettings, rep: ResHistorySale, isCopy: Boolean) :
    WKCheckDocument(settings, WKCheckDocument.header(rep), rep.Positions.toList(), rep.Payments.toList(), isCopy) {
    /**
     * Loads the check from history and wraps it; only the class differs from
     * ReturnSaleHistoryDocument.
     */
    companion object {
        /** [isCopy]: the check is printed again (a duplicate) rather than just registered. */
        suspend fun load(conn: WKConnection, settings: WKSettings, shift: Int, number: String, isCopy: Boolean): SaleHistoryDocument =
            SaleHistoryDocument(settings, WKCheckDocument.loadHistory(conn, settings, shift, number), isCopy)
    }
}

/** A return check loaded back from the service history. */
class ReturnSaleHistoryDocument(settings: WKSettings, rep: ResHistorySale, isCopy: Boolean) :
    WKCheckDocument(settings, WKCheckDocument.header(rep), rep.Positions.toList(), rep.Payments.toList(), isCopy) {
    companion object {
        /**
         * Uses the same history request as the sale; only the document class differs.
         */
        suspend fun load(conn: WKConnection, settings: WKSettings, shift: Int, number: String, isCopy: Boolean): ReturnSaleHistoryDocument =
            ReturnSaleHistoryDocument(settings, WKCheckDocument.loadHistory(conn, settings, shift, number), isCopy)
    }
}

/**
 * A cash operation of the control tape. Header: Operation.Descr, Number, Date, Sum, ShiftNumber,
 * EmployeeCode, IsOffline, plus Doc.Descr/Number/Date/Sum.
 */
open class WKMoneyDocument(
    settings: WKSettings,
    private val descr: String,
    private val shift: Int,
    private val item: ResControlTapeItem
) : WKPrintableDocument(settings) {
    /**
     * A cash operation has no rows, so the whole form is driven by these header variables.
     */
    override fun setDocHeaderVariables(evaluator: ExpressionEvaluator) {
        evaluator.setVariable("Operation", "Descr", descr)
        evaluator.setVariable("Operation", "Number", item.number)
        evaluator.setVariable("Operation", "Date", item.date)
        evaluator.setVariable("Operation", "Sum", item.sum)
        evaluator.setVariable("Operation", "ShiftNumber", shift)
        evaluator.setVariable("Operation", "EmployeeCode", item.employeeCode)
        evaluator.setVariable("Operation", "IsOffline", if (item.isOffline) 1 else 0)
        evaluator.setVariable("Doc", "Descr", descr)
        evaluator.setVariable("Doc", "Number", item.number)
        evaluator.setVariable("Doc", "Date", item.date)
        evaluator.setVariable("Doc", "Sum", item.sum)
    }
}

/** Внесение денег в кассу, from the control tape. */
class CashInDocument(settings: WKSettings, shift: Int, item: ResControlTapeItem) :
    WKMoneyDocument(settings, "Внесение денег в кассу", shift, item) {
    companion object {
        /**
         * The settings are read again from the preferences through Globals.context rather than
         * taken from the caller.
         */
        suspend fun load(conn: WKConnection, shift: Int, item: ResControlTapeItem): CashInDocument =
            CashInDocument(Utils.getSettings(Globals.context), shift, item)
    }
}

/** Изъятие денег из кассы, from the control tape. */
class CashOutDocument(settings: WKSettings, shift: Int, item: ResControlTapeItem) :
    WKMoneyDocument(settings, "Изъятие денег из кассы", shift, item) {
    companion object {
        suspend fun load(conn: WKConnection, shift: Int, item: ResControlTapeItem): CashOutDocument =
            CashOutDocument(Utils.getSettings(Globals.context), shift, item)
    }
}

// ---------------------------------------------------------------------------------------------
// Checks built from the app's documents

/** The goods lines, the sum and the payment type of a document, read through its variables. */
private class DocLines(
    val positions: List<ReqPosition>,
    val docSum: Double,
    val paymentType: Int,
    val descr: String,
    val number: String
) {
    /**
     * Each position counts as count × price − discount + markup, rounded once at the end: 2 ×
     * 10.50 − 1 + 0 gives 20.00.
     */
    val positionsSum: Double get() = round2(positions.sumOf { it.count * it.price - it.discount + it.markup })
}

/**
 * Any exception, or a null value, reads as an empty string, so a variable missing from a document
 * does not abort reading.
 */
private fun ExpressionEvaluator.str(group: String, name: String): String =
    runCatching { getStringVariable(group, name) ?: "" }.getOrDefault("")

/**
 * Any failure reads as 0.0; a row without Count therefore reads 0 and is skipped in readDocument.
 */
private fun ExpressionEvaluator.dbl(group: String, name: String): Double =
    runCatching { getDoubleVariable(group, name) }.getOrDefault(0.0)

/**
 * Calls the document's hooks in order (start document, header, page, each row, footer), so
 * variables set by an earlier hook can be used in later ones.
 */
private fun readDocument(context: Context, settings: WKSettings, doc: PrintableDocument): DocLines {
    val expr = ExpressionEvaluator(context)
    doc.onStartDocument(expr, null)
    // The document is read as one page, so Page.Number is set to 1 before the header hooks run.
    expr.setVariable("Page", "Number", 1)
    doc.setDocHeaderVariables(expr)
    doc.onStartPage(1, expr)
    doc.setPageHeaderVariables(expr)
    val positions = mutableListOf<ReqPosition>()
    for (i in 0 until doc.getRowCount()) {
        expr.setVariable("Row", "Number", i + 1)
        doc.setDocRowVariables(i, expr)
        val count = expr.dbl("Row", "Count")
        // Rows with zero or negative count are dropped, but positionCode still uses the source row
        // number, so codes can have gaps.
        if (count <= 0) continue
        val sum = round2(expr.dbl("Row", "Sum"))
        var price = round2(expr.dbl("Row", "Price"))
        // A missing price is derived from the sum: sum 10, count 3 gives a price of 3.33.
        if (price <= 0) price = round2(sum / count)
        // The gap between count × price and the row sum becomes a discount if positive or a markup
        // if negative. From the example above, 3 × 3.33 − 10 = −0.01 gives a markup of 0.01, so
        // the position still totals 10.00.
        val diff = round2(count * price - sum)
        // GoodDescr is used when GoodFullName is blank; the customs number and country are then
        // appended by FRUtils.
        val fullName = expr.str("Row", "GoodFullName").ifBlank { expr.str("Row", "GoodDescr") }
        val name = FRUtils.getGoodFullName(fullName, expr.str("Row", "GTD"), expr.str("Row", "Country"))
        // The code counts only if it parses as an integer and is a key of getUnits; otherwise it
        // falls back to 796.
        val unitCode = expr.str("Row", "UnitCode").trim().toIntOrNull()?.takeIf { getUnits().containsKey(it) } ?: 796
        val vat = expr.dbl("Row", "VatValue")
        // VAT applies only when the taxpayer is a VAT payer and the row has a positive rate. The
        // tax is taken out of the VAT-inclusive sum: sum 112 at 12% gives 112 × 12 / 112 = 12.
        val withVat = settings.taxPayerVat && vat > 0
        // The mark is the first non-blank entry of Labels split on ", ", or null when there is
        // none.
        val mark = expr.str("Row", "Labels").split(", ").firstOrNull { it.isNotBlank() }
        positions += ReqPosition(
            count = count,
            price = price,
            taxPercent = if (withVat) vat else 0.0,
            tax = if (withVat) round2(sum * vat / (100 + vat)) else 0.0,
            taxType = if (withVat) TAX_VAT else TAX_NONE,
            positionName = name,
            positionCode = (i + 1).toString(),
            discount = if (diff > 0) diff else 0.0,
            markup = if (diff < 0) -diff else 0.0,
            sectionCode = "0",
            isStorno = false,
            markupDeleted = false,
            discountDeleted = false,
            unitCode = unitCode,
            mark = mark
        )
    }
    // The footer hook runs before Doc.PaymentType and Doc.Sum are read, so values set only in the
    // footer are included.
    doc.setDocFooterVariables(expr)
    // Only PaymentType 2 maps to card; any other value, or a missing one, maps to cash.
    val paymentType = if (runCatching { expr.getIntVariable("Doc", "PaymentType") }.getOrDefault(0) == 2) PAYMENT_CARD else PAYMENT_CASH
    val result = DocLines(positions, round2(expr.dbl("Doc", "Sum")), paymentType, expr.str("Doc", "Descr"), expr.str("Doc", "Number"))
    // The result is built before the evaluator is closed; an error on close is ignored.
    runCatching { expr.close() }
    return result
}

private fun createCheck(
    token: String,
    settings: WKSettings,
    operationType: Int,
    numDoc: String,
    address: String,
    positions: List<ReqPosition>,
    paymentType: Int
): ReqCheck {
    // Happens, for example, when every row had a zero count and was skipped by readDocument.
    if (positions.isEmpty())
        throw MessageException("В документе нет строк для чека.")
    // The only payment equals the positions' total and change is 0, so the check always balances;
    // the document's own Sum is not used here.
    val total = round2(positions.sumOf { it.count * it.price - it.discount + it.markup })
    // An address with '@' is sent as an email and any other non-empty text as a phone; an empty
    // address sends neither.
    val addr = address.trim()
    return ReqCheck(
        token = token,
        cashbox = settings.cashbox,
        operationType = operationType,
        positions = positions,
        payments = listOf(ReqPayment(total, paymentType)),
        change = 0.0,
        roundType = 2,
        externalCheckNumber = numDoc,
        customerEmail = if (addr.contains('@')) addr else null,
        customerPhone = if (addr.isNotEmpty() && !addr.contains('@')) addr else null
    )
}

/** The sale check of a document. */
fun createSaleRequest(context: Context, token: String, settings: WKSettings, numDoc: String, address: String, doc: PrintableDocumentCheck): WKRequest {
    // A sale check uses the document rows as read, with OPERATION_SALE.
    val lines = readDocument(context, settings, doc)
    return createCheck(token, settings, OPERATION_SALE, numDoc, address, lines.positions, lines.paymentType)
}

/**
 * The check of a payment (PKO). When the payment covers exactly the goods of its rows, those
 * are the positions; otherwise (an advance, a part payment) the check has one position, the
 * payment itself.
 */
fun createPaymentRequest(context: Context, token: String, settings: WKSettings, numDoc: String, address: String, doc: PrintableDocumentCheck): WKRequest {
    val lines = readDocument(context, settings, doc)
    // A payment differs from a sale only in how its positions are chosen.
    val positions = paymentPositions(context, doc, lines)
    return createCheck(token, settings, OPERATION_SALE, numDoc, address, positions, lines.paymentType)
}

private fun paymentPositions(context: Context, doc: PrintableDocumentCheck, lines: DocLines): List<ReqPosition> =
    if (lines.positions.isNotEmpty() && abs(lines.positionsSum - lines.docSum) < 0.005) {
        lines.positions
    } else {
        // This check applies only in the fallback branch; matching rows skip it.
        if (lines.docSum <= 0)
            throw MessageException("Сумма оплаты не указана.")
        // Named "Аванс" when the document has no rows or its rows total under 0.005, otherwise
        // "Оплата"; the number is appended when known, e.g. "Оплата по документу №15".
        val name = (if (FRUtils.isAdvance(context, doc, lines.positionsSum)) "Аванс" else "Оплата") +
                (if (lines.number.isNotBlank()) " по документу №${lines.number}" else "")
        // One position: count 1, price equal to the payment, no VAT, no discount or markup, unit
        // 796, and no mark.
        listOf(ReqPosition(1.0, lines.docSum, 0.0, 0.0, TAX_NONE, name, "1", 0.0, 0.0, "0",
            false, false, false, 796, null))
    }

/** The return check of a document. */
fun createReturnSaleRequest(context: Context, token: String, settings: WKSettings, numDoc: String, address: String, doc: PrintableDocumentCheck): WKRequest {
    // Same positions as a sale, but with OPERATION_RETURN_SALE.
    val lines = readDocument(context, settings, doc)
    return createCheck(token, settings, OPERATION_RETURN_SALE, numDoc, address, lines.positions, lines.paymentType)
}

// ---------------------------------------------------------------------------------------------
// Repeating a check

private enum class CheckKind { Sale, Payment, Return }

/**
 * The kind of check a document registers: payments (PKO) a payment check, purchases (Buy) a
 * return check, everything else a sale check.
 */
private fun checkKind(doc: PrintableDocumentCheck): CheckKind {
    // The kind depends on the class name, so renaming a document class changes its check. PKO is
    // tested first, so a name that contains both PKO and Buy gives a payment check.
    val name = doc.javaClass.simpleName
    return when {
        name.contains("PKO", ignoreCase = true) -> CheckKind.Payment
        name.contains("Buy", ignoreCase = true) -> CheckKind.Return
        else -> CheckKind.Sale
    }
}

/**
 * The check of the document sent again under the identifier it was registered with: the
 * service does not register it twice and answers with the check registered before.
 */
fun createRepeatRequest(context: Context, token: String, settings: WKSettings, doc: PrintableDocumentCheck): WKRequest {
    // checkNumber must have been stored when the check was first registered; if it is blank, there
    // is nothing to repeat.
    val numDoc = doc.checkNumber
    if (numDoc.isNullOrBlank())
        throw MessageException("Чек по документу не пробивался.")
    return when (checkKind(doc)) {
        // The address is passed empty, so the repeated request carries no email or phone.
        CheckKind.Sale -> createSaleRequest(context, token, settings, numDoc, "", doc)
        CheckKind.Payment -> createPaymentRequest(context, token, settings, numDoc, "", doc)
        CheckKind.Return -> createReturnSaleRequest(context, token, settings, numDoc, "", doc)
    }
}

/** The reply class of [createRepeatRequest]. */
@Suppress("UNCHECKED_CAST")
fun getRepeatResponseClass(doc: PrintableDocumentCheck): Class<WKResponse> =
    (if (checkKind(doc) == CheckKind.Return) ResReturnSale::class.java else ResSale::class.java) as Class<WKResponse>

/** The print form of the repeated check. */
@Throws(MessageException::class)
fun loadRepeatForm(context: Context, doc: PrintableDocumentCheck): String {
    // Only returns use their own form; payments and sales share the "Продажа" form.
    val name = if (checkKind(doc) == CheckKind.Return) "Возврат продажи" else "Продажа"
    return Utils.loadForm(context, name) ?: throw MessageException("Не настроена печатная форма $name.")
}

/** A duplicate of the check: the header from the service's reply, the positions from the document. */
fun createRepeatPrintableDoc(context: Context, settings: WKSettings, doc: PrintableDocumentCheck, rep: WKResponse): PrintableDocument {
    val sale = rep as ResSale
    // The document is read again, so the duplicate lists the same positions that were sent.
    val lines = readDocument(context, settings, doc)
    // Payments take their positions from paymentPositions, as in createPaymentRequest, so the
    // duplicate's lines match those sent for the payment.
    val source = if (checkKind(doc) == CheckKind.Payment) paymentPositions(context, doc, lines) else lines.positions
    val positions = source.map {
        // Each position's sum is recomputed with the same formula as positionsSum.
        val sum = round2(it.count * it.price - it.discount + it.markup)
        Position(it.positionName, it.positionCode, it.count, it.price, it.discount, it.markup, it.tax, it.taxPercent, sum, it.unitCode, it.mark)
    }
    // The total is the sum of the rounded position sums; it is also used as the amount taken, with
    // change 0 and TaxPercent 0.
    val total = round2(positions.sumOf { it.Sum })
    val header = WKCheckHeader(
        sale.CheckNumber, sale.CheckOrderNumber, sale.DateTime, sale.EmployeeName, sale.ShiftNumber,
        if (checkKind(doc) == CheckKind.Return) "Возврат продажи" else "Продажа",
        total, 0.0, total, positions.sumOf { it.DiscountTenge }, positions.sumOf { it.MarkupTenge },
        positions.sumOf { it.Tax }, 0.0, sale.OfflineMode || sale.CashboxOfflineMode, sale.TicketUrl, sale.Cashbox
    )
    // One payment of the full total in the document's payment type; isCopy is true, so forms see
    // Check.Copy = 1.
    return WKCheckDocument(settings, header, positions, listOf(Payment(total, "", lines.paymentType)), true)
}
