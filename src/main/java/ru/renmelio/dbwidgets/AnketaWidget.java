/*
 * Builds an Android form from an XML "Anketa" document and lets its field values be saved and
 * restored as text. loadForm parses the grid into the Cells array, evaluates expression cells
 * against the client's data, then creates one horizontal row layout per grid row and one
 * fixed-width wrapper layout per cell holding a label, edit box, check box or spinner. Each input
 * control is tagged with its cell Id. load and serialize find controls through those tags and the
 * row/wrapper nesting, so they only work after loadForm. Every user edit is reported through the
 * SomethingChanged listener.
 */
package ru.renmelio.dbwidgets;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.drarilix.common.Assert;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.renmelio.dbobjects.Client;

/**
 * Vertical layout whose children are the row layouts created by loadForm; it also listens to its
 * own edit boxes and check boxes so it can forward their changes.
 */
public class AnketaWidget extends LinearLayout implements TextWatcher, OnCheckedChangeListener {

	/**
	 * Parsed cells indexed [row][column], replaced on each loadForm; spanned-over cells are still
	 * parsed and kept here so their widths can be summed.
	 */
	Cell[][] Cells;
	
	public AnketaWidget(Context context) {
		super(context);
		init();
	}
	
	public AnketaWidget(Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Control built for a cell; the ControlType attribute chooses it, and a missing or unknown
	 * value gives Label.
	 */
	enum ControlTypeEnum
	{
		Label,
		CheckBox,
		TextBox,
		ComboBox
	}
	
	/**
	 * Attributes of one grid cell as read from the XML, kept until the views are built.
	 */
	class Cell
	{
		public int Width=0;
		public int Height=0;
		public String Id="";
		public String Text="";
		public SpannableString Value=null;
		public boolean BorderLeft=false;
		public boolean BorderTop=false;
		public boolean BorderRight=false;
		public boolean BorderBottom=false;
		public Align HAlign=Align.LEFT;
		/**
		 * VAlign reuses Align values: LEFT stands for top, CENTER for middle and RIGHT for bottom,
		 * both when parsed and when turned into gravity.
		 */
		public Align VAlign=Align.CENTER;
		public int ColSpan=1;
		public Typeface typeface=null;
		public Integer ForeColor=null;
		public Integer BackColor=null;
		/**
		 * X and Y are running sums of the preceding column widths and row heights, in form units.
		 */
		public int X;
		public int Y;
		public ControlTypeEnum controlType;
		public float FontSize;
		boolean isExpression=false;
		boolean isMultiLine=false;
	}
	
	/**
	 * Receiver of change notifications; while it is null, changes are ignored.
	 */
	SomethingChanged somethingChanged=null;
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		onSomethingChanged();
		
	}
	
	/**
	 * Recurses through nested groups so the controls inside cell wrappers inside row layouts are
	 * reached too.
	 */
	void enableChilds(ViewGroup vg,boolean enabled) {
	    for ( int i = 0; i < vg.getChildCount(); i++ ) {
	        View child = vg.getChildAt( i );
	        child.setEnabled(enabled);
	        if ( child instanceof ViewGroup ) {
	        	enableChilds( (ViewGroup) child, enabled);
	        }
	      }
	    }

