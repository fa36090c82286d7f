/*
 * Renders a page into an off-screen bitmap and streams it to an inkjet printer as black-only,
 * run-length compressed raster data built from escape-sequence commands. getCanvas allocates a
 * white 675 by 2520 pixel bitmap (axes swapped in landscape) and scales the shared canvas so
 * drawing units of 96 per inch map onto 90 by 240 pixels per inch. Print rotates a landscape page
 * upright, writes a header resource, sends the bitmap in blocks of 180 pixel rows and writes an
 * end resource. Print releases the bitmap when it finishes, so getCanvas must run again before the
 * size getters or the next Print. stop may be called from another thread to end a job early.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class EpsonESCP2_720 extends PrinterDriver {
	private OutputStream printerStream;

	/**
	 * Pixels per inch on each axis and print-head rows per pass; getCanvas hard-codes scales and a
	 * height that match them (90 / 96 = 0.9375, 240 / 96 = 2.5, 90 * 2 * 14 = 2520).
	 */
	private final float targetVDpi;
	private final float targetHDpi;
	private final int nozzlesCount;
	private Orientation orientation = Orientation.Portrait;
	/**
	 * Page raster shared by getCanvas and Print; it is null before the first getCanvas and again
	 * after each Print.
	 */
	private Bitmap Bmp = null;
	/**
	 * Volatile so a stop() call on another thread is seen by the checks between the steps of
	 * Print.
	 */
	private volatile boolean stop = false;
	private GraphicsCanvas canvas = null;
	private PrinterInterface ifs = null;
	private Context context;

	public EpsonESCP2_720(Context context) {
		targetVDpi = 240;
		targetHDpi = 90;
		nozzlesCount = 90;
		this.context = context;
		canvas = new GraphicsCanvas();
	}

	@Override
	public String toString() {
		return context.getString(R.string.epsonInkjet720);
	}

	@Override
	public void save(PrintAppPreferences appPrefs) {
		appPrefs.setPrinterDriver(this);
	}

	@Override
	public int getDrawingHeight() {
		// Converts pixels back to drawing units at 96 per inch: in portrait 2520 * 96 / 240 =
		// 1008; in landscape the bitmap height lies along the horizontal axis, so the horizontal
		// resolution applies.
		switch (orientation) {
			case Landscape: 
				return (int)(Bmp.getHeight() * 96 / targetHDpi);
				
			case Portrait: 
				return (int)(Bmp.getHeight() * 96 / targetVDpi);
		}
		return 0;
	}

	@Override
	public int getDrawingWidth() {
		// In portrait 675 * 96 / 90 = 720 drawing units.
		switch (orientation) {
			case Landscape: 
				return (int)(Bmp.getWidth() * 96 / targetVDpi);
				
			case Portrait: 
				return (int)(Bmp.getWidth() * 96 / targetHDpi);
		}
		return 0;
	}

	@Override
	public int getWidthPx(){
		return Bmp.getWidth();
	}

	@Override
	public int getHeightPx(){
		return Bmp.getHeight();
	}

	@Override
	public void SetOrientation(Orientation orientation) {		
		this.orientation = orientation;
	}

	@Override
	public PrinterCanvas getCanvas() throws MessageException {

		// Fourteen passes of 180 rows give a height of 2520, an exact multiple of the block height
		// that Print reads.
		float inc = 14;
		int rowCount = (int)Math.ceil(inc);
		int imgHieght = nozzlesCount * 2 * rowCount;

		Bitmap bmp = null;
		try {
			switch (orientation) {
				case Landscape:
					bmp = Bitmap.createBitmap(imgHieght, 675, Bitmap.Config.RGB_565);
					// Resetting to identity first keeps the scale from an earlier page from
					// compounding with the new one.
					canvas.canvas.setMatrix(new Matrix());
					canvas.canvas.setBitmap(bmp);	
					canvas.canvas.scale(2.5f,0.9375f);
				break;
				
				case Portrait:
					bmp = Bitmap.createBitmap(675, imgHieght, Bitmap.Config.RGB_565);
					canvas.canvas.setMatrix(new Matrix());
					canvas.canvas.setBitmap(bmp);	
					canvas.canvas.scale(0.9375f, 2.5f);
				break;
			}
			bmp.eraseColor(Color.WHITE); 

		} catch (Exception e) {
			throw new MessageException(e.getMessage());
		}

		// The old raster is freed only after the new bitmap exists, so a failed allocation leaves
		// the previous one in place.
		if(Bmp != null){
			Bmp.recycle();
			Bmp = null;			
		}
		System.gc();
		Bmp = bmp;
		
		return canvas;
	}

	private void StartJob() throws IOException {
	}

	private void StartPage() throws IOException {
		// Copies the header with one read of up to 512 bytes, so the resource must fit the buffer
		// and arrive in that single read.
		InputStream stream = context.getResources().openRawResource(ru.drarilix.print.R.raw.epson720_page_header);
		byte[] buffer = new byte[512];
		int count = stream.read(buffer);
		stream.close();
		printerStream.write(buffer,0,count);
	}

	private void StartGraphicsLine(int dotCount) throws IOException {
		// Fixed parameter command, then the raster command with black, compression on and the dot
		// count split low byte first; 675 dots give 163 and 2.
		byte[] data = new byte[18];
		data[0]=0x1b;  // esc
		data[1]=0x28;  // (
		data[2]=0x24;  // $
		data[3]=0x04;
		data[4]=0x00;
		data[5]=0x6c;
		data[6]=0x00;
		data[7]=0x00;
		data[8]=0x00;
		data[9]=0x1b;
		data[10]=0x69;
		data[11]=0x00; // Color Black
		data[12]=0x01; // compressed
		data[13]=0x02;
		data[14]=(byte)(dotCount % 256); //nL
		data[15]=(byte)(dotCount / 256);
		data[16]=0x5a;
		data[17]=0x00;
		printerStream.write(data);
	}

	private void moveVertical(int inc) throws IOException {
		// The advance goes low byte first into the first two of four parameter bytes, so inc must
		// stay below 65536; 268 becomes 12 and 1.
		byte[] data = new byte[9];
		data[0]=0x1b;  // esc
		data[1]=0x28;  // (
		data[2]=0x76;  // v
		data[3]=0x04;
		data[4]=0x00;
		data[5]=(byte)(inc % 256); //nL
		data[6]=(byte)(inc / 256);
		data[7]=0x00;
		data[8]=0x00;
		printerStream.write(data);

	}

	private void EndJob() throws IOException {
	}

	private void EndPage() throws IOException {
		InputStream stream = context.getResources().openRawResource(ru.drarilix.print.R.raw.epson720_page_end);
		byte[] buffer = new byte[512];
		int count = stream.read(buffer);
		stream.close();
		printerStream.write(buffer,0,count);
	}

	/**
	 * Emits every byte as a one-byte literal, a zero count byte followed by the data byte, so the
	 * output is twice destLen.
	 */
	byte[] packBits1(byte[] sourceData, int destIdx,int destLen) {
		byte[] bResult = new byte[destLen * 2];

		for (int i = 0; i < destLen; i++) {
			bResult[i * 2 + 1] = sourceData[i];
		}
		return bResult;
	}

	/**
	 * Run-length encodes the first destLen bytes: each run of equal bytes, capped at 128, becomes
	 * a count byte of 257 minus its length, then the byte. A single byte gets count 0, a one-byte
	 * literal; FF FF FF 00 encodes as FE FF 00 00. The buffer fits the worst case of alternating
	 * bytes and is then trimmed to the bytes used.
	 */
	private byte[] packBits(byte[] sourceData, int destIdx,int destLen) {
		byte[] bResult = new byte[destLen * 2];
		byte prevByte = sourceData[0];
		int counter = 0;
		int bidx = 0;
		for (int i = 0; i < destLen; i++) {
			// A change of value or a full run of 128 flushes the pending run before the current
			// byte is counted.
			if ((sourceData[i] != prevByte) || (counter == 128)) {
				bResult[bidx] = (byte)(257 - counter);
				bidx ++;
				bResult[bidx] = prevByte;
				bidx ++;
				counter = 0;
				prevByte = sourceData[i];
			}
			counter++;
		}
		// Flushes the final run; counter is at least 1 here whenever destLen is positive.
		if (counter > 0) {
			bResult[bidx] = (byte)(257 - counter);
			bidx ++;
			bResult[bidx] = prevByte;
			bidx ++;			
		}
		
		byte[] hres = new byte[bidx];
		for(int i = 0; i < hres.length; i++){
			hres[i] = bResult[i];
		}
		return hres;
	}


	/**
	 * A pixel counts as ink when its green channel, bits 8 to 15 of the ARGB value, is below half
	 * intensity.
	 */
	private boolean isColorBlack(int color) {
		int green = (color >> 8) & 0xff;
		return green < 128;
	}

	/**
	 * Prints one block of 180 pixel rows in two passes of the 90 nozzles: even rows, then odd rows
	 * after a one-unit advance, so the lines interleave. Each dot is sent as a whole byte, 0xFF
	 * for ink or 0 for blank, then encoded row by row. The advances 1 + 1 + 268 total 270 units
	 * per block.
	 */
	private void PrintRow(int[] points) throws IOException {
		int width = Bmp.getWidth();

		byte[][] printData1 = new byte[nozzlesCount][width];
		byte[][] printData2 = new byte[nozzlesCount][width];

		int data;

		int index;

		for (int i = 0; i < nozzlesCount; i++) {
			index = i * 2 * width;
			for (int j = 0; j < width; j++) {
				data = points[index + j];

				printData1[i][j] = isColorBlack(data) ? (byte) 0xff : (byte) 0x0;
			}

			index = (i * 2 + 1) * width;
			for (int j = 0; j < width; j++) {
				data = points[index + j];

				printData2[i][j] = isColorBlack(data) ? (byte) 0xff : (byte) 0x0;
			}
		}

		StartGraphicsLine(width);

		for(int i = 0; i < nozzlesCount; i++){
			printerStream.write(packBits(printData1[i], 0, printData1[i].length));			
		}
		// Carriage return brings the head back to the left margin before the next pass.
		printerStream.write(13);
		moveVertical(1);

		StartGraphicsLine(width);

		for(int i = 0; i < nozzlesCount; i++){
			printerStream.write(packBits(printData2[i], 0, printData2[i].length));			
		}
		printerStream.write(13);
		moveVertical(1);
		
		moveVertical(268);
	}

	/**
	 * Sends ESC @ after a cancelled job; write errors are swallowed so cancellation still returns
	 * normally.
	 */
	private void reset(){
		try {
			if(printerStream != null){
				printerStream.write(0x1b);
				printerStream.write(0x40);
			}
		}catch(Exception e){
		}
	}
	
	@Override
	public boolean Print(int job_id, int stream_id, PrinterCanvas drawingCanvas, PrinterInterface ifs, Context context) throws MessageException {
		// Kept so stop() can close the interface while this runs; both are cleared in finally.
		this.ifs = ifs;
		this.context = context;
		GraphicsCanvas canvas = (GraphicsCanvas) drawingCanvas;
		
		if(stop)
			return true;
		
		try {
			switch (orientation) {
				case Landscape: 
					// A landscape page is drawn wide, so it is rotated 90 degrees into a bitmap of
					// swapped size, and the saturation-0 filter turns colours grey before the
					// green test.
					Bitmap bmp = Bitmap.createBitmap(Bmp.getHeight(), Bmp.getWidth(), Bitmap.Config.RGB_565);
					canvas.canvas.setMatrix(new Matrix());
					canvas.canvas.setBitmap(bmp);

					canvas.canvas.save();
					canvas.canvas.clipRect(0, 0, bmp.getWidth(), bmp.getHeight(),Region.Op.INTERSECT);

					Matrix matrix = new Matrix();
					// Rotating 90 degrees about the origin moves the image to negative x;
					// translating by the new width brings it back onto the canvas.
					canvas.canvas.translate(bmp.getWidth(), 0);
					matrix.setRotate(90);

					Paint paint = new Paint();
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					paint.setColorFilter(new ColorMatrixColorFilter(cm));

					canvas.canvas.drawBitmap(Bmp, matrix, paint);

					canvas.canvas.restore();

					Bmp.recycle();
					Bmp = null;
					
					System.gc();
					
					Bmp = bmp;
				break;
				
				case Portrait:
				break;
			}

			if(stop)
				return true;

			// Opened only after rotation, so a stop during rotation never writes to the printer.
			printerStream = new BufferedOutputStream(ifs.getStream(stream_id));

			StartJob();
			if(stop){
				reset();
				return true;
			}

			StartPage();
			if(stop){
				reset();
				return true;
			}

			int width = Bmp.getWidth();
			int height = Bmp.getHeight();

			int blockHeight = nozzlesCount * 2; // pixel rows printed in one pass

			int[] row = new int[width * blockHeight];
			// Heights made by getCanvas are multiples of 180, so each getPixels call stays inside
			// the bitmap.
			for (int i = 0; i < height; i += blockHeight) {

				Bmp.getPixels(row, 0, width,
						0, i, width, blockHeight);

				PrintRow(row);
				
				if(stop){
					reset();
					return true;
				}
			}

			EndPage();
			EndJob();

			printerStream.flush();			
			printerStream.close();
			
		} catch (Exception e) {
			Log.trace(e);
			Log.logError(e);
			throw new MessageException(e.getMessage());
		}finally {
			// Runs whether the job finished, stopped or failed, so the next page has to begin with
			// getCanvas.
			try {
				if(printerStream != null){
					printerStream.close();
				}
				if(Bmp != null){
					Bmp.recycle();
					Bmp = null;			
					System.gc();
				}
			}catch(Exception e1){
			}
			
			this.ifs = null;
			this.context = null;
		}

		return true;
	}

	@Override
	public void stop() {
		stop = true;
		// Read once into a local so a clear in Print's finally cannot null it between the check
		// and the call.
		PrinterInterface ifs = this.ifs;
		if(ifs != null){
			ifs.close(context);
		}
	}

}
