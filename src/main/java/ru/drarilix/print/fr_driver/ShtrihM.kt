/*
 * Drives a fiscal register through a classic_interface object. Every public operation runs inside
 * executeSafely, which connects over TCP or Bluetooth serial, returns the device to a monitor
 * state, runs a body and always disconnects. Check bodies replay the document's header, row and
 * footer hooks into an ExpressionEvaluator, open a check, register items through sellItem or
 * returnItem with a running sum carried along each row, set payment totals, close the check and
 * read its number from an operation register. That number reaches doc.onFiscalCheckPrinted on the
 * main thread. Device error codes become DriverException and then MessageException.
 */
package ru.drarilix.print.fr_driver

import android.app.Activity
import android.content.Context
import android.content.Intent

import java.math.BigInteger

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.MoneyUtils.RunningSum
import ru.drarilix.common.PaymentTypeCard
import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.common.barcode.MarkCodeParser
import ru.drarilix.common.checkInn
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrintableDocument
import ru.drarilix.print.PrintableDocumentCheck
import ru.drarilix.print.io.FRBluetoothInterface
import ru.drarilix.print.io.FRWiFiInterface
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.resources.R
import ru.talrevo.fr_drv_ng.classic_interface.classic_interface

/**
 * Драйвер ККТ Штрих-М
 */
class ShtrihM(private val context: Context) : FRDriver() {
    /**
     * Set by stop() and cleared by every connectDriver call, so an earlier stop does not end a
     * later session. Only the OfdExchange polling loop reads it.
     */
    private var stop = false
    /**
     * True only while zReport runs its executeSafely call. It lets resetToMonitorState skip the
     * session-older-than-24-hours refusal so the report itself can run. It is reset in a finally
     * block, so a failed report does not leave it set.
     */
    private var zReportInProgress = false
    /**
     * Default settings used until init or onSettingsIntentResult replaces them. The FFD version
     * chooses the marking-code and buyer-tag paths, and settings.password is applied before each
     * document.
     */
    private var settings = ShtrihMSettings(VersionFfd.VERSION_1_2, 30)
    /**
     * A single scope is shared by every callback, and stop() cancels the callbacks still pending in it.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    override fun toString(): String {
        return context.getString(R.string.shtrihm)
    }

    /**
     * The current settings travel to the settings activity serialized under the "Settings" extra.
     * onSettingsIntentResult reads the same key back.
     */
    override fun getSettingsIntent(activity: Activity, ifs: PrinterInterface): Intent {
        return Intent(activity, ShtrihMSettingsActivity::class.java).apply {
            putExtra("Settings", settings.serialize())
        }
    }

    override fun onSettingsIntentResult(c: Context, ifs: PrinterInterface, resultCode: Int, data: Intent) {
        // Any result other than RESULT_OK keeps the current settings. A missing extra also returns
        // early, so settings are never replaced with a null value. Nothing is persisted here;
        // save() writes the settings.
        if (resultCode != Activity.RESULT_OK) return
        settings = ShtrihMSettings.deserialize(
            data.getStringExtra("Settings") ?: return
        )
    }

    // Если код ошибки кассы не ноль, кидает исключение
    private fun checkResult(printer: classic_interface, status: Int) {
        // Zero is the only success code. Any other code becomes a DriverException whose message is
        // "code: description", with the description taken from ShtrihMErrors.
        if (status != 0)
            throw DriverException(status, ShtrihMErrors.getErrorDescription(status))
    }

    // Если код ошибки кассы не ноль, возвращает Failure с кодом ошибки
    private fun checkResultAsResult(printer: classic_interface, status: Int): Result<Unit> {
        // Same mapping as checkResult, but the error is returned instead of thrown, so the barcode
        // checks can stop a chain of Result values.
        if (status != 0)
            return Result.failure(DriverException(status, ShtrihMErrors.getErrorDescription(status)))
        return Result.success(Unit)
    }

    @Throws(MessageException::class)
    private fun connectDriver(ifs: PrinterInterface, asAdmin: Boolean): classic_interface {
        // Each call builds a fresh classic_interface, so no device state survives between
        // operations. The operator password is 30 for admin calls and 1 otherwise, and the
        // sysadmin password is always 30. Check bodies later override the operator password with
        // settings.password.
        stop = false
        val printer = classic_interface()
        printer.Set_Password(if (asAdmin) 30L else 1L)
        printer.Set_SysAdminPassword(30L)
        val connectionUri = when (ifs) {
            is FRWiFiInterface -> {
                "tcp://${ifs.address}:${ifs.port}?timeout=15000&protocol=v2"
            }
            is FRBluetoothInterface -> {
                val deviceAddress = ifs.deviceAddress
                "btserial://${deviceAddress.replace(":", "")}?timeout=15000&protocol=v2"
            }
            else -> throw MessageException("Неверный интерфейс кассы")
        }
        printer.Set_ConnectionURI(connectionUri)
        // A failed Connect throws here. executeSafely then has no connection to reset or
        // disconnect, because con is still null.
        checkResult(printer, printer.Connect())
        printer.Set_WaitForPrintingDelay(20)
        return printer
    }

    private fun disconnectDriver(printer: classic_interface) {
        // Called only from executeSafely's finally block, after the body and any recovery reset.
        printer.Disconnect()
    }

    override fun init(c: Activity, ifs: PrinterInterface, appPrefs: PrintAppPreferences) {
        // Settings are stored per driver class under javaClass, the same key that save() writes.
        settings = ShtrihMSettings.deserialize(appPrefs.getFRDriverSettings(javaClass) ?: "")
    }

    override fun stop() {
        // Cancelling the scope's children drops any onFiscalCheckPrinted callback still queued for
        // the main thread. A device command already running is not interrupted. Only the
        // OfdExchange loop notices the flag, at its next iteration.
        stop = true
        scope.coroutineContext.cancelChildren()
    }

    override fun save(appPrefs: PrintAppPreferences) {
        // The driver is recorded first, then its settings, and appPrefs.save() commits both
        // together.
        appPrefs.setFRDriver(this)
        appPrefs.setFRDriverSettings(javaClass, settings.serialize())
        appPrefs.save()
    }

    @Throws(MessageException::class)
    private fun resetToMonitorState(printer: classic_interface) {
        // The order of these steps matters. Printing that is paused in advanced mode 3 is resumed
        // and awaited before the session is examined. An expired session is refused unless a Z
        // report is running. A closed session is opened, and a document still open is cancelled
        // with the sysadmin command. executeSafely runs this before every body, and again as a
        // best-effort recovery after a failure.
        if (printer.Get_ECRAdvancedMode() == 3) {
            checkResult(printer, printer.ContinuePrint())
            checkResult(printer, printer.WaitForPrinting())
        }

        // The resulting MessageException is caught by executeSafely's Throwable branch and
        // rethrown with the same message. The recovery attempt hits the same condition, but
        // runCatching swallows it.
        if (!zReportInProgress && printer.Get_ECRMode() == classic_interface.PrinterMode.PM_SessionOpenOver24h.swigValue())
            throw MessageException("Необходимо снять Z-отчёт")

        // Opening a closed session here is why openSession and the check operations need no
        // explicit session step.
        if (printer.Get_ECRMode() == classic_interface.PrinterMode.PM_SessionClosed.swigValue()) {
            checkResult(printer, printer.OpenSession())
            checkResult(printer, printer.WaitForPrinting())
        }

        if (printer.Get_ECRMode() == classic_interface.PrinterMode.PM_OpenedDocument.swigValue()) {
            checkResult(printer, printer.SysAdminCancelCheck())
            checkResult(printer, printer.WaitForPrinting())
        }
    }

