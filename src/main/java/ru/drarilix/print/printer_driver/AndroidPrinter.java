/*
 * Renders print-form pages into an in-memory PDF and passes the finished file to the system print
 * dialog. Each getCanvas call starts a new PDF page sized from the A4 constants minus the margins
 * in the current orientation, and Print closes that page. onDocumentPrinted then writes the whole
 * document to the cache directory, drops it and starts a print job whose adapter streams that
 * file. The open page and the pixel sizes are shared state set by getCanvas, so the calls must
 * come in the order getCanvas, then Print for each page, then onDocumentPrinted once.
 */
package ru.drarilix.print.printer_driver;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.drarilix.common.CommonMaterialActivity;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;

/**
 * Prints through the Android print service: the pages are drawn into a PDF document (A4, 96 dpi
 * drawing units, 5 mm margins) and, once the document is complete, handed to PrintManager.
 */
public class AndroidPrinter extends PrinterDriver {
    private static final double WIDTH_MM = 210;
    private static final double HEIGHT_MM = 297;
    private static final double PADDING_MM = 5;

    protected final Context context;
    protected PdfDocument mPdfDocument = new PdfDocument();
    private PdfDocument.Page page;
    private Orientation orientation = Orientation.Portrait;
    private int widthPx;
    private int heightPx;

    public AndroidPrinter(Context context) {
        this.context = context;
    }

    /**
     * Converts millimetres to 1/96-inch drawing units, rounded; the printable 200 mm width gives
     * 200*96/25.4 = 755.9, so 756.
     */
    private static int mmToPx(double mm) {
        return (int) Math.round(mm * 96 / 25.4);
    }

    /**
     * Converts 1/96-inch units to PDF points (1/72 inch); 756 becomes 567 and 1085 becomes 814.
     */
    private static int pxToPt(int px) {
        return (int) Math.round(px * 72 / 96.0);
    }

    @Override
    public String toString() {
        return "Android";
    }

    @Override
    public PrinterCanvas getCanvas() throws MessageException {
        GraphicsCanvas canvas = new GraphicsCanvas();
        try {
            // onDocumentPrinted sets the document to null after writing it, so the first page of
            // the next job creates a fresh document here.
            if (mPdfDocument == null)
                mPdfDocument = new PdfDocument();
            int w = mmToPx(WIDTH_MM - 2 * PADDING_MM);
            int h = mmToPx(HEIGHT_MM - 2 * PADDING_MM);
            // Portrait gives 756 × 1085 units (200 × 287 mm) and landscape swaps them. The
            // orientation is read only here, so SetOrientation takes effect on the next page
            // started.
            widthPx = orientation == Orientation.Portrait ? w : h;
            heightPx = orientation == Orientation.Portrait ? h : w;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pxToPt(widthPx), pxToPt(heightPx), 0).create();
            page = mPdfDocument.startPage(info);
            canvas.canvas = page.getCanvas();
            // The page is sized in points but drawn in 1/96-inch units, so the canvas is scaled by
            // 0.75; a line drawn at x=756 lands at point 567, the page's right edge.
            canvas.canvas.scale(72f / 96f, 72f / 96f);
        } catch (Throwable e) {
            // Any failure of the PDF calls, errors included, is rethrown as a MessageException
            // that carries only the message.
            throw new MessageException(e.getMessage());
        }
        return canvas;
    }

    @Override
    public boolean Print(int page, int copies, PrinterCanvas canvas, PrinterInterface ifs, Context context)
            throws MessageException {
        try {
            // Closes the page that the last getCanvas started; the page number and copies are not
            // used. A failure is only logged, and the page still reports success.
            mPdfDocument.finishPage(this.page);
        } catch (Exception e) {
            Log.logError(e);
        }
        return true;
    }

    @Override
    public boolean onDocumentPrinted(int copies, PrinterInterface ifs, CommonMaterialActivity activity)
            throws MessageException {
        // The name is fixed in the cache directory, so each job overwrites the previous job's
        // file; the adapter below reads it only when the print service asks for data.
        final File file = new File(activity.getCacheDir(), "print.pdf");
        try (OutputStream os = new FileOutputStream(file)) {
            mPdfDocument.writeTo(os);
            mPdfDocument.close();
            mPdfDocument = null;
        } catch (Exception e) {
            throw new MessageException(e.getMessage(), e);
        }
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null)
            throw new MessageException("Служба печати недоступна");
        manager.print(activity.getTitle().toString(), new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // The page count is left unset and the layout is always reported as changed, so
                // the service asks for the whole file.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("document.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    // Copies the cached PDF to the service's descriptor in 16 KiB chunks; read
                    // returns -1 at the end of the file, which ends the loop.
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                    // The whole file is written whatever ranges were requested, so all pages are
                    // reported.
                    callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } catch (Exception e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        }, null);
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void save(PrintAppPreferences appPrefs) {
        appPrefs.setPrinterDriver(this);
    }

    @Override
    public void SetOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public int getDrawingHeight() {
        // The drawing and device sizes are the same 1/96-inch values, and they stay 0 until the
        // first getCanvas call.
        return heightPx;
    }

    @Override
    public int getDrawingWidth() {
        return widthPx;
    }

    @Override
    public int getHeightPx() {
        return heightPx;
    }

    @Override
    public int getWidthPx() {
        return widthPx;
    }
}
