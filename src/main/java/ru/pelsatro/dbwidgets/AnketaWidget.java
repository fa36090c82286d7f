package ru.pelsatro.dbwidgets;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;
import ru.drarilix.multiversion.dbobjects.Client;

/**
 * Редактор анкет
 */
public class AnketaWidget extends LinearLayout  implements TextWatcher, CompoundButton.OnCheckedChangeListener   {

    /**
     * Parsed grid indexed [row][column], rebuilt by every loadForm from a stream; columns covered
     * by another cell's ColSpan still get an entry but no view.
     */
    Cell Cells[][];
    /**
     * Chosen from the ControlType attribute; a missing or unrecognised value leaves a cell as
     * Label.
     */
    enum ControlTypeEnum {
        Label,
        CheckBox,
        TextBox,
        ComboBox
    }
    /**
     * Attributes of one grid cell as read from the XML, kept apart from the views built from them.
     */
    class Cell
    {
        public float FontSize;
        /**
         * X and Y are the cell's offset in form units: X is the sum of the widths of the earlier
         * columns in its row, and Y is the sum of the heights of the earlier rows.
         */
        public  int X;
        public  int Y;
        public ControlTypeEnum controlType;
        public  int Width=0;
        public  int Height=0;
        public  String Id="";
        public String Text="";
        /**
         * Text shown by the control, after expression evaluation, carrying the bold, italic and
         * underline spans from FontStyle.
         */
        public SpannableString Value=null;
        public  boolean BorderLeft=false;
        public  boolean BorderTop=false;
        public  boolean BorderRight=false;
        public  boolean BorderBottom=false;
        public  Paint.Align HAlign= Paint.Align.LEFT;
        /**
         * Vertical alignment reuses Paint.Align: LEFT stands for top, CENTER for middle and RIGHT
         * for bottom, as set from Align and mapped to Gravity in loadForm.
         */
        public  Paint.Align VAlign= Paint.Align.CENTER;
        /**
         * Number of columns this cell covers; loadForm adds the widths of the covered columns and
         * skips their cells.
         */
        public  int ColSpan=1;
        public Typeface typeface =null;
        public Integer ForeColor = null;
        public Integer BackColor = null;
        boolean isExpression = false;
        boolean isMultiLine =false;
    }

    public AnketaWidget(final Context context) {
        super(context);
        init();
    }

