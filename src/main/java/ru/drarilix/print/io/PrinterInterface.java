package ru.drarilix.print.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.lang.reflect.Constructor;

import ru.drarilix.common.CommonMaterialActivity;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;

/**
 * The connection a printer driver writes its bytes to (file, Wi-Fi socket, Bluetooth). The chosen
 * interface is stored in the "Global" preferences by class name (key PrinterInterface, or
 * FRInterface for a fiscal register) and each interface stores its own settings in save().
 */
public abstract class PrinterInterface {
    protected final Context context;

    protected PrinterInterface(Context context) {
        this.context = context;
    }

    /** Opens (or reuses) the output for stream number n (a page, or a copy). */
    public abstract OutputStream getStream(int n) throws MessageException;

    /** Opens the connection for a job of the given number of copies. */
    public PrinterStreams getStreams(int copies) throws MessageException {
        return new PrinterStreams(getStream(0), null);
    }

    /** Closes whatever the job opened. */
    public void close(Context context) {
    }

    /** Called by a driver once a page (or the whole document) has been written. */
    public void onPagePrinted(CommonMaterialActivity activity) {
    }

    /** Stores this interface and its settings in the preferences. */
    public abstract void save(PrintAppPreferences appPrefs);

    /** The screen that edits this interface's settings, or null when it has none. */
    public Intent getSettingsIntent(Activity activity) {
        return null;
    }

    /** Takes the result of the settings screen from getSettingsIntent. */
    public void onSettingsIntentResult(Context context, int resultCode, Intent data) {
    }

    /** The interfaces offered for printers. */
    public static PrinterInterface[] getPrinterInterfaces(Context context) {
        return new PrinterInterface[] {
                new PrinterFileInterface(context),
                new WiFiInterface(context),
                new BluetoothInterface(context)
        };
    }

    /** The interfaces offered for fiscal registers. */
    public static PrinterInterface[] getFRInterfaces(Context context) {
        return new PrinterInterface[] {
                new FRWiFiInterface(context),
                new FRBluetoothInterface(context)
        };
    }

    static PrinterInterface create(String className, Context context) {
        if (className == null || className.isEmpty())
            return null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            return (PrinterInterface) constructor.newInstance(context);
        } catch (Throwable e) {
            Log.logError(e);
            return null;
        }
    }

    /** The printer interface stored in the preferences; the file interface when none is stored. */
    public static PrinterInterface loadPrinterInterface(PrintAppPreferences prefs, Context context) {
        PrinterInterface result = create(prefs.getPrinterInterfaceName(), context);
        if (result == null)
            result = new PrinterFileInterface(context);
        return result;
    }

    /** The fiscal register interface stored in the preferences, or null when none is stored. */
    public static PrinterInterface loadFRInterface(PrintAppPreferences prefs, Context context) {
        return create(prefs.getFRInterfaceName(), context);
    }
}
