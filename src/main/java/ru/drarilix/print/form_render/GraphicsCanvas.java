/*
 * Measures and draws print form cells on an Android Canvas. getCellHeight lays text out at the
 * cell width minus padding, and drawCell lays it out the same way again, so measured and drawn
 * wrapping agree. Image and barcode cells are not measured and report the form's height. drawCell
 * uses the larger of the form height and the row height stored in drawHeight, clips text and
 * images to the cell, and draws borders after every kind of content.
 */
package ru.drarilix.print.form_render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;

import ru.drarilix.common.Log;

/**
 * Draws print form cells on an android.graphics.Canvas (a bitmap for raster printers, a PDF page
 * for PDF drivers). Text wraps inside the cell; the row grows to the tallest wrapped cell.
 */
public class GraphicsCanvas implements PrinterCanvas {
    /**
     * Gap on each side of text. It is subtracted twice from the wrap width and added twice to the
     * measured height.
     */
    private static final int PADDING = 2;

    /** The canvas drawn on; drivers point it at their bitmap or page. */
    public Canvas canvas = new Canvas();

    /**
     * A new paint for each call. FontSize is used directly as the text size in canvas units.
     */
    private TextPaint textPaint(Cell cell) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(cell.FontSize);
        if (cell.typeface != null)
            paint.setTypeface(cell.typeface);
        return paint;
    }

    /**
     * RIGHT maps to ALIGN_OPPOSITE, which is the right edge for left-to-right text. Anything other
     * than CENTER or RIGHT aligns to the start.
     */
    private static Layout.Alignment alignment(Paint.Align align) {
        if (align == Paint.Align.CENTER)
            return Layout.Alignment.ALIGN_CENTER;
        if (align == Paint.Align.RIGHT)
            return Layout.Alignment.ALIGN_OPPOSITE;
        return Layout.Alignment.ALIGN_NORMAL;
    }

    private StaticLayout layout(Cell cell, int width) {
        String text = cell.Value == null ? "" : cell.Value;
        // Clamped to at least 1 so the layout always gets a positive width. For example, a width
        // of 3 gives 3-4=-1, which becomes 1.
        int w = Math.max(1, width - 2 * PADDING);
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint(cell), w)
                .setAlignment(alignment(cell.HAlign))
                .setIncludePad(false)
                .build();
    }

    private boolean isText(Cell cell) {
        return cell.image == null && (cell.barcode == null || cell.barcode == Cell.BarcodeType.None);
    }

    /**
     * Example: a text cell whose layout is 14 high measures 14+4=18. Images and barcodes keep
     * their form height whatever the width.
     */
    @Override
    public int getCellHeight(Cell cell, int nWidth) {
        if (!isText(cell))
            return cell.Height;
        return layout(cell, nWidth).getHeight() + 2 * PADDING;
    }

    @Override
    public void drawCell(Cell cell, int nWidth) {
        // Takes the row height when it is taller, so short cells stretch to the row and their
        // borders line up with the row.
        int height = Math.max(cell.drawHeight, cell.Height);
        if (cell.image != null) {
            drawImage(cell, nWidth, height);
        } else if (cell.barcode != null && cell.barcode != Cell.BarcodeType.None) {
            drawBarcode(cell, nWidth, height);
        } else {
            StaticLayout layout = layout(cell, nWidth);
            int top = cell.Y + PADDING;
            // Vertical slack: VAlign reuses Paint.Align, with LEFT meaning top, CENTER middle and
            // RIGHT bottom. Example: height 30 and text 14 give free 30-4-14=12, so centred text
            // moves down 6. If the text is taller than the cell, free is negative, the text stays
            // at the top and the clip cuts it.
            int free = height - 2 * PADDING - layout.getHeight();
            if (free > 0) {
                if (cell.VAlign == Paint.Align.CENTER)
                    top += free / 2;
                else if (cell.VAlign == Paint.Align.RIGHT)
                    top += free;
            }
            // save and restore keep this cell's clip and translation from affecting later cells.
            canvas.save();
            canvas.clipRect(cell.X, cell.Y, cell.X + nWidth, cell.Y + height);
            canvas.translate(cell.X + PADDING, top);
            layout.draw(canvas);
            canvas.restore();
        }
        drawBorders(cell, nWidth, height);
    }

    private void drawBorders(Cell cell, int width, int height) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        // Lines lie on the cell's outer edges, so neighbouring cells that share an edge draw it at
        // the same place.
        int l = cell.X, t = cell.Y, r = cell.X + width, b = cell.Y + height;
        if (cell.BorderLeft) canvas.drawLine(l, t, l, b, paint);
        if (cell.BorderRight) canvas.drawLine(r, t, r, b, paint);
        if (cell.BorderTop) canvas.drawLine(l, t, r, t, paint);
        if (cell.BorderBottom) canvas.drawLine(l, b, r, b, paint);
    }

    private void drawImage(Cell cell, int width, int height) {
        int iw = cell.image.getIntrinsicWidth();
        int ih = cell.image.getIntrinsicHeight();
        Rect rect;
        // FIT_XY, or an image reporting no intrinsic size, fills the whole cell.
        if (cell.scale == ImageView.ScaleType.FIT_XY || iw <= 0 || ih <= 0) {
            rect = new Rect(cell.X, cell.Y, cell.X + width, cell.Y + height);
        } else if (cell.scale == ImageView.ScaleType.FIT_CENTER) {
            // Scales by the smaller ratio to keep the aspect ratio. Example: a 100x50 image in a
            // 200x200 cell gets k=2, is drawn at 200x100 and is shifted down 50.
            float k = Math.min((float) width / iw, (float) height / ih);
            int w = Math.round(iw * k), h = Math.round(ih * k);
            int x = cell.X + (width - w) / 2, y = cell.Y + (height - h) / 2;
            rect = new Rect(x, y, x + w, y + h);
        } else {
            // Any other scale type draws the image at its own size, centred. A larger image is
            // cropped by the clip.
            int x = cell.X + (width - iw) / 2, y = cell.Y + (height - ih) / 2;
            rect = new Rect(x, y, x + iw, y + ih);
        }
        canvas.save();
        canvas.clipRect(cell.X, cell.Y, cell.X + width, cell.Y + height);
        cell.image.setBounds(rect);
        cell.image.draw(canvas);
        canvas.restore();
    }

    private void drawBarcode(Cell cell, int width, int height) {
        String text = cell.Value == null ? "" : cell.Value;
        // An empty value draws no barcode, though drawCell still draws the borders.
        if (text.isEmpty())
            return;
        BarcodeFormat format;
        // Code128B and plain Code128 both fall to CODE_128 in the default branch.
        switch (cell.barcode) {
            case Code39: format = BarcodeFormat.CODE_39; break;
            case EAN13: format = BarcodeFormat.EAN_13; break;
            case QRCode: format = BarcodeFormat.QR_CODE; break;
            default: format = BarcodeFormat.CODE_128; break;
        }
        try {
            // Zero width and height ask the writer for its smallest matrix, one element per
            // module. It is scaled when drawn.
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, 0, 0);
            int bar = Math.max(1, cell.BarWidth);
            int mw = matrix.getWidth(), mh = matrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < mh; y++)
                for (int x = 0; x < mw; x++)
                    bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            // BarWidth pixels per module, but never wider than the cell. Example: 95 modules at
            // bar 2 need 190, so in a 150-wide cell the width becomes 150 and the code is
            // squeezed.
            int w = Math.min(width, mw * bar);
            // A QR code stays square at the smaller of width and height. Linear codes take the
            // full cell height.
            int h = format == BarcodeFormat.QR_CODE ? Math.min(w, height) : height;
            int x = cell.X;
            if (cell.HAlign == Paint.Align.CENTER) x += (width - w) / 2;
            else if (cell.HAlign == Paint.Align.RIGHT) x += width - w;
            canvas.drawBitmap(bmp, null, new Rect(x, cell.Y, x + w, cell.Y + h), null);
            // The bitmap is released right after drawing because it is built anew on every call.
            bmp.recycle();
        } catch (Exception e) {
            // Encoding errors are logged and leave the cell without a barcode. An example is text
            // that EAN-13 cannot encode.
            Log.logError(e);
        }
    }
}
