/*
 * Renders a page into an in-memory RGB_565 bitmap and sends it to a printer as one-bit raster
 * rows, each run-length encoded when that is shorter. getCanvas must come first: it allocates the
 * bitmap for the current orientation and binds the shared GraphicsCanvas to it, so drawing lands
 * in Bmp. Print then rotates the bitmap for landscape, opens the printer stream, writes job and
 * page headers, packs and writes every row, and ends the job. It recycles the bitmap in finally,
 * so each print needs a fresh getCanvas. stop may be called from another thread; it sets a
 * volatile flag that Print checks between stages and after each row.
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

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.print.PrintAppPreferences;
import ru.drarilix.print.form_render.GraphicsCanvas;
import ru.drarilix.print.form_render.PrinterCanvas;
import ru.drarilix.print.io.PrinterInterface;
import ru.drarilix.resources.R;

public class HPPCL extends PrinterDriver
{

    /**
     * Used to convert bitmap pixels back to 96-unit drawing coordinates in getDrawingWidth and
     * getDrawingHeight.
     */
    private final float targetDpi = 300f;

    /**
     * The page bitmap. getCanvas replaces it, Print swaps in the rotated copy and then recycles
     * it, and the size getters dereference it, so they need a prior getCanvas.
     */
    private Bitmap Bmp = null;
    private OutputStream printerStream;
    /**
     * Volatile so that a stop() call from another thread is seen by the row loop in Print.
     */
    private volatile boolean stop = false;
    private Orientation orientation = Orientation.Portrait;
    private GraphicsCanvas canvas = null;
    private Context context;
    /**
     * Kept from the last Print so that stop() can close the interface.
     */
    private PrinterInterface ifs = null;

    public HPPCL(Context context)
    {
        this.context = context;
        canvas = new GraphicsCanvas();
    }

    public String toString()
    {
        return context.getString(R.string.hpPcl);
    }

    //region HPPCLCommands

    private byte[] StartJob(int copies)
    {
        // The copy count is written as decimal ASCII digits.
        String res = "";
        res += Integer.toString(copies);
        res += "";
        return res.getBytes();
    }

    private byte[] StartPage()
    {
        String res = "";
        res += "";
        return res.getBytes();
    }

    /**
     * The compression flag and then the byte count of the row data that follows are written as
     * decimal text; for example, compressed 1 with lineWidth 12 appends "1" and then "12".
     */
    private byte[] StartGraphicsLine(int widthBits, int heightBits, int lineWidth,  int compressed)
    {
        String res;
        res = "";
        res += Integer.toString(compressed);
        res += Integer.toString(lineWidth);
        res += "";
        return res.getBytes();
    }

    private byte[] EndGraphics()
    {
        String res = "";
        res += "";
        return res.getBytes();
    }

    private byte[] EndPage()
    {
        String res = "";
        res += (char) 12; // form feed
        return res.getBytes();
    }

    private byte[] EndJob()
    {
        String res = "";
        res += "";
        return res.getBytes();
    }

    private void reset()
    {
        // Any write failure is ignored, so a cancelled print still returns normally.
        try
        {
            if (printerStream != null)
            {
                printerStream.write("".getBytes());
            }
        } catch (Exception ex)
        {
        }
    }

    //endregion


    /**
     * @see PrinterDriver#Print(int, int, PrinterCanvas, PrinterInterface, Context)
     */
    public boolean Print(int copies, int dpi, PrinterCanvas canvas, PrinterInterface ifs, Context context) throws MessageException
    {
        this.ifs = ifs;
        this.context = context;
        // The cast assumes the canvas came from getCanvas.
        GraphicsCanvas gCanvas = (GraphicsCanvas) canvas;
        try
        {
            if (stop)
                return true;
            Bitmap flipB;
            Matrix mtx;
            switch (orientation)
            {
                case Portrait:
                    break;
                case Landscape:
                    // The new bitmap has swapped dimensions. Translating by its width and then
                    // rotating by 90 maps source (x, y) to (H - y, x), so a 3150x2250 landscape
                    // page becomes 2250x3150. The zero-saturation filter draws it in grey.
                    flipB = Bitmap.createBitmap(Bmp.getHeight(), Bmp.getWidth(), Bitmap.Config.RGB_565);
                    gCanvas.canvas.setMatrix(new Matrix());
                    gCanvas.canvas.setBitmap(flipB);
                    gCanvas.canvas.save();
                    gCanvas.canvas.clipRect(0f, 0f, flipB.getWidth(), flipB.getHeight(), Region.Op.INTERSECT);
                    mtx = new Matrix();
                    gCanvas.canvas.translate(flipB.getWidth(), 0);
                    mtx.setRotate(90);
                    Paint mPaint = new Paint();
                    ColorMatrix mNoSaturationColorMatrix = new ColorMatrix();
                    mNoSaturationColorMatrix.setSaturation(0.f);
                    mPaint.setColorFilter(new ColorMatrixColorFilter(mNoSaturationColorMatrix));
                    gCanvas.canvas.drawBitmap(Bmp, mtx, mPaint);
                    gCanvas.canvas.restore();
                    // The source bitmap is recycled and replaced, so the rest of Print reads the
                    // rotated one.
                    Bmp.recycle();
                    Bmp = flipB;
                    System.gc();
                    break;
            }
            if (stop)
                return true;
            // The stream is opened only after the rotation, and dpi is passed to the interface.
            printerStream = new BufferedOutputStream(ifs.getStream(dpi));
            printerStream.write(StartJob(copies));
            printerStream.write(StartPage());
            if (stop)
            {
                reset();
                return true;
            }

            final int width = Bmp.getWidth();
            final int height = Bmp.getHeight();


            int pixels[];
            // lineLen is the number of pixels read and packed per row, with a minimum of 1. For
            // width 2250, integer division gives 281, lineLen is 2248, and lineBuf holds 281
            // bytes.
            int lineLen = ((int) Math.ceil(width / 8)) * 8;
            if (lineLen == 0)
                lineLen = 1;
            final int pixelsLen = lineLen;

            final byte[] lineBuf = new byte[(pixelsLen + 7) / 8];
            // Sized for the worst case, where every byte forms its own run and costs two output
            // bytes.
            final byte[] compressedBuf = new byte[2 * lineBuf.length];

            int i, j;

            pixels = new int[pixelsLen];
            for (int y = 0; y < height; y++)
            {
                int i1, j1;
                int recent;
                int occurences;

                // Reads one row, row y, of lineLen pixels.
                Bmp.getPixels(pixels, 0, lineLen, 0, y, lineLen, 1);

                // Clearing is needed because the packing below shifts into the existing byte
                // values.
                for (i = 0; i < lineBuf.length; i++)
                    lineBuf[i] = 0;
                // pack the line into 1 bit per pixel, set bits are black
                for (i = 0; i < pixelsLen; i++)
                {
                    // Eight pixels go into each byte. After eight shifts, the leftmost pixel sits
                    // in the high bit.
                    j = i / 8;
                    lineBuf[j] <<= 1;
                    lineBuf[j] |= isColorBlack(pixels[i]) ? 1 : 0;
                }

                // run-length encode the line as (count - 1, value) pairs
                j1 = 0;
                // Starting with the first byte lets the first iteration count it as part of the
                // first run.
                recent = lineBuf[0];
                occurences = 0;
                for (i1 = 0; i1 < lineBuf.length; i1++)
                {
                    // A run is flushed when the byte changes or the count reaches 256. The count
                    // is stored minus one, so runs of 1..256 fit a byte as 0..255. For example,
                    // bytes 00 00 FF give the pairs (1, 00) and (0, FF).
                    if (lineBuf[i1] != recent || occurences == 256)
                    {
                        compressedBuf[j1++] = (byte) (occurences - 1);
                        compressedBuf[j1++] = (byte) recent;
                        occurences = 0;
                        recent = lineBuf[i1];
                        // Once the output exceeds the raw length, encoding stops early and the raw
                        // row is sent instead.
                        if (j1 > lineBuf.length) //stop compression if expected size is larger then just data
                            break;
                    }
                    occurences++;
                }
                // Flushes the final run, which the loop never closes.
                if (occurences > 0)
                {
                    compressedBuf[j1++] = (byte) (occurences - 1);
                    compressedBuf[j1++] = (byte) recent;
                    occurences = 0;
                }
                // Compressed data is used only when it is strictly shorter than the raw row.
                // Otherwise the raw bytes are sent with flag 0.
                if (j1 < lineBuf.length)
                {
                    printerStream.write(StartGraphicsLine(lineLen, 1, j1, 1));
                    printerStream.write(compressedBuf, 0, j1);
                } else
                {
                    printerStream.write(StartGraphicsLine(lineLen, 1, lineBuf.length, 0));
                    printerStream.write(lineBuf, 0, lineBuf.length);
                }

                if (stop)
                {
                    reset();
                    return true;
                }
            }

            if (stop)
            {
                reset();
                return true;
            }

            printerStream.write(EndGraphics());

            printerStream.write(EndPage());
            printerStream.write(EndJob());
            printerStream.flush();
            printerStream.close();

            return true;
        } catch (Exception ex)
        {
            // Any failure is logged and rethrown as a MessageException that carries the same
            // message.
            Log.trace(ex);
            Log.logError(ex);
            throw new MessageException(ex.getMessage());
        } finally
        {
            // Runs on every exit path, including the early stop returns. It closes the stream,
            // releases the bitmap, ignores cleanup errors and drops the context.
            try
            {
                if (printerStream != null)
                    printerStream.close();
                if (Bmp != null)
                {
                    Bmp.recycle();
                    Bmp = null;
                    System.gc();
                }
            } catch (Exception e)
            {
            }
            context = null;
        }
    }

    /**
     * @see PrinterDriver#SetOrientation(Orientation)
     */
    public void SetOrientation(Orientation o)
    {
        // Takes effect at the next getCanvas, which sizes the bitmap, and at the next Print, which
        // rotates for landscape.
        orientation = o;
    }

    /**
     * @see PrinterDriver#getCanvas()
     */
    public PrinterCanvas getCanvas() throws MessageException
    {
        Bitmap res;
        try
        {
            switch (orientation)
            {
                case Portrait:
                    // At 300 dpi, 2250x3150 pixels is 7.5 by 10.5 inches. The scale 3.125 equals
                    // 300/96, so drawing in 96-unit coordinates lands on 300 dpi pixels.
                    res = Bitmap.createBitmap(2250, 3150, Bitmap.Config.RGB_565);
                    canvas.canvas.setMatrix(new Matrix());
                    canvas.canvas.setBitmap(res);
                    canvas.canvas.scale(3.125f, 3.125f);
                    break;
                case Landscape:
                    res = Bitmap.createBitmap(3150, 2250, Bitmap.Config.RGB_565);
                    canvas.canvas.setMatrix(new Matrix());
                    canvas.canvas.setBitmap(res);
                    canvas.canvas.scale(3.125f, 3.125f);
                    break;
                default:
                    res = null;
                    break;
            }
            // A white fill makes undrawn pixels pack as clear bits rather than black.
            res.eraseColor(0xffffffff);
        } catch (Exception ex)
        {
            throw new MessageException(ex.getMessage());
        }
        // The old bitmap is released only after the new one has been created successfully.
        if (Bmp != null)
        {
            Bmp.recycle();
            Bmp = null;
        }
        System.gc();
        Bmp = res;
        return canvas;
    }

    /**
     * @see PrinterDriver#save(PrintAppPreferences)
     */
    public void save(PrintAppPreferences prefs)
    {
        prefs.setPrinterDriver(this);
    }

    /**
     * @see PrinterDriver#getDrawingWidth()
     */
    public int getDrawingWidth()
    {
        // Converts pixels back to 96-unit coordinates: 2250 pixels gives 2250 * 96 / 300 = 720.
        return (int) (96f * (float) (Bmp.getWidth()) / targetDpi);
    }

    /**
     * @see PrinterDriver#getDrawingHeight()
     */
    public int getDrawingHeight()
    {
        // The same conversion for height: 3150 pixels gives 1008.
        return (int) (96f * (float) (Bmp.getHeight()) / targetDpi);
    }

    /**
     * @see PrinterDriver#getHeightPx()
     */
    public int getHeightPx()
    {
        return Bmp.getHeight();
    }

    /**
     * @see PrinterDriver#getWidthPx()
     */
    public int getWidthPx()
    {
        return Bmp.getWidth();
    }

    @Override
    public void stop()
    {
        // ifs is set only once Print has started, so a stop before that only sets the flag.
        stop = true;
        if (this.ifs != null)
        {
            ifs.close(context);
        }
    }

    private boolean isColorBlack(int colour)
    {
        // Tests bits 8 to 15, the green channel of the ARGB value. For example, 0xFF7F7F7F has
        // green 127, which is below 128, so it counts as black.
        return ((colour >> 8) & 0xFF) < 128;
    }

}
