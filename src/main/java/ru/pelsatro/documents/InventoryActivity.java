package ru.pelsatro.documents;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.barcode.Barcode;
import ru.drarilix.multiversion.barcode.BarcodeActivity;
import ru.drarilix.multiversion.barcode.BarcodeListener;
import ru.drarilix.multiversion.barcode.BarcodeSource;
import ru.drarilix.multiversion.barcode.BarcodeUtils;
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.PriceType;
import ru.drarilix.multiversion.dbobjects.Storage;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.GoodsTableAdapter.ListViewMode;
import ru.drarilix.multiversion.documents.SalesHelp;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocument;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;
import ru.pelsatro.documents.saleorder.GoodsFilter;

/**
 * Inventory of the goods at a client (layout inventory_54): parameters (date, client, storage,
 * price type, comment, requisites, photos, categories), the goods list with the counted
 * quantities, and the questionnaire. A row is edited in the line editor (request code 1).
 */
public class InventoryActivity extends DocumentActivity implements PrintableDocument {

    protected InventoryDocument Doc;
    protected RecyclerView GoodsView;
    protected SearchView searchView;
    protected MenuItem itemSearch;

    /** Goods filter: only goods in stock, only coloured goods, only goods of the sales channel. */
    protected boolean filterPresent = false;
    protected boolean filterColored = false;
    protected boolean filterChannel = false;
    /** Goods of the client's sales channel, by good id (for the channel filter of 5.5). */
    protected final HashMap<String, SalesHelp> SalesHelps = new HashMap<>();

    protected int EditPosition = -1;
    protected GoodRow EditRow = null;
    protected boolean startExternalBarcodeAppAfterRowChange = false;
    protected BarcodeListener listenerBarcode = this::goToBarcode;

