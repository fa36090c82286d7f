/*
 * Collects a report's parameters one at a time, then asks DataExchangeActivity to build the report
 * and shows the resulting local file in a WebView. Extends the base viewer with a storage
 * parameter. Each picker stores its choice in a shared field and calls show() again. show() opens
 * the next missing picker until everything is set, then launches the exchange. onReportLoaded
 * rebuilds the file name with DataExchange.getReportFilename from the same four ids, in the same
 * order, that show() sends as "Filename".
 */
package ru.belrorex.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.WebViewClientOverrideUrlLoading;
import ru.drarilix.multiversion.dbobjects.Storage;
import ru.pelsatro.R;
import ru.belrorex.communication.DataExchange;
import ru.belrorex.communication.DataExchangeActivity;
import ru.belrorex.dbwidgets.GoodsActivity;

public class ReportViewer extends ru.pelsatro.app.ReportViewer {
    /**
     * A null storage means no storage has been chosen yet. The "all" entry in selectStorage counts
     * as chosen and sends an empty id.
     */
    private Storage storage = null;
    private boolean useStorage = false;

    @Override
    protected void onReportLoaded() {
        // Missing ids become "" exactly as in show(), so the file name computed here matches the
        // one passed to the exchange.
        final String cid = contract != null ? contract.Id : "";
        final String sid = storage != null ? storage.Id : "";
        final String oid = client != null ? client.Id : "";
        String filename = DataExchange.getReportFilename(reportId, oid, cid, sid);
        filepath = Globals.CurrentDatabase.getReportsDir() + "/" + filename;
        // The WebView work is posted to the UI thread, where Android requires view calls to run.
        runOnUiThread(new Runnable() {
            public void run() {
                WebView webView = (WebView) findViewById(R.id.webReport);
                webView.setWebViewClient(new WebViewClientOverrideUrlLoading());
                webView.loadUrl("file://" + filepath);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setAllowFileAccess(true);
            }

        });
    }

    @Override
    protected void selectReport() {
        final List<String> reportIds = new ArrayList<String>();
        final List<String> reportDescrs = new ArrayList<String>();
        final List<Boolean> reportPeriod = new ArrayList<Boolean>();
        final List<Boolean> reportUseClient = new ArrayList<Boolean>();
        final List<Boolean> reportUseContract = new ArrayList<Boolean>();
        final List<Boolean> reportUseGood = new ArrayList<Boolean>();
        final List<Boolean> reportUseStorage = new ArrayList<Boolean>();
        SQLiteDatabase db = Globals.CurrentDatabase.Database;
        List<String> reportNames = new ArrayList<String>();
        // The code reads columns by position, so the SELECT order (ID, DESCR, PERIODR, UseClient,
        // UseContract, UseGood, UseStorage) must match indexes 0 to 6.
        Cursor cursor = db.rawQuery("SELECT ID,DESCR,PERIODR,UseClient,UseContract,UseGood,UseStorage FROM Reports", null);
        // All lists are filled in parallel, so one dialog index selects the same row in each.
        // reportNames and reportDescrs both hold DESCR.
        while (cursor.moveToNext()) {
            reportNames.add(cursor.getString(1));
            reportIds.add(cursor.getString(0));
            reportDescrs.add(cursor.getString(1));
            reportPeriod.add(cursor.getInt(2) > 0);
            reportUseClient.add(cursor.getInt(3) > 0);
            reportUseContract.add(cursor.getInt(4) > 0);
            reportUseGood.add(cursor.getInt(5) > 0);
            reportUseStorage.add(cursor.getInt(6) > 0);
        }
        cursor.close();
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setItems(reportNames.toArray(new String[reportNames.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Once reportId is set, show() moves past report selection and goes on to the
                // first parameter this report still needs.
                reportId = reportIds.get(item);
                reportDescr = reportDescrs.get(item);
                usePeriod = reportPeriod.get(item);
                useClient = reportUseClient.get(item);
                useContract = reportUseContract.get(item);
                useGood = reportUseGood.get(item);
                useStorage = reportUseStorage.get(item);
                show();
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling the report choice closes the viewer, since there is nothing to show.
                ReportViewer.this.finish();
            }

        });
        builder.show();
    }

    private void selectStorage() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        final List<Storage> storages = new ArrayList<Storage>();
        // The first entry is "all", with an empty id; choosing it makes storage non-null, so
        // show() sends StorageId "".
        storages.add(new Storage(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, "", getString(ru.drarilix.resources.R.string.all)));
        Collections.addAll(storages, Storage.Companion.getAll(Globals.CurrentDatabase, Globals.CurrentDatabase.Database));
        final ArrayAdapter<Storage> adapter = new ArrayAdapter<Storage>(this, android.R.layout.select_dialog_singlechoice, storages);
        builder.setTitle(ru.drarilix.resources.R.string.storage);
        // -1 means no item is preselected. A click only records the choice, and OK continues. If
        // OK is pressed with nothing picked, storage stays null and show() opens this picker
        // again.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                storage = adapter.getItem(which);
            }
        });
        builder.setPositiveButton(ru.drarilix.resources.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                show();
            }
        });
        builder.show();
    }

    @Override
    public void show() {
        // Checks run in a fixed order (report, client, goods, storage, period). Each missing value
        // opens its picker and returns, and that picker calls show() again when it is done. A
        // client whose isVoid() is true counts as missing.
        if (reportId == null) {
            selectReport();
            return;
        }
        if (useClient && (client == null || (client != null && client.isVoid()))) {
            selectClient();
            return;
        }
        if (useGood && (goodIds == null || (goodIds != null && goodIds.length == 0))) {
            selectGood();
            return;
        }
        if (useStorage && storage == null) {
            selectStorage();
            return;
        }
        if (usePeriod && (start == null || end == null)) {
            getPeriod();
            return;
        }
        final String cid = contract == null ? "" : contract.Id;
        final String oid = client == null ? "" : client.Id;
        // If the report does not use goods, an empty array is sent even when goodIds still holds
        // an earlier selection.
        String[] gids = useGood ? goodIds : new String[0];
        final String sid = storage != null ? storage.Id : "";
        Intent intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("Report");
        intent.putExtra("Id", reportId);
        intent.putExtra("ClientId", oid);
        intent.putExtra("ContractId", cid);
        intent.putExtra("GoodIds", gids);
        intent.putExtra("StorageId", sid);
        // Start and End are only added when set, so reports without a period omit them.
        if (start != null) {
            intent.putExtra("Start", start.getTime());
        }
        if (end != null) {
            intent.putExtra("End", end.getTime());
        }
        intent.putExtra("AutoClose", true);
        intent.putExtra("ResultReceiver", reportLoaded);
        // The file name comes from the same (reportId, client, contract, storage) ids, in the same
        // order, that onReportLoaded uses, so both sides name the same file.
        intent.putExtra("Filename", DataExchange.getReportFilename(reportId, oid, cid, sid));
        startActivityForResult(intent, 0);
    }

    @Override
    protected void selectGood() {
        Intent intent = new Intent();
        intent.setClass(this, GoodsActivity.class);
        intent.setAction("Multiselect");
        // Any result other than RESULT_OK closes the whole viewer. If the data has no GoodIds,
        // nothing continues. An empty array does reach show(), which sees length 0 and opens the
        // goods picker again.
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }
                goodIds = resultData.getStringArray("GoodIds");
                if (goodIds == null)
                    return;
                show();
            }
        });
        startActivity(intent);
    }
}