	/**
	 * View.setEnabled does not cascade to children, so the whole tree is walked to lock or unlock
	 * the form's inputs.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		enableChilds(this, enabled);
	}
	
	void init()
	{
	    setOrientation(LinearLayout.VERTICAL);
	}
	
	void onSomethingChanged()
	{
		if (somethingChanged!=null)
			somethingChanged.onSomethingChanged();
	}
	
	public void setOnSomethingChanged(SomethingChanged somethingChanged)
	{
		this.somethingChanged=somethingChanged;
	}
	
	/**
	 * Takes the text serialize produces: lines split on CRLF, each "tag TAB value". Lines without
	 * exactly two fields are skipped, and String.split drops trailing empty strings, so "Name\t"
	 * yields one field and an empty value is never restored. A tag with no matching view gives
	 * null from findViewWithTag, which fails every instanceof check and is ignored.
	 */
	public void load(String data)
	{
		String[] lines = data.split("\r\n");
		for (String line : lines) {
			String[] fields=line.split("\t");
			if (fields.length!=2)
				continue;
			View controlView=this.findViewWithTag(fields[0]);
			if (controlView instanceof EditText)
			{
				EditText editText = (EditText)controlView;
				// The listener is detached while the text is set so that loading saved values does
				// not report a user change.
				editText.removeTextChangedListener(this);
				editText.setText(fields[1]);
				editText.addTextChangedListener(this);
			}
			else
			if (controlView instanceof CheckBox)
			{
				CheckBox checkBox = (CheckBox)controlView;
				checkBox.setOnCheckedChangeListener(null);
				// Only "1" checks the box; any other value unchecks it.
				checkBox.setChecked(fields[1].equals("1"));
				checkBox.setOnCheckedChangeListener(this);
			}
			else
			if (controlView instanceof Spinner)
			{
				Spinner spinner=(Spinner)controlView;
				// Selects the first item whose text equals the stored value; with no match the
				// current selection stays.
				for (int i=0;i<spinner.getCount();i++)
					if (spinner.getItemAtPosition(i).toString().equals(fields[1]))
					{
						// The spinner's listener is an anonymous object created in loadForm, so it
						// is saved and put back rather than rebuilt.
						OnItemSelectedListener onItemSelectedListener = spinner.getOnItemSelectedListener();
						spinner.setOnItemSelectedListener(null);
						spinner.setSelection(i);
						spinner.setOnItemSelectedListener(onItemSelectedListener);
						break;
					}
			}
		}
	}
	
	/**
	 * Walks exactly two levels, row layouts then cell wrappers, and reads the first child of each
	 * wrapper, the nesting loadForm creates. Plain labels are TextViews but not EditTexts, so they
	 * fall through every check and are not written. Output is in row order and uses the same
	 * tag/tab/CRLF format load reads.
	 */
	public String serialize()
	{
		StringBuilder result=new StringBuilder();
		for (int i=0;i<this.getChildCount();i++)
		{
			View child = this.getChildAt(i);
            if (child instanceof LinearLayout)
            {
            	LinearLayout linearLayout=(LinearLayout)child;
            	for (int j=0;j<linearLayout.getChildCount();j++)
            	{
            		View childView = linearLayout.getChildAt(j);
                    if (!(childView instanceof LinearLayout))
                    	continue;
                    LinearLayout cellLayout=(LinearLayout)childView;
                    if (cellLayout.getChildCount()<1)
                    	continue;
                    View controlView = cellLayout.getChildAt(0);
                    if (controlView instanceof EditText)
                    {
                    	EditText editText = (EditText)controlView;
                    	// The tag is the cell Id, which is an empty string when the XML gives
                    	// none, so such a control is written with an empty key.
                    	result.append(editText.getTag().toString()+"\t"+editText.getText()+"\r\n");
                    	
                    }
                    else
                    if (controlView instanceof CheckBox)
                    {
                    	CheckBox checkBox = (CheckBox)controlView;
                    	result.append(checkBox.getTag().toString()+"\t"+(checkBox.isChecked() ? "1" : "0")+"\r\n");
                    }
                    else
                    if (controlView instanceof Spinner)
                    {
                    	Spinner spinner = (Spinner)controlView;
                    	String value=spinner.getSelectedItem().toString();
                    	result.append(controlView.getTag().toString()+"\t"+value+"\r\n");
                    	
                    }
            	}
            }
		}
		return result.toString();
	}
	
