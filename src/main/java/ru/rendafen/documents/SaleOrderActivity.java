/*
 * Edits one order or sale document in a four-tab screen: a header tab whose widgets are bound to
 * the document's public fields by reflection, a goods grid fed by a filtered SQL cursor, a tab of
 * other fields, and a questionnaire form. onCreate runs init, which picks and loads the document,
 * and then prepareControls, either directly or after the backup-restore dialog. Row edits go out
 * to OrderItemActivity and come back through onActivityResult into Doc.Table. Client, contract and
 * firm changes run as a chain that passes a Runnable along, and the last step runs it after any
 * dialogs close. The print callbacks go through a sorted copy of the rows and add up page and
 * document totals.
 */
package ru.rendafen.documents;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.BuyerCheckRecipient;
import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocumentCheck;
import ru.rendafen.R;
import ru.rendafen.app.Formatter;
import ru.rendafen.communication.DataExchangeActivity;
import ru.rendafen.dbobjects.Client;
import ru.rendafen.dbobjects.Contract;
import ru.rendafen.dbobjects.Discount;
import ru.rendafen.dbobjects.Firm;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.GoodGroup;
import ru.rendafen.dbobjects.PriceType;
import ru.rendafen.dbobjects.Unit;
import ru.rendafen.dbwidgets.AnketaWidget;
import ru.rendafen.dbwidgets.BiDirectionalTableLayout;
import ru.rendafen.dbwidgets.CheckBoxWidget;
import ru.rendafen.dbwidgets.ClientWidget;
import ru.rendafen.dbwidgets.ContractWidget;
import ru.rendafen.dbwidgets.DateTimeWidget;
import ru.rendafen.dbwidgets.DateWidget;
import ru.rendafen.dbwidgets.DiscountWidget;
import ru.rendafen.dbwidgets.FirmWidget;
import ru.rendafen.dbwidgets.GoodGroupWidget;
import ru.rendafen.dbwidgets.NumberField;
import ru.rendafen.dbwidgets.PriceTypeWidget;
import ru.rendafen.dbwidgets.RequisitesWidget;
import ru.rendafen.dbwidgets.SomethingChanged;
import ru.rendafen.dbwidgets.TextWidget;

public class SaleOrderActivity extends TabDocActivity implements PrintableDocumentCheck
{
	/**
	 * Request code that OnRowClick uses to start the row editor. onActivityResult copies row data
	 * back only for this code.
	 */
	static final int REQUEST_CODE_ROW_CHANGED = 1;

	/**
	 * Typed reference to the edited document. init also stores it in the base class field, so both
	 * names refer to one object.
	 */
	SaleOrderDocument Doc;

	@Override
	public int getHeaderTableId() { return Doc.HeaderTable.Id; }

	@Override
	public int getTableTableId() { return Doc.TableTable.Id; }

	public BiDirectionalTableLayout GoodsView;
	/**
	 * Sales hints for the current client, keyed by good id. updateSalesHelp rebuilds the map, and
	 * it stays empty while no client is chosen. Row colouring, the plan-fill menu item, grid cells
	 * and the history and channel filters all read it.
	 */
	HashMap<String, SalesHelp> SalesHelps = new HashMap<String, SalesHelp>();
	/**
	 * The row last sent to the row editor. It can be a fresh OrderRow that is not yet in
	 * Doc.Table, and onActivityResult decides whether to add it, keep it or drop it.
	 */
	OrderRow EditRow = null;
	/**
	 * Grid filter flags set by the filter dialog. Every new GoodsTableAdapter reads them while
	 * building its query, and updateTitle greys the filter button when all four are false.
	 */
	boolean filterPresent = false;
	boolean filterHistory = false;
	boolean filterChannel = false;
	boolean filterColored = false;

	/**
	 * One grouped result row of the updateSalesHelp query. Plan may be a number or an expression
	 * that mentions КонОстаток, History is shown as text, and Channel is true when the good shares
	 * a КаналСбыта property value with the client.
	 */
	class SalesHelp
	{
		public String GoodId;
		public String Plan;
		public String History;
		public boolean Channel;
	}

	/**
	 * Returns false after calling finish() when the user lacks rights or the DocType is unknown,
	 * so onCreate stops before touching any widget. For "Order" the document object is created
	 * before the rights check; for "Sale" it is created after.
	 */
	boolean init()
	{
		Intent it = getIntent();

		String docType = it.getStringExtra("DocType");
		if( docType.equals("Order") )
		{
			Doc = new OrderDocument();
			if( !UserSettings.INSTANCE.isOrderEnabled(Globals.CurrentDatabase.Database) )
			{
				Log.trace("Недостаточно прав для использования документа Заявка");
				Log.logError("Недостаточно прав для использования документа Заявка");
				finish();
				return false;
			}
		}
		else if( docType.equals("Sale") )
		{
			if( !UserSettings.INSTANCE.isSaleEnabled(Globals.CurrentDatabase.Database) )
			{
				Log.trace("Недостаточно прав для использования документа Продажа");
				Log.logError("Недостаточно прав для использования документа Продажа");
				finish();
				return false;
			}

			Doc = new SaleDocument();
		}

		// The base class gets the same object, and it gets it before the null check below.
		super.Doc = Doc;

		Log.assertTrue(Doc != null, "Неизвестный вид документа.");

		if( Doc == null )
		{
			Log.logError("Неизвестный вид документа.");
			finish();
			return false;
		}

		// "New" starts an empty document and "Open" loads the one whose id is in the "ID" extra, 0
		// if absent. Any other action leaves the document as it was constructed.
		if( it.getAction().equals("New") )
			Doc.New();
		else if( it.getAction().equals("Open") )
		{
			int docId = it.getIntExtra("ID", 0);
			Doc.Load(docId);
		}

		TabHost tabs = getTabHost();
		// The layout is inflated into the tab content first, so the view1..view4 ids that the tab
		// specs below refer to already exist.
		LayoutInflater.from(this).inflate(R.layout.order_53, tabs.getTabContentView(), true);

		tabs.addTab(tabs.newTabSpec("tab1").setIndicator("Клиент").setContent(R.id.view1));
		tabs.addTab(tabs.newTabSpec("tab2").setIndicator("Товары").setContent(R.id.view2));
		tabs.addTab(tabs.newTabSpec("tab3").setIndicator("Прочее").setContent(R.id.view3));
		tabs.addTab(tabs.newTabSpec("tab4").setIndicator("Анкета").setContent(R.id.view4));

		// Each of the four indicators is set to 40 dp, converted to pixels with the screen
		// density; density 2.0 gives 80 px. Indices 0 to 3 follow the order of addTab above.
		float dp = getResources().getDisplayMetrics().density;
		ViewGroup.LayoutParams params = tabs.getTabWidget().getChildAt(0).getLayoutParams();
		params.height = (int) (dp * 40);
		tabs.getTabWidget().getChildAt(0).setLayoutParams(params);

		params = tabs.getTabWidget().getChildAt(1).getLayoutParams();
		params.height = (int) (dp * 40);
		tabs.getTabWidget().getChildAt(1).setLayoutParams(params);

		params = tabs.getTabWidget().getChildAt(2).getLayoutParams();
		params.height = (int) (dp * 40);
		tabs.getTabWidget().getChildAt(2).setLayoutParams(params);

		params = tabs.getTabWidget().getChildAt(3).getLayoutParams();
		params.height = (int) (dp * 40);
		tabs.getTabWidget().getChildAt(3).setLayoutParams(params);

		// Scanned codes from the attached scanner end up in onBarcodeScanned.
		attachExternalBarcodeScanner();

		return true;
	}

