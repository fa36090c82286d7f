/*
 * Edits an inventory document on three tabs: parameters, a goods list and a questionnaire form.
 * init creates or loads the InventoryDocument and builds the tabs, then prepareControls binds each
 * widget to a document field and fills the goods list. The list is a GoodsTableAdapter that runs
 * its query once, when it is created, so updateGoods replaces it whenever the filters, client or
 * price type change. Tapping a row opens OrderItemActivity, and onActivityResult writes the answer
 * back into Doc.Table, dropping rows that have no count. As a PrintableDocument, onStartDocument
 * takes a sorted copy of the rows with a positive count, setDocRowVariables uses one row per call,
 * and onComplete marks the document as printed.
 */
package ru.quadato.documents;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocument;
import ru.quadato.R;
import ru.quadato.communication.DataExchangeActivity;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.GoodGroup;
import ru.quadato.dbobjects.PriceType;
import ru.quadato.dbobjects.Storage;
import ru.quadato.dbobjects.Unit;
import ru.quadato.dbwidgets.AnketaWidget;
import ru.quadato.dbwidgets.BiDirectionalTableLayout;
import ru.quadato.dbwidgets.ClientWidget;
import ru.quadato.dbwidgets.DateWidget;
import ru.quadato.dbwidgets.GoodGroupWidget;
import ru.quadato.dbwidgets.NumberField;
import ru.quadato.dbwidgets.PriceTypeWidget;
import ru.quadato.dbwidgets.RequisitesWidget;
import ru.quadato.dbwidgets.SomethingChanged;
import ru.quadato.dbwidgets.StorageWidget;
import ru.quadato.dbwidgets.TextWidget;

public class InventoryActivity extends TabDocActivity implements PrintableDocument {
	/**
	 * Typed handle to the document; init assigns the same object to the base class's Doc, so both
	 * refer to one instance.
	 */
	InventoryDocument Doc;
	public BiDirectionalTableLayout GoodsView;
	/**
	 * Keyed by good id and rebuilt by updateSalesHelp for the current client. updateRowColor reads
	 * it to colour rows, and the channel filter reads it to limit the list.
	 */
	HashMap<String, SalesHelp> SalesHelps =new HashMap<String, SalesHelp>();
		
	/**
	 * Row that was last opened in OrderItemActivity. onActivityResult applies the returned values
	 * to this object, and does nothing while it is still null.
	 */
	InventoryRow EditRow=null;
	
	/**
	 * The three filter flags are set from the filter dialog's checkboxes. The GoodsTableAdapter
	 * constructor reads them to build its query, and updateTitle reads them to tint the filter
	 * button.
	 */
	boolean filterPresent=false;
	boolean filterColored=false;
	boolean filterChannel=false;
	
	/**
	 * Holds the row iterator and row count between the separate print callbacks.
	 */
	PrintState printState= new PrintState();
	
	/**
	 * Only this request code is handled in onActivityResult below. Every other result only reaches
	 * the base class and docPrinter.
	 */
	static final int REQUEST_CODE_ROW_CHANGED = 1;
	static final int REQUEST_CODE_BARCODE_SCANNED = 2;
	
	/**
	 * One entry per good that shares a sales channel with the client; updateSalesHelp sets Channel
	 * to true for every entry it creates.
	 */
	class SalesHelp
	{
		public String GoodId;
		public boolean Channel;
	}
	
	/**
	 * Filled by onStartDocument and then read by getRowCount and setDocRowVariables.
	 */
	class PrintState
	{
		Iterator<InventoryRow> rowsIterator;
		int rowCount=0;
	}

	
	/**
	 * Runs when the client changes. It first applies the common requisite-change handling, then
	 * lets showClientMessages display its alerts before the follow-up step runs. The follow-up
	 * rebuilds the sales-channel data and sets the price type to the client's own type, or to the
	 * default one when there is no client or the client has none.
	 */
	OnSelectedListener onClientChanged=new OnSelectedListener() {
		
		@Override
		public void onSelected(View now) {
			onSomeReqChanged.onSelected(now);
			showClientMessages(Doc.Client_2, new Runnable() {
				
				@Override
				public void run() {
					//запускается после всех alert'ов
					updateSalesHelp();		
					PriceTypeWidget ptWidget = (PriceTypeWidget)findViewById(R.id.widgetPriceType);
					PriceType oldSel=Doc.PriceType_2;
					PriceType newSel=
							(Doc.Client_2 != null)?
									Doc.Client_2.getPriceType()
									:
									null;
					if (newSel==null) newSel=PriceType.getDefault();
					ptWidget.set(newSel);				
					// A price recalculation is offered only when a price type was set before and
					// the new one differs. Going from no price type to any type changes the widget
					// without asking.
					if (oldSel != null && !oldSel.equals(newSel)) OnPriceTypeChanged();
				}
			});
		}
		
	};
	
