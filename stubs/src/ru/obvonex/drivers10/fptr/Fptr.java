// Stand-in for the vendor's fiscal driver library ("drivers10" fptr). It is not the vendor's code:
// it holds ONLY the members that ru.obvonex.drivers10.fptr.settings.SettingsActivity and
// ru.drarilix.print.fr_driver.AtollFPrint11 call. It opens no connection: it simulates one register
// in memory, shared by every instance of the process like a real device (fiscal mode, shift, open
// receipt, drawer cash, shift sums, document numbers, documents not sent to the OFD) and answers from
// that state, refusing what a register refuses. The value lists of the settings screen are fixed;
// its default TCP address is the loopback one.
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Fptr implements IFptr {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // The simulated register.
    private static final Object lock = new Object();
    private static boolean fiscal = true;
    private static boolean shiftOpen = false;
    private static long shiftOpenedAt = 0;
    private static int shiftNumber = 0;
    private static int documentNumber = 0;
    private static int unsent = 0;
    private static long cash = 0;
    private static long shiftSales = 0;
    private static long shiftReturns = 0;
    private static boolean receiptOpen = false;
    private static int receiptType = 0;
    private static long receiptTotal = 0;
    private static long receiptCash = 0;
    private static long receiptElectronic = 0;
    private static final List<String> receiptLines = new ArrayList<>();
    private static final List<String> lastDocument = new ArrayList<>();
    private static final List<String> journal = new ArrayList<>();

    private final Map<Integer, String> params = new HashMap<>();
    private JSONObject settings = new JSONObject();
    private boolean opened = false;
    private String error = "";

    private static final Map<String, String> MAPPINGS = new HashMap<>();

    static {
        MAPPINGS.put("BaudRate", "[{\"key\":\"1200\",\"description\":\"1200\"},{\"key\":\"2400\",\"description\":\"2400\"},"
                + "{\"key\":\"4800\",\"description\":\"4800\"},{\"key\":\"9600\",\"description\":\"9600\"},"
                + "{\"key\":\"19200\",\"description\":\"19200\"},{\"key\":\"38400\",\"description\":\"38400\"},"
                + "{\"key\":\"57600\",\"description\":\"57600\"},{\"key\":\"115200\",\"description\":\"115200\"}]");
        MAPPINGS.put("Model", "[{\"key\":\"500\",\"description\":\"ККТ (автоопределение)\"}]");
        MAPPINGS.put("Port", "[{\"key\":\"0\",\"description\":\"COM\"},{\"key\":\"1\",\"description\":\"USB\"},"
                + "{\"key\":\"2\",\"description\":\"TCP/IP\"},{\"key\":\"3\",\"description\":\"Bluetooth\"}]");
        MAPPINGS.put("OfdChannel", "[{\"key\":\"0\",\"description\":\"Нет\"},{\"key\":\"1\",\"description\":\"USB (EoU)\"},"
                + "{\"key\":\"2\",\"description\":\"Настройки ККТ\"}]");
        MAPPINGS.put("SilentReboot", "[{\"key\":\"0\",\"description\":\"Нет\"},{\"key\":\"1\",\"description\":\"Да\"}]");
        MAPPINGS.put("MergeReceiptItems", "[{\"key\":\"0\",\"description\":\"Нет\"},{\"key\":\"1\",\"description\":\"Да\"}]");
        StringBuilder zones = new StringBuilder("[");
        for (int i = 1; i <= 11; i++) {
            if (i > 1) zones.append(',');
            zones.append("{\"key\":\"").append(i).append("\",\"description\":\"Зона ").append(i).append("\"}");
        }
        MAPPINGS.put("TimeZone", zones.append(']').toString());
    }

    public Fptr(Context context) {
        setSettings(getSettings());
    }

    /** What the simulated register has printed, for inspection. */
    public static List<String> getJournal() {
        synchronized (lock) {
            return new ArrayList<>(journal);
        }
    }

    @Override
    public void setParam(int paramId, String value) {
        params.put(paramId, value);
    }

    @Override
    public String getParamString(int paramId) {
        String value = params.get(paramId);
        return value == null ? "" : value;
    }

    @Override
    public int utilMapping() {
        String values = MAPPINGS.get(getParamString(LIBFPTR_PARAM_MAPPING_KEY));
        params.put(LIBFPTR_PARAM_MAPPING_VALUE, values == null ? "[]" : values);
        return 0;
    }

    /**
     * Always returns the same default JSON, never what setSettings last took, whereas the real
     * driver reports its current settings; a caller that reads, edits and writes back the settings
     * starts from these defaults each time.
     */
    @Override
    public String getSettings() {
        return "{\"AutoReconnect\":true,\"Model\":\"500\",\"Port\":\"2\",\"IPAddress\":\"127.0.0.1\",\"IPPort\":\"5555\","
                + "\"ComFile\":\"/dev/ttyMT1\",\"BaudRate\":\"115200\",\"MACAddress\":\"\",\"OfdChannel\":\"0\","
                + "\"SilentReboot\":\"0\",\"MergeReceiptItems\":\"0\",\"TimeZone\":\"2\",\"AutoTimeSync\":false,"
                + "\"AutoTimeSyncTime\":\"15\"}";
    }

    @Override
    public int setSettings(String value) {
        try {
            settings = new JSONObject(value);
            return ok();
        } catch (JSONException | NullPointerException e) {
            return fail("Неверные настройки драйвера");
        }
    }

    /** Connects when the settings name a device for their port. */
    @Override
    public int open() {
        String port = settings.optString("Port", "1");
        boolean named;
        switch (port) {
            case "0": named = !settings.optString("ComFile").isEmpty(); break;
            case "1": named = true; break;
            case "2": named = !settings.optString("IPAddress").isEmpty() && !settings.optString("IPPort").isEmpty(); break;
            case "3": named = !settings.optString("MACAddress").isEmpty(); break;
            default: named = false;
        }
        if (!named)
            return fail("Не задано устройство для порта " + port);
        opened = true;
        return ok();
    }

    @Override
    public int close() {
        opened = false;
        return ok();
    }

    @Override
    public String errorDescription() {
        return error;
    }

    @Override
    public int shiftState() {
        synchronized (lock) {
            if (!shiftOpen) return SHIFT_CLOSED;
            return System.currentTimeMillis() - shiftOpenedAt > DAY_MS ? SHIFT_EXPIRED : SHIFT_OPENED;
        }
    }

    @Override
    public boolean isReceiptOpened() {
        synchronized (lock) {
            return receiptOpen;
        }
    }

    @Override
    public int documentNumber() {
        synchronized (lock) {
            return documentNumber;
        }
    }

    @Override
    public double cashSum() {
        synchronized (lock) {
            return cash / 100.0;
        }
    }

    @Override
    public int unsentDocuments() {
        synchronized (lock) {
            return unsent;
        }
    }

    @Override
    public int openShift(String cashier) {
        synchronized (lock) {
            if (refused(false)) return -1;
            if (shiftOpen) return fail("Смена уже открыта");
            shiftOpen = true;
            shiftOpenedAt = System.currentTimeMillis();
            shiftNumber++;
            shiftSales = 0;
            shiftReturns = 0;
            document(Arrays.asList("Открытие смены " + shiftNumber, "Кассир " + cashier));
            return ok();
        }
    }

    @Override
    public int closeShift(String cashier) {
        synchronized (lock) {
            if (refused(false)) return -1;
            if (!shiftOpen) return fail("Смена закрыта");
            if (receiptOpen) return fail("Открыт чек");
            document(Arrays.asList("Z-ОТЧЁТ смена " + shiftNumber + " продажи " + money(shiftSales)
                    + " возвраты " + money(shiftReturns) + " в кассе " + money(cash), "Кассир " + cashier));
            shiftOpen = false;
            return ok();
        }
    }

    @Override
    public int reportX(String cashier) {
        synchronized (lock) {
            if (refused(false)) return -1;
            if (receiptOpen) return fail("Открыт чек");
            List<String> lines = Arrays.asList("X-ОТЧЁТ смена " + shiftNumber + (shiftOpen ? " открыта" : " закрыта")
                    + " продажи " + money(shiftSales) + " возвраты " + money(shiftReturns) + " в кассе " + money(cash));
            print(lines);
            return ok();
        }
    }

    @Override
    public int openReceipt(int type, String cashier) {
        synchronized (lock) {
            if (refused(true)) return -1;
            if (receiptOpen) return fail("Чек уже открыт");
            if (type != RECEIPT_SELL && type != RECEIPT_SELL_RETURN) return fail("Неверный тип чека");
            receiptOpen = true;
            receiptType = type;
            receiptTotal = 0;
            receiptCash = 0;
            receiptElectronic = 0;
            receiptLines.clear();
            receiptLines.add(type == RECEIPT_SELL ? "ПРИХОД" : "ВОЗВРАТ ПРИХОДА");
            receiptLines.add("Кассир " + cashier);
            return ok();
        }
    }

    @Override
    public int registration(String name, double price, double quantity) {
        synchronized (lock) {
            if (!receiptOpen) return fail("Чек не открыт");
            if (price < 0 || quantity <= 0) return fail("Неверная цена или количество");
            if (receiptCash + receiptElectronic > 0) return fail("Оплата уже начата");
            long sum = Math.round(price * quantity * 100);
            receiptTotal += sum;
            receiptLines.add(name + " " + quantity + " x " + price + " = " + money(sum));
            return ok();
        }
    }

    @Override
    public int payment(int type, double sum) {
        synchronized (lock) {
            if (!receiptOpen) return fail("Чек не открыт");
            long value = Math.round(sum * 100);
            if (value <= 0) return fail("Неверная сумма оплаты");
            if (type == PAYMENT_CASH) receiptCash += value;
            else if (type == PAYMENT_ELECTRONICALLY) receiptElectronic += value;
            else return fail("Неверный тип оплаты");
            return ok();
        }
    }

    @Override
    public int closeReceipt() {
        synchronized (lock) {
            if (!receiptOpen) return fail("Чек не открыт");
            long paid = receiptCash + receiptElectronic;
            if (paid < receiptTotal) return fail("Чек не оплачен: итог " + money(receiptTotal) + ", оплачено " + money(paid));
            if (receiptElectronic > receiptTotal) return fail("Безналичная оплата больше итога чека");
            long cashPart = receiptTotal - receiptElectronic;
            if (receiptType == RECEIPT_SELL_RETURN && cashPart > cash) return fail("Недостаточно наличных в кассе");
            if (receiptType == RECEIPT_SELL) {
                cash += cashPart;
                shiftSales += receiptTotal;
            } else {
                cash -= cashPart;
                shiftReturns += receiptTotal;
            }
            receiptLines.add("ИТОГ " + money(receiptTotal) + " ОПЛАЧЕНО " + money(paid));
            if (receiptCash > cashPart) receiptLines.add("СДАЧА " + money(receiptCash - cashPart));
            receiptOpen = false;
            document(receiptLines);
            return ok();
        }
    }

    @Override
    public int cancelReceipt() {
        synchronized (lock) {
            if (!receiptOpen) return fail("Чек не открыт");
            receiptOpen = false;
            print(Arrays.asList("Чек аннулирован"));
            return ok();
        }
    }

    @Override
    public int printText(String text) {
        synchronized (lock) {
            if (!opened) return fail("Нет связи с ККТ");
            if (receiptOpen) receiptLines.add(text);
            else print(Arrays.asList(text));
            return ok();
        }
    }

    @Override
    public int cashIncome(double sum) {
        synchronized (lock) {
            if (refused(true)) return -1;
            if (receiptOpen) return fail("Открыт чек");
            long value = Math.round(sum * 100);
            if (value <= 0) return fail("Неверная сумма");
            cash += value;
            document(Arrays.asList("ВНЕСЕНИЕ " + money(value)));
            return ok();
        }
    }

    @Override
    public int cashOutcome(double sum) {
        synchronized (lock) {
            if (refused(true)) return -1;
            if (receiptOpen) return fail("Открыт чек");
            long value = Math.round(sum * 100);
            if (value <= 0) return fail("Неверная сумма");
            if (value > cash) return fail("Недостаточно наличных в кассе: " + money(cash));
            cash -= value;
            document(Arrays.asList("ВЫПЛАТА " + money(value)));
            return ok();
        }
    }

    @Override
    public int reprintLastDocument() {
        synchronized (lock) {
            if (!opened) return fail("Нет связи с ККТ");
            if (lastDocument.isEmpty()) return fail("Нет документа для повтора");
            List<String> copy = new ArrayList<>();
            copy.add("КОПИЯ");
            copy.addAll(lastDocument);
            print(copy);
            return ok();
        }
    }

    @Override
    public int exchangeOfd() {
        synchronized (lock) {
            if (!opened) return fail("Нет связи с ККТ");
            if ("0".equals(settings.optString("OfdChannel", "0")) && unsent > 0)
                return fail("Не настроен канал обмена с ОФД");
            unsent = 0;
            return ok();
        }
    }

    @Override
    public int closeFiscalMode(String cashier) {
        synchronized (lock) {
            if (refused(false)) return -1;
            if (shiftOpen) return fail("Смена открыта");
            document(Arrays.asList("ОТЧЁТ О ЗАКРЫТИИ ФН", "Кассир " + cashier));
            fiscal = false;
            return ok();
        }
    }

    @Override
    public void destroy() {
        opened = false;
        params.clear();
    }

    /** Refuses (with the reason in the error) when not connected, out of fiscal mode or, for [needsShift], without an open shift under 24 hours. */
    private boolean refused(boolean needsShift) {
        if (!opened) error = "Нет связи с ККТ";
        else if (!fiscal) error = "Фискальный режим ККТ закрыт";
        else if (needsShift && !shiftOpen) error = "Смена закрыта";
        else if (needsShift && shiftState() == SHIFT_EXPIRED) error = "Смена превысила 24 часа";
        else return false;
        return true;
    }

    /** A fiscal document: numbered, printed, kept for a repeat and waiting for the OFD. */
    private void document(List<String> lines) {
        documentNumber++;
        unsent++;
        List<String> numbered = new ArrayList<>(lines);
        numbered.add("ФД " + documentNumber);
        lastDocument.clear();
        lastDocument.addAll(numbered);
        print(numbered);
    }

    private void print(List<String> lines) {
        journal.addAll(lines);
    }

    private static String money(long kopecks) {
        return String.format(Locale.ROOT, "%.2f", kopecks / 100.0);
    }

    private int ok() {
        error = "";
        return 0;
    }

    private int fail(String message) {
        error = message;
        return -1;
    }
}