    private final GoodsTableAdapter.PrintState printState = new GoodsTableAdapter.PrintState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!init()) return;
        prepareControls();
        updateGoods();
    }

    /** Creates or loads the document from the intent and builds the tabs. */
    public boolean init() {
        Intent intent = getIntent();
        Doc = new InventoryDocument(new DrariLixContext(this, dbParams, db));
        super.setDoc(Doc);
        if (!UserSettings.INSTANCE.isInventoryEnabled(db)) {
            Log.trace("Недостаточно прав для использования документа Инвентаризация");
            Log.logError("Недостаточно прав для использования документа Инвентаризация");
            finish();
            return false;
        }
        if ("New".equals(intent.getAction())) {
            Doc.New();
            String tid = intent.getStringExtra("Task");
            if (tid != null) Doc.setTaskId(tid);
        } else if ("Open".equals(intent.getAction())) {
            Doc = (InventoryDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, intent.getIntExtra("ID", 0));
        }
        super.setDoc(Doc);

        setContentView(R.layout.inventory_54);
        TabHost tabs = findViewById(android.R.id.tabhost);
        tabs.setup();
        tabs.addTab(tabs.newTabSpec("tab1").setIndicator(getString(ru.drarilix.resources.R.string.parameters)).setContent(R.id.view1));
        tabs.addTab(tabs.newTabSpec("tab2").setIndicator(getString(ru.drarilix.resources.R.string.goods)).setContent(R.id.view2));
        tabs.addTab(tabs.newTabSpec("tab4").setIndicator(getString(ru.drarilix.resources.R.string.anketa)).setContent(R.id.view3));
        tabs.setOnTabChangedListener(tabId -> {
            invalidateOptionsMenu();
            // External scanner input is taken on the goods tab.
            if (tabId.equals("tab2")) {
                helper.interceptKeyboardBarcodes(findViewById(R.id.layoutBarcode), listenerBarcode, true);
            }
        });
        // Tab height is 40 dp turned into pixels.
        float scale = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 3; i++) {
            ViewGroup.LayoutParams lp = tabs.getTabWidget().getChildAt(i).getLayoutParams();
            lp.height = (int) (40 * scale);
            tabs.getTabWidget().getChildAt(i).setLayoutParams(lp);
        }
        return true;
    }

    /** Binds the header widgets to the document. */
    protected void prepareControls() {
        ((TextView) findViewById(R.id.textDocNum)).setText(Doc.getDocInfo().getDescr() + " "
                + getString(ru.drarilix.resources.R.string.numberSymbol) + Doc.getNumber());

        DateWidget widgetDocDate = findViewById(R.id.TextDocDate);
        widgetDocDate.Bind(() -> Doc.getDate(), date -> {
            Doc.setDate((Date) date);
            return Unit.INSTANCE;
        });
        widgetDocDate.setOnSelectedListener(onSomeReqChanged);

        ClientWidget widgetClient = findViewById(R.id.widgetClient);
        widgetClient.Bind(() -> Doc.Client_2, client -> {
            Doc.Client_2 = (Client) client;
            return Unit.INSTANCE;
        });
        widgetClient.setOnSelectedListener(view -> {
            setModified(true);
            updateSalesHelp();
            updateGoods();
        });
        updateSalesHelp();

        StorageWidget widgetStorage = findViewById(R.id.widgetStorage);
        widgetStorage.Bind(() -> Doc.Storage_2, storage -> {
            Doc.Storage_2 = (Storage) storage;
            return Unit.INSTANCE;
        });
        widgetStorage.setOnSelectedListener(view -> {
            setModified(true);
            updateGoods();
        });

        PriceTypeWidget widgetPriceType = findViewById(R.id.widgetPriceType);
        widgetPriceType.Bind(() -> Doc.PriceType_2, priceType -> {
            Doc.PriceType_2 = (PriceType) priceType;
            return Unit.INSTANCE;
        });
        widgetPriceType.setOnSelectedListener(view -> {
            setModified(true);
            updateGoods();
        });

        OutlinedTextWidget widgetComment = findViewById(R.id.widgetComment);
        widgetComment.Bind(() -> Doc.getComment(), comment -> {
            Doc.setComment((String) comment);
            return Unit.INSTANCE;
        });
        widgetComment.setOnSelectedListener(onSomeReqChanged);

        RequisitesWidget requisites = findViewById(R.id.viewReq);
        requisites.linkedObject = Doc;
        requisites.Bind(() -> Doc.getRequisites(), reqs -> {
            Doc.setRequisites((String) reqs);
            return Unit.INSTANCE;
        });
        requisites.setOnSelectedListener(onSomeReqChanged);

        CategoriesWidget widgetCategories = findViewById(R.id.widgetCategories);
        widgetCategories.setTableId(Doc.getHeaderTable().Id);
        widgetCategories.Bind(() -> Doc.getCategories(), categories -> {
            Doc.getCategories().clear();
            Doc.getCategories().addAll(widgetCategories.get());
            setModified(true);
            return Unit.INSTANCE;
        });

        CarouselPhotosWidget viewPhotos = findViewById(R.id.viewPhotos);
        viewPhotos.set(Doc);
        viewPhotos.setOnSelectedListener(onSomeReqChanged);

        findViewById(R.id.buttonSend).setOnClickListener(onSendClick);
        findViewById(R.id.buttonBackgroundSend).setOnClickListener(onBackgroundSendClick);
        findViewById(R.id.buttonStopBackgroundSend).setOnClickListener(onStopBackgroundSendClick);
        findViewById(R.id.buttonFilter).setOnClickListener(v -> showFilter());

        GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
        widgetFilter.setOnSelectedListener(view -> updateGoods());

        GoodsView = findViewById(R.id.GoodsView);
        GoodsView.setHasFixedSize(true);
        GoodsView.setLayoutManager(new LinearLayoutManager(this));
    }

    /** Goods sharing a sales channel (property КаналСбыта) with the client. */
    protected void updateSalesHelp() {
        SalesHelps.clear();
        Client client = Doc.getClient();
        if (client == null || client.isVoid()) return;
        String query = "SELECT DISTINCT Properties.ObjectID FROM Properties INNER JOIN Goods ON Goods.ID=Properties.ObjectID" +
                " WHERE Properties.PropertyID='КаналСбыта' AND Properties.TableID=? AND Properties.Value IN (" +
                "  SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=? AND ObjectID=?)";
        String goodsSid = Integer.toString(dbParams.getMetadata().Tables.get("Goods").Id);
        String clientsSid = Integer.toString(dbParams.getMetadata().Tables.get("Clients").Id);
        try (Cursor cursor = db.rawQuery(query, new String[]{goodsSid, clientsSid, client.Id})) {
            while (cursor.moveToNext())
                SalesHelps.put(cursor.getString(0), new SalesHelp(cursor.getString(0), "", "", true));
        } catch (Exception e) {
            Log.logError(e);
        }
    }

    /** The filter of the goods list in the common filter dialog (only its flags are used here). */
    protected void showFilter() {
        GoodsFilter filter = new GoodsFilter(filterPresent, null, false, filterChannel, filterColored, null, null,
                new FilterGoodGroup(null, null), new String[]{}, new java.util.HashMap<>(), new Pair<>(null, null));
        OrderFilterDialog.create(this, filter, newFilter -> {
            filterPresent = newFilter.getFilterPresent();
            filterChannel = newFilter.getFilterChannel();
            filterColored = newFilter.getFilterColored();
            updateGoods();
        });
    }

    @Override
    protected ListViewMode[] getListViewModes() {
        return new ListViewMode[]{
                new ListViewMode.List(R.layout.good_row_54, R.layout.good_row_large_54, false, false),
                new ListViewMode.ListIcon(R.layout.good_row_icon_54, R.layout.good_row_icon_large_54, false, false)
        };
    }

    protected void setSearchParams() {
    }

    protected void resetGoodsAdapter() {
        GoodsView.setAdapter(new InventoryTableAdapter());
    }

    protected void updateGoods() {
        InventoryTableAdapter adapter = (InventoryTableAdapter) GoodsView.getAdapter();
        if (adapter == null) {
            GoodsView.setAdapter(new InventoryTableAdapter());
        } else {
            adapter.update();
        }
        View buttonView = findViewById(R.id.buttonFilter);
        TypedValue typedValue = new TypedValue();
        // The filter button tint shows whether any list filter is active.
        getTheme().resolveAttribute(filterChannel || filterColored || filterPresent
                ? com.google.android.material.R.attr.colorSecondary : androidx.appcompat.R.attr.colorPrimary, typedValue, true);
        buttonView.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        updateTotals();
    }

    /** Count, sum and weight of the document rows. */
    protected void updateTotals() {
        double count = 0, sum = 0, weight = 0;
        for (GoodRow row : Doc.Table.values()) {
            double c = row.getCount() != null ? row.getCount() : 0.0;
            count += c;
            sum += MoneyUtils.Companion.roundMoney(c * (row.getPrice() != null ? row.getPrice() : 0.0));
            weight += c * row.getUnit().getWeight();
        }
        ((TextView) findViewById(R.id.textTotalCount)).setText(GoodRow.FormatSum(count));
        ((TextView) findViewById(R.id.textTotalSum)).setText(Formatter.Companion.formatSum(contextDrariLix, sum, true, true));
        ((TextView) findViewById(R.id.textTotalWeight)).setText(GoodRow.FormatSum(weight));
    }

    /** A coloured good gets its own colour; 0 leaves the row uncoloured. */
    protected void updateRowColor(GoodRow row, int color) {
        row.setColor(color);
    }

    protected void goToBarcode(Barcode barcode) {
        BarcodeUtils.BarcodeSearchResult[] found = BarcodeUtils.INSTANCE.findGoodsByBarcode(
                new DrariLixContext(this, dbParams, db), barcode.getBarcode(), true);
        if (found.length == 0) {
            Toast.makeText(this, String.format(getString(ru.drarilix.resources.R.string.msgBarcodeNotFound), barcode.getBarcode()), Toast.LENGTH_LONG).show();
            return;
        }
        Good good = found[0].getGood();
        GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
        widgetFilter.set(new FilterGoodGroup(good.getGroup(), null));
        updateGoods();
        GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
        int pos = adapter.getItemPos(good.Id);
        if (pos < 0) return;
        adapter.selectedItemIndex = pos;
        GoodsView.scrollToPosition(pos);
        // A camera scan opens the line at once and scanning goes on after it is edited.
        startExternalBarcodeAppAfterRowChange = barcode.getSource() == BarcodeSource.CAMERA;
        if (startExternalBarcodeAppAfterRowChange) adapter.onRowClick(pos);
        else adapter.notifyItemChanged(pos);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
            widgetFilter.setSpecialItems(new String[]{query, getString(ru.drarilix.resources.R.string.showAll), getString(ru.drarilix.resources.R.string.showHasCountOrder)});
            widgetFilter.set(new FilterGoodGroup(null, query));
            updateGoods();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) {
            onSearchActionView(intent.getDataString());
        }
        super.onNewIntent(intent);
    }

    /** Shows the group of the good found by the search and selects it. */
    public void onSearchActionView(String goodId) {
        Good good = Good.Companion.load(dbParams, db, goodId);
        if (good.isVoid()) return;
        GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
        widgetFilter.set(new FilterGoodGroup(good.getGroup(), null));
        updateGoods();
        GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
        int pos = adapter.getItemPos(good.Id);
        if (pos >= 0) {
            GoodsView.scrollToPosition(pos);
            adapter.selectedItemIndex = pos;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            onRequestCodeRowChanged(data);
        }
    }

    /** The result of the line editor for the row being edited. */
    public void onRequestCodeRowChanged(Intent data) {
        if (EditRow == null || EditPosition < 0) return;
        boolean remove = data.getBooleanExtra(OrderItemActivityCompose.IntentOutput.REMOVE.name(), false);
        EditRow.setCount(data.getDoubleExtra(OrderItemActivityCompose.IntentOutput.COUNT.name(), 0));
        String unitId = data.getStringExtra(OrderItemActivityCompose.IntentOutput.UNIT_ID.name());
        if (unitId != null) EditRow.setUnit(GoodUnit.Companion.load(dbParams, db, EditRow.getGood().Id, unitId));
        // The editor returns the price of the base unit.
        double price = data.getDoubleExtra(OrderItemActivityCompose.IntentOutput.BASE_PRICE.name(), 0) * EditRow.getUnit().getCoef();
        EditRow.setPrice(MoneyUtils.Companion.roundMoney(price));
        EditRow.setRequisites(data.getStringExtra(OrderItemActivityCompose.IntentOutput.REQUISITES.name()));
        onRowChanged(EditRow, EditPosition, remove);
        if (startExternalBarcodeAppAfterRowChange) {
            startExternalBarcodeAppAfterRowChange = false;
            ExternalBarcodeSource.INSTANCE.startCameraBarcodeScanner(this, BarcodeActivity.Companion.getTypesBarcodeFindGood());
        }
    }

    /** A counted row is kept in the document; a removed row is dropped from it. */
    protected void onRowChanged(GoodRow row, int pos, boolean remove) {
        if (!Doc.Editable()) return;
        String goodId = row.getGood().Id;
        if (remove) {
            Doc.Table.remove(goodId);
        } else {
            if (row.getIndex() < 0) row.setIndex(Doc.getMaxRowIndex() + 1);
            Doc.Table.put(goodId, row);
        }
        GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
        if (adapter != null) adapter.notifyItemChanged(pos);
        setModified(true);
        updateTitle();
        updateTotals();
        try {
            // A backup copy keeps the edit if the screen is killed.
            Doc.Save(true);
        } catch (MessageException e) {
            Log.logError(e);
        }
    }

    @Override
    public Menu createOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.anketa_54, menu);
        itemSearch = menu.findItem(R.id.search_button);
        searchView = (SearchView) itemSearch.getActionView();
        helper.configureSearchMenuItem(itemSearch, findViewById(R.id.layoutBarcode), listenerBarcode);
        setSearchParams();
        // Sales history does not apply to an inventory.
        menu.findItem(R.id.menuLoadHistoryPlan).setVisible(false);
        menu.findItem(R.id.menuHelp).setVisible(false);
        return menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuPrint) {
            printDocument();
            return true;
        } else if (itemId == R.id.menuSend) {
            onSendClick.onClick(null);
            return true;
        } else if (itemId == R.id.menuBackgroundSend) {
            onBackgroundSendClick.onClick(null);
            return true;
        } else if (itemId == R.id.menuBarcode) {
            ExternalBarcodeSource.INSTANCE.startCameraBarcodeScanner(this, BarcodeActivity.Companion.getTypesBarcodeFindGood());
            return true;
        } else if (itemId == R.id.menuReport) {
            return helper.onReportsClick(item, Doc.Table.keySet().toArray(new String[0]));
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- printing ------------------------------------------------------------------------------

    @Override
    public void onStartDocument(ExpressionEvaluator evaluator, String docType) {
        List<GoodRow> rows = new ArrayList<>(Doc.Table.values());
        rows.sort((r1, r2) -> Integer.compare(r1.getIndex(), r2.getIndex()));
        printState.setRows(rows);
        evaluator.setVariable("Doc", "Type", Doc.getHeaderTable().Id);
    }

    @Override
    public void onStartPage(int pageNumber, ExpressionEvaluator evaluator) {
    }

    @Override
    public int getRowCount() {
        return printState.getRows().size();
    }

    @Override
    public void setDocHeaderVariables(ExpressionEvaluator exec) {
        exec.setVariable("Doc", "Descr", Doc.getDocInfo().getDescr());
        exec.setVariable("Doc", "Number", Doc.formatDocNumber(true));
        exec.setVariable("Doc", "Date", Formatter.Companion.formatDate(this, Doc.getDate()));
        exec.setVariable("Doc", "Comment", Doc.getComment());
        Client client = Doc.getClient();
        if (client != null) {
            exec.setVariable("Client", "OfficialName", client.getOfficialName());
            exec.setVariable("Client", "Address", client.getAddress());
            exec.setVariable("Client", "OfficialAddress", client.getOfficialAddress());
            exec.setVariable("Client", "INN", client.getInn());
        }
        exec.setVariable("Storage", "Name", Doc.Storage_2 == null || Doc.Storage_2.isVoid() ? "" : Doc.Storage_2.Descr);
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, Doc.getRequisites(), Doc.getHeaderTable().Id, exec, "Doc");
    }

    @Override
    public void setDocRowVariables(int rowIndex, ExpressionEvaluator evaluator) {
        GoodRow row = printState.getRows().get(rowIndex);
        double count = row.getCount() != null ? row.getCount() : 0.0;
        double price = row.getPrice() != null ? row.getPrice() : 0.0;
        evaluator.setVariable("Row", "Number", rowIndex + 1);
        evaluator.setVariable("Row", "GoodFullName", row.getGood().getFullName());
        evaluator.setVariable("Row", "GoodDescr", row.getGood().Descr);
        evaluator.setVariable("Row", "UnitDescr", row.getUnit().Descr);
        evaluator.setVariable("Row", "Count", count);
        evaluator.setVariable("Row", "Price", price);
        evaluator.setVariable("Row", "Sum", MoneyUtils.Companion.roundMoney(count * price));
    }

    @Override
    public void setDocFooterVariables(ExpressionEvaluator evaluator) {
    }

    @Override
    public void setPageHeaderVariables(ExpressionEvaluator evaluator) {
    }

    @Override
    public void setPageFooterVariables(ExpressionEvaluator evaluator) {
    }

    @Override
    public void onComplete() {
    }

    /**
     * Goods of the chosen group (or matching the search text) with their price of the document's
     * price type; the counted quantity comes from the document.
     */
    public class InventoryTableAdapter extends GoodsTableAdapter {

        public InventoryTableAdapter() {
            super(InventoryActivity.this.contextDrariLix, InventoryActivity.this.listViewMode.getIdresLayout(),
                    InventoryActivity.this.Doc.getHeaderTable().Id, v -> true);
        }

        @Override
        public void initCursor() {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
            defaultColor = typedValue.data;

            FilterGoodGroup filterGoodGroup = ((GoodGroupWidget) findViewById(R.id.widgetFilter)).get();
            List<String> args = new ArrayList<>();
            args.add(Doc.PriceType_2 != null ? Doc.PriceType_2.Id : "");
            StringBuilder join = new StringBuilder();
            StringBuilder where = new StringBuilder("WHERE 1=1");
            if (filterGoodGroup != null && filterGoodGroup.getGoodGroup() != null) {
                join.append(" INNER JOIN GoodGroupAssign ON GoodGroupAssign.Good=Goods.ID AND GoodGroupAssign.GoodGroup=?");
                args.add(filterGoodGroup.getGoodGroup().Id);
            } else if (filterGoodGroup != null && filterGoodGroup.getStr() != null && !filterGoodGroup.getStr().isEmpty()) {
                where.append(" AND Goods.DESCR LIKE ?");
                args.add("%" + filterGoodGroup.getStr() + "%");
            }
            if (filterPresent) where.append(" AND Goods.Rest>0");
            if (filterColored) where.append(" AND Goods.Color<>0");
            String query = "SELECT Goods.ID, Goods.DESCR, Units.ID, Goods.Color, IFNULL(Prices.Price,0)"
                    + " FROM Goods INNER JOIN Units ON Units.Good=Goods.ID AND Units.Type&2=2"
                    + " LEFT OUTER JOIN Prices ON Prices.Good=Goods.ID AND Prices.PriceType=?"
                    + join + " " + where + " ORDER BY Goods.Sort LIMIT 10000";
            goodsCursor = db.rawQuery(query, args.toArray(new String[0]));
        }

        @Override
        public GoodRow getItem(int position) {
            if (goodsCursor == null) initCursor();
            if (!goodsCursor.moveToPosition(position)) return null;
            Good good = Good.Companion.load(dbParams, db, goodsCursor.getString(0));
            GoodRow row;
            if (Doc.Table.containsKey(good.Id)) {
                row = Doc.Table.get(good.Id);
            } else {
                row = new GoodRow(dbParams, db, -1);
                row.setGood(good);
                row.setUnit(GoodUnit.Companion.load(dbParams, db, good.Id, goodsCursor.getString(2)));
                // The price list holds the base-unit price.
                row.setPrice(goodsCursor.getDouble(4) * row.getUnit().getCoef());
            }
            row.setStorage(Doc.Storage_2);
            updateRowColor(row, goodsCursor.getInt(3));
            return row;
        }

        @Override
        public String getCellText(GoodsTableAdapter.CellInfo column, GoodRow row) {
            String value = column.getValue();
            String result;
            switch (value) {
                case "<Товар>":
                    result = row.getGood().Descr;
                    break;
                case "<Ед>":
                    result = row.getUnit().Descr;
                    break;
                case "<Кол-во>":
                case "<Количество>":
                    result = row.getCount() != null && row.getCount() != 0 ? GoodRow.FormatSum(row.getCount()) : "";
                    break;
                case "<Цена>":
                    result = Formatter.Companion.formatSumWithoutCents(contextDrariLix, row.getPrice() != null ? row.getPrice() : 0.0, true, false);
                    break;
                case "<Сумма>":
                    double c = row.getCount() != null ? row.getCount() : 0.0;
                    result = c == 0 ? "" : Formatter.Companion.formatSum(contextDrariLix,
                            MoneyUtils.Companion.roundMoney(c * (row.getPrice() != null ? row.getPrice() : 0.0)), true, false);
                    break;
                case "<Наличие>":
                    result = GoodRow.FormatCount(row, row.getRest());
                    break;
                case "<Описание>":
                    result = row.getGood().getLongDescr();
                    break;
                default:
                    result = "";
            }
            if (result.length() > 0 && column.getTitle().length() > 0) {
                result = column.getTitle() + " " + result;
            }
            return result;
        }

        @Override
        public void onRowClick(int position) {
            EditPosition = position;
            EditRow = getItem(position);
            if (EditRow == null) return;
            GoodUnit unit = EditRow.getUnit();
            Intent intent = new Intent();
            intent.setClass(Globals.context, OrderItemActivityCompose.class);
            intent.setAction("EditRow");
            intent.putExtra(OrderItemActivityCompose.IntentInput.GOOD.name(), EditRow.getGood().Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.COUNT.name(), EditRow.getCount() != null ? EditRow.getCount() : 0.0);
            intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), unit.Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), Doc.PriceType_2 != null ? Doc.PriceType_2.Id : "");
            double price = EditRow.getPrice() != null ? EditRow.getPrice() : 0.0;
            intent.putExtra(OrderItemActivityCompose.IntentInput.BASE_PRICE.name(), unit.getCoef() != 0 ? price / unit.getCoef() : price);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_FACING.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_REST.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_HISTORY_PLAN.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_REST.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_BONUS.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.SHOW_ZERO_COUNT.name(), true);
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.TABLE_ID.name(), 38);
            intent.putExtra(OrderItemActivityCompose.IntentInput.REQUISITES.name(), EditRow.getRequisites());
            Client client = Doc.getClient();
            intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_ID.name(), client != null ? client.Id : "");
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), Doc.Storage_2 != null ? Doc.Storage_2.Id : "");
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_IN_TABLE.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.ID_DOC.name(), Doc.getHeaderTable().Name + "_" + Doc.getNumber());
            startActivityForResult(intent, 1);
        }
    }
}