    /**
     * Rounds with MoneyUtils.roundMoney and converts to hundredths as a Long, so 99.99 becomes
     * 9999 and 1500.5 becomes 150050.
     */
    private fun Double.toFRMoney() = MoneyUtils.roundMoney(this).times(100.0).roundToLong()

    private fun isCashcore(printer: classic_interface): Boolean {
        // Reads model parameter DPE_f23_cashcore, where a value of 1 means true. itemAction calls
        // this once for every item line, so each line makes one extra parameter read.
        printer.Set_ModelParamNumber(classic_interface.DevicePropertiesEnumeration.DPE_f23_cashcore.swigValue())
        checkResult(printer, printer.ReadModelParamValue())
        return printer.Get_ModelParamValue() == 1
    }

    private fun checkBarcode(printer: classic_interface, isSale: Boolean, item: CheckBarcodeItem): Result<Unit> {
        printer.Set_BarCode(item.barcode)
        // The item status combines two flags. Piece goods give 1 and fractional goods give 2, and
        // a return adds 2. So a piece sale is 1, a fractional sale 2, a piece return 3 and a
        // fractional return 4.
        printer.Set_ItemStatus((if (item.isFract) 2 else 1) + (if (isSale) 0 else 2))
        printer.Set_CheckItemMode(0)
        printer.Set_DivisionalQuantity(item.isFract)
        if (item.isFract) {
            // Fractional quantities are passed as thousandths, so a count of 0.25 becomes
            // 250/1000, and anything finer than 0.001 is rounded.
            printer.Set_Numerator(BigInteger.valueOf((item.count * 1000.0).roundToLong()))
            printer.Set_Denominator(BigInteger.valueOf(1000L))
        }

        // A device error ends the check with that error before the local or server results are
        // read.
        checkResultAsResult(printer, printer.FNCheckItemBarcode2()).onFailure {
            return Result.failure(it)
        }

        // Only a local result of 2 counts as a failure; any other value goes on to the server
        // result.
        if (printer.Get_CheckItemLocalResult() == 2)
            return Result.failure(Exception("Не прошла внутреннюю проверку марка ${item.markHumanReadable} товара ${item.nameGood}"))

        val serverResult = printer.Get_KMServerErrorCode()
        // Code 255 is separated from other nonzero codes so the user is asked to repeat the action
        // instead of being told the mark is invalid.
        if (serverResult == 255)
            return Result.failure(Exception("Сервер проверки маркировок не ответил вовремя. Повторите действие заново"))
        if (serverResult != 0)
            return Result.failure(Exception("Не прошла внешнюю проверку марка ${item.markHumanReadable} товара ${item.nameGood}"))
        return Result.success(Unit)
    }

    private fun checkBarcodes(printer: classic_interface, isSale: Boolean, barcodes: Array<CheckBarcodeItem>): Result<Unit> {
        // Items are checked in order, and the first failure is returned without checking the rest.
        // An empty array succeeds.
        for (i in barcodes) {
            checkBarcode(printer, isSale, i).onFailure {
                return Result.failure(it)
            }
        }
        return Result.success(Unit)
    }

    private fun setTag(printer: classic_interface, idTag: Int, value: String) {
        // Sends a string tag (type 7) for the whole check through FNSendTag. The setItemTag
        // variants use FNSendTagOperation instead, which binds the tag to the current item.
        printer.Set_TagNumber(idTag)
        printer.Set_TagType(7)
        printer.Set_TagValueStr(value)
        checkResult(printer, printer.FNSendTag())
    }

    private fun setItemTag(printer: classic_interface, idTag: Int, value: String) {
        // Used by itemAction for the gtd and country code values. On cashcore devices it runs
        // before FNOperation; on other devices it runs after.
        printer.Set_TagNumber(idTag)
        printer.Set_TagType(7)
        printer.Set_TagValueStr(value)
        checkResult(printer, printer.FNSendTagOperation())
    }

    private fun setItemTag(printer: classic_interface, idTag: Int, value: Int) {
        printer.Set_TagNumber(idTag)
        // Integer variant: type code 2 with the value widened to a BigInteger.
        printer.Set_TagType(2)
        printer.Set_TagValueInt(BigInteger.valueOf(value.toLong()))
        checkResult(printer, printer.FNSendTagOperation())
    }

    private fun setItemTagByte(printer: classic_interface, idTag: Int, value: UByte) {
        printer.Set_TagNumber(idTag)
        printer.Set_TagType(0)
        // A UByte already lies in 0..255, so the mask leaves the value unchanged (255 stays 255).
        printer.Set_TagValueInt(BigInteger.valueOf(value.toLong() and 0xFF))
        checkResult(printer, printer.FNSendTagOperation())
    }

    private fun ByteArray.toHex(): String {
        // Each byte becomes two uppercase hex digits with no separator. A negative Byte is
        // formatted as its unsigned value, so [0x00, 0x1F] gives "001F" and -1 gives "FF".
        return this.joinToString(separator = "") { eachByte -> "%02X".format(eachByte) }
    }

