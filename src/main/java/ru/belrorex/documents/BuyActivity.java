/*
 * Runs the screen for a purchase document: it loads, creates or imports the document, shows its
 * goods table and lets the user edit rows, scan barcodes, print and save. The goods table comes
 * from one raw SQL query that initCursor builds from the current filter, header storage, firm and
 * price types; getItem turns each cursor row into the document's own GoodRow or a new one. Row
 * edits go to OrderItemActivityCompose with request code 1, and onRequestCodeRowChanged applies
 * the result to the EditRow and EditPosition that onRowClick set. The storageInTable setting
 * decides whether storage comes from the document header or from each row, and storageLastEdit
 * carries the last chosen row storage into later new rows.
 */
package ru.belrorex.documents;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;

import ru.drarilix.common.BuyerCheckRecipient;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.barcode.Barcode;
import ru.drarilix.multiversion.barcode.BarcodeActivity;
import ru.drarilix.multiversion.barcode.BarcodeUtils;
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource;
import ru.drarilix.multiversion.database.Countable;
import ru.drarilix.multiversion.database.GoodRest;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Firm;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodGroup;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.Storage;
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.documents.BarcodeReceiver;
import ru.drarilix.multiversion.documents.DocUtil;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.SaleOrderGoodsKt;
import ru.drarilix.multiversion.documents.SalesHelp;
import ru.drarilix.multiversion.documents.Warning;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.multiversion.utils.DbUtils;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.GoodsSuggestionProvider54;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.pelsatro.documents.BuyDocument54;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;
import ru.belrorex.R;
import ru.belrorex.communication.DataExchangeActivity;
import ru.belrorex.dbwidgets.GoodsSuggestionProvider55;

/**
 * Extends the base purchase activity and reuses its Doc, filter, GoodsView, SalesHelps, EditRow
 * and EditPosition state, casting Doc to BuyDocument55 wherever storage or payment fields are
 * needed.
 */
public class BuyActivity extends ru.pelsatro.documents.BuyActivity {
    /**
     * Set in init and read by the adapter's purchase price and markup columns; while false, both
     * columns render as empty strings.
     */
    protected boolean showPurchase = false;
    /**
     * Read once, when the activity object is constructed. Every storage decision in this class
     * branches on it: header widget visibility, row storage, query parameters and item form
     * extras.
     */
    private final boolean storageInTable = UserSettings.INSTANCE.hasStorageInBuyTable(this.db);
    /**
     * Kept as a field so the anonymous provider stays reachable after setSearchParams registers it
     * with the suggestion provider.
     */
    private GoodsSuggestionProvider55.ProviderParams goodsSuggestionParams;
    /**
     * Stays null until a row is edited through the item form; getStorageLastEdit supplies a
     * fallback while it is null.
     */
    private Storage storageLastEdit = null;

    @Override
    protected void resetGoodsAdapter() {
        // A fresh adapter re-reads the marks setting, main storage and default storage in its
        // constructor, so any change to those settings shows up here.
        BuyActivity.BuyTableAdapter adapter = new BuyActivity.BuyTableAdapter();
        GoodsView.setAdapter(adapter);
    }

