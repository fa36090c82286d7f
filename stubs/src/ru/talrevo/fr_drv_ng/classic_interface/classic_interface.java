// Stand-in for the Shtrih-M "fr_drv_ng" driver library (SWIG wrapper ru.talrevo.fr_drv_ng.classic_interface
// over a native .so in the original). It is not the vendor's code: it holds ONLY the members that
// ru.drarilix.print.fr_driver.ShtrihM calls, and it simulates a register in memory (shift, open receipt,
// sums, drawer cash, document numbers) so that the driver's own logic runs without a device. Every call
// returns 0 (success) unless the simulated state forbids it: a connection naming no device, a cash-out
// above the drawer's cash, a check paid less than its total.
package ru.talrevo.fr_drv_ng.classic_interface;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class classic_interface {

    public enum PrinterMode {
        PM_SessionOpened(2),
        PM_SessionClosed(4),
        PM_OpenedDocument(8),
        PM_SessionOpenOver24h(3);

        private final int value;

        PrinterMode(int value) { this.value = value; }

        public final int swigValue() { return value; }
    }

    public enum DevicePropertiesEnumeration {
        DPE_f23_cashcore(23);

        private final int value;

        DevicePropertiesEnumeration(int value) { this.value = value; }

        public final int swigValue() { return value; }
    }

    public enum TBinaryConversion {
        BINARY_CONVERSION_NONE(0),
        BINARY_CONVERSION_HEX(1);

        private final int value;

        TBinaryConversion(int value) { this.value = value; }

        public final int swigValue() { return value; }
    }

    /** Error codes of the simulated device. */
    public static final int RESULT_OK = 0;
    public static final int ERROR_NOT_CONNECTED = -1;
    public static final int ERROR_PAID_LESS_THAN_TOTAL = 0x45;
    public static final int ERROR_NOT_ENOUGH_CASH = 0x46;
    public static final int ERROR_WRONG_MODE = 0x4F;
    public static final int ERROR_WRONG_PASSWORD = 0x5F;

    // The simulated register, shared by all connections of the process like a real device.
    private static final Object lock = new Object();
    private static boolean sessionOpen = false;
    private static boolean documentOpen = false;
    private static int documentNumber = 0;
    private static int shiftNumber = 0;
    private static long cashInDrawer = 0;
    private static long receiptTotal = 0;
    private static int unsentDocuments = 0;
    private static final List<String> journal = new ArrayList<>();

    private boolean connected = false;
    private String connectionUri = "";
    private long password = 0;
    private long sysAdminPassword = 30;
    private int waitForPrintingDelay = 0;
    private int checkType = 0;
    private double quantity = 0;
    private long price = 0;
    private final long[] summ = new long[17];
    private boolean summ1Enabled = false;
    private String stringForPrinting = "";
    private boolean wrapStrings = false;
    private int registerNumber = 0;
    private int contentsOfOperationRegister = 0;
    private int modelParamNumber = 0;
    private int modelParamValue = 0;
    private String customerEmail = "";
    private int tagNumber = 0;
    private int tagType = 0;
    private String tagValueStr = "";
    private String tagValueBin = "";
    private BigInteger tagValueInt = BigInteger.ZERO;
    private String barCode = "";
    private int messageCount = 0;

    private int check() {
        if (!connected) return ERROR_NOT_CONNECTED;
        return password > 0 ? RESULT_OK : ERROR_WRONG_PASSWORD;
    }

    private void print(String line) {
        synchronized (lock) {
            journal.add(line);
        }
    }

    /** What the simulated register has "printed", for inspection. */
    public static List<String> getJournal() {
        synchronized (lock) {
            return new ArrayList<>(journal);
        }
    }

    // --- Connection and state ---

    public int Set_ConnectionURI(String uri) { connectionUri = uri == null ? "" : uri; return RESULT_OK; }

    /** Connects when the URI names a device: "tcp://host:port?..." or "btserial://address?...". */
    public int Connect() {
        int start = connectionUri.indexOf("://");
        if (start < 0) return ERROR_NOT_CONNECTED;
        String device = connectionUri.substring(start + 3).split("\\?", 2)[0];
        int colon = device.lastIndexOf(':');
        boolean named = connectionUri.startsWith("tcp:")
                ? colon > 0 && device.substring(colon + 1).matches("[1-9][0-9]*")
                : !device.isEmpty();
        if (!named) return ERROR_NOT_CONNECTED;
        connected = true;
        return RESULT_OK;
    }

    public int Disconnect() { connected = false; return RESULT_OK; }

    public void Set_Password(long value) { password = value; }

    public long Get_Password() { return password; }

    public void Set_SysAdminPassword(long value) { sysAdminPassword = value; }

    public long Get_SysAdminPassword() { return sysAdminPassword; }

    public void Set_WaitForPrintingDelay(int value) { waitForPrintingDelay = value; }

    /**
     * Returns at once and ignores the delay set above, while the real driver waits until the
     * device has finished printing.
     */
    public int WaitForPrinting() { return connected ? RESULT_OK : ERROR_NOT_CONNECTED; }

    public int ContinuePrint() { return check(); }

    /**
     * Gives only modes 2, 4 or 8 here: PM_SessionOpenOver24h (3) is never returned however long
     * the session stays open, unlike a real register, which reports mode 3 once its shift passes
     * 24 hours, so code that branches on that mode does not run against this stub.
     */
    public int Get_ECRMode() {
        synchronized (lock) {
            if (documentOpen) return PrinterMode.PM_OpenedDocument.swigValue();
            return sessionOpen ? PrinterMode.PM_SessionOpened.swigValue() : PrinterMode.PM_SessionClosed.swigValue();
        }
    }

    /** 0: the printer is idle (3 would mean printing was interrupted). */
    public int Get_ECRAdvancedMode() { return 0; }

    public int OpenSession() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            if (sessionOpen) return ERROR_WRONG_MODE;
            sessionOpen = true;
            shiftNumber++;
            documentNumber++;
            unsentDocuments++;
        }
        print("Открытие смены");
        return RESULT_OK;
    }

    public int SysAdminCancelCheck() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            documentOpen = false;
            receiptTotal = 0;
        }
        print("Чек аннулирован");
        return RESULT_OK;
    }

    // --- Receipt ---

    public void Set_CheckType(int value) { checkType = value; }

    public void Set_Price(long value) { price = value; }

    public void Set_Quantity(double value) { quantity = value; }

    public void Set_Summ1Enabled(boolean value) { summ1Enabled = value; }

    public void Set_Summ1(long v) { summ[1] = v; }
    public void Set_Summ2(long v) { summ[2] = v; }
    public void Set_Summ3(long v) { summ[3] = v; }
    public void Set_Summ4(long v) { summ[4] = v; }
    public void Set_Summ5(long v) { summ[5] = v; }
    public void Set_Summ6(long v) { summ[6] = v; }
    public void Set_Summ7(long v) { summ[7] = v; }
    public void Set_Summ8(long v) { summ[8] = v; }
    public void Set_Summ9(long v) { summ[9] = v; }
    public void Set_Summ10(long v) { summ[10] = v; }
    public void Set_Summ11(long v) { summ[11] = v; }
    public void Set_Summ12(long v) { summ[12] = v; }
    public void Set_Summ13(long v) { summ[13] = v; }
    public void Set_Summ14(long v) { summ[14] = v; }
    public void Set_Summ15(long v) { summ[15] = v; }
    public void Set_Summ16(long v) { summ[16] = v; }

    /**
     * This and the tax, rounding, department and payment-sign setters below keep nothing in this
     * stub, so those values never reach the simulated receipt; the real driver holds each as a
     * property for the next command that uses it.
     */
    public void Set_Tax1(int value) { }

    public void Set_TaxValueEnabled(boolean value) { }

    public void Set_TaxValue1(long v) { }
    public void Set_TaxValue2(long v) { }
    public void Set_TaxValue3(long v) { }
    public void Set_TaxValue4(long v) { }
    public void Set_TaxValue5(long v) { }
    public void Set_TaxValue6(long v) { }

    public void Set_RoundingSumm(long value) { }

    public void Set_Department(int value) { }

    public void Set_PaymentTypeSign(int value) { }

    public void Set_PaymentItemSign(int value) { }

    public void Set_StringForPrinting(String value) { stringForPrinting = value == null ? "" : value; }

    public void Set_WrapStrings(boolean value) { wrapStrings = value; }

    public int PrintString() {
        int r = check();
        if (r != RESULT_OK) return r;
        print(stringForPrinting);
        return RESULT_OK;
    }

    /**
     * Only checks the connection and password here and changes nothing, so Get_PrintWidth and
     * Get_CharWidth stay fixed at 384 and 12; the real driver reads them from the connected
     * device.
     */
    public int GetFontMetrics() { return check(); }

    /** Print width in dots of a 57 mm tape. */
    public int Get_PrintWidth() { return 384; }

    /** Width of one character in dots. */
    public int Get_CharWidth() { return 12; }

    public int OpenCheck() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            if (!sessionOpen || documentOpen) return ERROR_WRONG_MODE;
            documentOpen = true;
            receiptTotal = 0;
        }
        print(checkType == 2 ? "ВОЗВРАТ ПРИХОДА" : "ПРИХОД");
        return RESULT_OK;
    }

    public int FNOperation() {
        int r = check();
        if (r != RESULT_OK) return r;
        long sum = summ1Enabled ? summ[1] : Math.round(price * quantity);
        synchronized (lock) {
            if (!documentOpen) return ERROR_WRONG_MODE;
            receiptTotal += sum;
        }
        print(stringForPrinting + " " + quantity + " x " + price / 100.0 + " = " + sum / 100.0);
        return RESULT_OK;
    }

    public int FNCloseCheckEx() {
        int r = check();
        if (r != RESULT_OK) return r;
        long paid = 0;
        for (int i = 1; i <= 16; i++) paid += summ[i];
        synchronized (lock) {
            if (!documentOpen) return ERROR_WRONG_MODE;
            if (paid < receiptTotal) return ERROR_PAID_LESS_THAN_TOTAL;
            long cash = summ[1];
            if (checkType == 2) cashInDrawer -= cash; else cashInDrawer += cash;
            documentOpen = false;
            documentNumber++;
            unsentDocuments++;
            print("ИТОГ " + receiptTotal / 100.0 + " ОПЛАЧЕНО " + paid / 100.0);
            receiptTotal = 0;
        }
        return RESULT_OK;
    }

    // --- Fiscal tags ---

    public void Set_TagNumber(int value) { tagNumber = value; }

    public void Set_TagType(int value) { tagType = value; }

    public void Set_TagValueStr(String value) { tagValueStr = value; }

    public void Set_TagValueInt(BigInteger value) { tagValueInt = value; }

    public void Set_TagValueBin(String value) { tagValueBin = value; }

    public void Set_BinaryConversion(TBinaryConversion value) { }

    /**
     * The tag and customer e-mail commands here only check the connection and password, and send
     * or keep nothing, while the real driver passes them to the register's fiscal storage.
     */
    public int FNSendTag() { return check(); }

    public int FNSendTagOperation() { return check(); }

    public int FNAddTag() { return check(); }

    public int FNBeginSTLVTag() { return check(); }

    public int FNSendSTLVTag() { return check(); }

    public void Set_CustomerEmail(String value) { customerEmail = value; }

    public int FNSendCustomerEmail() { return check(); }

    // --- Marking codes ---

    public void Set_BarCode(String value) { barCode = value; }

    /**
     * The GTIN, serial-number and marking-check setters below also keep nothing here, and the
     * marking commands only run check(), so any barcode passes.
     */
    public void Set_GTIN(String value) { }

    public void Set_SerialNumber(String value) { }

    public void Set_MarkingType(int value) { }

    public int FNSendItemBarcode() { return check(); }

    public int FNSendItemCodeData() { return check(); }

    public void Set_ItemStatus(int value) { }

    public void Set_CheckItemMode(int value) { }

    public void Set_DivisionalQuantity(boolean value) { }

    public void Set_Numerator(BigInteger value) { }

    public void Set_Denominator(BigInteger value) { }

    public int FNCheckItemBarcode2() { return check(); }

    /** 1: the mark passed the register's own check (2 would mean it failed). */
    public int Get_CheckItemLocalResult() { return 1; }

    /** 0: the marking server accepted the code. */
    public int Get_KMServerErrorCode() { return 0; }

    // --- Registers and model ---

    public void Set_RegisterNumber(int value) { registerNumber = value; }

    public int GetOperationReg() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            // Register 152 holds the number of the last fiscal document.
            contentsOfOperationRegister = registerNumber == 152 ? documentNumber : 0;
        }
        return RESULT_OK;
    }

    public int Get_ContentsOfOperationRegister() { return contentsOfOperationRegister; }

    public void Set_ModelParamNumber(int value) { modelParamNumber = value; }

    public int ReadModelParamValue() {
        int r = check();
        if (r != RESULT_OK) return r;
        // The simulated register is not a cashcore device.
        modelParamValue = 0;
        return RESULT_OK;
    }

    public int Get_ModelParamValue() { return modelParamValue; }

    // --- Reports, cash and OFD ---

    public int PrintReportWithoutCleaning() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            if (documentOpen) return ERROR_WRONG_MODE;
        }
        print("X-ОТЧЁТ, в кассе " + cashInDrawer / 100.0);
        return RESULT_OK;
    }

    public int PrintReportWithCleaning() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            if (documentOpen || !sessionOpen) return ERROR_WRONG_MODE;
            sessionOpen = false;
            documentNumber++;
            unsentDocuments++;
        }
        print("Z-ОТЧЁТ, смена " + shiftNumber);
        return RESULT_OK;
    }

    public int RepeatDocument() {
        int r = check();
        if (r != RESULT_OK) return r;
        print("КОПИЯ документа " + documentNumber);
        return RESULT_OK;
    }

    public int CashIncome() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            if (!sessionOpen || documentOpen) return ERROR_WRONG_MODE;
            cashInDrawer += summ[1];
            documentNumber++;
            unsentDocuments++;
        }
        print("ВНЕСЕНИЕ " + summ[1] / 100.0);
        return RESULT_OK;
    }

    public int CashOutcome() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            if (!sessionOpen || documentOpen) return ERROR_WRONG_MODE;
            if (summ[1] > cashInDrawer) return ERROR_NOT_ENOUGH_CASH;
            cashInDrawer -= summ[1];
            documentNumber++;
            unsentDocuments++;
        }
        print("ВЫПЛАТА " + summ[1] / 100.0);
        return RESULT_OK;
    }

    public int FNGetInfoExchangeStatus() {
        int r = check();
        if (r != RESULT_OK) return r;
        synchronized (lock) {
            // Each query "sends" one pending document to the OFD.
            messageCount = unsentDocuments;
            if (unsentDocuments > 0) unsentDocuments--;
        }
        return RESULT_OK;
    }

    public int Get_MessageCount() { return messageCount; }
}
