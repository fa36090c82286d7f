/*
 * Shows a journal of documents of every registered type in one list, filtered by a document-type
 * spinner. updateData builds a UNION ALL query from DocInfo metadata, turns each row into a
 * DocItem and binds the list to ClientsAdapter, then runs a second query whose summed money and
 * weight fill the totals line. Tapping a row opens its document, and the context menu opens,
 * copies or deletes it; each of these actions creates the document class through its no-argument
 * constructor. Printing feeds rows from the same journal query to DocumentPrinter through the
 * inner Printable class. onResume clears the database's shared openedDoc under its docSync lock.
 */
package ru.quadato.documents;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.print.DocumentPrinter;
import ru.drarilix.print.PrintableDocument;
import ru.quadato.R;

public class JournalActivity extends DrariLixMaterialActivity{
	/**
	 * Lets the first onResume skip the refresh, so the initial load comes from the spinner's
	 * selection callback and the query does not run twice.
	 */
	boolean firstStart = true;

	/**
	 * Any change of the type filter rebuilds both the list and the totals from the database.
	 */
	AdapterView.OnItemSelectedListener onFilterChanged = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateData();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}		
	};
	
	AdapterView.OnItemClickListener onDocClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The row's DocItem carries the document class and number, which openDoc needs to
			// build and show the document.
			DocItem item = (DocItem)parent.getItemAtPosition(position);
			openDoc(DocInfo.fromClass(item.type),item.id);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journal_52);

		ListView listJournal = (ListView) findViewById(R.id.listJournal);
		listJournal.setOnItemClickListener(onDocClick);
		registerForContextMenu(listJournal);
		
		Spinner spinner = (Spinner) findViewById(R.id.SpinnerDocType);
		ArrayAdapter<Object> dataAdapter = new ArrayAdapter<Object>(this,android.R.layout.simple_spinner_item);
		dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		// The first entry is a plain string rather than a DocInfo, and createQueryText reads any
		// non-DocInfo selection as "all document types".
		dataAdapter.add("Все");
		DocInfo[] infos = DocInfo.getAll();
		for (int i=0;i<infos.length;i++)
			dataAdapter.add(infos[i]);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(onFilterChanged);
		
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) +" - Журнал");
	}

	/////////////////////////////////////////////////////
	// Обработка контекстного меню
	/////////////////////////////////////////////////////
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Достаем информацию из пункта меню
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Достаем информацию из позиции списка
		ListView lv = (ListView) findViewById(R.id.listJournal);
		final DocItem docItem = (DocItem)lv.getItemAtPosition(info.position);		
		if (docItem == null)
			return super.onContextItemSelected(item);
		DocInfo docInfo = DocInfo.fromClass(docItem.type);
		// Context menu item ids are enum ordinals, assigned in onCreateContextMenu, so the id
		// indexes straight back into OperEnum.values().
		OperEnum operEnum = OperEnum.values()[item.getItemId()];
		switch (operEnum) {
		case Open:
			openDoc(docInfo,docItem.id);
			return true;
		case Copy:
			copyDoc(docInfo,docItem.id);
			return true;
		case Delete:
			deleteDoc(docInfo,docItem.id);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds an empty document of the given class, loads document num into it, and saves a clone
	 * of it; save errors are logged and shown, and the list is refreshed in either case.
	 */
	private void copyDoc(DocInfo docInfo, int num) {
		DrariLixDocument doc = null;
		try {
			Constructor<?> constructor = docInfo.DocClass.getConstructor();
			doc = (DrariLixDocument)constructor.newInstance();
		} catch (Exception ignored) {
		}
		doc.Load(num);
		try {
			DrariLixDocument docNew = (DrariLixDocument)doc.clone(); 
			docNew.Save();
		}
		catch (Exception e)
		{
			Log.logError(e);
			Log.alertError(this, e);
		}
		updateData();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		for (int i=0;i<OperEnum.values().length;i++)
		{
			OperEnum oper = OperEnum.values()[i];
			// The id is the ordinal, which lets onContextItemSelected turn the chosen item back
			// into its operation; the text shown is Descr.
			menu.add(0, oper.ordinal(), 0, oper.Descr);
		}
	}
	/**
	 * Operations offered in a row's context menu, each with the label shown to the user.
	 */
	enum OperEnum
	{
		Open("Открыть"),
		Copy("Скопировать"),
		Delete("Удалить");

		private final String Descr;

		OperEnum(String descr)
		{
			Descr = descr;
		}
		
		public String Descr()
		{
			return Descr;
		}
	}
	/**
	 * Creates a blank instance of the document's class and asks it to open document num with this
	 * activity as context; a MessageException from Open is shown as an alert.
	 */
	void openDoc(DocInfo docInfo, int num)
	{
		DrariLixDocument doc = null;
		try {
			Constructor<?> constructor = docInfo.DocClass.getConstructor();
			doc = (DrariLixDocument)constructor.newInstance();
		} catch (Exception ignored) {
		}
		try
		{
			doc.Open(this,num);
		}
		catch (MessageException e)
		{
			Log.alertError(this, e);
		}
	}

	/**
	 * Asks for confirmation first; only the positive button loads and deletes the document, and
	 * the list is refreshed even if loading or deleting failed. The negative button has no
	 * handler, so it only closes the dialog.
	 */
	void deleteDoc(final DocInfo finalDocInfo, final int finalDocNo)
	{
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setMessage("Удалить документ?");
		builder.setPositiveButton("Да",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DrariLixDocument doc = null;
				try {
					Constructor<?> constructor = finalDocInfo.DocClass.getConstructor();
					doc = (DrariLixDocument)constructor.newInstance();
				} catch (Exception ignored) {
				}
				try {
					doc.Load(finalDocNo);
					doc.Delete();
				}
				catch (MessageException e)
				{
					Log.alertError(JournalActivity.this, e.getMessage());
				}
				updateData();
			};});
		builder.setNegativeButton("Нет",null);		
		builder.show();
	}

	@Override
	protected void onResume() {
		// Later resumes, such as returning from an opened document, reload the list so edits,
		// copies and sent flags show up.
		if (firstStart)
			firstStart = false;
		else
			updateData();
		
		// openedDoc is state shared through Globals.CurrentDatabase, so it is cleared under the
		// same docSync lock that guards it elsewhere.
		synchronized (Globals.CurrentDatabase.docSync) {
			Globals.CurrentDatabase.openedDoc = null;
		}
		super.onResume();
	}

	/**
	 * Builds one SELECT per chosen document type and joins them with UNION ALL. Every branch must
	 * give the same ten columns in the same order, because updateData and Printable read them by
	 * index: 0 class name, 1 ID, 2 type description, 3 Sent, 4 DocDate, 5 counterparty name, 6
	 * task text, 7 sum, 8 BackgroundSend, 9 SentMessage.
	 */
	String createQueryText()
	{
		StringBuilder selectQuery = new StringBuilder();
		Spinner spinner = (Spinner) findViewById(R.id.SpinnerDocType);
		Object obj = spinner.getSelectedItem();
		DocInfo[] infos;
		if (obj instanceof DocInfo)
			// Документы одного типа
			infos = new DocInfo[]{(DocInfo)obj};
		else
			// Документы всех типов
			infos = DocInfo.getAll();
		for (int i=0;i<infos.length;i++)
		{
			if (selectQuery.length()>0)
				selectQuery.append("\nUNION ALL\n");
			selectQuery.append("\n");
			selectQuery.append("SELECT '"+infos[i].DocClass.getName()+"',");
			selectQuery.append(infos[i].HeaderTable.Name+".ID,");
			selectQuery.append("'"+infos[i].Descr+"',");
			selectQuery.append(infos[i].HeaderTable.Name+".Sent,");
			selectQuery.append(infos[i].HeaderTable.Name+".Date AS DocDate,");
			// Inventory documents prefer the storage name and fall back to the client name, then
			// to an empty string.
			if (infos[i].DocClass == InventoryDocument.class)
				selectQuery.append("COALESCE(Storages.DESCR,Clients.DESCR,''), ");
			else
				selectQuery.append("COALESCE(Clients.DESCR,''),");
			// Column 6 holds the task description for task reports and an empty literal otherwise;
			// updateData shows this column as the row's comment.
			if (infos[i].DocClass == TaskReportDocument.class)
				selectQuery.append("Tasks.DESCR, ");
			else
				selectQuery.append("'', ");
			// Types without a Sum header field get an empty-string placeholder, which reads as 0
			// through getDouble, so no sum is shown for them.
			if (infos[i].HeaderTable.Fields.containsKey("Sum"))
				selectQuery.append(infos[i].HeaderTable.Name +".Sum, ");
			else
				selectQuery.append("'', ");
			selectQuery.append(infos[i].HeaderTable.Name +".BackgroundSend, "+infos[i].HeaderTable.Name +".SentMessage ");
			selectQuery.append("FROM "+infos[i].HeaderTable.Name+" ");
			if (infos[i].DocClass == InventoryDocument.class)
				selectQuery.append("LEFT OUTER JOIN Storages ON "+infos[i].HeaderTable.Name+".Storage=Storages.ID ");
			selectQuery.append("LEFT OUTER JOIN Clients ON "+infos[i].HeaderTable.Name+".Client=Clients.ID ");
			// A task is matched on its ID and also on the day: the header Date is in milliseconds,
			// so dividing by 1000 gives Unix seconds, which are formatted as dd.mm.yyyy and
			// compared with the first ten characters of Tasks.Date.
			if (infos[i].DocClass == TaskReportDocument.class)
				selectQuery.append(" LEFT OUTER JOIN Tasks ON "+infos[i].HeaderTable.Name+".Task=Tasks.ID AND " +
						"STRFTIME('%d.%m.%Y',DATE("+infos[i].HeaderTable.Name+".Date/1000,'unixepoch'))=SUBSTR(Tasks.Date,1,10) ");
		}
		// Added once after the loop, so it orders the whole compound select by the DocDate alias,
		// not just its last branch.
		selectQuery.append("ORDER BY DocDate");
		return selectQuery.toString();
	}

	/**
	 * Adds up to two branches per type: money from the header Sum field with weight 0, and weight
	 * as Units.Weight times line Count with money 0. The outer SELECT then adds all branches into
	 * one row, so a type that has both contributes to each column once. Types without either are
	 * skipped, and if none qualify the method returns an empty string, which tells updateData to
	 * leave the totals text blank.
	 */
	String createTotalsQueryText()
	{
		StringBuilder totalsQuery = new StringBuilder();
		Spinner spinner = (Spinner) findViewById(R.id.SpinnerDocType);
		Object obj = spinner.getSelectedItem();
		DocInfo[] infos;
		if (obj instanceof DocInfo)
			// Документы одного типа
			infos = new DocInfo[]{(DocInfo)obj};
		else
			// Документы всех типов
			infos = DocInfo.getAll();
		for (int i=0;i< infos.length;i++)
		{
			boolean hasTotalSum = infos[i].HeaderTable.Fields.containsKey("Sum");
			boolean hasTotalCount = infos[i].TableTable!=null
					&& infos[i].TableTable.Fields.containsKey("Good")
					&& infos[i].TableTable.Fields.containsKey("Unit")
					&& infos[i].TableTable.Fields.containsKey("Count");
			if (!hasTotalSum && !hasTotalCount)
				continue;
			String headerTable = infos[i].HeaderTable.Name;
			if (hasTotalSum)
			{
				if (totalsQuery.length()>0)
					totalsQuery.append("\nUNION ALL\n");
				totalsQuery.append("\n");
				totalsQuery.append("SELECT SUM("+headerTable+".Sum) AS TotalSum, 0 AS TotalWeight\n");
				totalsQuery.append("FROM "+headerTable+" ");
			}
			if (hasTotalCount)
			{
				String tableTable = infos[i].TableTable.Name;
				if (totalsQuery.length()>0)
					totalsQuery.append("\nUNION ALL\n");
				totalsQuery.append("\n");
				totalsQuery.append("SELECT 0 AS TotalSum, SUM(Units.Weight*"+tableTable+".Count) AS TotalWeight\n");
				totalsQuery.append("FROM "+headerTable+"\n");
				totalsQuery.append("    INNER JOIN "+tableTable+" ON "+headerTable+".ID="+tableTable+".Doc\n");
				// The unit row is matched on both the good and the unit ID, so the weight used
				// belongs to the unit the line was entered in.
				totalsQuery.append("    INNER JOIN Units ON Units.Good="+tableTable+".Good AND Units.ID="+tableTable+".Unit\n");
			}
		}
		if (totalsQuery.length()==0)
			return "";
		return "SELECT SUM(TotalSum),SUM(TotalWeight) FROM (" + totalsQuery.toString() + ")";
	}

	void updateData()
	{
		String sql = createQueryText();
		ArrayList<DocItem> list = new ArrayList<DocItem>();
        // Each row's class name is resolved through Class.forName; if that throws, item.type stays
        // null.
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql.toString(), null);
		while (cursor.moveToNext())
		{
			DocItem item = new DocItem();
			Class<?> cls = null;
			try {
				cls = Class.forName(cursor.getString(0));
			} catch (Exception ignored) {
			}
			item.type = cls;
			item.id = cursor.getInt(1);
			// Any positive value counts as sent, so flags other than 1 still show the sent icon.
			item.sent = cursor.getInt(3)>0;
			item.date = new Date(cursor.getLong(4));
			item.client = cursor.getString(5);
			// Вертикальная табуляция в комментарии означает перевод строки
			String comment = cursor.getString(6);
			item.comment = comment == null ? "" : comment.replace((char)11,'\n');
			item.sum = cursor.getDouble(7);
			item.backgroundSend = cursor.getInt(8) > 0;
			item.backgroundSentMessage = cursor.getString(9);
			if (item.backgroundSentMessage == null)
				item.backgroundSentMessage = "";
			list.add(item);
		}
		cursor.close();

		// A new adapter is built on every refresh rather than updating the old one, so the list
		// always shows exactly the rows of the latest query.
		ClientsAdapter adapter = new ClientsAdapter(this,list);
		ListView listJournal = (ListView) findViewById(R.id.listJournal);
		listJournal.setAdapter(adapter);


		String totalsQuery = createTotalsQueryText();
		String totalsResult = "";
		// The totals query runs only when at least one selected type has a sum or a weight to add
		// up.
		if (totalsQuery.length()>0)
		{
            cursor = Globals.CurrentDatabase.Database.rawQuery(totalsQuery.toString(), null);
			if (cursor.moveToNext()) {
				double totalSum = cursor.getDouble(0);
				double totalCount = cursor.getDouble(1);
				StringBuilder resultStr = new StringBuilder();
				resultStr.append("Итого ");
				resultStr.append(String.format("Сумма: %s", Formatter.formatSum(getResources(), totalSum, true, true)));
				resultStr.append(String.format(",  Вес: %s кг.", Formatter.formatDoubleTrimZeros(totalCount)));
				totalsResult = resultStr.toString();
			}
			cursor.close();
		}
		TextView textTotals = (TextView) findViewById(R.id.textTotals);
		textTotals.setText(totalsResult);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Lets an active printer continue once an external app it started for printing returns.
		if (printer != null)
			printer.onExternalAppFinished();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Held in a field so onActivityResult can reach the printer started by the most recent
	 * print().
	 */
	DocumentPrinter printer = null;

	/**
	 * Print source for the journal. The constructor opens a cursor on the current journal query,
	 * the printer reads rows by index through setDocRowVariables, and onComplete closes the
	 * cursor. The totals table keeps a running sum for each document type, used by the footer.
	 */
	class Printable implements PrintableDocument
	{
		Cursor cursor;
		Hashtable<String, Double> totals = new Hashtable<String, Double>();

		public Printable()
		{
			String sql = createQueryText();
            cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
		}

		@Override
		public int getRowCount()
		{
			return cursor.getCount();
		}

		@Override
		public void onComplete()
		{
			cursor.close();
		}

		@Override
		public void onStartDocument(ExpressionEvaluator expr, String reportName)
		{
		}

		@Override
		public void onStartPage(int pageNumber, ExpressionEvaluator expr)
		{
		}

		@Override
		public void setDocHeaderVariables(ExpressionEvaluator expr)
		{		
		}

		@Override
		public void setPageHeaderVariables(ExpressionEvaluator expr)
		{
		}

		@Override
		public void setDocRowVariables(int rowid, ExpressionEvaluator expr)
		{
			// Moves to the requested row first, because every column read below comes from the
			// cursor's current position.
			cursor.moveToPosition(rowid);
			String docDescr = "";
			try {
				docDescr = DocInfo.fromClass(Class.forName(cursor.getString(0))).Descr;
			} catch (ClassNotFoundException ignored) {
			}
			// Sums are grouped by the type description, so the footer can look them up by the
			// Descr of a known document class.
			if (!totals.containsKey(docDescr))
				totals.put(docDescr, 0.);
			double sum = totals.get(docDescr)+cursor.getDouble(7);
			totals.put(docDescr, sum);

			expr.setVariable("Form","NumPos", rowid + 1);
			expr.setVariable("Doc","Type", docDescr);
			expr.setVariable("Doc","Date",Formatter.formatDate(JournalActivity.this, new Date(cursor.getLong(4))));
			// Prints "V" only when Sent is exactly 1, while the on-screen list treats any positive
			// value as sent.
			expr.setVariable("Doc","Sent",cursor.getInt(3)==1?"V":"");
			expr.setVariable("Doc","ClientDescr",cursor.getString(5));
			expr.setVariable("Doc","Sum",Formatter.formatSum(JournalActivity.this.getResources(),cursor.getDouble(7),false,false));
		}
		@Override
		public void setPageFooterVariables(ExpressionEvaluator expr)
		{		
		}		

		@Override
		public void setDocFooterVariables(ExpressionEvaluator expr)
		{
			// Each of the four footer totals falls back to 0 when no row of that type was printed,
			// for example when the filter selects another type.
			Double value = totals.get(DocInfo.fromClass(SaleDocument.class).Descr);
			if (value == null)
				value = 0.;
			expr.setVariable("Form","TotalSale", value.doubleValue());
			
			value = totals.get(DocInfo.fromClass(OrderDocument.class).Descr);
			if (value == null)
				value = 0.;
			expr.setVariable("Form","TotalOrder", value.doubleValue());
			
			value = totals.get(DocInfo.fromClass(BuyDocument.class).Descr);
			if (value == null)
				value = 0.;
			expr.setVariable("Form","TotalBuy", value.doubleValue());
			
			value = totals.get(DocInfo.fromClass(PKODocument.class).Descr);
			if (value == null)
				value = 0.;
			expr.setVariable("Form","TotalPKO", value.doubleValue());

		}
	}
				
	void print()
	{
		Printable printable = new Printable();
		// Creates a fresh Printable for each print, so the output follows the filter selected at
		// that moment.
		printer = new DocumentPrinter(this, contextBase, printable);
		try {
			printer.print("Реестр документов", R.raw.journal);
		}
		catch (MessageException e)
		{
			Log.alertError(this, e);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) 
	{
		optionsMenu.add("Печать").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				print();
				return false;
			}
		});
		return super.onCreateOptionsMenu(optionsMenu);
	}

	/**
	 * One journal row read by updateData; comment comes from column 6, and backgroundSentMessage
	 * is never null, as updateData replaces null with an empty string.
	 */
	class DocItem
	{
		public Class<?> type;
		public int id;
		public boolean sent;
		public Date date;
		public String client;
		public String comment;
		public double sum;
		public boolean backgroundSend;
		public String backgroundSentMessage;
	}
	
    /**
     * Builds each row view in code: a horizontal layout holding a frame with the type and status
     * icons stacked, then a vertical layout with the client and detail texts. A recycled view is
     * taken apart by child index, so the two branches must keep the same child order.
     */
    class ClientsAdapter extends ArrayAdapter<DocItem> {
    	public ClientsAdapter(Context context, List<DocItem> items) {
    		super(context, 0, items);
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		DocItem item = getItem(position);    
            Context context = getContext();
            
    		ImageView img_type;
            ImageView img_status;
            TextView text_client; 
            TextView text_details;
            LinearLayout layout = (LinearLayout)convertView;
            if (convertView == null)
            {
            	layout = new LinearLayout(context);
                layout.setOrientation(0);
                
                FrameLayout frame = new FrameLayout(context);
                img_type = new ImageView(context);
                img_status = new ImageView(context);
                frame.addView(img_type);
                frame.addView(img_status);
                
                LinearLayout linear = new LinearLayout(context);
                linear.setOrientation(1);
                
                text_client = new TextView(context);
                text_client.setTextAppearance(context, ru.drarilix.resources.R.style.TextAppearance_Large);
                text_client.setMaxLines(2);
                text_details = new TextView(context);
                text_details.setSingleLine(true);
                linear.addView(text_client);
                linear.addView(text_details);

            	layout.addView(frame);
            	layout.addView(linear);
            }
            else
            {
            	FrameLayout frame = (FrameLayout)layout.getChildAt(0);
            	img_type = (ImageView)frame.getChildAt(0);
            	img_status = (ImageView)frame.getChildAt(1);
            	LinearLayout linear = (LinearLayout)layout.getChildAt(1);
            	text_client = (TextView)linear.getChildAt(0);
            	text_details = (TextView)linear.getChildAt(1);            	
            }

            DocInfo info = DocInfo.fromClass(item.type);
            img_type.setBackgroundResource(info.drawableId);

            // Status icon priority: sent first, then a background-send error message, then
            // background send still pending, otherwise no icon.
            if (item.sent)
            	img_status.setBackgroundResource(ru.drarilix.resources.R.drawable.document_out);
            else if (item.backgroundSentMessage.length()>0)
            	img_status.setBackgroundResource(ru.drarilix.resources.R.drawable.document_background_error);
            else if (item.backgroundSend)
            	img_status.setBackgroundResource(ru.drarilix.resources.R.drawable.document_background);
            else
            	img_status.setBackgroundResource(0);

            text_client.setText(item.client);

            StringBuilder details = new StringBuilder();
            // For example, document 12 with a sum of 150 and comment "Visit" shows "№12 от
            // <formatted date> Сумма: 150.00 Visit"; the sum is left out when it is not positive,
            // and the comment when it is empty.
            details.append(String.format("№%s от %s",item.id, Formatter.formatDate(JournalActivity.this, item.date)));
	        if (item.sum>0)
	        	details.append(String.format(" Сумма: %.2f",item.sum));
 			if (item.comment.length()>0)
 				details.append(" "+item.comment);
			text_details.setText(details.toString());

    		return layout;
    	}
    }
}
