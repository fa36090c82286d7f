/*
 * Shows and edits an inventory document: it creates a new one or loads one by ID, and fills a
 * goods tab with rows queried from the local SQLite database. init builds the document and its
 * three tabs. The goods list depends on the group filter widget and the channel, colored and
 * present flags. InventoryTableAdapter.initCursor turns that state into one parameterized query
 * stored in goodsCursor. getItem turns each cursor row into a GoodRow, reusing the document's own
 * row for that good when one exists, and onRowClick sends that row to the item editor. updateGoods
 * and onSearchActionView rebuild or re-query the adapter whenever the filters change.
 */
package ru.belrorex.documents;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.Countable;
import ru.drarilix.multiversion.database.GoodRest;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Firm;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodGroup;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.Storage;
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.SalesHelp;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.multiversion.utils.DbUtils;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;
import ru.belrorex.communication.DataExchangeActivity;
import ru.belrorex.dbwidgets.GoodsSuggestionProvider55;

public class InventoryActivity extends ru.pelsatro.documents.InventoryActivity {

	/**
	 * Built by setSearchParams and handed to the suggestion provider, which calls back into it for
	 * the current document's storage, client and price type.
	 */
	private GoodsSuggestionProvider55.ProviderParams goodsSuggestionParams;
	/**
	 * True only when a purchase (MR) price type is configured; it decides whether getCellText
	 * fills or blanks the purchase price and percentage columns.
	 */
	protected boolean showPurchase = false;

	@Override
	public void setDocHeaderVariables(ExpressionEvaluator exec) {
		// Runs the base header variables first, then adds the client's cargo address, payment
		// details and the second document number; getClient() must be non-null here.
		super.setDocHeaderVariables(exec);
		exec.setVariable("Client", "GruzOfficialAddress", Doc.getClient().getGruzOfficialAddress());
		exec.setVariable("Client", "GruzAddress", Doc.getClient().getGruzAddress());
		exec.setVariable("Client", "GruzPaymentReq", Doc.getClient().getGruzPaymentReq());
		exec.setVariable("Doc", "Number2", Doc.getNumberSecondValue());
	}

	@Override
	public void initHelper() {
		helper = new DocumentActivityHelper(this, client);		
	}

