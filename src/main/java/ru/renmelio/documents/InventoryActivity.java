package ru.renmelio.documents;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import ru.drarilix.common.Assert;
import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocument;
import ru.renmelio.R;
import ru.renmelio.communication.DataExchangeActivity;
import ru.renmelio.dbobjects.Client;
import ru.renmelio.dbobjects.Good;
import ru.renmelio.dbobjects.GoodGroup;
import ru.renmelio.dbobjects.PriceType;
import ru.renmelio.dbobjects.Storage;
import ru.renmelio.dbobjects.Unit;
import ru.renmelio.dbwidgets.AnketaWidget;
import ru.renmelio.dbwidgets.ClientWidget;
import ru.renmelio.dbwidgets.DataGridRow;
import ru.renmelio.dbwidgets.DataGridView;
import ru.renmelio.dbwidgets.DateWidget;
import ru.renmelio.dbwidgets.GoodGroupWidget;
import ru.renmelio.dbwidgets.NumberField;
import ru.renmelio.dbwidgets.PriceTypeWidget;
import ru.renmelio.dbwidgets.RequisitesWidget;
import ru.renmelio.dbwidgets.SomethingChanged;
import ru.renmelio.dbwidgets.StorageWidget;
import ru.renmelio.dbwidgets.TextWidget;
import ru.renmelio.dbwidgets.VirtualRowFill;

