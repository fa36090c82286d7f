/*
 * Drives a 9-pin ESC/P printer by drawing a page into a bitmap and streaming it as dot-column
 * graphics. getCanvas must be called first: it allocates the bitmap behind the shared
 * GraphicsCanvas, and the size getters read that bitmap. Print then rotates the bitmap for
 * landscape and opens the printer stream. It trims blank rows at the bottom, sends 18-row strips
 * through PrintRow and ends with a form feed. Its finally block recycles the bitmap, so each page
 * needs a fresh getCanvas; stop sets a volatile flag that Print checks between stages.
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

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class EpsonESCP extends PrinterDriver
{
    /**
     * Page raster, created by getCanvas and replaced by its rotated copy in a landscape Print; it
     * is recycled and set to null when Print finishes.
     */
    private Bitmap Bmp = null;
    private GraphicsCanvas canvas = null;
    private Orientation orientation = Orientation.Portrait;
    private OutputStream printerStream;
    /**
     * Set only by stop and never cleared, so once stopped, every later Print on this instance
     * returns at its first check.
     */
    private volatile boolean stop = false;
    private PrinterInterface ifs = null;
    private Context context = null;

    Object sync = new Integer(1);

    public EpsonESCP(Context context)
    {
        super();
        this.context = context;
        canvas = new GraphicsCanvas();
    }
    
    @Override
	public String toString() 
    {
		return context.getString(R.string.epson9Pin);
	}

	/**
	 * Sends ESC @, the ESC/P initialise command, on the cancel path after the stream is open;
	 * write failures are ignored so the early return still happens.
	 */
	private void reset() 
	{
        try
        {
            if (printerStream != null) 
            {	    	
                byte[] bs = new byte[2];
				bs[0] = 0x1B;
				bs[1] = 0x40;
                printerStream.write(bs);
            }
        }
        catch (Exception e)
        {
        }	    
	}
    
    /**
     * Writes an empty array, so no job header bytes reach the printer; EndJob does the same.
     */
    private void StartJob()
    {
    	byte [] bs1 = new byte[0];
		try 
		{
			printerStream.write(bs1);
		}
		catch (Exception e)
		{
		}
    }

    private void StartPage()
    {
    }
    
    /**
     * Form feed ejects the page; a write failure is swallowed, so Print still flushes and closes.
     */
    private void EndPage()
    {
        byte[] bs = new byte[1];
        bs[0] = 0x0C;
        
        try 
        {
			printerStream.write(bs);
		}
        catch (Exception e)
        {
		}
    }
    
    private void EndJob()
    {
    	byte [] bs0 = new byte[0];

		try 
		{
			printerStream.write(bs0);
		}
		catch (Exception e)
		{
		}
    }

    // Печать полосы из 18 строк двумя проходами (чётные и нечётные строки), по 9 точек на колонку
    private void PrintRow(int [] pixels)
    {
		// Pass np covers rows np, np+2 … np+14 and row 16+np. The eight alternate rows are shifted
		// into the low byte with the top row in bit 7. The ninth row sets bit 15, which becomes
		// bit 7 of the second byte sent per column. pixels must hold 18 rows of WidthPx each.
		byte np = 0;
    	byte bl = 0;
    	byte bh = 0;
    	
    	int nl = 0;
    	int x = 0;
    	int y = 0;
		short[] b = null;
		byte[] bs = null;
		
		int WidthPx = Bmp.getWidth();
		int Stone = 2;

		byte [] bs3 = null;
		byte [] bs0 = new byte[0];
		byte [] bs1 = new byte[0];

		for (np = 0; np < Stone; np++)
		{
	        try 
			{
				b = new short[WidthPx];		
				nl = 0;
				
				for(x = 0; x < WidthPx; x++)
				{
					b[x] = 0;
					for (y = np; y < 16; y+= Stone)
					{
						b[x] <<= 1;
						if (isColorBlack(pixels[y * WidthPx + x]))
						{
							// nl tracks one past the rightmost column with any black dot, so
							// trailing white columns are not sent.
							if (nl < x + 1)
							{
								nl = x + 1;
							}
							b[x] |= 1;
						}
					}
		
					if (isColorBlack(pixels[(16 + np) * WidthPx + x]))
					{
						if (nl < x + 1)
						{
							nl = x + 1;
						}						
						b[x] |= 0x8000;
					}				
				}
							
				// An all-white pass sends nothing; otherwise ESC ^ 1 is followed by nl as low and
				// high byte, e.g. nl = 300 gives 44 and 1, then 2*nl data bytes.
				if (nl > 0)
				{
					bs = new byte[3];
					bs[0] = 0x1B;
					bs[1] = 0x5E;
					bs[2] = 0x01;

					printerStream.write(bs);
				
					bl = (byte) (nl % 256);
					bh = (byte) (nl / 256);

					bs3 = new byte[2];
					bs3[0] = bl;
					bs3[1] = bh;
							
					printerStream.write(bs3);
							
					bs = new byte[2*nl];
					for (x = 0; x < nl; x++)
					{
						bs[2 * x] = (byte) b[x];
						bs[2 * x + 1] = (byte) (b[x] >> 8);
					}
							
					printerStream.write(bs);	
				}
	
				// bs0 and bs1 are empty, so both branches write nothing between passes.
				if (np == 0)
				{
					printerStream.write(bs0);	
				}
				else
				{
					printerStream.write(bs1);
				}
			}
			catch (Exception e)
			{
				// The exception is not rethrown, so the strip ends early and Print goes on to the
				// next strip.
				e.getMessage();
				break;
			}			
		}
	}

    @Override
    public boolean Print(int docStartNo, int pageStartNo, PrinterCanvas canvas, PrinterInterface i, Context ct) throws MessageException
    {
    	this.ifs = i;
    	this.context = ct;
    	GraphicsCanvas cv = (GraphicsCanvas) canvas; 
    	// Returns true on cancellation as well as on success.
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
            		// A landscape page was drawn into a 1584x912 bitmap and is redrawn into a
            		// 912x1584 one. Translating by the new width before the 90 degree rotation
            		// maps (x, y) to (width - y, x), keeping the image inside. Saturation 0 turns
            		// colour to grey before the threshold.
            		Bitmap BmpN = Bitmap.createBitmap(Bmp.getHeight(), Bmp.getWidth(), Bitmap.Config.RGB_565);
            		BmpN.eraseColor(Color.WHITE);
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
                    // The unrotated bitmap is freed at once; the rotated copy is recycled in the
                    // finally block.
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
    		// Buffered so the many small writes in PrintRow are combined before reaching the
    		// interface stream.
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
    					
    		// One 18-row buffer serves both the trimming scan and the strip loop.
    		int WidthPx = Bmp.getWidth();
    		int BufW = 18 * WidthPx;		
    		int [] pixels = new int [BufW];
    		
    		// Определить высоту печатаемой области, просматривая изображение снизу вверх
    		int cury = Bmp.getHeight() - 19;
    		// The scan starts at height - 19 and steps up 9 rows. The first window with a black
    		// pixel sets headerheight to cury + 19; e.g. height 1584 with ink near the bottom
    		// gives 1584, printed as 88 strips at 0..1566. Without any black pixel, headerheight
    		// stays 0 and only the form feed is sent.
    		int headerheight = 0;
    		boolean leave = false;
    		
    		while (cury >= 0)
    		{
    			Bmp.getPixels(pixels, 0, WidthPx, 0, cury, WidthPx, 9);
    			
    			for (int z = 0; z < BufW; z++)
            	{
            		if (isColorBlack(pixels[z]))
            		{
            			headerheight = cury + 19;
            			leave = true;
            			break;
            		}
            	}
    			
    			if (leave)
    			{
    				break;
    			}
    			cury -= 9;
    		}

    		for (int i1 = 0; i1 < headerheight; i1 += 18)
    		{
    			Bmp.getPixels(pixels, 0, WidthPx, 0, i1, WidthPx, 18);

    			PrintRow(pixels);    			
    			
    			if (stop)
            	{
	    			reset();
	        		return true;
            	}
    		}

    		EndPage();

    		EndJob();

    		// Flush pushes the buffered bytes out before close.
    		printerStream.flush();
            printerStream.close();
        }        
        catch (Exception e)
        {
        	// Any failure, including from getStream, is logged and rethrown as a MessageException
        	// carrying the original message.
        	Log.trace(e);
            Log.logError(e);
            throw new MessageException(e.getMessage());
        }
        finally
        {
        	try
        	{
	        	// Closing again covers the cancel and error paths, which return or throw before
	        	// the close above.
	        	if (printerStream != null)
	            {
	                printerStream.close();
	            }
	
	        	// After this, Bmp is null, so getCanvas must run again before the next Print or
	        	// size query.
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

    		// Dropping ifs means a stop call after Print no longer closes the interface.
    		ifs = null;
        	context = null;
        }
        return true;
    }

    @Override
    public void SetOrientation(Orientation orientation)
    {
        this.orientation = orientation;
    }

    
    @Override
    public GraphicsCanvas getCanvas() throws MessageException
    {
        Bitmap bitmap = null;            
        int Height = 0;
        int Width = 0;

        try
        {
            // Portrait is 912x1584 pixels, 7.6 by 11 inches at 120 dpi across and 144 dpi down.
            // Landscape swaps both the size and the densities. The scale maps drawing coordinates
            // at 96 per inch onto those pixels.
            switch (orientation)
            {
                case Landscape:
                	Height = 912;
                	Width = 1584;
                	bitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
                	Matrix mx = new Matrix();
            		// Resetting the matrix before scaling keeps repeated getCanvas calls from
            		// compounding the scale.
            		canvas.canvas.setMatrix(mx);
                	canvas.canvas.setBitmap(bitmap);
                    
                	// 144/96 по горизонтали, 120/96 по вертикали
                	canvas.canvas.scale((float)1.5, (float)1.25);
                    break;
                case Portrait:
                	Height = 1584;
        			Width = 912;
                    bitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
                	Matrix mx2 = new Matrix();
            		canvas.canvas.setMatrix(mx2);
                	canvas.canvas.setBitmap(bitmap);
            		
            		// 120/96 по горизонтали, 144/96 по вертикали
                	canvas.canvas.scale((float)1.25, (float)1.5);
                	break;
            }
            
    		// The white fill is needed because isColorBlack prints any dark pixel as a dot.
    		bitmap.eraseColor(Color.WHITE);
    		
        }
        catch (Exception e)
        {
            throw new MessageException(e.getMessage());
        }

        // The previous bitmap is recycled only after the new one was created, so an allocation
        // failure leaves it in place.
        if (Bmp != null)
        {
            Bmp.recycle();
            Bmp = null;
        }
        System.gc();
        
        Bmp = bitmap;
      
        return canvas;
    }

    @Override
    public void save(PrintAppPreferences preferences)
    {
        preferences.setPrinterDriver(this);
    }

    @Override
    public int getDrawingHeight()
    {
    	// Converts the bitmap height back to 96-per-inch units, e.g. portrait 1584 * 96 / 144 =
    	// 1056 and landscape 912 * 96 / 120 = 729.6, truncated to 729.
    	switch (orientation)
        {
            case Landscape:
            	return (int)(96 * (float)Bmp.getHeight()/(float)120); 
            case Portrait:
            	return (int)(96 * (float)Bmp.getHeight()/(float)144);
        }
        return 0;
    }

    @Override
    public int getDrawingWidth()
    {
    	// Portrait 912 * 96 / 120 = 729.6, truncated to 729; landscape 1584 * 96 / 144 = 1056.
    	switch (orientation)
        {
            case Landscape:
            	return 	(int)(96 * (float)Bmp.getWidth()/(float)144);
            case Portrait:
                return (int)(96 * (float)Bmp.getWidth()/(float)120);
        }
        return 0;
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
    public void stop()
    {
        // Closing the interface uses the context stored by the running Print.
        stop = true;
        if(ifs!=null)
        {
        	ifs.close(context);
        }
    }

	private boolean isColorBlack (int pixel)
	{
    	// Tests bits 8-15 only, the green channel of an ARGB int. After grey conversion it stands
    	// for brightness, and values below 128 count as black.
    	if (((pixel >> 8) & 0xff)< 128 )
    	{
    		return true;
    	}
    	return false;
	}
}
