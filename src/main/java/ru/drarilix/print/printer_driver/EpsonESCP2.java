/*
 * Drives a 24-pin ESC/P2 printer at 180 dpi in both directions by drawing a page into a bitmap and
 * sending it as raster bands. getCanvas allocates the 7.6 by 11 inch bitmap behind the shared
 * canvas. Print rotates it for landscape and streams 24-row bands through PrintRow, each framed by
 * an ESC . header and CR LF, then sends a form feed. The bitmap is recycled when Print ends, so
 * getCanvas is needed before every page; stop is polled between bands.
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
import java.io.OutputStream;
import java.util.Arrays;

import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class EpsonESCP2 extends PrinterDriver

{
	public EpsonESCP2 (Context context)
	{
	
		super();
		this.context = context;
	
		canvas = new GraphicsCanvas();
	
	}

	private Orientation orientation = Orientation.Portrait;
	private Bitmap Bmp = null;
	private OutputStream printerStream;
	private GraphicsCanvas canvas = null;
	private volatile boolean stop = false;
	private PrinterInterface ifs = null;


	private Context context = null;

	/**
	 * Both axes use this density: 180/96 = 1.875 is the canvas scale, and the size getters divide
	 * by it.
	 */
	private final float targetDpi = 180;

	@Override
	public String toString()
	{
		return context.getString(R.string.epson24Pin);
	}

	@Override
	public void save(PrintAppPreferences preferences)
	{
		preferences.setPrinterDriver(this);
	}

	@Override
	public int getDrawingHeight()
	{
			// Portrait height 1980 px gives 96 * 1980 / 180 = 1056 drawing units.
			return (int)(96 * (float)Bmp.getHeight()/targetDpi);
	}

	@Override
	public int getDrawingWidth()
	{
		// The integer product 96 * width is divided as a float: 1368 px gives 729.6, truncated to
		// 729.
		return (int)(96 * Bmp.getWidth()/targetDpi);
	}

	@Override
	public int getWidthPx()
	{
		return Bmp.getWidth();
	}

	@Override
	public int getHeightPx()
	{
		return Bmp.getHeight();
	}

	@Override
	public void SetOrientation(Orientation orientation)
	{
		this.orientation = orientation;
	}

	@Override
	public PrinterCanvas getCanvas() throws MessageException
	{
		Bitmap bitmap = null;
		int Height = 0;
		int Width = 0;

		try
		{

			switch (orientation){

				// 7.6 * 180 = 1368 and 11 * 180 = 1980, so portrait is 1368x1980 and landscape
				// 1980x1368.
				case Portrait:
					Height = (int)(11*targetDpi);				// 11 дюймов
					Width = (int)(7.6*targetDpi);				// 7,6 дюйма
					bitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
					Matrix mx2 = new Matrix();
					canvas.canvas.setMatrix(mx2);
					canvas.canvas.setBitmap(bitmap);

					// Это 180/96
					canvas.canvas.scale((float)1.875, (float)1.875);
					break;

				case Landscape:
					Height = (int)(7.6*targetDpi);
					Width = (int)(11	*targetDpi);
					bitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
					mx2 = new Matrix();
					canvas.canvas.setMatrix(mx2);
					canvas.canvas.setBitmap(bitmap);

					// Это 180/96
					canvas.canvas.scale((float)1.875, (float)1.875);
					break;
			}

			bitmap.eraseColor(Color.WHITE);
		}
		catch (Exception e)
		{
			throw new MessageException(e.getMessage());
		}

		// The old bitmap is recycled only after the new one exists, so a failed allocation keeps
		// it.
		if (Bmp != null)
		{
			Bmp.recycle();
			Bmp = null;
		}
		System.gc();

		Bmp = bitmap;

		return canvas;
	}



	private void StartJob() throws IOException
	{
		byte[] bs0 = new byte[0];
		printerStream.write(bs0);

	}



	/**
	 * Band header: ESC . followed by the mode (PrintRow passes 0), then vertical and horizontal
	 * density 20 in units of 1/3600 inch, i.e. 180 dpi. Next come 24 rows and the column count as
	 * low then high byte, e.g. 1368 gives 88 and 5.
	 */
	private void StartGraphicsLine(int nl, int mode) throws IOException
	{
			byte bh = (byte) (nl / 256);
			byte bl = (byte) (nl % 256);

			byte[] bs0 = new byte[8];
			bs0[0] = 0x1B;
			bs0[1] = 46;
			bs0[2] = (byte) mode;
			bs0[3] = 20;
			bs0[4] = 20;
			bs0[5] = 24;
			bs0[6] = bl;
			bs0[7] = bh;

			printerStream.write(bs0);
	}

	private void EndGraphicsLine() throws IOException
	{	// Перевод каретки
		byte[] bs0 = new byte[2];
		bs0[0] = 13;
		bs0[1] = 10;
		printerStream.write(bs0);
	}

	private void EndPage() throws IOException
	{
		// Перевод формы
		byte[] bs0 = new byte[1];
		bs0[0] = 12;
		printerStream.write(bs0);
	}

	private void EndJob() throws IOException
	{
		byte[] bs0 = new byte[0];
		printerStream.write(bs0);

	}

	private void PrintRow(int[] pixels) throws IOException
	{
		int nl = Bmp.getWidth();

		// Each of the 24 rows takes nlen bytes, with the leftmost pixel in the top bit. The new
		// array starts at zero, so shifting bits in needs no clearing. For a width not divisible
		// by 8, the last byte of each row is shifted left to align it; e.g. width 1980 gives nlen
		// 248 and a shift of 4.
		int nlen = (nl + 7) / 8 ;

		byte[] bs0 = new byte[24 * nlen];

		for(int p = 0; p < 24; p++)
		{
			for (int x = 0; x < nl; x++)
			{
				bs0[p * nlen + x  / 8] <<= 1;
				if (isColorBlack(pixels[p * nl + x]))
				{
					bs0[p * nlen + x  / 8] |= 1;
				}
			}

			if(0 != (nl % 8))
			{
				int delt = 8 - nl % 8;
				int t = p * nlen + nlen - 1;
				bs0[t] <<= delt;
			}
		}

		// Every band is sent at full width, even when blank.
		StartGraphicsLine(nl, 0);
		printerStream.write(bs0, 0, bs0.length);
		EndGraphicsLine();
	}

	private void reset()
	{
		try
		{
			if (printerStream != null)
			{
				byte[] bs1 = new byte[2];
				bs1[0] = 0x1B;
				bs1[1] = 0x40;
				printerStream.write(bs1);
			}
		}
		catch (Exception e)
		{
		}

	}

	@Override
	public boolean Print(int docStartNo, int pageStartNo, PrinterCanvas canvas, PrinterInterface i, Context ct) throws MessageException
	{
		this.ifs = i;
		this.context = ct;
		GraphicsCanvas cv = (GraphicsCanvas) canvas;
		if (stop)
		{
			return true;
		}

		try
		{
			Matrix mtr = null;

			Matrix oldmatrix = null;

			// Здесь данные уже отрендерены. Повернём их на 90 градусов.
			switch (orientation)
			{
				case Landscape:
					// The rotated copy has swapped dimensions; translating by its width before the
					// 90 degree rotation keeps the image inside it.
					Bitmap BmpN = Bitmap.createBitmap(Bmp.getHeight(), Bmp.getWidth(), Bitmap.Config.RGB_565);
					// Не стираем, так как повёрнутое изображение закрывает весь битмап
					oldmatrix = new Matrix();

					cv.canvas.setMatrix(oldmatrix);
					cv.canvas.setBitmap(BmpN);
					cv.canvas.save();
					cv.canvas.clipRect(0, 0, BmpN.getWidth(), BmpN.getHeight(), Region.Op.INTERSECT);
					mtr = new Matrix();
					cv.canvas.translate(BmpN.getWidth(), 0);
					mtr.setRotate(90);
					Paint paint = new Paint();
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
					paint.setColorFilter(f);
					cv.canvas.drawBitmap(Bmp, mtr, paint);
					cv.canvas.restore();
					Bmp.recycle();

					Bmp = BmpN;
					System.gc();
					break;
				case Portrait:
					break;
			}

			if (stop)
			{
				return true;
			}
			// Buffered so the per-band writes are combined before reaching the interface stream.
			printerStream = new BufferedOutputStream(i.getStream(pageStartNo));

			StartJob();

			if (stop)
			{
				reset();
				return true;
			}

			StartPage();

			if (stop)
			{
				reset();
				return true;
			}

			int WidthPx = Bmp.getWidth();
			int HeightPx = Bmp.getHeight();
			int BufW = 24 * WidthPx;
			int [] pixels = new int [BufW];

			// The whole bitmap height is printed, blank rows included.
			for (int i1 = 0; i1 < HeightPx; i1 += 24)
			{
				int incHeight = 24;
				// The last band may be short: with height 1980, the band at 1968 reads 12 rows.
				// The white fill keeps the buffer's other 12 rows from repeating the previous
				// band.
				if(i1 + incHeight >= HeightPx)
				{
					incHeight  = HeightPx - i1;
					// Остаток последней полосы заполняется белым
					Arrays.fill(pixels, Color.WHITE);
				}

				Bmp.getPixels(pixels, 0, WidthPx, 0, i1, WidthPx, incHeight);

				PrintRow(pixels);

				if (stop)
				{
					reset();
					return true;
				}
			}

			EndPage();

			EndJob();

			printerStream.flush();
			printerStream.close();
		}
		catch (Exception e)
		{
			// Failures are rethrown with their message only, without logging.
			throw new MessageException(e.getMessage());
		}
		finally
		{
			try
			{
				// Closing again covers the cancel and error paths, which leave before the close
				// above.
				if (printerStream != null)
				{
					printerStream.close();
				}

				if (Bmp != null)
				{
					Bmp.recycle();
					Bmp = null;
					System.gc();
				}
			}
			catch (Exception e)
			{
			}

			// Dropping ifs means a later stop no longer closes the interface.
			ifs = null;
			context = null;
		}
		return true;
	}

	private void StartPage()
	{
	}

	@Override
	public void stop()
	{
		stop = true;
		if(ifs!=null)
		{
			ifs.close(context);
		}
	}

	private boolean isColorBlack (int pixel){
		// Only the green byte of the ARGB pixel is tested; below 128 prints a dot.
		if (((pixel >> 8) & 0xff)< 128 )
		{
			return true;
		}
		return false;
	}

}