    private fun itemAction(
        printer: classic_interface, checkType: Int, paymentType: Int,
        goodFullName: String,
        nameUnit: String,
        codeUnit: String,
        isFract: Boolean,
        quantity: Double,
        goodPriceBeforeDiscount: Double,
        goodPriceAfterDiscount: Double,
        useVat: Boolean,
        vatRate: Int,
        gtd: String,
        codeCountry: String,
        mc: String?,
        runningSum: RunningSum
    ) : RunningSum {
        // The item is described entirely through printer properties set before the command. Summ1
        // holds the line total, taken from MoneyUtils.correctRunningSum, and the returned running
        // sum feeds the next line of the same row. Tax code comes from getVatCode, department and
        // item sign are fixed at 1, and paymentType carries the calculation method chosen by the
        // caller.
        printer.Set_CheckType(checkType)
        printer.Set_Quantity(quantity)
        printer.Set_Price(goodPriceAfterDiscount.toFRMoney())
        printer.Set_Summ1Enabled(true)
        // The pair's first value is the line total sent to the device. Its second value is
        // returned at the end so the caller can pass it into the next line of the same row.
        val actualSum = MoneyUtils.correctRunningSum(quantity * goodPriceAfterDiscount, runningSum)
        printer.Set_Summ1(actualSum.first.toFRMoney())
        printer.Set_TaxValueEnabled(false)
        // The integer rate is widened back to Double because getVatCode matches it against ranges.
        printer.Set_Tax1(getVatCode(useVat, vatRate.toDouble()))
        printer.Set_Department(1)
        printer.Set_PaymentTypeSign(paymentType)
        printer.Set_PaymentItemSign(1)
        printer.Set_StringForPrinting(goodFullName)

        // На кассах с ядром cashcore позиция регистрируется после передачи её тегов,
        // на остальных - до передачи
        val isOnlineFR = isCashcore(printer)

        // On non-cashcore devices the item is registered first and its tags are sent afterwards.
        // On cashcore devices the order is reversed further below. Both branches test the same
        // isOnlineFR value, so exactly one FNOperation is issued per item.
        if (!isOnlineFR) {
            checkResult(printer, printer.FNOperation())
        }

        // Blank values send no tag. printSaleOrder and the other callers trim dashes from gtd
        // first, so a value of only dashes is skipped here.
        if (gtd.isNotBlank()) {
            setItemTag(printer, 1231, gtd)
        }
        if (codeCountry.isNotBlank()) {
            // Pads with spaces and then cuts to exactly three characters, so "RU" is sent as "RU "
            // and "1234" as "123".
            val cc = "$codeCountry   ".substring(0, 3)
            setItemTag(printer, 1230, cc)
        }
        val unitCode = Utils.getUnitCode(nameUnit, codeUnit, isFract)
        // Tag 2108 is sent for every item, with a code chosen by Utils.getUnitCode from the unit
        // name, its code and the fractional flag.
        setItemTagByte(printer, 2108, unitCode)

        // Передача кода маркировки: ветвление по версии ФФД и типу кода.
        mc?.let { code ->
            if (settings.versionFfd == VersionFfd.VERSION_1_2) {
                printer.Set_BarCode(code)
                checkResult(printer, printer.FNSendItemBarcode())
            } else {
                val parsed = MarkCodeParser.parseMarkCode(code)
                when (parsed.type) {
                    // For GS1 codes the GTIN and serial number are set separately, with a fixed
                    // marking type, before FNSendItemCodeData.
                    MarkCodeParser.MarkCodeType.GS1DataMatrix -> {
                        printer.Set_MarkingType(0x444D)
                        printer.Set_GTIN(parsed.gtin)
                        printer.Set_SerialNumber(parsed.serial)
                        checkResult(printer, printer.FNSendItemCodeData())
                    }
                    MarkCodeParser.MarkCodeType.Fur -> {
                        printer.Set_MarkingType(0x5246)
                        printer.Set_BarCode(parsed.raw)
                        checkResult(printer, printer.FNSendItemCodeData())
                    }
                    // Raw codes are sent as binary tag 1162. Two zero bytes are prepended to the
                    // UTF-8 text, and the result is passed as hex, so "AB" becomes "00004142".
                    MarkCodeParser.MarkCodeType.Raw -> {
                        printer.Set_TagNumber(1162)
                        printer.Set_TagType(9)
                        printer.Set_BinaryConversion(classic_interface.TBinaryConversion.BINARY_CONVERSION_HEX)
                        val rawBytes = byteArrayOf(0x00, 0x00) + parsed.raw.toByteArray(Charsets.UTF_8)
                        printer.Set_TagValueBin(rawBytes.toHex())
                        checkResult(printer, printer.FNSendTagOperation())
                    }
                }
            }
        }

        // On cashcore devices the item is registered only after its tags and marking code have
        // been sent.
        if (isOnlineFR) {
            checkResult(printer, printer.FNOperation())
        }
        // Only the running sum is returned. Any device failure has already thrown from
        // checkResult.
        return actualSum.second
    }

    private fun sellItem(
        printer: classic_interface,
        paymentType: Int,
        goodFullName: String,
        nameUnit: String,
        codeUnit: String,
        isFract: Boolean,
        quantity: Double,
        goodPriceBeforeDiscount: Double,
        goodPriceAfterDiscount: Double,
        useVat: Boolean,
        vatRate: Int,
        gtd: String,
        codeCountry: String,
        mc: String?,
        runningSum: RunningSum
    ) : RunningSum {
        // Sale lines use item check type 1, while the check itself was opened with type 0.
        return itemAction(printer, 1, paymentType, goodFullName, nameUnit, codeUnit,
            isFract, quantity, goodPriceBeforeDiscount, goodPriceAfterDiscount, useVat,
            vatRate, gtd, codeCountry, mc, runningSum
        )
    }

    private fun returnItem(
        printer: classic_interface,
        paymentType: Int,
        goodFullName: String,
        nameUnit: String,
        codeUnit: String,
        isFract: Boolean,
        quantity: Double,
        goodPriceBeforeDiscount: Double,
        goodPriceAfterDiscount: Double,
        useVat: Boolean,
        vatRate: Int,
        gtd: String,
        codeCountry: String,
        mc: String?,
        runningSum: RunningSum
    ) : RunningSum {
        // Return lines use item check type 2, matching the check type that printReturn opens.
        return itemAction(printer, 2, paymentType, goodFullName, nameUnit, codeUnit,
            isFract, quantity, goodPriceBeforeDiscount, goodPriceAfterDiscount, useVat,
            vatRate, gtd, codeCountry, mc, runningSum
        )
    }

    private fun setTotals(
        printer: classic_interface,
        cash: Double,
        bankCard: Double,
        credit: Double,
        prepaid: Double
    ) {
        // Every amount is converted to hundredths. Cash goes to Summ1, card to Summ2, prepayment
        // to Summ14 and credit to Summ15, and all other sums, rounding and tax values are zeroed
        // so nothing is left from earlier calls on this object.
        printer.Set_Summ1(cash.toFRMoney())     // нал
        printer.Set_Summ2(bankCard.toFRMoney()) // безнал
        printer.Set_Summ3(0)
        printer.Set_Summ4(0)
        printer.Set_Summ5(0)
        printer.Set_Summ6(0)
        printer.Set_Summ7(0)
        printer.Set_Summ8(0)
        printer.Set_Summ9(0)
        printer.Set_Summ10(0)
        printer.Set_Summ11(0)
        printer.Set_Summ12(0)
        printer.Set_Summ13(0)
        printer.Set_Summ14(prepaid.toFRMoney()) // предоплата
        printer.Set_Summ15(credit.toFRMoney())  // кредит
        printer.Set_Summ16(0)
        printer.Set_RoundingSumm(0)
        printer.Set_TaxValue1(0)
        printer.Set_TaxValue2(0)
        printer.Set_TaxValue3(0)
        printer.Set_TaxValue4(0)
        printer.Set_TaxValue5(0)
        printer.Set_TaxValue6(0)
    }

    private fun getDocNumber(printer: classic_interface): String {
        // Reads operation register 152 and returns its contents as text. That text is the number
        // that Sale, Order, Payment, Return, cashIn and cashOut hand back.
        printer.Set_RegisterNumber(152)
        printer.GetOperationReg()
        return printer.Get_ContentsOfOperationRegister().toString()
    }

