package ru.drarilix.print.printer_driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;

import ru.drarilix.common.CommonMaterialActivity;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;

/**
 * Base of every printer driver. For each page the printer takes a canvas from getCanvas(), the
 * print form is drawn on it, and Print(...) sends the page to the interface; once all pages are
 * done onDocumentPrinted(...) runs. The chosen driver is stored by class name in the
 * preferences (key PrinterDriver).
 */
public abstract class PrinterDriver {

    public enum Orientation {
        Portrait,
        Landscape
    }

    public abstract PrinterCanvas getCanvas() throws MessageException;

    /**
     * Sends the page drawn on the canvas to the printer interface.
     * @return false when the job was stopped
     */
    public abstract boolean Print(int page, int copies, PrinterCanvas canvas, PrinterInterface ifs, Context context)
            throws MessageException;

    /**
     * Called once after the last page.
     * @return false when the document must not be finished (the base class always agrees)
     */
    public boolean onDocumentPrinted(int copies, PrinterInterface ifs, CommonMaterialActivity activity)
            throws MessageException {
        return true;
    }

    /** Interrupts the job in progress. */
    public abstract void stop();

    /** Stores the driver (and its settings) in the preferences. */
    public abstract void save(PrintAppPreferences appPrefs);

    public abstract void SetOrientation(Orientation orientation);

    /** Page height in drawing units (1/96 inch). */
    public abstract int getDrawingHeight();

    /** Page width in drawing units (1/96 inch). */
    public abstract int getDrawingWidth();

    /** Page height in printer dots. */
    public abstract int getHeightPx();

    /** Page width in printer dots. */
    public abstract int getWidthPx();

    /** The screen that edits this driver's settings, or null when it has none. */
    public Intent getSettingsIntent(Activity activity, PrinterInterface ifs) {
        return null;
    }

    public void onSettingsIntentResult(Context context, PrinterInterface ifs, int resultCode, Intent data) {
    }

    /** Every driver offered in the printer settings. */
    public static PrinterDriver[] getDrivers(Context context) {
        return new PrinterDriver[] {
                new PdfPrinter(context),
                new ImagePrinter(context),
                new AndroidPrinter(context),
                new EpsonEscPos203(context),
                new EpsonEscPos180(context),
                new EpsonESCP(context),
                new EpsonESCP2(context),
                new EpsonESCP2_720(context),
                new HPPCL(context),
                new HPPCL3GUI(context)
        };
    }

    /**
     * The driver stored in the preferences, built with its (Context) constructor; null when none
     * is stored or the class cannot be created.
     */
    public static PrinterDriver load(PrintAppPreferences prefs, Context context) {
        String name = prefs.getPrinterDriverName();
        if (name == null || name.isEmpty())
            return null;
        try {
            Class<?> clazz = Class.forName(name);
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            return (PrinterDriver) constructor.newInstance(context);
        } catch (Throwable e) {
            Log.logError(e);
            return null;
        }
    }
}
