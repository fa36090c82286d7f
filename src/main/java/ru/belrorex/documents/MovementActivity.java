package ru.belrorex.documents;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.barcode.Barcode;
import ru.drarilix.multiversion.barcode.BarcodeActivity;
import ru.drarilix.multiversion.barcode.BarcodeListener;
import ru.drarilix.multiversion.barcode.BarcodeSource;
import ru.drarilix.multiversion.barcode.BarcodeUtils;
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.GoodsTableAdapter.ListViewMode;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocument;
import ru.belrorex.R;
import ru.belrorex.databinding.Movement55Binding;
import ru.belrorex.databinding.MovementFilter55Binding;
import ru.belrorex.documents.orderitem.OrderItemActivity2;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.pelsatro.documents.DocumentActivity;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;

/**
 * Movement of goods between storages (5.5, layout movement_55; menu "doc_movement", action "New"
 * with an optional "Task" extra, or "Open" with "ID"): parameters (date, source and destination
 * firm and storage, price type, passable, comment, requisites, photos, categories), the goods list
 * with the moved quantities, and the questionnaire. A row is edited in the line editor (request
 * code 1). The load and the unload of the van ({@link LoadActivity}, {@link UnloadActivity}) are
 * this screen over their own documents and layouts.
 */
public class MovementActivity extends DocumentActivity implements PrintableDocument {

    protected MovementDocument Doc;
    protected RecyclerView GoodsView;
    protected MenuItem itemSearch;

    /** Goods filter: only goods in stock at the source storage, only coloured goods. */
    protected boolean filterPresent = false;
    protected boolean filterColored = false;

    protected int EditPosition = -1;
    protected GoodRow EditRow = null;
    protected boolean startExternalBarcodeAppAfterRowChange = false;
    protected BarcodeListener listenerBarcode = this::goToBarcode;

    private final GoodsTableAdapter.PrintState printState = new GoodsTableAdapter.PrintState();

    private static final String PREF_FILTER_PRESENT = "FilterPresent";
    private static final String PREF_FILTER_COLORED = "FilterColored";