	/**
	 * Clears the current form first, so a parse failure leaves the widget empty. Fills the
	 * evaluator with the client's fields and stored properties, computes the pixel scale, parses
	 * the XML into Cells, then builds the views.
	 */
	public void loadForm(InputStream is,Client client) throws MessageException
	{
		this.removeAllViews();

		ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator(getContext());
    	if (client!=null)
    	{
    		expressionEvaluator.setVariable("Client", "Name", client.Descr);
    		expressionEvaluator.setVariable("Client", "Address", client.getAddress());
    		expressionEvaluator.setVariable("Client", "Debt", client.getDebt());
    		expressionEvaluator.setVariable("Client", "Comment", client.getComment());
    		expressionEvaluator.setVariable("Client", "OfficialName", client.getOfficialName());
    		expressionEvaluator.setVariable("Client", "PaymentReq", client.getPaymentReq());
    		expressionEvaluator.setVariable("Client", "OfficialAddress", client.getOfficialAddress());
    		expressionEvaluator.setVariable("Client", "INN", client.getINN());
    		expressionEvaluator.setVariable("Client", "KPP", client.getKPP());
    		expressionEvaluator.setVariable("Client", "Phone", client.getPhone());
    		expressionEvaluator.setVariable("Client", "OKPO", client.getOKPO());
    		// Reads the client's extra properties stored against the Clients table id; each row
    		// becomes a Client variable named by its PropertyID.
    		String query= "SELECT PropertyID,Value FROM Properties WHERE TableID="+Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id)+
				" "+" AND ObjectID=?";
    		Cursor cursor=Globals.CurrentDatabase.Database.rawQuery(query,new String[] {String.valueOf(client.Id)});
    		while (cursor.moveToNext())
    			expressionEvaluator.setVariable("Client", cursor.getString(0), cursor.getString(1));
    		cursor.close();
    	}

    	// sizeX turns 96-dpi form units into pixels along the screen's horizontal axis: in 90 and
    	// 270 rotation that axis is the device's y axis, so ydpi is used. Example: xdpi 240 in
    	// portrait gives 2.5, so a 100-unit column becomes 250 px. An unknown rotation leaves 1.
    	Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Form widths are given at 96 dpi
		float sizeX = 1;
		switch (display.getOrientation()) {
		case Surface.ROTATION_0:
			sizeX = metrics.xdpi / 96;
			break;
		case Surface.ROTATION_90:
			sizeX = metrics.ydpi / 96;
			break;
		case Surface.ROTATION_180:
			sizeX = metrics.xdpi / 96;
			break;
		case Surface.ROTATION_270:
			sizeX = metrics.ydpi / 96;
			break;
		default:
		}
		// Font size multiplier; it stays 1 here, so XML font sizes are used as given.
		float scale = 1;

		Document xml;
    	// On a parse error the error is logged and shown and the method returns with no views; the
    	// finally block closes the stream in both outcomes.
    	try
    	{
    		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    		xml = dBuilder.parse(is);
    	}
    	catch (Exception ex)
    	{
			Assert.logError(ex);
			Assert.alertError(getContext(), ex);
			expressionEvaluator.close();
			return;
    	}
    	finally
    	{
    		if (is!=null)
				try{is.close();}
				catch(Exception ex){}
    	}
		Node form = xml.getDocumentElement();
		NamedNodeMap nodeMap=null;
		// Only a root element named Anketa is accepted; anything else raises a DOMException.
		if (!form.getNodeName().equals("Anketa"))
		{
			expressionEvaluator.close();
    		throw new DOMException((short) 0, "Неверный тип формы");
		}
		int rowNo;
		int colNo;
		int x = 0;
		int y=0;
		// The grid is taken as the root's child node at index 1, not the first element, so with
		// one whitespace text node before it this is the first element.
		Node grid = form.getChildNodes().item(1);
		nodeMap=grid.getAttributes();
		// A missing RowCount or ColCount fails here, before the try block below, so it is not
		// wrapped in MessageException.
		int RowCount=Integer.parseInt(nodeMap.getNamedItem("RowCount").getNodeValue());
		int ColCount=Integer.parseInt(nodeMap.getNamedItem("ColCount").getNodeValue());
		Cells=new Cell[RowCount][ColCount];

