package ru.pelsatro.documents;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.DrariLixEditionEnum;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.documents.BackgroundSend;
import ru.drarilix.multiversion.documents.DocUtil;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.DrariLixDocument;
import ru.drarilix.multiversion.documents.GoodsTableAdapter.ListViewMode;
import ru.drarilix.multiversion.documents.Warning;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.multiversion.utils.WorkTimeUtils;
import ru.drarilix.print.PrintableDocument;
import ru.drarilix.resources.R;
import ru.pelsatro.documents.DocumentActivityHelper.ListViewModeController;
import ru.pelsatro.documents.DocumentActivityHelper.SortOrder;

/**
 * Base of the document screens of 5.4 (questionnaire, task report, new client, PKO, purchase,
 * inventory). It holds the open document ({@link #setDoc}), its modified flag and the common
 * actions, most of which are carried out by the {@link DocumentActivityHelper} made in
 * {@link #initHelper()} (5.5 screens make their own helper there).
 */
public class DocumentActivity extends DrariLixMaterialActivity {

    public static final int REQUEST_CODE_IMPROVE_DOC = 3;
    public static final int REQUEST_CODE_DOC_SENT = 4;

    protected final DatabaseParams dbParams;
    protected final SQLiteDatabase db;
    public final DrariLixContext contextDrariLix;

    public DocumentActivityHelper helper;
    /** The screen as the helper sees it: the modified flag and the checks before saving. */
    protected final DocumentActivityHelper.DocumentActivityHelperClient client =
            new DocumentActivityHelper.DocumentActivityHelperClient() {
                @Override
                public boolean isModified() {
                    return DocumentActivity.this.isModified();
                }

                @Override
                public void setModified(boolean modified) {
                    DocumentActivity.this.setModified(modified);
                }

                @Override
                public void trySaveDoc(List<Warning> warnings) throws Exception {
                    DocumentActivity.this.trySaveDoc(warnings);
                }
            };

    /** The view modes of the goods list of the screen, the current one and the sort order. */
    public ListViewMode[] listViewModes = new ListViewMode[0];
    public ListViewMode listViewMode = null;
    public SortOrder sortOrder = SortOrder.Default;

    private DrariLixDocument doc;
    private boolean modified = false;
    /** Moment the work time was last counted (elapsed real time, ms). */
    private long workTimeMark = SystemClock.elapsedRealtime();

    public DocumentActivity() {
        dbParams = Globals.CurrentDatabase;
        db = dbParams.Database;
        contextDrariLix = new DrariLixContext(this, dbParams, db);
    }

    protected final View.OnClickListener onSendClick = v -> helper.onSendClick();

    protected final View.OnClickListener onBackgroundSendClick = v -> helper.onBackgroundSendClick();

    protected final View.OnClickListener onStopBackgroundSendClick = v -> helper.onStopBackgroundSendClick();

    protected final OnSelectedListener onSomeReqChanged = view -> {
        setModified(true);
        updateTitle();
    };

    /** Makes the helper of the screen; a 5.5 screen makes the 5.5 helper. */
    public void initHelper() {
        helper = new DocumentActivityHelper(this, client);
    }

