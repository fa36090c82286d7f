package ru.drarilix.print.form_render;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.text.DecimalFormat;

/**
 * One cell of a print form row, as parsed by PrintSection from the form XML. Coordinates and
 * sizes are in drawing units (1/96 inch); Value is the text to draw after evaluation.
 */
public class Cell {
    public enum BarcodeType {
        None,
        Code128B,
        Code128,
        Code39,
        EAN13,
        QRCode
    }

    /** Text as written in the form (an expression when isExpression). */
    public String Text = "";
    /** Text to draw. */
    public String Value = "";

    public boolean isExpression = false;
    /** Number format of an expression cell, null for text. */
    public DecimalFormat format = null;
    public boolean showZero = true;
    /** "", "Sum", "NumberMale" or "NumberFemale": write the number in words. */
    public String InWords = "";

    public Drawable image = null;
    public ImageView.ScaleType scale = ImageView.ScaleType.CENTER;

    public BarcodeType barcode = BarcodeType.None;
    /** Width of the narrowest bar. */
    public int BarWidth = 1;

    public int FontSize = 12;
    public Typeface typeface = Typeface.SANS_SERIF;
    public Paint.Align HAlign = Paint.Align.LEFT;
    public Paint.Align VAlign = Paint.Align.LEFT;

    public int ColSpan = 1;
    public boolean BorderLeft = false;
    public boolean BorderRight = false;
    public boolean BorderTop = false;
    public boolean BorderBottom = false;

    public int X = 0;
    public int Y = 0;
    public int Width = 0;
    /** Height from the form. */
    public int Height = 0;
    /** Height of the row the cell was laid out in. */
    public int drawHeight = 0;
}