    /**
     * getCheckBarcodeItems fills both markHumanReadable and barcode with the same label text.
     * count is the whole row count, not a per-label quantity.
     */
    class CheckBarcodeItem(
        val nameGood: String,
        val markHumanReadable: String,
        val barcode: String,
        val isFract: Boolean,
        val count: Double
    )

    private fun getCheckBarcodeItems(doc: PrintableDocument): Array<CheckBarcodeItem> {
        val items = mutableListOf<CheckBarcodeItem>()
        /**
         * The document hooks are replayed in the same order as printing: document start, page
         * number, document header, page start and page header. Row variables then resolve the same
         * way they do on the check.
         */
        val exprEvaluator = ExpressionEvaluator(context).also { expr ->
            doc.onStartDocument(expr, null)
            expr.setVariable("Page", "Number", 1)
            doc.setDocHeaderVariables(expr)
            doc.onStartPage(1, expr)
            expr.setVariable("Page", "Number", 1)
            doc.setPageHeaderVariables(expr)
        }
        val printerRowsCount = doc.getRowCount()
        for (i in 0 until printerRowsCount) {
            exprEvaluator.setVariable("Row", "Number", i + 1)
            doc.setDocRowVariables(i, exprEvaluator)

            val goodDescr = exprEvaluator.getStringVariable("Row", "GoodDescr")
            val isFract = (exprEvaluator.getIntVariable("Row", "GoodFract") > 0)
            val count = exprEvaluator.getDoubleVariable("Row", "Count")
            val strLabels = exprEvaluator.getStringVariable("Row", "Labels")
            // Labels are separated by exactly ", ". An empty string gives no items, and each label
            // adds one CheckBarcodeItem.
            val labels = if (strLabels.isNotEmpty()) strLabels.split(", ").toMutableList() else mutableListOf<String>()
            for (label in labels) {
                items += CheckBarcodeItem(goodDescr, label, label, isFract, count)
            }
        }
        return items.toTypedArray()
    }

    private fun printLong(printer: classic_interface, str: String) {
        // Characters per line are PrintWidth divided by CharWidth, so a width of 576 with 12 per
        // character gives 48, and a 100-character text prints as lines of 48, 48 and 4. A quotient
        // of 0 makes chunked throw IllegalArgumentException, which executeSafely turns into
        // MessageException.
        checkResult(printer, printer.GetFontMetrics())
        val charsPerLine = printer.Get_PrintWidth() / printer.Get_CharWidth()
        str.chunked(charsPerLine).forEach { substr ->
            printer.Set_StringForPrinting(substr)
            printer.PrintString()
        }
    }

    // Не должны вызываться из UI потока
    private fun printSaleOrder(
        printer: classic_interface,
        doc: PrintableDocument,
        isSaleNotOrder: Boolean,
        recipient: BuyerCheckRecipient
    ): String {
        // The settings password replaces the one set by connectDriver for the rest of this check.
        printer.Set_Password(settings.password.toLong())

        val exprEvaluator = ExpressionEvaluator(context).also { expr ->
            doc.onStartDocument(expr, null)
            expr.setVariable("Page", "Number", 1)
            doc.setDocHeaderVariables(expr)
        }

        // Sales and orders both open check type 0. They differ only in each item's calculation
        // method, chosen below from isSaleNotOrder.
        printer.Set_CheckType(0)
        checkResult(printer, printer.OpenCheck())

        // Email или телефон покупателя
        val emailOrPhone = recipient.address.trim()
        // The same field carries either an email address or a phone number, and both are passed
        // through Set_CustomerEmail.
        if (emailOrPhone.isNotEmpty()) {
            printer.Set_CustomerEmail(emailOrPhone)
            printer.FNSendCustomerEmail()
        }

        setElectronicCheck(printer, recipient.isElectronicCheckOnly)

        val inn = exprEvaluator.getStringVariable("Client", "INN")
        val name = exprEvaluator.getStringVariable("Client", "OfficialName")
        // An invalid INN or a failed tag transfer does not stop the check. The buyer details are
        // simply not sent.
        setClientInfo(printer, name, inn)

        val docDescr = exprEvaluator.getStringVariable("Doc", "Descr")
        val docNumber = exprEvaluator.getStringVariable("Doc", "Number")

        doc.onStartPage(1, exprEvaluator)
        exprEvaluator.setVariable("Page", "Number", 1)
        doc.setPageHeaderVariables(exprEvaluator)

        printer.Set_WrapStrings(true)
        // With Descr "Sale" and Number "15" the title is "Sale №15". With an empty number it is
        // "Sale " with a trailing space.
        printLong(printer, "$docDescr ${if (docNumber.isNotEmpty()) "№$docNumber" else ""}")
        if (recipient.paymentType is PaymentTypeCard
            && recipient.paymentCard.trim().isNotEmpty()) {
            printer.Set_StringForPrinting("Банковская карта: ${recipient.paymentCard}")
            printer.PrintString()
        }

        val useVat = (exprEvaluator.getIntVariable("Firm", "UseVat") == 1)
        val printerRowsCount = doc.getRowCount()
        for (row in 0 until printerRowsCount) {
            exprEvaluator.setVariable("Row", "Number", row + 1)
            doc.setDocRowVariables(row, exprEvaluator)

            // Dashes are trimmed from both ends only, so "-123-" becomes "123" and "---" becomes
            // empty, which skips the gtd tag.
            val gtd = exprEvaluator.getStringVariable("Row", "GTD").trim('-')
            val countryCode = exprEvaluator.getStringVariable("Row", "CountryCode")
            val goodFullName = FRUtils.getGoodFullName(
                exprEvaluator.getStringVariable("Row", "GoodFullName"),
                gtd,
                exprEvaluator.getStringVariable("Row", "Country")
            )

            val unitDescr = exprEvaluator.getStringVariable("Row", "UnitDescr")
            val codeUnit = exprEvaluator.getStringVariable("Row", "UnitCode")
            val isFract = exprEvaluator.getIntVariable("Row", "GoodFract") != 0
            var count = exprEvaluator.getDoubleVariable("Row", "Count")
            var bonus = exprEvaluator.getDoubleVariable("Row", "Bonus")
            val priceBeforeDiscount = exprEvaluator.getDoubleVariable("Row", "Price")
            // Gives the per-unit price after discount: Sum 250 with count 2 gives 125. With count
            // 0 the division gives NaN or infinity, but no paid line is sent then, because both
            // count branches need count > 0.
            val priceAfterDiscount = exprEvaluator.getDoubleVariable("Row", "Sum") / count
            val strLabels = exprEvaluator.getStringVariable("Row", "Labels")
            val labels  = if (strLabels.isNotEmpty()) strLabels.split(", ")
                .toMutableList() else mutableListOf<String>()
            // The rate is rounded to an integer, so 19.6 becomes 20 and falls into the 20 band in
            // getVatCode.
            val vatRate = exprEvaluator.getDoubleVariable("Row", "VatValue").roundToInt()

            val type = if (isSaleNotOrder) FRUtils.CALC_FULL_PAYMENT else FRUtils.CALC_FULL_PREPAYMENT
            // Продажа
            var runningSum = RunningSum(0.0, 0.0)
            // Each marked unit is a separate line of quantity 1 that consumes one label. With
            // count 3 and labels a and b, lines a and b are sent and then one unmarked line of 1.
            // With count 2.5 and one label, a marked 1 is followed by an unmarked 1.5.
            while (count > 0.0 && labels.isNotEmpty()) {
                runningSum = sellItem(printer, type, goodFullName, unitDescr,
                    codeUnit, isFract, 1.0, priceBeforeDiscount, priceAfterDiscount,
                    useVat, vatRate, gtd, countryCode, labels.removeAt(0), runningSum
                )
                count -= 1.0
            }
            if (count > 0.0) {
                runningSum = sellItem(printer, type, goodFullName, unitDescr, codeUnit, isFract,
                    count, priceBeforeDiscount, priceAfterDiscount, useVat, vatRate, gtd,
                    countryCode, null, runningSum
                )
            }

            // Бонус
            while (bonus > 0.0 && labels.isNotEmpty()) {
                runningSum = sellItem(printer, type, goodFullName, unitDescr, codeUnit, isFract,
                    1.0, priceBeforeDiscount, 0.0, useVat, vatRate, gtd,
                    countryCode, labels.removeAt(0), runningSum
                )
                bonus -= 1.0
            }
            if (bonus > 0.0) {
                // The returned running sum is not kept, because the next row starts again from
                // zero.
                sellItem(printer, type, goodFullName, unitDescr, codeUnit, isFract,
                    bonus, priceBeforeDiscount, 0.0, useVat, vatRate,
                    gtd, countryCode, null, runningSum
                )
            }
        }
        // Footer variables are set before Doc.Sum is read for the totals.
        doc.setPageFooterVariables(exprEvaluator)
        doc.setDocFooterVariables(exprEvaluator)
        // The whole Doc.Sum goes to cash or to card according to the payment type. Any other
        // payment type leaves both at zero.
        setTotals(
            printer,
            if (recipient.paymentType is PaymentTypeCash) exprEvaluator.getDoubleVariable("Doc", "Sum") else 0.0,
            if (recipient.paymentType is PaymentTypeCard) exprEvaluator.getDoubleVariable("Doc", "Sum") else 0.0,
            0.0,
            0.0
        )
        // Clears StringForPrinting, which still holds the last text set for an item or title,
        // before the check is closed.
        printer.Set_StringForPrinting("")
        checkResult(printer, printer.FNCloseCheckEx())
        checkResult(printer, printer.WaitForPrinting())
        return getDocNumber(printer)
    }

