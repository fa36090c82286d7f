package ru.belrorex.documents;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;


import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrintableDocument;
import ru.belrorex.R;
import ru.belrorex.databinding.Movement55Binding;
import ru.belrorex.databinding.MovementFilter55Binding;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.pelsatro.documents.GoodsDocumentActivity;

/**
 * Movement of goods between storages (5.5, layout movement_55; menu "doc_movement", action "New"
 * with an optional "Task" extra, or "Open" with "ID"): parameters (date, source and destination
 * firm and storage, price type, passable, comment, requisites, photos, categories), the goods list
 * with the moved quantities, and the questionnaire. A row is edited in the line editor (request
 * code 1). The load and the unload of the van ({@link LoadActivity}, {@link UnloadActivity}) are
 * this screen over their own documents and layouts.
 */
public class MovementActivity extends GoodsDocumentActivity implements PrintableDocument {

    protected MovementDocument Doc;

    /** Goods filter: only goods in stock at the source storage, only coloured goods. */
    protected boolean filterPresent = false;
    protected boolean filterColored = false;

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
        Doc = createDoc();
        super.setDoc(Doc);
        if (!isEnabled()) {
            Log.trace("Недостаточно прав для использования документа " + Doc.getDocInfo().getDescr());
            Log.logError("Недостаточно прав для использования документа " + Doc.getDocInfo().getDescr());
            finish();
            return false;
        }
        Doc = (MovementDocument) newOrOpenDoc(Doc);
        super.setDoc(Doc);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        filterPresent = prefs.getBoolean(PREF_FILTER_PRESENT, false);
        filterColored = prefs.getBoolean(PREF_FILTER_COLORED, false);

        setContentView(inflateContent());
        // The layouts' TabHost has the app id "tabhost" (see Movement55Binding), not android:id/tabhost.
        TabHost tabs = findViewById(R.id.tabhost);
        setupTabs(tabs);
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
        prepareDocNumberAndDate();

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

        prepareDocumentWidgets(false, v -> showFilter());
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
    protected GoodsTableAdapter createGoodsAdapter() {
        return new MovementTableAdapter();
    }

    @Override
    protected boolean isFilterActive() {
        return filterColored || filterPresent;
    }

    @Override
    protected Map<String, GoodRow> getGoodsTable() {
        return Doc.Table;
    }

    /** A row with a quantity is kept in the document; an empty or removed row is dropped from it. */
    @Override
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
        afterRowChanged(pos);
    }

    // ---- printing ------------------------------------------------------------------------------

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

    /**
     * Goods of the chosen group (or matching the search text) with their rest at the source
     * storage and their price of the document's price type; the moved quantity comes from the
     * document.
     */
    public class MovementTableAdapter extends GoodsListAdapter {

        public MovementTableAdapter() {
            super(MovementActivity.this.contextDrariLix, MovementActivity.this.listViewMode.getIdresLayout(),
                    MovementActivity.this.Doc.getHeaderTable().Id, v -> true);
        }

        @Override
        protected void addQueryArgs(List<String> args) {
            args.add(Doc.StorageSource.Id);
            args.add(Doc.StorageSource.Id);
            args.add(Doc.PriceType_2.Id);
        }

        @Override
        protected void appendFilters(StringBuilder where, List<String> args) {
            if (filterPresent) where.append(" AND IFNULL(Rests.Rest,0)>0");
            if (filterColored) where.append(" AND Goods.Color<>0");
        }

        /** The rest at the source storage (its rests and the documents' actions) is the sixth column. */
        @Override
        protected String getGoodsQuery(StringBuilder join, StringBuilder where) {
            return "SELECT Goods.ID, Goods.DESCR, Units.ID, Goods.Color, IFNULL(Prices.Price,0), IFNULL(Rests.Rest,0)"
                    + " FROM Goods INNER JOIN Units ON Units.Good=Goods.ID AND Units.Type&2=2"
                    + " LEFT OUTER JOIN (SELECT Good, SUM(Rest) AS Rest FROM (SELECT Good, Rest FROM GoodRests WHERE Storage=?"
                    + " UNION ALL SELECT Good, Count FROM GoodActions WHERE Storage=?) GROUP BY Good) Rests"
                    + " ON Rests.Good=Goods.ID"
                    + " LEFT OUTER JOIN Prices ON Prices.Good=Goods.ID AND Prices.PriceType=?"
                    + join + " " + where + " ORDER BY Goods.Sort LIMIT 10000";
        }

        @Override
        protected void initNewRow(GoodRow row) {
            row.setPriceType(Doc.PriceType_2);
        }

        @Override
        protected void onRowRead(GoodRow row, Good good) {
            row.setStorage(Doc.StorageSource);
            rests.put(good.Id, goodsCursor.getDouble(5));
        }

        /** The rests at the source storage (base units) of the goods read so far, by good id. */
        private final Map<String, Double> rests = new HashMap<>();

        /** The rest is that of the source storage, in the row's unit. */
        @Override
        protected String getCellValue(String value, GoodRow row) {
            switch (value) {
                case "<Наличие>":
                case "<Остаток>":
                    double coef = row.getUnit().getCoef();
                    Double restValue = rests.get(row.getGood().Id);
                    double rest = restValue != null ? restValue : 0.0;
                    return GoodRow.FormatSum(coef != 0 ? rest / coef : rest);
                default:
                    return super.getCellValue(value, row);
            }
        }

        @Override
        public void onRowClick(int position) {
            Intent intent = editRowIntent(position);
            if (intent == null) return;
            GoodUnit unit = EditRow.getUnit();
            intent.putExtra(OrderItemActivityCompose.IntentInput.FIRM.name(), Doc.FirmSource.Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.COUNT.name(), EditRow.getCount() != null ? EditRow.getCount() : 0.0);
            intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), unit.Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), Doc.PriceType_2.Id);
            double price = EditRow.getPrice() != null ? EditRow.getPrice() : 0.0;
            intent.putExtra(OrderItemActivityCompose.IntentInput.BASE_PRICE.name(), unit.getCoef() != 0 ? price / unit.getCoef() : price);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_FACING.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_REST.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_HISTORY_PLAN.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_REST.name(), true);
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_BONUS.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.SHOW_ZERO_COUNT.name(), true);
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.EDITABLE.name(), Doc.Editable());
            intent.putExtra(OrderItemActivityCompose.IntentInput.TABLE_ID.name(), Doc.getTableTable().Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.REQUISITES.name(), EditRow.getRequisites());
            intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_ID.name(), "");
            intent.putExtra(OrderItemActivityCompose.IntentInput.USE_STORAGE.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), Doc.StorageSource.Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_EDITABLE.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_IN_TABLE.name(), false);
            intent.putExtra(OrderItemActivityCompose.IntentInput.ID_DOC.name(), Doc.getHeaderTable().Name + "_" + Doc.getNumber());
            startActivityForResult(intent, 1);
        }
    }
}
