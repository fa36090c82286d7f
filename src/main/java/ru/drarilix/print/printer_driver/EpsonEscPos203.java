/*
 * Turns a page drawn on an Android bitmap into ESC/POS raster commands for a 203-dpi printer.
 * getCanvas must be called first. It makes a white bitmap whose sides are multiples of the 24-row
 * band height, and scales drawing from 96 to 203 units per inch. Print then turns a landscape page
 * upright and finds the last row holding dark pixels. It sends the image in 24-row bands, each
 * trimmed to its rightmost dark column, and ends with one blank band. The volatile stop flag is
 * checked between steps, and Print releases the bitmap, streams and interface when it ends.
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

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.io.PrinterStreams;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class EpsonEscPos203 extends PrinterDriver
{
    private Context context;
    private Orientation orientation = Orientation.Portrait;
    /**
     * Page bitmap made by getCanvas; Print may replace it with a rotated copy and recycles it when
     * it finishes.
     */
    private Bitmap Bmp = null;
    private PrinterStreams streams = null;
    private PrinterInterface ifs = null;
    /**
     * Volatile because stop() may be called from another thread while Print runs; Print checks it
     * between steps and returns true without finishing.
     */
    private volatile boolean stop = false;
    /**
     * Dots per inch of the printer, used to turn bitmap pixels into 96-per-inch drawing units.
     */
    private final int res = 203;
    private GraphicsCanvas canvas;
    /**
     * Band height in rows: each raster command carries this many rows, and getCanvas rounds both
     * bitmap sides up to a multiple of it so band reads stay inside the bitmap.
     */
    private int heightChunkMax = 24;


    public EpsonEscPos203(Context context)
    {
        this.context = context;
        // One canvas object is reused; getCanvas points it at each new bitmap and resets its
        // matrix.
        this.canvas = new GraphicsCanvas();
    }

    @Override
    public String toString()
    {
        return this.context.getString(R.string.epsonEscPos203);
    }

    // Сброс принтера
    private void reset()
    {
        // Does nothing before streams are obtained or after Print has cleared the output stream.
        if (this.streams == null || this.streams.outputStream == null)
            return;
        try
        {
            // Сброс принтера
            this.streams.outputStream.write(0x1b);
            this.streams.outputStream.write(0x40);
        }
        catch (Exception ignored){}
    }

    // Начало задания на печать
    private void StartJob()
    {
        try
        {
            byte[] data = new byte[] {
            };
            this.streams.outputStream.write(data);
        }
        catch (Exception ignored)
        {
        }
    }

    // Конец задания на печать
    private void EndJob()
    {
    }

    // Начало печати страницы
    private void StartPage()
    {
    }

    // Конец печати страницы
    private void EndPage()
    {
        try
        {
            byte[] data = new byte[] {
            };
            this.streams.outputStream.write(data);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Feeds the paper by height dots with ESC J instead of sending blank pixels; the value is cast
     * to a byte, so heights above 255 wrap, and write errors are ignored.
     */
    private void printEmptyRow(int height)
    {
        try
        {
            byte[] data = new byte[] {
                    0x1b,0x4a,(byte)height             // Prints the data in the print buffer and feeds the paper
            };
            this.streams.outputStream.write(data);
        }
        catch (Throwable ignored)
        {
        }

    }
    // Печать строки
    private void PrintRow(int[] pixels, int y)
    {
    // Pixels arrive row after row with the bitmap width as stride; y rows become one GS v 0 raster
    // image.
    int width=Bmp.getWidth();

        if (width<=0) return;
        try
            {
                byte[] data;
                int maxX=0;
                // maxX ends one past the rightmost dark column in any row of the band, e.g. a dark
                // pixel at column 12 gives 13.
                for (int i=0;i<y;i++)
                {
                    for (int k=0; k<width; k++)
                    {
                        if (isColorBlack(pixels[i * width + k]))
                            if (maxX<k+1)  maxX=k+1;

                    }

                }
                // A blank band is not sent as an image: the paper is fed by its height
                if (maxX==0)
                {
                    printEmptyRow(y);
                    return;
                }
                // Rounds the width up to whole bytes: maxX 13 gives widthFormat 16, so each row is
                // sent as 2 bytes and columns 13 to 15 are read from the pixels too.
                int widthFormat=(maxX+7)/8*8;
                int sizeBitArrya= ((widthFormat+7)/8)*(y);
                byte[] bitArray= new byte[sizeBitArrya];
                for (int i=0;i<y;i++)
                {

                    for (int k=0; k<widthFormat; k++)
                    {
                        // Packs most significant bit first: each column shifts the byte left and
                        // sets the low bit for a dark pixel, so after eight columns the first one
                        // sits in bit 7.
                        bitArray[(i*((widthFormat+7)/8) + k/8)]=(byte)(bitArray[(i*((widthFormat+7)/8) + k/8)]<<1);
                        if (isColorBlack(pixels[i * width + k]))
                            bitArray[(i*((widthFormat+7)/8) + k/8)]=(byte)(bitArray[(i*((widthFormat+7)/8) + k/8)]|1);
                    }

                }
                int size_w=(widthFormat+7)/8;
                // GS v 0 in normal mode, then width in bytes and height in dots as low and high
                // bytes; the height high byte is fixed at 0, so y must stay below 256.
                byte[] prefix = {0x1D,0x76,0x30,0x00,
                        (byte)(size_w%256),(byte)(size_w/256),(byte)(y),0x00};
                byte[] postfix = new byte[] {
                };
                // The buffer ends with three zero padding bytes
                ByteBuffer byteBuffer = ByteBuffer.allocate(prefix.length + bitArray.length + postfix.length + 3);
                byteBuffer.put(prefix);
                byteBuffer.put(bitArray);
                byteBuffer.put(postfix);
                data = byteBuffer.array();

              this.streams.outputStream.write(data);
            }
            catch (Exception e)
            {
                // a failed write ends the job with its error
                throw new RuntimeException(e.getMessage(), e);
            }
    }

    public boolean Print(int pageNumber, int copies, PrinterCanvas printerCanvas,
                         PrinterInterface jobMaker, Context context) throws MessageException
            {
        this.ifs = jobMaker;
        this.context = context;
        GraphicsCanvas newCanvas = (GraphicsCanvas) printerCanvas;
        // A job stopped before it starts reports success without printing.
        if (this.stop)
            return true;
        try
        {
            // Переворот
            switch (this.orientation)
            {
                case Portrait: // Книжный
                    break;
                case Landscape: // Альбомный
                    // Landscape pages were drawn on a wide bitmap; they are redrawn a quarter turn
                    // onto one with swapped sides so rows again run across the paper.
                    Bitmap bmp = Bitmap.createBitmap(this.Bmp.getHeight(), this
                            .Bmp.getWidth(), Bitmap.Config.RGB_565);
                    newCanvas.canvas.setMatrix (new Matrix());
                    newCanvas.canvas.setBitmap(bmp);
                    newCanvas.canvas.save();
                    newCanvas.canvas.clipRect(0, 0, bmp.getWidth(), bmp.getHeight(), Region.Op.INTERSECT);
                    Matrix m = new Matrix();
                    // Rotating 90 degrees maps (x, y) to (-y, x), off the left edge; the shift by
                    // the new width applied after it places the point at (width - y, x).
                    newCanvas.canvas.translate(bmp.getWidth(), 0);
                    m.setRotate(90);
                    Paint paint = new Paint();
                    ColorMatrix cm = new ColorMatrix();
                    // Zero saturation draws the page in grey, so the green channel tested by
                    // isColorBlack carries the grey level.
                    float saturation = 0;
                    cm.setSaturation(saturation);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                            cm);
                    paint.setColorFilter(filter);
                    newCanvas.canvas.drawBitmap(this.Bmp, m, paint);
                    newCanvas.canvas.restore();
                    // The old bitmap is recycled and replaced, so the band loop and the finally
                    // block work on the rotated one.
                    this.Bmp.recycle();
                    this.Bmp = bmp;
                    System.gc();
                    break;
            }
            if (this.stop)
                return true;

            this.streams = this.ifs.getStreams(copies);

            StartJob();
            if (this.stop)
            {
                this.reset();
                return true;
            }
            StartPage();
            if (this.stop)
            {
                this.reset();
                return true;
            }


            // Print.
            int[] pixels = new int[this.heightChunkMax * Bmp.getWidth()];
            // One buffer of 24 rows serves the search and every band; rowMaxBlack stays 0 for a
            // page with no dark pixel, so no band is sent and only the closing feed follows.
            int rowVar,rowMaxBlack=0;
            // Ищем последнюю строку с чёрными точками
            for (rowVar=Bmp.getHeight()-1;rowVar>=0;rowVar--)
            {
                // Scans upward one row at a time into the buffer start; rowMaxBlack is one past
                // the lowest dark row, e.g. a last dark row at 49 gives 50.
                Bmp.getPixels(pixels,0, Bmp.getWidth(),0,rowVar, Bmp.getWidth(),1);
                for (int k=0;k<Bmp.getWidth();k++)
                {
                   if (isColorBlack(pixels[k]))
                   {
                       rowMaxBlack=rowVar+1;

                       break;
                   }
                }

                if (rowMaxBlack>0) break;
            }


            // Bands start at 0, 24, 48 and so on; with rowMaxBlack 50 three bands cover rows 0 to
            // 71, still inside the bitmap because its height is a multiple of 24.
            for (rowVar = 0; rowVar < rowMaxBlack; rowVar += this.heightChunkMax)
            {
                Bmp.getPixels(pixels, 0, Bmp.getWidth(), 0, rowVar, Bmp.getWidth(), this.heightChunkMax);
                PrintRow(pixels, this.heightChunkMax); // Print current row
                if (this.stop)
                {
                    this.reset();
                    return true;
                }
            }
            // Пустая (белая) строка в конце
            Arrays.fill(pixels, 0xFFFFFF);
            // An all-white band has no dark column, so PrintRow turns it into a 24-dot paper feed.
            PrintRow(pixels, this.heightChunkMax);
            EndPage();
            EndJob();
            // Closing and clearing the output stream here leaves nothing for the finally block to
            // close again.
            this.streams.outputStream.close();
            this.streams.outputStream = null;
            this.streams.inputStream = null;

            return true;
        }
        catch (Exception e)
        {
            // Write failures wrapped by PrintRow arrive here too and are logged, then rethrown as
            // MessageException.
            Log.trace(e);
            Log.logError(e);
            throw new MessageException(e.getMessage());

        }
        finally
        {
            // Runs on every exit, stops included: the bitmap ends up null, so getCanvas must be
            // called again before the next Print.
            try
            {
                if (this.streams != null && this.streams.outputStream != null)
                    this.streams.outputStream.close();
                if (this.Bmp != null)
                {
                    this.Bmp.recycle();
                    this.Bmp = null;
                    System.gc();
                }
            }
            catch (Exception ignore)
            {
            }
            // With the interface dropped, a later stop() only sets the flag.
            this.ifs = null;
            this.context = null;
        }
    }

    public void SetOrientation(Orientation orientation)
    {
        this.orientation = orientation;
    }

    public PrinterCanvas getCanvas() throws MessageException
    {

        Bitmap Bmp2 = null;
        try
        {
            // Sides are rounded up to multiples of the band height: 1624 becomes 68 × 24 = 1632
            // and 2233 becomes 94 × 24 = 2256.
            int luc = (int)(Math.ceil(1624.0f/this.heightChunkMax) * this.heightChunkMax);

            int widthBmp= (int)(Math.ceil(2233.0f/this.heightChunkMax) * this.heightChunkMax);
            switch (this.orientation)
            {
                case Portrait: // Книжный
                    {
                    Bmp2 = Bitmap.createBitmap(luc, widthBmp, Bitmap.Config.RGB_565);
                    this.canvas.canvas.setMatrix (new Matrix());
                    this.canvas.canvas.setBitmap(Bmp2);
                    // Scale 203/96 ≈ 2.1145833 lets forms draw in 96-per-inch units onto the
                    // 203-dpi bitmap.
                    this.canvas.canvas.scale(2.1145833f, 2.1145833f);

                    break;
                }

                case Landscape: // Альбомный
                    {
                    // Landscape swaps the sides to 2256 wide by 1632 high; Print later turns it
                    // upright to 1632 by 2256.
                    Bmp2 = Bitmap.createBitmap(widthBmp, luc, Bitmap.Config.RGB_565);
                    this.canvas.canvas.setMatrix (new Matrix());
                    this.canvas.canvas.setBitmap(Bmp2);
                    this.canvas.canvas.scale(2.1145833f, 2.1145833f);
                    break;
                }

                default:
                break;
            }
            // A white background means only drawn content counts as dark.
            Bmp2.eraseColor(Color.WHITE);
        }
        catch (Exception exc)
        {
            throw new MessageException(exc.getMessage());
        }



        // The previous bitmap is recycled only after the new one exists, so a failed allocation
        // leaves it in place.
        if (this.Bmp != null)
        {
            this.Bmp.recycle();
            this.Bmp = null;
        }
        System.gc();
        this.Bmp = Bmp2;
        return this.canvas;
    }

    public void save(PrintAppPreferences editPrefs)
    {
        editPrefs.setPrinterDriver(this);
    }

    public int getDrawingHeight()
    {
        // Converts bitmap pixels to 96-per-inch units: a height of 2256 gives 2256 × 96 / 203 ≈
        // 1066.
        return (int) (Bmp.getHeight() * 96.0f / (double) res);
    }

    public int getDrawingWidth()
    {
        // A width of 1632 gives 1632 × 96 / 203 ≈ 771 drawing units.
        return (int) (Bmp.getWidth() * 96.0f / (double) res);
    }

    public int getHeightPx()
    {
        return Bmp.getHeight();
    }

    public int getWidthPx()
    {
        return Bmp.getWidth();
    }

    public void stop()
    {
        // Print sees the flag at its next check and resets the printer; the interface is closed
        // with the context that Print last stored.
        this.stop = true;
        if (this.ifs != null)
            this.ifs.close(this.context);
    }
    private boolean isColorBlack(int color)
    {
        // Only green decides: below 128 counts as dark, so green 0x7F is black and 0x80 is not;
        // the 0xFFFFFF fill used for the final band is white.
        int G=(color&0x0000FF00) >>8;
        if (G<128)
            return true;
        else
            return false;
    }
}
