/*
 * Renders a page into a 300-dpi RGB_565 bitmap and sends it as a single PNG to a printer
 * interface's stream. getCanvas allocates the white bitmap and binds the shared canvas to it with
 * a 300/96 scale, so callers draw in 96-per-inch units. Print encodes that bitmap and then frees
 * it, so getCanvas must precede each Print.
 */
package ru.drarilix.print.printer_driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.OutputStream;

import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class ImagePrinter extends PrinterDriver {

	private final Context context;
	private PrinterDriver.Orientation orientation = Orientation.Portrait; 
	private Bitmap Bmp = null;
	private final float targetDpi = 300;
	private GraphicsCanvas canvas = null;
	
	public ImagePrinter( Context context ) {
		this.context = context;
		canvas = new GraphicsCanvas();
	}

	public String toString() {
		return context.getString(R.string.imagePrinter);
	}

	public void save( PrintAppPreferences PrintAppPreferences ) {
		PrintAppPreferences.setPrinterDriver( this );
	}
	
	public void SetOrientation( PrinterDriver.Orientation orientation ) {
		this.orientation = orientation ;
	}
	
	/**
	 * Portrait is 2280x3300 pixels, and landscape swaps the two; the previous page is freed only
	 * once the new one is ready.
	 */
	public PrinterCanvas getCanvas() throws MessageException {
		Bitmap p = null; 
		try {
			Matrix pm;

			switch ( orientation ) {
				case Portrait:
					p = Bitmap.createBitmap( 2280, 3300, Bitmap.Config.RGB_565);
					pm = new Matrix();
					canvas.canvas.setMatrix( pm );
					canvas.canvas.setBitmap(p);
					canvas.canvas.scale( targetDpi / 96f, targetDpi / 96f );
					break;
				case Landscape:
					p = Bitmap.createBitmap( 3300, 2280, Bitmap.Config.RGB_565);
					pm = new Matrix();
					canvas.canvas.setMatrix( pm );
					canvas.canvas.setBitmap(p);
					canvas.canvas.scale( targetDpi / 96f, targetDpi / 96f );
					break;
			}
						
			p.eraseColor(Color.WHITE);
			
		} catch (Error e){
			throw new MessageException(e.getMessage());
		} catch (Exception e) {
			throw new MessageException(e.getMessage());
		} 
		if (Bmp != null) {
			Bmp.recycle();
			Bmp = null;
		}
		System.gc();
		Bmp = p;
		return canvas;
	}

	@Override
	public boolean Print(int Print, int portNum, PrinterCanvas prnCanvas, PrinterInterface PrinterInterface,
						 Context xmlmat) throws MessageException {

		try {
			OutputStream os = PrinterInterface.getStream(portNum);
			// The quality value has no effect for PNG, which is lossless.
			Bmp.compress( Bitmap.CompressFormat.PNG, 100, os );
			try {
				os.close();
			} catch (Exception e) {
			}

		} catch (MessageException e) {
			throw e;
		} finally {
			// The bitmap is released even when encoding fails, then a fixed 500 ms pause is taken
			// before returning.
			if (Bmp != null) {
				Bmp.recycle();
				Bmp = null;
				System.gc();
			}
			try {
				Thread.sleep( 500 );
			} catch (InterruptedException e) {
			}
			
		}
		return true;
	}

	@Override
	public void stop() {
	}

	@Override
	public int getDrawingHeight() {
		// 3300 * 96 / 300 = 1056 drawing units tall for portrait; the 2280-pixel width gives 729
		// (729.6 truncated).
		return (int) (Bmp.getHeight() * 96f / targetDpi);
	}

	@Override
	public int getDrawingWidth() {
		return (int) (Bmp.getWidth() * 96f / targetDpi);
	}

	@Override
	public int getWidthPx() {
		return Bmp.getWidth();
	}

	@Override
	public int getHeightPx() {
		return Bmp.getHeight();
	}

}
