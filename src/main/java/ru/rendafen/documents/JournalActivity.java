/*
 * Shows stored documents of every registered kind in one dated list, with a totals footer, and
 * lets the user open, copy, delete or print them. A type spinner filters the list; choosing any
 * entry calls updateData. updateData builds a UNION ALL query from the DocInfo metadata of the
 * chosen types, turns each cursor row into a DocItem for ClientsAdapter, then fills the footer
 * from a second aggregate query. updateData and Printable both read the query's columns by
 * position, so changing the SELECT order means changing both readers. Document objects are created
 * by reflection from DocInfo.DocClass and then loaded, opened, saved or deleted through their own
 * methods.
 */
package ru.rendafen.documents;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import ru.rendafen.R;

public class JournalActivity extends DrariLixMaterialActivity {
	/**
	 * True until the first onResume, so that first resume skips updateData and leaves the initial
	 * load to the spinner's selection callback; every later resume reloads the list.
	 */
	boolean firstStart = true;
	
	/**
	 * One journal row as read by updateData from the ten columns of createQueryText; type stays
	 * null if the stored class name cannot be resolved.
	 */
	class DocItem {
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.journal_53);
		
		ListView listView = (ListView)findViewById(R.id.listJournal);
		listView.setOnItemClickListener(onDocClick);
		// A long press shows the menu built in onCreateContextMenu, whose item IDs are OperEnum
		// ordinals.
		registerForContextMenu(listView);
		
