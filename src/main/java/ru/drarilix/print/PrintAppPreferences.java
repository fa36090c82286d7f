/*
 * Reads and writes the print module's settings in the inherited global preferences: file printer
 * options, the chosen printer and fiscal drivers and interfaces by class name, and per-driver
 * settings strings. Every setter writes through the inherited editor and commits at once only when
 * the instance was built with autoSave. Otherwise nothing is committed here, and the caller calls
 * save() later, as the settings screen does when it closes. The fiscal driver is rebuilt from its
 * stored class name by reflection here, while both interfaces are rebuilt by PrinterInterface from
 * this object.
 */
package ru.drarilix.print;

import android.content.Context;

import java.lang.reflect.Constructor;

import ru.drarilix.common.CommonAppPreferences;
import ru.drarilix.common.Log;
import ru.drarilix.print.fr_driver.FRDriver;
import ru.drarilix.print.io.FileInterface;
import ru.drarilix.print.io.FileInterfaceKt;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.print.printer_driver.PrinterDriver;

/**
 * Printer and fiscal register settings, kept in the shared "Global" preferences. Drivers and
 * interfaces are stored by class name (keys PrinterDriver, PrinterInterface, FRDriver,
 * FRInterface); a fiscal driver's own settings are a JSON string under
 * "FRDriverSettings_" + its class ("FRDriverSettings_class ru.drarilix.print.fr_driver.ShtrihM").
 */
public class PrintAppPreferences extends CommonAppPreferences {
    /**
     * Keys that hold class names. An empty string is what the setters write for null and what
     * getFRDriver treats as no driver chosen.
     */
    private static final String KEY_PRINTER_DRIVER = "PrinterDriver";
    private static final String KEY_PRINTER_INTERFACE = "PrinterInterface";
    private static final String KEY_FR_DRIVER = "FRDriver";
    private static final String KEY_FR_INTERFACE = "FRInterface";
    /**
     * This is only a prefix. The full key appends the driver class's string form, so each driver
     * class keeps its own settings string.
     */
    private static final String KEY_FR_DRIVER_SETTINGS = "FRDriverSettings_";
    private static final String KEY_FILE_PATH = "FilePrinterFilePath";
    private static final String KEY_FILE_ACTION = "FilePrinterAction";
    private static final String KEY_FILE_MULTI_PAGE = "FilePrinterMultiPageMode";

    /**
     * Used for the default file path and handed to the interface loaders. getFRDriver takes its
     * own context parameter instead.
     */
    private final Context context;

    public PrintAppPreferences(Context context, boolean autoSave) {
        super(context, autoSave);
        this.context = context;
    }

    /**
     * Shared by the string setters. It commits synchronously only when autoSave is on.
     */
    private void putString(String key, String value) {
        prepareEditor();
        editor.putString(key, value);
        if (autoSave)
            editor.commit();
    }

    private void putBoolean(String key, boolean value) {
        prepareEditor();
        editor.putBoolean(key, value);
        if (autoSave)
            editor.commit();
    }

    /**
     * Generic access for keys defined outside this class, read straight from the global
     * preferences.
     */
    public String getString(String key, String defValue) {
        return globalPreferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public int getInt(String key, int defValue) {
        return globalPreferences.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prepareEditor();
        editor.putInt(key, value);
        if (autoSave)
            editor.commit();
    }

    // --- File printer ---

    public String getFilePrinterFilePath() {
        // The default is computed from the app's context with a pdf extension on every read and is
        // never written back.
        return globalPreferences.getString(KEY_FILE_PATH, FileInterfaceKt.getDefaultFilePrinterFilePath(context, "pdf"));
    }

    public void setFilePrinterFilePath(String value) {
        putString(KEY_FILE_PATH, value);
    }

    public String getFilePrinterAction() {
        // Falls back to the standard view intent action when nothing is stored.
        return globalPreferences.getString(KEY_FILE_ACTION, android.content.Intent.ACTION_VIEW);
    }

    public void setFilePrinterAction(String value) {
        putString(KEY_FILE_ACTION, value);
    }

    public boolean getFilePrinterMultiPageMode() {
        return globalPreferences.getBoolean(KEY_FILE_MULTI_PAGE, false);
    }

    public void setFilePrinterMultiPageMode(boolean value) {
        putBoolean(KEY_FILE_MULTI_PAGE, value);
    }

    // --- Printer ---

    public String getPrinterDriverName() {
        return globalPreferences.getString(KEY_PRINTER_DRIVER, "");
    }

    public void setPrinterDriver(PrinterDriver driver) {
        // Stores only the class name, so the driver's own state is not kept under this key. Null
        // clears the choice to an empty string.
        putString(KEY_PRINTER_DRIVER, driver == null ? "" : driver.getClass().getName());
    }

    public String getPrinterInterfaceName() {
        return globalPreferences.getString(KEY_PRINTER_INTERFACE, "");
    }

    public PrinterInterface getPrinterInterface() {
        // Delegates the lookup by stored name to PrinterInterface, with this object and its
        // context; nothing is cached here.
        return PrinterInterface.loadPrinterInterface(this, context);
    }

    public void setPrinterInterface(PrinterInterface value) {
        putString(KEY_PRINTER_INTERFACE, value == null ? "" : value.getClass().getName());
    }

    // --- Fiscal register ---

    public String getFRDriverName() {
        return globalPreferences.getString(KEY_FR_DRIVER, "");
    }

    /**
     * The fiscal driver stored in the preferences, or null when none is set (or its class is
     * gone). The driver is built with the constructor that takes the given context.
     */
    public FRDriver getFRDriver(Context context) {
        // A missing or empty name means no driver is chosen.
        String name = getFRDriverName();
        if (name == null || name.isEmpty())
            return null;
        try {
            // Walks the public constructors and uses the first whose single parameter accepts the
            // given context. For example, a constructor taking Context matches when an Activity is
            // passed. If no constructor matches, the loop ends and null is returned.
            Class<?> clazz = Class.forName(name);
            for (Constructor<?> c : clazz.getConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && params[0].isInstance(context))
                    return (FRDriver) c.newInstance(context);
            }
        } catch (Throwable e) {
            // Any failure (unknown class, throwing constructor, failed cast) is logged and becomes
            // null, so callers must handle a null driver.
            Log.logError(e);
        }
        return null;
    }

    public void setFRDriver(FRDriver driver) {
        putString(KEY_FR_DRIVER, driver == null ? "" : driver.getClass().getName());
    }

    public String getFRInterfaceName() {
        return globalPreferences.getString(KEY_FR_INTERFACE, "");
    }

    public PrinterInterface getFRInterface() {
        return PrinterInterface.loadFRInterface(this, context);
    }

    public void setFRInterface(PrinterInterface value) {
        putString(KEY_FR_INTERFACE, value == null ? "" : value.getClass().getName());
    }

    public String getFRDriverSettings(Class<?> clazz) {
        // Null when this driver class has no stored settings.
        return globalPreferences.getString(KEY_FR_DRIVER_SETTINGS + clazz, null);
    }

    public void setFRDriverSettings(Class<?> clazz, String settings) {
        putString(KEY_FR_DRIVER_SETTINGS + clazz, settings);
    }
}