    @Override
    protected void updateGoods() {
        // Expects the adapter to be a BuyTableAdapter or null. The first call installs one; later
        // calls refresh the existing adapter through update().
        BuyActivity.BuyTableAdapter adapter = (BuyActivity.BuyTableAdapter) GoodsView.getAdapter();
        if (adapter == null) {
            adapter = new BuyActivity.BuyTableAdapter();
            GoodsView.setAdapter(adapter);
        }
        else
            adapter.update();
        View buttonFilter = findViewById(R.id.buttonFilter);
        // The filter button is tinted with the theme's secondary colour when any listed filter is
        // on, and with the primary colour otherwise. The three Boolean object flags count only
        // when they are non-null and true.
        if (filter.getFilterChannel() || filter.getFilterColored() || filter.getFilterHistory() || filter.getFilterPresent()
                || (filter.getFilterHasPrice()!= null && filter.getFilterHasPrice())
                || (filter.getFilterLowLabels() != null && filter.getFilterLowLabels())
                || (filter.getFilterSpecial()!= null && filter.getFilterSpecial())) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.getTheme();
            // The true argument resolves attribute references, so typedValue.data holds the final
            // colour integer that ColorStateList.valueOf expects.
            theme.resolveAttribute(com.google.android.material.R.attr.colorSecondary, typedValue, true);
            buttonFilter.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        }
        else {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.getTheme();
            theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true);
            buttonFilter.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        }
    }

    @Override
    public void init() {
        // Purchase columns are shown only when a purchase price type is configured in the
        // settings.
        this.showPurchase = UserSettings.INSTANCE.getMRPriceType(this.db) != null;

        // The layout must be set before any findViewById below; otherwise the toolbar and tabs
        // lookups find nothing.
        setContentView(R.layout.buy_55);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        tabHost = (TabLayout) findViewById(R.id.tabs);

        // Only selecting a tab does any work. Unselecting or reselecting a tab does nothing.
        tabHost.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Intent it = getIntent();
        it.getStringExtra("DocType");

        // The rights check runs before any document is created or loaded. A user without purchase
        // rights gets a log entry, and the screen closes before setDoc is reached.
        if (!UserSettings.INSTANCE.isBuyEnabled(db)) {
            Log.trace("Недостаточно прав для использования документа Покупка");
            Log.logError("Недостаточно прав для использования документа Покупка");
            finish();
            return;

        }


        // The intent action picks the source. "New" creates a document and may attach a Task id,
        // "Open" loads one by the ID extra (default 0), and "Import" takes a parcelled document.
        if (it.getAction().equals("New")) {
            Doc = BuyDocument55.Companion.New(this.contextDrariLix);
            String task = it.getStringExtra("Task");
            if (task != null) {
                Doc.setTaskId(task);
            }
        } else if (it.getAction().equals("Open")) {
            int ID = it.getIntExtra("ID", 0);
            Doc = BuyDocument55.Companion.Load(this.contextDrariLix, ID);
        } else if (it.getAction().equals("Import")) {
            Doc = (BuyDocument54) it.getParcelableExtra("Doc");
            // An imported document exists only in memory, so it is marked modified and a save
            // prompt will cover it.
            setModified(true);
        }
        // The base class receives the document only after one of the branches above has set Doc.
        super.setDoc(Doc);
    }

    @Override
    protected void prepareWidgets(boolean init) {
        // With marks in use, the low-labels flag is cleared every time widgets are prepared. The
        // copy call is positional, so its argument order must match the filter's field order
        // exactly, the same way disableFilter passes it.
        if (UserSettings.INSTANCE.isUseMarks(db)) {
            // Сброс фильтра по недостающим меткам
            filter = filter.copy(filter.getFilterPresent(), filter.getFilterHasPrice(), filter.getFilterHistory(), filter.getFilterChannel(), filter.getFilterColored(), filter.getFilterSpecial(), false, filter.getFilterGoodGroup(), filter.getFilterSpecialItems(), filter.getFilterProperties(), filter.getFilterPriceRange());
        }
        // The base class prepares its widgets first; the storage widget is bound afterwards.
        super.prepareWidgets(init);
        StorageWidget ddlStorage = findViewById(R.id.widgetStorage);
        // Two-way binding: the getter reads the header storage and the setter writes the chosen
        // Storage back into the document.
        ddlStorage.Bind(
                () -> ((BuyDocument55)Doc).getStorage(),
                value -> { ((BuyDocument55)Doc).setStorage((Storage) value); return Unit.INSTANCE;});
        // A storage change marks the document modified and rebuilds the goods list, because the
        // rests in initCursor depend on the header storage.
        ddlStorage.setOnSelectedListener(view -> {
            OnStorageChanged();
        });
        // With storage kept per row, the header storage widget is hidden, although its binding
        // above still stays in place.
        if (this.storageInTable) ddlStorage.setVisibility(View.GONE);
    }

    @Override
    protected void setSearchParams() {

        // Captured once per call. If the document reason changes later, suggestions keep the old
        // value until setSearchParams runs again.
        final boolean hasDocReason = hasDocReason();
        // Apart from showNotAvailableForSale, each getter reads Doc at the moment the provider
        // asks, so header changes show up in suggestions without re-registering.
        goodsSuggestionParams = new GoodsSuggestionProvider55.ProviderParams(){

            @Override
            public String getFirmId() {
                // The firm id is sent only when rests are split by firm; null means no firm
                // restriction.
                if (UserSettings.INSTANCE.isUseFirmInRests(BuyActivity.this.db))
                    return BuyActivity.this.Doc.getFirm().Id;
                else
                    return null;
            }

            @Override
            public boolean showNotAvailableForSale() {
                return hasDocReason;
            }

            @Override
            public boolean getStorageInTable() {
                return storageInTable;
            }

            @Override
            public String getStorageId() {
                // Returns null when the document has no header storage.
                String id = null;
                if (((BuyDocument55)BuyActivity.this.Doc).getStorage() != null)
                    id = ((BuyDocument55)BuyActivity.this.Doc).getStorage().Id;
                return id;
            }

            @Override
            public String getClientId() {
                // A missing client gives an empty string rather than null; getPriceType follows
                // the same rule.
                if (BuyActivity.this.Doc.getClient() != null) {
                    return BuyActivity.this.Doc.getClient().Id;
                }
                else
                    return "";
            }

            @Override
            public String getPriceType() {
                if (BuyActivity.this.Doc.getPriceType() != null) {
                    return BuyActivity.this.Doc.getPriceType().Id;
                }
                else
                    return "";
            }

            @Override
            public int getIdDoc() {
                // The document number serves as the document id for suggestions.
                return BuyActivity.this.Doc.getNumber();
            }
        };

        // The provider is registered through the GoodsSuggestionProvider54 static setter.
        GoodsSuggestionProvider54.setParamListener(goodsSuggestionParams);

    }

    /**
     * Called from the storage widget's selection listener.
     */
    private void OnStorageChanged() {
        setModified(true);
        updateGoods();
    }

    /**
     * Receives the result of the item form that onRowClick started. It applies the result to
     * EditRow, the row onRowClick stored, and returns early when no row is being edited.
     */
    @Override
    public void onRequestCodeRowChanged(Intent data) {
        // Обработка выбора товара из списка
        if (EditRow == null || EditPosition < 0)
            return;
        // Count and bonus default to 0 when the form leaves them out.
        EditRow.setCount(data.getDoubleExtra(OrderItemActivityCompose.IntentOutput.COUNT.name(), 0));
        EditRow.setBonus(data.getDoubleExtra(OrderItemActivityCompose.IntentOutput.BONUS.name(), 0));
        // The unit is reloaded by the row's good id and the unit id the form chose, so a unit
        // change made in the form takes effect.
        GoodUnit unit = GoodUnit.Companion.load(dbParams, db,
                EditRow.getGood().Id,
                data.getStringExtra(OrderItemActivityCompose.IntentOutput.UNIT_ID.name()));
        EditRow.setUnit(unit);
        // The form works with a price per base unit, so the price is scaled back to the chosen
        // unit and rounded. For example, base price 10.5 with coefficient 12 gives 126.
        double price = data.getDoubleExtra(OrderItemActivityCompose.IntentOutput.BASE_PRICE.name(), 0) * EditRow.getUnit().getCoef();
        EditRow.setPrice(MoneyUtils.Companion.roundMoney(price));
        EditRow.setRequisites(data.getStringExtra(OrderItemActivityCompose.IntentOutput.REQUISITES.name()));
        String[] news = data.getStringArrayExtra(OrderItemActivityCompose.IntentOutput.SERIES.name());
        EditRow.setSeries(news);
        // The storage chosen in the form is written into the row, even when storage is kept in the
        // header.
        Storage strg = Storage.Companion.load(dbParams, db,
                data.getStringExtra(OrderItemActivityCompose.IntentOutput.STORAGE_ID.name()));
        EditRow.setStorage(strg); // Склад в строке при вводе их этой формы

        // The REMOVE flag from the form goes to onRowChanged as its last argument; the row
        // position comes from onRowClick.
        onRowChanged(EditRow, EditPosition, false,
                data.getBooleanExtra(OrderItemActivityCompose.IntentOutput.REMOVE.name(), false));
        // The storage is remembered so that getStorageLastEdit gives it to the next new row opened
        // or scanned.
        setStorageLastEdit(EditRow.getStorage());
        // The barcode receiver sets this flag. It is cleared before the camera scanner starts, so
        // the scanner is launched only once per flagged edit.
        if (startExternalBarcodeAppAfterRowChange) {
            startExternalBarcodeAppAfterRowChange = false;
            ExternalBarcodeSource.INSTANCE.startCameraBarcodeScanner(
                    this,
                    BarcodeActivity.Companion.getTypesBarcodeFindGood()
            );
        }
    }

    @Override
    public void initHelper() {
        // Binds a DocumentActivityHelper to this activity and the current client; updateTitle
        // later asks it whether to show the payment row.
        helper = new DocumentActivityHelper(this, client);
    }

    /**
     * Treats the search text as a key for Good.load. When no good is found, the method returns
     * without touching the list.
     */
    @Override
    public void onSearchActionView(String barcode) {
        Good good = Good.Companion.load(dbParams, db, barcode);
        if (good.isVoid())
            return;
        // If the good belongs to no group, the filter falls back to the empty group.
        GoodGroup goodGroup = GoodGroup.Companion.getEmpty(this.dbParams, this.db);

        // первая по сортировке группа товара, иначе — пустая группа
        Cursor cursor = this.db.rawQuery("SELECT GoodGroups.ID\n"
                + "FROM GoodGroupAssign\n"
                + "    INNER JOIN GoodGroups ON GoodGroupAssign.GoodGroup=GoodGroups.ID\n"
                + "WHERE Good=?\n"
                + "ORDER BY GoodGroups.Sort\n"
                + "LIMIT 1", new String[]{good.Id});
        // The query is limited to one row, so the cursor holds the good's group with the lowest
        // Sort, or nothing.
        if (cursor.moveToFirst())
            goodGroup = GoodGroup.Companion.load(this.dbParams, this.db, cursor.getString(0));
        cursor.close();

        // The filter is first set to the good's group and the list is refreshed, so the scan below
        // searches that group's goods.
        GoodGroupWidget filterGoodGroup = findViewById(ru.pelsatro.R.id.widgetFilter);
        filterGoodGroup.set(new FilterGoodGroup(goodGroup, null));

        updateGoods();
        // A linear search finds the adapter position of the good. A hit scrolls there and marks
        // that position as selected.
        GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
        if (adapter != null) {
            int index = -1;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                GoodRow row = (GoodRow) adapter.getItem(i);
                if (row != null && row.getGood().equals(good)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                GoodsView.scrollToPosition(index);
                adapter.selectedItemIndex = index;
            } else {
                // When the good is not in its group listing, the filter switches to the good's
                // description as search text. initCursor then turns that text into a LIKE match on
                // Goods.Extra, and the special items let the user return to "show all" or "show
                // has count".
                filterGoodGroup.setSpecialItems(new String[]{good.Descr, getString(ru.drarilix.resources.R.string.showAll), getString(ru.drarilix.resources.R.string.showHasCountBuy)});
                filterGoodGroup.set(new FilterGoodGroup(null, good.Descr));
                updateGoods();
            }
        }
    }

    @Override
    public void updateTitle() {
        // The base title runs first; this method then adds the storage widget state and the
        // payment row.
        super.updateTitle();
        boolean enabled = Doc.Editable();

        // The header storage widget can be edited only while the document is editable.
        findViewById(R.id.widgetStorage).setEnabled(enabled);

        TextView textPayment = findViewById(R.id.textPayment);
        View rowPayment = findViewById(R.id.rowPayment);
        BuyDocument55 buyDocument54 = (BuyDocument55) Doc;
        // The payment text comes from the payment type and bank card, which onRecipient sets.
        textPayment.setText(DocUtil.INSTANCE.formatPayment(this, buyDocument54.getPaymentType(), buyDocument54.getBankCard()));

        // The payment row is shown only when helper.isFRPresent() returns true.
        if (helper.isFRPresent())
            rowPayment.setVisibility(View.VISIBLE);
        else
            rowPayment.setVisibility(View.GONE);
    }

    @Override
    public void setDocHeaderVariables(ExpressionEvaluator evaluator) {
        // The base header variables are set first; this adds the storage name and three more
        // client fields, plus Number2.
        super.setDocHeaderVariables(evaluator);

        // A void storage prints as an empty name instead of its description.
        evaluator.setVariable("Storage", "Name",
                ((BuyDocument55) Doc).getStorage().isVoid() ?
                        "" : ((BuyDocument55) Doc).getStorage().Descr
        );
        evaluator.setVariable("Client", "GruzOfficialAddress", Doc.getClient().getGruzOfficialAddress());
        evaluator.setVariable("Client", "GruzAddress", Doc.getClient().getGruzAddress());
        evaluator.setVariable("Client", "GruzPaymentReq", Doc.getClient().getGruzPaymentReq());

        evaluator.setVariable("Doc", "Number2", Doc.getNumberSecondValue());
    }

    @Override
    public void setDocRowVariables(int position, ExpressionEvaluator evaluator) {
        // Sets the base row variables first, then the Labels variable for the printed row at this
        // position.
        super.setDocRowVariables(position, evaluator);

        GoodRow row = (GoodRow) printState.getRows().get(position);
        // Labels are printed only for end customers: the row's series joined with ", ", so
        // ["A","B"] gives "A, B". For any other client Labels is empty.
        if (Doc.getClient().isEndCustomer()) {
            StringBuilder builder = new StringBuilder();
            for (String series : row.getSeries()) {
                if (builder.length() != 0)
                    builder.append(", ");
                builder.append(series);
            }
            evaluator.setVariable("Row", "Labels", builder.toString());
        } else
            evaluator.setVariable("Row", "Labels", "");
    }

    @Override
    protected void addBaseValue(GoodRow row) {
        RequisitesWidget requisitesWidget = new RequisitesWidget(this, null);
        requisitesWidget.setTableID(17);
        try {
            // The widget is bound through reflection to a public field named "requisites" on the
            // row's runtime class. If no such field exists, the exception is logged and the row's
            // requisites stay as they were.
            requisitesWidget.Bind(row, row.getClass().getField("requisites"));
            requisitesWidget.updateForDefaultValues();
            row.setRequisites(requisitesWidget.get());
        } catch (Exception e) {
            Log.logError(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The document is saved before data exchange starts, because the exchange activity
        // receives only the document number and class name. If saving fails, the user sees an
        // alert and the exchange does not start.
        if (item.getItemId() == R.id.menuImproveDocument) {
            try {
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
            // Request code 3 tells this result apart from the item form, which uses request code
            // 1.
            startActivityForResult(intent, 3);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called after each item form edit so that later new rows inherit the chosen storage.
     */
    void setStorageLastEdit(Storage type) {
        this.storageLastEdit = type;
    }

    /**
     * Fallback order: the remembered storage, then, with an empty table, the default storage, and
     * otherwise the storage of the last row after sorting rows by GoodRow's natural order.
     */
    Storage getStorageLastEdit() {
        if (this.storageLastEdit == null) {
            if (this.Doc.getTable().isEmpty())
                return Storage.Companion.getDefault(dbParams, db);
            ArrayList<GoodRow> list = new ArrayList<>(this.Doc.getTable().values());
            Collections.sort(list);
            return ((GoodRow) list.get(list.size() - 1)).getStorage();
        } else {
            return this.storageLastEdit;
        }
    }

    @Override
    protected void goToBarcode(Barcode barcode) {
        if (tabHost.getSelectedTabPosition() != 1) return;
        SaleOrderGoodsKt.gotoBarcode(
                new DrariLixContext(this, dbParams, db),
                Doc.getTable().values(),
                barcode,
                true,
                new BarcodeReceiver() {
            @Override
            public GoodRow createRow(BarcodeUtils.BarcodeSearchResult result) {
                GoodRow row;
                if (Doc.getTable().containsKey(result.getGood().Id)) {
                    row = Doc.getTable().get(result.getGood().Id);
                } else {
                    row = new GoodRow(dbParams, db, -1);
                    row.setGood(result.getGood());
                    row.setUnit(result.getUnit());
                    row.setPrice(result.getGood().getBasePrice(Doc.getPriceType().Id) * result.getUnit().getCoef());
                    if (storageInTable)
                        row.setStorage(getStorageLastEdit());
                }
                // On a document that cannot be edited, the row is returned unchanged and
                // onRowChanged is not called.
                if (!Doc.Editable())
                    return row;
                // Label path: the scanned code is a label, marks are in use and the good is
                // markable. The current unit, count, count plus bonus and series become a
                // BarcodeState, and countFact starts at 0.
                if (result.isLabel() && UserSettings.INSTANCE.isUseMarks(db) && row.getGood().isMarkable() != Good.Markable.NotMarkable) {
                    double countFact = 0;
                    double count = row.getCount();
                    double countTotalFact = row.getCount() + row.getBonus();
                    GoodUnit unit = row.getUnit();
                    String[] labels = row.getSeries();

                    BarcodeUtils.BarcodeState state = new BarcodeUtils.BarcodeState(unit, count, countFact, countTotalFact, labels);
                    try {
                        DrariLixContext contextDrariLix = new DrariLixContext(BuyActivity.this, dbParams, db);
                        int docId = Doc.getTableTable().Id;
                        // If getUsedLabels already has the scanned code, a toast is shown and the
                        // row keeps its count and series. Otherwise addLabel returns the new unit,
                        // count and label list.
                        Set<String> labelsUsed = BarcodeUtils.INSTANCE.getUsedLabels(contextDrariLix, docId, Doc.getNumber());
                        if (labelsUsed.contains(result.getBarcode())) {
                            Toast.makeText(BuyActivity.this, "Этот товар уже отсканирован", Toast.LENGTH_LONG).show();
                        } else {
                            BarcodeUtils.BarcodeState newState = BarcodeUtils.INSTANCE.addLabel(contextDrariLix, result, state);
                            row.setUnit(newState.getUnit());
                            row.setCount(newState.getCount());
                            row.setSeries(newState.getLabels());
                        }
                    } catch (MessageException e) {
                        // A MessageException from the label lookup or from addLabel is shown as a
                        // toast, and the row keeps its previous values.
                        Toast.makeText(BuyActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The plain scan path converts the current quantity to base units, expresses
                    // it in the scanned unit and adds the scanned count. For example, 2 boxes
                    // (coefficient 10) at 100 give a base quantity of 20 and a base price of 10;
                    // scanning 1 piece (coefficient 1) then gives count 21 at price 10.
                    double totalBase = row.getCount() * row.getUnit().getCoef();
                    double basePrice = row.getPrice() / row.getUnit().getCoef();
                    row.setUnit(result.getUnit());
                    row.setCount(totalBase / result.getUnit().getCoef() + result.getCount());
                    row.setPrice(basePrice * row.getUnit().getCoef());
                }
                // onRowChanged gets position 0 here, not the row's list position, and the list is
                // then refreshed.
                onRowChanged(row, 0, false, false);
                updateGoods();
                return row;
            }

            @Override
            public FilterGoodGroup getFilterShowOrder() {
                // Uses the "show has count" text filter, which makes initCursor list only filled
                // document rows in row order.
                return new FilterGoodGroup(
                        null,
                        BuyActivity.this.getString(ru.drarilix.resources.R.string.showHasCountBuy)
                );
            }

            @Override
            public FilterGoodGroup getFilter() {
                // The current value of the group filter widget on the layout.
                return (FilterGoodGroup) ((GoodGroupWidget) BuyActivity.this.findViewById(R.id.widgetFilter)).get();
            }

            @Override
            public void setFilter(FilterGoodGroup filter) {
                ((GoodGroupWidget) BuyActivity.this.findViewById(R.id.widgetFilter)).set(filter);
            }

            @Override
            public RecyclerView getGoodsView() {
                return GoodsView;
            }

            @Override
            public void startExternalBarcodeAppAfterRowChange(boolean value) {
                // Writes the activity flag that onRequestCodeRowChanged checks after the next row
                // edit.
                startExternalBarcodeAppAfterRowChange = value;
            }

            @Override
            public void disableFilter() {
                // Turns off present, has-price, history, channel, colored and low-labels, and
                // empties the property map and price range. The special flag, good group and
                // special items are kept. The copy arguments are positional, in the same order as
                // in prepareWidgets.
                filter = filter.copy(
                        false,
                        false,
                        false,
                        false,
                        false,
                        filter.getFilterSpecial(),
                        false,
                        filter.getFilterGoodGroup(),
                        filter.getFilterSpecialItems(),
                        new HashMap<>(),
                        new Pair<>(null, null)
                );
                updateGoods();
            }
        });
    }

    @Override
    public void trySaveDoc(java.util.List<Warning> warnings) throws Exception {
        super.trySaveDoc(warnings);
        DocUtil.CheckLabelsResult checkResult = DocUtil.INSTANCE.checkLabels(new DrariLixContext(this, dbParams, db), Doc.getTable().values());
        if (checkResult.getMessage() != null) {
            if (checkResult.isExcessOfMarks())
                warnings.add(new Warning(checkResult.getMessage(), true, true, false));
            if (checkResult.isInsufficientOfMarks())
                warnings.add(new Warning(checkResult.getMessage(), false, true, false));
            if (checkResult.isInsufficientOfOptionalMarks())
                warnings.add(new Warning(checkResult.getMessage(), false, false, false));
        }
    }

    @Override
    public void onRecipient(BuyerCheckRecipient recipient) {
        BuyDocument55 document = (BuyDocument55) Doc;
        if (document.getPrinted())
            return;
        document.setPaymentType(recipient.getPaymentType());
        document.setBankCard(recipient.getPaymentCard());
        try {
            // A successful save clears the modified state. If the save fails, an alert is shown
            // and the modified state is left as it was.
            document.Save(false);
            setModified(false);
        } catch (MessageException e) {
            Log.alertError(this, e.getMessage());
        }
    }

    /**
     * Goods list adapter for the purchase document; its cursor comes from initCursor and its rows
     * from getItem.
     */
    public class BuyTableAdapter extends ru.pelsatro.documents.BuyActivity.BuyTableAdapter {
        /**
         * Read once in the constructor; it controls the "<Недостаточно меток>" column.
         */
        private boolean isUseLabels;
        /**
         * The empty storage unless a default storage is configured, in which case that storage is
         * loaded. It is used for the main-storage name and rest columns.
         */
        Storage storageMain;
        final String idStorageDefault;

        public BuyTableAdapter() {
            this.isUseLabels = UserSettings.INSTANCE.isUseMarks(db);
            this.storageMain = Storage.Companion.getEmpty(dbParams, db);
            this.idStorageDefault = UserSettings.INSTANCE.getDefaultStorage(dbParams,db);
            // Replaces the inherited fast count listener with the subclass below, which also fills
            // storage and default requisites.
            this.fastCountChangedListener = new BuyActivity.BuyTableAdapter.BuyFastCountChangedListener() ;
            if (this.idStorageDefault != null) {
                this.storageMain = Storage.Companion.load(dbParams, db,
                        idStorageDefault);
            }
        }

        @Override
        public String getCellText(GoodsTableAdapter.CellInfo cell, GoodRow item) {
            String text;
            String title = cell.getTitle();
            switch (cell.getValue()) {
                case "<Склад>":
                    if (storageInTable) {
                        // With storage per row the row's storage is shown; otherwise every row
                        // shows the header storage.
                        text = item.getStorage().toString();
                    } else {
                        text = ((BuyDocument55) Doc).getStorage().toString();
                    }
                    break;
                case "<Основной склад>":
                    text = this.storageMain.Descr;
                    break;
                case "<Наличие на основном складе>":
                    text = GoodRow.FormatCount(item, item.getRestMainStorage());
                    break;
                case "<НаличиеВсеСкл>":
                    text = GoodRow.FormatCount(item, item.getRestTotal());
                    break;
                case "<Недостаточно меток>":
                    // This column stays blank when marks are off or the good is not markable.
                    if (!isUseLabels || item.getGood().isMarkable() == Good.Markable.NotMarkable) {
                        text = "";
                        title = "";
                        break;
                    }
                    // Missing labels are count plus bonus, cut to an int, minus the number of
                    // series. For example, 5 + 1 with 4 labels gives 2, and 2.5 with 2 labels
                    // gives 0. A negative number shows extra labels.
                    int rem = (int) (item.getCount() + item.getBonus()) - item.getSeries().length;
                    if (rem == 0) {
                        title = "";
                    }
                    if (rem != 0) {
                        text = Integer.toString(rem);
                    } else {
                        text = "";
                    }
                    break;
                case "<Цена закупочная>":
                    if (showPurchase) {
                        // When the row has no purchase price, the sale price is shown instead.
                        Double price = item.getMRPrice();
                        if (price == null) price = item.getPrice();
                        text = Formatter.Companion.formatSumWithoutCents(contextDrariLix, price, true, false);
                    } else {
                        text = "";
                    }
                    break;
                case "<% наценки>":
                    if (showPurchase) {
                        // Markup is taken as a share of the sale price: (sale - purchase) * 100 /
                        // sale. For example, 120 against 90 gives 25%. It stays 0 when the
                        // purchase price is missing or not positive, or when the sale price is 0.
                        double rate = 0;
                        Double price = item.getMRPrice();
                        if (price != null && price > 0 && item.getPrice() != 0)
                            rate = (item.getPrice()-price)*100/item.getPrice();
                        text = GoodRow.FormatSum(rate) + "%";
                    } else {
                        text = "";
                    }
                    break;
                default:
                    return super.getCellText(cell, item);

            }
            if (text.isEmpty()) {
                return "";
            } else if (!title.isEmpty()) {
                return cell.getTitle() + " " + text;
            }
            return text;
        }

        @Override
        public void initCursor() {
            FilterGoodGroup filterGoodGroup = ((GoodGroupWidget) BuyActivity.this.findViewById(ru.pelsatro.R.id.widgetFilter)).get();
            HashMap<String, Integer> hasSelected = new HashMap<>();
            String defaultStorage = UserSettings.INSTANCE.getDefaultStorage(dbParams, db);
            ArrayList<String> params = new ArrayList<>();
            String typePriceId = Doc.getPriceType() != null ? Doc.getPriceType().Id : "";
            // The document key is the header table name and number joined by "_"; onRowClick sends
            // the same key as ID_DOC.
            String docId = Doc.getHeaderTable().Name + "_" + Doc.getNumber();
            params.add(typePriceId);
            String priceTypeId = Integer.toString(params.size());
            params.add(BuyActivity.this.dbParams.getDefaultPriceType());
            String typePricePhId = Integer.toString(params.size());
            params.add(Doc.getClient().Id);
            String clientIdId = Integer.toString(params.size());
            params.add(Doc.getContract().Id);
            String contractIdId = Integer.toString(params.size());
            // An empty storage parameter turns every "?N='' OR Storage=?N" test true, so rests
            // cover all storages. This happens when storage is kept per row or the header storage
            // is void.
            if (storageInTable) {
                if (defaultStorage != null)
                    params.add("");
                else
                    params.add("");
            } else if (!((BuyDocument55) Doc).getStorage().isVoid())
                params.add(((BuyDocument55) Doc).getStorage().Id);
            else
                params.add("");
            String storageStrId = Integer.toString(params.size());
            String firmId;
            // With firm splitting off, the empty firm parameter turns off firm conditions the same
            // way.
            if (UserSettings.INSTANCE.isUseFirmInRests(db)) {
                params.add(Doc.getFirm().Id);
                firmId = Integer.toString(params.size());
            } else {
                params.add("");
                firmId = Integer.toString(params.size());
            }
            params.add(docId);
            String docStrId = Integer.toString(params.size());
            String goodGroupId = "";
            // The group parameter is added only when a group is chosen. Otherwise goodGroupId
            // stays empty, the group join is left out, and later parameter numbers shift down by
            // one.
            if (filterGoodGroup.getGoodGroup() != null) {
                params.add(filterGoodGroup.getGoodGroup().Id);
                goodGroupId = Integer.toString(params.size());
            }

            // Without a configured purchase price type, the purchase price column uses the
            // document's price type.
            String mrTypePrice = UserSettings.INSTANCE.getMRPriceType(db);
            if (mrTypePrice == null)
                mrTypePrice = Doc.getPriceType().Id;
            params.add(mrTypePrice);
            String typePriceMRId = Integer.toString(params.size());


            // Rest is stored rests plus stock actions per good, minus this document's own actions,
            // so the open document does not count against itself. Price prefers the client and
            // contract price, then the selected type, then the default type, then 0. Only units
            // whose Type has bit 2 set are joined. The present filter makes the rest join INNER,
            // which drops goods with no rest or action rows. The angle-bracket tokens are replaced
            // later.
            StringBuilder query = new StringBuilder(
                            "SELECT Goods.Id, Goods.DESCR,\n" +
                            "    Units.Id, Units.DESCR, Units.Coef, Units.Weight, Units.Type,\n" +
                            "    SUM(COALESCE(GoodRestsStorage.Rest, 0)-COALESCE(CurDocActions.Count, 0)) AS GoodRest,\n" +
                            "    COALESCE(PricesClient.Price, PricesSel.Price, PricesDef.Price, 0),\n" +
                            "    Goods.Color,\n" +
                            "    COALESCE(Units.Code,''),\n" +

                            "    PricesPurchase.Price AS PurchasePrice,\n" +
                            "    Units.BarCode\n" +
                            "FROM Goods\n" +
                            (!goodGroupId.isEmpty() ?
                                "  INNER JOIN GoodGroupAssign ON " +
                                        "(GoodGroupAssign.GoodGroup=?" + goodGroupId + ") AND " +
                                        "(GoodGroupAssign.Good=Goods.ID)\n" : "") +
                            "  INNER JOIN Units ON (Units.Good=Goods.ID AND Units.Type&2=2)\n" +
                            (filter.getFilterPresent() ?
                                    "" +
                                            "  INNER JOIN (\n" :
                                    "" +
                                            "  LEFT OUTER JOIN (\n") +
                            "    SELECT GoodRestsActions.Good, SUM(COALESCE(GoodRestsActions.Rest, 0)+COALESCE(GoodRestsActions.Actions, 0)) AS Rest, MAX(GoodRestsActions.Type) AS Type" +
                            "    FROM (\n" +
                            "        SELECT Good, Rest AS Rest, NULL AS Actions, Type AS Type\n" +
                            "        FROM GoodRests\n" +
                            "        WHERE (?" + storageStrId + "='' OR Storage=?" + storageStrId + ")\n" +
                            "           AND (?" + firmId + "='' OR Firm=?" + firmId + ")\n" +
                            "        UNION ALL\n" +
                            "        SELECT Good, NULL, Count, 0 AS Type\n" +
                            "        FROM GoodActions\n" +
                            "        WHERE (?" + storageStrId + "='' OR Storage=?" + storageStrId + ")\n" +
                            "           AND (?" + firmId + "='' OR Firm=?" + firmId + ")\n" +
                            "    ) AS GoodRestsActions\n" +
                            "    GROUP BY Good) AS GoodRestsStorage ON GoodRestsStorage.Good=Goods.ID\n" +
                            (Boolean.TRUE.equals(filter.getFilterHasPrice()) ?
                                "  INNER JOIN Prices ON Prices.Good=Goods.ID AND Prices.PriceType=?" + priceTypeId + " AND Prices.Price>0\n" : "") +
                            "  LEFT OUTER JOIN Prices AS PricesSel ON PricesSel.Good=Goods.ID AND PricesSel.PriceType=?" + priceTypeId + "\n" +
                            "  LEFT OUTER JOIN Prices AS PricesDef ON PricesDef.Good=Goods.ID AND PricesDef.PriceType=?" + typePricePhId + "\n" +
                            "  LEFT OUTER JOIN ClientPrices AS PricesClient ON PricesClient.Good=Goods.ID AND\n" +
                            "      PricesClient.Client=?" + clientIdId + " AND PricesClient.Contract=?" + contractIdId + "\n" +
                            "  LEFT OUTER JOIN ClientGoods AS ClientGoods ON ClientGoods.Client=?" + clientIdId + " AND ClientGoods.Good=Goods.ID\n" +
                            "  LEFT OUTER JOIN (\n" +
                            "    SELECT Good, SUM(Count) AS Count\n" +
                            "    FROM GoodActions\n" +
                            "    WHERE Doc=?" + docStrId + " AND (?" + storageStrId + "='' OR Storage=?" + storageStrId + ")\n" +
                            "           AND (?" + firmId + "='' OR Firm=?" + firmId +")\n" +
                            "    GROUP BY Good) AS CurDocActions ON CurDocActions.Good=Goods.ID\n" +

                            "  LEFT OUTER JOIN Prices AS PricesPurchase ON PricesPurchase.Good=Goods.ID AND PricesPurchase.PriceType=?" + typePriceMRId + "\n" +

                            "<ORDERJOIN>\n" +
                            "<WHERE>\n" +
                            "GROUP BY Goods.Id, Goods.DESCR, Units.Id, Units.DESCR, Units.Coef, Units.Weight, Units.Type, COALESCE(PricesSel.Price, PricesDef.Price, 0), Goods.Color, COALESCE(Units.Code, '')" +
                            " <HAVING>\n" +
                            "<ORDER>\n" +
                            "LIMIT 10000");
            // With the present filter on, only goods with a positive rest or a rest Type above 0
            // remain. Otherwise HAVING 1=1 keeps every group and lets the token be replaced the
            // same way.
            String order = (filter.getFilterPresent()) ? "HAVING 1=1\n AND (GoodRest>0 OR GoodRestsStorage.Type>0)" : "HAVING 1=1\n";
            // count is the number of active set filters (history, channel, has count). Each filter
            // adds 1 to a good's entry in hasSelected, so the IN list below keeps only goods found
            // in every active set: with history and channel both on, a good needs 2.
            int count = 0;
            String where;
            String orderJoin;
            String flt;
            if (filter.getFilterHistory()) {
                ++count;
                // The history set holds goods whose sales help has a non-empty history or plan.
                for (SalesHelp item : ((java.util.Map<String, SalesHelp>)SalesHelps).values()) {
                    if (item.getHistory().length() == 0 && item.getPlan().length() == 0) continue;
                    Integer currentState = (Integer) hasSelected.get(item.getGoodId());
                    if (currentState == null) {
                        currentState = 1;
                    } else {
                        currentState = currentState + 1;
                    }
                    hasSelected.put(item.getGoodId(), currentState);
                }
            }
            if (filter.getFilterChannel()) {
                ++count;
                // The channel set holds goods whose sales help has its channel flag set.
                for (SalesHelp item : ((java.util.Map<String, SalesHelp>)SalesHelps).values()) {
                    if (item.getChannel() == false) continue;
                    Integer currentState = (Integer) hasSelected.get(item.getGoodId());
                    if (currentState == null) {
                        currentState = 1;
                    } else {
                        currentState = currentState + 1;
                    }
                    hasSelected.put(item.getGoodId(), currentState);
                }
            }
            if (filter.getFilterColored()) {
                where = "WHERE 1=1\n AND Goods.Color<>0 ";
            } else {
                where = "WHERE 1=1\n";
            }
            
            // The low-labels filter keeps markable rows whose rounded count plus bonus differs
            // from their label count; 3 pieces with 2 labels are kept. If no row qualifies, no
            // condition is added and the list is not narrowed.
            if (filter.getFilterLowLabels() != null && filter.getFilterLowLabels()) {
                StringBuilder goodIds = new StringBuilder();
                for (GoodRow row: Doc.getTable().values()) {
                    if (row.getGood().isMarkable() != Good.Markable.NotMarkable && Math.round(row.getCount() + row.getBonus()) != row.getSeries().length) {
                        if (goodIds.length() != 0)
                            goodIds.append(",");
                        goodIds.append("'");
                        goodIds.append(row.getGood().Id);
                        goodIds.append("'");
                    }
                }
                if (goodIds.length() > 0)
                    where = where + " AND Goods.ID IN (" + goodIds.toString() + ") ";
            }
            
            // The filter text chooses the mode. Null or "show all" adds no text condition, "show
            // has count" lists filled document rows in table order, and any other text becomes a
            // LIKE search.
            if ((filterGoodGroup.getStr() != null) && !filterGoodGroup.getStr().equals(BuyActivity.this.getString(ru.drarilix.resources.R.string.showAll))) {
                if (filterGoodGroup.getStr().equals(BuyActivity.this.getString(ru.drarilix.resources.R.string.showHasCountBuy))) {
                    // If the header table has a record with the negated document number, the rows
                    // are joined under that negative number instead of the positive one.
                    Cursor docHeadersCursor = BuyActivity.this.db.rawQuery("SELECT COUNT(*) FROM " + Doc.getHeaderTable().Name + " WHERE ID=?", new String[]{Integer.toString(-Doc.getNumber())});
                    boolean historyDoc = docHeadersCursor.moveToFirst() && docHeadersCursor.getInt(0) > 0;
                    docHeadersCursor.close();

                    orderJoin = "  LEFT OUTER JOIN " + Doc.getTableTable().Name + " AS BuyTable ON " + "((BuyTable.Doc=" + (historyDoc ? -Doc.getNumber() : Doc.getNumber()) + ") AND (BuyTable.Good=Goods.ID)) ";

                    ++count;
                    // A row counts as filled when it has a count, a bonus or requisites.
                    for (GoodRow item : Doc.getTable().values()) {
                        // Условие для показа только заполненных строк
                        if ((item.getBonus() != 0 || item.getCount() != 0 || !item.getRequisites().isEmpty())) {
                            Good good = item.getGood();
                            Integer currentState = (Integer) hasSelected.get(good.Id);
                            if (currentState == null) {
                                currentState = 1;
                            } else {
                                currentState = currentState + 1;
                            }
                            hasSelected.put(good.Id, currentState);
                        }
                    }
                    // This ordering needs the BuyTable join added in orderJoin, so the two must stay
                    // together.
                    flt = "ORDER BY BuyTable.[Index]";
                } else {
                    // The lowercase pattern and its ESCAPE clause come from DbUtils. The pattern
                    // is added as the last parameter, so its number is params.size() after the
                    // add.
                    DbUtils.Companion.LikeExpression likeExpr =
                            DbUtils.Companion.createLowercaseLikeExpression(filterGoodGroup.getStr());

                    orderJoin = "";

                    String filterStr = likeExpr.getStr();
                    params.add(filterStr);
                    String numParam = Integer.toString(params.size());
                    String extraPlaceholder = "?" + numParam;
                    String escape = likeExpr.getEscape();

                    where += " AND Goods.Extra LIKE " + extraPlaceholder + " " + escape + "\n";
                    flt = "ORDER BY Goods.Sort\n";
                }
            } else {
                flt = "ORDER BY Goods.Sort\n";
                orderJoin = "";
            }
            // The list starts with '' so the IN clause is never empty. When no good reaches count,
            // only a good with an empty id could match.
            if (count > 0) {
                StringBuilder builder = new StringBuilder(" AND Goods.ID IN (''");
                for (String ind: hasSelected.keySet()) {
                    if (hasSelected.get(ind) < count) continue;
                    builder.append(",'");
                    builder.append(ind);
                    builder.append("'");
                }
                builder.append(")");
                where = where + builder;
            }

            // Without a document reason, only goods marked available for sale are listed.
            if (!BuyActivity.this.hasDocReason())
                //  Условие по признаку "Доступен для продажи"
                where += " AND Goods.IsAvailableForSale=1\n";

            // The four tokens are distinct, so the order of replacements does not change the SQL.
            String sql = query.toString().replace("<ORDERJOIN>", orderJoin).replace("<WHERE>", where).replace("<ORDER>", flt).replace("<HAVING>", order);
            // The search box is cleared and collapsed every time the cursor is rebuilt.
            if (searchView != null) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);
            }
            // Numbered placeholders bind by position in this array, so the array order must match
            // the numbers taken above.
            goodsCursor = db.rawQuery(sql, params.toArray(new String[0]));
        }

        @Override
        public GoodRow getItem(int position) {
            goodsCursor.moveToPosition(position);
            Good good = new Good(dbParams, db, goodsCursor.getString(0), goodsCursor.getString(1));
            GoodRow row;
            if (Doc.getTable().containsKey(good.Id)) {
                row = Doc.getTable().get(good.Id);
            } else {
                row = new GoodRow(dbParams, db, -1);
                row.setGood(good);
                row.setUnit(new GoodUnit(dbParams, db, good.Id, goodsCursor.getString(2),
                        goodsCursor.getString(3), goodsCursor.getDouble(4),
                        goodsCursor.getDouble(5), goodsCursor.getInt(6),
                        goodsCursor.getString(10), goodsCursor.getString(12)));
                // Prices in the query are per base unit, so they are scaled by the unit
                // coefficient, as in the barcode path.
                row.setPrice(goodsCursor.getDouble(8) * row.getUnit().getCoef());
                // With storage in the header, a new row takes the header storage; with per-row
                // storage, it keeps the GoodRow default.
                if (!storageInTable)
                    row.setStorage(((BuyDocument55) Doc).getStorage());
            }
            // Rests are split by firm only when the firm setting is on.
            Firm firm = UserSettings.INSTANCE.isUseFirmInRests(BuyActivity.this.contextDrariLix.getDb()) ? Doc.getFirm() : null;
            Map<String, GoodRest> rests = BuyActivity.this.contextDrariLix.getDbModel().getRests(
                    row.getGood(),
                    firm,
                    Doc.getFullId()
            );
            // Rest is taken for the row's storage, and the total covers all storages.
            row.setRest(DbUtils.Companion.restsStorage(rests, row.getStorage(),  storageInTable));
            row.setRestTotal(DbUtils.Companion.restsTotal(rests));

            // When the main storage is set to autoselect, its rest column shows 0 and no storage
            // lookup runs.
            if (storageMain.isAutoselect()) {
                row.setRestMainStorage(new Countable(0.0));
            } else {
                row.setRestMainStorage(DbUtils.Companion.restsStorage(
                        rests,
                        storageMain,
                        storageInTable
                ));
            }

            //  Подкрашивание строк
            updateRowColor(row, goodsCursor.getInt(9));
            // The purchase price from column 11 is scaled to the row's unit, the same way as the
            // sale price.
            row.setMRPrice(goodsCursor.getDouble(11) * row.getUnit().getCoef());
            return row;
        }

        /**
         * Collects the series of every other good's row, so the item form receives the labels used
         * elsewhere in the document as OTHER_LABELS.
         */
        private String[] getOtherLabels(BuyDocument55 doc, GoodRow editRow) {
            ArrayList<String> idsList = new ArrayList<>();
            for (GoodRow row : doc.getTable().values()) {
                if (row.getGood().equals(editRow.getGood()))
                    continue;
                Collections.addAll(idsList, row.getSeries());
            }
            return idsList.toArray(new String[0]);
        }

        @Override
        public void onRowClick(int position) {
            EditPosition = position;
            EditRow = getItem(position);
            if (EditRow == null) return;

            // An empty row with per-row storage opens with the last edited storage, or the
            // fallback from getStorageLastEdit.
            if (EditRow.isEmpty() && storageInTable)
                EditRow.setStorage(getStorageLastEdit());

            GoodUnit unit = EditRow.getUnit();
            Log.assertTrue(unit != null, "unit is null");
            Intent intent = new Intent();
            intent.setClass(Globals.context, OrderItemActivityCompose.class);
            intent.setAction("EditRow");
            intent.putExtra(OrderItemActivityCompose.IntentInput.GOOD.name(), EditRow.getGood().Id);

            intent.putExtra(OrderItemActivityCompose.IntentInput.FIRM.name(), Doc.getFirm().Id);

            intent.putExtra(OrderItemActivityCompose.IntentInput.SERIES.name(), EditRow.getSeries());
            String[] otherLabels = getOtherLabels((BuyDocument55) Doc, EditRow);
            intent.putExtra(OrderItemActivityCompose.IntentInput.OTHER_LABELS.name(), otherLabels);

            // Series entry is allowed only for markable goods when marks are in use.
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_SERIES.name(),
                    EditRow.getGood().isMarkable() != Good.Markable.NotMarkable && UserSettings.INSTANCE.isUseMarks(db));
            Double countValue = EditRow.getCount();
            intent.putExtra(OrderItemActivityCompose.IntentInput.COUNT.name(), countValue);
            Double bonusValue = EditRow.getBonus();
            intent.putExtra(OrderItemActivityCompose.IntentInput.BONUS.name(), (double) bonusValue);
            // The form expects a price per base unit: 126 with coefficient 12 becomes 10.5. A
            // coefficient of 0 leaves the price unchanged rather than dividing by zero.
            double result = EditRow.getPrice();
            if (unit != null && unit.getCoef() != 0.0) {
                result /= unit.getCoef();
            }

            intent.putExtra(OrderItemActivityCompose.IntentInput.BASE_PRICE.name(), result);
            if (unit != null) {
                intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), unit.Id);
            } else {
                intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), "");
            }
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), Doc.getPriceType().Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_STORAGE.name(), true);
            // With per-row storage the form may change the storage; otherwise it shows the header
            // storage locked.
            if (storageInTable) {
                intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), EditRow.getStorage().Id);
                intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_EDITABLE.name(), true);
            } else {
                intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), ((BuyDocument55) Doc).getStorage().Id);
                intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_EDITABLE.name(), false);
            }
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_IN_TABLE.name(), storageInTable);
            // Table 17 matches the requisites table id that addBaseValue uses.
            intent.putExtra(OrderItemActivityCompose.IntentInput.TABLE_ID.name(), 17);
            intent.putExtra(OrderItemActivityCompose.IntentInput.REQUISITES.name(), EditRow.getRequisites());
            // Plan and history are sent only when sales help exists for this good.
            SalesHelp salesHelp = (SalesHelp)SalesHelps.get(EditRow.getGood().Id);
            if (salesHelp != null) {
                intent.putExtra(OrderItemActivityCompose.IntentInput.PLAN.name(), salesHelp.getPlan());
                intent.putExtra(OrderItemActivityCompose.IntentInput.HISTORY.name(), salesHelp.getHistory());
            }
            intent.putExtra(OrderItemActivityCompose.IntentInput.EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name(), Doc.Editable());

            // Client rest, client facing and bonus entry are all turned off for this purchase
            // document.
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_REST.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_FACING.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_BONUS.name(), false);

            intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_ID.name(), Doc.getClient().Id);
            // The same document key format as initCursor's docId, so the form can match this
            // document's actions.
            intent.putExtra(OrderItemActivityCompose.IntentInput.ID_DOC.name(), Doc.getHeaderTable().Name + "_" + Doc.getNumber());
            startActivityForResult(intent, 1);
        }

        /**
         * Extends the base fast-count handling so that rows not yet in the document get a storage
         * and default requisites.
         */
        protected class BuyFastCountChangedListener extends ru.pelsatro.documents.BuyActivity.BuyTableAdapter.BuyFastCountChangedListener {
            protected BuyFastCountChangedListener() {
            }

            @Override
            public void onFastCountChanged(View view, Object obj, int position) {
                // The base handling runs first; afterwards, a good still missing from the document
                // table gets a storage and default requisite values.
                super.onFastCountChanged(view, obj, position);
                // Поля Good и Unit используются для значений реквизитов по умолчанию
                class LinkedObject {
                    public Good Good;
                    public GoodUnit Unit;

                    public LinkedObject(Good good, GoodUnit unit) {
                        this.Good = good;
                        this.Unit = unit;
                    }
                }
                final GoodRow row = (GoodRow) obj;
                // Goods already in the document keep their storage and requisites.
                if (!Doc.getTable().containsKey(row.getGood().Id)) {
                    if (storageInTable) {
                        // Per-row storage here uses the default storage, not getStorageLastEdit as
                        // the row click and barcode paths do.
                        row.setStorage(Storage.Companion.getDefault(dbParams, db));
                    } else {
                        row.setStorage(((BuyDocument55) Doc).getStorage());
                    }
                    row.setRequisites(RequisitesUtils.Companion.getDefaultValue(
                            dbParams,
                            db,
                            Doc.getTableTable().Id,
                            new LinkedObject(row.getGood(), row.getUnit())));
                }
            }
        }
    }

}