		Spinner spinnerDocType = (Spinner) findViewById(R.id.SpinnerDocType);
        ArrayAdapter<Object> spinnerDocTypeArrayAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item);
		spinnerDocTypeArrayAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        
		// Position 0 holds a plain String rather than a DocInfo, and createQueryText and
		// createTotalsQueryText treat any non-DocInfo selection as all document types; the DocInfo
		// entries are displayed through their toString.
		spinnerDocTypeArrayAdapter.add("Все");
		
		DocInfo[] docs = DocInfo.getAll();
		for (int i = 0; i < docs.length; i++) {
			spinnerDocTypeArrayAdapter.add(docs[i]);
		}
		spinnerDocType.setAdapter(spinnerDocTypeArrayAdapter);
		spinnerDocType.setOnItemSelectedListener(onFilterChanged);
		
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - Журнал");
	}
	
	/**
	 * Context-menu operations; each constant's ordinal is used as the menu item ID and mapped back
	 * through values(), so the order of constants is the ID mapping.
	 */
	enum OperEnum {
		Open("Открыть"),
		Copy("Скопировать"),
		Delete("Удалить");
		
		private final String Descr;
		OperEnum (String descr) {
			Descr = descr;
		}
		
		public String Descr() {
			return Descr;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		ListView listView = (ListView)findViewById(R.id.listJournal);
		// The item comes from ClientsAdapter, so it is the DocItem built for that row by
		// updateData.
		DocItem docItem = (DocItem)listView.getItemAtPosition(info.position);
		if (docItem == null)
			return super.onContextItemSelected(item);

		final DocInfo finalDocInfo = DocInfo.fromClass(docItem.type);
		final int finalDocNo = docItem.id;

		// The item ID is the ordinal set in onCreateContextMenu, e.g. ID 1 gives values()[1],
		// which is Copy.
		switch (OperEnum.values()[item.getItemId()]) {
		case Open:
			openDoc(finalDocInfo, finalDocNo);
			return true;
		case Copy:
			copyDoc(finalDocInfo, finalDocNo);
			return true;
		case Delete:
			deleteDoc(finalDocInfo, finalDocNo);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void copyDoc(final DocInfo finalDocInfo, final int finalDocNo) {
		// Task reports are refused with a message before any document instance is created.
		if (finalDocInfo.DocClass == TaskReportDocument.class) {
			Toast.makeText(this, "Нельзя копировать отчёт о выполнении задания",
					Toast.LENGTH_LONG).show();
			return;
		}

		DrariLixDocument doc = null;
		try {
			// The instance comes from the public no-argument constructor of the class registered
			// in DocInfo.
			Constructor<?> c = finalDocInfo.DocClass.getConstructor();
			doc = (DrariLixDocument)c.newInstance();
		} catch(Exception ex) {
		}
		// The stored document is loaded by number, then its clone is passed to Save(false);
		// updateData afterwards refreshes the list so the result shows.
		doc.Load(finalDocNo); 
		try {
			((DrariLixDocument)doc.clone()).Save(false);
		} catch (Exception e) {
			Log.logError(e);
			Log.alertError(this, e);
		}
		updateData();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Adds one entry per operation with ID equal to its ordinal; group and order are both 0,
		// so entries keep declaration order.
		for(int i=0; i<OperEnum.values().length; i++) {
			OperEnum oper = OperEnum.values()[i];
			menu.add(0, oper.ordinal(), 0, oper.Descr());
		}
	}
	
	OnItemSelectedListener onFilterChanged = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateData();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * A tap opens the tapped document, taking its class from the row's DocItem.
	 */
	OnItemClickListener onDocClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DocItem docItem = (DocItem)parent.getItemAtPosition(position);
			
			DocInfo doc = DocInfo.fromClass(docItem.type);
			openDoc(doc, docItem.id);
		}
	};
	
	/**
	 * Creates an empty instance of the document class and lets it open record id itself with this
	 * activity as context; a MessageException is shown as an alert.
	 */
	void openDoc(final DocInfo doc, int id) {
		DrariLixDocument newDoc = null;
		try {
			Constructor<?> c = doc.DocClass.getConstructor();
			newDoc = (DrariLixDocument)c.newInstance();
		} catch(Exception ex) {
		}
		
		try {
			newDoc.Open(this,id);
		} catch (MessageException e) {
			Log.alertError(this, e);
		}
	}
	
	/**
	 * Asks for confirmation; only on "Да" is the document created, loaded and deleted. The list is
	 * refreshed even if loading or deleting raised a MessageException, whose message is shown.
	 * "Нет" just closes the dialog.
	 */
	void deleteDoc(final DocInfo finalDocInfo, final int finalDocNo) {
		AlertDialogBuilder ad = new AlertDialogBuilder(JournalActivity.this);
		ad.setMessage("Удалить документ?");
		ad.setPositiveButton("Да",new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int arg1) {
				DrariLixDocument doc = null;
				try {
					Constructor<?> c = finalDocInfo.DocClass.getConstructor();
					doc = (DrariLixDocument)c.newInstance();
				} catch(Exception ex) {
				}
				
				try {
					doc.Load(finalDocNo);
					doc.Delete();
				} catch (MessageException e) {
					Log.alertError(JournalActivity.this,e.getMessage());
				}
				updateData();
			}
		});
		ad.setNegativeButton("Нет",null);
		ad.show();
	}
	
	@Override
	protected void onResume() {
		// Later resumes, such as returning from an opened document, reload the list so edits,
		// copies and deletions appear.
		if (firstStart == false)
			updateData();
		else
			firstStart = false;
		
		// The shared openedDoc reference is cleared while holding the database object's docSync
		// monitor.
		synchronized(Globals.CurrentDatabase.docSync) {
			Globals.CurrentDatabase.openedDoc = null;
		}
		
		super.onResume();
	}

	/**
	 * Builds one SELECT per document type joined by UNION ALL; each yields, in order: class name,
	 * ID, type description, Sent, date as DocDate, client or storage name, task description, sum,
	 * BackgroundSend, SentMessage. The final ORDER BY DocDate sorts the whole union, e.g. two
	 * types give "SELECT … FROM A … WHERE A.ID>0 UNION ALL SELECT … FROM B … WHERE B.ID>0 ORDER BY
	 * DocDate".
	 */
	String createQueryText() {
		StringBuilder query = new StringBuilder();
        
        Spinner spinnerDocType = (Spinner) findViewById(R.id.SpinnerDocType);
        Object type = spinnerDocType.getSelectedItem();

        DocInfo[] docs;
        if (type instanceof DocInfo)
        	docs = new DocInfo[] { (DocInfo)type };
        else
        	docs = DocInfo.getAll();
        
		for (int i = 0; i < docs.length; i++) {
			// The separator goes only before the second and later parts.
			if (query.length() > 0)
				query.append("\nUNION ALL\n");
			
			query.append("\n");
			// The class name literal lets updateData and Printable recover the Java class with
			// Class.forName.
			query.append("SELECT '"+docs[i].DocClass.getName()+"',");
			query.append(docs[i].HeaderTable.Name+".ID,");
			query.append("'"+docs[i].Descr+"',");
			query.append(docs[i].HeaderTable.Name+".Sent,");
			query.append(docs[i].HeaderTable.Name+".Date AS DocDate,");
			// Inventory rows show the storage name first, then the client name, then an empty
			// string.
			if (docs[i].DocClass == InventoryDocument.class)
				query.append("COALESCE(Storages.DESCR,Clients.DESCR,''), ");
			else
				query.append("COALESCE(Clients.DESCR,''),");
			if (docs[i].DocClass == TaskReportDocument.class)
				query.append("Tasks.DESCR, ");
			else
				query.append("'', ");
			// Types without a Sum column put '' in that position, so every part keeps the same
			// column count that UNION ALL needs.
			if (docs[i].HeaderTable.Fields.containsKey("Sum"))
				query.append(docs[i].HeaderTable.Name+".Sum, ");
			else
				query.append("'', ");
			query.append(docs[i].HeaderTable.Name+".BackgroundSend, "+docs[i].HeaderTable.Name+".SentMessage ");
			query.append("FROM "+docs[i].HeaderTable.Name+" ");
			if (docs[i].DocClass == InventoryDocument.class)
				query.append("LEFT OUTER JOIN Storages ON "+docs[i].HeaderTable.Name+".Storage=Storages.ID ");
			query.append("LEFT OUTER JOIN Clients ON "+docs[i].HeaderTable.Name+".Client=Clients.ID ");
			if (docs[i].DocClass == TaskReportDocument.class)
				query.append(" LEFT OUTER JOIN Tasks ON "+docs[i].HeaderTable.Name+".Task=Tasks.ID AND STRFTIME('%d.%m.%Y',DATE("+docs[i].HeaderTable.Name+".Date/1000,'unixepoch'))=SUBSTR(Tasks.Date,1,10) ");
			// Rows with zero or negative IDs are left out of the journal.
			query.append(" WHERE "+docs[i].HeaderTable.Name+".ID>0 ");
		}
		query.append("ORDER BY DocDate");
		
		return query.toString();
	}

	/**
	 * For each chosen type with a header Sum column it adds a (sum, 0) row, and for each type
	 * whose line table has Good, Unit and Count it adds a (0, weight) row; the outer SELECT adds
	 * both columns up. A type with both contributes two rows, e.g. (1500, 0) and (0, 12.5).
	 * Returns an empty string when no chosen type contributes, which updateData takes as "no
	 * footer".
	 */
	String createTotalsQueryText() {
		StringBuilder query = new StringBuilder();
        
        Spinner spinnerDocType = (Spinner) findViewById(R.id.SpinnerDocType);
        Object type = spinnerDocType.getSelectedItem();

        DocInfo[] docs;
        if (type instanceof DocInfo)
        	docs = new DocInfo[] { (DocInfo)type };
        else
        	docs = DocInfo.getAll();
        
		for (int i = 0; i < docs.length; i++) {
			boolean sumField = docs[i].HeaderTable.Fields.containsKey("Sum");
			// The null check comes first, so types without a line table are skipped for weight
			// without touching its fields.
			boolean weightField = docs[i].TableTable != null &&
					docs[i].TableTable.Fields.containsKey("Good") &&
					docs[i].TableTable.Fields.containsKey("Unit") &&
					docs[i].TableTable.Fields.containsKey("Count");
			if (!sumField && !weightField)
				continue;

			String headerName = docs[i].HeaderTable.Name;

			if (sumField) {
				if (query.length() > 0)
					query.append("\nUNION ALL\n");
				
				query.append("\n");
				query.append("SELECT SUM("+headerName+".Sum) AS TotalSum, 0 AS TotalWeight\n");
				query.append("FROM "+headerName+" ");
			}

			if (weightField) {
				String tableName = docs[i].TableTable.Name;

				if (query.length() > 0)
					query.append("\nUNION ALL\n");
				query.append("\n");
				query.append("SELECT 0 AS TotalSum, SUM(Units.Weight*"+tableName+".Count) AS TotalWeight\n");
				query.append("FROM "+headerName+"\n");
				query.append("    INNER JOIN "+tableName+" ON "+headerName+".ID="+tableName+".Doc\n");
				// Units is joined on both good and unit ID; a line whose unit has no Units row
				// drops out of the inner join and adds no weight.
				query.append("    INNER JOIN Units ON Units.Good="+tableName+".Good AND Units.ID="+tableName+".Unit\n");
			}
		}
		if (query.length() > 0)
			return "SELECT SUM(TotalSum),SUM(TotalWeight) FROM ("+query.toString()+")";
		return "";
	}
	
	void updateData() {
		String queryText = createQueryText();
		final ArrayList<DocItem> items = new ArrayList<DocItem>();
		Cursor rs = Globals.CurrentDatabase.Database.rawQuery(queryText.toString(),null);
		while (rs.moveToNext()) {
			DocItem item = new DocItem();
			try {
				// When the class lookup fails, item.type stays null.
				item.type = Class.forName(rs.getString(0));
			} catch (Exception e) {
			}
			item.id = rs.getInt(1);
			// Sent and BackgroundSend are read as flags: any positive value counts as true.
			item.sent = rs.getInt(3) > 0;
			// The date column holds epoch milliseconds, the form java.util.Date expects.
			item.date = new Date(rs.getLong(4));
			item.client = rs.getString(5);
			// Task description is NULL when the report has no matching task
			String comment = rs.getString(6);
			// A task description can contain vertical tab characters (0x0b), which are shown as
			// line breaks.
			item.comment = comment == null ? "" : comment.replace((char)0x0b, '\n');
			item.sum = rs.getDouble(7);
			item.backgroundSend = rs.getInt(8) > 0;
			item.backgroundSentMessage = rs.getString(9);
			if (item.backgroundSentMessage == null)
				item.backgroundSentMessage = "";
			items.add(item);
		}
		rs.close();
		
		// A new adapter on each refresh replaces the whole list content.
		ClientsAdapter adapter = new ClientsAdapter(this, items);
		ListView listView = (ListView)findViewById(R.id.listJournal);
		listView.setAdapter(adapter);

		String totalsText = createTotalsQueryText();
		String footerText = "";
		if (totalsText.length() > 0) {
			rs = Globals.CurrentDatabase.Database.rawQuery(totalsText.toString(), null);
			if (rs.moveToNext()) {
				footerText = "Итого Сумма: "+Formatter.formatSum(getResources(), rs.getDouble(0),true,true)+", ";
				footerText += " Вес: " + Formatter.formatDoubleTrimZeros(rs.getDouble(1)) + " кг.";
			}
			rs.close();
		}
		TextView labelTotals = (TextView) findViewById(R.id.textTotals);
		// The footer stays empty when no chosen type has a sum or weight source, or the aggregate
		// returns no row.
		labelTotals.setText(footerText);
	}
	
	/**
	 * Builds each row view in code: a horizontal layout holding a frame with the type icon and a
	 * status overlay, plus a vertical pair of labels. A recycled convertView is taken apart with
	 * getChildAt, so those indexes depend on the order of the addView calls in the null branch.
	 */
	class ClientsAdapter extends ArrayAdapter<DocItem> {
		public ClientsAdapter(Context context, List<DocItem> data) {
			super(context, 0, data);
		}

		@Override
		public View getView(final int position, View convertView, @SuppressWarnings("unused") ViewGroup parent) {
			DocItem item = getItem(position);
			Context context = getContext();
			LinearLayout layout;
			FrameLayout imageLayout;
			ImageView docIcon;
			ImageView background;
			LinearLayout labelsLayout;
			TextView clientLabel;
			TextView dateLabel;
			if (convertView == null) {
				layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);

				imageLayout = new FrameLayout(context);
				docIcon = new ImageView(context);
				background = new ImageView(context);
				imageLayout.addView(docIcon);
				imageLayout.addView(background);
				
				labelsLayout = new LinearLayout(context);
				labelsLayout.setOrientation(LinearLayout.VERTICAL);

				clientLabel = new TextView(context);
				clientLabel.setTextAppearance(context, ru.drarilix.resources.R.style.TextAppearance_Large);
				clientLabel.setMaxLines(2);
				
				dateLabel = new TextView(context);
				dateLabel.setSingleLine(true);

				labelsLayout.addView(clientLabel);
				labelsLayout.addView(dateLabel);

				layout.addView(imageLayout);
				layout.addView(labelsLayout);
			} else {
				layout = (LinearLayout) convertView;
				imageLayout = (FrameLayout)layout.getChildAt(0);
				docIcon = (ImageView)imageLayout.getChildAt(0);
				background = (ImageView)imageLayout.getChildAt(1);
				labelsLayout = (LinearLayout)layout.getChildAt(1);
				clientLabel = (TextView)labelsLayout.getChildAt(0);
				dateLabel = (TextView)labelsLayout.getChildAt(1);
			}
			
			DocInfo doc = DocInfo.fromClass(item.type);
			docIcon.setBackgroundResource(doc.drawableId);
			// Status precedence: sent, then a background send error message, then a pending
			// background send; resource 0 clears the overlay so a recycled view does not keep an
			// old status.
			if (item.sent)
				background.setBackgroundResource(ru.drarilix.resources.R.drawable.document_out);
			else if (item.backgroundSentMessage.length() > 0)
				background.setBackgroundResource(ru.drarilix.resources.R.drawable.document_background_error);
			else if (item.backgroundSend)
				background.setBackgroundResource(ru.drarilix.resources.R.drawable.document_background);
			else
				background.setBackgroundResource(0);
			clientLabel.setText(item.client);

			StringBuilder dateText = new StringBuilder();
			// For id 15 with sum 250.5 and no comment this gives "№15 от <formatted date> Сумма:
			// 250.50"; a sum of 0 or less is left out.
			dateText.append(String.format("№%s от %s",item.id,Formatter.formatDate(JournalActivity.this,item.date)));
			if (item.sum > 0)
				dateText.append(String.format(" Сумма: %.2f", item.sum));
			if (item.comment.length() > 0)
				dateText.append(" "+item.comment);
			dateLabel.setText(dateText.toString());

			return layout;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The printer may start another app for output, and it is told here when that app returns.
		if (printer != null)
			printer.onExternalAppFinished();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapts the journal query to DocumentPrinter's callbacks. Its cursor opens in the constructor
	 * and is closed in onComplete, and rows are read by index using the same column positions as
	 * updateData. Sums are added per type description as each row is visited, and
	 * setDocFooterVariables reads them from totals.
	 */
	class Printable implements PrintableDocument {
		Cursor rs;
		private Hashtable<String,Double> totals = new Hashtable<String, Double>();
		
		public Printable() {
			String queryText = createQueryText();
			rs = Globals.CurrentDatabase.Database.rawQuery(queryText,null);
		}
		
		@Override
		public int getRowCount() {
			return rs.getCount();
		}

		@Override
		public void onStartDocument(@SuppressWarnings("unused") ExpressionEvaluator exp, @SuppressWarnings("unused") String tableXml) {
		}

		@Override
		public void onStartPage(@SuppressWarnings("unused") int pageIndex, @SuppressWarnings("unused") ExpressionEvaluator exp) {
		}

		@Override
		public void setPageHeaderVariables(@SuppressWarnings("unused") ExpressionEvaluator exp) {
		}

		@Override
		public void setDocHeaderVariables(@SuppressWarnings("unused") ExpressionEvaluator exp) {
		}

		@Override
		public void setDocRowVariables(int index, ExpressionEvaluator exp) {
			rs.moveToPosition(index);
			
			String docType = "";
			Class<?> docClass;
			try {
				docClass = Class.forName(rs.getString(0));
				docType = DocInfo.fromClass(docClass).Descr;
			} catch (ClassNotFoundException e) {
			}
			// If the class lookup fails, docType stays "" and the row's sum is added under that
			// empty key.
			if (!totals.containsKey(docType))
				totals.put(docType, 0.0);
			totals.put(docType, totals.get(docType)+rs.getDouble(7));
			
			exp.setVariable("Form", "NumPos", index+1);
			exp.setVariable("Doc", "Type", docType);
			exp.setVariable("Doc", "Date", Formatter.formatDate(JournalActivity.this,new Date(rs.getLong(4))));
			// This column prints "V" only when its value is exactly 1.
			exp.setVariable("Doc", "Sent", rs.getInt(3) == 1 ? "V" : "");
			exp.setVariable("Doc", "ClientDescr", rs.getString(5));
			exp.setVariable("Doc", "Sum", Formatter.formatSum(getResources(), rs.getDouble(7),false,false));
		}

		@Override
		public void setPageFooterVariables(@SuppressWarnings("unused") ExpressionEvaluator exp) {
		}

		@Override
		public void setDocFooterVariables(ExpressionEvaluator exp) {
			// The footer reports totals for only four document types; a type with no rows printed
			// gets 0.0.
			Double value = totals.get(DocInfo.fromClass(SaleDocument.class).Descr);
			exp.setVariable("Form", "TotalSale", value != null ? value : 0.0);
			value = totals.get(DocInfo.fromClass(OrderDocument.class).Descr);
			exp.setVariable("Form", "TotalOrder", value != null ? value : 0.0);
			value = totals.get(DocInfo.fromClass(BuyDocument.class).Descr);
			exp.setVariable("Form", "TotalBuy", value != null ? value : 0.0);
			value = totals.get(DocInfo.fromClass(PKODocument.class).Descr);
			exp.setVariable("Form", "TotalPKO", value != null ? value : 0.0);
		}

		@Override
		public void onComplete() {
			rs.close();
		}
	}
	
	/**
	 * Kept in a field so onActivityResult can notify the most recent printer.
	 */
	DocumentPrinter printer = null;
	void print() {
		Printable printable = new Printable();
		printer = new DocumentPrinter(this, contextBase, printable);
		try {
			printer.print("Реестр документов", R.raw.journal);
		} catch (MessageException e) {
			Log.alertError(this, e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The "Печать" item prints the journal for the current spinner filter, since Printable
		// reruns createQueryText.
		MenuItem miPrint = menu.add("Печать");
		miPrint.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(@SuppressWarnings("unused") MenuItem item) {
				print();
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
}