	/**
	 * Binds each header widget to a public field of SaleOrderDocument, found by name through
	 * reflection. Binding errors are swallowed silently, except for requisites, which are logged.
	 * The update calls at the end run in a fixed order, and setModified(false) comes after them so
	 * the initial fill does not count as an edit. For a new document it can also preselect a
	 * client passed in the intent.
	 */
	public void prepareControls(boolean isNew)
	{
		DateWidget pickDate = (DateWidget)findViewById(R.id.TextDocDate);
		pickDate.setOnSelectedListener(onSomeReqChanged);
		try
		{
			pickDate.Bind(Doc, SaleOrderDocument.class.getField("Date"));
		}
		catch(Exception e) {}
		
		CheckBoxWidget checkPassable = (CheckBoxWidget)findViewById(R.id.checkPassable);
		checkPassable.setOnSelectedListener(onSomeReqChanged);
		try
		{
			checkPassable.Bind(Doc, SaleOrderDocument.class.getField("Passable"));
		}
		catch(Exception e) {}
		
		TextView textNum = (TextView)findViewById(R.id.textDocNum);
		// Shows the document kind's description, then " №" and the document number.
		textNum.setText(DocInfo.fromClass(Doc.getClass()).Descr+" №"+Integer.toString(Doc.Number));

		FirmWidget firmSpinner = (FirmWidget)findViewById(R.id.SpinnerFirm);
		try
		{
			firmSpinner.Bind(Doc, SaleOrderDocument.class.getField("Firm"));
		}
		catch(Exception e) {}
		firmSpinner.setOnSelectedListener(new OnSelectedListener()
		{
			public void onSelected(View view) { SaleOrderActivity.this.OnFirmChanged(); }
		});

		ClientWidget clientWidget = (ClientWidget)findViewById(R.id.widgetClient);
		try
		{
			clientWidget.Bind(Doc, SaleOrderDocument.class.getField("Client"));
		}
		catch(Exception e) {}
		clientWidget.setOnSelectedListener(OnSelectClient);

		ContractWidget contractSpinner = (ContractWidget)findViewById(R.id.SpinnerContract);
		try
		{
			contractSpinner.Bind(Doc, SaleOrderDocument.class.getField("Contract"));
		}
		catch(Exception e) {}
		contractSpinner.setOnSelectedListener(new OnSelectedListener()
		{
			public void onSelected(View view) { SaleOrderActivity.this.OnContractChanged(null); }
		});

		// Limits the contract list to the current client's contracts.
		if( Doc.Client_2 != null )
			contractSpinner.setClientId(Doc.Client_2.Id);

		PriceTypeWidget typeSpinner = (PriceTypeWidget)findViewById(R.id.SpinnerPriceType);
		try
		{
			typeSpinner.Bind(Doc, SaleOrderDocument.class.getField("PriceType"));
		}
		catch(Exception e) {}
		typeSpinner.setOnSelectedListener(new OnSelectedListener()
		{
			public void onSelected(View view) { SaleOrderActivity.this.OnPriceTypeChanged(null); }
		});

		DiscountWidget discountSpinner = (DiscountWidget)findViewById(R.id.widgetDiscount);
		try
		{
			discountSpinner.Bind(Doc, SaleOrderDocument.class.getField("Discount"));
		}
		catch(Exception e) {}
		discountSpinner.setOnSelectedListener(new OnSelectedListener()
		{
			public void onSelected(View view) { SaleOrderActivity.this.OnDiscountChanged(); }
		});

		Button buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(onSendClick);

		Button buttonBackgroundSend = (Button) findViewById(R.id.buttonBackgroundSend);
		buttonBackgroundSend.setOnClickListener(onBackgroundSendClick);

		ImageButton buttonFilter = (ImageButton) findViewById(R.id.buttonFilter);
		buttonFilter.setOnClickListener(onFilterClick);

		GoodGroupWidget groupWidget = (GoodGroupWidget)findViewById(R.id.widgetFilter);
		// The two special entries sit in front of the groups. An existing document opens on
		// "Показать заказ", so the grid first shows only rows that already carry data.
		groupWidget.setSpecialItems(new String[] { "Показать все", "Показать заказ" });
		if( ! isNew )
		{
			groupWidget.set("Показать заказ");
		}
		groupWidget.setOnSelectedListener(OnFilterChanged);

		ImageButton buttonSearch = (ImageButton) findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				// Opens the system search UI with this activity as its target component.
				searchManager.startSearch(null, false, getComponentName(), null, false);
			}
		});

		GoodsView = (BiDirectionalTableLayout) this.findViewById(R.id.GoodsView);
		GoodsView.setOnItemClickListener(OnRowClick);

		TextWidget commentWidget = (TextWidget)findViewById(R.id.widgetComment);
		try
		{
			commentWidget.Bind(Doc, SaleOrderDocument.class.getField("Comment"));
		}
		catch(Exception e) {}
		commentWidget.setOnSelectedListener(onSomeReqChanged);

		DateTimeWidget timeDeliver = (DateTimeWidget) findViewById(R.id.WidgetDeliver);
		timeDeliver.setOnSelectedListener(onSomeReqChanged);
		try
		{
			timeDeliver.Bind(Doc, SaleOrderDocument.class.getField("Delivery"));
		}
		catch(Exception e) {}

		CheckBoxWidget checkSelfDeliver = (CheckBoxWidget) findViewById(R.id.WidgetSelfDeliver);
		checkSelfDeliver.setOnSelectedListener(onSomeReqChanged);
		try
		{
			checkSelfDeliver.Bind(Doc, SaleOrderDocument.class.getField("SelfDeliver"));
		}
		catch(Exception e) {}

		Button buttonCategories = (Button) findViewById(R.id.buttonCategories);
		buttonCategories.setOnClickListener(onCategoriesClick);

		RequisitesWidget requisitesWidget = (RequisitesWidget)findViewById(R.id.viewReq);
		// The table id depends only on whether the document is an OrderDocument. The widget also
		// receives the document itself as its linked object.
		requisitesWidget.tableID = Doc instanceof OrderDocument ? 14 : 12;
		requisitesWidget.linkedObject = Doc;
		try
		{
			requisitesWidget.Bind(Doc, SaleOrderDocument.class.getField("Requisites"));
		}
		catch (Exception e) { Log.logError(e); }

		requisitesWidget.setOnSelectedListener(onSomeReqChanged);

		AnketaWidget anketaWidget = (AnketaWidget) findViewById(R.id.anketaMain);
		anketaWidget.setOnSomethingChanged(new SomethingChanged()
		{
			public void onSomethingChanged()
			{
				SaleOrderActivity.this.setModified(true);
				updateTitle();
			}
		});
		updateAnketa();

		// updateGoods builds the grid here before the sales hints are loaded. updateSalesHelp then
		// reloads the hints and rebuilds the grid, so row colours and the history and channel
		// filters use the client's data.
		updateInfoFields();
		updateClientInfo();
		updateGoods();
		setModified(false);
		updateTitle();
		updateSalesHelp();

		// Long-press menus on grid rows are built by onCreateContextMenu and handled by
		// onContextItemSelected.
		registerForContextMenu(GoodsView.viewList);

		if( isNew )
		{
			// Fires OnSelectClient by hand with a null view, so a client passed by the caller runs
			// the same firm, contract, price-type and questionnaire chain as a client picked by
			// the user.
			String clientId = getIntent().getStringExtra("Client");
			if( clientId != null )
			{
				Client client = Client.Load(clientId);
				clientWidget.set(client);
				OnSelectClient.onSelected(null);
			}
			if( Doc.Client_2 != null )
				contractSpinner.setClientId(Doc.Client_2.Id);
		}
	}

	/**
	 * When a backup id exists, controls are not bound until the user answers the restore dialog.
	 * Every path out of it (yes, no or cancel) ends in prepareControls. showSentMessage is shown
	 * only on the path without a backup.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if ( !init() )
			return;

		int actBackupId = Doc.GetBackupId();
		if( actBackupId != 0 )
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setMessage("В предыдущий раз работа с документом была завершена некорректно. Восстановить документ?");
			builder.setPositiveButton("Да", onRecoverFromBackup);
			builder.setNegativeButton("Нет", onDeleteBackup);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					SaleOrderActivity.this.Doc.ClearBackup();
					prepareControls(getIntent().getAction().equals("New"));
				}
			});

			builder.show();
		}
		else
		{
			prepareControls(getIntent().getAction().equals("New"));
			
			showSentMessage();
		}
	}

	/**
	 * Hides the questionnaire tab when the document has no form id or the Forms table has no
	 * non-empty body for it. Otherwise it builds the form from the body, linked to the client, and
	 * then fills it with the saved answers in Doc.FormAnswer.
	 */
	void updateAnketa()
	{
		// Index 3 is the fourth tab added in init, the "Анкета" tab.
		Object anketaTab = getTabHost().getTabWidget().getChildTabViewAt(3);
		if( Doc.ClientAnketaForm.length() == 0 )
		{
			((View) anketaTab).setVisibility(View.INVISIBLE);
			return;
		}

		SQLiteDatabase db = Globals.CurrentDatabase.Database;
		String sql = "SELECT Body FROM Forms WHERE ID=?";
		Cursor cursor = db.rawQuery(sql, new String[] { Doc.ClientAnketaForm });
		String body = "";
		if( cursor.moveToNext() )
		{
			body = cursor.getString(0);
		}
		cursor.close();

		if( body.length() == 0 )
		{
			((View) anketaTab).setVisibility(View.INVISIBLE);
			return;
		}
		else
			((View) anketaTab).setVisibility(View.VISIBLE);

		AnketaWidget anketaWidget = (AnketaWidget) findViewById(R.id.anketaMain);
		ByteArrayInputStream stream = null;
		try
		{
			// Every Java platform must support UTF-8, so this catch is not expected to run.
			stream = new ByteArrayInputStream(body.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)	{}

		try
		{
			anketaWidget.loadForm(stream, Doc.ClientAnketaForm != null ? Doc.Client_2 : null);
		}
		catch (MessageException e)
		{
			Log.alertError(this, e);
		}
		// The answers are loaded after loadForm, and this happens even when loadForm reported an
		// error.
		anketaWidget.load(Doc.FormAnswer);
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Forces the grid to lay out again for the new screen size and orientation.
		GoodsView.forceLayout();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// onContextItemSelected matches these titles as exact strings, so a change here must also
		// be made there.
		menu.add("Сделать фото");
		menu.add("Смотреть фото");
		menu.add("Описание");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Rows are looked up by list position, and rows whose good has no id are ignored.
		OrderRow selItem = (OrderRow)GoodsView.getItemAtPosition(info.position);
		if( selItem == null )
			return false;

		Good good = selItem.getGood();
		if( good.Id == null )
			return false;

		if( item.getTitle().equals("Сделать фото") )
		{
			takeGoodPhoto(good);
		}
		else if( item.getTitle().equals("Смотреть фото") )
		{
			showGoodPhotos(good);
		}
		else if( item.getTitle().equals("Описание") )
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			// The control character '\017' in the long description is turned into line breaks for
			// display.
			builder.setMessage(good.getLongDescr().replace('\017', '\n'));
			builder.show();
		}

		// Returns the base class result even when an item was handled here.
		return super.onContextItemSelected(item);
	}

	/**
	 * Reloads the document from its backup id and binds controls as for an existing document. The
	 * restored data is marked modified because it has not been saved as the document yet.
	 */
	DialogInterface.OnClickListener onRecoverFromBackup = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			int actBackupId = Doc.GetBackupId();
			Doc.Load(actBackupId);
			prepareControls(false);
			setModified(true);
		}
	};

	/**
	 * Throws the backup away and binds controls according to the original intent action.
	 */
	DialogInterface.OnClickListener onDeleteBackup = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			Doc.ClearBackup();
			prepareControls(getIntent().getAction().equals("New"));
		}
	};

	/**
	 * The shown dialog is kept in dlg so the OK listener below can read its check boxes. The boxes
	 * start from the current flags.
	 */
	View.OnClickListener onFilterClick = new View.OnClickListener()
	{
		Dialog dlg = null;

		public void onClick(View view)
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(SaleOrderActivity.this);
			LayoutInflater inflater = LayoutInflater.from(SaleOrderActivity.this);
			View filterView = inflater.inflate(R.layout.order_filter_53, null);
			builder.setView(filterView);

			((CheckBox)filterView.findViewById(R.id.checkPresent)).setChecked(filterPresent);
			((CheckBox)filterView.findViewById(R.id.checkHistory)).setChecked(filterHistory);
			((CheckBox)filterView.findViewById(R.id.checkChannel)).setChecked(filterChannel);
			((CheckBox)filterView.findViewById(R.id.checkColored)).setChecked(filterColored);

			builder.setPositiveButton("ОК", onFilterChanged);
			dlg = builder.show();
		}

		DialogInterface.OnClickListener onFilterChanged = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// On OK the four flags are copied back, the grid is rebuilt with them, and
				// updateTitle recolours the filter button.
				filterPresent = ((CheckBox)dlg.findViewById(R.id.checkPresent)).isChecked();
				filterHistory = ((CheckBox)dlg.findViewById(R.id.checkHistory)).isChecked();
				filterChannel = ((CheckBox)dlg.findViewById(R.id.checkChannel)).isChecked();
				filterColored = ((CheckBox)dlg.findViewById(R.id.checkColored)).isChecked();

				SaleOrderActivity.this.updateGoods();

				SaleOrderActivity.this.updateTitle();
			}
		};

	};

	MenuItem.OnMenuItemClickListener onPrintClick = new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			// Returning false leaves the menu item to normal handling after printing starts.
			printDocument();
			return false;
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		
		MenuItem reportWidget = menu.add("Отчёт");
		reportWidget.setOnMenuItemClickListener(onReportsClick);

		MenuItem printItem = menu.add("Печать");
		printItem.setOnMenuItemClickListener(onPrintClick);
		
		MenuItem scanItem = menu.add("Штрихкод");
		scanItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				startExternalBarcodeApp();
				return false;
			}
		});
		
		if( !Doc.Sent )
		{
			MenuItem listWidget = menu.add("Кол-во=План");
			listWidget.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// For each good with a sales hint, sets the count to its evaluated plan in the
					// good's base unit. Goods without a base unit are skipped, and so are rows
					// that already have a count or bonus. Rows that do not exist yet are created.
					ExpressionEvaluator evaluator = new ExpressionEvaluator(SaleOrderActivity.this);
					for(SalesHelp salesHelp : SalesHelps.values())
					{
						OrderRow row = Doc.Table.get(salesHelp.GoodId);
						Good good = Good.Load(salesHelp.GoodId);
						Unit baseUnit = good.getBaseUnit();
						if( baseUnit == null )
							continue;
						if( row == null )
						{
							row = new OrderRow();
							row.setGood(good);
						}
						else if( row.getCount()+row.getBonus() > 0 )
							continue;

						// With no client rest known, a plan that refers to КонОстаток cannot be
						// evaluated, so that good is skipped. Any other plan is evaluated with a
						// rest of 0.
						Double rest = row.getClientRest();
						if( rest == null )
						{
							if( salesHelp.Plan.contains("КонОстаток") )
								continue;
							rest = 0.0;
						}

						// Passes the client rest to the expression evaluator under the names given
						// here.
						evaluator.setVariable("Rest", "КонОстаток", rest);

						double plan = 0;
						try
						{
							if( salesHelp.Plan != null && salesHelp.Plan.length() > 0 )
							{
								String sPlan = evaluator.evaluate(salesHelp.Plan);
								// The result is parsed with the server number format and clamped
								// at zero. Goods without fractional quantities are rounded, so
								// "12.7" becomes 13 and "-3" becomes 0. Any evaluation or parse
								// error leaves the plan at 0, and the good is skipped.
								plan = Math.max(0, CommonFormats.INSTANCE.getFormatDoubleToServer().parse(sPlan).doubleValue());
								if( ! good.getFract() )
									plan = Math.round(plan);
							}
						}
						catch (Exception e) { }
						if( plan <= 0 )
							continue;

						// Converts the row to the base unit with coef = row unit Coef / base unit
						// Coef. Bonus, client rest and facing are rescaled; for a box of Coef 12
						// and a base of Coef 1, a bonus of 2 becomes 24. Count is not rescaled
						// because the plan overwrites it next. The price is taken from the good
						// for the document's price type.
						if( ! row.getUnit().equals(baseUnit) )
						{
							double coef = row.getUnit().Coef / baseUnit.Coef;
							row.setBonus(row.getBonus()*coef);
							Double clientRest = row.getClientRest();
							if( clientRest != null )
								row.setClientRest(clientRest*coef);
							Double clientFacing = row.getClientFacing();
							if( clientFacing != null )
								row.setClientFacing(clientFacing*coef);
							row.setUnit(baseUnit);
							row.setPrice(good.getPrice(SaleOrderActivity.this.Doc.PriceType_2.Id));
						}

						row.setCount(plan);
						// New rows enter the document here, keyed by good id like every other row.
						Doc.Table.put(good.Id, row);
					}
					// One evaluator serves the whole loop and is closed once at the end.
					// Afterwards the grid, totals and title are refreshed and the document is
					// marked modified.
					evaluator.close();
					updateGoods();
					updateInfoFields();
					setModified(true);
					updateTitle();
					return false;
				}
			});
			MenuItem correctionMI = menu.add("Коррекция");
			correctionMI.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// The document is saved before the exchange starts. If saving fails, the error
					// is shown and no exchange is started.
					try
					{
						Doc.Save(false);
					}
					catch (MessageException e)
					{
						Log.alertError(SaleOrderActivity.this, e);
						Log.logError(e);
						return false;
					}
					Intent it = new Intent();
					it.setClass(Globals.context, DataExchangeActivity.class);
					it.setAction("ImproveDocument");
					it.putExtra("DocID", Doc.Number);
					it.putExtra("DocClass", SaleOrderActivity.this.Doc.getClass().getName());
					// Starts the exchange screen with action "ImproveDocument", the document
					// number and the document class name. onActivityResult does no row handling
					// for request code 3.
					startActivityForResult(it, 3);
					return false;
				}
			});
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	String[] getGoodIdsForReport()
	{
		GoodsTableAdapter adapter = (GoodsTableAdapter)GoodsView.getAdapter();
		String[] retval = new String[adapter.getCount()];
		for(int i = 0; i < retval.length; i++)
		{
			OrderRow row = (OrderRow)adapter.getItem(i);
			retval[i] = row.getGood().Id;
		}
		return retval;
	}

	/**
	 * Discounted document total from the last updateInfoFields run. updateTitle appends it to the
	 * title.
	 */
	double sum = 0;

	/**
	 * Sum counts only count times price, with no bonus. Each row is money-rounded and then
	 * discounted. Weight and quantity include the bonus. totalCount is in base units through the
	 * unit Coef, and baseCount divides that by the default unit's Coef; a zero Coef is skipped.
	 * Example: 3 boxes plus 1 bonus, box Coef 12 and weight 6, default unit Coef 6, gives 24 kg,
	 * 48 base units and 8 default units.
	 */
	void updateInfoFields()
	{
		sum = 0;
		double totalWeight = 0, totalCount = 0, baseCount = 0;

		double discountKoeff = Doc.Discount_2 != null ? Doc.Discount_2.getDiscount() : 0;

		Collection<OrderRow> items = Doc.Table.values();
		for(OrderRow item : items)
		{
			double nowSum = MoneyUtils.Companion.roundMoney(item.getPrice()*item.getCount());
			nowSum = MoneyUtils.Companion.applyDiscount(nowSum, discountKoeff);
			sum += nowSum;
			totalWeight += (item.getCount()+item.getBonus())*item.getUnit().Weight;
			double nowCount = (item.getCount()+item.getBonus())*item.getUnit().Coef;
			totalCount += nowCount;
			Unit baseUnit = item.getGood().getDefaultUnit();
			if( baseUnit != null && baseUnit.Coef != 0 )
				baseCount += nowCount / baseUnit.Coef;
		}

		TextView sumWidget = (TextView)findViewById(R.id.textSum);
		NumberField sumField = new NumberField(sum, CommonFormats.INSTANCE.getFormatSum(), true);
		sumWidget.setText(sumField.toString());

		TextView totalWeightWidget = (TextView)findViewById(R.id.textTotalWeight);
		totalWeightWidget.setText(Formatter.formatDoubleTrimZeros(totalWeight) + " кг.");

		TextView totalCountWidget = (TextView)findViewById(R.id.textTotalCount);
		totalCountWidget.setText(String.format("%s (баз.), %s(осн.)",
				Formatter.formatDoubleTrimZeros(totalCount), Formatter.formatDoubleTrimZeros(baseCount)));
		
		updateTitle();
	}
	
	/**
	 * Appends the formatted sum to the base title, then enables or disables every editing widget
	 * from Doc.Editable(). Price type and discount also need the client's own editable flags when
	 * a client is set. This runs after most changes, so it also keeps the filter button's look in
	 * step with the flags.
	 */
	void updateTitle()
	{
		super.updateTitle();
		setTitle(String.valueOf(getTitle()) + " " + Formatter.formatSum(getResources(), sum, true, true));

		boolean editable = Doc.Editable();
		((DateWidget)findViewById(R.id.TextDocDate)).setEnabled(editable);
		((CheckBoxWidget)findViewById(R.id.checkPassable)).setEnabled(editable);
		((FirmWidget)findViewById(R.id.SpinnerFirm)).setEnabled(editable);
		((ClientWidget)findViewById(R.id.widgetClient)).setEnabled(editable);
		((ContractWidget)findViewById(R.id.SpinnerContract)).setEnabled(editable);
		
		PriceTypeWidget priceTypeSpinner = (PriceTypeWidget)findViewById(R.id.SpinnerPriceType);
		if( Doc.Client_2 != null )
		{
			priceTypeSpinner.setEnabled(editable && Doc.Client_2.getPriceTypeEditable());
		}
		else
			priceTypeSpinner.setEnabled(editable);

		DiscountWidget discountSpinner = (DiscountWidget)findViewById(R.id.widgetDiscount);
		if( Doc.Client_2 != null )
		{
			discountSpinner.setEnabled(editable && Doc.Client_2.getDiscountEditable());
		}
		else
			discountSpinner.setEnabled(editable);

		GoodsView.setEnabled(editable);

		ImageButton buttonFilter = (ImageButton)findViewById(R.id.buttonFilter);
		if( filterChannel || filterColored || filterHistory || filterPresent )
		{
			buttonFilter.clearColorFilter();
		}
		else
		{
			// Each of red, green and blue becomes 0.3 times (R+G+B) and alpha is unchanged, so the
			// button is drawn grey. Pure red (255,0,0) becomes (76.5,76.5,76.5).
			float[] matrix = new float[] {
					0.3f, 0.3f, 0.3f, 0, 0,
					0.3f, 0.3f, 0.3f, 0, 0,
					0.3f, 0.3f, 0.3f, 0, 0,
					0,    0,    0,    1, 0};
			ColorMatrix colorTransform = new ColorMatrix(matrix);
			ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
			buttonFilter.setColorFilter(colorFilter);
		}

		TextWidget commentWidget = (TextWidget)findViewById(R.id.widgetComment);
		commentWidget.setEnabled(editable);
		commentWidget.setFocusable(editable);

		((DateTimeWidget)findViewById(R.id.WidgetDeliver)).setEnabled(editable);
		((CheckBoxWidget)findViewById(R.id.WidgetSelfDeliver)).setEnabled(editable);
		findViewById(R.id.viewReq).setEnabled(editable);
		
		((AnketaWidget)findViewById(R.id.anketaMain)).setEnabled(editable);
	}

	/**
	 * Clears the hints, and without a client it leaves them empty. The union joins the SalesHelp
	 * rows for the client (channel 0) with goods whose КаналСбыта value matches one of the
	 * client's (channel 1). Grouping by good then merges them. MAX keeps a non-empty plan or
	 * history over the '' of channel rows, because in SQLite any non-empty text sorts after ''. A
	 * SUM of Channel above 0 marks a channel match. The grid is rebuilt at the end.
	 */
	void updateSalesHelp()
	{
		SalesHelps.clear();
		if( Doc.Client_2 == null )
			return;

		// Table ids come from the database metadata and are written into the SQL. The client id is
		// bound twice, once for each branch of the union.
		String goodsTableId = Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
		String clientsTableId = Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id);
		String clientId = String.valueOf(Doc.Client_2.Id);

		String sql =
				"SELECT Good, MAX(SalesPlan), MAX(SalesHistory), SUM(Channel) FROM (\n" +
						"  SELECT SalesHelp.Good AS Good, SalesHelp.SalesPlan AS SalesPlan, SalesHelp.SalesHistory AS SalesHistory, 0 AS Channel\n" +
						"  FROM SalesHelp\n" +
						"     INNER JOIN Goods ON Goods.ID=SalesHelp.Good\n" +
						"  WHERE SalesHelp.Client=?\n" +
						"  UNION ALL\n" +
						"  SELECT Properties.ObjectID AS Good, '' AS SalesPlan, '' AS SalesHistory, 1 AS Channel\n" +
						"  FROM Properties\n" +
						"     INNER JOIN Goods ON Goods.ID=Properties.ObjectID\n" +
						"  WHERE Properties.PropertyID='КаналСбыта' AND Properties.TableID=" + goodsTableId + " AND Properties.Value IN (\n" +
						"    SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=" + clientsTableId + " AND ObjectID=?\n" +
						"  )\n" +
						") AS BigTable\n" +
						"GROUP BY Good";
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] { clientId, clientId });

		SalesHelp salesHelp;
		while( cursor.moveToNext() )
		{
			salesHelp = new SalesHelp();
			salesHelp.GoodId = cursor.getString(0);
			salesHelp.Plan = cursor.getString(1);
			salesHelp.History = cursor.getString(2);
			salesHelp.Channel = cursor.getInt(3) > 0;
			SalesHelps.put(salesHelp.GoodId, salesHelp);
		}
		cursor.close();

		updateGoods();
	}

	/**
	 * Grid adapter that owns one cursor, opened in its constructor. updateGoods closes the old
	 * cursor before replacing the adapter, and onDestroy closes the last one. Rows are built on
	 * demand in getItem.
	 */
	class GoodsTableAdapter extends BaseAdapter implements DocRowAdapter.CellTextAdapter
	{
		Cursor goodsCursor;
		DocRowAdapter docRowAdapter;
		int defaultColor;
		/**
		 * -1 matches no position. When getView renders the stored position, it marks that row
		 * pressed once and resets the field.
		 */
		int selectedItemIndex = -1;

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		/**
		 * Builds the query around a WHERE_TAG placeholder. Each active filter replaces the tag
		 * with its clause followed by the tag again, so clauses pile up in order. The tag is
		 * finally replaced by ORDER BY and LIMIT. Column order: 0 good id, 1 name, 2 to 6 unit id,
		 * name, Coef, Weight and Type, 7 GoodRest, 8 price, 9 colour, 10 unit code.
		 */
		public GoodsTableAdapter()
		{
			docRowAdapter = new DocRowAdapter(SaleOrderActivity.this, Doc);
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = SaleOrderActivity.this.getTheme();
			// The theme's foreground colour, used for title text when a row has colour 0.
			theme.resolveAttribute(android.R.attr.colorForeground, typedValue, true);
			defaultColor = typedValue.data;

			String goodColumn;
			ArrayList<String> params = new ArrayList<String>();
			GoodGroupWidget groupWidget = (GoodGroupWidget) findViewById(R.id.widgetFilter);
			Object filterItem = groupWidget.get();

			final String WHERE_TAG = " <WHERE> ";
			// Only units with bit 2 set in Type are joined. The price falls back from the
			// document's price type to the default price type, then to 0. With van selling, the
			// rest also includes Goods.Acts and this document's saved rows, converted with their
			// unit Coef.
			String SQL = "SELECT Goods.Id,Goods.DESCR,Units.Id,Units.DESCR,Units.Coef, Units.Weight, Units.Type, Goods.Rest"+
					(UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) ?
							"+Goods.Acts+COALESCE((CurActs.Count+CurActs.Bonus)*CurActs.Coef,0)" : "")+" AS GoodRest, " +
					"COALESCE(PricesSel.Price,PricesDef.Price,0), Goods.Color,COALESCE(Units.Code,'') "+
					"FROM Goods " +
					"  INNER JOIN Units ON (Units.Good=Goods.ID AND Units.Type&2=2) " +
					"  LEFT OUTER JOIN Prices AS PricesSel ON ((PricesSel.Good=Goods.ID) AND (PricesSel.PriceType='" +
					(Doc.PriceType_2 != null ? Doc.PriceType_2.Id : "") +
					"')) " +
					"  LEFT OUTER JOIN Prices AS PricesDef ON ((PricesDef.Good=Goods.ID) AND (PricesDef.PriceType='" + Globals.CurrentDatabase.getDefaultPriceType() + "')) ";
			if( UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) )
			{
				SQL += "  LEFT OUTER JOIN "+Doc.TableTable.Name+" AS CurActs ON ((CurActs.Doc="+Integer.toString(Doc.Number)+") AND (CurActs.Good=Goods.ID)) ";
			}

			SQL += WHERE_TAG;

			// goodFilters counts, for each good id, how many of the list filters (history,
			// channel, order) the good passed. filterCount counts the active list filters. Each
			// source is keyed by good id, so a good gains at most 1 per filter.
			HashMap<String, Integer> goodFilters = new HashMap<String, Integer>();
			int filterCount = 0;
			if( filterPresent )
			{
				// "1=1" lets every later clause start with AND. GoodRest is the alias from the
				// select list.
				SQL = SQL.replace(WHERE_TAG, " WHERE 1=1 AND GoodRest>0 " + WHERE_TAG);
			}
			else
			{
				SQL = SQL.replace(WHERE_TAG, " WHERE 1=1" + WHERE_TAG);
			}

			if( filterHistory )
			{
				++filterCount;
				Integer itemCount;
				for(SalesHelp salesHelp : SalesHelps.values())
				{
					// The history filter passes goods with a non-empty history or plan.
					if( salesHelp.History.length() == 0 && salesHelp.Plan.length() == 0 )
						continue;
					itemCount = goodFilters.get(salesHelp.GoodId);
					if( itemCount == null )
						itemCount = 1;
					else
						++itemCount;
					goodFilters.put(salesHelp.GoodId, itemCount);
				}
			}
			if( filterChannel )
			{
				++filterCount;
				Integer itemCount;
				for(SalesHelp salesHelp : SalesHelps.values())
				{
					if( ! salesHelp.Channel )
						continue;
					itemCount = goodFilters.get(salesHelp.GoodId);
					if( itemCount == null )
						itemCount = 1;
					else
						++itemCount;
					goodFilters.put(salesHelp.GoodId, itemCount);
				}
			}
			if( filterColored )
			{
				// The colour filter is applied in SQL and does not take part in the filterCount
				// check.
				SQL = SQL.replace(WHERE_TAG, " AND Goods.Color<>0 " + WHERE_TAG);
			}

			if( filterItem instanceof String )
			{
				if( filterItem.equals("Показать все") )
				{
				}
				else if( filterItem.equals("Показать заказ") )
				{
					++filterCount;
					Integer filterCountI;
					for(OrderRow rowItem : Doc.Table.values())
					{
						// A row counts as part of the order if it has a count, bonus, client rest,
						// facing or requisites. These are the same conditions onActivityResult
						// uses to keep a row.
						if( rowItem.getBonus() == 0 && rowItem.getCount() == 0 && rowItem.getClientRest() == null &&
								rowItem.getClientFacing() == null && rowItem.getRequisites().length() == 0 )
							continue;
						Good good = rowItem.getGood();
						filterCountI = goodFilters.get(good.Id);
						if( filterCountI == null )
							filterCountI = 1;
						else
							++filterCountI;
						goodFilters.put(good.Id, filterCountI);
					}
				}
				else
				{
					// Free text is matched against Goods.Extra through a bound parameter, with
					// spaces turned into wildcards and the text lowercased: "Milk Bar" becomes
					// "%milk%bar%".
					SQL = SQL.replace(WHERE_TAG, " AND Goods.Extra LIKE ?" + WHERE_TAG);
					params.add("%" + ((String) filterItem).replace(" ", "%").toLowerCase() + "%");
				}
			}
			else if( filterItem instanceof GoodGroup )
			{
				goodColumn = "Goods.PARENT";
				SQL = SQL.replace(WHERE_TAG, " AND "+goodColumn+"='"+((GoodGroup) filterItem).Id+"'" + WHERE_TAG);
			}

			// only goods that passed every active list filter remain
			if( filterCount > 0 )
			{
				// Keeps only goods whose count reached filterCount. With history and channel on, a
				// good in both has 2 and stays, while a good with history only has 1 and is
				// dropped. The leading '' keeps the IN list valid even when no good passes.
				StringBuilder filterSQL = new StringBuilder(" AND Goods.ID IN (''");
				for(String goodId : goodFilters.keySet())
				{
					if( goodFilters.get(goodId) < filterCount )
						continue;
					filterSQL.append(",'").append(goodId).append("'");
				}
				SQL = SQL.replace(WHERE_TAG, filterSQL.append(")").toString() + WHERE_TAG);
			}

			final int pageSize = 1000;
			// Sorts by the Sort column and caps the grid at 1000 goods.
			SQL = SQL.replace(WHERE_TAG, " ORDER BY Sort LIMIT " + Integer.toString(pageSize));

			goodsCursor = Globals.CurrentDatabase.Database.rawQuery(SQL, params.toArray(new String[0]));
		}

		public void close()
		{
			goodsCursor.close();
		}

		public int getCount()
		{
			return goodsCursor.getCount();
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * A good already in the document returns the same OrderRow object from Doc.Table, with its
		 * rest refreshed, so edits to that object change the document directly. Otherwise a new
		 * row is built from the cursor's unit, with price = base price × unit Coef; 25 at Coef 12
		 * gives 300. The colour is recomputed on every call.
		 */
		public Object getItem(int position)
		{
			goodsCursor.moveToPosition(position);
			Good good = Good.Load(goodsCursor.getString(0));

			OrderRow rowItem;
			if( Doc.Table.containsKey(good.Id) )
			{
				rowItem = Doc.Table.get(good.Id);
				rowItem.setRest(goodsCursor.getDouble(7));
			}
			else
			{
				goodsCursor.moveToPosition(position);
				rowItem = new OrderRow();
				rowItem.setGood(good);
				rowItem.setUnit(new Unit(good.Id, goodsCursor.getString(2), goodsCursor.getString(3), goodsCursor.getDouble(4), goodsCursor.getDouble(5), goodsCursor.getInt(6), goodsCursor.getString(10)));
				rowItem.setRest(goodsCursor.getDouble(7));
				rowItem.setPrice(goodsCursor.getDouble(8) * rowItem.getUnit().Coef);
			}
			updateRowColor(rowItem, goodsCursor.getInt(9));

			return rowItem;
		}

		/**
		 * Row colours are stored as RGB without alpha. OR-ing in 0xFF000000 makes them opaque, and
		 * colour 0 falls back to the theme foreground.
		 */
		public void createTitleCell(TextView textView, Object itemObject)
		{
			OrderRow rowItem = (OrderRow)itemObject;
			int color = rowItem.getColor();
			if( color == 0 )
				color = defaultColor;
			textView.setTextColor(0xFF000000 | color);
			textView.setText(rowItem.good.Descr);
		}

		@Override
		public String getCellText(DocRowAdapter.CellInfo cellInfo, Object itemObject)
		{
			OrderRow rowItem = (OrderRow)itemObject;
			String cellText = "";

			if( cellInfo.value.equals("<История продаж>") )
			{
				SalesHelp salesHelp = SalesHelps.get(rowItem.good.Id);
				cellText = salesHelp != null ? salesHelp.History : "";
			}
			else if( cellInfo.value.equals("<Кол-во+Бонус> <Ед>") )
			{
				// Count with bonus is shown only when it is positive, so rows not in the order
				// stay blank.
				if( rowItem.getCount()+rowItem.getBonus() > 0 )
					cellText = rowItem.count.toString()+" "+rowItem.unit.toString();
			}
			else if( cellInfo.value.equals("<Кол-во> <Ед>") )
				cellText = Formatter.formatGoodCount(rowItem.getCount()*rowItem.unit.Coef, rowItem.good, rowItem.unit, true, false, false);
			else if( cellInfo.value.equals("<Бонус> <Ед>") )
				cellText = Formatter.formatGoodCount(rowItem.getBonus()*rowItem.unit.Coef, rowItem.good, rowItem.unit, true, false, false);
			else if( cellInfo.value.equals("<Цена>") )
				cellText = rowItem.price.toString();
			else if( cellInfo.value.equals("<План> <Ед>") )
			{
				SalesHelp salesHelp = SalesHelps.get(rowItem.good.Id);
				// Only numeric plans are shown. Plans that mention КонОстаток are skipped, and
				// other text that fails to parse leaves the cell empty.
				if( salesHelp != null && ! salesHelp.Plan.contains("КонОстаток") )
				{
					double count = 0;
					try
					{
						count = Double.parseDouble(salesHelp.Plan);
						cellText = Formatter.formatGoodCount(count, rowItem.good, rowItem.unit, true, false, false);
					}
					catch (Exception e) { }
				}
			}
			else if( cellInfo.value.equals("<Описание>") )
				cellText = rowItem.good.getLongDescr();
			else if( cellInfo.value.equals("<Есть фото>") )
			{
				if( rowItem.good.getPicture().length() > 0 )
					cellText = "Есть";
				else
					cellText = "Нет";
			}
			else if( cellInfo.value.equals("<Остаток в точке> | <Фэйсинг>") )
				cellText = rowItem.merch.toString();
			else if( cellInfo.value.equals("<Остаток в точке> <Ед>") )
			{
				Double clientRest = rowItem.getClientRest();
				if( clientRest != null )
					cellText = Formatter.formatGoodCount(clientRest*rowItem.unit.Coef, rowItem.good, rowItem.unit, true, false, false);
			}
			else if( cellInfo.value.equals("<Фэйсинг>") )
			{
				Double clientFacing = rowItem.getClientFacing();
				if( clientFacing != null )
					cellText = Integer.toString(clientFacing.intValue());
			}
			else if( cellInfo.value.equals("<Наличие>") )
				cellText = rowItem.rest.toString();
			else if( cellInfo.value.equals("<Сумма>") )
				cellText = rowItem.sum.toString();
			else if( cellInfo.value.startsWith("<Req_") )
			{
				// The template needs at least two space-separated tokens. The requisite name is
				// the first token without its leading "<Req_".
				String[] splitValue = cellInfo.value.split(" ");
				if( splitValue.length < 2 )
					return "";
				String reqDescr = splitValue[0].substring(5);
				// Requisites are lines separated by CRLF, each holding a name, a tab, and a value.
				// The first line that starts with the name and a tab gives the text after that
				// tab.
				String[] reqArray = rowItem.requisites.split("\r\n");
				for(String reqItem : reqArray)
				{
					if( ! reqItem.startsWith(reqDescr+"\t") )
						continue;
					String[] reqItemData = reqItem.split("\t");
					if( reqItemData.length > 1 )
						cellText = reqItemData[1];
					break;
				}
			}

			if( cellText.length() == 0 )
				return "";
			else if( cellInfo.title.length() > 0 )
				cellText = cellInfo.title+" "+cellText;
			return cellText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			OrderRow rowItem = (OrderRow)getItem(position);
			// DocRowAdapter builds or reuses the row view and asks this adapter for the title and
			// cell texts.
			final View rowView = docRowAdapter.createRowView((ViewGroup)convertView, viewGroup, this, rowItem);
			if( position == selectedItemIndex )
			{
				// Posted, so the pressed state is set after the view is attached and laid out.
				viewGroup.post(new Runnable()
				{
					public void run()
					{
						rowView.setPressed(true);
						selectedItemIndex = -1;
					}
				});
			}
			return rowView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The printer hears about every returned activity before the result code is checked, so
		// results from external apps reach it even when cancelled.
		if( docPrinter != null )
			docPrinter.onExternalAppFinished();
		
		if( resultCode != RESULT_OK )
			return;

		if( requestCode == REQUEST_CODE_ROW_CHANGED )
		{
			if( EditRow == null )
				return;

			// Copies every edited value into EditRow. A missing ClientRest or ClientFacing extra
			// means null. The price is rebuilt as unit Coef × BasePrice, the reverse of
			// OnRowClick; BasePrice 25 with Coef 12 gives 300.
			EditRow.setCount(data.getDoubleExtra("Count", 0));
			EditRow.setBonus(data.getDoubleExtra("Bonus", 0));
			if( data.hasExtra("ClientRest") )
				EditRow.setClientRest(data.getDoubleExtra("ClientRest", 0));
			else
				EditRow.setClientRest(null);
			if( data.hasExtra("ClientFacing") )
				EditRow.setClientFacing(data.getDoubleExtra("ClientFacing", 0));
			else
				EditRow.setClientFacing(null);
			EditRow.setUnit(Unit.Load(EditRow.getGood().Id, data.getStringExtra("UnitId")));
			EditRow.setPrice(EditRow.getUnit().Coef * data.getDoubleExtra("BasePrice", 0));

			// Warns when count plus bonus in base units is more than the rest: 2 boxes at Coef 12
			// is 24, more than a rest of 20.
			if( EditRow.getCount()+EditRow.getBonus() > 0 && (EditRow.getCount()+EditRow.getBonus())*EditRow.getUnit().Coef > EditRow.getRest() )
				Toast.makeText(this, "Недостаточно товара", Toast.LENGTH_SHORT).show();

			updateRowColor(EditRow, EditRow.getGood().getColor());

			EditRow.setRequisites(data.getStringExtra("Requisites"));

			// A row with no count, bonus, client rest, facing or requisites is removed or never
			// added, so Doc.Table holds only rows with data.
			boolean mustRemove = EditRow.getCount() <= 0 && EditRow.getBonus() <= 0 && EditRow.getClientRest() == null &&
					EditRow.getClientFacing() == null && EditRow.getRequisites().length() == 0;

			if( Doc.Table.containsKey(EditRow.getGood().Id) )
			{
				if( mustRemove )
					Doc.Table.remove(EditRow.getGood().Id);
				else
					Doc.Table.put(EditRow.getGood().Id, EditRow);
			}
			else if( ! mustRemove )
				Doc.Table.put(EditRow.getGood().Id, EditRow);

			updateInfoFields();

			((GoodsTableAdapter)GoodsView.getAdapter()).notifyDataSetChanged();
			setModified(true);
			updateTitle();

			try
			{
				// Saves with flag true after every row edit. Save errors are ignored here.
				Doc.Save(true);
			}
			catch (MessageException e) { }

			// Set by onBarcodeScanned in "start twice" mode, so the scanner app opens again once
			// the row editor returns OK.
			if( startExternalBarcodeAppAfterRowChange )
			{
				startExternalBarcodeAppAfterRowChange = false;
				startExternalBarcodeApp();
			}
		}
	}

	/**
	 * Links a barcode scan to the row edit that follows it.
	 */
	boolean startExternalBarcodeAppAfterRowChange = false;

	@Override
	void onBarcodeScanned(String barcode, boolean startTwice)
	{
		super.onBarcodeScanned(barcode, startTwice);
		
		SQLiteDatabase db = Globals.CurrentDatabase.Database;
		Cursor cursor = db.rawQuery("SELECT Goods.PARENT,Goods.ID,Units.ID FROM Goods " +
				"INNER JOIN Units ON Units.Good=Goods.ID WHERE Units.BarCode=?1 LIMIT 1", new String[] { barcode });
		if( cursor.moveToFirst() )
		{
			GoodGroupWidget groupWidget = (GoodGroupWidget) findViewById(R.id.widgetFilter);
			GoodGroup group = GoodGroup.Load(cursor.getString(0));
			groupWidget.set(group);
			updateGoods();

			String goodId = cursor.getString(1);
			Unit unit = Unit.Load(goodId, cursor.getString(2));
			GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
			int goodCount = adapter.getCount();
			for(int i = 0; i < goodCount; ++i)
			{
				OrderRow rowItem = (OrderRow)adapter.getItem(i);
				if( ! rowItem.getGood().Id.equals(goodId) )
					continue;
				GoodsView.setSelection(i);
				// The row object, possibly new, joins the document before its count changes. The
				// count is converted to the scanned unit and raised by one: 2 boxes at Coef 12
				// scanned as packs of Coef 6 gives 2 × 12 / 6 + 1 = 5 packs.
				Doc.Table.put(goodId, rowItem);
				rowItem.setCount(rowItem.getCount() * rowItem.getUnit().Coef / unit.Coef + 1);
				// Keeps the per-base-unit price while the scanned unit replaces the row's unit.
				// For example, price 600 at Coef 12 gives 50, and the new Coef 6 gives 300. The
				// count is converted to the scanned unit and increased before the unit changes,
				// so the extra 1 is counted in the scanned unit.
				double oldKoeff = rowItem.getPrice() / rowItem.getUnit().Coef;
				rowItem.setUnit(unit);
				rowItem.setPrice(oldKoeff * rowItem.getUnit().Coef);
				setModified(true);
				updateTitle();

				// In "start twice" mode the row editor opens at once and the flag below reopens
				// the scanner afterwards. Otherwise the grid only takes focus and redraws.
				if( startTwice )
					this.OnRowClick.onItemClick(GoodsView.viewList, null, i, 0);
				else
				{
					GoodsView.requestFocus();
					GoodsView.invalidate();
				}
				startExternalBarcodeAppAfterRowChange = startTwice;
				break;
			}
		}
		else
		{
			Toast.makeText(this, "Товар со штрихкодом "+barcode+" не найден.", Toast.LENGTH_SHORT).show();
		}
		cursor.close();
	}
	
	/**
	 * Does something only when the contract names a firm that differs from the chosen one. The
	 * contract is then replaced by an empty contract for the same client, and prices and discount
	 * are derived again with no follow-up work.
	 */
	void OnFirmChanged()
	{
		ContractWidget contractSpinner = (ContractWidget)findViewById(R.id.SpinnerContract);
		if( Doc.Contract_2.FirmId.length() > 0 )
		{
			if( ! Doc.Contract_2.FirmId.equals(Doc.Firm_2.Id) )
			{
				contractSpinner.set(new Contract());
				contractSpinner.setClientId(Doc.Client_2.Id);
			}
			if( ! Doc.Contract_2.FirmId.equals(Doc.Firm_2.Id) )
			{
				Doc.Contract_2 = new Contract();
				Doc.Contract_2.ClientId = Doc.Client_2.Id;
				contractSpinner.set(Doc.Contract_2);

				updatePricesToContract(null);
			}
		}
	}

	OnSelectedListener OnSelectClient = new OnSelectedListener()
	{
		// After the client chain finishes, including any client comment dialog, the client's
		// messages are shown.
		public void onSelected(View view)
		{
			OnClientChanged(new Runnable()
			{
				public void run()
				{
					showClientMessages(Doc.Client_2);
				}
			});
		}
	};

	/**
	 * If the location check fails, the client is replaced by an empty Client, the widget refreshes
	 * without firing events, and restWork still runs. Otherwise the firm follows the client and
	 * the contract is cleared if it belongs to another client. The chain then goes on through
	 * OnContractChanged, passing the remaining steps as a Runnable.
	 */
	void OnClientChanged(final Runnable restWork)
	{
		try
		{
			checkClientLocation(Doc.Client_2);
		}
		catch (MessageException e)
		{
			Doc.Client_2 = new Client();
			ClientWidget clientWidget = (ClientWidget) findViewById(R.id.widgetClient);
			clientWidget.updateWithoutEvents();
			Log.alertError(this, e);
			if( restWork != null )
				restWork.run();
			return;
		}

		Firm clientFirm = Doc.Client_2.getFirm();
		if( clientFirm != null )
		{
			FirmWidget firmWidget = (FirmWidget)findViewById(R.id.SpinnerFirm);
			firmWidget.set(clientFirm);
		}

		ContractWidget contractSpinner = (ContractWidget)findViewById(R.id.SpinnerContract);
		if( ! Doc.Contract_2.ClientId.equals(Doc.Client_2.Id) )
			contractSpinner.set(new Contract());
		contractSpinner.setClientId(Doc.Client_2.Id);

		OnContractChanged(new Runnable()
		{
			public void run()
			{
				SaleOrderActivity.this.updateSalesHelp();
				SaleOrderActivity.this.updateTitle();
				
				AnketaWidget anketa = (AnketaWidget) findViewById(R.id.anketaMain);
				// The answers given so far are stored before the form id changes. updateAnketa
				// then loads them into the newly built form.
				Doc.FormAnswer = anketa.serialize();
				
				Doc.ClientAnketaForm = Doc.Client_2.getForm();
				SaleOrderActivity.this.updateAnketa();
				
				String comment = Doc.Client_2.getComment();
				if( comment.length() > 0 )
				{
					AlertDialogBuilder builder = new AlertDialogBuilder(SaleOrderActivity.this);
					builder.setMessage(comment);
					builder.setPositiveButton("ОК", null);
					Dialog dlg = builder.create();
					// restWork waits for the comment dialog to close. When there is no comment, it
					// runs at once.
					if( restWork != null )
					{
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface dialog)
							{
								restWork.run();
							}
						});
					}
					dlg.show();
				}
				else
					if( restWork != null )
						restWork.run();
			}
		});
	}

	OnSelectedListener OnSelectDiscount = new OnSelectedListener()
	{
		public void onSelected(View view)
		{
			DiscountWidget discountSpinner = (DiscountWidget)findViewById(R.id.widgetDiscount);
			// Copies the widget's value into Doc.Discount_2, then recomputes totals.
			Doc.Discount_2 = discountSpinner.get();
			OnDiscountChanged();
		}
	};

	/**
	 * Refreshes the client's debt and address, then picks the firm from the contract, falling back
	 * to the client. The widget is set only when that firm differs from the current one by
	 * reference and by equals.
	 */
	void OnContractChanged(Runnable restWork)
	{
		FirmWidget firmSpinner = (FirmWidget)findViewById(R.id.SpinnerFirm);
		updateClientInfo();
		Firm currFirm = firmSpinner.get();
		Firm firm = null;
		if( Doc.Contract_2 != null )
			firm = Doc.Contract_2.getFirm();
		if( firm == null && Doc.Client_2 != null )
			firm = Doc.Client_2.getFirm();
		if( firm != null && currFirm != firm && !firm.equals(currFirm) )
			firmSpinner.set(firm);

		updatePricesToContract(restWork);
	}

	/**
	 * Price type and discount are each taken from the contract, then the client, then the default.
	 * currPriceType is read before the widget is set, so the price-type check compares against the
	 * previous value.
	 */
	void updatePricesToContract(Runnable restWork)
	{
		DiscountWidget discountSpinner = (DiscountWidget)findViewById(R.id.widgetDiscount);
		PriceTypeWidget priceTypeSpinner = (PriceTypeWidget)findViewById(R.id.SpinnerPriceType);
		PriceType currPriceType = Doc.PriceType_2;
		PriceType priceType = null;
		if( Doc.Contract_2 != null )
			priceType = Doc.Contract_2.getPriceType();
		if( priceType == null && Doc.Client_2 != null )
			priceType = Doc.Client_2.getPriceType();
		if( priceType == null )
			priceType = PriceType.getDefault();
		priceTypeSpinner.set(priceType);

		Discount discount = null;
		if( Doc.Contract_2 != null )
			discount = Doc.Contract_2.getDiscount();
		if( discount == null && Doc.Client_2 != null )
			discount = Doc.Client_2.getDiscount();
		if( discount == null )
			discount = Discount.getDefault();
		discountSpinner.set(discount);

		// restWork runs either through OnPriceTypeChanged, after its dialog if one appears, or
		// here. OnDiscountChanged below runs without waiting for that dialog.
		if( ! priceType.equals(currPriceType) )
			OnPriceTypeChanged(restWork);
		else
			if( restWork != null )
				restWork.run();

		OnDiscountChanged();

		setModified(true);
		updateTitle();
	}

	/**
	 * Shows debt and address from Clients. For a non-void contract the debt is replaced by that
	 * contract's debt for this client, when such a row exists. The debt text goes into the HTML as
	 * it is, so any markup in it is rendered.
	 */
	void updateClientInfo()
	{
		TextView textView = (TextView)findViewById(R.id.textAboutClient);
		if( Doc.Client_2 != null )
		{
			String sql = "SELECT Debt,Address FROM Clients WHERE ID=?";
			Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] { String.valueOf(Doc.Client_2.Id) });
			String debt = "";
			String address = "";
			if( cursor.moveToNext() )
			{
				debt = cursor.getString(0);
				address = cursor.getString(1);
			}
			cursor.close();
			if( Doc.Contract_2 != null && ! Doc.Contract_2.isVoid() )
			{
				sql = "SELECT Debt FROM Contracts WHERE ID=? AND Client=?";
				cursor = Globals.CurrentDatabase.Database.rawQuery(sql,
						new String[] { String.valueOf(Doc.Contract_2.Id), String.valueOf(Doc.Client_2.Id) });
				if( cursor.moveToNext() )
					debt = cursor.getString(0);
				cursor.close();
			}
			textView.setText(Html.fromHtml("<p>" + debt + "</p>Адрес: " + address));
		}
		else
			textView.setText("");
	}

	/**
	 * When the document has rows, asks whether to reprice them. "Да" sets each price to unit Coef
	 * × the good's price for the new type, so 12 × 25 = 300. restWork runs when the dialog is
	 * dismissed by either button or by back. The grid is rebuilt at once, without waiting for the
	 * answer.
	 */
	void OnPriceTypeChanged(final Runnable restWork)
	{
		setModified(true);
		updateTitle();

		if( Doc.Table.size() > 0 && Doc.PriceType_2 != null )
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(SaleOrderActivity.this);
			builder.setMessage("Пересчитать цены?");
			builder.setPositiveButton("Да", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Collection<OrderRow> rows = Doc.Table.values();
					for(OrderRow row : rows)
						row.setPrice(row.getUnit().Coef * row.getGood().getPrice(Doc.PriceType_2.Id));
					updateInfoFields();
				}
			});
			builder.setNegativeButton("Нет", null);
			Dialog dlg = builder.create();
			if( restWork != null )
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						restWork.run();
					}
				});
			dlg.show();
		}
		else if( restWork != null )
			restWork.run();

		updateGoods();
	}

	void OnDiscountChanged()
	{
		setModified(true);
		updateTitle();
		updateInfoFields();
	}

	/**
	 * A row whose count plus bonus in base units is more than its rest turns red and ignores all
	 * other colours. Otherwise a non-zero colour from the good wins. Failing that, channel-matched
	 * goods are blue, then goods with history or plan are green, and 0 means the default colour.
	 */
	void updateRowColor(OrderRow rowItem, int rowColor)
	{
		if( rowItem.getCount()+rowItem.getBonus() > 0 && (rowItem.getCount()+rowItem.getBonus())*rowItem.getUnit().Coef > rowItem.getRest() )
			rowItem.setColor(0xFF0000);
		else
		{
			if( rowColor == 0 )
			{
				rowItem.setColor(0);
				SalesHelp salesHelp = SalesHelps.get(rowItem.getGood().Id);
				if( salesHelp != null )
				{
					if( salesHelp.History.length() > 0 || salesHelp.Plan.length() > 0 )
						rowItem.setColor(0x00FF00);
					if( salesHelp.Channel )
						rowItem.setColor(0x0000FF);
				}
			}
			else
				rowItem.setColor(rowColor);
		}
	}

	/**
	 * Closes the old adapter's cursor before the new adapter opens its own. The new adapter reads
	 * the current filters and sales hints.
	 */
	void updateGoods()
	{
		ListAdapter adapter = GoodsView.getAdapter();
		if( adapter instanceof GoodsTableAdapter )
			((GoodsTableAdapter) adapter).close();

		GoodsView.setAdapter(new GoodsTableAdapter());
	}

	@Override
	protected void onDestroy()
	{
		// GoodsView is null when init failed or controls were never bound, for example while the
		// backup dialog is still open.
		if( GoodsView != null )
		{
			ListAdapter adapter = GoodsView.getAdapter();
			if( adapter instanceof GoodsTableAdapter )
				((GoodsTableAdapter) adapter).close();
		}

		super.onDestroy();
	}

	AdapterView.OnItemClickListener OnRowClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Sends the row to OrderItemActivity. ClientRest and ClientFacing are added only when
			// set, which matches the hasExtra checks in onActivityResult. The price type must be
			// set, because its id is always sent.
			EditRow = (OrderRow)GoodsView.getItemAtPosition(position);
			if( EditRow == null )
				return;

			Unit unitItem = EditRow.getUnit();
			Log.assertTrue(unitItem != null, "unit is null");

			Intent its = new Intent();
			its.setClass(Globals.context, OrderItemActivity.class);

			its.setAction("EditRow");
			its.putExtra("GoodId", EditRow.getGood().Id);
			its.putExtra("Count", EditRow.getCount());
			its.putExtra("Rest", EditRow.getRest());
			its.putExtra("Bonus", EditRow.getBonus());

			Double restDbl = EditRow.getClientRest();
			if( restDbl != null )
				its.putExtra("ClientRest", restDbl.doubleValue());
			Double clientFacing = EditRow.getClientFacing();
			if( clientFacing != null )
				its.putExtra("ClientFacing", clientFacing.doubleValue());

			double basePrice = EditRow.getPrice();
			if( unitItem != null && unitItem.Coef != 0 )
				basePrice = Math.round(basePrice*100/unitItem.Coef)/100.0;
			its.putExtra("BasePrice", basePrice);

			if( unitItem != null )
				its.putExtra("UnitId", unitItem.Id);
			else
				its.putExtra("UnitId", "");
			its.putExtra("PriceTypeId", Doc.PriceType_2.Id);
			its.putExtra("TableId", Doc instanceof SaleDocument ? 13 : 15);
			its.putExtra("Requisites", EditRow.getRequisites());
			SalesHelp salesHelp = SalesHelps.get(EditRow.getGood().Id);
			if( salesHelp != null )
			{
				its.putExtra("Plan", salesHelp.Plan);
				its.putExtra("History", salesHelp.History);
			}
			its.putExtra("Editable", Doc.Editable());
			its.putExtra("PriceEditable", Doc.Editable() && EditRow.getGood().getPriceEditable());
			its.putExtra("UseClientRestFacing", true);

			startActivityForResult(its, REQUEST_CODE_ROW_CHANGED);
		}
	};

	OnSelectedListener OnFilterChanged = new OnSelectedListener()
	{
		public void onSelected(View view)
		{
			updateGoods();
		}
	};

	@Override
	public void onStartDocument(ExpressionEvaluator evaluator, String printerId)
	{
		TreeSet<OrderRow> set = new TreeSet<OrderRow>();
		for(OrderRow row : Doc.Table.values())
		{
			if( row.getCount()+row.getBonus() > 0 )
				set.add(row);
		}
		printState.rowCount = set.size();
		printState.rowsIterator = set.iterator();
		
		evaluator.setVariable("Doc", "Count", 0.0);
		evaluator.setVariable("Doc", "Bonus", 0.0);
		evaluator.setVariable("Doc", "CountWeight", 0.0);
		evaluator.setVariable("Doc", "BonusWeight", 0.0);
		evaluator.setVariable("Doc", "Count", 0.0);
		evaluator.setVariable("Doc", "Sum", 0.0);
		evaluator.setVariable("Doc", "VAT", 0.0);
		
		try
		{
			SQLiteDatabase db = Globals.CurrentDatabase.Database;
			String sql = "SELECT DESCR FROM Agents WHERE ID=?";
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(Globals.CurrentDatabase.getAgentCode()) });
			// The agent's name is looked up by agent code. Any error just leaves the variable
			// unset.
			if( cursor.moveToNext() )
				evaluator.setVariable("Agent", "Descr", cursor.getString(0));
			cursor.close();
		}
		catch (Exception e) { }
	}

	@Override
	public void onStartPage(int pageIndex, ExpressionEvaluator evaluator)
	{
		// Resets the page totals that setDocRowVariables adds to.
		evaluator.setVariable("Page", "Count", 0.0);
		evaluator.setVariable("Page", "Bonus", 0.0);
		evaluator.setVariable("Page", "CountWeight", 0.0);
		evaluator.setVariable("Page", "BonusWeight", 0.0);
		evaluator.setVariable("Page", "Count", 0.0);
		evaluator.setVariable("Page", "Sum", 0.0);
		evaluator.setVariable("Page", "VAT", 0.0);
	}

	@Override
	public void setDocHeaderVariables(ExpressionEvaluator evaluator)
	{
		evaluator.setVariable("Doc", "Number", Doc.formatDocNumber());
		evaluator.setVariable("Doc", "Date", Formatter.formatDate(this, Doc.Date));
		evaluator.setVariable("Doc", "DateLong", Formatter.formatDateLong(this, Doc.Date));
		evaluator.setVariable("Client", "OfficialName", Doc.Client_2.getOfficialName());
		evaluator.setVariable("Client", "Address", Doc.Client_2.getAddress());
		evaluator.setVariable("Client", "OfficialAddress", Doc.Client_2.getOfficialAddress());
		evaluator.setVariable("Client", "PaymentReq", Doc.Client_2.getPaymentReq());
		evaluator.setVariable("Client", "INN", Doc.Client_2.getINN());
		evaluator.setVariable("Client", "KPP", Doc.Client_2.getKPP());
		evaluator.setVariable("Client", "OKPO", Doc.Client_2.getOKPO());
		evaluator.setVariable("Contract", "Name", Doc.Contract_2.isVoid() ? "" : Doc.Contract_2.Descr);
		evaluator.setVariable("Firm", "OfficialName", Doc.Firm_2.getOfficialName());
		evaluator.setVariable("Firm", "OfficialAddress", Doc.Firm_2.getOfficialAddress());
		evaluator.setVariable("Firm", "Address", Doc.Firm_2.getOfficialAddress());
		evaluator.setVariable("Firm", "PaymentReq", Doc.Firm_2.getPaymentReq());
		evaluator.setVariable("Firm", "INN", Doc.Firm_2.getINN());
		evaluator.setVariable("Firm", "KPP", Doc.Firm_2.getKPP());
		evaluator.setVariable("Firm", "OKPO", Doc.Firm_2.getOKPO());
		evaluator.setVariable("Firm", "Rukovod", Doc.Firm_2.getRukovod());
		evaluator.setVariable("Firm", "Bookkeeper", Doc.Firm_2.getBookkeeper());
		evaluator.setVariable("Firm", "RegistrationCert", Doc.Firm_2.getRegistrationCert());
		evaluator.setVariable("Firm", "GruzOfficialName", Doc.Firm_2.getGruzOfficialName());
		evaluator.setVariable("Firm", "GruzOfficialAddress", Doc.Firm_2.getGruzOfficialAddress());
		evaluator.setVariable("Firm", "GruzAddress", Doc.Firm_2.getGruzOfficialAddress());
		evaluator.setVariable("Firm", "GruzPaymentReq", Doc.Firm_2.getGruzPaymentReq());
		evaluator.setVariable("Firm", "GruzINN", Doc.Firm_2.getGruzINN());
		evaluator.setVariable("Firm", "GruzKPP", Doc.Firm_2.getGruzKPP());
		evaluator.setVariable("Firm", "GruzOKPO", Doc.Firm_2.getGruzOKPO());
		evaluator.setVariable("Client", "GruzopoluchName", Doc.Client_2.getGruzopoluchName());
	}

	@Override
	public int getRowCount()
	{
		return printState.rowCount;
	}

	@Override
	public void setDocRowVariables(int rowIndex, ExpressionEvaluator evaluator)
	{
		OrderRow row = printState.rowsIterator.next();
		Good good = row.getGood();
		Unit baseUnit = good.getDefaultUnit();
		Unit unit = row.getUnit();
		
		double discountKoeff = Doc.Discount_2 != null ? Doc.Discount_2.getDiscount() : 0;
		double rowSum = MoneyUtils.Companion.applyDiscount(row.getPrice()*row.getCount(), discountKoeff);
		double rowVat = MoneyUtils.Companion.extractVat(rowSum, good.getVatRate());
		
		evaluator.setVariable("Row", "GoodFullName", good.getFullName());
		evaluator.setVariable("Row", "GoodDescr", good.Descr);
		evaluator.setVariable("Row", "Count", row.getCount());
		evaluator.setVariable("Row", "Bonus", row.getBonus());
		evaluator.setVariable("Row", "Price", row.getPrice());
		evaluator.setVariable("Row", "UnitDescr", unit.Descr);
		evaluator.setVariable("Row", "PackUnitDescr", "");
		evaluator.setVariable("Row", "PackUnitCoef", "");
		evaluator.setVariable("Row", "PackUnitCount", "");
		evaluator.setVariable("Row", "UnitWeight", unit.Weight);
		evaluator.setVariable("Row", "UnitCode", unit.Code);
		
		if( ! baseUnit.equals(unit) && baseUnit.Coef > 1 )
		{
			double unitCoef = baseUnit.Coef;
			double baseCoef = baseUnit.Coef;
		}
		
		evaluator.setVariable("Row", "Sum", rowSum);
		evaluator.setVariable("Row", "VAT", rowVat);

		evaluator.setVariable("Row", "VATValue", good.getVatRate());

		String ioString = good.getGTD().trim();
		evaluator.setVariable("Row", "GTD", ioString.length() == 0 ? "---" : ioString);

		ioString = good.getCountry().trim();
		evaluator.setVariable("Row", "Country", ioString.length() == 0 ? "---" : ioString);

		evaluator.setVariable("Row", "CountryCode", good.getCountryCode());

		evaluator.setVariable("Page", "Count", evaluator.getDoubleVariable("Page", "Count") + (double)row.getCount());
		evaluator.setVariable("Page", "Bonus", evaluator.getDoubleVariable("Page", "Bonus") + (double)row.getBonus());
		evaluator.setVariable("Page", "CountWeight", evaluator.getDoubleVariable("Page", "CountWeight")+(double)row.getCount()*unit.Weight);
		evaluator.setVariable("Page", "BonusWeight", evaluator.getDoubleVariable("Page", "BonusWeight")+(double)row.getBonus()*unit.Weight);
		evaluator.setVariable("Page", "Sum", evaluator.getDoubleVariable("Page", "Sum") + rowSum);
		evaluator.setVariable("Page", "VAT", evaluator.getDoubleVariable("Page", "VAT") + rowVat);

		evaluator.setVariable("Doc", "Count", evaluator.getDoubleVariable("Doc", "Count") + (double)row.getCount());
		evaluator.setVariable("Doc", "Bonus", evaluator.getDoubleVariable("Doc", "Bonus") + (double)row.getBonus());
		evaluator.setVariable("Doc", "CountWeight", evaluator.getDoubleVariable("Doc", "CountWeight")+(double)row.getCount()*unit.Weight);
		evaluator.setVariable("Doc", "BonusWeight", evaluator.getDoubleVariable("Doc", "BonusWeight")+(double)row.getBonus()*unit.Weight);
		evaluator.setVariable("Doc", "Sum", evaluator.getDoubleVariable("Doc", "Sum") + rowSum);
		evaluator.setVariable("Doc", "VAT", evaluator.getDoubleVariable("Doc", "VAT") + rowVat);
		// Adds up VAT per whole-number rate. Rate 20 gives "20.0" and the variable "VAT20_0"; rate
		// 18.5 is cut to 18 and gives "VAT18_0".
		String vatFieldName = "VAT"+Double.toString((int)good.getVatRate()).replace('.', '_').replace(',', '_');
		evaluator.setVariable("Doc", vatFieldName, evaluator.getDoubleVariable("Doc", vatFieldName) + rowVat);
	}

	/**
	 * Print cursor shared between onStartDocument, getRowCount and setDocRowVariables.
	 */
	class PrintState
	{
		int rowCount = 0;
		Iterator<OrderRow> rowsIterator;
	}
	
	PrintState printState = new PrintState();

	@Override
	public void setDocFooterVariables(ExpressionEvaluator evaluator) { }

	@Override
	public void setPageHeaderVariables(ExpressionEvaluator evaluator) { }

	@Override
	public void setPageFooterVariables(ExpressionEvaluator evaluator) { }

	@Override
	public void onComplete()
	{
		try
		{
			docPrinter = null;
			if( ! Doc.Printed )
			{
				Doc.Printed = true;
				Doc.Save(false);
				setModified(false);
				updateTitle();
			}
		}
		catch (MessageException e)
		{
			Log.alertError(SaleOrderActivity.this, e.getMessage());
		}
	}

	@Override
	public String getCheckNumber()
	{
		return "";
	}

	@Override
	public void onCheckNumber(String checkNumber) { }

	@Override
	public void onRecipient(BuyerCheckRecipient buyerCheckRecipient) { }
}