	/**
	 * Shows the filter dialog with the three checkboxes set to the current flags. The dialog is
	 * kept in dlg so that the OK handler can read the checkboxes back from it.
	 */
	View.OnClickListener onFilterClick =new View.OnClickListener() {
		Dialog dlg=null;
		
		DialogInterface.OnClickListener onFilterChanged= new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dlg is the dialog from the latest onClick, which is the one whose OK button
				// fired.
				filterPresent=((CheckBox)dlg.findViewById(R.id.checkPresent)).isChecked();
				filterColored=((CheckBox)dlg.findViewById(R.id.checkColored)).isChecked();
				filterChannel=((CheckBox)dlg.findViewById(R.id.checkChannel)).isChecked();
				// The adapter must be rebuilt because the flags only take effect in its
				// constructor; updateTitle then retints the filter button.
				updateGoods();
				updateTitle();
			}
		};
		
		@Override
		public void onClick(View v) {
	    	AlertDialogBuilder adb=new AlertDialogBuilder(InventoryActivity.this);
	    	View content=LayoutInflater.from(InventoryActivity.this).inflate(R.layout.inventory_filter_52, null);
	    	adb.setView(content);
	    	((CheckBox)content.findViewById(R.id.checkPresent)).setChecked(filterPresent);
	    	((CheckBox)content.findViewById(R.id.checkColored)).setChecked(filterColored);
	    	((CheckBox)content.findViewById(R.id.checkChannel)).setChecked(filterChannel);
	    	adb.setPositiveButton("ОК", onFilterChanged);
	    	dlg=adb.show();
		}
	};
	
	/**
	 * Returning false leaves the menu item unconsumed, so normal menu handling still goes on.
	 */
	MenuItem.OnMenuItemClickListener onPrintClick=new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			printDocument();
			return false;
		}
	};

	/**
	 * Returns false after calling finish() when the user may not use inventory documents, and
	 * onCreate then stops before touching any views. The "New" action creates a document and
	 * "Open" loads the one given by the "ID" extra.
	 */
	boolean init()
	{
		Intent intent=getIntent();
		super.Doc= Doc=new InventoryDocument();
		if(!UserSettings.INSTANCE.isInventoryEnabled(Globals.CurrentDatabase.Database)) {
			Log.trace("Недостаточно прав для использования документа Инвентаризация");
			Log.logError("Недостаточно прав для использования документа Инвентаризация");
			finish();
			return false;
		}
		if (intent.getAction().equals("New")) {
			Doc.New();
		} else
		if (intent.getAction().equals("Open")) {
			// With no "ID" extra the document with ID 0 is requested.
			int ID=intent.getIntExtra("ID", 0);
			Doc.Load(ID);
		}		
		TabHost tabHost=getTabHost();
		LayoutInflater.from(this).inflate(R.layout.inventory_52, tabHost.getTabContentView(), true);
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("Параметры").setContent(R.id.view1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("Товары").setContent(R.id.view2));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("Анкета").setContent(R.id.view3));
		// Each tab header is set to 40 dp in pixels; at a density of 2.0 that gives (int)(40*2.0)
		// = 80 px.
		float dp=getResources().getDisplayMetrics().density;
		android.view.ViewGroup.LayoutParams lp=tabHost.getTabWidget().getChildAt(0).getLayoutParams();
		lp.height=(int)(40*dp);
		tabHost.getTabWidget().getChildAt(0).setLayoutParams(lp);
		lp=tabHost.getTabWidget().getChildAt(1).getLayoutParams();
		lp.height=(int)(40*dp);
		tabHost.getTabWidget().getChildAt(1).setLayoutParams(lp);
		lp=tabHost.getTabWidget().getChildAt(2).getLayoutParams();
		lp.height=(int)(40*dp);
		tabHost.getTabWidget().getChildAt(2).setLayoutParams(lp);

		attachExternalBarcodeScanner();
		return true;
	}

	/**
	 * Binds the date, storage, client, price type, comment and requisites widgets to the
	 * InventoryDocument field of the same name through reflection. A failed bind is silently
	 * skipped for every widget except the requisites, which logs the error. loadStartValues is
	 * true only for new documents, and only then are the storage and client taken from intent
	 * extras.
	 */
	public void prepareControls(boolean loadStartValues)
	{
		DateWidget date=(DateWidget)findViewById(R.id.TextDocDate);
		date.setOnSelectedListener(onSomeReqChanged);
		try  {  date.Bind(Doc,  InventoryDocument.class.getField("Date"));  } catch(Exception ex) {}
		TextView number=(TextView)findViewById(R.id.textDocNum);
		number.setText(DocInfo.fromClass(Doc.getClass()).Descr + " №" + Integer.toString(Doc.Number));
		
		StorageWidget storage=(StorageWidget)findViewById(R.id.widgetStorage);
		try {  storage.Bind(Doc,  InventoryDocument.class.getField("Storage"));  } catch(Exception ex) {}
		storage.setOnSelectedListener(onSomeReqChanged);
		
		ClientWidget client=(ClientWidget)findViewById(R.id.widgetClient);
		try {  client.Bind(Doc,  InventoryDocument.class.getField("Client"));  } catch(Exception ex) {}
		client.setOnSelectedListener(onClientChanged);
		
		PriceTypeWidget priceType=(PriceTypeWidget)findViewById(R.id.widgetPriceType);
		try {  priceType.Bind(Doc,  InventoryDocument.class.getField("PriceType"));  } catch(Exception ex) {}
		priceType.setOnSelectedListener(new OnSelectedListener() {			
			@Override
			public void onSelected(View now) {
				OnPriceTypeChanged();
			}
		});
		
		TextWidget comment=(TextWidget)findViewById(R.id.widgetComment);
		try {  comment.Bind(Doc,  InventoryDocument.class.getField("Comment"));  } catch(Exception ex) {}
		comment.setOnSelectedListener(onSomeReqChanged);
		
		RequisitesWidget rv=(RequisitesWidget)findViewById(R.id.viewReq);
		rv.linkedObject=Doc;
		try  {
			rv.Bind(Doc, InventoryDocument.class.getField("Requisites"));
		} catch (Exception e) {
			Log.logError(e);
		}
		rv.setOnSelectedListener(onSomeReqChanged);
		
		Button buttonCat=(Button)findViewById(R.id.buttonCategories);
		buttonCat.setOnClickListener(onCategoriesClick);
		Button buttonSend=(Button)findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(onSendClick);
		buttonSend=(Button)findViewById(R.id.buttonBackgroundSend);
		buttonSend.setOnClickListener(onBackgroundSendClick);
		ImageButton imageFilter=(ImageButton)findViewById(R.id.buttonFilter);
		imageFilter.setOnClickListener(onFilterClick);
		
		GoodGroupWidget filter=(GoodGroupWidget)findViewById(R.id.widgetFilter);
		// These two strings are the fixed filter choices that GoodsTableAdapter recognises by
		// their exact text.
		filter.setSpecialItems(new String[]{"Показать все","Показать обработанные"});
		
		// An opened document starts with its list limited to the goods already in its table.
		if (!loadStartValues) filter.set("Показать обработанные");
		
		filter.setOnSelectedListener(OnFilterChanged);
		
		GoodsView=(BiDirectionalTableLayout)findViewById(R.id.GoodsView);
		GoodsView.setOnItemClickListener(OnRowClick);
		
		AnketaWidget anketa=(AnketaWidget)findViewById(R.id.anketaMain);
		anketa.setOnSomethingChanged(new SomethingChanged() {
			@Override
			public void onSomethingChanged() {
				setModified(true);
				updateTitle();
			}
		});
		
		// The refreshes come before setModified(false), so the newly shown document starts out
		// unmodified. updateSalesHelp rebuilds the list a second time, this time with the client's
		// channel data.
		updateAnketa();
		updateInfoFields();
		updateGoods();
		setModified(false);
		updateTitle();
		updateSalesHelp();
		
		InventoryActivity.this.registerForContextMenu(GoodsView);
		
		if (loadStartValues) {
			String storageId=getIntent().getStringExtra("Storage");
			if (storageId!=null) storage.set(Storage.Load(storageId));
			String clientId=getIntent().getStringExtra("Client");
			if (clientId!=null) {
				client.set(Client.Load(clientId));
				// Calls the same handler as a user's pick, so the preset client also sets the
				// sales-channel data and the price type.
				onClientChanged.onSelected(null);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!init()) return;
		// Only the "New" action loads start values from the intent.
		prepareControls(getIntent().getAction().equals("New"));
		showSentMessage();
	}
	
	/**
	 * Marks the document modified. If the table has rows and a price type is set, it asks whether
	 * to reprice them: each row price becomes the unit coefficient times the good's price for that
	 * type, so a coefficient of 6 and a price of 15 give 90. The list is rebuilt at once, without
	 * waiting for the answer, so goods that are not yet in the table show the new type's prices.
	 */
	void OnPriceTypeChanged()
	{
		setModified(true);
		updateTitle();
		if (Doc.Table.size()>0 && Doc.PriceType_2!=null) {
			AlertDialogBuilder adb=new AlertDialogBuilder(this);
			adb.setMessage("Пересчитать цены?");
			adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (InventoryRow row: Doc.Table.values()) {
						row.setPrice(row.getUnit().Coef * row.getGood().getPrice(Doc.PriceType_2.Id));
					}
					// Only the totals are refreshed here; the list was already rebuilt when the
					// dialog opened.
					updateInfoFields();
				}
			});
			adb.setNegativeButton("Нет", null);
			adb.show();
		}
		updateGoods();
	}
	
	/**
	 * Hides the questionnaire tab when the document names no form, or when the Forms row is
	 * missing or has an empty body. Otherwise the body is loaded into the AnketaWidget as UTF-8
	 * bytes, and then the saved answers in Doc.FormAnswer are applied to it.
	 */
	void updateAnketa() {
		View tab=getTabHost().getTabWidget().getChildTabViewAt(2);
		if(Doc.AnketaForm.length() == 0) {
			tab.setVisibility(View.INVISIBLE);
			return;			
		}
		String body_str = "";

		Cursor cursor=Globals.CurrentDatabase.Database.rawQuery("SELECT Body FROM Forms WHERE ID=?",new String[]{Doc.AnketaForm});
	    if (cursor.moveToNext()) {
	    	body_str=cursor.getString(0);
	    }
	    cursor.close();
		if(body_str.length() == 0) {
			tab.setVisibility(View.INVISIBLE);
			return;			
		}
		
		tab.setVisibility(View.VISIBLE);
		
		AnketaWidget anketa=(AnketaWidget)findViewById(R.id.anketaMain);
		ByteArrayInputStream form_is = null;
		try {
			// The Java platform is required to support UTF-8, so this catch is not reached in
			// practice.
			form_is = new ByteArrayInputStream(body_str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		try {
			// Doc.AnketaForm is not null at this point, since length() was already called on it,
			// so a new Client is passed every time.
			anketa.loadForm(form_is, Doc.AnketaForm != null ? new Client() : null);
		} catch (MessageException e) {
			Log.alertError(this, e);
		}
		anketa.load(Doc.FormAnswer);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// These titles are matched as literal text in onContextItemSelected.
		menu.add("Сделать фото");
		menu.add("Смотреть фото");
		menu.add("Описание");
	}
	
	/**
	 * Finds the row at the long-pressed position, returns false for rows whose good has no id, and
	 * loads the full Good before dispatching on the item's title.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo minfo=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		InventoryRow row=(InventoryRow)GoodsView.getItemAtPosition(minfo.position);
		if(row==null) return false;
		if (row.good.Id==null) return false;
		Good good=Good.Load(row.good.Id);
		if (item.getTitle().equals("Сделать фото")) {
			takeGoodPhoto(good);
		} else
		if (item.getTitle().equals("Смотреть фото")) {
			showGoodPhotos(good);
		} else
		if (item.getTitle().equals("Описание")) {
			AlertDialogBuilder adb=new AlertDialogBuilder(this);
			// Character code 15 in the long description is turned into a line break for display.
			adb.setMessage(good.getLongDescr().replace((char)15,'\n'));
			adb.show();
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * A search query becomes an extra special item in the filter and is selected.
	 * GoodsTableAdapter treats any string other than the two fixed choices as a text search on
	 * Goods.Extra.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Removes every character that is neither a word character nor a space; for example
			// "milk-2%" becomes "milk2".
			query=query.replaceAll("[^\\w\\ ]", "");
			GoodGroupWidget filter=(GoodGroupWidget)findViewById(R.id.widgetFilter);
			filter.setSpecialItems(new String[]{query,"Показать все","Показать обработанные"});
			filter.set(query);
			updateGoods();
		}
		super.onNewIntent(intent);
	}
	
	/**
	 * Besides the base title it refreshes the totals and enables every editing widget only when
	 * Doc.Editable() is true. The filter button keeps its own colours while any filter flag is on.
	 */
	@Override
	void updateTitle() {
		super.updateTitle();
		updateInfoFields();
		boolean editable=Doc.Editable();
		DateWidget date=(DateWidget)findViewById(R.id.TextDocDate);
		date.setEnabled(editable);
		StorageWidget storage=(StorageWidget)findViewById(R.id.widgetStorage);
		storage.setEnabled(editable);
		findViewById(R.id.widgetClient).setEnabled(editable);
		findViewById(R.id.widgetPriceType).setEnabled(editable);
		TextWidget comment=(TextWidget)findViewById(R.id.widgetComment);
		comment.setEnabled(editable);
		comment.setFocusable(editable);
		findViewById(R.id.viewReq).setEnabled(editable);
		GoodsView.setEnabled(editable);
		ImageButton bf=(ImageButton)findViewById(R.id.buttonFilter);
		if (filterChannel || filterColored || filterPresent) {
			bf.clearColorFilter();
		} else {
			// без активных фильтров кнопка показывается серой
			float matrix[] = {
					0.3f, 0.3f, 0.3f, 0.0f, 0.0f,
					0.3f, 0.3f, 0.3f, 0.0f, 0.0f,
					0.3f, 0.3f, 0.3f, 0.0f, 0.0f,
					0.0f, 0.0f, 0.0f, 1.0f, 0.0f };
			bf.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
		}
		((AnketaWidget)findViewById(R.id.anketaMain)).setEnabled(editable);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Отчёт").setOnMenuItemClickListener(onReportsClick);
		menu.add("Печать").setOnMenuItemClickListener(onPrintClick);
		menu.add("Поиск").setOnMenuItemClickListener(onSearchClick);
		// Starts the external barcode scanner app. If it cannot be started, for example because it
		// is not installed, the user is offered its store page instead.
		menu.add("Штрихкод").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
			try {
	            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	            intent.setPackage("com.google.zxing.client.android");
	            startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNED);
			} catch (Exception ex) {
				AlertDialogBuilder adb=new AlertDialogBuilder(InventoryActivity.this);
		        adb.setMessage("Не удалось запустить приложение ZXIng Сканер штрихкодов.\nХотите установить его из Маркета?");
		        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        Intent intent_market=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
				        InventoryActivity.this.startActivity(intent_market);						
					}
				});
		        adb.setNegativeButton("Нет", null);
		        adb.show();
			}
			return false;
			}
		});
		// Correction is offered only for documents that have not been sent. The document is saved
		// first, and a failed save stops the request before DataExchangeActivity is started with
		// the document number and class name.
		if (!Doc.Sent) {
			menu.add("Коррекция").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						Doc.Save();
					} catch (MessageException e) {
						Log.alertError(InventoryActivity.this,e);
						Log.logError(e);
						return false;
					}
					Intent intent = new Intent();
					intent.setClass(Globals.context, DataExchangeActivity.class);
					intent.setAction("ImproveDocument");
					intent.putExtra("DocID", Doc.Number);
					intent.putExtra("DocClass", Doc.getClass().getName());
					startActivityForResult(intent, 3);
					return false;
				}
			});
	    }
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sums over the rows in the document table. Weight is count times unit weight; the base count
	 * is count times unit coefficient; the count in default units is the base count divided by the
	 * default unit's coefficient. For example, 3 of a unit with coefficient 12 and weight 0.5 add
	 * 1.5 kg and 36 base units, which is 6 default units at a coefficient of 6.
	 */
	void updateInfoFields()
	{
		double totalWeight=0, totalCount=0, totalBonus=0, totalSum=0;
		for (InventoryRow row: Doc.Table.values()) {
			totalWeight+=row.getCount()*row.getUnit().Weight;
			double count=row.getCount()*row.getUnit().Coef;
			totalCount+=count;
			Unit bUnit=row.getGood().getDefaultUnit();
			// Skipped when the good has no default unit or its coefficient is 0, to avoid dividing
			// by zero.
			if (bUnit!=null && bUnit.Coef!=0) totalBonus+=count/bUnit.Coef;
			// Each row sum is rounded to two decimals before it is added; a price of 33.333 times
			// 3 gives 99.999, which is added as 100.0.
			totalSum+=Math.round(row.getPrice() * row.getCount() * 100.0)/100.0;
		}
		((TextView)findViewById(R.id.textTotalWeight)).setText(Formatter.formatDoubleTrimZeros(totalWeight)+" кг.");
		((TextView)findViewById(R.id.textTotalCount)).setText(String.format("%s (баз.), %s(осн.)",
				Formatter.formatDoubleTrimZeros(totalCount),
				Formatter.formatDoubleTrimZeros(totalBonus)
				));
		((TextView)findViewById(R.id.textTotalSum)).setText(new NumberField(totalSum, CommonFormats.INSTANCE.getFormatSum(), true).toString());
	}
	
	/**
	 * Clears the channel map. With no client it only rebuilds the list. Otherwise it collects
	 * every good whose 'КаналСбыта' property matches any value of the client's 'КаналСбыта'
	 * property, using table ids from the metadata. It then rebuilds the list so that the colours
	 * and the channel filter use the new data.
	 */
	void updateSalesHelp()
	{
		SalesHelps.clear();
		if (Doc.Client_2==null) { updateGoods(); return; }
		String sql=
				"SELECT ObjectID AS Good\r"
				+ "FROM Properties\r"
				+ "WHERE PropertyID='КаналСбыта' AND TableID="+Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id)
				+" AND Value IN (\r"
				+"  SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID="+Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id)+" AND ObjectID=?\r"
				+")\r"
				+"GROUP BY ObjectID";
			
		Cursor cursor= Globals.CurrentDatabase.Database.
				rawQuery(sql,new String[]{String.valueOf(Doc.Client_2.Id)});

		while(cursor.moveToNext()) {
			SalesHelp sh=new SalesHelp();
			sh.GoodId=cursor.getString(0);
			sh.Channel=true; 
			SalesHelps.put(sh.GoodId, sh);
		}
		cursor.close();
		updateGoods();
	}
	
	/**
	 * A non-zero baseColor, the good's own colour, always wins. When it is 0, goods in the channel
	 * map get 0xFF, and any other row keeps whatever colour it already had.
	 */
	void updateRowColor(InventoryRow row, int baseColor)
	{
		if (baseColor==0) {
			SalesHelp sh=SalesHelps.get(row.good.Id);
			if (sh!=null && sh.Channel) row.setColor(0xFF);
		} else {
			row.setColor(baseColor);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent ooData) {
		super.onActivityResult(requestCode, resultCode, ooData);
		// The printer is told about every returning activity, including cancelled ones, before the
		// result code is checked.
		if (docPrinter!=null) docPrinter.onExternalAppFinished();
		if (resultCode!=RESULT_OK) return;
		switch(requestCode) {
		case REQUEST_CODE_ROW_CHANGED:
			if (EditRow==null) return;
			// When the "HasCount" extra is missing, the count is read from "Count", which defaults
			// to 0.
			if (ooData.getBooleanExtra("HasCount", true)) {
				EditRow.setCount(ooData.getDoubleExtra("Count", 0));
			} else {
				EditRow.setCount(null);
			}
			EditRow.setUnit(Unit.Load(EditRow.good.Id, ooData.getStringExtra("UnitId")));
			// The editor returns a base-unit price, so it is scaled back to the chosen unit: a
			// base price of 10 with a coefficient of 12 gives 120.
			EditRow.setPrice(EditRow.getUnit().Coef*ooData.getDoubleExtra("BasePrice", 0));
			updateRowColor(EditRow, EditRow.getGood().getColor());
			// A row left without a count is removed from the document. Any other row is put into
			// the table, which also adds rows that getItem created only for display.
			boolean delete=!EditRow.hasCount();
			if (Doc.Table.containsKey(EditRow.good.Id)) {
				if (delete) Doc.Table.remove(EditRow.good.Id); else Doc.Table.put(EditRow.good.Id, EditRow);
			} else if (!delete) {
				Doc.Table.put(EditRow.good.Id, EditRow);
			}
			updateInfoFields();
			((GoodsTableAdapter)GoodsView.getAdapter()).notifyDataSetChanged();
			setModified(true);
			updateTitle();
			return;
		}
	}
	
	@Override
	String[] getGoodIdsForReport() {
		GoodsTableAdapter gta=(GoodsTableAdapter)GoodsView.getAdapter();
		String[] Ids= new String[gta.getCount()];
		for (int i=0; i< Ids.length; ++i) {
			Ids[i]=((InventoryRow)gta.getItem(i)).getGood().Id;
		}
		return Ids;
	}
	
	@Override
	void onBarcodeScanned(String BarCode, boolean IsChange) {
		super.onBarcodeScanned(BarCode, IsChange);
	   	Cursor cursor= Globals.CurrentDatabase.Database.
				   rawQuery("SELECT Goods.PARENT,Goods.ID,Units.ID FROM Goods INNER JOIN Units ON Units.Good=Goods.ID WHERE Units.BarCode=?1 LIMIT 1",new String[]{BarCode});
	    if (cursor.moveToFirst()) {
	      GoodGroupWidget filter=(GoodGroupWidget)findViewById(R.id.widgetFilter);
	      filter.set(GoodGroup.Load(cursor.getString(0)));
	      updateGoods();
	      String GoodId=cursor.getString(1);
	      Unit NewUnit=Unit.Load(GoodId, cursor.getString(2));
			GoodsTableAdapter ta=(GoodsTableAdapter)GoodsView.getAdapter();
	      for (int i=0; i<ta.getCount(); ++i) {
	        InventoryRow row=(InventoryRow)ta.getItem(i);
	        if (!row.getGood().Id.equals(GoodId)) continue;
	        GoodsView.setSelection(i);
	        // The row is put into the table before its count is raised. Rows that are not in the
	        // table are rebuilt on every getItem call, so an edit made only to such a row would be
	        // lost.
	        Doc.Table.put(GoodId, row);
	        row.setCount(row.getCount()+1);
	        // The base price is kept when the unit changes: 120 with a coefficient of 12 gives 10,
	        // and a scanned unit with a coefficient of 1 then gets a price of 10.
	        double oldBasePrice=row.getPrice()/row.getUnit().Coef;
	        row.setUnit(NewUnit);
	        row.setPrice(oldBasePrice*NewUnit.Coef);
			setModified(true);
			updateTitle();
	        if (IsChange) {
	          // With IsChange the row's editor opens as if it had been tapped.
	          OnRowClick.onItemClick(GoodsView.viewList, null, i, 0);
	        } else {
	          GoodsView.requestFocus();
	          GoodsView.invalidate();
	        }
	        break;
	      }
	    } else {
	      Toast.makeText(this, "Товар со штрихкодом "+BarCode+" не найден.", Toast.LENGTH_SHORT).show();
	    }
	    cursor.close();
	}
	
	/**
	 * Remembers the tapped row in EditRow for onActivityResult. It then opens OrderItemActivity
	 * with the good, count, unit, price type and base price, with the rest, bonus and history
	 * helpers turned off. Price and values can be edited only when the document is editable.
	 */
	AdapterView.OnItemClickListener OnRowClick=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			EditRow= (InventoryRow)GoodsView.getItemAtPosition(position);
			if (EditRow==null) return;
			Unit SelectedUnit=EditRow.getUnit();
			Log.assertTrue(SelectedUnit!=null,"unit is null");
		    
			Intent intent=new Intent();
			intent.setClass(Globals.context, OrderItemActivity.class);
			intent.setAction("EditRow");
			intent.putExtra("GoodId", EditRow.good.Id);
			intent.putExtra("Count", EditRow.getCount());
			if (SelectedUnit!=null) intent.putExtra("UnitId", SelectedUnit.Id); else intent.putExtra("UnitId", "");
			intent.putExtra("PriceTypeId", (Doc.PriceType_2!=null)?Doc.PriceType_2.Id:"");
			double BasePrice=EditRow.getPrice();
			// The price is converted back to a per-base-unit price. For example, a price of 120
			// with coefficient 12 gives a base price of
			// 10. A coefficient of 0 leaves the price unchanged.
			if (SelectedUnit!=null && SelectedUnit.Coef!=0) BasePrice=BasePrice/SelectedUnit.Coef;
			intent.putExtra("BasePrice", BasePrice);
			intent.putExtra("UseClientRestFacing", false);
			intent.putExtra("UseHistoryPlan", false);
			intent.putExtra("UseRest", false);
			intent.putExtra("UseBonus", false);
			intent.putExtra("ShowZeroCount", true);
			intent.putExtra("PriceEditable",Doc.Editable());
			intent.putExtra("Editable",Doc.Editable());
			startActivityForResult(intent, REQUEST_CODE_ROW_CHANGED);		
		}
		
	};
	
	OnSelectedListener OnFilterChanged=new OnSelectedListener() {
		@Override
		public void onSelected(View now) {
			updateGoods();
		}
	};
	
	/**
	 * Runs its query once, in the constructor, using the filter widget, the three flags, the
	 * channel map and the document table. A change to any of these needs a new adapter from
	 * updateGoods, which also closes the old cursor.
	 */
	class GoodsTableAdapter extends BaseAdapter {
		
		Cursor goodsCursor;
		int defaultColor=0, zebraBackColor=0;
		LayoutInflater inflator;
		
		public GoodsTableAdapter()
		{
			inflator= LayoutInflater.from(InventoryActivity.this);
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.colorForeground, tv, true);
			// The theme foreground colour; getView uses it for rows whose colour is 0.
			defaultColor=tv.data;
			
			GoodGroupWidget filter=(GoodGroupWidget)findViewById(R.id.widgetFilter);
			Object FilterValue=filter.get();
			
			HashMap<String,Integer> idCounts=new HashMap<String, Integer>();
			ArrayList<String> args=new ArrayList<String>();
				
			// The columns by index are: 0 good id, 1 good name, 2 unit id, 3 unit name, 4
			// coefficient, 5 weight, 6 unit type, 7 good colour, 8 price, 9 unit code. The price
			// comes from the document's price type, or else from the default type, or else is 0.
			// Only units with bit value 2 set in Type are joined, and <WHERE> is filled in below.
			String sql="SELECT Goods.Id,Goods.DESCR,Units.Id,Units.DESCR,Units.Coef, Units.Weight, Units.Type, Goods.Color,"+
				 "COALESCE(PricesSel.Price,PricesDef.Price,0),"+
				 "COALESCE(Units.Code,'') "+

				 "FROM Goods "+

				 "INNER JOIN Units ON (Units.Good=Goods.ID AND Units.Type&2=2) "+

				 "LEFT OUTER JOIN Prices AS PricesSel "+
				 "ON ((PricesSel.Good=Goods.ID) AND (PricesSel.PriceType='"+((Doc.PriceType_2!=null)?Doc.PriceType_2.Id:"")+"')) "+

				 "LEFT OUTER JOIN Prices AS PricesDef "+
				 "ON ((PricesDef.Good=Goods.ID) AND (PricesDef.PriceType='"+Globals.CurrentDatabase.getDefaultPriceType()+"')) <WHERE> "+

				 "ORDER BY Sort LIMIT 1000";
		
			String where;

	        // Counts the filters that work through the id list. A good passes only if it was
	        // counted that many times in idCounts. With both the channel filter and "Показать
	        // обработанные" on, oldCount is 2, so only goods that are in both the channel map and
	        // the document table remain.
	        int oldCount=0;
	        
	        if (filterPresent) {
	        	where="WHERE 1=1 AND Goods.Rest>0 ";
			} else
			{
				where="WHERE 1=1";
			}
			
	        if (filterChannel) {
	            //сначала получим набор Id товаров собранных по разным каналам продаж (и разным клиентам), но где есть канал клиента
	        	for (SalesHelp sh : SalesHelps.values())
	        	{
	        		if (!sh.Channel) continue;
	        		Integer idCount=idCounts.get(sh.GoodId);
	        		if (idCount==null) idCount=new Integer(1);
	        		else idCount=new Integer(idCount.intValue()+1);
	        		idCounts.put(sh.GoodId, idCount);
	        	}
	        	// The channel filter always adds one required hit. With an empty channel map, such
	        	// as when no client is set, the list ends up empty.
	        	oldCount=1;
	        }
			if (filterColored) where+=" AND Goods.Color<>0 ";
			if (FilterValue instanceof String) {
				if (!FilterValue.equals("Показать все")) {
					if (FilterValue.equals("Показать обработанные")) {
						oldCount++;
						for (InventoryRow row: Doc.Table.values()) {
							 Good good=row.getGood();
							 Integer idCount=idCounts.get(good.Id);
							 if (idCount==null) idCount=new Integer(1);
							 else idCount=new Integer(idCount.intValue()+1);
							 idCounts.put(good.Id, idCount);
						}
					} else {
		        		// Spaces become wildcards and the text is lower-cased and bound as a
		        		// parameter; for example "Red apple" becomes "%red%apple%".
		        		String newValue="%"+(((String)FilterValue).replace(" ", "%")).toLowerCase()+"%";		        		
		        		where+=" AND Goods.Extra LIKE ?";
		        		args.add(newValue);
					}
				}
			} else
			if (FilterValue instanceof GoodGroup) {
			   where+=" AND Goods.PARENT='"+((GoodGroup)FilterValue).Id+"'";
			}
			//оставляем только товары, прошедшие все включённые фильтры по списку Id
        	if (oldCount>0) {
        		// Starting with '' keeps the IN list syntactically valid when no id passes.
        		StringBuilder where_in=new StringBuilder(" AND Goods.ID IN (''");
        		Iterator<String> iter=idCounts.keySet().iterator();
        		while (iter.hasNext()) {
        			String id=iter.next();
        			if (idCounts.get(id).intValue()<oldCount) continue;
        			where_in.append(",'"+id+"'");
        		}
        		where+=where_in.append(")");
        	}

			sql=sql.replace("<WHERE>", where);
			goodsCursor= Globals.CurrentDatabase.Database.rawQuery(sql,args.toArray(new String[0]));
		}
		
		/**
		 * Closes the cursor; updateGoods and onDestroy call it before dropping the adapter.
		 */
		public void close()
		{
			goodsCursor.close();
		}

		@Override
		public int getCount() {
			return goodsCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			goodsCursor.moveToPosition(position);
			Good good=Good.Load(goodsCursor.getString(0));
			InventoryRow row=null;
			if (Doc.Table.containsKey(good.Id)) {
				row=Doc.Table.get(good.Id);
			} else {
				goodsCursor.moveToPosition(position);
				row=new InventoryRow();
				row.setGood(good);
				row.setUnit(new Unit(good.Id,goodsCursor.getString(2),goodsCursor.getString(3),goodsCursor.getDouble(4),goodsCursor.getDouble(5),goodsCursor.getInt(6),goodsCursor.getString(9)));
				row.setPrice(goodsCursor.getDouble(8)*row.getUnit().Coef);
			}
			updateRowColor(row, goodsCursor.getInt(7));
			return row;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View ReuseView, ViewGroup parent) {
			ViewGroup view;
			TextView GoodDesc,Count,Unit,Price,Sum;
			if (ReuseView == null) {
				view=(ViewGroup)inflator.inflate(R.layout.inventory_row_52, null);
			} else
			{
				view=(ViewGroup)ReuseView;
				LinearLayout cont=(LinearLayout)view.getChildAt(1);
				GoodDesc=(TextView)view.getChildAt(0);
				Count=(TextView)cont.getChildAt(0);
				Unit=(TextView)cont.getChildAt(1);
				Price=(TextView)cont.getChildAt(2);
				Sum=(TextView)cont.getChildAt(3);
			}
			GoodDesc=(TextView)view.findViewById(R.id.textGood);
			Count=(TextView)view.findViewById(R.id.textCount);
			Unit=(TextView)view.findViewById(R.id.textUnit);
			Price=(TextView)view.findViewById(R.id.textPrice);
			Sum=(TextView)view.findViewById(R.id.textSum);
			Count.setLayoutParams(new LinearLayout.LayoutParams(GoodsView.getColumnWidth(0),LinearLayout.LayoutParams.WRAP_CONTENT));
			Unit.setLayoutParams(new LinearLayout.LayoutParams(GoodsView.getColumnWidth(1),LinearLayout.LayoutParams.WRAP_CONTENT));
			Price.setLayoutParams(new LinearLayout.LayoutParams(GoodsView.getColumnWidth(2),LinearLayout.LayoutParams.WRAP_CONTENT));
			Sum.setLayoutParams(new LinearLayout.LayoutParams(GoodsView.getColumnWidth(3),LinearLayout.LayoutParams.WRAP_CONTENT));
			InventoryRow row=(InventoryRow)getItem(position);
			int color=row.getColor();
			if (color==0) color=defaultColor;
			// Forces full opacity on the colour; for example 0xFF becomes 0xFF0000FF.
			color|=0xff000000;
			GoodDesc.setTextColor(color);
			Count.setTextColor(color);
			Unit.setTextColor(color);
			Price.setTextColor(color);
			Sum.setTextColor(color);

			GoodDesc.setText(row.good.Descr);
			Count.setText(row.count.toString());
			Unit.setText(row.unit.toString());
			Price.setText(row.price.toString());
			Sum.setText(row.sum.toString());
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
	}
	
	/**
	 * Closes the old cursor and installs a new adapter, which runs the query again with the
	 * current filters.
	 */
	void updateGoods() 
	{
		ListAdapter adapter=GoodsView.getAdapter();
		if (adapter instanceof GoodsTableAdapter) ((GoodsTableAdapter)adapter).close();
		GoodsView.setAdapter(new GoodsTableAdapter());
	}
	
	@Override
	protected void onDestroy() {
		ListAdapter adapter=GoodsView.getAdapter();
		if (adapter instanceof GoodsTableAdapter) ((GoodsTableAdapter)adapter).close();
		super.onDestroy();
	}

	@Override
	public void onStartDocument(ExpressionEvaluator expressionEvaluator, String argsJsonArray) {
		TreeSet<InventoryRow> sortedRows = new TreeSet<InventoryRow>();
		for (InventoryRow row: Doc.Table.values())
			if(row.getCount() > 0)
				sortedRows.add(row);
		printState.rowCount = sortedRows.size();
		printState.rowsIterator = sortedRows.iterator();
		expressionEvaluator.setVariable("Doc", "Count", 0.0);
		expressionEvaluator.setVariable("Doc", "Bonus", 0.0);
		expressionEvaluator.setVariable("Doc", "CountWeight", 0.0);
		expressionEvaluator.setVariable("Doc", "BonusWeight", 0.0);
		expressionEvaluator.setVariable("Doc", "Count", 0.0);
		expressionEvaluator.setVariable("Doc", "Sum", 0.0);
		expressionEvaluator.setVariable("Doc", "VAT", 0.0);
	}

	@Override
	public void onStartPage(int page, ExpressionEvaluator expressionEvaluator) {
		expressionEvaluator.setVariable("Page", "Count", 0.0);
		expressionEvaluator.setVariable("Page", "Bonus", 0.0);
		expressionEvaluator.setVariable("Page", "CountWeight", 0.0);
		expressionEvaluator.setVariable("Page", "BonusWeight", 0.0);
		expressionEvaluator.setVariable("Page", "Count", 0.0);
		expressionEvaluator.setVariable("Page", "Sum", 0.0);
		expressionEvaluator.setVariable("Page", "VAT", 0.0);						
	}

	@Override
	public void setDocHeaderVariables(ExpressionEvaluator expressionEvaluator) {
		expressionEvaluator.setVariable("Doc", "Number", Doc.formatDocNumber());
		expressionEvaluator.setVariable("Doc", "Date", Formatter.formatDate(this, Doc.Date));
		expressionEvaluator.setVariable("Doc", "DateLong", Formatter.formatDateLong(this, Doc.Date));
		expressionEvaluator.setVariable("Doc", "Storage", Doc.Storage_2.Descr);
	}

	/**
	 * Valid only after onStartDocument has filled printState.
	 */
	@Override
	public int getRowCount() {
		return printState.rowCount;
	}

	@Override
	public void setDocRowVariables(int rowNum, ExpressionEvaluator expressionEvaluator) {
		InventoryRow docRow=printState.rowsIterator.next();
		Good good=docRow.getGood();
		Unit baseUnit=docRow.getUnit();
		double price=Math.round(docRow.getPrice()*100.0)/100.0;
		double sum=Math.round(docRow.getCount()*price*100.0)/100.0;
		expressionEvaluator.setVariable("Row", "GoodFullName", good.getFullName());
		expressionEvaluator.setVariable("Row", "GoodDescr", good.Descr);
		expressionEvaluator.setVariable("Row", "Count", docRow.getCount());
		expressionEvaluator.setVariable("Row", "UnitDescr", baseUnit.Descr);
		expressionEvaluator.setVariable("Row", "PackUnitDescr", "");
		expressionEvaluator.setVariable("Row", "PackUnitCoef", "");
		expressionEvaluator.setVariable("Row", "PackUnitCount", "");
		expressionEvaluator.setVariable("Row", "UnitWeight", baseUnit.Weight);
		// A coefficient of 0 is treated as 1, so the base price is then equal to the unit price.
		expressionEvaluator.setVariable("Row", "BasePrice", docRow.getPrice()/(baseUnit.Coef==0?1:baseUnit.Coef));
		expressionEvaluator.setVariable("Row", "UnitPrice", price);
		expressionEvaluator.setVariable("Row", "Sum", sum);
		
		String GTD=good.getGTD().trim();
		// An empty customs number or country is printed as "---".
		if (GTD.length()==0) GTD="---";
		expressionEvaluator.setVariable("Row", "GTD", GTD);
		String Country=good.getCountry().trim();
		if (Country.length()==0) Country="---";
		expressionEvaluator.setVariable("Row", "Country", Country);
		
		expressionEvaluator.setVariable("Page","Count", expressionEvaluator.getDoubleVariable("Page","Count")+docRow.getCount());
		expressionEvaluator.setVariable("Page","CountWeight", expressionEvaluator.getDoubleVariable("Page","CountWeight")+docRow.getCount()*baseUnit.Weight);
		expressionEvaluator.setVariable("Page","Sum", expressionEvaluator.getDoubleVariable("Page","Sum")+sum);
		
		expressionEvaluator.setVariable("Doc","Count", expressionEvaluator.getDoubleVariable("Doc","Count")+docRow.getCount());
		expressionEvaluator.setVariable("Doc","CountWeight", expressionEvaluator.getDoubleVariable("Doc","CountWeight")+docRow.getCount()*baseUnit.Weight);
		expressionEvaluator.setVariable("Doc","Sum", expressionEvaluator.getDoubleVariable("Doc","Sum")+sum);
	}

	@Override
	public void setPageHeaderVariables(ExpressionEvaluator expressionEvaluator) {
	}

	@Override
	public void setPageFooterVariables(ExpressionEvaluator expressionEvaluator) {
	}

	@Override
	public void setDocFooterVariables(ExpressionEvaluator expressionEvaluator) {
	}

	@Override
	public void onComplete() {
		try {
			docPrinter=null;
			if (!Doc.Printed) {
				Doc.Printed=true;
				Doc.Save();
				setModified(false);
				updateTitle();
			}
		} catch (MessageException e) {
			Log.alertError(this,e.getMessage());
		}
	}
}