    @Override
    public void initHelper() {
        helper = new DocumentActivityHelper(this, client);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!init()) return;
        prepareControls();
        updateGoods();
    }

    /** Whether the agent may use this document. */
    protected boolean isEnabled() {
        return UserSettings.INSTANCE.isMovementEnabled(db);
    }

    /** A new, empty document of this screen. */
    protected MovementDocument createDoc() {
        return new MovementDocument(new DrariLixContext(this, dbParams, db));
    }

    /** The layout of this screen. */
    protected View inflateContent() {
        return Movement55Binding.inflate(getLayoutInflater()).getRoot();
    }

    /** Creates or loads the document from the intent and builds the tabs. */
    public boolean init() {
        Intent intent = getIntent();
        Doc = createDoc();
        super.setDoc(Doc);
        if (!isEnabled()) {
            Log.trace("Недостаточно прав для использования документа " + Doc.getDocInfo().getDescr());
            Log.logError("Недостаточно прав для использования документа " + Doc.getDocInfo().getDescr());
            finish();
            return false;
        }
        if ("New".equals(intent.getAction())) {
            Doc.New();
            String tid = intent.getStringExtra("Task");
            if (tid != null) Doc.setTaskId(tid);
        } else if ("Open".equals(intent.getAction())) {
            Doc = (MovementDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, intent.getIntExtra("ID", 0));
        }
        super.setDoc(Doc);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        filterPresent = prefs.getBoolean(PREF_FILTER_PRESENT, false);
        filterColored = prefs.getBoolean(PREF_FILTER_COLORED, false);

        setContentView(inflateContent());
        // The layouts' TabHost has the app id "tabhost" (see Movement55Binding), not android:id/tabhost.
        TabHost tabs = findViewById(R.id.tabhost);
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

    /** Binds a widget to a public field of the document. */
    protected void bindField(DrariLixWidget widget, String fieldName) {
        try {
            widget.Bind(Doc, MovementDocument.class.getField(fieldName));
        } catch (Exception e) {
            Log.logError(e);
        }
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

        FirmWidget widgetFirmSource = findViewById(R.id.widgetFirmSource);
        bindField(widgetFirmSource, "FirmSource");
        widgetFirmSource.setOnSelectedListener(view -> {
            setModified(true);
            updateGoods();
        });
        StorageWidget widgetStorageSource = findViewById(R.id.widgetStorageSource);
        bindField(widgetStorageSource, "StorageSource");
        // The rests shown are those of the source storage.
        widgetStorageSource.setOnSelectedListener(view -> {
            setModified(true);
            updateGoods();
        });
        FirmWidget widgetFirmDestination = findViewById(R.id.widgetFirmDestination);
        bindField(widgetFirmDestination, "FirmDestination");
        widgetFirmDestination.setOnSelectedListener(onSomeReqChanged);
        StorageWidget widgetStorageDestination = findViewById(R.id.widgetStorageDestination);
        bindField(widgetStorageDestination, "StorageDestination");
        widgetStorageDestination.setOnSelectedListener(onSomeReqChanged);
        lockVanStorage(widgetStorageSource, widgetStorageDestination);

        PriceTypeWidget widgetPriceType = findViewById(R.id.widgetPriceType);
        bindField(widgetPriceType, "PriceType_2");
        widgetPriceType.setOnSelectedListener(view -> {
            setModified(true);
            updateGoods();
        });

        CheckBoxWidget widgetPassable = findViewById(R.id.widgetPassable);
        bindField(widgetPassable, "Passable");
        widgetPassable.setOnSelectedListener(onSomeReqChanged);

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

    /** A movement may use any storages; the load and the unload keep the van's storage fixed. */
    protected void lockVanStorage(View widgetStorageSource, View widgetStorageDestination) {
    }

    /** The filter of the goods list (layout movement_filter_55); "save" keeps it for the next document. */
    protected void showFilter() {
        MovementFilter55Binding binding = MovementFilter55Binding.inflate(getLayoutInflater());
        binding.checkPresent.setChecked(filterPresent);
        binding.checkColored.setChecked(filterColored);
        AlertDialogBuilder adb = new AlertDialogBuilder(this);
        adb.setView(binding.getRoot());
        adb.setPositiveButton(ru.drarilix.resources.R.string.ok, (dialog, which) -> {
            filterPresent = binding.checkPresent.isChecked();
            filterColored = binding.checkColored.isChecked();
            if (binding.checkSave.isChecked()) {
                getPreferences(MODE_PRIVATE).edit()
                        .putBoolean(PREF_FILTER_PRESENT, filterPresent)
                        .putBoolean(PREF_FILTER_COLORED, filterColored)
                        .apply();
            }
            updateGoods();
        });
        adb.setNegativeButton(ru.drarilix.resources.R.string.cancel, null);
        adb.show();
    }

    @Override
    protected ListViewMode[] getListViewModes() {
        return new ListViewMode[]{
                new ListViewMode.List(R.layout.good_row_54, R.layout.good_row_large_54, false, false),
                new ListViewMode.ListIcon(R.layout.good_row_icon_54, R.layout.good_row_icon_large_54, false, false)
        };
    }

    @Override
    protected void resetGoodsAdapter() {
        GoodsView.setAdapter(new MovementTableAdapter());
    }

    protected void updateGoods() {
        MovementTableAdapter adapter = (MovementTableAdapter) GoodsView.getAdapter();
        if (adapter == null) {
            GoodsView.setAdapter(new MovementTableAdapter());
        } else {
            adapter.update();
        }
        View buttonView = findViewById(R.id.buttonFilter);
        TypedValue typedValue = new TypedValue();
        // The filter button tint shows whether any list filter is active.
        getTheme().resolveAttribute(filterColored || filterPresent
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

    /** Shows the group of the good picked among the search suggestions and selects it. */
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
        boolean remove = data.getBooleanExtra(OrderItemActivity2.IntentOutput.REMOVE.name(), false);
        EditRow.setCount(data.getDoubleExtra(OrderItemActivity2.IntentOutput.COUNT.name(), 0));
        String unitId = data.getStringExtra(OrderItemActivity2.IntentOutput.UNIT_ID.name());
        if (unitId != null) EditRow.setUnit(GoodUnit.Companion.load(dbParams, db, EditRow.getGood().Id, unitId));
        // The editor returns the price of the base unit.
        double price = data.getDoubleExtra(OrderItemActivity2.IntentOutput.BASE_PRICE.name(), 0) * EditRow.getUnit().getCoef();
        EditRow.setPrice(MoneyUtils.Companion.roundMoney(price));
        EditRow.setRequisites(data.getStringExtra(OrderItemActivity2.IntentOutput.REQUISITES.name()));
        onRowChanged(EditRow, EditPosition, remove);
        if (startExternalBarcodeAppAfterRowChange) {
            startExternalBarcodeAppAfterRowChange = false;
            ExternalBarcodeSource.INSTANCE.startCameraBarcodeScanner(this, BarcodeActivity.Companion.getTypesBarcodeFindGood());
        }
    }

    /** A row with a quantity is kept in the document; an empty or removed row is dropped from it. */
    protected void onRowChanged(GoodRow row, int pos, boolean remove) {
        if (!Doc.Editable()) return;
        String goodId = row.getGood().Id;
        double count = row.getCount() != null ? row.getCount() : 0.0;
        if (remove || count == 0) {
            Doc.Table.remove(goodId);
        } else {
            if (row.getIndex() < 0) row.setIndex(Doc.getMaxRowIndex() + 1);
            row.setStorage(Doc.StorageSource);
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
        helper.configureSearchMenuItem(itemSearch, findViewById(R.id.layoutBarcode), listenerBarcode);
        // Sales history and help do not apply to a movement.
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
        exec.setVariable("Doc", "Number2", Doc.getNumberSecondValue());
        exec.setVariable("Doc", "Date", Formatter.Companion.formatDate(this, Doc.getDate()));
        exec.setVariable("Doc", "Comment", Doc.getComment());
        exec.setVariable("FirmSource", "Name", Doc.FirmSource.Descr);
        exec.setVariable("StorageSource", "Name", Doc.StorageSource.isVoid() ? "" : Doc.StorageSource.Descr);
        exec.setVariable("FirmDestination", "Name", Doc.FirmDestination.Descr);
        exec.setVariable("StorageDestination", "Name", Doc.StorageDestination.isVoid() ? "" : Doc.StorageDestination.Descr);
        ru.pelsatro.documents.DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, Doc.getRequisites(), Doc.getHeaderTable().Id, exec, "Doc");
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
     * Goods of the chosen group (or matching the search text) with their rest at the source
     * storage and their price of the document's price type; the moved quantity comes from the
     * document.
     */
    public class MovementTableAdapter extends GoodsTableAdapter {

        public MovementTableAdapter() {
            super(MovementActivity.this.contextDrariLix, MovementActivity.this.listViewMode.getIdresLayout(),
                    MovementActivity.this.Doc.getHeaderTable().Id, v -> true);
        }

        @Override
        public void initCursor() {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
            defaultColor = typedValue.data;

            FilterGoodGroup filterGoodGroup = ((GoodGroupWidget) findViewById(R.id.widgetFilter)).get();
            List<String> args = new ArrayList<>();
            args.add(Doc.StorageSource.Id);
            args.add(Doc.PriceType_2.Id);
            StringBuilder join = new StringBuilder();
            StringBuilder where = new StringBuilder("WHERE 1=1");
            if (filterGoodGroup != null && filterGoodGroup.getGoodGroup() != null) {
                join.append(" INNER JOIN GoodGroupAssign ON GoodGroupAssign.Good=Goods.ID AND GoodGroupAssign.GoodGroup=?");
                args.add(filterGoodGroup.getGoodGroup().Id);
            } else if (filterGoodGroup != null && filterGoodGroup.getStr() != null && !filterGoodGroup.getStr().isEmpty()) {
                where.append(" AND Goods.DESCR LIKE ?");
                args.add("%" + filterGoodGroup.getStr() + "%");
            }
            if (filterPresent) where.append(" AND IFNULL(Rests.Rest,0)>0");
            if (filterColored) where.append(" AND Goods.Color<>0");
            String query = "SELECT Goods.ID, Goods.DESCR, Units.ID, Goods.Color, IFNULL(Prices.Price,0), IFNULL(Rests.Rest,0)"
                    + " FROM Goods INNER JOIN Units ON Units.Good=Goods.ID AND Units.Type&2=2"
                    + " LEFT OUTER JOIN (SELECT Good, SUM(Rest) AS Rest FROM GoodRests WHERE Storage=? GROUP BY Good) Rests"
                    + " ON Rests.Good=Goods.ID"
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
                row.setPriceType(Doc.PriceType_2);
            }
            row.setStorage(Doc.StorageSource);
            row.setColor(goodsCursor.getInt(3));
            rests.put(good.Id, goodsCursor.getDouble(5));
            return row;
        }

        /** The rests at the source storage (base units) of the goods read so far, by good id. */
        private final Map<String, Double> rests = new HashMap<>();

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
                case "<Остаток>":
                    double coef = row.getUnit().getCoef();
                    Double restValue = rests.get(row.getGood().Id);
                    double rest = restValue != null ? restValue : 0.0;
                    result = GoodRow.FormatSum(coef != 0 ? rest / coef : rest);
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
            intent.putExtra(OrderItemActivity2.IntentInput.GOOD.name(), EditRow.getGood().Id);
            intent.putExtra(OrderItemActivity2.IntentInput.FIRM.name(), Doc.FirmSource.Id);
            intent.putExtra(OrderItemActivity2.IntentInput.COUNT.name(), EditRow.getCount() != null ? EditRow.getCount() : 0.0);
            intent.putExtra(OrderItemActivity2.IntentInput.UNIT_ID.name(), unit.Id);
            intent.putExtra(OrderItemActivity2.IntentInput.PRICE_TYPE_ID.name(), Doc.PriceType_2.Id);
            double price = EditRow.getPrice() != null ? EditRow.getPrice() : 0.0;
            intent.putExtra(OrderItemActivity2.IntentInput.BASE_PRICE.name(), unit.getCoef() != 0 ? price / unit.getCoef() : price);
            intent.putExtra(OrderItemActivity2.IntentInput.USE_CLIENT_FACING.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.USE_CLIENT_REST.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.USE_HISTORY_PLAN.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.USE_REST.name(), true);
            intent.putExtra(OrderItemActivity2.IntentInput.USE_BONUS.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.SHOW_ZERO_COUNT.name(), true);
            intent.putExtra(OrderItemActivity2.IntentInput.PRICE_EDITABLE.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivity2.IntentInput.TABLE_ID.name(), Doc.getTableTable().Id);
            intent.putExtra(OrderItemActivity2.IntentInput.REQUISITES.name(), EditRow.getRequisites());
            intent.putExtra(OrderItemActivity2.IntentInput.CLIENT_ID.name(), "");
            intent.putExtra(OrderItemActivity2.IntentInput.USE_STORAGE.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.STORAGE_ID.name(), Doc.StorageSource.Id);
            intent.putExtra(OrderItemActivity2.IntentInput.STORAGE_EDITABLE.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.STORAGE_IN_TABLE.name(), false);
            intent.putExtra(OrderItemActivity2.IntentInput.ID_DOC.name(), Doc.getHeaderTable().Name + "_" + Doc.getNumber());
            startActivityForResult(intent, 1);
        }
    }
}
