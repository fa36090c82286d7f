/*
 * Edits a purchase document. init picks how the document is obtained from the intent action and
 * checks user rights; onCreate then restores the goods filter, binds the header widgets, loads the
 * client's sales help and fills the goods list. The SalesHelps map, rebuilt whenever the client
 * changes, drives row colours, the history and channel filters, the history cell and the plan and
 * history passed to the line editor. Row edits from the editor or from dragging end in
 * onRowChanged, which keeps the document table keyed by good id. The printing callbacks fill the
 * print template's variables and store the fiscal receipt number.
 */
package ru.pelsatro.documents;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;

import ru.drarilix.common.BuyerCheckRecipient;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.barcode.Barcode;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.Contract;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Firm;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.PriceType;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.SalesHelp;
import ru.drarilix.multiversion.documents.Warning;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocumentCheck;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DiscountWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.GoodsSuggestionProvider54;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;
import ru.pelsatro.documents.saleorder.GoodsFilter;

/**
 * Purchase (receipt invoice) screen (layout buy_54): tabs client, goods, other and questionnaire.
 * The goods tab lists the goods of the chosen group with their purchase quantities; a row is
 * edited in the line editor (request code 1) or by dragging the count (fast count).
 * Actions: "New" (extra "Task"), "Open" (extra "ID"), "Import" (extra "Doc" made from a basis
 * document).
 */
public class BuyActivity extends GoodsDocumentActivity implements PrintableDocumentCheck {

    /**
     * The document being edited; set in init and left null when the intent action is none of the
     * three handled ones.
     */
    protected BuyDocument54 Doc;
    protected TabLayout tabHost;
    /**
     * Starts with every filter flag off and is replaced in onCreate by the filter saved earlier.
     */
    protected GoodsFilter filter = new GoodsFilter(false, null, false, false, false, null, null,
            new FilterGoodGroup(null, null), new String[]{}, new HashMap<>(), new Pair<>(null, null));
    /**
     * Sales plan, history and channel flag per good id for the current client; emptied and
     * refilled by updateSalesHelp.
     */
    protected final HashMap<String, SalesHelp> SalesHelps = new HashMap<>();

