/*
 * Turns one XML form section into a grid of Cell objects, then lays them out and draws them on a
 * PrinterCanvas. parseFormSection reads the section's font settings into a default Paint.
 * parseFormRows then reads the leading Column widths and each Row, and parseRowCells and parseCell
 * turn child elements into positioned cells. Render must follow parsing: it evaluates row
 * conditions and cell expressions through an ExpressionEvaluator, asks the canvas how tall each
 * cell must be, assigns final coordinates, and only then draws. Numeric expressions can be
 * reformatted with a per-cell DecimalFormat or spelled out in words, including money amounts,
 * using an InternationalNumberWords chosen from the locale.
 */
package ru.drarilix.print.form_render;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Base64InputStream;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.RuEnDecimalFormat;
import ru.drarilix.print.international.AzerNumberWords;
import ru.drarilix.print.international.EnglishNumberWords;
import ru.drarilix.print.international.InternationalNumberWords;
import ru.drarilix.print.international.KazahNumberWords;
import ru.drarilix.print.international.KirgizNumberWords;
import ru.drarilix.print.international.LatvianNumberWords;
import ru.drarilix.print.international.RussianNumberWords;
import ru.drarilix.print.international.TajikNumberWords;
import ru.drarilix.print.international.UkrainianNumberWords;

public class PrintSection {
    /**
     * Column widths, row heights and font sizes are multiplied by this and rounded to an int;
     * BarWidth is not.
     */
    private static final float PX_IN_CM = 3.7795277F;

    /**
     * Sum of the declared row heights, filled by parseFormSection; it ignores row conditions and
     * content that makes a row taller, so the height Render returns can differ.
     */
    private int estimatedHeight;

    /**
     * Spells a whole number by walking its decimal digits from the least significant one and
     * prepending words, so the string is built right to left. Triplet names and digit words come
     * from the tables of intWords; male sets the gender of the lowest triplet only. A negative
     * value skips the loop and gives an empty string. For 1512: units 2 inside teen 12 adds
     * tripletNames[0][0], tens digit 1 adds row 3 entry 2, hundreds adds row 2 entry 5, and the
     * next triplet adds tripletNames[1][1] and row 0 entry 1.
     */
    private String formatNumberInWords(InternationalNumberWords intWords, long nValue, boolean male, boolean bFirstCapital) {
        String strThousands;
        boolean male2;
        int nOneTriplet;
        if (nValue == 0) {
            String s = intWords.getZeroName();
            return bFirstCapital ? s
                .substring(0, 1)
                .toUpperCase() + s.substring(1) : s;
        }

        // Tables indexed by triplet number need an entry for every triplet of the value, or the
        // lookup goes out of bounds. Digit rows 0 to 2 are units, tens and hundreds, and row 3
        // holds the words for 10 to 19, indexed by their units digit.
        boolean[] tripletsMale = intWords.getTripletMale();
        String[][] tripletNames = intWords.getTripletNames();
        String[][] numWordsMale = intWords.getNumWordsMale();
        String[][] numWordsFemale = intWords.getNumWordsFemale();

        strThousands = "";

        int nOrder = 0;
        int nOneDigit;
        int nTwoDigit;
        int nPrevDigit = 0;
        int nDigitCnt = 0;

        while (nValue > 0) {
            // Triplets above the lowest take their gender from tripletsMale instead of the
            // caller's flag.
            male2 = (nDigitCnt < 3) ? male : tripletsMale[nDigitCnt / 3];
            nOneDigit = (int) (nValue % 10);
            nOrder = nDigitCnt % 3;
            // At the start of each triplet the triplet name (e.g. thousands) is prepended, unless
            // the triplet is all zeros. A 10..19 ending takes entry 0, like a units digit of 0,
            // because teens use the plural form.
            if (nOrder == 0 && (nDigitCnt == 0 || nValue % 1000 != 0)) {
                nTwoDigit = (int) (nValue % 100);
                if (nTwoDigit < 10 || nTwoDigit > 19) {
                    nOneTriplet = nDigitCnt / 3;
                    // The units digit picks the triplet name's entry. The two-space separator is
                    // returned as is here; formatSumInWords collapses such runs.
                    strThousands = tripletNames[nOneTriplet][nOneDigit] + "  " + strThousands;
                } else
                    strThousands = tripletNames[nDigitCnt / 3][0] + "  " + strThousands;
            }
            int nTwoDigit2 = (int) (nValue % 100);
            if (nOrder == 0 && nTwoDigit2 >= 10 && nTwoDigit2 <= 19) {
                // teens are written when the tens digit is reached
            } else {
                if (nOrder == 1 && nOneDigit == 1) {
                    // a teen: the word is chosen by the units digit
                    int printDigit = nPrevDigit;
                    // nPrevDigit still holds the units digit from the previous pass, e.g. 2 for
                    // 12.
                    strThousands = (male2 ? numWordsMale[3][printDigit] : numWordsFemale[3][printDigit]) + " " + strThousands;
                } else {
                    int printDigit = nOneDigit;
                    // Zero digits are looked up too, so each table's entry 0 is what appears for a
                    // zero in that position.
                    strThousands = (male2 ? numWordsMale[nOrder][printDigit] : numWordsFemale[nOrder][printDigit]) + " " + strThousands;
                }
            }
            nValue /= 10;
            nDigitCnt++;
            nPrevDigit = nOneDigit;
        }
        // The length check leaves strings of up to two characters uncapitalized.
        if (bFirstCapital && strThousands.length() > 2)
            strThousands = strThousands.substring(0, 1).toUpperCase() + strThousands.substring(1);
        return strThousands;
    }