    @Throws(MessageException::class)
    private fun executeSafely(
        ifs: PrinterInterface,
        asAdmin: Boolean,
        body: (printer: classic_interface) -> String
    ): String {
        var con: classic_interface? = null
        // If the connection fails, con stays null, so the recovery reset and the disconnect are
        // both skipped. Once connected, the device is always disconnected in finally, after any
        // recovery reset.
        return try {
            con = connectDriver(ifs, asAdmin)
            resetToMonitorState(con)
            body(con)
        } catch (ex: DriverException) {
            Log.logError(ex)
            kotlin.runCatching { resetToMonitorState(con ?: return@runCatching) }
            throw MessageException(ex.message, ex)
        } catch (ex: Throwable) {
            // При ошибке пытаемся вернуть кассу в исходное состояние
            kotlin.runCatching { resetToMonitorState(con ?: return@runCatching) }
            Log.logError(ex)
            throw MessageException(ex.message)
        } finally {
            con?.let { disconnectDriver(it) }
        }
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun Sale(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String,
                      recipient: BuyerCheckRecipient) {
        // Blocks the calling thread until the check is closed and its number is read. A
        // MessageException thrown here means no callback is scheduled.
        val printNumber = executeSafely(ifs, false) { printer ->
            printSaleOrder(printer, doc, true, recipient)
        }
        // The number is delivered on the main thread after the device is disconnected. A stop()
        // cancels this callback only while it is still pending.
        scope.launch(Dispatchers.Main) {
            doc.onFiscalCheckPrinted(printNumber)
        }
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun Order(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String,
                       recipient: BuyerCheckRecipient) {
        // Same flow as Sale except isSaleNotOrder is false, so every item is marked with
        // CALC_FULL_PREPAYMENT.
        val printNumber = executeSafely(ifs, false) { printer ->
            printSaleOrder(printer, doc, false, recipient)
        }
        scope.launch(Dispatchers.Main) {
            doc.onFiscalCheckPrinted(printNumber)
        }
    }

    // Не должны вызываться из UI потока
    private fun printPayment(printer: classic_interface, doc: PrintableDocument,
                             recipient: BuyerCheckRecipient): String {
        // Row and advance totals come from FRUtils before the check is opened. advance decides
        // below whether prepaid and credit are forced to zero.
        val docRowsSum = FRUtils.getDocRowsSum(context, doc)
        val docAdvanceSum = FRUtils.getDocAdvanceSum(context, doc)
        val advance = FRUtils.isAdvance(context, doc, docRowsSum)

        printer.Set_Password(settings.password.toLong())
        printer.Set_CheckType(0)
        checkResult(printer, printer.OpenCheck())

        val expr = ExpressionEvaluator(context).also { exprEvaluator ->
            // Переменные: Страница
            doc.onStartDocument(exprEvaluator, null)
            exprEvaluator.setVariable("Page", "Number", 1)

            // Переменные: Документ
            doc.setDocHeaderVariables(exprEvaluator)
        }

        // Email или телефон покупателя
        val emailOrPhone = recipient.address.trim()
        if (emailOrPhone.isNotEmpty()) {
            printer.Set_CustomerEmail(emailOrPhone)
            printer.FNSendCustomerEmail()
        }

        setElectronicCheck(printer, recipient.isElectronicCheckOnly)

        val inn = expr.getStringVariable("Client", "INN")
        val name = expr.getStringVariable("Client", "OfficialName")
        setClientInfo(printer, name, inn)

        val docSum = expr.getDoubleVariable("Doc", "Sum")
        val sumDocReason = expr.getDoubleVariable("Doc", "SumDocReason")
        // Clamped to the range 0 to docRowsSum, so -50 becomes 0 and 1500 with rows worth 1000
        // becomes 1000.
        val debtDocReason = min(docRowsSum, max(0.0, expr.getDoubleVariable("Doc", "DebtDocReason")))

        val paymentType = recipient.paymentType
        val paymentCard = recipient.paymentCard

        val docDescr = expr.getStringVariable("Doc", "Descr")
        val docNumber = expr.getStringVariable("Doc", "Number")

        doc.onStartPage(1, expr)
        expr.setVariable("Page", "Number", 1)
        doc.setPageHeaderVariables(expr)

        printer.Set_WrapStrings(true)
        // Unlike the other checks, the title is sent in a single PrintString instead of through
        // printLong.
        printer.Set_StringForPrinting("$docDescr ${if (docNumber.isNotEmpty()) "№$docNumber" else ""}")
        printer.PrintString()
        if (paymentType is PaymentTypeCard
            && paymentCard.trim().isNotEmpty()) {
            printer.Set_StringForPrinting("Банковская карта: $paymentCard")
            printer.PrintString()
        }

        val docReason = expr.getStringVariable("Doc", "DocReason")
        if (docReason.isNotEmpty()) {
            // The reason line is split to the paper width by printLong.
            printLong(printer, "Основание: $docReason")
        }

        val useVat = (expr.getIntVariable("Firm", "UseVat") == 1)
        val printerRowsCount = doc.getRowCount()
        if (printerRowsCount > 0) {
            for (i in 0 until printerRowsCount) {
                expr.setVariable("Row", "Number", i + 1)
                doc.setDocRowVariables(i, expr)
                val gtd = expr.getStringVariable("Row", "GTD").trim('-')
                val countryCode = expr.getStringVariable("Row", "CountryCode")
                val goodFullName = FRUtils.getGoodFullName(
                    expr.getStringVariable("Row", "GoodFullName"),
                    gtd,
                    expr.getStringVariable("Row", "Country")
                )
                val unitDescr = expr.getStringVariable("Row", "UnitDescr")
                val codeUnit = expr.getStringVariable("Row", "UnitCode")
                val isFract = expr.getIntVariable("Row", "GoodFract") != 0
                var count = expr.getDoubleVariable("Row", "Count")
                var bonus = expr.getDoubleVariable("Row", "Bonus")
                val priceBeforeDiscount = expr.getDoubleVariable("Row", "Price")
                val priceAfterDiscount = expr.getDoubleVariable("Row", "Sum") / count
                val vatRate = expr.getDoubleVariable("Row", "VatValue").roundToInt()
                val typeDoc = expr.getIntVariable("Row", "typeDoc")
                val strLabels = expr.getStringVariable("Row", "Labels")
                val labels  = if (strLabels.isNotEmpty()) strLabels.split(", ")
                        .toMutableList() else mutableListOf<String>()
                // The calculation method is chosen for each row from the item name, the document
                // and reason sums, the clamped debt and the row's typeDoc.
                val calcMethod = FRUtils.getCalcMethod(goodFullName, docSum, sumDocReason, debtDocReason, typeDoc)

                var runningSum = RunningSum(0.0, 0.0)
                while (count > 0.0 && labels.isNotEmpty()) {
                    runningSum = sellItem(printer, calcMethod, goodFullName, unitDescr,
                        codeUnit, isFract, 1.0, priceBeforeDiscount, priceAfterDiscount,
                        useVat, vatRate, gtd, countryCode, labels.removeAt(0), runningSum
                    )
                    count -= 1.0
                }
                if (count > 0.0) {
                    runningSum = sellItem(printer, calcMethod, goodFullName, unitDescr, codeUnit, isFract,
                        count, priceBeforeDiscount, priceAfterDiscount, useVat, vatRate, gtd,
                        countryCode, null, runningSum
                    )
                }

                while (bonus > 0.0 && labels.isNotEmpty()) {
                    runningSum = sellItem(printer, calcMethod, goodFullName, unitDescr, codeUnit, isFract,
                        1.0, priceBeforeDiscount, 0.0, useVat, vatRate, gtd,
                        countryCode, labels.removeAt(0), runningSum
                    )
                    bonus -= 1.0
                }
                if (bonus > 0.0) {
                    sellItem(printer, calcMethod, goodFullName, unitDescr, codeUnit, isFract,
                        bonus, priceBeforeDiscount, 0.0, useVat, vatRate,
                        gtd, countryCode, null, runningSum
                    )
                }
            }
            doc.setPageFooterVariables(expr)
            doc.setDocFooterVariables(expr)
        }
        else {
            // Строк нет: печатаем одну позицию "Аванс" на сумму документа.
            doc.setPageFooterVariables(expr)
            doc.setDocFooterVariables(expr)
            sellItem(printer, FRUtils.CALC_ADVANCE, "Аванс", "", "", false, 1.0,
                docSum, docSum, useVat, 20, "", "",
                null, RunningSum(0.0, 0.0)
            )
        }
        // Without advance, prepaid is the row total less the advances and the debt, never below
        // zero. Rows 1000, advances 200 and debt 300 give 500.
        val prepaid = when {
            advance -> 0.0
            else -> max(0.0, MoneyUtils.roundMoney(docRowsSum - docAdvanceSum - debtDocReason))
        }
        // Without advance, credit is the part of the debt above docSum. A debt of 300 with a
        // docSum of 100 gives 200, and a debt below docSum gives 0.
        val credit = when {
            advance -> 0.0
            else -> max(0.0, debtDocReason - docSum)
        }
        setTotals(
            printer,
            if (paymentType is PaymentTypeCash) expr.getDoubleVariable("Doc", "Sum") else 0.0,
            if (paymentType is PaymentTypeCard) expr.getDoubleVariable("Doc", "Sum") else 0.0,
            credit,
            prepaid
        )
        printer.Set_StringForPrinting("")

        checkResult(printer, printer.FNCloseCheckEx())
        checkResult(printer, printer.WaitForPrinting())
        return getDocNumber(printer)
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun Payment(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String,
                         recipient: BuyerCheckRecipient) {
        val printPaymentNum = executeSafely(ifs, false) { printer ->
            printPayment(printer, doc, recipient)
        }
        scope.launch(Dispatchers.Main) {
            doc.onFiscalCheckPrinted(printPaymentNum)
        }
    }

    /**
     * Отправить реквизиты покупателя
     * @param clientName Наименование покупателя
     * @param clientInn ИНН покупателя
     * @return false, если ИНН некорректен или реквизиты не удалось передать; иначе истина,
     * в том числе если реквизиты покупателя не заданы
     */
    private fun setClientInfo(printer: classic_interface, clientName: String, clientInn: String): Boolean {
        // Only the trimmed name and INN are sent. checkInn rejects an INN before any tag is
        // transferred.
        val trimName = clientName.trim()
        val trimINN = clientInn.trim()
        // Если наименование или ИНН не заданы, реквизиты покупателя не передаются
        if (trimName.isBlank() || trimINN.isBlank())
            return true

        if (!checkInn(clientInn))
            return false

        kotlin.runCatching {
            // From VERSION_1_2 on, name (1227) and INN (1228) are nested inside composite tag 1256
            // between FNBeginSTLVTag and FNSendSTLVTag. Earlier versions send them as two separate
            // check tags.
            if (settings.versionFfd >= VersionFfd.VERSION_1_2) {
                printer.Set_TagNumber(1256)
                printer.Set_TagType(8)
                checkResult(printer, printer.FNBeginSTLVTag())
                printer.Set_TagNumber(1227)
                printer.Set_TagType(7)
                printer.Set_TagValueStr(trimName)
                checkResult(printer, printer.FNAddTag())
                printer.Set_TagNumber(1228)
                printer.Set_TagType(7)
                printer.Set_TagValueStr(trimINN)
                checkResult(printer, printer.FNAddTag())
                checkResult(printer, printer.FNSendSTLVTag())
            }
            else {
                setTag(printer, 1227, trimName)
                // The INN is padded with NUL characters to 12, so a 10-character INN gains two.
                setTag(printer, 1228, trimINN.padEnd(12, Char(0)))
            }
            return true
        }.onFailure {
            return false
        }
        return true
    }

    // Не должны вызываться из UI потока
    private fun printReturn(
        printer: classic_interface,
        doc: PrintableDocument,
        recipient: BuyerCheckRecipient
    ): String {
        // Follows the same steps as printSaleOrder but opens check type 2, prints a buyer line and
        // sends every line through returnItem with CALC_FULL_PAYMENT.
        val exprEvaluator = ExpressionEvaluator(context).also { expr ->
            // Переменные: Страница
            doc.onStartDocument(expr, null)
            expr.setVariable("Page", "Number", 1)

            // Переменные: Документ
            doc.setDocHeaderVariables(expr)
        }

        printer.Set_Password(settings.password.toLong())
        printer.Set_CheckType(2)
        checkResult(printer, printer.OpenCheck())

        // Email или телефон покупателя
        val emailOrPhone = recipient.address.trim()
        if (emailOrPhone.isNotEmpty()) {
            printer.Set_CustomerEmail(emailOrPhone)
            printer.FNSendCustomerEmail()
        }

        setElectronicCheck(printer, recipient.isElectronicCheckOnly)

        val inn = exprEvaluator.getStringVariable("Client", "INN")
        val name = exprEvaluator.getStringVariable("Client", "OfficialName")
        setClientInfo(printer, name, inn)

        val docDescr = exprEvaluator.getStringVariable("Doc", "Descr")
        val docNumber = exprEvaluator.getStringVariable("Doc", "Number")

        doc.onStartPage(1, exprEvaluator)
        exprEvaluator.setVariable("Page", "Number", 1)
        doc.setPageHeaderVariables(exprEvaluator)

        printer.Set_WrapStrings(true)
        printLong(printer, "$docDescr ${if (docNumber.isNotEmpty()) "№$docNumber" else ""}")
        // The buyer line is printed even when the official name is empty, leaving only the label.
        printLong(printer, "${context.resources.getString(R.string.buyer)}: ${exprEvaluator.getStringVariable("Client", "OfficialName")}")
        if (recipient.paymentType is PaymentTypeCard
            && recipient.paymentCard.trim().isNotEmpty()) {
            printer.Set_StringForPrinting("Банковская карта: ${recipient.paymentCard}")
            printer.PrintString()
        }

        val useVat = (exprEvaluator.getIntVariable("Firm", "UseVat") == 1)
        val printerRowsCount = doc.getRowCount()
        for (row in 0 until printerRowsCount) {
            exprEvaluator.setVariable("Row", "Number", row + 1)
            doc.setDocRowVariables(row, exprEvaluator)
            val gtd = exprEvaluator.getStringVariable("Row", "GTD").trim('-')
            val countryCode = exprEvaluator.getStringVariable("Row", "CountryCode")
            val goodFullName = FRUtils.getGoodFullName(
                exprEvaluator.getStringVariable("Row", "GoodFullName"),
                gtd,
                exprEvaluator.getStringVariable("Row", "Country")
            )
            val unitDescr = exprEvaluator.getStringVariable("Row", "UnitDescr")
            val codeUnit = exprEvaluator.getStringVariable("Row", "UnitCode")
            val isFract = exprEvaluator.getIntVariable("Row", "GoodFract") != 0
            var count = exprEvaluator.getDoubleVariable("Row", "Count")
            var bonus = exprEvaluator.getDoubleVariable("Row", "Bonus")
            // The row Sum is held in rowSum, Price is passed as the before-discount price, and the
            // per-unit price passed as the after-discount price is Sum / count. With Sum 300 and
            // count 3, that is 100 per unit.
            val rowSum = exprEvaluator.getDoubleVariable("Row", "Sum")
            val priceBeforeDiscount = exprEvaluator.getDoubleVariable("Row", "Price")
            val priceAfterDiscount = rowSum / count
            val vatRate = exprEvaluator.getDoubleVariable("Row", "VatValue").roundToInt()
            val strLabels = exprEvaluator.getStringVariable("Row", "Labels")
            val labels  = if (strLabels.isNotEmpty()) strLabels.split(", ")
                .toMutableList() else mutableListOf<String>()

            var runningSum = RunningSum(0.0, 0.0)
            // Marked units are split one per label, exactly as in printSaleOrder, and bonus units
            // follow at a price of 0.0.
            while (count > 0.0 && labels.isNotEmpty()) {
                runningSum = returnItem(printer, FRUtils.CALC_FULL_PAYMENT, goodFullName, unitDescr,
                    codeUnit, isFract, 1.0, priceBeforeDiscount, priceAfterDiscount,
                    useVat, vatRate, gtd, countryCode, labels.removeAt(0), runningSum
                )
                count -= 1.0
            }
            if (count > 0.0) {
                runningSum = returnItem(printer, FRUtils.CALC_FULL_PAYMENT, goodFullName, unitDescr, codeUnit, isFract,
                    count, priceBeforeDiscount, priceAfterDiscount, useVat, vatRate,
                    gtd, countryCode, null, runningSum
                )
            }

            while (bonus > 0.0 && labels.isNotEmpty()) {
                runningSum = returnItem(printer, FRUtils.CALC_FULL_PAYMENT, goodFullName, unitDescr, codeUnit, isFract,
                    1.0, priceBeforeDiscount, 0.0, useVat, vatRate, gtd,
                    countryCode, labels.removeAt(0), runningSum
                )
                bonus -= 1.0
            }
            if (bonus > 0.0) {
                returnItem(printer, FRUtils.CALC_FULL_PAYMENT, goodFullName, unitDescr, codeUnit, isFract,
                    bonus, priceBeforeDiscount, 0.0, useVat, vatRate,
                    gtd, countryCode, null, runningSum
                )
            }
        }
        doc.setPageFooterVariables(exprEvaluator)
        doc.setDocFooterVariables(exprEvaluator)
        setTotals(
            printer,
            if (recipient.paymentType is PaymentTypeCash) exprEvaluator.getDoubleVariable("Doc", "Sum") else 0.0,
            if (recipient.paymentType is PaymentTypeCard) exprEvaluator.getDoubleVariable("Doc", "Sum") else 0.0,
            0.0,
            0.0
        )
        printer.Set_StringForPrinting("")
        checkResult(printer, printer.FNCloseCheckEx())
        checkResult(printer, printer.WaitForPrinting())
        return getDocNumber(printer)
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun Return(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String,
                        recipient: BuyerCheckRecipient) {
        val printNumber = executeSafely(ifs, false) { printer ->
            printReturn(printer, doc, recipient)
        }
        scope.launch(Dispatchers.Main) {
            doc.onFiscalCheckPrinted(printNumber)
        }
    }

    private fun printXReport(printer: classic_interface) {
        // Repeats the first part of resetToMonitorState without the session steps. The report is
        // issued under the sysadmin password, and the settings password is put back afterwards. If
        // the report fails, the restore line is skipped, but executeSafely then resets and
        // disconnects this same object, which is not reused.
        printer.Set_Password(settings.password.toLong())

        if (printer.Get_ECRAdvancedMode() == 3) {
            checkResult(printer, printer.ContinuePrint())
            checkResult(printer, printer.WaitForPrinting())
        }

        if (printer.Get_ECRMode() == classic_interface.PrinterMode.PM_OpenedDocument.swigValue())
            checkResult(printer, printer.SysAdminCancelCheck())

        val oldPass = printer.Get_Password()
        printer.Set_Password(printer.Get_SysAdminPassword())
        checkResult(printer, printer.PrintReportWithoutCleaning())
        printer.Set_Password(oldPass)
    }

    private fun printZReport(printer: classic_interface) {
        // Same steps as printXReport, but PrintReportWithCleaning is used. zReport sets
        // zReportInProgress, so an expired session does not block the preceding monitor reset.
        printer.Set_Password(settings.password.toLong())

        if (printer.Get_ECRAdvancedMode() == 3) {
            checkResult(printer, printer.ContinuePrint())
            checkResult(printer, printer.WaitForPrinting())
        }

        if (printer.Get_ECRMode() == classic_interface.PrinterMode.PM_OpenedDocument.swigValue())
            checkResult(printer, printer.SysAdminCancelCheck())

        val oldPass = printer.Get_Password()
        printer.Set_Password(printer.Get_SysAdminPassword())
        checkResult(printer, printer.PrintReportWithCleaning())
        printer.Set_Password(oldPass)
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun xReport(ifs: PrinterInterface, agentName: String) {
        // Reports produce no document number, so the body returns an empty string.
        executeSafely(ifs, false) { printer ->
            printXReport(printer)
            ""
        }
    }

    @Throws(MessageException::class)
    override fun zReport(ifs: PrinterInterface, agentName: String) {
        // The flag must be set before executeSafely, because resetToMonitorState reads it right
        // after connecting.
        zReportInProgress = true
        try {
            executeSafely(ifs, false) { printer ->
                printZReport(printer)
                ""
            }
        } finally {
            zReportInProgress = false
        }
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun openSession(ifs: PrinterInterface, agentName: String) {
        // The body does nothing. Connecting and resetToMonitorState open a closed session, and
        // they throw when a Z report is required first.
        executeSafely(ifs, false) { printer ->
            ""
        }
    }

    @Throws(MessageException::class)
    override fun closeRegistration(ifs: PrinterInterface, agentName: String) {
        // Only connects and runs the monitor reset. No command specific to this operation is sent.
        executeSafely(ifs, false) { printer ->
            ""
        }
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun repeatLastDocument(ifs: PrinterInterface, agentName: String) {
        executeSafely(ifs, false) { printer ->
            printer.Set_Password(settings.password.toLong())
            // RepeatDocument is issued under the settings password and yields no number.
            checkResult(printer, printer.RepeatDocument())
            ""
        }
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun repeatDocument(ifs: PrinterInterface, doc: PrintableDocumentCheck, agentName: String) {
        // Always fails without connecting to the device.
        throw MessageException("Касса не поддерживает повторную печать чека")
    }

    private fun printCashIn(printer: classic_interface, sum: Double): String {
        printer.Set_Password(settings.password.toLong())
        // The amount is sent in hundredths, so 1500.5 becomes 150050. The number comes from the
        // same register as for checks.
        printer.Set_Summ1(sum.toFRMoney())
        checkResult(printer, printer.CashIncome())
        return getDocNumber(printer)
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun cashIn(ifs: PrinterInterface, sum: Double, agentName: String): String {
        return executeSafely(ifs, false) { printer ->
            printCashIn(printer, sum)
        }
    }

    private fun printCashOut(printer: classic_interface, sum: Double): String {
        printer.Set_Password(settings.password.toLong())
        // Mirrors printCashIn, but uses CashOutcome.
        printer.Set_Summ1(sum.toFRMoney())
        checkResult(printer, printer.CashOutcome())
        return getDocNumber(printer)
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun cashOut(ifs: PrinterInterface, sum: Double, agentName: String): String {
        return executeSafely(ifs, false) { printer ->
            printCashOut(printer, sum)
        }
    }

    // Получить количество неотправленных документов
    private fun getUnconfirmedDocCountFromDriver(printer: classic_interface): Int {
        // Reads the exchange status first; Get_MessageCount is valid only after a successful
        // status read.
        checkResult(printer, printer.FNGetInfoExchangeStatus())
        return printer.Get_MessageCount()
    }

    // Получить количество неотправленных документов
    private fun getUnconfirmedDocCount(printer: classic_interface): Int {
        return getUnconfirmedDocCountFromDriver(printer)
    }

    // Не должны вызываться из UI потока
    @Throws(MessageException::class)
    override fun OfdExchange(ifs: PrinterInterface, agentName: String, listener: FRDriver.OfdExchangeListener): Boolean {
        // Connects with the admin password, then switches to the settings password for the
        // polling. The loop re-reads the count once a second and reports it through the listener
        // on the calling thread, until the count is 0 or stop() is called. The final message is
        // shown only when the count reached 0. True is returned whenever no exception is thrown,
        // including after a stop.
        executeSafely(ifs, true) { printer ->
            var unconfirmedCount = 0
            printer.Set_Password(settings.password.toLong())
            while (!stop) {
                unconfirmedCount = getUnconfirmedDocCount(printer)
                if (unconfirmedCount == 0) break
                listener.onProgressChanged("Осталось отправить документов: $unconfirmedCount")
                Thread.sleep(1000)
            }
            if (unconfirmedCount == 0) {
                listener.onProgressChanged("Все документы отправлены")
                Thread.sleep(1000)
            }
            ""
        }
        return true
    }

    private fun getVatCode(useVat: Boolean, vatRate: Double): Int {
        // Each rate matches within ±0.1: 20 gives 1, 10 gives 2, 5 gives 7, 7 gives 8 and 0 gives
        // 3. Any other rate with VAT, such as 18, also gives 1. Without VAT the code is always 4.
        if (useVat)
            return when {
                (+19.9 <= vatRate && vatRate <= +20.1) -> 1
                (+9.9 <= vatRate && vatRate <= +10.1) -> 2
                (+4.9 <= vatRate && vatRate <= +5.1) -> 7
                (+6.9 <= vatRate && vatRate <= +7.1) -> 8
                (+0.0 <= vatRate && vatRate <= +0.1) -> 3
                else -> 1
            }
        return 4
    }

    private fun setElectronicCheck(printer: classic_interface, isElectronicCheckOnly: Boolean) {
        // Для Штрих-М ничего не делает
        return
    }

    // Дополнительная настройка кассы не выполняется
    override fun setupFr(ifs: PrinterInterface, agentName: String, appPrefs: PrintAppPreferences): Boolean
    {
        return true
    }

    /**
     * Formats its message as "code: description". executeSafely wraps it into a MessageException
     * with the same message.
     */
    private class DriverException(code: Int, msg: String) : Exception("%d: %s".format(code, msg))
}
