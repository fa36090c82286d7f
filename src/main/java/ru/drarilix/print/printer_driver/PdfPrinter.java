/*
 * Builds a multi-page PDF in memory and writes it to a printer interface's stream at the end. Each
 * getCanvas starts a page sized from millimetre dimensions and returns a canvas scaled and offset
 * so callers draw in 96-per-inch units inside the padding. Print finishes that page, and
 * onDocumentPrinted writes the whole document to stream 0, closes it and reports the page as
 * printed. Calls must therefore alternate getCanvas and Print for each page before
 * onDocumentPrinted.
 */
package ru.drarilix.print.printer_driver;

import android.content.Context;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;

import ru.drarilix.common.CommonMaterialActivity;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class PdfPrinter extends PrinterDriver {

	private final Context context;
	private GraphicsCanvas canvas = null;
	private PrinterDriver.Orientation orientation ; 
    private PdfDocument mPdfDocument = new PdfDocument();
    private PdfDocument.Page page;
    /**
     * Page size and margins are in millimetres; the default 193.04 x 279.4 mm page becomes 547 x
     * 792 points.
     */
    private final double width;
    private final double height;
    private final double paddingH; 
    private final double paddingV; 

	public PdfPrinter(Context context) {
		this.context = context;
		canvas = new GraphicsCanvas();
		orientation = Orientation.Portrait; 
		width = 193.04;
		height = 279.4;
		paddingH = 5;
		paddingV = 5;
	}

	public PdfPrinter(Context context, double width, double height, double paddingH, double paddingV, PrinterDriver.Orientation orientation) {
		this.context = context;
		canvas = new GraphicsCanvas();
		this.orientation = orientation; 
		this.width = width;
		this.height = height;
		this.paddingH = paddingH;
		this.paddingV = paddingV;
	}

	public String toString() {
		return context.getString(R.string.pdfPrinter);
	}

	public void save(PrintAppPreferences PrintAppPreferences) {
		PrintAppPreferences.setPrinterDriver(this);
	}

	public void SetOrientation(PrinterDriver.Orientation orientation) {
		this.orientation = orientation;
	}

	public PrinterCanvas getCanvas() throws MessageException {
		PdfDocument.PageInfo p = null;
		// A fresh canvas per page wraps that page's own Canvas; the field of the same name is not
		// used here.
		GraphicsCanvas canvas = new GraphicsCanvas();
		try {

			switch ( orientation ) {
				case Portrait:
					// Millimetres to points is mm * 72 / 25.4, rounded; landscape swaps width and
					// height.
					p = new PdfDocument.PageInfo.Builder((int)Math.round(width * 72/ 25.4), (int)Math.round(height* 72/ 25.4), 0).create();
					break;
				case Landscape:
					p = new PdfDocument.PageInfo.Builder((int)Math.round(height* 72/ 25.4), (int)Math.round(width * 72/ 25.4), 0).create();
					break;
			}
			
			page = mPdfDocument.startPage(p);
			canvas.canvas = page.getCanvas();
			// A scale of 0.75 maps 96-per-inch units to 72-per-inch points, and the translate is
			// in drawing units, so 5 mm becomes about 18.9.
			canvas.canvas.scale(72f / 96f, 72f / 96f);
			canvas.canvas.translate((float)(paddingH * 96/ 25.4),(float)(paddingV * 96/ 25.4));
			
		} catch (Error e){
			throw new MessageException(e.getMessage());
		} catch (Exception e) {
			throw new MessageException(e.getMessage());
		} 

		return canvas;
	}
	

	@Override
	public boolean Print(int Print, int portNum, PrinterCanvas prnCanvas, PrinterInterface PrinterInterface,
						 Context xmlmat) throws MessageException {


		try {
			// Finishing the current page is all Print does; an error is logged and true is still
			// returned.
			mPdfDocument.finishPage(page);
		} catch (Exception e) {
			Log.logError(e);
		}

		return true;
	}

	@Override
	public void stop() {
	}


	@Override
	public boolean onDocumentPrinted(int Print, PrinterInterface PrinterInterface, CommonMaterialActivity commonMaterialActivity) throws MessageException {

		// Nothing is written if the parent's handling rejects the document.
		if (!super.onDocumentPrinted( Print, PrinterInterface, commonMaterialActivity ))
			return false;

		OutputStream wi = PrinterInterface.getStream(0);
		try {
			mPdfDocument.writeTo(wi);
			mPdfDocument.close();
			// This instance holds no document afterwards; the stream is closed in any case.
			mPdfDocument = null;
		} catch (Exception e) {
			Log.logError(e);
		} finally {
			try {
				wi.close();
			} catch (IOException e) {
				Log.logError(e);
			}
		}

		PrinterInterface.onPagePrinted(commonMaterialActivity);
		return true;
	}
	
	@Override
	public int getDrawingHeight() {
		// Full page height in drawing units, padding included: 792 * 96 / 72 = 1056; needs a page
		// from getCanvas.
		return page.getInfo().getPageHeight() * 96 / 72;
	}

	@Override
	public int getDrawingWidth() {
		// 547 * 96 / 72 = 729 with integer division.
		return  page.getInfo().getPageWidth() * 96 / 72;
	}

	@Override
	public int getWidthPx() {
		// Same value as the drawing width, since there is no separate pixel raster.
		return page.getInfo().getPageWidth() * 96 / 72;
	}

	@Override
	public int getHeightPx() {
		return page.getInfo().getPageHeight() * 96 / 72;
	}

}
