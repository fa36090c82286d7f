/*
 * An Android screen for an inventory document. onCreate builds the document and its tabs in init,
 * binds the header widgets, and then loads the goods list. The client, storage and price type
 * widgets write straight into the document, mark it modified and reload the goods. A client change
 * also rebuilds the set of goods that share its sales channel, which the channel filter uses. List
 * edits go through onRowChanged into Doc.Table, keyed by good id. Tapping a row opens the line
 * editor, and printing fills expression variables from the header.
 */
package ru.pelsatro.documents;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TabHost;


import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;

import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.PriceType;
import ru.drarilix.multiversion.dbobjects.Storage;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.SalesHelp;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocument;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;
import ru.pelsatro.documents.saleorder.GoodsFilter;

/**
 * Inventory of the goods at a client (layout inventory_54): parameters (date, client, storage,
 * price type, comment, requisites, photos, categories), the goods list with the counted
 * quantities, and the questionnaire. A row is edited in the line editor (request code 1).
 */
public class InventoryActivity extends GoodsDocumentActivity implements PrintableDocument {

    /**
     * Doc is assigned twice in init: first to a blank document, then to whatever newOrOpenDoc
     * returns. setDoc follows each assignment so the base class holds the same instance.
     */
    protected InventoryDocument Doc;