	@Override
	public boolean init() {
		// Read before the document exists, so the flag stays fixed for the life of the screen.
		showPurchase = UserSettings.INSTANCE.getMRPriceType(db) != null;
        Intent intent = getIntent();
        // The document is created and registered before the rights check, so the base class holds
        // a document even on the path that finishes the activity.
        Doc = new InventoryDocument(new DrariLixContext(this, dbParams, db));
        super.setDoc(Doc);
		if(UserSettings.INSTANCE.isInventoryEnabled(db)) {
			// "New" starts an empty document, and an optional "Task" extra binds it to a task; any
			// other action leaves the fresh document as created.
			if(intent.getAction().equals("New")) {
				Doc.New();
				//Если в намерение явно передан идентификатор задачи
				String tid = intent.getStringExtra("Task");
				if(tid != null) {
					Doc.setTaskId(tid);
				}
			}
			else if(intent.getAction().equals("Open")) {
				int idDoc = intent.getIntExtra("ID", 0);
				// "Open" replaces Doc with the result of the document type's loader for the "ID"
				// extra, which defaults to 0 when the extra is absent.
				Doc = (InventoryDocument)Doc.getDocInfo().getLoad().invoke(contextDrariLix, idDoc);
			}
		} else {
			// Without inventory rights the error is traced and logged, the activity finishes, and
			// false tells the caller to stop setup.
			Log.trace("Недостаточно прав для использования документа Инвентаризация");
			Log.logError("Недостаточно прав для использования документа Инвентаризация");
			finish();
			return false;
		}
		// Registered again because the "Open" branch may have replaced Doc with a loaded instance.
		super.setDoc(Doc);
        setContentView(R.layout.inventory_54);
        TabHost tabs = findViewById(android.R.id.tabhost);
        tabs.setup();
        // The third tab uses tag "tab4"; only the "tab2" tag is checked by the listener, so only
        // the goods tab arms the scanner.
        tabs.addTab(tabs.newTabSpec("tab1").setIndicator(getString(ru.drarilix.resources.R.string.parameters)).setContent(R.id.view1));
        tabs.addTab(tabs.newTabSpec("tab2").setIndicator(getString(ru.drarilix.resources.R.string.goods)).setContent(R.id.view2));
        tabs.addTab(tabs.newTabSpec("tab4").setIndicator(getString(ru.drarilix.resources.R.string.anketa)).setContent(R.id.view3));
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				invalidateOptionsMenu();
				if(tabId.equals("tab2")){
					// Barcode interception is re-armed each time the goods tab becomes current, so
					// scans typed as keystrokes go to listenerBarcode.
					helper.interceptKeyboardBarcodes((HiddenScannerWidget)findViewById(R.id.layoutBarcode), listenerBarcode, true);
				}
			}
		});
        // Converts the fixed 40 dp tab height to pixels; at density 2.0 each tab becomes 80 px
        // high.
        final float scale = getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp;
        // Indexes 0 to 2 match the three tabs added above, and each child's layout params are
        // changed and then set back.
        lp = tabs.getTabWidget().getChildAt(0).getLayoutParams();
        lp.height = (int) (40 * scale);
        tabs.getTabWidget().getChildAt(0).setLayoutParams(lp);
        lp = tabs.getTabWidget().getChildAt(1).getLayoutParams();
        lp.height = (int) (40 * scale);
        tabs.getTabWidget().getChildAt(1).setLayoutParams(lp);
        lp = tabs.getTabWidget().getChildAt(2).getLayoutParams();
        lp.height = (int) (40 * scale);
        tabs.getTabWidget().getChildAt(2).setLayoutParams(lp);
        return true;
	}
	
	@Override
	protected void setSearchParams() {
		// The anonymous params read Doc on every call, so later changes to the storage or client
		// reach the next suggestion query.
		goodsSuggestionParams = new GoodsSuggestionProvider55.ProviderParams() {
			@Override
			public String getStorageId() {
				if (Doc.Storage_2 != null) {
					return Doc.Storage_2.Id;
				} else {
					// An empty string stands for "no storage", the same convention the goods query
					// uses for its storage parameter.
					return "";
				}
			}

			@Override
			public String getClientId() {
				if (Doc.getClient() != null) {
					return Doc.getClient().Id;
				} else {
					return "";
				}
			}

			@Override
			public String getFirmId() {
				return null;
			}

			@Override
			public String getPriceType() {
				// Unlike the storage and client getters this has no null guard, so PriceType_2
				// must be set before suggestions are requested.
				return Doc.PriceType_2.Id;
			}

			@Override
			public boolean getStorageInTable() {
				return false;
			}

			@Override
			public boolean showNotAvailableForSale() {
				return false;
			}

			@Override
			public int getIdDoc() {
				// The document number serves as the document ID for the provider.
				return Doc.getNumber();
			}
		};
		GoodsSuggestionProvider55.setParamListener(goodsSuggestionParams);
	}
	
	@Override
	protected void resetGoodsAdapter() {
		// A new adapter has no cursor yet, so its first getItem runs initCursor with the current
		// filters.
		InventoryTableAdapter adapter = new InventoryTableAdapter();
		GoodsView.setAdapter(adapter);
	}

	@Override
	protected void updateGoods() {
		// The cast assumes resetGoodsAdapter or this method installed the adapter; update()
		// re-queries an existing adapter instead of replacing it.
		InventoryTableAdapter adapter = (InventoryTableAdapter)GoodsView.getAdapter();		
		if (adapter == null) {
			adapter = new InventoryTableAdapter();			
			GoodsView.setAdapter(adapter);	
		} else {
			adapter.update();
		}
		View buttonView = findViewById(ru.belrorex.R.id.buttonFilter);
		// The filter button is tinted with the theme's secondary color while any of the three
		// flags is on, and with the primary color otherwise.
		if (filterChannel || filterColored || filterPresent) {
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(com.google.android.material.R.attr.colorSecondary, typedValue, true);
			ColorStateList surfaceColorStateList = ColorStateList.valueOf(typedValue.data);
			buttonView.setBackgroundTintList(surfaceColorStateList);
		} else {
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true);
			ColorStateList primaryColorStateList = ColorStateList.valueOf(typedValue.data);
			buttonView.setBackgroundTintList(primaryColorStateList);
		}
	}

	@Override
	public void onSearchActionView (String query) {
		// The search text is used directly as a good ID; when no good loads, the list is left
		// unchanged.
		Good g = Good.Companion.load(dbParams, db, query);
		if (g.isVoid()) {
			return;
		}
		// Stays the empty group when the good has no group assignment.
		GoodGroup gg = GoodGroup.Companion.getEmpty(dbParams, db);
		// Picks the good's first group by group Sort order, so the list opens on a group that
		// contains the good.
		Cursor c  = db.rawQuery("SELECT GoodGroups.ID\n" +
				"FROM GoodGroupAssign\n" +
				"    INNER JOIN GoodGroups ON GoodGroupAssign.GoodGroup=GoodGroups.ID\n" +
				"WHERE Good=?\n" +
				"ORDER BY GoodGroups.Sort\n" +
				"LIMIT 1", new String[] { g.Id });
		if (c.moveToFirst()) {
			gg = GoodGroup.Companion.load(dbParams, db, c.getString(0));
		}
		c.close();

		GoodGroupWidget w = (GoodGroupWidget) super.findViewById(R.id.widgetFilter);
		// The filter is switched to that group and the list is rebuilt before it is scanned, so
		// the good is normally among the rows.
		w.set(new FilterGoodGroup(gg, null));
		updateGoods();

		GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
		int index = -1;
		// Linear scan comparing each row's good with the searched one; index stays -1 when the
		// group query does not return it, for example when other filters exclude it.
		for (int j = 0; j < adapter.getItemCount(); j++) {
			GoodRow row = adapter.getItem(j);
			if (row != null && row.getGood().equals(g)) {
				index = j;
				break;
			}
		}
		if (index >= 0) {
			GoodsView.scrollToPosition(index);
			// Scrolls to the good's row and marks it as selected.
			adapter.selectedItemIndex = index;
		} else {
			// Fallback: the widget offers the good's description, "show all" and "has count" as
			// special items. The filter then becomes that description string, which initCursor
			// turns into a LIKE condition on Goods.Extra.
			w.setSpecialItems(new String[] { g.Descr, getString(ru.drarilix.resources.R.string.showAll), getString(ru.drarilix.resources.R.string.showHasCountInventory) });
			w.set(new FilterGoodGroup(null, g.Descr));
			updateGoods();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ru.belrorex.R.id.menuImproveDocument) {
			try {
				// The document is saved first because the exchange screen receives only its number
				// and class name. If saving throws, the error is shown and logged, and nothing is
				// launched.
				Doc.Save(false);
			} catch (MessageException e) {
				Log.alertError(this, e);
				Log.logError(e);
				return false;
			}
			Intent intent = new Intent();
			intent.setClass(Globals.context, DataExchangeActivity.class);
			intent.setAction("ImproveDocument");
			intent.putExtra("DocID", Doc.getNumber());
			intent.putExtra("DocClass", Doc.getClass().getName());
			startActivityForResult(intent, REQUEST_CODE_IMPROVE_DOC);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public class InventoryTableAdapter extends ru.pelsatro.documents.InventoryActivity.InventoryTableAdapter {

        /**
         * Starts as the empty storage and is replaced by the default storage when the user
         * settings name one; getItem reads main-storage rests from it.
         */
        Storage storageMain = Storage.Companion.getEmpty(dbParams, db);
		final String idStorageDefault = UserSettings.INSTANCE.getDefaultStorage(dbParams, db);

        SQLiteStatement statementRest = null;

        public InventoryTableAdapter() {
            super();
            if (idStorageDefault != null) {
                storageMain = Storage.Companion.load(dbParams, db, idStorageDefault);
            }
        }

		@Override
		public void initCursor() {
			FilterGoodGroup filterGoodGroup = ((GoodGroupWidget)findViewById(R.id.widgetFilter)).get();
			Map<String, Integer> goodOrder = new HashMap<>();
			
			// Builds a list of numbered SQL arguments. Each index is read right after its add, so
			// it equals SQLite's 1-based ?N number.
			String pt = ((InventoryDocument)Doc).PriceType_2.Id;
            // Key of this document's own goods movements: header table name, an underscore and the
            // number, e.g. table H and number 15 give "H_15"; onRowClick sends the same string as
            // ID_DOC.
            String idActions = Doc.getHeaderTable().Name+"_" + Integer.toString(Doc.getNumber());
			List<String> queryArguments = new ArrayList<>();

			// Order traced: price type ?1, default price type ?2, client ?3, storage ?4, action
			// key ?5, then the group as ?6 when one is chosen, then the MR price type as ?6 or ?7.
			queryArguments.add(pt);
			String indexPTSel = Integer.toString(queryArguments.size());
			queryArguments.add(Globals.CurrentDatabase.getDefaultPriceType());
			String indexPTDef = Integer.toString(queryArguments.size());
			// Throws when the document has no client, because the client-goods join always needs a
			// bound value.
			queryArguments.add(Objects.requireNonNull(((InventoryDocument) Doc).getClient()).Id);
			String indexClient = Integer.toString(queryArguments.size());
			if (((InventoryDocument)Doc).Storage_2 != null && !((InventoryDocument)Doc).Storage_2.isVoid()) {
				queryArguments.add(((InventoryDocument)Doc).Storage_2.Id);
			} else {
				// An empty storage binds '' so the "?N=''" tests in the query match rows for every
				// storage.
				queryArguments.add("");
			}
			String indexStorage = Integer.toString(queryArguments.size());
			queryArguments.add(idActions);
			String indexIdActions = Integer.toString(queryArguments.size());

			// Stays empty when no group is chosen, which leaves the group join out of the SQL.
			String groupid = "";
			if (filterGoodGroup.getGoodGroup() != null) {
				queryArguments.add(filterGoodGroup.getGoodGroup().Id);
				groupid = Integer.toString(queryArguments.size());
			}

            String mrpt = UserSettings.INSTANCE.getMRPriceType(db);
			// Falls back to the document's price type so the purchase price parameter is always
			// bound.
			if (mrpt == null) {
				mrpt = ((InventoryDocument) Doc).PriceType_2.Id;
			}
			queryArguments.add(mrpt);
			String indexMRPT = Integer.toString(queryArguments.size());

			// Selects 15 columns that getItem reads by position. GoodRest and GoodRestTotal
			// subtract this document's own actions, so its movements are not counted twice. With
			// filterPresent the storage rest join becomes INNER, which drops goods with no rest or
			// actions there. Only units whose Type has bit 2 set are joined. The angle-bracket
			// markers are filled in by the replace() call before the query runs.
			String query = "SELECT Goods.Id, Goods.DESCR||' '||COALESCE(ClientGoods.Code,''),\n" +
					"    Units.Id, Units.DESCR, Units.Coef, Units.Weight, Units.Type,\n" +
					"    Goods.Color,\n" +
					"    COALESCE(PricesSel.Price, PricesDef.Price, 0),\n" +
					"    COALESCE(Units.Code,''),\n" +
					"    SUM(COALESCE(GoodRestsStorage.Rest, 0)-COALESCE(CurDocActions.Count, 0)) AS GoodRest,\n" +
					"    SUM(COALESCE(GoodRestsTotal.Rest, 0)-COALESCE(CurDocActions.Count, 0)) AS GoodRestTotal,\n" +
					"    PricesPurchase.Price AS PurchasePrice,\n" +
					"    Units.BarCode,\n" +
					"    GoodRestsTotal.TypeRest AS TypeRest\n" +
					"FROM Goods\n" +
					(groupid.isEmpty() ? "" : "  INNER JOIN GoodGroupAssign ON (GoodGroupAssign.GoodGroup=?"+groupid+") AND (GoodGroupAssign.Good=Goods.ID)\n") +
					"  INNER JOIN Units ON (Units.Good=Goods.ID AND Units.Type&2=2)\n" +
					(filterPresent ? "  INNER JOIN (\n" : "  LEFT OUTER JOIN (\n") +
					"    SELECT GoodRestsActions.Good, SUM(COALESCE(GoodRestsActions.Rest, 0)+COALESCE(GoodRestsActions.Actions, 0)) AS Rest\n" +
					"    FROM (\n" +
					"        SELECT Good, Rest AS Rest, NULL AS Actions\n" +
					"        FROM GoodRests\n" +
					"        WHERE ?"+ indexStorage +"='' OR Storage=?"+ indexStorage +"\n" +
					"        UNION ALL\n" +
					"        SELECT Good, NULL, Count\n" +
					"        FROM GoodActions\n" +
					"        WHERE (?"+ indexStorage +"='' OR Storage=?"+indexStorage+")\n" +
					"    ) AS GoodRestsActions\n" +
					"    GROUP BY Good) AS GoodRestsStorage ON GoodRestsStorage.Good=Goods.ID\n" +
					"  LEFT OUTER JOIN Prices AS PricesSel ON PricesSel.Good=Goods.ID AND PricesSel.PriceType=?"+indexPTSel+"\n" +
					"  LEFT OUTER JOIN Prices AS PricesDef ON PricesDef.Good=Goods.ID AND PricesDef.PriceType=?"+indexPTDef+"\n" +
					"  LEFT OUTER JOIN ClientGoods AS ClientGoods ON ClientGoods.Client=?"+indexClient+" AND ClientGoods.Good=Goods.ID\n" +
					"  LEFT OUTER JOIN (\n" +
					"    SELECT GoodRestsTmp.Good, COALESCE(GoodRestsTmp.Rest, 0)+COALESCE(GoodActionsTmp.Count, 0) AS Rest, TypeRest\n" +
					"    FROM (SELECT Good, SUM(Rest) AS Rest, MAX(Type) AS TypeRest FROM GoodRests GROUP BY Good) AS GoodRestsTmp\n" +
					"      LEFT OUTER JOIN (SELECT Good, SUM(Count) AS Count FROM GoodActions GROUP BY Good) AS GoodActionsTmp ON (GoodRestsTmp.Good=GoodActionsTmp.Good)\n" +
					"    ) AS GoodRestsTotal ON GoodRestsTotal.Good=Goods.ID\n" +


					"  LEFT OUTER JOIN (\n" +
					"    SELECT Good, SUM(Count) AS Count\n" +
					"    FROM GoodActions\n" +
					"    WHERE Doc=?"+ indexIdActions +" AND Storage=?"+ indexStorage+"\n" +
					"    GROUP BY Good) AS CurDocActions ON CurDocActions.Good=Goods.ID\n" +
					"  LEFT OUTER JOIN Prices AS PricesPurchase ON PricesPurchase.Good=Goods.ID AND PricesPurchase.PriceType=?"+indexMRPT+"\n" +
					" <ORDERJOIN><WHERE> GROUP BY Goods.Id,Goods.DESCR,Units.Id,Units.DESCR,Units.Coef, Units.Weight, Units.Type,COALESCE(PricesSel.Price,PricesDef.Price,0), Goods.Color,COALESCE(Units.Code,'')\n <HAVING><ORDER>";

            // HAVING
            String having = "HAVING 1=1\n";
            // Keeps only goods with positive storage rest or a positive total rest type.
            if (filterPresent) {
                having += " AND (GoodRest>0 OR TypeRest>0)";
            }

			// Channel
			Integer matchCount = 0;
			// matchCount counts the active ID-set filters, and goodOrder counts how many sets list
			// each good. At the final check a good passes only when its count reaches matchCount.
			// Example: with the channel and has-count filters both on, matchCount is 2; a good
			// only in the channel set has 1 and is dropped.
			if (filterChannel) {
				matchCount++;
				for (SalesHelp sh : SalesHelps.values()) {
					if (!sh.getChannel()) continue;
					Integer count = goodOrder.get(sh.getGoodId());
					if (count == null) {
						count = 1;
					} else {
						count = count + 1;
					}
					goodOrder.put(sh.getGoodId(), count);
				}
			}

			// Colored
			String wher = "WHERE 1=1\n";
			// Keeps only goods whose color is non-zero.
			if (filterColored) {
				wher = "WHERE 1=1\n AND Goods.Color<>0 ";
			}

			String orderjoin = "";
			// Filter
			String filterStr = filterGoodGroup.getStr();
			// Default order, capped at 10000 rows.
			String order = "ORDER BY Goods.Sort\n"+
					"LIMIT 10000";
			if (filterStr != null) {
				// "Show all" adds no condition; other strings are either the has-count item or
				// text to search for.
				if (!(filterGoodGroup.getStr().equals(getString(ru.drarilix.resources.R.string.showAll)))) {
					if (filterGoodGroup.getStr().equals(getString(ru.drarilix.resources.R.string.showHasCountInventory))) {
						matchCount++;
						// Checks whether a header row exists under the negated number; if one
						// does, the table rows stored under that negative number decide the order
						// instead of the document's own rows.
						Cursor c = db.rawQuery("SELECT COUNT(*) FROM "+Doc.getHeaderTable().Name+" WHERE ID=?", new String[]{Integer.toString(-Doc.getNumber())});
						boolean hasInventory = false;
						if (c.moveToFirst()) {
							hasInventory = c.getInt(0) > 0;
						}
						c.close();
						// The document number is written into the SQL text rather than bound, and
						// the join adds OrderTable for ordering only.
						orderjoin = "  LEFT OUTER JOIN "+((InventoryDocument)Doc).getTableTable().Name+" AS OrderTable ON ((OrderTable.Doc="+(Integer.toString(hasInventory  ? -Doc.getNumber() : Doc.getNumber()))+") AND (OrderTable.Good=Goods.ID)) ";
						// Replaces the Sort order and drops the 10000 row limit for this mode.
						order = "ORDER BY OrderTable.[Index]";

						// Puts every document row with a count, price or requisites into the "has
						// count" set.
						for (GoodRow row : ((InventoryDocument)Doc).Table.values()) {
							if (row.getCount() > 0 || row.getPrice() > 0 || row.getRequisites().length() != 0) {
								Good good = row.getGood();
								Integer count = goodOrder.get(good.Id);
								if (count == null) {
									count = 1;
								} else {
									count = count + 1;
								}
								goodOrder.put(good.Id, count);
							}
						}
					} else {
						// Any other text becomes a lowercase LIKE pattern on Goods.Extra. Its
						// argument is added after the MR price type, so its ?N comes after all the
						// others.
						DbUtils.Companion.LikeExpression likeExpression = DbUtils.Companion.createLowercaseLikeExpression(filterGoodGroup.getStr());
						queryArguments.add(likeExpression.getStr());
						wher += " AND Goods.Extra LIKE ?"+Integer.toString(queryArguments.size())+" "+likeExpression.getEscape()+"\n";
					}
				}
			}

			if (matchCount > 0) {
				StringBuilder sb = new StringBuilder();
				// The list starts with '' so the SQL stays valid when no good reaches matchCount;
				// then the IN list matches only goods with ID ''.
				sb.append(" AND Goods.ID IN (''");
				for (String goodId : goodOrder.keySet()) {
					Integer count = goodOrder.get(goodId);
					if (count == null || count < matchCount) continue;
					sb.append(",'");
					sb.append(goodId);
					sb.append("'");
				}
				sb.append(")");
				wher += sb;
			}
			// The search view is cleared and collapsed on every rebuild, so a finished search does
			// not stay on screen.
			if (searchView != null) {
				searchView.setQuery("", false);
				searchView.clearFocus();
				searchView.setIconified(true);
			}
			// Applied in every mode: only goods available for sale are listed.
			wher = wher + " AND Goods.IsAvailableForSale=1\n";
			query = query.replace("<WHERE>", wher).replace("<HAVING>", having).replace("<ORDER>", order).replace("<ORDERJOIN>", orderjoin);
			// Runs on Globals.CurrentDatabase rather than the adapter's db field; the cursor is
			// kept in goodsCursor for getItem.
			goodsCursor = Globals.CurrentDatabase.Database.rawQuery(query, queryArguments.toArray(new String[queryArguments.size()]));
		}

		/**
		 * Three special column values are handled here and the rest go to the base adapter. The
		 * first shows the row's MRPrice with the column title, without cents, or as a plain sum
		 * when there is no title.
		 */
		public String getCellText(GoodsTableAdapter.CellInfo column, GoodRow row) {
			String columnValue = column.getValue();
			switch (columnValue) {
				case "<\u0426\u0435\u043D\u0430 \u0437\u0430\u043A\u0443\u043F\u043E\u0447\u043D\u0430\u044F>":
					if (showPurchase) {
						double price =  row.getMRPrice();//закупочная цена;
						if (column.getTitle().length() > 0) {
							return column.getTitle() + " " + Formatter.Companion.formatSumWithoutCents(InventoryActivity.this.contextDrariLix, price, true, false);
						} else {
							return GoodRow.FormatSum(price);
						}
					} else {
						return "";
					}
				// Percentage = (price - MRPrice) * 100 / price; price 120 and MRPrice 90 give 30 *
				// 100 / 120 = 25%. It stays 0 unless both values are positive, so a zero price
				// never divides.
				case "<% \u043D\u0430\u0446\u0435\u043D\u043A\u0438>":
					if (showPurchase) {
						double price = row.getMRPrice(); //закупочная цена;
						double percent = row.getPrice();
						double deltaPrice = 0.0;
						if (price > 0 && percent > 0) {
							deltaPrice = (percent - price) * 100 / percent;
						}
						if (column.getTitle().length() > 0) {
							return column.getTitle() + " " + GoodRow.FormatSum(deltaPrice) + "%";
						} else {
							return GoodRow.FormatSum(deltaPrice) + "%";
						}
					} else {
						return "";
					}
				// Shows total rest across all storages, formatted in the row's unit.
				case "<\u041D\u0430\u043B\u0438\u0447\u0438\u0435\u0412\u0441\u0435\u0421\u043A\u043B>":
					return GoodRow.FormatCount(row, row.getRestTotal());
			}
			return super.getCellText(column, row);
		}

		public GoodRow getItem(int position) {
			// The cursor is built lazily, so the first row request runs the query.
			if (goodsCursor == null) initCursor();
			goodsCursor.moveToPosition(position);
			Good good = Good.Companion.load(dbParams, db, goodsCursor.getString(0));
			GoodRow row;
			// A good already in the document reuses that row, so entered counts appear. Otherwise
			// a row with id -1 is built from cursor columns: unit fields 2 to 6, code 9 and
			// barcode 13. Its price is column 8 times the unit coefficient, so 10 per base unit
			// with coefficient 12 gives 120.
			if (((InventoryDocument)Doc).Table.containsKey(good.Id)) {
				row = ((InventoryDocument)Doc).Table.get(good.Id);
			} else {
				row = new GoodRow(dbParams, db, -1);
				row.setGood(good);
				row.setUnit(new GoodUnit(dbParams, db, good.Id, goodsCursor.getString(2), goodsCursor.getString(3), goodsCursor.getDouble(4), goodsCursor.getDouble(5), goodsCursor.getInt(6), goodsCursor.getString(9), goodsCursor.getString(13)));
				row.setPrice(goodsCursor.getDouble(8) * (row.getUnit()).getCoef());
			}

			// The firm limits the rests only when the user settings say to use firms in rests.
			Firm firm = null;
			if (UserSettings.INSTANCE.isUseFirmInRests(contextDrariLix.getDb())) {
				firm = Doc.Firm_2;
			}
			// Rests are read for every row request and use the document's full ID, then split into
			// the document storage's rest and the total.
			Map<String, GoodRest> rests = contextDrariLix.getDbModel().getRests(row.getGood(), firm, ((InventoryDocument) Doc).getFullId());
			row.setStorage(((InventoryDocument)Doc).Storage_2);
            row.setRest(DbUtils.Companion.restsStorage(rests, row.getStorage(), false));
            row.setRestTotal(DbUtils.Companion.restsTotal(rests));

			// With an auto-select main storage, main-storage rest is shown as zero.
			if (storageMain.isAutoselect()) {
                row.setRestMainStorage(new Countable(0.0));
            } else {
                row.setRestMainStorage(DbUtils.Companion.restsStorage(rests, storageMain, false));
            }
			// Column 7 is the good's color.
			updateRowColor(row, goodsCursor.getInt(7));

			// The purchase price is also scaled by the unit coefficient, so both prices refer to
			// the same unit.
			row.setMRPrice(goodsCursor.getDouble(12) * (row.getUnit()).getCoef());
			return row;
		}

		/**
		 * EditPosition and EditRow keep the row being edited for when the item editor returns its
		 * result.
		 */
		public void onRowClick(int position) {
			EditPosition = position;

			EditRow = getItem(position);
			if (EditRow == null) return;
			GoodUnit unit = EditRow.getUnit();
			Log.assertTrue(true, "unit is null");
			
			Intent intent = new Intent();
			intent.setClass(Globals.context, OrderItemActivityCompose.class);
			intent.setAction("EditRow");

			intent.putExtra(OrderItemActivityCompose.IntentInput.GOOD.name(), EditRow.getGood().Id);
			double c = EditRow.getCount();
			intent.putExtra(OrderItemActivityCompose.IntentInput.COUNT.name(), c);
 			intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), unit.Id);
 			intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), ((InventoryDocument)Doc).PriceType_2.Id);
			// The row price is per unit, so it is divided by the coefficient to get the base price
			// the editor expects: 120 with coefficient 12 gives 10. A zero coefficient leaves the
			// price unchanged.
			double p = EditRow.getPrice();
			if (unit.getCoef() != 0) {
				p = p / unit.getCoef();
			}
			intent.putExtra(OrderItemActivityCompose.IntentInput.BASE_PRICE.name(), p);

			// Client facing, client rest, history plan, rest and bonus are switched off, zero
			// counts are shown, and price, price type and discount editing follow the document's
			// editable state.
			intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_FACING.name(), false);
			intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_REST.name(), false);
			intent.putExtra(OrderItemActivityCompose.IntentInput.USE_HISTORY_PLAN.name(), false);
			intent.putExtra(OrderItemActivityCompose.IntentInput.USE_REST.name(), false);
			intent.putExtra(OrderItemActivityCompose.IntentInput.USE_BONUS.name(), false);
			intent.putExtra(OrderItemActivityCompose.IntentInput.SHOW_ZERO_COUNT.name(), true);
			intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name(), Doc.Editable());
			intent.putExtra(OrderItemActivityCompose.IntentInput.TYPE_PRICE_EDITABLE.name(), Doc.Editable());
			intent.putExtra(OrderItemActivityCompose.IntentInput.DISCOUNT_EDITABLE.name(), Doc.Editable());

			intent.putExtra(OrderItemActivityCompose.IntentInput.EDITABLE.name(), InventoryActivity.this.Doc.Editable());
			intent.putExtra(OrderItemActivityCompose.IntentInput.TABLE_ID.name(), 38);
			intent.putExtra(OrderItemActivityCompose.IntentInput.REQUISITES.name(), EditRow.getRequisites());
			intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_ID.name(), Objects.requireNonNull(((InventoryDocument) Doc).getClient()).Id);
			intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), (((InventoryDocument)Doc).Storage_2 != null) ? ((InventoryDocument)Doc).Storage_2.Id : "");
			intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_IN_TABLE.name(), false);
			// Same "table_number" key that initCursor uses to find this document's actions.
			intent.putExtra(OrderItemActivityCompose.IntentInput.ID_DOC.name(), Doc.getHeaderTable().Name + "_" + Integer.toString(Doc.getNumber()));

			// Request code 1 marks the result as coming from a row edit.
			startActivityForResult(intent, 1);					
		}
	}
}