    public AnketaWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every text change, including setText from code while the watcher is attached, is reported;
     * load and clearFields remove the watcher first so filled-in values do not count as edits.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onSomethingChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onSomethingChanged();
    }

    /**
     * Recurses because controls sit two levels down, inside row and cell wrapper layouts, and a
     * ViewGroup's enabled state does not pass to its children by itself.
     */
    void enableChilds(ViewGroup vg, boolean enabled) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup)
                enableChilds((ViewGroup)child,enabled);
        }
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enableChilds(this,enabled);
    }

    void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Single listener, replaced by each setOnSomethingChanged call; while null, changes are
     * silently dropped.
     */
    SomethingChanged somethingChanged=null;
    void onSomethingChanged()
    {
        if (somethingChanged!=null)
            somethingChanged.onSomethingChanged();
    }
    public void setOnSomethingChanged(SomethingChanged listener)
    {
        somethingChanged=listener;
    }

    /**
     * Applies saved answers to the controls whose tag equals the line's id. Lines without exactly
     * one tab, and ids with no matching view, are ignored. Controls not named keep their current
     * values.
     */
    public  void load(String formData)
    {
        String[] rows = formData.split("\r\n");
        for (String row : rows) {
            // The limit -1 keeps a trailing empty field, so "Note\t" splits into ["Note", ""] and
            // clears that text box instead of being skipped as a one-field line.
            String[] vals = row.split("\t", -1);
            if (vals.length==2)
            {
                View v = findViewWithTag(vals[0]);
                if (v instanceof EditText)
                {
                    EditText et = (EditText) v;
                    et.removeTextChangedListener(this);
                    et.setText(vals[1].replace("\u001F", "\n"));
                    et.addTextChangedListener(this);
                }
                else
                if (v instanceof CheckBox){
                    CheckBox cb=(CheckBox)v;
                    cb.setOnCheckedChangeListener(null);
                    // Only "1" checks the box; "0" or any other value unchecks it.
                    cb.setChecked(vals[1].equals("1"));
                    cb.setOnCheckedChangeListener(this);
                }
                else
                if (v instanceof Spinner) {
                    Spinner spinner = (Spinner)v;
                    // Selects the first list item whose text equals the saved value; with no match
                    // the selection stays as it was. The item listener is detached during
                    // setSelection and restored after.
                    for (int i = 0; i < spinner.getCount(); i++){
                        if (spinner.getItemAtPosition(i).toString().equals(vals[1])){
                            AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
                            spinner.setOnItemSelectedListener(null);
                            spinner.setSelection(i);
                            spinner.setOnItemSelectedListener(l);
                            break;
                        }

                    }
                }
            }
        }

    }
    public String serialize()
    {
        StringBuilder formData = new StringBuilder();
        for (int i=0;i<getChildCount();i++)
        {
            View v = getChildAt(i);
            if (v instanceof LinearLayout)
            {
                LinearLayout row = (LinearLayout) v;
                for (int j=0;j<row.getChildCount();j++)
                {
                    View vt = row.getChildAt(j);
                    if (vt instanceof LinearLayout)
                    {
                        LinearLayout cell = (LinearLayout)vt;
                        if (cell.getChildCount()>=1) {
                            vt=cell.getChildAt(0);
                            if (vt instanceof EditText)
                            {
                                EditText et = (EditText) vt;
                                String value = et.getText().toString();
                                formData.append(vt.getTag().toString() + "\t" + value.replace("\n", "\u001F")+ "\r\n");
                            }
                            else
                            if (vt instanceof CheckBox){
                                formData.append(vt.getTag().toString() + "\t" + (((CheckBox) vt).isChecked() ? "1" : "0") + "\r\n");
                            }
                            else
                            if (vt instanceof Spinner) {
                                String value = ((Spinner) vt).getSelectedItem().toString();
                                formData.append(vt.getTag().toString() + "\t" + value + "\r\n");
                            }
                        }
                    }
                }
            }
        }
        return formData.toString();
    }

    /**
     * Clears the widget, then reads the client's data into the evaluator and works out the pixel
     * scale. It parses the stream, fills Cells from the grid element and builds one row of views
     * per grid row. A parse failure is logged and shown to the user and leaves the widget empty
     * without throwing. A bad root element raises DOMException, and bad grid content raises
     * MessageException.
     */
    public void loadForm(InputStream inputStream, Client client) throws MessageException {
        removeAllViews();
        itemForm = "";
        requiredIds.clear();

        // Running horizontal offset of the current cell in form units, copied into Cell.X and
        // reset at each new row.
        int x=0;
        ExpressionEvaluator eval = new ExpressionEvaluator(getContext());
        try {
        if (client !=null)
        {
            eval.setVariable("Client","Name",client.Descr);
            eval.setVariable("Client","Address",client.getAddress());
            eval.setVariable("Client","Debt",client.getDebt());
            eval.setVariable("Client","Comment",client.getComment());
            eval.setVariable("Client","OfficialName",client.getOfficialName());
            eval.setVariable("Client","PaymentReq",client.getPaymentReq());
            eval.setVariable("Client","OfficialAddress",client.getOfficialAddress());
            eval.setVariable("Client","INN",client.getInn());
            eval.setVariable("Client","KPP",client.getKpp());
            eval.setVariable("Client","Phone",client.getPhone());
            eval.setVariable("Client","OKPO",client.getOkpo());
            // Besides the fixed fields, every extra property stored for this client in Properties
            // becomes a Client variable named by its PropertyID. A PropertyID equal to a fixed
            // name such as Phone overwrites that value, since it is set later.
            int clientTableId=Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id;
            String query = "SELECT PropertyID,Value FROM Properties WHERE TableID="+Integer.toString(clientTableId) +"  AND ObjectID=?";
            Cursor cur = Globals.CurrentDatabase.Database.rawQuery(query, new String[]{String.valueOf(client.Id)});
            while (cur.moveToNext()) {
                eval.setVariable("Client",cur.getString(0),cur.getString(1));
            }
            cur.close();
        }
        WindowManager wm=((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // pcth converts form width units to pixels as the display's dpi divided by 96. With xdpi
        // 288, pcth is 3, so a 100-unit column becomes 300 px. It uses xdpi at rotations 0 and 180
        // and ydpi at 90 and 270; any other value keeps 1.
        int orientation = display.getOrientation();
        float pcth=1;
        switch (orientation) {
            case Surface.ROTATION_0:
                pcth= metrics.xdpi / 96;
                break;
            case Surface.ROTATION_90:
                pcth= metrics.ydpi/ 96;
                break;
            case Surface.ROTATION_180:
                pcth= metrics.xdpi / 96;
                break;
            case Surface.ROTATION_270:
                pcth=metrics.ydpi / 96;
                break;
        }
        int px=0;
        int py=0;
        Document dom;
        try {
            //Using factory get an instance of document builder
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            //parse using builder to get DOM representation of the XML file
            dom = db.parse(inputStream);
        } catch (Exception e) {
            Log.logError(e);
            Log.alertError(getContext(), e);
            // The outer finally still closes the evaluator on this early return.
            return;
        }
        finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        Element docEle = dom.getDocumentElement();
        // Thrown outside the try around the grid parsing, so it leaves loadForm as DOMException
        // rather than MessageException.
        if (!docEle.getNodeName().equals("Anketa"))
            throw new DOMException((short)0,"Неверный тип формы");
        // Read before the grid so getItemForm reflects the new form even if grid parsing then
        // fails.
        itemForm = extractItemForm(docEle);
        NodeList children = docEle.getChildNodes();
        // Takes child node index 1, which in indented XML is the first element after the leading
        // whitespace text. That element must carry RowCount and ColCount.
        Node node = children.item(1);
        int numRows=Integer.parseInt(node.getAttributes().getNamedItem("RowCount").getNodeValue());
        int numCols=Integer.parseInt(node.getAttributes().getNamedItem("ColCount").getNodeValue());
        Cells=new Cell[numRows][numCols];
        try {
            int itemc=0;
            // Width is remembered per column across rows. A cell without Width inherits the last
            // width given in its column, or 0 if none was given. Example: Width=50 at row 0,
            // column 2 also sizes column 2 of later rows that omit it.
            int[] colwidth=new int[numCols];
            for (int i = 0; i < numRows; i++) {
                Node rowNode;
                // Skips whitespace text and other non-element nodes by advancing itemc. If the
                // rows run out, item returns null, and the resulting exception is reported as
                // MessageException below.
                do {
                    rowNode = node.getChildNodes().item(itemc);
                    itemc++;
                }  while (rowNode.getNodeType()!=Node.ELEMENT_NODE);
                int h = Integer.parseInt(rowNode.getAttributes().getNamedItem("Height").getNodeValue());
                int itemcell=0;
                Node cellNode;
                for (int j = 0; j < numCols; j++) {
                    do {
                        cellNode = rowNode.getChildNodes().item(itemcell);
                        itemcell++;
                    } while (cellNode.getNodeType()!=Node.ELEMENT_NODE);

                    NamedNodeMap attrs = cellNode.getAttributes();
                    Cell cell = new Cell();
                    Node attr = attrs.getNamedItem("Text");
                    if (attr!=null)
                        cell.Text=attr.getNodeValue();

                    attr = attrs.getNamedItem("LabelType");
                    if ((attr!=null) && (attr.getNodeValue().equals("Expression")))
                        cell.isExpression =true;

                    if (cell.isExpression)
                        cell.Value=new SpannableString(eval.evaluate(cell.Text));
                    else
                        cell.Value=new SpannableString(cell.Text);

                    attr = attrs.getNamedItem("Id");
                    if (attr!=null)
                        cell.Id=attr.getNodeValue();
                    cell.X=x;
                    cell.Y=py;
                    cell.Height=h;

                    attr = attrs.getNamedItem("Width");
                    if (attr!=null)
                        colwidth[j]=Integer.parseInt(attr.getNodeValue());
                    cell.Width=colwidth[j];
                    attr = attrs.getNamedItem("FontSize");
                    if (attr!=null)
                        cell.FontSize=Math.round(Float.parseFloat(attr.getNodeValue())*1.0F);
                    else
                        cell.FontSize=Math.round(1.0F*8.25);
                    attr = attrs.getNamedItem("FontFamily");
                    // A missing FontFamily gives sans serif. An unrecognised name leaves typeface
                    // null, which keeps the control's default.
                    if (attr!=null) {
                        String fontFamily = attr.getNodeValue();
                        if (fontFamily.equals("GenericSansSerif"))
                            cell.typeface = Typeface.SANS_SERIF;
                        else if (fontFamily.equals("GenericSerif"))
                            cell.typeface = Typeface.SERIF;
                        else if (fontFamily.equals("GenericMonospace"))
                            cell.typeface = Typeface.MONOSPACE;
                    } else
                        cell.typeface = Typeface.SANS_SERIF;
                    attr = attrs.getNamedItem("FontStyle");
                    // Matched by substring, so "Bold, Underline" puts a BOLD StyleSpan and an
                    // UnderlineSpan over the whole value. A style string with neither Bold nor
                    // Italic gives StyleSpan(0), which is normal style.
                    if (attr!=null) {
                        String fontFamily = attr.getNodeValue();
                        int style=0;
                        if (fontFamily.contains("Bold"))
                            style|=android.graphics.Typeface.BOLD;
                        if (fontFamily.contains("Italic"))
                            style|=android.graphics.Typeface.ITALIC;
                        StyleSpan sp=new StyleSpan(style);
                        cell.Value.setSpan(sp,0,cell.Value.length(),0);
                        if (fontFamily.contains("Underline"))
                            cell.Value.setSpan(new UnderlineSpan(),0,cell.Value.length(),0);
                    }
                    attr = attrs.getNamedItem("ForeColor");
                    if (attr!=null){
                        // Colours are signed decimal ARGB ints, so "-16777216" is 0xFF000000,
                        // opaque black.
                        cell.ForeColor = Integer.parseInt(attr.getNodeValue());
                    }
                    attr = attrs.getNamedItem("BackColor");
                    if (attr!=null){
                        cell.BackColor = Integer.parseInt(attr.getNodeValue());
                    }
                    attr = attrs.getNamedItem("ColSpan");
                    if (attr!=null) {
                        cell.ColSpan = Integer.parseInt(attr.getNodeValue());
                    }
                    attr = attrs.getNamedItem("Required");
                    // The id is added even when the cell has no Id or is not a text box;
                    // checkRequiredFields only ever tests text boxes.
                    if (attr != null && Boolean.parseBoolean(attr.getNodeValue()))
                        requiredIds.add(cell.Id);
                    attr = attrs.getNamedItem("MultiLine");
                    if (attr!=null) {
                        cell.isMultiLine = Boolean.parseBoolean(attr.getNodeValue());
                    }
                    cell.controlType=ControlTypeEnum.Label;
                    attr = attrs.getNamedItem("ControlType");
                    if (attr!=null) {
                        if ("TextBox".equals(attr.getNodeValue())) {
                            cell.controlType=ControlTypeEnum.TextBox;
                        } else
                        if ("CheckBox".equals(attr.getNodeValue())) {
                            cell.controlType=ControlTypeEnum.CheckBox;
                        }else
                        if ("ComboBox".equals(attr.getNodeValue())) {
                            cell.controlType=ControlTypeEnum.ComboBox;
                        }
                    }
                    // Each border flag is set by the attribute's mere presence; its value is not
                    // read.
                    attr = attrs.getNamedItem("BorderLeft");
                    if (attr !=null)
                        cell.BorderLeft =true;
                    attr = attrs.getNamedItem("BorderRight");
                    if (attr !=null)
                        cell.BorderRight =true;
                    attr = attrs.getNamedItem("BorderTop");
                    if (attr !=null)
                        cell.BorderTop =true;
                    attr = attrs.getNamedItem("BorderBottom");
                    if (attr !=null)
                        cell.BorderBottom =true;

                    // One string holds both axes, as in "MiddleRight", which gives VAlign CENTER
                    // and HAlign RIGHT. Top wins over Middle and Middle over Bottom, and the same
                    // holds for Left, Center and Right.
                    attr = attrs.getNamedItem("Align");
                    if (attr!=null) {
                        String align = attr.getNodeValue();
                        if (align.contains("Top"))
                            cell.VAlign = Paint.Align.LEFT;
                        else
                            if (align.contains("Middle"))
                                cell.VAlign = Paint.Align.CENTER;
                        else
                                if (align.contains("Bottom"))
                                    cell.VAlign = Paint.Align.RIGHT;

                        if (align.contains("Left"))
                            cell.HAlign = Paint.Align.LEFT;
                        else
                            if (align.contains("Center"))
                                cell.HAlign = Paint.Align.CENTER;
                        else
                                if (align.contains("Right"))
                                    cell.HAlign = Paint.Align.RIGHT;
                    }
                    Cells[i][j]=cell;
                    // px sums the column widths so far, and x copies it as the X of the next cell.
                    px+=colwidth[j];
                    x=px;
                }
                // Next row starts below this one at column offset 0.
                py+=h;
                px=0;
                x=px;
            }
        } catch (Exception e) {
            Log.trace(e);
            Log.logError(e);
            throw new MessageException("Ошибка при загрузке формы:\n"+e.getMessage());
        }

        for (int i=0;i<numRows;i++)
        {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            for (int j=0;j<numCols;j++)
            {
                Cell cell = Cells[i][j];

                // Adds the widths of covered columns, clipped at the last column. With column
                // widths 40, 60 and 30, ColSpan 2 at column 0 gives 100. The j advance below then
                // skips column 1.
                int width = cell.Width;
                if (cell.ColSpan>1)
                {
                    for (int jj=j+1;jj<j+cell.ColSpan;jj++) {
                        if (jj<numCols)
                            width+=Cells[i][jj].Width;
                    }
                }

                View control=null;
                switch (cell.controlType)
                {
                    case Label:
                        control = new TextView(getContext());
                        TextView tv=(TextView)control;
                        tv.setText(cell.Value);
                        int ha=Gravity.NO_GRAVITY;
                        switch (cell.HAlign)
                        {
                            case LEFT: ha=Gravity.LEFT; break;
                            case CENTER: ha=Gravity.CENTER_HORIZONTAL; break;
                            case RIGHT: ha=Gravity.RIGHT; break;

                        }
                        tv.setGravity(ha);
                        if (cell.ForeColor !=null)
                            tv.setTextColor(cell.ForeColor);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, cell.FontSize);
                        tv.setTypeface(cell.typeface);
                        break;
                    case TextBox:
                        control = new EditText(getContext());
                        EditText et=(EditText)control;
                        et.setText(cell.Value.toString().replace("\u001F", "\n"));
                        if (cell.ForeColor !=null)
                            et.setTextColor(cell.ForeColor);
                        et.setTextSize(TypedValue.COMPLEX_UNIT_PT, cell.FontSize);
                        et.setTypeface(cell.typeface);
                        et.addTextChangedListener(this);
                        // Only MultiLine="true" allows several lines; otherwise the box holds a
                        // single line cut with an ellipsis.
                        if (cell.isMultiLine) {
                            et.setSingleLine(false);
                        }else {
                            et.setSingleLine(!cell.isMultiLine);
                            et.setMaxLines(1);
                            et.setEllipsize(TextUtils.TruncateAt.END);
                        }
                        et.setHint(cell.Id);
                        break;
                    case CheckBox:
                        control = new CheckBox(getContext());
                        CheckBox cb=(CheckBox)control;
                        cb.setText(cell.Value);
                        if (cell.ForeColor !=null)
                            cb.setTextColor(cell.ForeColor);
                        cb.setTextSize(TypedValue.COMPLEX_UNIT_PT, cell.FontSize);
                        cb.setTypeface(cell.typeface);
                        cb.setOnCheckedChangeListener(this);
                        break;
                    // List items are the cell value, after expression evaluation, split on CRLF.
                    // No font or colour from the cell is applied to the list.
                    case ComboBox:
                        control = new Spinner(getContext());
                        control.setBackgroundResource(R.drawable.widget);
                        control.setFocusable(true);
                        String[] values = cell.Value.toString().split("\r\n");
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values);
                        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                        Spinner s = (Spinner) control;
                        s.setAdapter(adapter);
                        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            // the initial selection made by the adapter is not a user change
                            boolean firstChanged=true;
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (firstChanged)
                                    firstChanged=false;
                                else
                                    onSomethingChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                // Losing the selection counts as a change, with no first-call
                                // exemption.
                                onSomethingChanged();
                            }
                        });
                        break;
                }
                if (control!=null)
                {
                    // Tag is the cell Id, the key used by load, serialize and checkRequiredFields.
                    // With duplicate ids, findViewWithTag returns the first view found, so only
                    // one of them gets loaded or checked.
                    control.setTag(cell.Id);
                    int v=Gravity.NO_GRAVITY;
                    switch (cell.VAlign)
                    {
                        case LEFT: v=Gravity.TOP; break;
                        case CENTER: v=Gravity.CENTER_VERTICAL; break;
                        case RIGHT: v=Gravity.BOTTOM; break;
                    }

                    // The wrapper fixes the cell's pixel width and fills the row height, so
                    // BackColor covers the whole cell rather than just the control.
                    LinearLayout cl = new LinearLayout(getContext());
                    cl.setLayoutParams(new LayoutParams((int)(width*pcth), LayoutParams.MATCH_PARENT));
                    if (cell.BackColor != null) {
                        cl.setBackgroundColor(cell.BackColor);
                    }

                    // The control takes the full cell width, and the gravity places it vertically
                    // within the wrapper.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.gravity=v;
                    lp.width= (int) (width*pcth);
                    cl.addView(control,lp);

                    row.addView(cl);

                }

                // Skips the columns this cell covers so they get no view of their own.
                if (cell.ColSpan>1)
                    j+=cell.ColSpan-1;
            }

            addView(row);
        }
        } finally {
            // Runs on every exit, including the early return on a parse failure and the exceptions
            // thrown above.
            eval.close();
        }
    }

    /** The form of one good (the ItemForm element of the form), as a form text of its own. */
    private String itemForm = "";
    /** Ids of the cells that must be filled in (cells with Required="true"). */
    private final Set<String> requiredIds = new HashSet<>();
    /** The object (client) the answers belong to. */
    private String objectId = null;

    /**
     * The ItemForm element of the form: its content as an Anketa form of its own, "" when the
     * form has none.
     */
    private static String extractItemForm(Element docEle) {
        // Uses the first ItemForm child element only. It deep-copies that element's child nodes,
        // including whitespace text, under a new Anketa root and writes it out without an XML
        // declaration. The result has the node layout loadForm expects, so
        // <ItemForm><Grid/></ItemForm> becomes "<Anketa><Grid/></Anketa>". Any failure is logged
        // and yields "".
        NodeList children = docEle.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE || !"ItemForm".equals(child.getNodeName()))
                continue;
            try {
                Document item = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element root = item.createElement("Anketa");
                item.appendChild(root);
                NodeList nodes = child.getChildNodes();
                for (int j = 0; j < nodes.getLength(); j++)
                    root.appendChild(item.importNode(nodes.item(j), true));
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(item), new StreamResult(writer));
                return writer.toString();
            } catch (Exception e) {
                Log.logError(e);
                return "";
            }
        }
        return "";
    }

    /** The form of one good ("" when the form has none). */
    public String getItemForm() {
        return itemForm;
    }

    /** Loads a form given as text; an empty text leaves the widget empty. */
    public void loadForm(String form, Client client) throws MessageException {
        // Resets the same state as the stream overload but skips parsing, so an absent form gives
        // an empty widget instead of a parse error.
        if (form == null || form.isEmpty()) {
            removeAllViews();
            itemForm = "";
            requiredIds.clear();
            return;
        }
        // Encoded as UTF-8 bytes for the XML parser, which closes this stream when it is done.
        loadForm(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)), client);
    }

    /**
     * Only stored here and handed back by getObjectId.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    /** The form has no field to fill in. */
    public boolean isEmpty() {
        // A form of labels only, or one never loaded, counts as empty.
        return !hasInput(this);
    }

    private static boolean hasInput(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            // Spinner is itself a ViewGroup, so the control test must come before the recursive
            // ViewGroup test.
            if (child instanceof EditText || child instanceof CheckBox || child instanceof Spinner)
                return true;
            if (child instanceof ViewGroup && hasInput((ViewGroup) child))
                return true;
        }
        return false;
    }

    /** Empties every field (text boxes, check boxes, first item of lists) without reporting it. */
    public void clearFields() {
        clearFields(this);
    }

    /**
     * Listeners are detached around each write so clearing is not reported as an edit. A Spinner
     * goes back to item 0, and an empty one is left alone. Controls are matched before the
     * ViewGroup branch, so a Spinner is not recursed into.
     */
    private void clearFields(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof EditText) {
                EditText et = (EditText) child;
                et.removeTextChangedListener(this);
                et.setText("");
                et.addTextChangedListener(this);
            } else if (child instanceof CheckBox) {
                CheckBox cb = (CheckBox) child;
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(false);
                cb.setOnCheckedChangeListener(this);
            } else if (child instanceof Spinner) {
                Spinner spinner = (Spinner) child;
                if (spinner.getCount() > 0) {
                    AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
                    spinner.setOnItemSelectedListener(null);
                    spinner.setSelection(0);
                    spinner.setOnItemSelectedListener(l);
                }
            } else if (child instanceof ViewGroup) {
                clearFields((ViewGroup) child);
            }
        }
    }

    /** Throws when a required text box is empty (the message names the field). */
    public void checkRequiredFields() throws MessageException {
        // Only text boxes are tested, and text of spaces alone counts as empty. It throws at the
        // first empty one found, and since requiredIds is a HashSet, which field is named when
        // several are empty is not fixed.
        for (String id : requiredIds) {
            View v = findViewWithTag(id);
            if (v instanceof EditText && ((EditText) v).getText().toString().trim().isEmpty())
                throw new MessageException(String.format(getContext().getString(R.string.msgFieldEmpty), id));
        }
    }
}