    /**
     * Writes a money amount as the whole units in words, the unit name, the sub-units in words and
     * the sub-unit name, then trims and capitalizes. Names are indexed by the last digit of the
     * count, with 10 to 19 using index 0. The sub-unit count is always spelled, so 5.00 ends with
     * the zero name and subNames[0].
     */
    public String formatSumInWords(InternationalNumberWords intWords, Currency currency, double dAmount, boolean bFirstCapital) {
        String[] names = intWords.getCurrency(currency);
        String[] subNames = intWords.getSubCurrency(currency);
        // The whole part is taken from the absolute amount, so a negative amount is written
        // without its sign.
        long iValue = (long) Math.floor(Math.round(Math.abs(dAmount) * 100) / 100.0);
        // For 12.345, Math.round gives 1235 hundredths, so iValue is 12 and the sub-units below
        // are 35.
        String strAmount = "" + formatNumberInWords(intWords, iValue, intWords.isCurrenyMale(currency), false);
        int nTwoDigit = (int) (iValue % 100);
        if (nTwoDigit >= 10 && nTwoDigit <= 19)
            strAmount += " " + names[0];
        else
            strAmount += " " + names[(int) (iValue % 10)];

        // The whole part and the sub-units both come from the amount rounded to hundredths, so
        // 1.999 gives 2 and 0.
        int iCopeiki = (int) (Math.round(Math.abs(dAmount) * 100) % 100);
        strAmount += " " + formatNumberInWords(intWords, iCopeiki, intWords.isSubCurrenyMale(currency), false);
        nTwoDigit = iCopeiki % 100;
        if (nTwoDigit >= 10 && nTwoDigit <= 19)
            strAmount += " " + subNames[0];
        else
            strAmount += " " + subNames[iCopeiki % 10];
        strAmount = strAmount.trim();

        // Each replace pass halves runs of spaces, so the loop repeats until no double space is
        // left; four spaces become two, then one.
        for (;;) {
            int nPos = strAmount.indexOf("  ");
            if (nPos < 0) break;
            strAmount = strAmount.replace("  ", " ");
        }

        if (bFirstCapital && strAmount.length() > 2)
            strAmount = strAmount.substring(0, 1).toUpperCase() + strAmount.substring(1);

        return strAmount;
    }

    public int getEstimatedHeight(){
        return estimatedHeight;
    }

    /**
     * One parsed row; cells has one slot per declared column, and trailing slots stay null when
     * cells span several columns.
     */
    public static class Row {
        /**
         * An empty condition means Render always lays out and draws the row.
         */
        public String condition = "";
        public Cell[] cells;
    }