public class InventoryActivity extends TabDocActivity implements
		PrintableDocument {
	InventoryDocument Doc;

	PrintState printState = new PrintState();

	class PrintState {
		Iterator<InventoryRow> rowsIterator;
		int rowCount;

		PrintState() {
			rowCount = 0;
		}
	}

	public void setDocHeaderVariables(ExpressionEvaluator calculator) {
		calculator.setVariable("Doc", "Number", Doc.formatDocNumber());
		calculator.setVariable("Doc", "Date",
				Formatter.formatDate(this, Doc.Date));
		calculator.setVariable("Doc", "DateLong",
				Formatter.formatDateLong(this, Doc.Date));
		calculator.setVariable("Doc", "Storage", Doc.Storage_2.Descr);
	}

	public void setPageHeaderVariables(ExpressionEvaluator calculator) {
	}

	public int getRowCount() {
		return printState.rowCount;
	}

	public void setDocRowVariables(int rowIndex, ExpressionEvaluator calculator) {
		InventoryRow row = printState.rowsIterator.next();
		Good good = row.getGood();
		Unit unit = row.getUnit();
		double price = (double) Math.round(row.getPrice() * 100.0d) / 100.0d;
		double sum = (double) Math.round(row.getCount() * price * 100.0d) / 100.0d;

		calculator.setVariable("Row", "GoodFullName", good.getFullName());
		calculator.setVariable("Row", "GoodDescr", good.Descr);
		calculator.setVariable("Row", "Count", row.getCount());
		calculator.setVariable("Row", "UnitDescr", unit.Descr);
		calculator.setVariable("Row", "PackUnitDescr", "");
		calculator.setVariable("Row", "PackUnitCoef", "");
		calculator.setVariable("Row", "PackUnitCount", "");
		calculator.setVariable("Row", "UnitWeight", unit.Weight);
		calculator.setVariable("Row", "BasePrice", row.getPrice()
				/ ((unit.Coef == 0) ? 1 : unit.Coef));
		calculator.setVariable("Row", "UnitPrice", price);
		calculator.setVariable("Row", "Sum", sum);
		String gtd = good.getGTD().trim();
		calculator.setVariable("Row", "GTD", (gtd.length() == 0) ? "---" : gtd);
		String country = good.getCountry().trim();
		calculator.setVariable("Row", "Country", (country.length() == 0) ? "---" : country);

		calculator.setVariable("Page", "Count", calculator
				.getDoubleVariable("Page", "Count")
				+ row.getCount());
		calculator.setVariable("Page", "CountWeight", calculator
				.getDoubleVariable("Page", "CountWeight")
				+ row.getCount() * unit.Weight);

		calculator.setVariable("Page", "Sum", calculator
				.getDoubleVariable("Page", "Sum")
				+ sum);

		calculator.setVariable("Doc", "Count", calculator
				.getDoubleVariable("Doc", "Count")
				+ row.getCount());
		calculator.setVariable("Doc", "CountWeight", calculator
				.getDoubleVariable("Doc", "CountWeight")
				+ row.getCount() * unit.Weight);

		calculator.setVariable("Doc", "Sum", calculator
				.getDoubleVariable("Doc", "Sum")
				+ sum);
	}

	public void setDocFooterVariables(ExpressionEvaluator calculator) {
	}

	public void setPageFooterVariables(ExpressionEvaluator calculator) {
	}

	class SalesHelp {
		public String GoodId;
		public boolean Channel;
	}

	HashMap<String, SalesHelp> SalesHelps = new HashMap<String, SalesHelp>();

	static final int REQUEST_CODE_ROW_CHANGED = 1;
	static final int REQUEST_CODE_BARCODE_SCANNED = 2;

	boolean init() {
		Intent intent = getIntent();
		Doc = new InventoryDocument();
		super.Doc = Doc;

		UserSettings userSettings = UserSettings.INSTANCE;
		if (!userSettings.isInventoryEnabled(Globals.CurrentDatabase.Database)) {
			Assert.trace("Недостаточно прав для использования документа Инвентаризация");
			Assert.logError("Недостаточно прав для использования документа Инвентаризация");
			this.finish();
			return false;
		}

		if (intent.getAction().equals("New")) {
			Doc.New();
		} else if (intent.getAction().equals("Open")) {
			int id = intent.getIntExtra("ID", 0);
			Doc.Load(id);
		}

		final TabHost tabHost = getTabHost();
		LayoutInflater.from(this).inflate(R.layout.inventory_51,
				tabHost.getTabContentView(), true);

		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("Параметры")
				.setContent(R.id.view1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("Товары")
				.setContent(R.id.view2));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("Анкета")
				.setContent(R.id.view3));

		float scale = getResources().getDisplayMetrics().density;

		ViewGroup.LayoutParams lp = tabHost.getTabWidget().getChildAt(0)
				.getLayoutParams();
		lp.height = (int) (40 * scale);
		tabHost.getTabWidget().getChildAt(0).setLayoutParams(lp);

		lp = tabHost.getTabWidget().getChildAt(1).getLayoutParams();
		lp.height = (int) (40 * scale);
		tabHost.getTabWidget().getChildAt(1).setLayoutParams(lp);

		lp = tabHost.getTabWidget().getChildAt(2).getLayoutParams();
		lp.height = (int) (40 * scale);
		tabHost.getTabWidget().getChildAt(2).setLayoutParams(lp);

		attachExternalBarcodeScanner();

		return true;
	}

	public void prepareControls(boolean isNew) {
		DateWidget textDocDate = (DateWidget) findViewById(R.id.TextDocDate);
		textDocDate.setOnSelectedListener(onSomeReqChanged);
		try {
			textDocDate
					.Bind(Doc, InventoryDocument.class.getField("Date"));
		} catch (Exception e) {

		}

		TextView textDocNum = (TextView) findViewById(R.id.textDocNum);
		textDocNum.setText(DocInfo.fromClass(Doc.getClass()).Descr + " №"
				+ Integer.toString(Doc.Number));

		StorageWidget widgetStorage = (StorageWidget) findViewById(R.id.widgetStorage);
		try {
			widgetStorage.Bind(Doc, InventoryDocument.class.getField("Storage"));
		} catch (Exception e) {

		}
		widgetStorage.setOnSelectedListener(onSomeReqChanged);

		ClientWidget widgetClient = (ClientWidget) findViewById(R.id.widgetClient);
		try {
			widgetClient
					.Bind(Doc, InventoryDocument.class.getField("Client"));
		} catch (Exception e) {
		}
		widgetClient.setOnSelectedListener(onClientChanged);

		PriceTypeWidget widgetPriceType = (PriceTypeWidget) findViewById(R.id.widgetPriceType);
		try {
			widgetPriceType.Bind(Doc, InventoryDocument.class.getField("PriceType"));
		} catch (Exception e) {

		}
		widgetPriceType.setOnSelectedListener(new OnSelectedListener() {
			public void onSelected(View v) {
				OnPriceTypeChanged();
			}
		});

		TextWidget widgetComment = (TextWidget) findViewById(R.id.widgetComment);
		try {
			widgetComment.Bind(Doc, InventoryDocument.class.getField("Comment"));
		} catch (Exception e) {
		}
		widgetComment.setOnSelectedListener(onSomeReqChanged);

		RequisitesWidget viewReq = (RequisitesWidget) findViewById(R.id.viewReq);
		viewReq.linkedObject = Doc;
		try {
			viewReq.Bind(Doc, InventoryDocument.class.getField("Requisites"));
		} catch (Exception e) {
			Assert.logError(e);
		}

		viewReq.setOnSelectedListener(onSomeReqChanged);
		((Button) findViewById(R.id.buttonCategories))
				.setOnClickListener(onCategoriesClick);
		((Button) findViewById(R.id.buttonSend)).setOnClickListener(onSendClick);
		((ImageButton) findViewById(R.id.buttonFilter))
				.setOnClickListener(onFilterClick);
		GoodGroupWidget widgetFilter = (GoodGroupWidget) findViewById(R.id.widgetFilter);
		widgetFilter.setSpecialItems(new String[] { "Показать все",
				"Показать обработанные" });
		if (!isNew) {
			widgetFilter.set("Показать обработанные");
		}
		widgetFilter.setOnSelectedListener(OnFilterChanged);

		GoodsView = (DataGridView) findViewById(R.id.GoodsView);
		GoodsView.Columns.clear();
		GoodsView.Columns.add("Good", "Товар", 100, true, Paint.Align.LEFT);
		GoodsView.Columns.add("Count", "Кол", 33, true, Paint.Align.RIGHT);
		GoodsView.Columns.add("Unit", "Ед", 33, true, Paint.Align.CENTER);
		GoodsView.Columns.add("Price", "Цена", 34, true, Paint.Align.RIGHT);

		GoodsView.setOnRowClickListener(OnRowClick);

		((AnketaWidget) findViewById(R.id.anketaMain))
				.setOnSomethingChanged(new SomethingChanged() {
					public void onSomethingChanged() {
						setModified(true);
						updateTitle();
					}
				});

		updateAnketa();

		updateInfoFields();
		updateGoods();
		setModified(false);
		updateTitle();
		updateSalesHelp();

		registerForContextMenu(GoodsView);

		if (isNew) {
			String storageId = getIntent().getStringExtra("Storage");
			if (storageId != null)
				widgetStorage.set(Storage.Load(storageId));
			String clientId = getIntent().getStringExtra("Client");
			if (clientId != null) {
				widgetClient.set(Client.Load(clientId));
				onClientChanged.onSelected(null);
			}
		}
	}

	OnSelectedListener onClientChanged = new OnSelectedListener() {
		public void onSelected(View view) {
			onSomeReqChanged.onSelected(view);

			final InventoryActivity thsThis = InventoryActivity.this;
			showClientMessages(Doc.Client_2, new Runnable() {
				public void run() {
					updateSalesHelp();

					PriceTypeWidget widgetPriceType = (PriceTypeWidget) findViewById(R.id.widgetPriceType);

					PriceType priceTypeOld = Doc.PriceType_2;
					PriceType priceTypeNew = Doc.Client_2 != null ? Doc.Client_2
							.getPriceType() : null;
					if (priceTypeNew == null)
						priceTypeNew = PriceType.getDefault();

					widgetPriceType.set(priceTypeNew);

					if (priceTypeOld != null
							&& !priceTypeOld.equals(priceTypeNew))
						thsThis.OnPriceTypeChanged();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!init())
			return;

		Intent intent = getIntent();
		prepareControls(intent.getAction().equals("New"));
	}

	void OnPriceTypeChanged() {
		setModified(true);
		updateTitle();
		if (Doc.Table.size() > 0  && Doc.PriceType_2 != null) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage("Пересчитать цены?");
			ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					for (InventoryRow row : Doc.Table.values()) {
						row.setPrice(row.getGood().getPrice(
								Doc.PriceType_2.Id)
								* row.getUnit().Coef);
					}
					updateInfoFields();
				}
			});
			ad.setNegativeButton("Нет", null);
			ad.show();
		}

		updateGoods();
	}

	void updateAnketa() {
		TabWidget tabWidget = (TabWidget) getTabHost().getTabWidget();
		View view = tabWidget.getChildTabViewAt(2);
		if (Doc.AnketaForm.length() == 0) {
			view.setVisibility(View.INVISIBLE);
			return;
		}

		String anketaFormXml = "";
		{
			Cursor cursor = Globals.CurrentDatabase.Database
					.rawQuery("SELECT Body FROM Forms WHERE ID='"
							+ Doc.AnketaForm + "'", null);
			if (cursor.moveToNext())
				anketaFormXml = cursor.getString(0);
			cursor.close();
		}
		if (anketaFormXml.length() == 0) {
			view.setVisibility(View.INVISIBLE);
			return;
		}

		view.setVisibility(View.VISIBLE);
		AnketaWidget anketaWidget = (AnketaWidget) findViewById(R.id.anketaMain);

		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(anketaFormXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}

		try {
			anketaWidget.loadForm(stream,
					(Doc.AnketaForm != null) ? Client.getVoid() : null);
		} catch (MessageException e) {
			Assert.alertError(this, e);
		}

		anketaWidget.load(Doc.FormAnswer);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add("Сделать фото");
		menu.add("Смотреть фото");
		menu.add("Описание");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		DataGridRow row = GoodsView.getCursorRow();
		if (row == null)
			return false;
		if (row.Id == null)
			return false;

		Good good = Good.Load(row.Id);
		if (item.getTitle().equals("Сделать фото")) {
			takeGoodPhoto(good);
		} else if (item.getTitle().equals("Смотреть фото")) {
			showGoodPhotos(good);
		} else if (item.getTitle().equals("Описание")) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(good.getLongDescr().replace('\u000F', '\n'));
			ad.show();
		}

		return super.onContextItemSelected(item);
	}

	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String searchInfo = intent.getStringExtra(SearchManager.QUERY);
			searchInfo = searchInfo.replaceAll("[^\\w\\ ]", "");

			GoodGroupWidget widgetFilter = (GoodGroupWidget) findViewById(R.id.widgetFilter);
			widgetFilter.setSpecialItems(new String[] { searchInfo,
					"Показать все",
					"Показать обработанные" });
			widgetFilter.set(searchInfo);
			updateGoods();
		}

		super.onNewIntent(intent);
	}

	void updateTitle() {
		super.updateTitle();

		updateInfoFields();

		boolean e = Doc.Editable();
		((DateWidget) findViewById(R.id.TextDocDate)).setEnabled(e);
		((StorageWidget) findViewById(R.id.widgetStorage)).setEnabled(e);
		findViewById(R.id.widgetClient).setEnabled(e);
		findViewById(R.id.widgetPriceType).setEnabled(e);
		TextWidget widgetComment = (TextWidget) findViewById(R.id.widgetComment);
		widgetComment.setEnabled(e);
		widgetComment.setFocusable(e);
		findViewById(R.id.viewReq).setEnabled(e);
		findViewById(R.id.buttonSend).setEnabled(!Doc.Sent);
		GoodsView = (DataGridView) findViewById(R.id.GoodsView);
		GoodsView.setEnabled(e);

		ImageButton btnFilter = ((ImageButton) findViewById(R.id.buttonFilter));
		if (filterChannel || filterColored || filterPresent) {
			btnFilter.clearColorFilter();
		} else {
			// Создаем матрицу для преобразования цветов
			ColorMatrix matrix = new ColorMatrix(new float[] { .3f, .3f, .3f,
					0, 0, .3f, .3f, .3f, 0, 0, .3f, .3f, .3f, 0, 0, 0, 0, 0, 1,
					0 });
			// Создаем ColorMatrixColorFilter на основе нашей матрицы
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

			// Без активных фильтров кнопка отображается в оттенках серого
			btnFilter.setColorFilter(filter);
		}

		((AnketaWidget) findViewById(R.id.anketaMain)).setEnabled(e);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Отчёт").setOnMenuItemClickListener(onReportsClick);
		menu.add("Печать").setOnMenuItemClickListener(onPrintClick);
		menu.add("Поиск").setOnMenuItemClickListener(onSearchClick);
		menu.add("Штрихкод").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						try {

							Intent intent = new Intent(
									"com.google.zxing.client.android.SCAN");
							intent.setPackage("com.google.zxing.client.android");
							startActivityForResult(intent,
									REQUEST_CODE_BARCODE_SCANNED);
						} catch (Exception e) {
							AlertDialog.Builder ad = new AlertDialog.Builder(
									InventoryActivity.this);
							ad.setMessage("Не удалось запустить приложение ZXIng Сканер штрихкодов.\nХотите установить его из Маркета?");
							ad.setPositiveButton("Да",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.google.zxing.client.android"));
											startActivity(intent);
										}
									});
							ad.setNegativeButton("Нет", null);
							ad.show();
						}

						return false;
					}
				});

		if (!Doc.Sent) {
			MenuItem miCorrection = menu.add("Коррекция");
			miCorrection
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							try {
								Doc.Save();
							} catch (MessageException e) {
								Assert.alertError(InventoryActivity.this, e);
								Assert.logError(e);
								return false;
							}

							Intent intent = new Intent();
							intent.setClass(Globals.context,
									DataExchangeActivity.class);
							intent.setAction("ImproveDocument");
							intent.putExtra("DocID", Doc.Number);
							intent.putExtra("DocClass", Doc.getClass()
									.getName());
							startActivityForResult(intent, 3);

							return false;
						}
					});
		}

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	void updateInfoFields() {
		double wei = 0;
		double countUnit = 0;
		double defCount = 0;
		double sum = 0;
		for (InventoryRow row : Doc.Table.values()) {
			wei = wei + row.getCount() * row.getUnit().Weight;
			double k = row.getCount() * row.getUnit().Coef;
			countUnit += k;

			Unit u = row.getGood().getDefaultUnit();
			if (u != null && u.Coef != 0)
				defCount += k / u.Coef;
			double s = (double) Math.round(row.getPrice() * row.getCount() * 100.0d) / 100.0d;
			sum = sum + s;
		}

		TextView textTotalWeight = (TextView) findViewById(R.id.textTotalWeight);
		textTotalWeight.setText(Formatter.formatDoubleTrimZeros(wei) + " кг.");
		TextView text = (TextView) findViewById(R.id.textTotalCount);
		text.setText(String.format("%s (" + "баз." + "), %s("
				+ "осн." + ")", Formatter.formatDoubleTrimZeros(countUnit),
				Formatter.formatDoubleTrimZeros(defCount)));
		((TextView) findViewById(R.id.textTotalSum)).setText(new NumberField(
				sum, CommonFormats.INSTANCE.getFormatSum(), true).toString());
	}

	@Override
	void onBarcodeScanned(String barcode, boolean startEditor) {
		super.onBarcodeScanned(barcode, startEditor);
		Cursor csrSearch = Globals.CurrentDatabase.Database
				.rawQuery(
						"SELECT "
								+ "Goods.PARENT,Goods.ID,Units.ID"
								+ " FROM Goods"
								+ " INNER JOIN Units ON Units.Good=Goods.ID"
								+ " WHERE Units.BarCode=?1" + " LIMIT 1",
						new String[] { barcode });
		if (csrSearch.moveToFirst()) {
			((GoodGroupWidget) findViewById(R.id.widgetFilter)).set(GoodGroup
					.Load(csrSearch.getString(0)));
			updateGoods();
			String goodId = csrSearch.getString(1);
			Unit unit = Unit.Load(goodId, csrSearch.getString(2));

			if (goodsCursor.moveToFirst()) {
				int i = 0;
				do {
					if (goodsCursor.getString(0).equals(goodId)) {
						// выбираем строку найденного товара
						GoodsView.setCursorRow(i);
						InventoryRow orderRow = Doc.Table.get(goodId);
						if (orderRow == null) {
							DataGridRow row = GoodsView.getCursorRow();
							GoodsFiller.FillRow(row);
							orderRow = new InventoryRow(row);
							Doc.Table.put(goodId, orderRow);
						}
						orderRow.setCount(orderRow.getCount() + 1);
						orderRow.setUnit(unit);
						setModified(true);
						updateTitle();
						if (startEditor) {
							OnRowClick.onClick(GoodsView);
						} else {
							GoodsView.requestFocus();
							GoodsView.invalidate();
						}
						break;
					}
					++i;
				} while (goodsCursor.moveToNext());
			}
		} else{
			Toast.makeText(this, "Товар со штрихкодом " + barcode + " не найден.", Toast.LENGTH_SHORT).show();
		}
		csrSearch.close();
	}

	Cursor goodsCursor;
	public DataGridView GoodsView;
	View.OnClickListener onFilterClick = new View.OnClickListener() {
		android.app.AlertDialog dlg = null;
		DialogInterface.OnClickListener onFilterChanged = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				filterPresent = ((CheckBox) dlg.findViewById(R.id.checkPresent))
						.isChecked();
				filterColored = ((CheckBox) dlg.findViewById(R.id.checkColored))
						.isChecked();
				filterChannel = ((CheckBox) dlg.findViewById(R.id.checkChannel))
						.isChecked();
				updateGoods();
				updateTitle();
			}
		};

		public void onClick(View v) {
			AlertDialog.Builder adb = new AlertDialog.Builder(
					InventoryActivity.this);
			View v2 = LayoutInflater.from(InventoryActivity.this).inflate(
					R.layout.inventory_filter_51, null);
			adb.setView(v2);
			((CheckBox) v2.findViewById(R.id.checkPresent))
					.setChecked(filterPresent);
			((CheckBox) v2.findViewById(R.id.checkColored))
					.setChecked(filterColored);
			((CheckBox) v2.findViewById(R.id.checkChannel))
					.setChecked(filterChannel);

			adb.setPositiveButton("ОК", onFilterChanged);
			dlg = adb.show();
		}
	};
	MenuItem.OnMenuItemClickListener onPrintClick = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			printDocument();
			return false;
		}
	};

	boolean filterPresent = false;
	boolean filterColored = false;
	boolean filterChannel = false;

	VirtualRowFill GoodsFiller = new VirtualRowFill() {
		public void FillRow(DataGridRow row) {
			InventoryRow invRow = InventoryRow.Attach(row);
			goodsCursor.moveToPosition(row.Index);
			row.Id = goodsCursor.getString(0);
			String goodId = row.Id;
			if (Doc.Table.containsKey(row.Id)) {
				InventoryRow doc = Doc.Table.get(row.Id);
				invRow.setGood(doc.getGood());
				invRow.setUnit(doc.getUnit());
				invRow.setPrice(doc.getPrice());
				invRow.setCount(doc.getCount());
			} else {
				invRow.setGood(new Good(row.Id, goodsCursor
						.getString(1)));
				invRow.setUnit(new Unit(row.Id, goodsCursor
						.getString(2), goodsCursor
						.getString(3), goodsCursor.getDouble(4),
						goodsCursor.getDouble(5),
				        goodsCursor.getInt(6), goodsCursor
				                .getString(9)));
				invRow.setPrice(goodsCursor.getDouble(8) * invRow.getUnit().Coef);
			}
			updateRowColor(invRow, goodsCursor.getInt(7));
		}
	};

	View.OnClickListener OnRowClick = new View.OnClickListener() {
		public void onClick(View v) {
			InventoryRow Row = EditRow = new InventoryRow(GoodsView.getCursorRow());
			if (EditRow == null)
				return;
			Unit unit = EditRow.getUnit();
			
			Assert.assertTrue(unit != null, "unit is null");

			Intent intent = new Intent();
			intent.setClass(Globals.context, OrderItemActivity.class);
			intent.setAction("EditRow");
			intent.putExtra("GoodId", Row.Row.Id);
			intent.putExtra("Count", EditRow.getCount());
			if (unit != null)
				intent.putExtra("UnitId", unit.Id);
			else
				intent.putExtra("UnitId", "");
			intent.putExtra("PriceTypeId", Doc.PriceType_2.Id);
			double price = EditRow.getPrice();
			if (unit != null && unit.Coef != 0)
				price = price / unit.Coef;
			intent.putExtra("BasePrice", price);
			intent.putExtra("UseClientRestFacing", false);
			intent.putExtra("UseHistoryPlan", false);
			intent.putExtra("UseRest", false);
			intent.putExtra("UseBonus", false);
			intent.putExtra("ShowZeroCount", true);
			intent.putExtra("PriceEditable", Doc.Editable());
			intent.putExtra("Editable", Doc.Editable());

			startActivityForResult(intent, REQUEST_CODE_ROW_CHANGED);
		}
	};

	OnSelectedListener OnFilterChanged = new OnSelectedListener() {
		public void onSelected(View v) {
			updateGoods();
		}
	};

	void updateSalesHelp() {
		SalesHelps.clear();
		if (Doc.Client_2 == null)
			return;

		String sql = "SELECT ObjectID AS Good\r"
				+ "FROM Properties\r"
				+ "WHERE PropertyID='КаналСбыта' AND TableID="
				+ Integer.toString(Globals.CurrentDatabase.getMetadata().Tables
						.get("Goods").Id)
				+ " AND Value IN (\r"
				+ "  SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID="
				+ Integer.toString(Globals.CurrentDatabase.getMetadata().Tables
						.get("Clients").Id) + " AND ObjectID='"
				+ Doc.Client_2.Id + "'\r" + ")\r" + "GROUP BY ObjectID";
		Cursor csr = Globals.CurrentDatabase.Database.rawQuery(sql, null);
		while (csr.moveToNext()) {
			SalesHelp salesHelp = new SalesHelp();
			salesHelp.GoodId = csr.getString(0);
			salesHelp.Channel = true;
			SalesHelps.put(salesHelp.GoodId, salesHelp);
		}
		csr.close();
		updateGoods();
	}

	void updateRowColor(InventoryRow row, int color) {
		if (color == 0) {
			SalesHelp salesHelp = SalesHelps.get(row.Row.Id);
			if (salesHelp != null && salesHelp.Channel) {
				row.setColor(0xFF);
			}
		} else {
			row.setColor(color);
		}
	}

	InventoryRow EditRow = null;

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (docPrinter != null) {
			docPrinter.onExternalAppFinished();
		}

		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case REQUEST_CODE_ROW_CHANGED:
			if (EditRow == null)
				return;
			if (intent.getBooleanExtra("HasCount", true))
				EditRow.setCount(intent.getDoubleExtra("Count", 0));
			else
				EditRow.setCount(null);
			EditRow.setUnit(Unit.Load(EditRow.Row.Id, intent
					.getStringExtra("UnitId")));
			EditRow.setPrice(intent.getDoubleExtra("BasePrice", 0)
					* EditRow.getUnit().Coef);
			updateRowColor(EditRow, EditRow.getGood().getColor());

			boolean removeRow = !EditRow.hasCount();
			if (Doc.Table.containsKey(EditRow.Row.Id)) {
				if (removeRow)
					Doc.Table.remove(EditRow.Row.Id);
				else
					Doc.Table.put(EditRow.Row.Id, EditRow);
			} else {
				if (!removeRow)
					Doc.Table.put(EditRow.Row.Id, EditRow);
			}

			updateInfoFields();
			GoodsView.invalidate();
			setModified(true);

			updateTitle();

			break;
		}
	}

	protected void onDestroy() {
		if (goodsCursor != null)
			goodsCursor.close();
		super.onDestroy();
	}

	void updateGoods() {
		Object group = ((GoodGroupWidget) findViewById(R.id.widgetFilter)).get();
		GoodsView.Rows.clear();
		if (goodsCursor != null) {
			goodsCursor.close();
			goodsCursor = null;
		}

		int needMods = 0;

		HashMap<String, Integer> additionalGoods = new HashMap<String, Integer>();

		String sql = "SELECT Goods.Id,Goods.DESCR,Units.Id,Units.DESCR,Units.Coef, Units.Weight, Units.Type, Goods.Color,COALESCE(PricesSel.Price,PricesDef.Price,0),COALESCE(Units.Code,'') "
				+ "FROM Goods "
				+ "  INNER JOIN Units ON (Units.Good=Goods.ID AND Units.Type&2=2) "
				+ "  LEFT OUTER JOIN Prices AS PricesSel ON ((PricesSel.Good=Goods.ID) AND (PricesSel.PriceType='"
				+ ((Doc.PriceType_2 != null) ? Doc.PriceType_2.Id : "")
				+ "')) "
				+ "  LEFT OUTER JOIN Prices AS PricesDef ON ((PricesDef.Good=Goods.ID) AND (PricesDef.PriceType='"
				+ Globals.CurrentDatabase.getDefaultPriceType()
				+ "')) <WHERE> ORDER BY Sort LIMIT 1000";
		String where = "WHERE 1=1";

		if (filterPresent)
			where += " AND Goods.Rest>0 ";

		if (filterChannel) {
			Collection<SalesHelp> helps = SalesHelps.values();
			for (SalesHelp salesHelp : helps) {
				if (!salesHelp.Channel)
					continue;
				Integer count = additionalGoods.get(salesHelp.GoodId);
				count = (count == null) ? new Integer(1) : new Integer(count.intValue() + 1);
				additionalGoods.put(salesHelp.GoodId, count);
			}

			++needMods;
		}

		if (filterColored)
			where += " AND Goods.Color<>0 ";

		if (group instanceof String) {
			if (!group.equals("Показать все")) {
				if (group.equals("Показать обработанные")) {
					++needMods;
					for (InventoryRow row : Doc.Table.values()) {
						Good good = row.getGood();
						Integer count = additionalGoods.get(good.Id);
						count = (count == null) ? new Integer(1) : new Integer(count.intValue() + 1);
						additionalGoods.put(good.Id, count);
					}
				} else {
					String filter = "%" + ((String) group).replace(" ", "%").toLowerCase() + "%";
					where += " AND Goods.Extra LIKE '" + filter + "'";
				}
			}
		} else if (group instanceof GoodGroup) {
			where += " AND Goods.PARENT='" + ((GoodGroup) group).Id + "'";
		}

		// оставляем только товары, попавшие во все активные отборы
		if (needMods > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(" AND Goods.ID IN (''");
			Iterator<String> iter = additionalGoods.keySet().iterator();
			while (iter.hasNext()) {
				String goodId = iter.next();
				Integer count = additionalGoods.get(goodId);
				if (count.intValue() < needMods)
					continue;
				sb.append(",'");
				sb.append(goodId);
				sb.append("'");
			}
			sb.append(")");
			where += sb.toString();
		}

		sql = sql.replace("<WHERE>", where);
		goodsCursor = Globals.CurrentDatabase.Database
				.rawQuery(sql, null);
		GoodsView.Rows.add(goodsCursor.getCount(), GoodsFiller);
		GoodsView.EndInit();
	}

	public void onStartDocument(ExpressionEvaluator calculator,
			String documentName) {
		Collection<InventoryRow> list = new TreeSet<InventoryRow>();
		for (InventoryRow row : Doc.Table.values()) {
			if (row.getCount() > 0)
				list.add(row);
		}

		printState.rowCount = list.size();
		printState.rowsIterator = list.iterator();

		calculator.setVariable("Doc", "Count", 0.0);
		calculator.setVariable("Doc", "Bonus", 0.0);
		calculator.setVariable("Doc", "CountWeight", 0.0);
		calculator.setVariable("Doc", "BonusWeight", 0.0);
		calculator.setVariable("Doc", "Count", 0.0);
		calculator.setVariable("Doc", "Sum", 0.0);
		calculator.setVariable("Doc", "VAT", 0.0);
	}

	public void onStartPage(int pageNumber, ExpressionEvaluator calculator) {
		calculator.setVariable("Page", "Count", 0.0);
		calculator.setVariable("Page", "Bonus", 0.0);
		calculator.setVariable("Page", "CountWeight", 0.0);
		calculator.setVariable("Page", "BonusWeight", 0.0);
		calculator.setVariable("Page", "Count", 0.0);
		calculator.setVariable("Page", "Sum", 0.0);
		calculator.setVariable("Page", "VAT", 0.0);
	}

	@Override
	public void onComplete() {
		try {
			InventoryActivity.this.docPrinter = null;
			if (!Doc.Printed) {
				Doc.Printed = true;
				Doc.Save();
				setModified(false);
				updateTitle();
			}
		} catch (MessageException e) {
			Assert.alertError(InventoryActivity.this, e.getMessage());
		}
	}
}
