/*
 * Renders a form page into an RGB_565 bitmap and sends it to an Epson ESC/POS-style printer as
 * 24-dot bit-image bands at 180 dpi. The call order is fixed: getCanvas allocates the page bitmap
 * and points the shared GraphicsCanvas at it, the caller draws, then Print streams the bitmap and
 * recycles it, so getCanvas must run again before each page. Print converts each 24-row band into
 * three bytes per column and skips the white rows below the last black one. The volatile stop flag
 * lets another thread cut the job short between bands.
 */
package ru.drarilix.print.printer_driver;

import android.content.Context;
import android.graphics.Bitmap;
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

public class EpsonEscPos180 extends PrinterDriver
{
    /**
     * Printer dots per inch; the drawing-size getters divide by this to turn dots into 96-per-inch
     * drawing units.
     */
    private final int res = 180; //dpi
    private PrinterDriver.Orientation orientation = PrinterDriver.Orientation.Portrait;
    private Bitmap pageBitmap = null;
    private OutputStream printerStream;
    private GraphicsCanvas canvas = null;

    /**
     * Set by stop() on another thread and checked by Print between stages and bands; volatile so
     * the print loop sees the change.
     */
    private volatile boolean stop = false;
    private PrinterInterface printerInterface=null;
    private Context context=null;
    Object sync = new Integer(1);

    public EpsonEscPos180(Context ctx)
    {
        super();
        context = ctx;
        canvas = new GraphicsCanvas();
    }

    public String toString(){ return context.getString(R.string.epsonEscPos180); }

    /**Send Reset to printer*/
    private void reset()
    {
        try
        {
            if(printerStream!=null)
            {
                // ESC @ returns the printer to its power-on state, dropping a half-sent band after
                // a stop.
                printerStream.write(0x1B);
                printerStream.write(0x40);
            }
        }catch(Exception e){ /**ignore*/}
    }

    private void StartJob()
    {
        try{
            byte[] startjob = { };
            printerStream.write(startjob);
        }
        catch(Exception e){}
    }
    private void EndJob()
    {

    }


    private void StartPage()
    {

    }

    private void EndPage()
    {
        try{
            byte endpage[]={};
            printerStream.write(endpage);
        }
        catch(Exception e){}
    }

    /**
     * Only the green byte is tested, so a pixel counts as black when green is below 128; 0xFFFFFF
     * has green 255 and counts as white.
     */
    private boolean isColorBlack(int color)
    {
        int g = (color>>8)&0xFF;
        if(g<128)
            return true;

        return false;
    }

    /**
     * pageRow holds 24 bitmap rows of width pixels, stored row after row; each column becomes
     * three bytes, top row in bit 7 of the first byte.
     */
    private void PrintRow(int[]pageRow)
    {
        int width = pageBitmap.getWidth();
        try
        {
            byte []data = new byte[width*3];
            int maxX = 0;

            for(int x=0;x<width;++x)
            {
                for(int b=0;b<8;++b)
                {
                    for(int g=0;g<3;g++)
                    {
                        // Row index is g*8+b, so g chooses the byte (rows 0–7, 8–15, 16–23) and b
                        // the bit within it; for example x=5, g=1, b=2 reads row 10.
                        int c = pageRow[x+width*g*8+b*width];
                        if(isColorBlack(c))
                        {
                            // maxX ends up one past the rightmost black column, so trailing white
                            // columns are not sent.
                            if(maxX<(x+1))
                                maxX = (x+1);
                            data[x*3+g]|=(0x01<<(7-b));
                        }
                    }
                }
            }

            // A band with no black pixels sends no image data, only the paper feed below.
            if(maxX>0)
            {
                // ESC * 33: 24-dot double-density bit image
                byte []nl = {0x1B, 0x2A, 0x21, (byte)((maxX)%256),(byte)((maxX)/256)};
                printerStream.write(nl);
                printerStream.write(data,0,maxX*3);
            }

            // ESC J 24: feed the paper past the 24-dot band
            byte newLine[] = {0x1B, 0x4A, 24};
            printerStream.write(newLine);
        }
        catch(Exception e)
        {
            String msg = e.getMessage();

        }
    }
    private void printEmptyRow(int count)
    {
        try
        {
            // ESC J n feeds n/180 inch; count is stored in one byte, so it keeps its value only in
            // 0–255.
            byte []epson = { 0x1B, 0x4A, (byte)(count)};
            printerStream.write(epson);
        }catch(Throwable e)
        {
            ;
        }
    }