    /**
     * Filled by parseFormSection; Render dereferences it, so parsing must come first.
     */
    public ArrayList<PrintSection.Row> rows;
    /**
     * Text of the section's Condition attribute, assigned only when that attribute is present.
     */
    public String condition;

    /**
     * Set on each Render call from its argument.
     */
    private Context context;

    /**
     * Rebuilds the section from elSection. defaultPaint gets the section font, rows are parsed
     * with it as the fallback for cells, and estimatedHeight is summed from the result. A missing
     * Column Width or Row Height makes parsing throw MessageException. An unparsable FontSize is
     * ignored, and the Paint keeps its default text size.
     */
    public void parseFormSection(Node elSection, Locale locale) throws ru.drarilix.common.MessageException {

        // Numbers are parsed with English rules, so a dot is the decimal separator whatever the
        // form's locale.
        NumberFormat formatNoGroups = NumberFormat.getInstance(java.util.Locale.ENGLISH);

        estimatedHeight = 0;

        defaultPaint = new Paint();
        defaultPaint.setColor(Color.BLACK);
        NamedNodeMap atts = elSection.getAttributes();
        // A Bold value switches the style to BOLD; the style only takes effect through
        // Typeface.create below.
        int fontStyle = Typeface.NORMAL;
        Node attr = atts.getNamedItem("FontStyle");
        if (attr != null) {
            String s = attr.getNodeValue();
            if (s.equals("Bold"))
                fontStyle = Typeface.BOLD;
            else if (s.equals("Underline"))
                ;
            else if (s.equals("Italic"))
                ;
        }
        attr = atts.getNamedItem("FontFamily");
        if (attr != null) {
            String s = attr.getNodeValue();
            // An unrecognised family name leaves the Paint's typeface unset, even when the style
            // is bold.
            if (s.equals("GenericSansSerif"))
                defaultPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, fontStyle));
            else if (s.equals("GenericSerif"))
                defaultPaint.setTypeface(Typeface.create(Typeface.SERIF, fontStyle));
            else if (s.equals("GenericMonospace"))
                defaultPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, fontStyle));
        } else if (fontStyle != Typeface.NORMAL)
            defaultPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, fontStyle));
        attr = atts.getNamedItem("FontSize");
        if (attr != null) {
            try {
                float fontSize = formatNoGroups.parse(attr
                    .getNodeValue()).floatValue();
                // Scaled like other sizes, e.g. 10 becomes about 37.8; any failure here is
                // swallowed and leaves the text size as it was.
                fontSize *= PX_IN_CM;
                defaultPaint.setTextSize(fontSize);
            } catch (Exception e) {
            }
        }
        attr = atts.getNamedItem("Condition");
        if (attr != null) {
            try {
                condition = attr.getNodeValue();
            } catch (Exception e) {
            }
        }
        // Cells fall back to defaultPaint's text size when they give no FontSize of their own.
        rows = parseFormRows(elSection, defaultPaint, locale);
        estimatedHeight = getEstimatedHeight(rows);
        return;
    }

    /**
     * Adds each row's first-cell height, which parseRowCells sets to the row's Height; a row with
     * no slots or an empty first slot adds nothing.
     */
    private static int getEstimatedHeight(ArrayList<Row> rows){
        int estimatedHeight = 0;
        for(Row row: rows){
            if(row.cells.length == 0 || row.cells[0] == null) continue;
            estimatedHeight += row.cells[0].Height;
        }
        return estimatedHeight;
    }

    private Paint defaultPaint;

    /**
     * Reads column widths from the leading Column children, then turns every Row child into a Row
     * with preset X, Y, Width and Height. The first element that is not a Column ends the column
     * list, so a Column after it gives no slot.
     */
    private static ArrayList<Row> parseFormRows(Node elSection, Paint defaultPaint, Locale locale) throws ru.drarilix.common.MessageException {
        NumberFormat formatNoGroups = NumberFormat.getInstance(java.util.Locale.ENGLISH);
        ArrayList<Integer> colSplit = new ArrayList<>();
        NodeList nodes = elSection.getChildNodes();
        int nNodesNumber = nodes.getLength();
        for (int idx = 0; idx < nNodesNumber; idx++) {
            Node child = nodes.item(idx);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (!child.getNodeName().equals("Column"))
                break;
            NamedNodeMap atts = child.getAttributes();
            Node attr = atts.getNamedItem("Width");
            if (attr != null) {
                try {
                    float f = formatNoGroups.parse(attr
                        .getNodeValue()).floatValue();
                    // Widths are stored rounded after scaling; text that does not start with a
                    // number gives a width of 0 instead of failing.
                    colSplit.add(Math.round(f * PX_IN_CM));
                } catch (ParseException parseExcept) {
                    colSplit.add(0);
                }
            } else
                throw new ru.drarilix.common.MessageException("Column width is not set");
        }
        // This array is shared by every row's parseRowCells call and fixes the slot count of each
        // row.
        Integer[] colSplitArr = new Integer[colSplit.size()];
        colSplit.toArray(colSplitArr);

        ArrayList<Row> rows = new ArrayList<Row>();
        // Non-element nodes and elements other than Row, including the Column elements, are
        // skipped here.
        for (int idx = 0; idx < nNodesNumber; idx++) {
            Node child = nodes.item(idx);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (!child.getNodeName().equals("Row"))
                continue;
            rows.add(parseRowCells(child, colSplitArr, defaultPaint, locale));
        }
        // Y starts at 0 and advances by each row's first-cell height; Render later replaces these
        // with positions based on fromY and measured heights.
        int currentY = 0;
        for (Row row : rows) {
            for (Cell cell : row.cells) {
                if (cell != null)
                    cell.Y = currentY;
            }
            if(row.cells.length > 0 && row.cells[0] != null) {
                currentY += row.cells[0].Height;
            }
        }

        return rows;
    }

    /**
     * Marks the cell as an expression and picks its number format. Each attribute that is present
     * replaces cell.format, in a fixed order, so InWords wins over MaxPrecision, which wins over
     * FixPrecision. A precision that is not an integer makes Integer.parseInt throw, and that
     * exception propagates out of parsing.
     */
    private static void parseExpressionCell(Cell cell, NamedNodeMap atts, Locale locale) {
        cell.isExpression = true;
        Node attr = atts.getNamedItem("FixPrecision");
        if (attr != null) {
            // FixPrecision pins the fraction digits, e.g. 2 formats 3.5 as 3.50 in an English
            // locale.
            DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            if (format == null)
                format = new RuEnDecimalFormat();
            int nPrecision = Integer.parseInt(attr.getNodeValue());
            format.setMaximumFractionDigits(nPrecision);
            format.setMinimumFractionDigits(nPrecision);

            cell.format = format;
        }
        // MaxPrecision caps fraction digits without padding, so with 2, 3.5 stays 3.5 and 3.456
        // becomes 3.46.
        attr = atts.getNamedItem("MaxPrecision");
        if (attr != null) {
            DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            if (format == null)
                format = new RuEnDecimalFormat();

            int nPrecision = Integer.parseInt(attr.getNodeValue());
            format.setMaximumFractionDigits(nPrecision);
            format.setMinimumFractionDigits(0);

            cell.format = format;
        }
        // Only "false" in any letter case, or "0", clears showZero; any other value leaves it
        // unchanged.
        attr = atts.getNamedItem("ShowZero");
        if (attr != null) {
            if (attr.getNodeValue().toLowerCase().equals("false") || attr.getNodeValue().equals("0")) {
                cell.showZero = false;
            }
        }

        // InWords keeps up to three fraction digits in cell.format and stores the mode name.
        // Render recognises Sum, NumberMale and NumberFemale, and their words replace the
        // formatted number.
        attr = atts.getNamedItem("InWords");
        if (attr != null) {
            DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            if (format == null)
                format = new RuEnDecimalFormat();

            format.setMaximumFractionDigits(3);
            format.setMinimumFractionDigits(0);

            cell.format = format;
            cell.InWords = attr.getNodeValue();
        }
    }

    /**
     * Loads the cell image from the Image attribute, either an inline base64 data URI or a URL
     * read through URL.getContent, then sets the scale mode. Any failure while reading is logged,
     * and the scale is still set afterward.
     */
    private static void parseImageCell(Cell cell, NamedNodeMap atts) {
        Node attr = atts.getNamedItem("Image");
        try {
            String data = attr.getNodeValue();
            InputStream inputStream = null;
            // Each substring offset equals the length of its prefix, e.g. 22 for the PNG form;
            // other data:image types leave the stream null, so no image is loaded.
            if (data.startsWith("data:image/")) {
                ByteArrayInputStream bs = null;
                if (data.startsWith("data:image/png;base64,")) {
                    bs = new ByteArrayInputStream(data.substring(22).getBytes("UTF-8"));
                } else if (data.startsWith("data:image/jpeg;base64,")) {
                    bs = new ByteArrayInputStream(data.substring(23).getBytes("UTF-8"));
                } else if (data.startsWith("data:image/webp;base64,")) {
                    bs = new ByteArrayInputStream(data.substring(23).getBytes("UTF-8"));
                } else if (data.startsWith("data:image/svg+xml;base64,")) {
                    bs = new ByteArrayInputStream(data.substring(26).getBytes("UTF-8"));
                }
                if (bs != null)
                    inputStream = new Base64InputStream(bs, Base64.DEFAULT);
            } else {
                // The content object is cast to InputStream; content of another type throws
                // ClassCastException, which the catch below logs.
                URL url = new URL(data);
                inputStream = (InputStream) url.getContent();
            }
            if (inputStream != null) {
                // The stream is closed even when decoding throws.
                try {
                    cell.image = Drawable.createFromStream(inputStream, "");
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            Log.logError(e);
        }
        // None or an unrecognised Scale keeps CENTER; Fill stretches with FIT_XY, and Fit keeps
        // the aspect ratio with FIT_CENTER.
        cell.scale = ImageView.ScaleType.CENTER;
        attr = atts.getNamedItem("Scale");
        if (attr != null) {
            if (attr.getNodeValue().equals("None"))
                cell.scale = ImageView.ScaleType.CENTER;
            else if (attr.getNodeValue().equals("Fill"))
                cell.scale = ImageView.ScaleType.FIT_XY;
            else if (attr.getNodeValue().equals("Fit"))
                cell.scale = ImageView.ScaleType.FIT_CENTER;
        }
    }

    /**
     * Builds one Cell from an element's attributes, leaving its position and size to
     * parseRowCells.
     */
    private static Cell parseCell(Node elCell, Paint defaultPaint, Locale locale) {
        NamedNodeMap atts = elCell.getAttributes();
        NumberFormat formatNoGroups = NumberFormat.getInstance(java.util.Locale.ENGLISH);
        Cell cell = new Cell();
        Node attr = atts.getNamedItem("Text");
        if (attr != null)
            cell.Text = attr.getNodeValue();
        attr = atts.getNamedItem("LabelType");
        if (attr != null && attr.getNodeValue().equals("Expression")) {
            parseExpressionCell(cell, atts, locale);
        }
        // An unknown barcode name falls back to Code128B rather than failing the cell.
        attr = atts.getNamedItem("Barcode");
        if (attr != null) {
            try {
                cell.barcode = Cell.BarcodeType.valueOf(attr.getNodeValue());
            } catch (Exception e) {
                cell.barcode = Cell.BarcodeType.Code128B;
            }
            attr = atts.getNamedItem("BarWidth");
            if (attr != null) {
                try {
                    // BarWidth is only rounded, not scaled by PX_IN_CM; a bad value leaves
                    // cell.BarWidth unchanged.
                    float fPx = formatNoGroups.parse(attr.getNodeValue()).floatValue();
                    cell.BarWidth = Math.round(fPx);
                } catch (ParseException parseExcept) {
                }
            }
        }
        if (atts.getNamedItem("Image") != null)
            parseImageCell(cell, atts);
        attr = atts.getNamedItem("FontSize");
        if (attr != null) {
            try {
                float fPx = formatNoGroups.parse(attr
                    .getNodeValue()).floatValue();
                // Scaled like the section size, e.g. 3 gives 11. On a bad or missing value the
                // cell copies the section Paint's already scaled size, truncated to an int.
                cell.FontSize = Math.round(fPx * PX_IN_CM);
            } catch (ParseException parseExcept) {
                cell.FontSize = (int) defaultPaint.getTextSize();
            }
        } else
            cell.FontSize = (int) defaultPaint.getTextSize();
        // Same style and family rules as the section font; when neither yields a face,
        // cell.typeface is not assigned here.
        int fontStyle = Typeface.NORMAL;
        attr = atts.getNamedItem("FontStyle");
        if (attr != null) {
            String s = attr.getNodeValue();
            if (s.equals("Bold"))
                fontStyle = Typeface.BOLD;
            else if (s.equals("Underline"))
                ;
            else if (s.equals("Italic"))
                ;
        }
        attr = atts.getNamedItem("FontFamily");
        if (attr != null) {
            String s = attr.getNodeValue();
            if (s.equals("GenericSansSerif"))
                cell.typeface = Typeface.create(Typeface.SANS_SERIF, fontStyle);
            else if (s.equals("GenericSerif"))
                cell.typeface = Typeface.create(Typeface.SERIF, fontStyle);
            else if (s.equals("GenericMonospace"))
                cell.typeface = Typeface.create(Typeface.MONOSPACE, fontStyle);
        } else if (fontStyle != Typeface.NORMAL)
            cell.typeface = Typeface.create(Typeface.SANS_SERIF, fontStyle);
        // ColSpan must parse as an integer or Integer.parseInt throws; parseRowCells raises values
        // below 1 to 1.
        attr = atts.getNamedItem("ColSpan");
        if (attr != null)
            cell.ColSpan = Integer.parseInt(attr.getNodeValue());
        // Each border is switched on by the attribute's presence alone, whatever its value.
        if (atts.getNamedItem("BorderLeft") != null) {
            cell.BorderLeft = true;
        }
        if (atts.getNamedItem("BorderRight") != null) {
            cell.BorderRight = true;
        }
        if (atts.getNamedItem("BorderTop") != null) {
            cell.BorderTop = true;
        }
        if (atts.getNamedItem("BorderBottom") != null) {
            cell.BorderBottom = true;
        }
        attr = atts.getNamedItem("Align");
        if (attr != null) {
            setCellAlign(cell, attr.getNodeValue());
        }
        return cell;
    }

    /**
     * Reads vertical and horizontal alignment from substrings of one value such as "MiddleRight".
     * The vertical setting is also stored as a Paint.Align: LEFT stands for top, CENTER for middle
     * and RIGHT for bottom. A part with no match leaves that field as it was.
     */
    private static void setCellAlign(Cell cell, String align) {
        if (align.contains("Top"))
            cell.VAlign = Paint.Align.LEFT;
        else if (align.contains("Middle"))
            cell.VAlign = Paint.Align.CENTER;
        else if (align.contains("Bottom"))
            cell.VAlign = Paint.Align.RIGHT;

        if (align.contains("Left"))
            cell.HAlign = Paint.Align.LEFT;
        else if (align.contains("Center"))
            cell.HAlign = Paint.Align.CENTER;
        else if (align.contains("Right"))
            cell.HAlign = Paint.Align.RIGHT;
    }

    /**
     * Parses one Row element into a Row with one cell slot per column. Every element child becomes
     * a cell, whatever its name, placed left to right; a cell with ColSpan n takes the next n
     * column widths, and later slots stay null. A row's spans must add up to at most the column
     * count, or the width lookup runs past colSplitArr. Widths 40, 60, 80 with spans 2 and 1 give
     * X 0 and width 100, then X 100 and width 80, with slot 2 empty.
     */
    private static Row parseRowCells(Node elRow, Integer[] colSplitArr, Paint defaultPaint, Locale locale) throws ru.drarilix.common.MessageException {
        Row row = new Row();
        NumberFormat formatNoGroups = NumberFormat.getInstance(java.util.Locale.ENGLISH);
        Node attr = elRow.getAttributes().getNamedItem("Height");
        int nRowHeight = 0;
        if (attr != null) {
            try {
                float fPx = formatNoGroups.parse(attr.getNodeValue()).floatValue();
                // A Height with no leading number gives 0 instead of failing; a missing Height
                // throws below.
                nRowHeight = Math.round(fPx * PX_IN_CM);
            } catch (ParseException parseExcept) {
                nRowHeight = 0;
            }
        } else
            throw new ru.drarilix.common.MessageException("Row height is not set");
        attr = elRow.getAttributes().getNamedItem("Condition");
        if (attr != null) {
            row.condition = attr.getNodeValue();
        }
        row.cells = new Cell[colSplitArr.length];
        NodeList nodes = elRow.getChildNodes();
        int nNodesNumber = nodes.getLength();
        int nXPos = 0;
        int idxPartition = 0;
        int idxCell = 0;
        for (int idx = 0; idx < nNodesNumber; idx++) {
            Node child = nodes.item(idx);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Cell cell = parseCell(child, defaultPaint, locale);
            cell.X = nXPos;
            // Every cell of a row gets the row's declared height; Render may later draw them
            // taller.
            cell.Height = nRowHeight;
            cell.Width = colSplitArr[idxPartition];
            if (cell.ColSpan < 1) {
                cell.ColSpan = 1;
            }
            row.cells[idxCell] = cell;
            idxPartition++;
            for (int k = 1; k < cell.ColSpan; k++) {
                cell.Width += colSplitArr[idxPartition];
                idxPartition++;
            }
            // Once its widths are folded into Width, ColSpan is reset, so later code sees each
            // cell as one slot.
            cell.ColSpan = 1;
            nXPos += cell.Width;
            idxCell++;
        }
        return row;
    }

    /**
     * Lays out and draws the section starting at fromX, fromY and returns the height used. The
     * first pass evaluates conditions and expressions, measures cells on paintCanvas and fixes
     * each cell's X, Y and drawHeight; the second draws the rows that were not skipped. Each row
     * is as tall as its declared height or its tallest measured cell, whichever is larger. Results
     * are written into the shared Cell objects, so each call overwrites the previous one's values.
     */
    public int Render(Context context, PrinterCanvas paintCanvas, ExpressionEvaluator evaluator, int fromX, int fromY, Locale locale, Currency currency) throws MessageException {

        this.context = context;
        int rowCount = rows.size();
        if (rowCount == 0)
            return 0;

        // Evaluated text is parsed with RuEnDecimalFormat, whatever the target locale.
        RuEnDecimalFormat parseDF = new RuEnDecimalFormat();
        String lang = locale.getLanguage();
        InternationalNumberWords intWords = null;
        // The language code selects the number-word tables; Belarusian and any unlisted language
        // use the Russian ones.
        if (locale.getLanguage().equals("uk")) {
            intWords = new UkrainianNumberWords();
        } else if(lang.equals("lv")) {
            intWords = new LatvianNumberWords();
        } else if(lang.equals("en")) {
            intWords = new EnglishNumberWords();
        } else if(lang.equals("az")) {
            intWords = new AzerNumberWords();
        } else if(lang.equals("be")) {
            intWords = new RussianNumberWords();
        } else if(lang.equals("kk")) {
            intWords = new KazahNumberWords();
        } else if(lang.equals("ky")) {
            intWords = new KirgizNumberWords();
        } else if(lang.equals("tg")) {
            intWords = new TajikNumberWords();
        } else {
            intWords = new RussianNumberWords();
        }


        // Every row's cells array has the column count, so the first row gives the grid width;
        // with no columns, nothing is measured or drawn.
        int colCount = rows.get(0).cells.length;
        boolean[] skipped = new boolean[rowCount];
        int currentY = fromY;
        if (colCount > 0) {

            // calculate the height of each row of the section
            for(int idxRow = 0; idxRow < rowCount; idxRow++) {
                PrintSection.Row row = rows.get(idxRow);
                // A row is skipped when its condition evaluates to empty or "0"; it is not drawn
                // and takes no room.
                if (!row.condition.isEmpty()) {
                    String value = evaluator.evaluate(row.condition);
                    skipped[idxRow] = value.isEmpty() || value.equals("0");
                    if (skipped[idxRow])
                        continue;
                }

                // The declared height is the minimum line height; measured cell heights can only
                // raise it.
                int nLineHeight = row.cells[0] != null ? row.cells[0].Height : 0;
                for(int idxCol = 0; idxCol < colCount; idxCol++) {
                    Cell cell = row.cells[idxCol];
                    if(cell == null)
                        continue;
                    if(cell.isExpression) {
                        String value = evaluator.evaluate(cell.Text);
                        cell.Value = value;
                        if(cell.format != null) {
                            double dValue = 0;
                            try {
                                // Text that does not parse as a number counts as 0, so it is
                                // formatted as zero, or blanked when showZero is false.
                                dValue = parseDF.parse(value).doubleValue();
                            } catch (Exception parseExcept) {
                            }
                            if (!cell.showZero && dValue == 0) {
                                cell.Value = "";
                            } else {
                                cell.Value = cell.format.format(dValue);
                            }
                        }
                        // InWords replaces the value with words by reparsing the raw evaluated
                        // text; an unmatched mode keeps the formatted number.
                        if(cell.InWords.length() > 0) {
                            double dAmount = 0;
                            try {
                                dAmount = parseDF.parse(value).doubleValue();
                            } catch (Exception parseExcept) {
                            }

                            if (cell.InWords.equals("Sum")) {
                                cell.Value = formatSumInWords(intWords, currency, dAmount, true);
                            }else if(cell.InWords.equals("NumberMale")) {
                                // The cast truncates toward zero, so 12.7 is spelled as 12; a
                                // negative value gives an empty string.
                                long nVal = (int)dAmount;
                                cell.Value = formatNumberInWords(intWords, nVal, true, true);
                            }else if(cell.InWords.equals("NumberFemale")) {
                                long nVal = (int)dAmount;
                                cell.Value = formatNumberInWords(intWords, nVal, false, true);
                            }
                        }
                    }else{
                        cell.Value = cell.Text;
                    }
                    // Width of this cell plus any following non-empty slots it spans, stopping at
                    // the row's end.
                    int nCellWidth = cell.Width;
                    if(cell.ColSpan > 1) {
                        for(int idx2 = 1; idx2 < cell.ColSpan; idx2++) {
                            if(idx2 + idxCol >= colCount)
                                break;
                            if(row.cells[idx2 + idxCol] == null)
                                continue;
                            nCellWidth += row.cells[idx2 + idxCol].Width;
                        }
                    }
                    // The canvas measures the cell's evaluated value at its full width.
                    int nHeight = paintCanvas.getCellHeight(cell, nCellWidth);
                    if(nLineHeight < nHeight)
                        nLineHeight = nHeight;
                }
                // X restarts at fromX for each row, so these positions replace the ones from
                // parsing; drawHeight carries the final line height to drawCell.
                int currentX = fromX;
                for(int idxCol = 0; idxCol < colCount; idxCol++) {
                    Cell cell = row.cells[idxCol];
                    if(cell == null)
                        continue;
                    cell.Y = currentY;
                    cell.X = currentX;
                    cell.drawHeight = nLineHeight;
                    currentX += cell.Width;
                }
                currentY += nLineHeight;
            }
        }
        // Drawing starts only after every row is measured, so each cell's Y and drawHeight are
        // final when drawCell runs.
        for(int idxRow = 0; idxRow < rowCount; idxRow++) {
            PrintSection.Row row = rows.get(idxRow);
            if (skipped[idxRow])
                continue;
            for(int idxCol = 0; idxCol < colCount; idxCol++){
                Cell cell = row.cells[idxCol];
                if(cell == null)
                    continue;
                int nCellWidth = cell.Width;
                if(cell.ColSpan > 1) {
                    for(int idx2 = 1; idx2 < cell.ColSpan; idx2++) {
                        if(idx2 + idxCol >= colCount)
                            break;
                        if(row.cells[idx2 + idxCol] == null)
                            continue;
                        nCellWidth += row.cells[idx2 + idxCol].Width;
                    }
                }
                // Only the width is passed; the canvas reads Value, position and drawHeight from
                // the cell.
                paintCanvas.drawCell(cell, nCellWidth);
            }
        }

        // Sum of the line heights of the rows that were not skipped; 0 when there are no columns.
        return currentY - fromY;
    }
}