    /** Goods filter: only goods in stock, only coloured goods, only goods of the sales channel. */
    protected boolean filterPresent = false;
    protected boolean filterColored = false;
    protected boolean filterChannel = false;
    /** Goods of the client's sales channel, by good id (for the channel filter of 5.5). */
    protected final HashMap<String, SalesHelp> SalesHelps = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When init fails, the activity is already finishing and no layout was set, so the widget
        // setup and goods load must not run.
        if (!init()) return;
        prepareControls();
        updateGoods();
    }

    /** Creates or loads the document from the intent and builds the tabs. */
    public boolean init() {
        // The base class gets a blank document before the rights check, so it holds one even when
        // the activity finishes there.
        Doc = new InventoryDocument(new DrariLixContext(this, dbParams, db));
        super.setDoc(Doc);
        if (!UserSettings.INSTANCE.isInventoryEnabled(db)) {
            Log.trace("Недостаточно прав для использования документа Инвентаризация");
            Log.logError("Недостаточно прав для использования документа Инвентаризация");
            finish();
            return false;
        }
        // The cast requires newOrOpenDoc to hand back an InventoryDocument.
        Doc = (InventoryDocument) newOrOpenDoc(Doc);
        super.setDoc(Doc);

        // The layout is set only after the rights check passes; setupTabs looks up the tab host
        // inside this layout.
        setContentView(R.layout.inventory_54);
        TabHost tabs = findViewById(android.R.id.tabhost);
        setupTabs(tabs);
        return true;
    }

    /** Binds the header widgets to the document. */
    protected void prepareControls() {
        prepareDocNumberAndDate();

        ClientWidget widgetClient = findViewById(R.id.widgetClient);
        // The setter is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
        widgetClient.Bind(() -> Doc.Client_2, client -> {
            Doc.Client_2 = (Client) client;
            return Unit.INSTANCE;
        });
        // The sales-channel set is rebuilt before the goods reload because the channel filter
        // reads it while building the query.
        widgetClient.setOnSelectedListener(view -> {
            setModified(true);
            updateSalesHelp();
            updateGoods();
        });
        // This builds the initial set for the client loaded with the document.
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

        prepareDocumentWidgets(false, v -> showFilter());
    }

    /** Goods sharing a sales channel (property КаналСбыта) with the client. */
    protected void updateSalesHelp() {
        // The set is cleared first, so a missing or void client leaves it empty.
        SalesHelps.clear();
        Client client = Doc.getClient();
        if (client == null || client.isVoid()) return;
        // The query selects goods with a КаналСбыта value equal to any of the client's values.
        // DISTINCT keeps a good once when several values match. The parameters are, in order, the
        // Goods table id, the Clients table id and the client id.
        String query = "SELECT DISTINCT Properties.ObjectID FROM Properties INNER JOIN Goods ON Goods.ID=Properties.ObjectID" +
                " WHERE Properties.PropertyID='КаналСбыта' AND Properties.TableID=? AND Properties.Value IN (" +
                "  SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=? AND ObjectID=?)";
        String goodsSid = Integer.toString(dbParams.getMetadata().Tables.get("Goods").Id);
        String clientsSid = Integer.toString(dbParams.getMetadata().Tables.get("Clients").Id);
        // Try-with-resources closes the cursor. On an exception, the error is logged and the set
        // keeps only the rows read before the failure.
        try (Cursor cursor = db.rawQuery(query, new String[]{goodsSid, clientsSid, client.Id})) {
            while (cursor.moveToNext())
                SalesHelps.put(cursor.getString(0), new SalesHelp(cursor.getString(0), "", "", true));
        } catch (Exception e) {
            Log.logError(e);
        }
    }

    /** The filter of the goods list in the common filter dialog (only its flags are used here). */
    protected void showFilter() {
        // Only three flags come from this screen: present in first place, channel in fourth and
        // colored in fifth. The other positions get null or empty values.
        GoodsFilter filter = new GoodsFilter(filterPresent, null, false, filterChannel, filterColored, null, null,
                new FilterGoodGroup(null, null), new String[]{}, new java.util.HashMap<>(), new Pair<>(null, null));
        // The dialog's result copies back just those three flags and reloads the list.
        OrderFilterDialog.create(this, filter, newFilter -> {
            filterPresent = newFilter.getFilterPresent();
            filterChannel = newFilter.getFilterChannel();
            filterColored = newFilter.getFilterColored();
            updateGoods();
        });
    }

    @Override
    protected GoodsTableAdapter createGoodsAdapter() {
        return new InventoryTableAdapter();
    }

    @Override
    protected boolean isFilterActive() {
        // Any single flag makes the filter count as active.
        return filterChannel || filterColored || filterPresent;
    }

    @Override
    protected Map<String, GoodRow> getGoodsTable() {
        return Doc.Table;
    }

    /** A counted row is kept in the document; a removed row is dropped from it. */
    @Override
    protected void onRowChanged(GoodRow row, int pos, boolean remove) {
        // A read-only document ignores the change entirely, and afterRowChanged is not called.
        if (!Doc.Editable()) return;
        String goodId = row.getGood().Id;
        if (remove) {
            Doc.Table.remove(goodId);
        } else {
            // A new row, marked by a negative index, gets one past the current maximum, so a
            // maximum of 7 gives 8. Because put replaces by good id, each good has at most one
            // row.
            if (row.getIndex() < 0) row.setIndex(Doc.getMaxRowIndex() + 1);
            Doc.Table.put(goodId, row);
        }
        afterRowChanged(pos);
    }

    // ---- printing ------------------------------------------------------------------------------

    @Override
    public void setDocHeaderVariables(ExpressionEvaluator exec) {
        exec.setVariable("Doc", "Descr", Doc.getDocInfo().getDescr());
        exec.setVariable("Doc", "Number", Doc.formatDocNumber(true));
        exec.setVariable("Doc", "Date", Formatter.Companion.formatDate(this, Doc.getDate()));
        exec.setVariable("Doc", "Comment", Doc.getComment());
        Client client = Doc.getClient();
        // Client variables are skipped only when there is no client. The storage name falls back
        // to an empty string when the storage is null or void.
        if (client != null) {
            exec.setVariable("Client", "OfficialName", client.getOfficialName());
            exec.setVariable("Client", "Address", client.getAddress());
            exec.setVariable("Client", "OfficialAddress", client.getOfficialAddress());
            exec.setVariable("Client", "INN", client.getInn());
        }
        exec.setVariable("Storage", "Name", Doc.Storage_2 == null || Doc.Storage_2.isVoid() ? "" : Doc.Storage_2.Descr);
        // Header requisites are exposed under the same "Doc" group as the fields above.
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, Doc.getRequisites(), Doc.getHeaderTable().Id, exec, "Doc");
    }

    /**
     * Goods of the chosen group (or matching the search text) with their price of the document's
     * price type; the counted quantity comes from the document.
     */
    public class InventoryTableAdapter extends GoodsListAdapter {

        public InventoryTableAdapter() {
            // The last argument is a predicate that returns true for every value.
            super(InventoryActivity.this.contextDrariLix, InventoryActivity.this.listViewMode.getIdresLayout(),
                    InventoryActivity.this.Doc.getHeaderTable().Id, v -> true);
        }

        @Override
        protected void addQueryArgs(List<String> args) {
            // An empty string is passed when no price type is chosen, so the argument list always
            // has this entry.
            args.add(Doc.PriceType_2 != null ? Doc.PriceType_2.Id : "");
        }

        @Override
        protected void appendFilters(StringBuilder where, List<String> args) {
            // Each enabled flag appends its own AND clause, so the flags combine.
            if (filterPresent) where.append(" AND Goods.Rest>0");
            if (filterColored) where.append(" AND Goods.Color<>0");
            // One placeholder is added per id, with the arguments in the same key order; two ids
            // give " AND Goods.ID IN (?,?)". With an empty set, SQLite's empty IN list matches no
            // goods.
            if (filterChannel) {
                where.append(" AND Goods.ID IN (");
                int i = 0;
                for (String id : SalesHelps.keySet()) {
                    where.append(i++ == 0 ? "?" : ",?");
                    args.add(id);
                }
                where.append(")");
            }
        }

        @Override
        protected void onRowRead(GoodRow row, Good good) {
            // Every row read takes the document's storage.
            row.setStorage(Doc.Storage_2);
        }

        @Override
        public void onRowClick(int position) {
            // A null intent means no editor opens. The values below are taken from EditRow.
            Intent intent = editRowIntent(position);
            if (intent == null) return;
            GoodUnit unit = EditRow.getUnit();
            intent.putExtra(OrderItemActivityCompose.IntentInput.COUNT.name(), EditRow.getCount() != null ? EditRow.getCount() : 0.0);
            intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), unit.Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), Doc.PriceType_2 != null ? Doc.PriceType_2.Id : "");
            double price = EditRow.getPrice() != null ? EditRow.getPrice() : 0.0;
            // The base price is the row price divided by the unit coefficient, so 120 with
            // coefficient 12 gives 10. A zero coefficient passes the price unchanged to avoid
            // dividing by zero.
            intent.putExtra(OrderItemActivityCompose.IntentInput.BASE_PRICE.name(), unit.getCoef() != 0 ? price / unit.getCoef() : price);
            // Client facing, client rest, history plan, rest and bonus sources are all turned off,
            // while zero counts stay visible.
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_FACING.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_REST.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_HISTORY_PLAN.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_REST.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_BONUS.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.SHOW_ZERO_COUNT.name(), true);
            // Both price editing and row editing follow whether the document is editable.
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.TABLE_ID.name(), 38);
            intent.putExtra(OrderItemActivityCompose.IntentInput.REQUISITES.name(), EditRow.getRequisites());
            Client client = Doc.getClient();
            intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_ID.name(), client != null ? client.Id : "");
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), Doc.Storage_2 != null ? Doc.Storage_2.Id : "");
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_IN_TABLE.name(), false);
            // The document id is the header table name, an underscore, and the document number.
            intent.putExtra(OrderItemActivityCompose.IntentInput.ID_DOC.name(), Doc.getHeaderTable().Name + "_" + Doc.getNumber());
            startActivityForResult(intent, 1);
        }
    }
}
