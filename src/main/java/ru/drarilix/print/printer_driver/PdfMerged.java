/*
 * Once the document is finished, saves the whole PDF built by the parent driver to a file named
 * documents.pdf instead of sending it to a printer interface.
 */
package ru.drarilix.print.printer_driver;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.drarilix.common.CommonMaterialActivity;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.io.PrinterInterface;

public class PdfMerged extends AndroidPrinter {

    public PdfMerged(Context context) {
        super(context);
    }

    @Override
    public boolean onDocumentPrinted(int Print, PrinterInterface PrinterInterface, CommonMaterialActivity commonMaterialActivity) throws MessageException {
        // Falls back to internal storage when external app storage is unavailable; the same file
        // is overwritten on each run.
        File extPath = context.getExternalFilesDir(null);
        if (extPath == null)
            extPath = context.getFilesDir();

        File path = new File(extPath + File.separator + "documents.pdf");
        try {
            OutputStream wi = new FileOutputStream(path);
            mPdfDocument.writeTo(wi);
            mPdfDocument.close();
            wi.close();

        } catch ( IOException  e ) {
            e.printStackTrace();
        }

        return true;
    }
}
