/*
 * Backs the goods tab of a sale or order document. It opens an item editor for a clicked row,
 * applies what the editor returns, and adjusts counts in place with the fast-count gesture. It
 * also handles scanned barcodes, loading client prices and mark checks on save. Every step reads
 * the current SaleOrderState55 from the owning SaleOrderActivity, asks its SaleOrderController55
 * for a new state and stores that state back through setState55. onRowClick records the edited row
 * index, and onRequestCodeRowChanged later consumes and clears it.
 */
package ru.belrorex.documents.saleorder;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.barcode.Barcode;
import ru.drarilix.multiversion.barcode.BarcodeUtils;
import ru.drarilix.multiversion.dbobjects.Discount;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.PriceType;
import ru.drarilix.multiversion.dbobjects.Storage;
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils;
import ru.drarilix.multiversion.documents.BarcodeReceiver;
import ru.drarilix.multiversion.documents.DocUtil;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.SaleOrderGoodsKt;
import ru.drarilix.multiversion.documents.SalesHelp;
import ru.drarilix.multiversion.documents.Warning;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.GoodsSuggestionProvider54;
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose;
import ru.pelsatro.documents.saleorder.GoodsFilter;
import ru.pelsatro.documents.saleorder.SaleOrderState54;
import ru.belrorex.R;
import ru.belrorex.communication.DataExchangeActivity;
import ru.belrorex.dbwidgets.GoodsSuggestionProvider55;

public class SaleOrderGoods extends ru.pelsatro.documents.saleorder.SaleOrderGoods {
    /**
     * Holds the listener last registered by setSearchParams, so the suggestion provider's
     * parameter object stays referenced by this fragment.
     */
    private GoodsSuggestionProvider55.ProviderParams goodsSuggestionParams;

    /**
     * Assumes the hosting activity is a SaleOrderActivity; every state and controller access in
     * this class goes through this cast.
     */
    private SaleOrderActivity getActivity55() {
        return (SaleOrderActivity) activity;
    }

    /**
     * Collects the series of every row whose good differs from the edited row's good, so the
     * editor can see labels already used elsewhere in the document. Rows of the same good are
     * skipped, and an empty table gives an empty array.
     */
    private String[] getOtherLabels(SaleOrderDocument doc, GoodRow editedRow) {
        ArrayList<String> allOtherLabels = new ArrayList<>();
        for (GoodRow row : doc.getTable().values()) {
            if (row.getGood().equals(editedRow.getGood())) continue;
            Collections.addAll(allOtherLabels, row.getSeries());
        }
        return allOtherLabels.toArray(new String[0]);
    }