		try
		{
			// Widths persist per column across rows: a cell without Width reuses the last width
			// given for that column above it, or 0.
			int[] ColWidth=new int[ColCount];

    		int nNodeIndex=0;
			for (rowNo=0;rowNo<RowCount;rowNo++)
			{
				Node rowNode;
				// Whitespace and other non-element nodes are skipped; if the XML has fewer row
				// elements than RowCount, item returns null and the resulting exception is caught
				// below.
				do
				{
		    		rowNode=grid.getChildNodes().item(nNodeIndex++);
		    	}
				while (rowNode.getNodeType()!=Node.ELEMENT_NODE);
	    		nodeMap=rowNode.getAttributes();
				int height=Integer.parseInt(nodeMap.getNamedItem("Height").getNodeValue());
	    		// Index into the current row's child nodes, restarted for each row.
	    		int n=0;
				for (colNo=0;colNo<ColCount;colNo++)
				{
		    		Node cellNode;
					do
					{
			    		cellNode=rowNode.getChildNodes().item(n++);
			    	}
					while (cellNode.getNodeType()!=Node.ELEMENT_NODE);
		    		nodeMap=cellNode.getAttributes();
					Cell cell=new Cell();
					Node n2=nodeMap.getNamedItem("Text");
					if (n2!=null)
						cell.Text=n2.getNodeValue();
					n2=nodeMap.getNamedItem("LabelType");
					if (n2!=null && n2.getNodeValue().equals("Expression"))
						cell.isExpression=true;
					// Expressions are evaluated once, at load, against the client variables set
					// above.
					if (cell.isExpression)
						cell.Value=new SpannableString(expressionEvaluator.evaluate(cell.Text));
					else
						cell.Value=new SpannableString(cell.Text);
					n2=nodeMap.getNamedItem("Id");
					if (n2!=null)
						cell.Id=n2.getNodeValue();
					cell.X=x;
					cell.Y=y;
					cell.Height=height;
					n2=nodeMap.getNamedItem("Width");
					if (n2!=null)
						ColWidth[colNo]=Integer.parseInt(n2.getNodeValue());
					cell.Width=ColWidth[colNo];
					n2=nodeMap.getNamedItem("FontSize");
					// FontSize is later applied in points; without the attribute, 11*0.75*1 = 8.25
					// rounds to 8.
					if (n2!=null)
						cell.FontSize=Math.round(Float.parseFloat(n2.getNodeValue())*scale);
					else
						cell.FontSize=Math.round(11*0.75*scale);
					n2=nodeMap.getNamedItem("FontFamily");
					if (n2!=null)
					{
						String fontFamily=n2.getNodeValue();
						// An unrecognised family leaves typeface null.
						if (fontFamily.equals("GenericSansSerif"))
							cell.typeface=Typeface.SANS_SERIF;
						else
						if (fontFamily.equals("GenericSerif"))
							cell.typeface=Typeface.SERIF;
						else
						if (fontFamily.equals("GenericMonospace"))
							cell.typeface=Typeface.MONOSPACE;
					}
					else
						cell.typeface=Typeface.SANS_SERIF;
					n2=nodeMap.getNamedItem("FontStyle");
					if (n2!=null)
					{
						String fontStyle=n2.getNodeValue();
						// Flags are combined, e.g. "Bold, Italic" gives BOLD|ITALIC; the spans
						// cover the whole text so the style reaches whichever control shows Value.
						int style=(fontStyle.contains("Bold") ? Typeface.BOLD : 0) | (fontStyle.contains("Italic") ? Typeface.ITALIC : 0);
						cell.Value.setSpan(new StyleSpan(style),0,cell.Value.length(),0);
						if (fontStyle.contains("Underline"))
							cell.Value.setSpan(new UnderlineSpan(),0,cell.Value.length(),0);
					}
					n2=nodeMap.getNamedItem("ForeColor");
					if (n2!=null)
						cell.ForeColor=Integer.parseInt(n2.getNodeValue());
					n2=nodeMap.getNamedItem("BackColor");
					if (n2!=null)
						cell.BackColor=Integer.parseInt(n2.getNodeValue());
					n2=nodeMap.getNamedItem("ColSpan");
					if (n2!=null)
						cell.ColSpan=Integer.parseInt(n2.getNodeValue());
					n2=nodeMap.getNamedItem("MultiLine");
					if (n2!=null)
						cell.isMultiLine=Boolean.parseBoolean(n2.getNodeValue());
					cell.controlType=ControlTypeEnum.Label;
					n2=nodeMap.getNamedItem("ControlType");
					if (n2!=null)
					 	if (n2.getNodeValue().equals("TextBox"))
					 		cell.controlType=ControlTypeEnum.TextBox;
					 	else
						if (n2.getNodeValue().equals("CheckBox"))
							cell.controlType=ControlTypeEnum.CheckBox;
						else
					 	if (n2.getNodeValue().equals("ComboBox"))
					 		cell.controlType=ControlTypeEnum.ComboBox;
					// Only the presence of a border attribute matters; its value is ignored.
					if (nodeMap.getNamedItem("BorderLeft")!=null)
						cell.BorderLeft=true;
					if (nodeMap.getNamedItem("BorderRight")!=null)
						cell.BorderRight=true;
					if (nodeMap.getNamedItem("BorderTop")!=null)
						cell.BorderTop=true;
					if (nodeMap.getNamedItem("BorderBottom")!=null)
						cell.BorderBottom=true;
					// One string sets both axes, e.g. "MiddleRight" gives VAlign CENTER and HAlign
					// RIGHT; parts not found keep the defaults.
					n2=nodeMap.getNamedItem("Align");
					if (n2!=null)
					{
					 	String align=n2.getNodeValue();
					 	if (align.contains("Top"))
					 		cell.VAlign=Align.LEFT;
					 	else
					 	if (align.contains("Middle"))
					 		cell.VAlign=Align.CENTER;
					 	else
					 	if (align.contains("Bottom"))
					 		cell.VAlign=Align.RIGHT;
					 	if (align.contains("Left"))
					 		cell.HAlign=Align.LEFT;
					 	else
					 	if (align.contains("Center"))
					 		cell.HAlign=Align.CENTER;
					 	else
					 	if (align.contains("Right"))
					 		cell.HAlign=Align.RIGHT;
					}
					Cells[rowNo][colNo]=cell;
					x+=ColWidth[colNo];
				}
				y+=height;
				x=0;
			}
    	}
    	catch (Exception ex)
    	{
			Assert.trace(ex);
			Assert.logError(ex);
			expressionEvaluator.close();
			throw new MessageException("Ошибка при загрузке формы:\n"+ex.getMessage());
    	}
		