    /** The view modes of the goods list; a screen without a goods list has none. */
    protected ListViewMode[] getListViewModes() {
        return new ListViewMode[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listViewModes = getListViewModes();
        if (listViewModes.length > 0)
            listViewMode = listViewModes[0];
        initHelper();
        workTimeMark = SystemClock.elapsedRealtime();
        if ("New".equals(getIntent().getAction()))
            checkGpsEnabled();
    }

    // ---- document -------------------------------------------------------------------------------

    public DrariLixDocument getDoc() {
        return doc;
    }

    /** Sets the open document; background sending leaves it alone while it is open here. */
    public void setDoc(DrariLixDocument doc) {
        this.doc = doc;
        if (doc != null) {
            synchronized (dbParams.docSync) {
                dbParams.openedDoc = doc;
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setAnketaModified(boolean anketaModified) {
        helper.setAnketaModified(anketaModified);
    }

    /**
     * Checks the document before it is saved or sent: a problem is thrown (MessageException) or
     * added to the warnings. The screens add their own checks; a document that can no longer be
     * edited is not checked.
     */
    public void trySaveDoc(List<Warning> warnings) throws Exception {
        // Changed answers of the questionnaire on the screen (anketaMain) go into the document's
        // FormAnswer before it is saved, as the old versions' DocumentActivity did.
        View anketa = findViewById(ru.pelsatro.R.id.anketaMain);
        if (anketa instanceof ru.pelsatro.dbwidgets.AnketaWidget && doc != null && helper.getAnketaModified()) {
            try {
                doc.getClass().getField("FormAnswer").set(doc, ((ru.pelsatro.dbwidgets.AnketaWidget) anketa).serialize());
            } catch (NoSuchFieldException e) {
                Log.logError(e);
            }
        }
    }

    /** Title with an asterisk for unsaved changes; the send buttons follow the document state. */
    protected void updateTitle() {
        if (doc == null) return;
        String title = doc.getDocInfo().getDescr() + (modified ? "*" : "");
        setActionBarTitle(title);

        boolean sent = doc.getSent();
        boolean inBackground = doc.getBackgroundSend() != BackgroundSend.None;
        View buttonSend = findViewById(ru.pelsatro.R.id.buttonSend);
        if (buttonSend != null) buttonSend.setEnabled(!sent);
        View buttonBackgroundSend = findViewById(ru.pelsatro.R.id.buttonBackgroundSend);
        if (buttonBackgroundSend != null) {
            buttonBackgroundSend.setEnabled(!sent);
            buttonBackgroundSend.setVisibility(inBackground ? View.GONE : View.VISIBLE);
        }
        View buttonStop = findViewById(ru.pelsatro.R.id.buttonStopBackgroundSend);
        if (buttonStop != null)
            buttonStop.setVisibility(!sent && inBackground ? View.VISIBLE : View.GONE);
        TextView textBackgroundSend = findViewById(ru.pelsatro.R.id.textBackgroundSend);
        if (textBackgroundSend != null) {
            textBackgroundSend.setVisibility(!sent && inBackground ? View.VISIBLE : View.GONE);
            textBackgroundSend.setText(R.string.msgDocumentBackgroundSendMode);
        }
    }

    /** Shows the error the server gave when the document was last sent. */
    protected void showSentMessage() {
        if (doc != null)
            DocumentActivityHelper.showSentMessage(this, doc);
    }

    /** Shows the messages for the client (Messages of table 1). */
    protected void showClientMessages(Client aClient) {
        if (aClient == null || aClient.isVoid()) return;
        Cursor c = db.rawQuery("SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?",
                new String[]{aClient.Id});
        while (c.moveToNext()) {
            AlertDialogBuilder alert = new AlertDialogBuilder(this);
            alert.setTitle(getString(R.string.msgMessageFrom) + " " + c.getString(0));
            alert.setMessage(c.getString(1).replace("\u000B", "\n"));
            alert.show();
        }
        c.close();
    }

    /** Throws when the agent is too far from the client (see the helper). */
    public void checkClientLocation(Client aClient) throws MessageException {
        helper.checkClientLocation(contextDrariLix, aClient);
    }

    /**
     * Adds the time spent on the document since the last count to its work time (seconds), when
     * it is within the agent's working day.
     */
    protected void onUpdateWorkTime() {
        long now = SystemClock.elapsedRealtime();
        if (doc != null && doc.Editable() && WorkTimeUtils.isWorkTime(db, new java.util.Date()))
            doc.setWorkTimeCounter(doc.getWorkTimeCounter() + (int) ((now - workTimeMark) / 1000));
        workTimeMark = now;
    }

    /** Puts the requisites of the document or of a row into the calculator. */
    protected void setRequisitesToCalculator(String requisites, int tableId, ExpressionEvaluator evaluator, String prefix) {
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, requisites, tableId, evaluator, prefix);
    }

    // ---- goods list -----------------------------------------------------------------------------

    /** Lets the user choose the view mode (and sort order) of the goods list. */
    protected void selectViewMode(ListViewModeController controller) {
        helper.selectViewMode(controller);
    }

    /** Makes the goods adapter again (after the view mode changed its row layout). */
    protected void resetGoodsAdapter() {
    }

    /** The rest of a good in a goods list's query; in van selling it takes the acts in too. */
    protected String goodRestColumn(boolean vanSelling) {
        return "Goods.Rest" + (vanSelling ? "+Goods.Acts" : "");
    }

    /** Ids of the goods of the document for the reports: the keys of its Table, if it has one. */
    protected String[] getGoodIdsForReport() {
        try {
            Object table = DocUtil.INSTANCE.getDocumentField(doc, "Table");
            if (table instanceof Map)
                return ((Map<?, ?>) table).keySet().stream().map(String::valueOf).toArray(String[]::new);
        } catch (Exception ignored) {
        }
        return null;
    }

    // ---- print ----------------------------------------------------------------------------------

    /** The document as the printer sees it: the screen itself when it is printable. */
    protected PrintableDocument getPrintableDocument() {
        return this instanceof PrintableDocument ? (PrintableDocument) this : null;
    }

    /** Saves the document and prints it by the print forms the user chooses. */
    protected void printDocument() {
        PrintableDocument printable = getPrintableDocument();
        if (printable == null) return;
        if (doc.Editable()) {
            try {
                trySaveDoc(new java.util.ArrayList<>());
                doc.Save(false);
                setModified(false);
                updateTitle();
            } catch (Exception e) {
                Log.alertError(this, e.getMessage());
                return;
            }
        }
        helper.selectPrintForms((print, dlg, selected) -> {
            dlg.dismiss();
            helper.printForms(printable, selected, print);
            return kotlin.Unit.INSTANCE;
        });
    }

    // ---- life cycle -----------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || doc == null) return;
        switch (requestCode) {
            case REQUEST_CODE_IMPROVE_DOC:
                if (data == null) break;
                try {
                    doc.improveDoc(this, data.getStringExtra("DocString"));
                } catch (Exception e) {
                    Log.logError(e);
                    Log.alertError(this, e);
                }
                break;
            case REQUEST_CODE_DOC_SENT:
                // The exchange screen reported success: the document is marked sent.
                doc.setSent(true);
                try {
                    doc.Save(false);
                } catch (Exception e) {
                    Log.logError(e);
                }
                modified = false;
                updateTitle();
                break;
        }
    }

    /** Asks to save unsaved changes; then hands the document back to background sending. */
    @Override
    public void finish() {
        if (doc != null && modified && doc.Editable()) {
            AlertDialogBuilder alert = new AlertDialogBuilder(this);
            alert.setMessage(R.string.msgSave);
            alert.setPositiveButton(R.string.yes, (dialog, which) -> {
                try {
                    trySaveDoc(new java.util.ArrayList<>());
                    doc.Save(false);
                    modified = false;
                } catch (Exception e) {
                    Log.alertError(DocumentActivity.this, e.getMessage());
                    return;
                }
                finish();
            });
            alert.setNegativeButton(R.string.no, (dialog, which) -> {
                modified = false;
                finish();
            });
            alert.show();
            return;
        }
        if (doc != null) {
            synchronized (dbParams.docSync) {
                if (dbParams.openedDoc == doc)
                    dbParams.openedDoc = null;
            }
            try {
                doc.ClearBackup();
            } catch (Exception e) {
                Log.logError(e);
            }
        }
        super.finish();
    }

    /**
     * A new document may need GPS on (Pro and Demo editions, when the settings ask for it): the
     * user is sent to the location settings, or the screen closes.
     */
    private void checkGpsEnabled() {
        DrariLixEditionEnum edition = new AppPreferences(false).getEdition();
        if (edition == DrariLixEditionEnum.Normal) return;
        if (!UserSettings.INSTANCE.isGpsMustBeEnabled(db)) return;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
        AlertDialogBuilder alert = new AlertDialogBuilder(this);
        alert.setMessage(R.string.msgGpsOff);
        alert.setPositiveButton(R.string.ok, (dialog, which) ->
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        alert.setOnDismissListener((DialogInterface dialog) -> {
            modified = false;
            finish();
        });
        alert.show();
    }
}
