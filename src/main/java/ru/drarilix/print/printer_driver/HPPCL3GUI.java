/*
 * Renders a page into an in-memory RGB_565 bitmap and streams it to a printer as one-bit raster
 * rows. getCanvas allocates the bitmap and returns a canvas scaled so callers draw in 96-per-inch
 * units onto 300-dpi pixels. Print then consumes that bitmap, first rotating it to portrait order
 * when landscape is selected, and frees it when done. Each row is thresholded to black and white
 * bits and written after a line header, with job and page framing bytes around the rows. A
 * volatile stop flag, set by stop(), is checked between stages so a job can be abandoned mid-page.
 */
package ru.drarilix.print.printer_driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class HPPCL3GUI extends PrinterDriver {

	private Context context;
	private OutputStream printerStream;
	private PrinterDriver.Orientation orientation = Orientation.Portrait; 
	private Bitmap Bmp = null;
	/**
	 * Pixels per inch of the page bitmap; drawing units are 96 per inch, so the canvas scale is
	 * 300 / 96 = 3.125.
	 */
	private final float targetDpi = 300;
	/**
	 * Read by Print between stages and after every row; volatile, so a write from stop() on
	 * another thread is seen.
	 */
	private volatile boolean stop = false;
	private GraphicsCanvas canvas = null;
	/**
	 * Interface of the job in progress, held only while Print runs so stop() can close it.
	 */
	private PrinterInterface ifs = null; 
	
	public HPPCL3GUI( Context context) {
		this.context = context;
		canvas = new GraphicsCanvas();
	}
	
	public String toString() {
		return context.getString(R.string.hpPcl3Gui);
	}

	
	/**
	 * Encodes the copy count as decimal text, e.g. 2 becomes the single byte for "2".
	 */
	private byte[] StartJob(int Print){
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(Print));
		return  sb.toString().getBytes();
	}
	
	private byte[] StartPage(){
		StringBuilder sb = new StringBuilder();
		return sb.toString().getBytes();
	}
	
	/**
	 * Only SizeBmp is used, written as SizeBmp + 16 in decimal text; for 281 data bytes Print
	 * passes 562, giving "578".
	 */
	private byte[] StartGraphicsLine(int SizeX, int SizeY, int  SizeBmp, int Compression) {
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(SizeBmp + 16));
		return  sb.toString().getBytes();
	}
	
	private byte[] EndGraphics(){
		StringBuilder sb = new StringBuilder();
		return  sb.toString().getBytes();
	}
	
	private byte[] EndPage(){
		// 0x0C is the ASCII form-feed control byte.
		return new byte[] {0xC};
	}
	
	private byte[] EndJob(){
		return  "".getBytes();
	}
	
	/**
	 * Any write error is swallowed, so calling this on the stop paths never throws.
	 */
	private void reset() {
		try {
			if (printerStream != null)
				printerStream.write("".getBytes());
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * getCanvas must have been called first so Bmp holds the page, and finally recycles it, so
	 * each page needs a fresh getCanvas. Returns true whenever no exception escapes, including
	 * when stop cut the job short; failures are logged and rethrown as MessageException.
	 */
	public boolean Print( int Print, int portNum, PrinterCanvas prnCanvas, PrinterInterface PrinterInterface, Context xmlmat ) throws MessageException{
		ifs = PrinterInterface;
		context = xmlmat;
		boolean result = false;

		GraphicsCanvas gc = (GraphicsCanvas) prnCanvas;
		try {
			// Labelled single-pass loop: break leaves on stop from any stage, and break job leaves
			// from inside the row loop.
			job:
			do {
				if (stop) break;
				
				int w, h;
				
				Bitmap pagen;
				Matrix pm;

				// Only Landscape needs work: the 3150x2250 page is drawn rotated into a 2250x3150
				// bitmap and desaturated, so rows are always sent in portrait order.
				switch( orientation ) {
					case Landscape:
						w = Bmp.getHeight();
						h = Bmp.getWidth();
						pagen = Bitmap.createBitmap( w, h, Bitmap.Config.RGB_565 );
						pm = new Matrix();
						gc.canvas.setMatrix( pm );
						gc.canvas.setBitmap(pagen);
						gc.canvas.save( );
						gc.canvas.clipRect(0, 0, pagen.getWidth(), pagen.getHeight(), Region.Op.INTERSECT);
						pm = new Matrix(); 
						// Translating by the new width and then rotating 90 degrees maps a source
						// point (x, y) to (width - y, x), which keeps the rotated image inside the
						// page.
						gc.canvas.translate(pagen.getWidth(), 0);
						pm.setRotate(90);
						Paint p = new Paint();
						ColorMatrix cm = new ColorMatrix();
					    cm.setSaturation(0);
					    ColorMatrixColorFilter cmcf = new android.graphics.ColorMatrixColorFilter(cm);
					    p.setColorFilter(cmcf);
						gc.canvas.drawBitmap(Bmp   ,pm , p );
						gc.canvas.restore(  );
						// The old bitmap is freed before the swap so two full-page bitmaps do not
						// stay alive together.
						Bmp.recycle();
						Bmp = pagen;
						pagen = null;
						System.gc( );
					break;
				}
				
				if (stop) break;

				// The stream is opened only after the page is ready, so a stop during rotation
				// sends nothing.
				printerStream = new BufferedOutputStream(PrinterInterface.getStream(portNum));
				printerStream.write( StartJob( Print ) ); 
				printerStream.write( StartPage( ) ); 

				if (stop) {
					reset();
					break;
				}

				int height = Bmp.getHeight();
				// Integer division truncates before ceil, so the width is rounded down to a
				// multiple of 8: 2250 becomes 2248, giving 281 bytes per row.
				w = (int)Math.ceil(Bmp.getWidth() /8) * 8; // get bit-img width
				// A bitmap narrower than 8 pixels would give 0; 1 keeps the buffers non-empty.
				w =  w == 0 ? 1 : w;
				int w_byte = (w+7)/8; // width in bytes
			    byte data[] = new byte[w_byte];
			    int pixels[] = new int[w];
			    for (int y = 0; y < height; y++)
			    {
			    	Bmp.getPixels(pixels, 0, w, 0, y, w, 1);
			        Arrays.fill(data, (byte)0);
			        for (int x = 0; x < w; x++)
			        {
			        	// Shift-then-OR packs 8 pixels per byte, leftmost pixel in the top bit;
			        	// one black pixel followed by seven white gives 0x80.
			        	data[x / 8] <<= 1;
			        	data[x / 8] |= isColorBlack(pixels[x]) ? 1 : 0;
			        }
			        /* Print line */
					printerStream.write( StartGraphicsLine(w, 1, w_byte * 2, 1) ); 
			        // Each data byte follows a zero byte, matching the doubled size passed to
			        // StartGraphicsLine.
			        for (int x = 0; x < w_byte; x++)
			        {
						printerStream.write((byte)(0));
						printerStream.write(data[x]);
			        }

					if (stop) {
						reset();
						break job;
					}
			    }
				if (stop) {
					reset();
					break;
				}
				printerStream.write( EndGraphics( ) ); 
				printerStream.write( EndPage( ) ); 
				printerStream.write( EndJob( ) ); 
				// The stream is closed again in finally, which also covers the early exits.
				reset();
				printerStream.flush();
				printerStream.close();
						
			} while ( false );
		} catch (Exception e) {
			Log.trace( e );
			Log.logError( e );
			throw new MessageException(e.getMessage());
		} finally {
			// Runs after success, stop and failure alike, closing the stream, freeing the page and
			// dropping the interface and context.
			try {
				if (printerStream != null) {
					printerStream.close();
				}
				if (Bmp != null) {
					Bmp.recycle();
					Bmp = null;
					System.gc();
				}
			} catch (Exception e) {
			}
			ifs = null;
			context = null;
		}
		result = true;
		return result;
	}
	
	public void SetOrientation( PrinterDriver.Orientation orientation ) {
		this.orientation = orientation ;
	}
	
	public PrinterCanvas getCanvas() throws MessageException {
		// Allocates a white page of 2250x3150 pixels (swapped for landscape) and binds the shared
		// canvas to it. The previous page is freed only afterwards, so a failed allocation leaves
		// it in place.
		Bitmap p = null; 
		try {
			Matrix pm;
			switch ( orientation ) {
				case Portrait:
					p = Bitmap.createBitmap( 2250, 3150, Bitmap.Config.RGB_565);
					pm = new Matrix();
					canvas.canvas.setMatrix( pm );
					canvas.canvas.setBitmap(p);
					canvas.canvas.scale( targetDpi / 96f, targetDpi / 96f );
					break;
				case Landscape:
					p = Bitmap.createBitmap( 3150, 2250, Bitmap.Config.RGB_565);
					pm = new Matrix();
					canvas.canvas.setMatrix( pm );
					canvas.canvas.setBitmap(p);
					canvas.canvas.scale( targetDpi / 96f, targetDpi / 96f );
					break;
			}
						
			p.eraseColor(Color.WHITE);
			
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

	public void save( PrintAppPreferences PrintAppPreferences ) {
		PrintAppPreferences.setPrinterDriver( this );
	}

	@Override
	public int getDrawingHeight() {
		// Page size in drawing units: 3150 * 96 / 300 = 1008 for portrait; needs getCanvas first.
		return (int) (Bmp.getHeight() * 96f / targetDpi);
	}

	@Override
	public int getDrawingWidth() {
		// 2250 * 96 / 300 = 720 for portrait.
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
	
	@Override
	public void stop() {
		// Sets the flag checked by Print and closes the active interface, if any, using the
		// context given to Print.
		stop = true;
		if (ifs != null) {
			ifs.close(context);
		}
	}
	
    /**
     * Only the green byte (bits 8-15) is tested, with values below 128 counting as black, so green
     * 0x7F is black and 0x80 is white; landscape pages are desaturated first, so all channels
     * match there.
     */
    private boolean isColorBlack(int color) {
        int gray = (color >> 8) & 0xff;
        if (gray < 128)
            return true;
        return false;
    }
}