    /**
     * Parameters handed to the goods suggestion provider; rebuilt in setSearchParams each time the
     * options menu is created.
     */
    private GoodsSuggestionProvider54.ProviderParams goodsSuggestionParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout holds its own toolbar.
        setNoActionBar(true);
        super.onCreate(savedInstanceState);
        init();
        // init finishes the activity when the user lacks rights, and leaves Doc null for an
        // unknown action; neither case may reach the widget setup.
        if (isFinishing() || Doc == null) return;
        filter = OrderFilterDialog.restoreFilter(this, filter);
        prepareWidgets(true);
        // The sales help has to be loaded before updateGoods, because row colours and the history
        // and channel filters read it.
        updateSalesHelp();
        updateGoods();
        // The totals are shown on open also where a version's updateGoods() leaves them out.
        updateTotals();
        onTabChanged();
    }

    /** Creates, loads or imports the document and sets up the layout. */
    public void init() {
        setContentView(R.layout.buy_54);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        tabHost = findViewById(R.id.tabs);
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

        // The rights check comes before any document is created, so a refused user never gets a
        // Doc and onCreate stops.
        if (!UserSettings.INSTANCE.isBuyEnabled(db)) {
            Log.trace("Недостаточно прав для использования документа Покупка");
            Log.logError("Недостаточно прав для использования документа Покупка");
            finish();
            return;
        }
        Intent it = getIntent();
        if ("New".equals(it.getAction())) {
            Doc = BuyDocument54.Companion.New(contextDrariLix);
            String task = it.getStringExtra("Task");
            // The task id is also what hasDocReason looks up in DocReasons.
            if (task != null) Doc.setTaskId(task);
        } else if ("Open".equals(it.getAction())) {
            // Without an ID extra the id 0 is passed to Load.
            Doc = BuyDocument54.Companion.Load(contextDrariLix, it.getIntExtra("ID", 0));
        } else if ("Import".equals(it.getAction())) {
            Doc = (BuyDocument54) it.getParcelableExtra("Doc");
            // An imported document is marked modified from the start, unlike a newly created or
            // opened one.
            setModified(true);
        }
        super.setDoc(Doc);
    }

    /** Shows the page of the selected tab (client, goods, other, questionnaire). */
    protected void onTabChanged() {
        int position = tabHost.getSelectedTabPosition();
        // Pages are matched to tabs by index, so tab 1 is the goods page; pages missing from the
        // layout are skipped.
        int[] pages = {R.id.view1, R.id.view2, R.id.view3, R.id.view4};
        for (int i = 0; i < pages.length; i++) {
            View page = findViewById(pages[i]);
            if (page != null) page.setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
        // The menu is rebuilt on each tab change.
        invalidateOptionsMenu();
        // External scanner input is taken on the goods tab.
        if (position == 1) {
            helper.interceptKeyboardBarcodes(findViewById(R.id.layoutBarcode), listenerBarcode, true);
        }
    }

    /** Binds the header widgets to the document. */
    protected void prepareWidgets(boolean init) {
        prepareDocNumberAndDate();

        FirmWidget widgetFirm = findViewById(R.id.SpinnerFirm);
        ContractWidget widgetContract = findViewById(R.id.SpinnerContract);
        widgetFirm.set(Doc.getFirm());
        // A new firm narrows the contracts to that firm and reloads the goods, whose suggestions
        // may depend on the firm through getFirmId.
        widgetFirm.setOnSelectedListener(view -> {
            Doc.setFirm(widgetFirm.get());
            widgetContract.setFirmId(Doc.getFirm().Id);
            setModified(true);
            updateGoods();
        });

        ClientWidget widgetClient = findViewById(R.id.widgetClient);
        widgetClient.Bind(() -> Doc.getClient(), client -> {
            Doc.setClient((Client) client);
            return Unit.INSTANCE;
        });
        // A new client narrows the contracts, updates the debt text and rebuilds the sales help
        // before the goods are reloaded, so colours and filters match the new client.
        widgetClient.setOnSelectedListener(view -> {
            widgetContract.setClientId(Doc.getClient().Id);
            setModified(true);
            updateAboutClient();
            updateSalesHelp();
            updateGoods();
        });

        // The contract widget receives the current firm and client before it is bound to the
        // document's contract.
        widgetContract.setFirmId(Doc.getFirm().Id);
        widgetContract.setClientId(Doc.getClient().Id);
        widgetContract.Bind(() -> Doc.getContract(), contract -> {
            Doc.setContract((Contract) contract);
            return Unit.INSTANCE;
        });
        widgetContract.setOnSelectedListener(onSomeReqChanged);

        PriceTypeWidget widgetPriceType = findViewById(R.id.SpinnerPriceType);
        widgetPriceType.Bind(() -> Doc.getPriceType(), priceType -> {
            Doc.setPriceType((PriceType) priceType);
            return Unit.INSTANCE;
        });
        // The goods are reloaded because the adapter's query takes the document's price type as an
        // argument.
        widgetPriceType.setOnSelectedListener(view -> {
            setModified(true);
            updateGoods();
        });

        DiscountWidget widgetDiscount = findViewById(R.id.widgetDiscount);
        widgetDiscount.set(Doc.getDiscount());
        // The discount widget is read and written directly instead of through Bind, then handled
        // like any other requisite change.
        widgetDiscount.setOnSelectedListener(view -> {
            Doc.setDiscount(widgetDiscount.get());
            onSomeReqChanged.onSelected(view);
        });

        CheckBoxWidget widgetPassable = findViewById(R.id.widgetPassable);
        widgetPassable.Bind(() -> Doc.getPassable(), passable -> {
            Doc.setPassable((Boolean) passable);
            return Unit.INSTANCE;
        });
        widgetPassable.setOnSelectedListener(onSomeReqChanged);

        // The filter button opens the filter dialog; an accepted filter is saved under the key
        // "BuyActivity" and the goods are reloaded.
        prepareDocumentWidgets(init, v ->
                OrderFilterDialog.create(this, filter, newFilter -> {
                    filter = newFilter;
                    OrderFilterDialog.saveFilter(this, filter, true, "BuyActivity");
                    updateGoods();
                }));

        updateAboutClient();
        updateTitle();
    }

    /** The client's debt under the client. */
    protected void updateAboutClient() {
        TextView textAboutClient = findViewById(R.id.textAboutClient);
        if (textAboutClient == null) return;
        Client client = Doc.getClient();
        // The debt is HTML; with no client it is empty and the line is hidden.
        String debt = client == null ? "" : client.getDebt();
        textAboutClient.setText(androidx.core.text.HtmlCompat.fromHtml(debt, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY));
        textAboutClient.setVisibility(debt.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Sales history/plan of the client and the goods of his sales channel. */
    protected void updateSalesHelp() {
        // Clearing first means a missing or void client leaves no entries from a previous client.
        SalesHelps.clear();
        Client client = Doc.getClient();
        if (client == null || client.isVoid()) return;
        String goodsSid = Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
        String clientsSid = Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id);
        // The first branch gives the client's SalesHelp rows with channel 0; the second gives
        // goods whose sales channel property value equals the client's, with empty plan and
        // history and channel 1. Grouping by good merges both: MAX takes the non-empty text over
        // the empty one, and SUM(Channel) is above 0 when the good shares the channel. A good in
        // both branches keeps its plan and history and is marked as a channel good.
        String query = "SELECT Good, MAX(SalesPlan), MAX(SalesHistory), SUM(Channel) FROM (" +
                " SELECT SalesHelp.Good AS Good, SalesHelp.SalesPlan AS SalesPlan, SalesHelp.SalesHistory AS SalesHistory, 0 AS Channel" +
                " FROM SalesHelp INNER JOIN Goods ON Goods.ID=SalesHelp.Good WHERE SalesHelp.Client=?" +
                " UNION ALL" +
                " SELECT Properties.ObjectID AS Good, '' AS SalesPlan, '' AS SalesHistory, 1 AS Channel" +
                " FROM Properties INNER JOIN Goods ON Goods.ID=Properties.ObjectID" +
                " WHERE Properties.PropertyID='КаналСбыта' AND Properties.TableID=? AND Properties.Value IN (" +
                "  SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=? AND ObjectID=?)" +
                ") AS BigTable GROUP BY Good";
        // The four arguments follow the placeholders in order: client, goods table id, clients
        // table id, client.
        try (Cursor cursor = db.rawQuery(query, new String[]{client.Id, goodsSid, clientsSid, client.Id})) {
            while (cursor.moveToNext()) {
                // Column 2 (history) is passed before column 1 (plan), and the channel flag is
                // true when the summed channel is above 0.
                SalesHelp sh = new SalesHelp(cursor.getString(0), cursor.getString(2), cursor.getString(1), cursor.getInt(3) > 0);
                SalesHelps.put(sh.getGoodId(), sh);
            }
        } catch (Exception e) {
            // On a query error the map keeps only the rows read before the failure.
            Log.logError(e);
        }
    }

    /** The document was made from a basis document (its id is kept as the task). */
    protected boolean hasDocReason() {
        // Without a task id there can be no basis document.
        String id = Doc.getTaskId();
        if (id == null || id.isEmpty()) return false;
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM DocReasons WHERE ID=?", new String[]{id})) {
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.logError(e);
            return false;
        }
    }

    protected void setSearchParams() {
        // Evaluated once when the parameters are built, so the value holds until the menu is
        // created again.
        final boolean hasDocReason = hasDocReason();
        goodsSuggestionParams = new GoodsSuggestionProvider54.ProviderParams() {
            @Override
            public String getFirmId() {
                // The firm limits suggestions only when the rests are kept per firm.
                return UserSettings.INSTANCE.isUseFirmInRests(db) ? Doc.getFirm().Id : null;
            }

            @Override
            public boolean showNotAvailableForSale() {
                return hasDocReason;
            }

            @Override
            public boolean getStorageInTable() {
                return false;
            }

            @Override
            public String getStorageId() {
                return "";
            }

            @Override
            public String getClientId() {
                return Doc.getClient() != null ? Doc.getClient().Id : "";
            }

            @Override
            public String getPriceType() {
                return Doc.getPriceType() != null ? Doc.getPriceType().Id : "";
            }

            @Override
            public int getIdDoc() {
                return Doc.getNumber();
            }
        };
        // Registered on the provider itself; createOptionsMenu clears the previous listener before
        // this call.
        GoodsSuggestionProvider54.setParamListener(goodsSuggestionParams);
    }

    @Override
    protected GoodsTableAdapter createGoodsAdapter() {
        return new BuyTableAdapter();
    }

    @Override
    protected boolean isFilterActive() {
        // The filter counts as active when any of the four flags is on.
        return filter.getFilterChannel() || filter.getFilterColored() || filter.getFilterHistory() || filter.getFilterPresent();
    }

    @Override
    protected Map<String, GoodRow> getGoodsTable() {
        return Doc.getTable();
    }

    /** Count, weight and sum of the document rows. */
    @Override
    protected void updateTotals() {
        // A null count counts as 0, and weight is count times the unit weight: counts 2 and 1.5
        // with unit weight 0.5 give count 3.5 and weight 1.75.
        double count = 0, weight = 0;
        for (GoodRow row : Doc.getTable().values()) {
            double c = row.getCount() != null ? row.getCount() : 0.0;
            count += c;
            weight += c * row.getUnit().getWeight();
        }
        setText(R.id.textTotalCount, GoodRow.FormatSum(count));
        setText(R.id.textTotalWeight, GoodRow.FormatSum(weight));
        // The sum comes from the document itself, not from the rows summed here.
        setText(R.id.textSum, Formatter.Companion.formatSum(contextDrariLix, Doc.getDocSum(), true, true));
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        // Views missing from the layout are skipped.
        if (view != null) view.setText(text);
    }

    /** Colour of the row: green for history/plan, blue for the sales channel, or the good's colour. */
    @Override
    protected void updateRowColor(GoodRow row, int color) {
        // A colour passed in wins; only colour 0 falls back to the sales help.
        if (color != 0) {
            row.setColor(color);
            return;
        }
        SalesHelp sh = SalesHelps.get(row.getGood().Id);
        row.setColor(0);
        if (sh == null) return;
        // Channel is checked last, so a good with both history and a shared channel ends up blue.
        if (sh.getHistory().length() > 0 || sh.getPlan().length() > 0)
            row.setColor(getResources().getColor(ru.drarilix.resources.R.color.unigreen));
        if (sh.getChannel())
            row.setColor(getResources().getColor(ru.drarilix.resources.R.color.blue));
    }

    /** Barcodes are handled only on the goods tab. */
    @Override
    protected void goToBarcode(Barcode barcode) {
        // Barcodes read on any other tab are ignored.
        if (tabHost.getSelectedTabPosition() != 1) return;
        super.goToBarcode(barcode);
    }

    @Override
    protected int getShowHasCountStringId() {
        return ru.drarilix.resources.R.string.showHasCountBuy;
    }

    /** The editor also returns the bonus quantity and the series of the row. */
    @Override
    protected void readEditorResult(GoodRow row, Intent data) {
        // A missing bonus becomes 0, while a missing series leaves the row's series unchanged.
        row.setBonus(data.getDoubleExtra(OrderItemActivityCompose.IntentOutput.BONUS.name(), 0));
        String[] series = data.getStringArrayExtra(OrderItemActivityCompose.IntentOutput.SERIES.name());
        if (series != null) row.setSeries(series);
    }

    @Override
    protected void onRowChanged(GoodRow row, int position, boolean remove) {
        // Edits from the line editor are never fast-count edits.
        onRowChanged(row, position, false, remove);
    }

    /** Default requisites of a new row. */
    protected void addBaseValue(GoodRow row) {
    }

    /**
     * A row with a quantity is kept in the document, an empty or removed one is dropped. A backup
     * copy of the document is saved after each change.
     */
    protected void onRowChanged(GoodRow row, int position, boolean isFastCount, boolean remove) {
        // Changes to a read-only document are dropped without touching the table.
        if (!Doc.Editable()) return;
        String goodId = row.getGood().Id;
        double count = row.getCount() != null ? row.getCount() : 0.0;
        double bonus = row.getBonus() != null ? row.getBonus() : 0.0;
        // A row stays while either value is non-zero: count 0 with bonus 2 is kept, count 0 with
        // bonus 0 is removed.
        if (remove || (count == 0 && bonus == 0)) {
            Doc.getTable().remove(goodId);
        } else {
            if (!Doc.getTable().containsKey(goodId)) {
                // A new row gets the next index only if it has none yet, and addBaseValue runs
                // only the first time a good enters the table.
                if (row.getIndex() < 0) row.setIndex(Doc.getTable().size() + 1);
                addBaseValue(row);
            }
            // A good already in the table has its row replaced under the same key.
            Doc.getTable().put(goodId, row);
        }
        afterRowChanged(position);
    }

    /** Checks before the document is saved; problems are added to the warnings. */
    public void trySaveDoc(List<Warning> warnings) throws Exception {
        // Both checks only add warnings; nothing here throws.
        if (Doc.getClient() == null || Doc.getClient().isVoid())
            warnings.add(new Warning(getString(ru.drarilix.resources.R.string.msgClientEmpty), true, true, false));
        if (Doc.getTable().isEmpty())
            warnings.add(new Warning(getString(ru.drarilix.resources.R.string.msgDocumentEmpty), true, true, false));
    }

    @Override
    public Menu createOptionsMenu(Menu menu) {
        // The menu layout is shared with the questionnaire screen; its history/plan and help items
        // are hidden below.
        getMenuInflater().inflate(R.menu.anketa_54, menu);
        itemSearch = menu.findItem(R.id.search_button);
        searchView = (SearchView) itemSearch.getActionView();
        helper.configureSearchMenuItem(itemSearch, findViewById(R.id.layoutBarcode), listenerBarcode);
        // The old suggestion listener is removed before new parameters for this document are set.
        GoodsSuggestionProvider54.setParamListener(null);
        setSearchParams();
        menu.findItem(R.id.menuLoadHistoryPlan).setVisible(false);
        menu.findItem(R.id.menuHelp).setVisible(false);
        return menu;
    }

    // ---- printing ------------------------------------------------------------------------------

    @Override
    public void setDocHeaderVariables(ExpressionEvaluator evaluator) {
        evaluator.setVariable("Doc", "Descr", Doc.getDocInfo().getDescr());
        evaluator.setVariable("Doc", "Number", Doc.formatDocNumber(true));
        evaluator.setVariable("Doc", "Date", Formatter.Companion.formatDate(this, Doc.getDate()));
        evaluator.setVariable("Doc", "Comment", Doc.getComment());
        evaluator.setVariable("Doc", "Sum", Doc.getDocSum());
        evaluator.setVariable("Doc", "NumberBarcode", Doc.getNumberBarcode());
        Contract contract = Doc.getContract();
        // A void contract prints an empty name.
        evaluator.setVariable("Contract", "Name", contract.isVoid() ? "" : contract.Descr);
        Client client = Doc.getClient();
        evaluator.setVariable("Client", "OfficialName", client.getOfficialName());
        evaluator.setVariable("Client", "Address", client.getAddress());
        evaluator.setVariable("Client", "OfficialAddress", client.getOfficialAddress());
        evaluator.setVariable("Client", "PaymentReq", client.getPaymentReq());
        evaluator.setVariable("Client", "INN", client.getInn());
        evaluator.setVariable("Client", "KPP", client.getKpp());
        Firm firm = Doc.getFirm();
        evaluator.setVariable("Firm", "OfficialName", firm.getOfficialName());
        evaluator.setVariable("Firm", "OfficialAddress", firm.getOfficialAddress());
        evaluator.setVariable("Firm", "PaymentReq", firm.getPaymentReq());
        evaluator.setVariable("Firm", "INN", firm.getInn());
        evaluator.setVariable("Firm", "KPP", firm.getKpp());
        // The document's own requisites are added under the "Doc" prefix.
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, Doc.getRequisites(), Doc.getHeaderTable().Id, evaluator, "Doc");
    }

    @Override
    public void setDocRowVariables(int position, ExpressionEvaluator evaluator) {
        super.setDocRowVariables(position, evaluator);
        // The row is taken from the print state's rows by the same position the printer passes.
        GoodRow row = printState.getRows().get(position);
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, row.getRequisites(), Doc.getTableTable().Id, evaluator, "Row");
    }

    @Override
    public String getCheckNumber() {
        return Doc.getPrintedCheck();
    }

    /** The fiscal number of the receipt is kept in the document. */
    @Override
    public void onCheckNumber(String checkNumber) {
        // The check number is saved at once; if saving fails the error is shown and the document
        // stays marked modified.
        Doc.setPrintedCheck(checkNumber);
        try {
            Doc.Save(false);
            setModified(false);
        } catch (MessageException e) {
            Log.alertError(this, e.getMessage());
        }
    }

    /** The payment of a purchase is not recorded in 5.4. */
    @Override
    public void onRecipient(BuyerCheckRecipient recipient) {
    }

    /**
     * Goods of the chosen group (or matching the search text) with their price of the document's
     * price type; goods already in the document show the document's row.
     */
    public class BuyTableAdapter extends GoodsListAdapter {

        public BuyTableAdapter() {
            // The row filter passed last never hides a row.
            super(BuyActivity.this.contextDrariLix, BuyActivity.this.listViewMode.getIdresLayout(),
                    BuyActivity.this.Doc.getHeaderTable().Id, v -> false);
            this.fastCountChangedListener = new BuyFastCountChangedListener();
        }

        @Override
        protected void addQueryArgs(List<String> args) {
            // The price type id feeds the price part of the goods query, or an empty string when
            // the document has none.
            args.add(Doc.getPriceType() != null ? Doc.getPriceType().Id : "");
        }

        /** The special item "with a quantity" of the group filter lists only the goods of the document. */
        @Override
        protected boolean appendSpecialFilter(String str, StringBuilder where, List<String> args) {
            // Returns false for any other group item so the ordinary filters apply.
            if (!getString(ru.drarilix.resources.R.string.showHasCountBuy).equals(str)) return false;
            // Only the goods of the document.
            where.append(" AND Goods.ID IN (");
            // For goods A and B this adds "AND Goods.ID IN (?,?)" with A and B as arguments; an
            // empty document still yields a non-empty list.
            boolean first = true;
            for (String id : Doc.getTable().keySet()) {
                where.append(first ? "?" : ",?");
                args.add(id);
                first = false;
            }
            where.append(first ? "'')" : ")");
            return true;
        }

        /** The 5.4 Goods table has no IsAvailableForSale column; only the 5.5 adapter filters by it. */
        @Override
        protected void appendFilters(StringBuilder where, List<String> args) {
            if (filter.getFilterPresent()) where.append(" AND Goods.Rest>0");
            if (filter.getFilterColored()) where.append(" AND Goods.Color<>0");
            if (filter.getFilterHistory() || filter.getFilterChannel()) {
                where.append(" AND Goods.ID IN ('-'");
                for (SalesHelp sh : SalesHelps.values()) {
                    boolean history = sh.getHistory().length() > 0 || sh.getPlan().length() > 0;
                    if ((filter.getFilterHistory() && history) || (filter.getFilterChannel() && sh.getChannel())) {
                        where.append(",?");
                        args.add(sh.getGoodId());
                    }
                }
                where.append(")");
            }
        }

        @Override
        protected void initNewRow(GoodRow row) {
            // Rows created in the list take the document's current price type and discount.
            row.setPriceType(Doc.getPriceType());
            row.setDiscount(Doc.getDiscount());
        }

        @Override
        protected String getCellValue(String value, GoodRow row) {
            // The sales-history cell shows the client's history for the good, or nothing without
            // sales help.
            if (value.equals("<История продаж>")) {
                SalesHelp sh = SalesHelps.get(row.getGood().Id);
                return sh != null ? sh.getHistory() : "";
            }
            return super.getCellValue(value, row);
        }

        @Override
        public void onRowClick(int position) {
            Intent intent = editRowIntent(position);
            // No editor opens when editRowIntent gives no intent; EditRow is read only after that
            // call.
            if (intent == null) return;
            GoodUnit unit = EditRow.getUnit();
            intent.putExtra(OrderItemActivityCompose.IntentInput.FIRM.name(), Doc.getFirm().Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.COUNT.name(), EditRow.getCount() != null ? EditRow.getCount() : 0.0);
            intent.putExtra(OrderItemActivityCompose.IntentInput.BONUS.name(), EditRow.getBonus() != null ? EditRow.getBonus() : 0.0);
            double price = EditRow.getPrice() != null ? EditRow.getPrice() : 0.0;
            // The editor works with the price of the base unit.
            intent.putExtra(OrderItemActivityCompose.IntentInput.BASE_PRICE.name(), unit.getCoef() != 0 ? price / unit.getCoef() : price);
            intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), unit.Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), Doc.getPriceType().Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.TABLE_ID.name(), 17);
            intent.putExtra(OrderItemActivityCompose.IntentInput.REQUISITES.name(), EditRow.getRequisites());
            SalesHelp salesHelp = SalesHelps.get(EditRow.getGood().Id);
            // Plan and history are sent only for goods that have sales help.
            if (salesHelp != null) {
                intent.putExtra(OrderItemActivityCompose.IntentInput.PLAN.name(), salesHelp.getPlan());
                intent.putExtra(OrderItemActivityCompose.IntentInput.HISTORY.name(), salesHelp.getHistory());
            }
            intent.putExtra(OrderItemActivityCompose.IntentInput.EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_REST.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_FACING.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_BONUS.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_ID.name(), Doc.getClient().Id);
            // The editor identifies the document by header table name and number joined with "_".
            intent.putExtra(OrderItemActivityCompose.IntentInput.ID_DOC.name(), Doc.getHeaderTable().Name + "_" + Doc.getNumber());
            // Request code 1 is the line editor, whose result readEditorResult reads.
            startActivityForResult(intent, 1);
        }

        /** Dragging over a row changes its quantity by whole units. */
        protected class BuyFastCountChangedListener implements GoodsTableAdapter.FastCountChangedListener {
            protected BuyFastCountChangedListener() {
            }

            @Override
            public boolean isAvailable() {
                // Dragging works only while the document is editable.
                return Doc.Editable();
            }

            @Override
            public boolean onFastCountChangeStart(View view, Object row) {
                return Doc.Editable();
            }

            @Override
            public void onFastCountChanged(View view, Object obj, int delta) {
                GoodRow row = (GoodRow) obj;
                double count = row.getCount() != null ? row.getCount() : 0.0;
                // The count never drops below 0: count 1 with delta -3 gives 0.
                row.setCount(Math.max(0.0, count + delta));
            }

            @Override
            public void onFastCountChangeEnd(View view, Object obj) {
                GoodRow row = (GoodRow) obj;
                // During a drag only the row's count changes; the document table is updated once,
                // when the drag ends.
                onRowChanged(row, getItemPos(row.getGood().Id), true, false);
            }

            @Override
            public void onFastCountSet(View view, Object obj, double count) {
                GoodRow row = (GoodRow) obj;
                // A typed count replaces the row's count and goes to the document at once.
                row.setCount(count);
                onRowChanged(row, getItemPos(row.getGood().Id), true, false);
            }
        }
    }
}