    public boolean Print(int width, int height, PrinterCanvas canvas, PrinterInterface printerInterface, Context context) throws MessageException
    {
        this.printerInterface = printerInterface;
        this.context=context;

        // The cast assumes the canvas came from getCanvas of a driver like this one.
        GraphicsCanvas gcanvas = (GraphicsCanvas)canvas;

        if(stop)
            return true;

        try
        {
            switch(this.orientation)
            {
                case Landscape:
                    // The landscape page is 1992x1440; this target swaps width and height to
                    // 1440x1992 so bands are always cut from a portrait-shaped bitmap.
                    Bitmap tmpBm = Bitmap.createBitmap(pageBitmap.getHeight(),pageBitmap.getWidth(), Bitmap.Config.RGB_565);
                    gcanvas.canvas.setMatrix(new Matrix());
                    gcanvas.canvas.setBitmap(tmpBm);
                    gcanvas.canvas.save();

                    gcanvas.canvas.clipRect(0f,0f,tmpBm.getWidth(),tmpBm.getHeight(), Region.Op.INTERSECT);

                    Matrix matrix = new Matrix();

                    // Rotating 90 degrees about the origin moves the image to negative x;
                    // translating by the target width first brings it back into view.
                    gcanvas.canvas.translate(tmpBm.getWidth(),0);
                    matrix.setRotate(90f);
                    Paint paint = new Paint();
                    ColorMatrix cm = new ColorMatrix();
                    // Zero saturation turns colour to gray before drawing, so isColorBlack's green
                    // test reads real brightness.
                    cm.setSaturation(0.0f);
                    ColorMatrixColorFilter grayColorFilter = new ColorMatrixColorFilter(cm);
                    paint.setColorFilter(grayColorFilter);

                    gcanvas.canvas.drawBitmap(pageBitmap, matrix,paint);

                    gcanvas.canvas.restore();

                    // The rotated copy replaces the page bitmap; the old one is freed at once
                    // because two full pages may strain memory.
                    pageBitmap.recycle();
                    pageBitmap = tmpBm;

                    System.gc();

                    break;
            }

            if(stop)
                return true; // print was stopped by user

            // Opened only after the rotation, so a stop during rotation sends nothing to the
            // printer.
            printerStream = new BufferedOutputStream (printerInterface.getStream(height));

            StartJob();
            if(stop)
            {
                this.reset();
                return true;
            }

            StartPage();
            if(stop)
            {
                this.reset();
                return true;
            }


            int w = pageBitmap.getWidth();
            int pageRow[] = new int[w*24];

            int notemptyHeight = 0;

            // find the last row that contains black pixels
            for(int y = pageBitmap.getHeight()-1;y>=0;--y){
                pageBitmap.getPixels(pageRow,0,w,0,y,w,1);
                boolean isDataRowEnd = false;
                for(int x=0;x<w;++x){
                    if(isColorBlack(pageRow[x]))
                    {
                        notemptyHeight = y+1;
                        isDataRowEnd = true;
                        break;
                    }
                }

                if(isDataRowEnd)
                    break;
            }

            for(int y=0;y<notemptyHeight;y+=24)
            {
                // Bands start at multiples of 24 and the page height is a whole number of bands,
                // so reading 24 rows never runs past the bitmap.
                pageBitmap.getPixels(pageRow,0,w,0,y,w,24);
                PrintRow(pageRow);
                if(stop)
                {
                    this.reset();
                    return true;
                }
            }

            // An all-white band makes PrintRow send only a 24-dot feed, which pushes the last
            // printed band clear of the head.
            Arrays.fill(pageRow,0xFFFFFF);

            PrintRow(pageRow);

            EndPage();
            EndJob();
            printerStream.flush();
            printerStream.close();
        }catch(Exception e)
        {
            Log.trace(e);
            Log.logError(e);
            throw new MessageException(e.getMessage());
        }
        finally
        {
            // Runs on both normal and stopped exits; the page bitmap is recycled here, so
            // getCanvas must be called before the next Print.
            try
            {
                if(printerStream!=null)
                    printerStream.close();

                if(pageBitmap!=null){
                    pageBitmap.recycle();
                    pageBitmap = null;
                    System.gc();
                }
            }catch(Exception e){ }

            this.printerInterface=null;
            this.context=null;
        }

        return true;
    }

    public void SetOrientation(PrinterDriver.Orientation orientation)
    {
        this.orientation = orientation;
    }

    public PrinterCanvas getCanvas() throws MessageException
    {
        Bitmap newBitmap = null;
        // Dot sizes come to 1440 by 1992 (60*24 and 83*24), which is 8 by 11.07 inches at 180 dpi.
        try {
            // page size in dots, rounded up to whole 24-dot bands
            int PAGE_LINE_SIZE = (int)(Math.ceil(60.0)*24.0);
            int PAGE_COLUMN_SIZE = (int)(Math.ceil(82.5)*24.0);

            switch (orientation) {
                case Portrait:
                    newBitmap = Bitmap.createBitmap(PAGE_LINE_SIZE, PAGE_COLUMN_SIZE,Bitmap.Config.RGB_565);
                    canvas.canvas.setMatrix(new Matrix());
                    canvas.canvas.setBitmap(newBitmap);
                    // 1.875 is 180/96, so drawing at 96 units per inch fills the 180-dpi bitmap.
                    canvas.canvas.scale( 1.875f,  1.875f);
                    break;
                case Landscape:
                    newBitmap = Bitmap.createBitmap( PAGE_COLUMN_SIZE, PAGE_LINE_SIZE,Bitmap.Config.RGB_565);
                    canvas.canvas.setMatrix(new Matrix());
                    canvas.canvas.setBitmap(newBitmap);
                    canvas.canvas.scale( 1.875f,  1.875f);
                    break;
            }
            // -1 is opaque white, so undrawn areas count as blank.
            newBitmap.eraseColor(-1);

        } catch (Exception e) {
            throw new MessageException(e.getMessage());
        }

        if(pageBitmap!=null)
        {
            pageBitmap.recycle();
            pageBitmap=null;
        }
        System.gc();
        pageBitmap = newBitmap;
        return canvas;
    }

    public void save(PrintAppPreferences pref)
    {
        pref.setPrinterDriver(this);
    }

    public int getDrawingHeight()
    {
        // Converts dots back to drawing units; for example 1992*96/180 gives 1062 after
        // truncation. It needs getCanvas to have run first.
        return (int) (pageBitmap.getHeight()*96.0f/res);
    }
    public int getDrawingWidth()
    {
        return (int)(pageBitmap.getWidth()*96.0f/res);
    }
    public int getWidthPx()
    {
        return pageBitmap.getWidth();
    }
    public int getHeightPx()
    {
        return pageBitmap.getHeight();
    }

    public void stop()
    {
        stop=true;
        // A local copy is used because Print clears the field in its finally block on the printing
        // thread.
        PrinterInterface printerInterface = this.printerInterface;
        if(printerInterface!=null)
            printerInterface.close(context);
    }

}