		// Second pass: creates views from Cells, one horizontal layout per row.
		for (rowNo=0;rowNo<RowCount;rowNo++)
		{
			LinearLayout linearLayout = new LinearLayout(this.getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(layoutParams);
			for (colNo=0;colNo<ColCount;colNo++)
			{
				Cell cell=Cells[rowNo][colNo];
				int cellWidth=cell.Width;
		    	// A spanning cell takes the widths of the cells it covers, clipped at ColCount;
		    	// widths 50, 30, 20 with ColSpan 2 at column 0 give 80.
		    	if (cell.ColSpan>1)
		    		for (int col=colNo+1;col<colNo+cell.ColSpan && col<ColCount;col++)
		    			cellWidth+=Cells[rowNo][col].Width;
		    	View controlView = null;
				switch (cell.controlType)
				{
				case Label:
					{
						TextView textView=new TextView(this.getContext());
				    	textView.setText(cell.Value);
			    		int gravity=Gravity.NO_GRAVITY;
				    	switch (cell.HAlign)
			    		{
			    		case LEFT:
			    			gravity=Gravity.LEFT;
			    			break;
			    		case CENTER:
			    			gravity=Gravity.CENTER_HORIZONTAL;
			    			break;
			    		case RIGHT:
			    			gravity=Gravity.RIGHT;
			    			break;
			    		}
				    	textView.setGravity(gravity);
				    	if (cell.ForeColor!=null)
				    		textView.setTextColor(cell.ForeColor);
				    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PT,cell.FontSize);
				    	textView.setTypeface(cell.typeface);
				    	controlView = textView;
						break;
					}
				case TextBox:
					{
						EditText editText=new EditText(this.getContext());
				    	editText.setText(cell.Value);
				    	if (cell.ForeColor!=null)
				    		editText.setTextColor(cell.ForeColor);
				    	editText.setTextSize(TypedValue.COMPLEX_UNIT_PT,cell.FontSize);
				    	editText.setTypeface(cell.typeface);
				    	editText.addTextChangedListener(this);
				    	// Multi-line boxes wrap; others stay on one line and cut overflow with an
				    	// ellipsis.
				    	if (cell.isMultiLine)
				    		editText.setSingleLine(false);
				    	else
				    	{
				    		editText.setSingleLine(!cell.isMultiLine);
				    		editText.setMaxLines(1);
				    		editText.setEllipsize(TruncateAt.END);
				    	}
				    	// The Id is shown as a hint while the box is empty.
				    	editText.setHint(cell.Id);
				    	controlView = editText;
				    	break;
					}
				case CheckBox:
					{
						CheckBox checkBox=new CheckBox(this.getContext());
				    	checkBox.setText(cell.Value);
				    	if (cell.ForeColor!=null)
				    		checkBox.setTextColor(cell.ForeColor);
				    	checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PT,cell.FontSize);
				    	checkBox.setTypeface(cell.typeface);
				    	checkBox.setOnCheckedChangeListener(this);
				    	controlView = checkBox;
				    	break;
					}
				case ComboBox:
					{
						Spinner spinner=new Spinner(this.getContext());
						spinner.setFocusable(true);
						// Combo items are the cell text, after expression evaluation, split on
						// CRLF.
						String[] items=cell.Value.toString().split("\r\n");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
								android.R.layout.simple_spinner_item, items);
						adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

							// The selection made while the spinner is set up is not a user change
							boolean firstChanged=true;
							
							@Override
							public void onItemSelected(
									AdapterView<?> parent, View view,
									int position, long id) {
								// Spinner reports its initial selection once it is laid out; that
								// first call is ignored so only later selections count as changes.
								if (firstChanged)
									firstChanged=false;
								else
									onSomethingChanged();
							}
							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {
								onSomethingChanged();
							}
						});
						controlView = spinner;
				    	break;
					}
				}
				if (controlView!=null)
				{
					// The Id tag is what load and serialize use to find this control.
					controlView.setTag(cell.Id);
					int gravity=Gravity.NO_GRAVITY;
					switch (cell.VAlign)
					{
					case LEFT:
						gravity=Gravity.TOP;
						break;
					case CENTER:
						gravity=Gravity.CENTER_VERTICAL;
						break;
					case RIGHT:
						gravity=Gravity.BOTTOM;
						break;
					}
					LinearLayout layout = new LinearLayout(this.getContext());
					// The wrapper gets the cell's pixel width and fills the row height, so its
					// background covers the whole cell.
					layout.setLayoutParams(new LinearLayout.LayoutParams((int)(cellWidth*sizeX),LinearLayout.LayoutParams.MATCH_PARENT));
					if (cell.BackColor!=null)
						layout.setBackgroundColor(cell.BackColor);
					LinearLayout.LayoutParams lLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lLayoutParams.gravity=gravity;
					lLayoutParams.width=(int)(cellWidth*sizeX);
					layout.addView(controlView,lLayoutParams);
					linearLayout.addView(layout);
				}
				// Skips the covered columns so they get no view of their own.
				if (cell.ColSpan>1)
					colNo+=cell.ColSpan-1;
			}
			this.addView(linearLayout);
		}
		expressionEvaluator.close();
	}

	public void afterTextChanged(Editable s) {}

	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

	/**
	 * Every edit in any box reports a change.
	 */
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		onSomethingChanged();
	}
	
}
