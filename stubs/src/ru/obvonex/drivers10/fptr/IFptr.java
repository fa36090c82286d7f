// Stand-in for the vendor's fiscal driver library ("drivers10" fptr). It is not the vendor's code:
// it holds ONLY the members that ru.obvonex.drivers10.fptr.settings.SettingsActivity and
// ru.drarilix.print.fr_driver.AtollFPrint11 call. Every operation returns 0 on success, otherwise an
// error code whose text errorDescription() gives.
package ru.obvonex.drivers10.fptr;

public interface IFptr {
    /** Parameter: the name of the setting whose list of values utilMapping() returns. */
    int LIBFPTR_PARAM_MAPPING_KEY = 65652;
    /** Parameter: the JSON array [{"key":..,"description":..}] utilMapping() returns. */
    int LIBFPTR_PARAM_MAPPING_VALUE = 65653;

    /** Receipt types of openReceipt(). */
    int RECEIPT_SELL = 1;
    int RECEIPT_SELL_RETURN = 2;

    /** Payment types of payment(). */
    int PAYMENT_CASH = 0;
    int PAYMENT_ELECTRONICALLY = 1;

    /** Shift states of shiftState(). */
    int SHIFT_CLOSED = 0;
    int SHIFT_OPENED = 1;
    int SHIFT_EXPIRED = 2;

    void setParam(int paramId, String value);

    String getParamString(int paramId);

    /** Fills LIBFPTR_PARAM_MAPPING_VALUE with the values of the setting named in LIBFPTR_PARAM_MAPPING_KEY. */
    int utilMapping();

    /** The driver settings as a JSON object. */
    String getSettings();

    /** Takes the driver settings (the JSON object of the settings screen). */
    int setSettings(String settings);

    /** Connects to the register the settings name. */
    int open();

    int close();

    /** The text of the last error, "" after a success. */
    String errorDescription();

    int shiftState();

    boolean isReceiptOpened();

    /** The number of the last fiscal document. */
    int documentNumber();

    /** The cash in the register's drawer. */
    double cashSum();

    /** Fiscal documents not yet sent to the fiscal data operator. */
    int unsentDocuments();

    int openShift(String cashier);

    /** Z report: closes the shift. */
    int closeShift(String cashier);

    int reportX(String cashier);

    int openReceipt(int receiptType, String cashier);

    /** Registers a position of the open receipt. */
    int registration(String name, double price, double quantity);

    int payment(int paymentType, double sum);

    /** Closes the open receipt; it must be paid in full. */
    int closeReceipt();

    int cancelReceipt();

    int printText(String text);

    int cashIncome(double sum);

    int cashOutcome(double sum);

    /** Prints the last document again. */
    int reprintLastDocument();

    /** Sends the unsent documents to the fiscal data operator. */
    int exchangeOfd();

    /** Closes the fiscal mode of the register for good. */
    int closeFiscalMode(String cashier);

    void destroy();
}