    /**
     * Opens the item editor for the row at index. It fills an Intent from the row, the document
     * and user settings, and starts it with request code 1.
     */
    protected Unit onRowClick(int index) {
        SaleOrderState55 state = getActivity55().getState55();
        SaleOrderController55 controller = getActivity55().getController55();
        SaleOrderDocument doc = state.getDoc();
        // Editing a row needs a client; without one the user is alerted and nothing is opened.
        if (doc.getDocClient() == null || doc.getDocClient().isVoid()) {
            activity.alertClientIsEmpty();
            return Unit.INSTANCE;
        }
        RecyclerView goodsView = viewRoot.findViewById(R.id.GoodsView);
        final GoodRow row = ((GoodsTableAdapter) goodsView.getAdapter()).getItem(index);
        if (row == null) return Unit.INSTANCE;
        // Records the edited position in state before launching; onRequestCodeRowChanged later
        // reads it to find which row the editor result belongs to.
        state = getActivity55().getController55().setEditPosition(state, index);
        getActivity55().setState55(state);
        GoodUnit unit = row.getUnit();
        Log.assertTrue(unit != null, "unit is null");
        boolean isEmptyRow = row.isEmpty();
        // A row not yet in the document takes the last-used discount, and the last-used storage
        // when storage is chosen per row, so the editor opens with those defaults.
        if (isEmptyRow) {
            row.setDiscount(controller.getDiscountLastEdit(state));
            if (controller.isStorageInTable(state)) {
                row.setStorage(controller.getStorageLastEdit(state));
            }
        }

        Intent intent = new Intent();
        intent.setClass(Globals.context, OrderItemActivityCompose.class);

        intent.setAction("EditRow");
        intent.putExtra(OrderItemActivityCompose.IntentInput.GOOD.name(), row.getGood().Id);
        intent.putExtra(OrderItemActivityCompose.IntentInput.FIRM.name(), doc.getFirm().Id);
        intent.putExtra(OrderItemActivityCompose.IntentInput.SERIES.name(), row.getSeries());
        var otherLabels = getOtherLabels(doc, row);
        intent.putExtra(OrderItemActivityCompose.IntentInput.OTHER_LABELS.name(), otherLabels);
        boolean isSaleDocument = doc instanceof SaleDocument;
        // Series input is offered only for sale documents whose good is markable, and only when
        // marks are enabled in user settings.
        boolean useSeries = isSaleDocument
                && row.getGood().isMarkable() != Good.Markable.NotMarkable
                && UserSettings.INSTANCE.isUseMarks(activity.db);
        intent.putExtra(OrderItemActivityCompose.IntentInput.USE_SERIES.name(), useSeries);
        double editCount = row.getCount();
        intent.putExtra(OrderItemActivityCompose.IntentInput.COUNT.name(), editCount);
        double editBonus = row.getBonus();
        intent.putExtra(OrderItemActivityCompose.IntentInput.BONUS.name(), editBonus);
        Double rest = row.getClientRest();
        if (rest != null)
            intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_REST.name(), rest.doubleValue());
        Double facing = row.getClientFacing();
        if (facing != null)
            intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_FACING.name(), facing.doubleValue());
        // The editor gets the price per base unit: a price of 120 for a unit with coefficient 12
        // becomes 10. A zero coefficient leaves the price unchanged to avoid dividing by zero.
        double price = row.getPrice();
        double priceInBaseUnit = price;
        if (unit != null && unit.getCoef() != 0D) {
            priceInBaseUnit = price / unit.getCoef();
        }
        intent.putExtra(OrderItemActivityCompose.IntentInput.BASE_PRICE.name(), priceInBaseUnit);
        if (unit != null) {
            intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), unit.Id);
        } else {
            intent.putExtra(OrderItemActivityCompose.IntentInput.UNIT_ID.name(), "");
        }
        // A new row uses the document's price type. An existing row keeps its own price type only
        // if its price still equals the good's base price for that type times the unit
        // coefficient; otherwise an empty id is sent.
        if (isEmptyRow)
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), doc.getPriceType().Id);
        else {
            boolean isEqualsPrice = false;
            PriceType priceType = row.getPriceType();
            if (priceType != null) {
                isEqualsPrice =
                        MoneyUtils.Companion
                                .equalMoney(
                                        row.getPrice(),
                                        row.getGood().getBasePrice(priceType.Id) * row.getUnit().getCoef());
            }
            intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_TYPE_ID.name(), priceType != null && isEqualsPrice ? priceType.Id : "");
        }

        intent.putExtra(OrderItemActivityCompose.IntentInput.USE_STORAGE.name(), true);
        Boolean storageInTable = controller.isStorageInTable(state);
        // With storage per row the editor may change the row's storage; otherwise it gets the
        // document's storage as read-only.
        if (storageInTable) {
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), row.getStorage().Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_EDITABLE.name(), true);
        } else {
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_ID.name(), getActivity55().getState55().getDoc().getStorage().Id);
            intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_EDITABLE.name(), false);
        }
        intent.putExtra(OrderItemActivityCompose.IntentInput.STORAGE_IN_TABLE.name(), storageInTable);

        intent.putExtra(OrderItemActivityCompose.IntentInput.DISCOUNT_ID.name(), row.getDiscount().Id);
        intent.putExtra(OrderItemActivityCompose.IntentInput.TABLE_ID.name(), isSaleDocument ? 13 : 15);
        // Requisites are passed only when the document has no reason document id.
        if (doc.getIdDocReason().isEmpty())
            intent.putExtra(OrderItemActivityCompose.IntentInput.REQUISITES.name(), row.getRequisites());

        SalesHelp salesHelp = row.getSalesHelp();
        if (salesHelp != null) {
            intent.putExtra(OrderItemActivityCompose.IntentInput.PLAN.name(), salesHelp.getPlan());
            intent.putExtra(OrderItemActivityCompose.IntentInput.HISTORY.name(), salesHelp.getHistory());
        }
        intent.putExtra(OrderItemActivityCompose.IntentInput.EDITABLE.name(), doc.Editable());
        // Each editable flag needs the document to be editable, the good to allow that edit and
        // the client to allow it. Price and price-type editing both check the client's price-type
        // permission.
        intent.putExtra(OrderItemActivityCompose.IntentInput.PRICE_EDITABLE.name(),
                doc.Editable() && row.getGood().getPriceEditable() && doc.getClient().getPriceTypeEditable());
        intent.putExtra(OrderItemActivityCompose.IntentInput.TYPE_PRICE_EDITABLE.name(),
                doc.Editable() && row.getGood().getTypePriceEditable() && doc.getClient().getPriceTypeEditable());

        intent.putExtra(OrderItemActivityCompose.IntentInput.DISCOUNT_EDITABLE.name(),
                doc.Editable() && row.getGood().getDiscountEditable() && doc.getClient().getDiscountEditable());

        // Each of the rest, facing and bonus inputs is shown unless the matching hide setting for
        // the document kind (sale or order) is on.
        intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_REST.name(), isSaleDocument ? !UserSettings.INSTANCE.isHideClientRestSale(activity.db) : !UserSettings.INSTANCE.isHideClientRestOrder(activity.db));
        intent.putExtra(OrderItemActivityCompose.IntentInput.USE_CLIENT_FACING.name(), isSaleDocument ? !UserSettings.INSTANCE.isHideClientFacingSale(activity.db) : !UserSettings.INSTANCE.isHideClientFacingOrder(activity.db));
        intent.putExtra(OrderItemActivityCompose.IntentInput.USE_BONUS.name(), isSaleDocument ? !UserSettings.INSTANCE.isHideBonusSale(activity.db) : !UserSettings.INSTANCE.isHideBonusOrder(activity.db));
        intent.putExtra(OrderItemActivityCompose.IntentInput.CLIENT_ID.name(), doc.getClient().Id);

        // Identifies the document as its header table name, an underscore and its number, e.g.
        // "Orders" and 42 give "Orders_42".
        intent.putExtra(OrderItemActivityCompose.IntentInput.ID_DOC.name(), doc.getHeaderTable().Name + "_" + doc.getNumber());

        intent.putExtra(OrderItemActivityCompose.IntentInput.IS_CHECK_PRESENCE.name(), true);

        startActivityForResult(intent, 1);
        return Unit.INSTANCE;
    }

    @Override
    public void trySaveDoc(List<Warning> warnings) throws Exception {
        super.trySaveDoc(warnings);
        if (getActivity55().getState55().getDoc() instanceof SaleDocument) {
            var checkLabels = DocUtil.INSTANCE.checkLabels(
                    new DrariLixContext(activity, activity.dbParams, activity.db),
                    getActivity55().getState55().getDoc().getTable().values());
            String msg = checkLabels.getMessage();
            if (msg != null) {
                // Missing or surplus required marks give a warning built with three
                // true-true-false flags; a shortage of optional marks gives one with all flags
                // false. Any other message adds no warning.
                if (checkLabels.isInsufficientOfMarks() || checkLabels.isExcessOfMarks()) {
                    warnings.add(new Warning(msg, true, true, false));
                } else if (checkLabels.isInsufficientOfOptionalMarks()) {
                    warnings.add(new Warning(msg, false, false, false));
                }
            }
        }
    }

    @Override
    public void onRequestCodeRowChanged(Intent data) {
        int rowIndex = getActivity55().getState55().getPositionEdit();
        if (rowIndex >= 0) {
            // The stored position is cleared to -1 before the row is looked up, so the same result
            // is never applied twice even if a later check returns early.
            getActivity55().setState55(getActivity55().getController55().setEditPosition(getActivity55().getState55(), -1));
        } else {
            return;
        }
        RecyclerView goodsView = viewRoot.findViewById(ru.pelsatro.R.id.GoodsView);
        if (goodsView == null) {
            return;
        }
        GoodsTableAdapter tableAdapter = (GoodsTableAdapter) goodsView.getAdapter();
        if (tableAdapter == null) {
            return;
        }
        final GoodRow row = tableAdapter.getItem(rowIndex);
        if (row == null) {
            return;
        }
        // The controller first copies the editor output into the row. Then onRowChanged rebuilds
        // state, removing the row when the editor set the REMOVE flag.
        getActivity55().getController55().applyEditorResult(row, data);
        SaleOrderState55 stateNew = getActivity55().getController55().onRowChanged(
                getActivity55().getState55(), row, false,
                data.getBooleanExtra(OrderItemActivityCompose.IntentOutput.REMOVE.name(), false),
                false);
        // Remembers the row's storage as the last edited one, which onRowClick uses to prefill new
        // rows.
        stateNew = getActivity55().getController55().setStorageLastEdit(stateNew, row.getStorage());
        getActivity55().setState55(stateNew);
        tableAdapter.notifyItemChanged(rowIndex);
    }

    @Override
    protected GoodsTableAdapter createTableAdapter(FilterGoodGroup filter) {
        SaleOrderState55 state = getActivity55().getState55();
        SaleOrderController55 controller = getActivity55().getController55();
        // The document supplier reads the activity's current state on each call. The items-filter
        // lambda below uses the state and controller captured when this method ran.
        SaleOrderTableAdapter tableAdapter = new SaleOrderTableAdapter(
                activity.contextDrariLix,
                activity.listViewMode.getIdresLayout(),
                () -> ((SaleOrderActivity) activity).getState55().getDoc(),
                controller.isStorageInTable(state),
                activity.dbParams.getDefaultPriceType(),
                UserSettings.INSTANCE.getMRPriceType(activity.db) != null ? UserSettings.INSTANCE.getMRPriceType(activity.db) : "",
                UserSettings.INSTANCE.getMRPriceType(activity.db) != null,
                () -> {
                    // The storage filter is empty when storage is chosen per row; the firm filter
                    // is empty unless rests are counted per firm.
                    String storage = controller.isStorageInTable(state) ? "" : state.getDoc().getStorage().Id;
                    String firm = UserSettings.INSTANCE.isUseFirmInRests(activity.db) ? state.getDoc().getFirm().Id : "";
                    return new SaleOrderTableAdapter.ItemsFilter((storage != null) ? storage : "", firm, state.getFilter());
                },
                viewMode -> {
                    activity.selectViewMode(listViewModeController);
                    return true;
                }
        );
        // Fast counting edits the cell textCell4 and shows its running value in viewFastCount and
        // textCount.
        View viewFastCount = viewRoot.findViewById(ru.pelsatro.R.id.viewFastCount);
        TextView textCount = viewRoot.findViewById(ru.pelsatro.R.id.textCount);
        tableAdapter.setFastCountChangeListener(viewFastCount,
                textCount,
                new SaleOrderFastCountChangedListener());
        tableAdapter.setFastCountChangeCellId(ru.pelsatro.R.id.textCell4);
        tableAdapter.setRowClickListener(this::onRowClick);
        return tableAdapter;
    }

    @Override
    protected void setSearchParams() {
        boolean isStorageInTable = getActivity55().getController55().isStorageInTable(getActivity55().getState55());
        GoodsSuggestionProvider54.setParamListener(goodsSuggestionParams = new GoodsSuggestionProvider55.ProviderParams() {
            @Override
            public boolean getStorageInTable() {
                return isStorageInTable;
            }

            @Override
            public String getStorageId() {
                SaleOrderDocument doc = getActivity55().getState55().getDoc();
                // Returns null when the document has no storage.
                return doc.getStorage() != null ? doc.getStorage().Id : null;
            }

            @Override
            public String getFirmId() {
                // Returns null unless rests are counted per firm.
                return UserSettings.INSTANCE.isUseFirmInRests(activity.db) ? getActivity55().getState55().getDoc().getFirm().Id : null;
            }

            @Override
            public String getClientId() {
                SaleOrderDocument doc = getActivity55().getState55().getDoc();
                // Returns an empty string rather than null when there is no client; getPriceType
                // does the same when there is no price type.
                return doc.getClient() != null ? doc.getClient().Id : "";
            }

            @Override
            public String getPriceType() {
                SaleOrderDocument doc = getActivity55().getState55().getDoc();
                return doc.getPriceType() != null ? doc.getPriceType().Id : "";
            }

            @Override
            public int getIdDoc() {
                return getActivity55().getState55().getDoc().getNumber();
            }

            @Override
            public boolean showNotAvailableForSale() {
                // Goods not available for sale are never offered in suggestions from this
                // fragment.
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!activity.getState().getListViewMode().isChangeGoodsMode()) {
            inflater.inflate(R.menu.order_goods_55, menu);

            MenuItem item = menu.findItem(R.id.menuBarcode);

            if (item != null
                    && getActivity55().getState55().getDoc() instanceof SaleDocument
                    && UserSettings.INSTANCE.isUseMarks(activity.db)
            )
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menuClientPrices);
        if (item != null) {
            // Loading client prices is offered only while the document is editable.
            item.setVisible(getActivity55().getState55().getDoc().Editable());
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuClientPrices)
            onClientPricesLoadClick();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts data exchange to load the client's prices for the current client and contract, with
     * request code 9. A document without a client only gets an error.
     */
    private void onClientPricesLoadClick() {
        SaleOrderDocument doc = getActivity55().getState55().getDoc();
        if (doc.getClient().isVoid()) {
            Log.alertError(activity, ru.drarilix.resources.R.string.msgClientEmpty);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("LoadClientPrices");
        intent.putExtra("ClientId", doc.getClient().Id);
        intent.putExtra("ContractId", doc.getContract().Id);
        startActivityForResult(intent, 9);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) { // Загрузить цены клиента
            SaleOrderDocument doc = getActivity55().getState55().getDoc();
            if (doc.getTable().size() == 0) {
                SaleOrderState55 state = getActivity55().getState55();
                state.setGoodsChanged(new SaleOrderState54.GoodsChangeTypeAll());
                getActivity55().setState55(state);
            } else if (doc.getTable().size() > 0) {
                AlertDialogBuilder adb = new AlertDialogBuilder(activity);
                adb.setMessage(ru.drarilix.resources.R.string.msgRecalcPrices);
                // "Yes" gives recalcPrices a predicate that accepts every row.
                adb.setPositiveButton(ru.drarilix.resources.R.string.yes, (dialog, which) -> {
                    SaleOrderState55 state = getActivity55().getController55().recalcPrices(getActivity55().getState55(),
                            goodRow -> {
                                return true;
                            });
                    getActivity55().setState55(state);
                });
                // "No" accepts a row only when its good allows neither price nor price-type
                // editing, or when the client's price type is not editable.
                adb.setNegativeButton(ru.drarilix.resources.R.string.no, (dialog, which) -> {
                    SaleOrderState55 state = getActivity55().getController55().recalcPrices(getActivity55().getState55(),
                            goodRow -> {
                                boolean priceEditable = goodRow.getGood().getPriceEditable()
                                        || goodRow.getGood().getTypePriceEditable();
                                boolean clientPriceTypeEditable = getActivity55().getState55().getDoc().getClient().getPriceTypeEditable();
                                return !priceEditable || !clientPriceTypeEditable;
                            });
                    getActivity55().setState55(state);
                });
                adb.show();
            }
        }
    }

    @Override
    protected Boolean isFilterSpecial() {
        return getActivity55().getState55().getFilter().getFilterSpecial();
    }

    @Override
    protected Boolean isFilterLowLabels() {
        return getActivity55().getState55().getDoc() instanceof SaleDocument && UserSettings.INSTANCE.isUseMarks(activity.db)
                ? getActivity55().getState55().getFilter().getFilterLowLabels()
                : null;
    }

    @Override
    protected void goToBarcode(Barcode barcodeBCD) {
        if (!activity.isCurrentFragment(this)) return;

        final SaleOrderController55 controller = getActivity55().getController55();
        var doc = getActivity55().getState55().getDoc();

        SaleOrderGoodsKt.gotoBarcode(
                new DrariLixContext(activity, activity.dbParams, activity.db),
                doc.getTable().values(),
                barcodeBCD,
                doc.getIdDocReason().isEmpty(),
                new BarcodeReceiver() {
                    @Override
                    public GoodRow createRow(BarcodeUtils.BarcodeSearchResult barcode) {
                        // The controller builds the row and a new state together. Any message is
                        // shown as a long toast, and the state is stored before the row is
                        // returned so it stays consistent with the row.
                        SaleOrderController55.RowForBarcode rowForBarcode =
                                controller.createRowForBarcode(
                                        ((SaleOrderActivity) activity).getState55(), barcode);
                        String msg = rowForBarcode.getMsg();
                        if (msg != null)
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        getActivity55().setState55(rowForBarcode.getStateNew());
                        return rowForBarcode.getRow();
                    }

                    @Override
                    public FilterGoodGroup getFilterShowOrder() {
                        // The filter for showing only goods with an ordered count, labelled from
                        // resources with no group.
                        return new FilterGoodGroup(null, getString(ru.drarilix.resources.R.string.showHasCountOrder));
                    }

                    @Override
                    public FilterGoodGroup getFilter() {
                        return ((GoodGroupWidget) viewRoot.findViewById(R.id.widgetFilter)).get();
                    }

                    @Override
                    public void setFilter(FilterGoodGroup filter) {
                        // Sets the goods group filter; the false argument is passed through to the
                        // controller.
                        SaleOrderState55 newState = (SaleOrderState55)controller.setFilterGoodGroup(getActivity55().getState55(), filter, false);
                        getActivity55().setState55(newState);
                    }

                    @Override
                    public RecyclerView getGoodsView() {
                        return viewRoot.findViewById(R.id.GoodsView);
                    }

                    @Override
                    public void startExternalBarcodeAppAfterRowChange(boolean value) {
                        // Stores the flag on the enclosing fragment, not on this receiver.
                        SaleOrderGoods.this.startExternalBarcodeAppAfterRowChange = value;
                    }

                    @Override
                    public void disableFilter() {
                        GoodsFilter oldFilter = getActivity55().getState55().getFilter();
                        GoodsFilter filterNew = oldFilter.copy(
                                false,
                                false, false, false,
                                false, false,
                                false,
                                oldFilter.getFilterGoodGroup(),
                                oldFilter.getFilterSpecialItems(),
                                new HashMap<>(),
                                new Pair<>(null, null)
                        );
                        SaleOrderState55 newState = getActivity55().getController55().setFilter(getActivity55().getState55(), filterNew);
                        getActivity55().setState55(newState);
                    }
                });

    }

    /**
     * Handles the in-place count gesture on a row. onFastCountChangeStart decides whether the row
     * is new. The change callbacks update the row, and onFastCountChangeEnd commits it to state.
     */
    protected class SaleOrderFastCountChangedListener implements GoodsTableAdapter.FastCountChangedListener {

        /**
         * Set only by onFastCountChangeStart from the row's emptiness and cleared once new-row
         * defaults have been applied, so defaults are applied at most once per gesture.
         */
        private boolean isNew = false;

        @Override
        public boolean isAvailable() {
            if (!getActivity55().getState55().getDoc().Editable()) return false;
            return true;
        }

        @Override
        public boolean onFastCountChangeStart(View view, final Object row) {
            isNew = ((GoodRow) row).isEmpty();
            SaleOrderDocument doc = getActivity55().getState55().getDoc();
            if (doc.getDocClient() == null || doc.getDocClient().isVoid()) {
                activity.alertClientIsEmpty();
                return false;
            }
            if (!doc.Editable()) return false;
            return true;
        }

        @Override
        public void onFastCountChanged(View view, Object obj, int delta) {
            SaleOrderState55 state = getActivity55().getState55();
            SaleOrderController55 controller = getActivity55().getController55();
            GoodRow row = (GoodRow) obj;
            double minEdProd = row.getGood().getMinEdProd(row.getUnit());
            double newCount = row.getCount() + delta;
            if (delta > 0) {
                if (newCount < minEdProd) newCount = minEdProd;
            } else if (newCount < minEdProd) {
                newCount = 0;
            }
            row.setCount(newCount);
            // A row not yet in the document gets a storage: the default storage when storage is
            // per row, else the document's storage.
            if (!state.getDoc().getTable().containsKey(row.getGood().Id)) {
                if (controller.isStorageInTable(state)) {
                    final Storage storage = Storage.Companion.getDefault(activity.dbParams, activity.db);
                    row.setStorage(storage);
                } else {
                    //Документ не знает про склад в таблице
                    row.setStorage(state.getDoc().getStorage());
                }
            }
            // On the first change of a new row it takes the last-used discount, the document's
            // price type and default requisites. Later changes reapply the row's own discount
            // after the count change.
            if (isNew) {
                row.applyDiscount(controller.getDiscountLastEdit(state));
                row.setPriceType(state.getDoc().getPriceType());
                // Carries the row's good and unit into the default-requisites lookup for the
                // document's table.
                class LinkedObject {
                    LinkedObject(Good good, GoodUnit unit) {
                        this.Good = good;
                        this.Unit = unit;
                    }

                    public Good Good;

                    public GoodUnit Unit;
                }
                RequisitesUtils.Companion requisites = RequisitesUtils.Companion;
                String requisitesValue = requisites.getDefaultValue(activity.dbParams, activity.db, state.getDoc().getTableTable().Id, new LinkedObject(row.getGood(), row.getUnit()));
                row.setRequisites(requisitesValue);
                isNew = false;
            } else {
                row.applyDiscount(row.getDiscount());
            }
        }

        @Override
        public void onFastCountChangeEnd(View view, Object obj) {
            getActivity55().setState55(getActivity55().getController55().onRowChanged(
                    getActivity55().getState55(), (GoodRow) obj, true, false, false));
        }

        @Override
        public void onFastCountSet(View view, Object obj, double count) {
            SaleOrderState55 state = getActivity55().getState55();
            SaleOrderController55 controller = getActivity55().getController55();
            GoodRow row = (GoodRow) obj;
            double minEdProd = row.getGood().getMinEdProd(row.getUnit());
            // A positive set count is raised to at least the minimum sale quantity.
            if (count > 0 && count < minEdProd) {
                count = minEdProd;
            }
            // A count below the minimum becomes 0, covering zero, negative input and a minimum
            // that is itself zero.
            if (count < minEdProd) {
                count = 0;
            }
            row.setCount(count);
            // Assigns a storage to a row not yet in the document, the same way as
            // onFastCountChanged.
            if (!state.getDoc().getTable().containsKey(row.getGood().Id)) {
                if (controller.isStorageInTable(state)) {
                    final Storage storage = Storage.Companion.getDefault(activity.dbParams, activity.db);
                    row.setStorage(storage);
                } else {
                    //Документ не знает про склад в таблице
                    row.setStorage(state.getDoc().getStorage());
                }
            }
            // Applies new-row defaults once, or reapplies the row's own discount for the changed
            // count.
            if (isNew) {
                row.applyDiscount(controller.getDiscountLastEdit(state));
                row.setPriceType(state.getDoc().getPriceType());
                class LinkedObject {
                    LinkedObject(Good good, GoodUnit unit) {
                        this.Good = good;
                        this.Unit = unit;
                    }

                    public Good Good;
                    public GoodUnit Unit;
                }
                RequisitesUtils.Companion requisites = RequisitesUtils.Companion;
                String requisitesValue = requisites.getDefaultValue(activity.dbParams, activity.db, state.getDoc().getTableTable().Id, new LinkedObject(row.getGood(), row.getUnit()));
                row.setRequisites(requisitesValue);
                isNew = false;
            } else {
                row.applyDiscount(row.getDiscount());
            }
        }
    }
}
