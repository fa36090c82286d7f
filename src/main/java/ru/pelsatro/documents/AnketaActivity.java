/*
 * Edits and prints a questionnaire document for one client. Header widgets are bound to Doc, and
 * the goods tab lists database goods through AnketaTableAdapter, with each good carrying its own
 * form answers. Tapping a good opens AnketaItemActivity with request code 1. The returned answers
 * pass through onRowChanged, which adds, updates or drops the row in Doc.Table and saves.
 * SalesHelps, rebuilt when the client changes, feeds row colours, filters and cells, so
 * updateSalesHelp must run before updateGoods. Printing needs onStartDocument first: it sorts the
 * rows into printState and creates the evaluator's Goods table that setDocRowVariables fills.
 */
package ru.pelsatro.documents;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import kotlin.Pair;
import kotlin.Unit;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.DisplayUtilsKt;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.HelpBrowser;
import ru.drarilix.multiversion.barcode.Barcode;
import ru.drarilix.multiversion.barcode.BarcodeActivity;
import ru.drarilix.multiversion.barcode.BarcodeListener;
import ru.drarilix.multiversion.barcode.BarcodeSource;
import ru.drarilix.multiversion.barcode.BarcodeUtils;
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource;
import ru.drarilix.multiversion.database.Countable;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodGroup;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.GoodsTableAdapter.ListViewMode;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.SalesHelp;
import ru.drarilix.multiversion.documents.VerticalSpaceItemDecoration;
import ru.drarilix.multiversion.documents.Warning;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.multiversion.utils.DbUtils;
import ru.drarilix.print.PrintableDocument;
import ru.pelsatro.R;
import ru.pelsatro.communication.DataExchangeActivity;
import ru.pelsatro.dbwidgets.AnketaWidget;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.GoodsSuggestionProvider54;
import ru.pelsatro.dbwidgets.SomethingChanged;
import ru.pelsatro.documents.DocumentActivityHelper.ListViewModeController;
import ru.pelsatro.documents.DocumentActivityHelper.SortOrder;
import ru.pelsatro.documents.saleorder.GoodsFilter;

/**
 * Implements PrintableDocument. The print callbacks below read from Doc and from printState, and
 * the row callback relies on the sorted rows and the Goods table that onStartDocument prepares.
 */
public class AnketaActivity extends DocumentActivity implements PrintableDocument {
    /**
     * Document being edited. init and the backup-recovery handler replace it with a loaded
     * instance, and each replacement is followed by super.setDoc so the base class works on the
     * same object.
     */
    protected AnketaDocument Doc;
    /**
     * Search menu item and its action view, set when the options menu is created; until then they
     * are null.
     */
    protected MenuItem itemSearch;
    protected SearchView searchView;
    /**
     * Goods list. Its adapter is created on the first updateGoods call and replaced by
     * resetGoodsAdapter; goToBarcode and onRowChanged return or skip while it has no adapter yet.
     */
    protected RecyclerView GoodsView;
    /**
     * Rows prepared for printing, sorted by row index. onStartDocument fills it, and getRowCount
     * and setDocRowVariables read it by position, so those two see an empty or stale list until
     * onStartDocument runs.
     */
    private final GoodsTableAdapter.PrintState printState = new GoodsTableAdapter.PrintState();
    /**
     * One fixed listener instance for scanned barcodes. onResume attaches it, finish detaches it,
     * and the search menu and the questionnaire tab pass the same object, so detaching finds the
     * listener that was attached.
     */
    protected BarcodeListener listenerBarcode = this::goToBarcode;
    /**
     * Sales history, plan and sales-channel flag per good id for the current client.
     * updateSalesHelp clears and refills it. Row colouring, the history and channel filters, cell
     * texts and the row editor read it, and a good absent from it counts as having none of these.
     */
    protected final HashMap<String, SalesHelp> SalesHelps = new HashMap<>();
    /**
     * Initial goods list filter built from false flags and empty values. init replaces it with the
     * stored filter, and the filter dialog replaces it again; initCursor and updateGoods read its
     * flags.
     */
    protected GoodsFilter filter = new GoodsFilter(false, null, false, false, false, null, null,
            new FilterGoodGroup(null, null), new String[]{}, new HashMap<>(), new Pair<>(null, null));
    /**
     * Row open in the item editor and its list position, both set by onRowClick.
     * onRequestCodeRowChanged ignores a result when no row is recorded or the position is
     * negative, so -1 means nothing is being edited.
     */
    private GoodRow EditRow = null;
    protected int EditPosition = -1;
    /**
     * Set when a good found by the camera scanner is opened, so that once its answers come back
     * the camera scanner starts again for the next good. onRequestCodeRowChanged clears it before
     * restarting.
     */
    protected boolean startExternalBarcodeAppAfterRowChange = false;

    /**
     * Prepares a print run. The table rows are copied and sorted by ascending index, so the
     * printed order follows the order in which onRowChanged added the rows; for indices 3, 1, 2
     * the printed order is 1, 2, 3. It then sets Doc.Type and Agent.Descr and creates an evaluator
     * table named Goods. The columns are seven fixed good fields plus one text column per question
     * found in the first row's answers.
     */
    @Override
    public void onStartDocument(ExpressionEvaluator evaluator, String Type) {
        List<GoodRow> list = new ArrayList<GoodRow>();
        for (GoodRow row : Doc.Table.values()) {
            list.add(row);
        }
        GoodRow[] rows = list.toArray(new GoodRow[]{});
        // сортировка
        java.util.Arrays.sort(rows, (GoodRow r1, GoodRow r2) -> {
            if (r1.getIndex() > r2.getIndex()) {
                return 1;
            } else if (r1.getIndex() < r2.getIndex()) {
                return -1;
            } else {
                return 0;
            }
        });
        printState.setRows(Arrays.asList(rows));

        evaluator.setVariable("Doc", "Type", Doc.getHeaderTable().Id);

        // агент
        try {
            // Looks up the agent's name by the code in dbParams. When no row matches, Agent.Descr
            // is left unset. A query failure is only logged, so printing continues without the
            // name.
            String stri = "SELECT DESCR FROM Agents WHERE ID=?";
            Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(stri, new String[]{String.valueOf(dbParams.getAgentCode())});
            if (cursor.moveToNext()) {
                evaluator.setVariable("Agent", "Descr", cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            Log.logError(e);
        }
        // заполнение отдельных переменных по всем вопросам документа и создание таблицы для обработки данных в запросах
        Map<String, String> Questions;
        // Question columns come from whichever row the table's key iteration yields first, so rows
        // are expected to share that row's questions. The answers are parsed into a throwaway
        // evaluator that is closed straight away, because only the returned names are needed here.
        // With no rows, the Goods table gets just the seven fixed columns.
        if (Doc.Table.size() > 0) {
            ExpressionEvaluator ev = new ExpressionEvaluator(AnketaActivity.this);
            String FormAnswer = Doc.Table.get(Doc.Table.keySet().iterator().next()).getFormAnswer();
            Questions = setAnketaVariables(ev, FormAnswer);
            ev.close();
        } else {
            Questions = new HashMap<>();
        }
        // Column definitions in the same order as the INSERT in setDocRowVariables. For questions
        // named Size and Colour, the text becomes the fixed list followed by ", [Size] TEXT,
        // [Colour] TEXT". In SQLite the square brackets quote each name as an identifier.
        StringBuilder TableColumns = new StringBuilder();
        TableColumns.append("GoodFullName TEXT, GoodDescr TEXT, PackUnitDescr TEXT, PackUnitCoef REAL, GTD TEXT, Country TEXT, CountryCode TEXT");
        for (Entry<String, String> stringStringEntry : Questions.entrySet()) {
            TableColumns.append(", [").append(stringStringEntry.getKey()).append("] TEXT");
        }
        try {
            // A failure here is logged and printing continues; the row inserts made later then
            // fail and are logged the same way.
            evaluator.createTable("Goods", TableColumns.toString());
        } catch (SQLException e) {
            Log.logError(e);
        }
    }

    /**
     * Parses form answers, one question per CRLF-separated line in the form name, tab, value, and
     * publishes each as variable Question.<name>. The value is the text after the first tab, or
     * empty when there is none; text after a second tab is ignored. The name is cut down to an
     * identifier: characters are skipped until the first letter, and after that only letters and
     * digits are kept, so "12 Size-A" becomes "SizeA". Repeated names overwrite earlier values in
     * both the evaluator and the returned map.
     */
    protected Map<String, String> setAnketaVariables(ExpressionEvaluator evaluator, String FormAnswer) {
        Map<String, String> Questions = new HashMap<>();
        String[] answer = FormAnswer.split("\r\n");
        for (String answerLine : answer) {
            String[] answerParts = answerLine.split("\t");
            // A line made only of tabs splits into an empty array and is skipped. An empty line
            // splits into one empty part and reaches the invalid-name branch below.
            if (answerParts.length == 0) {
                continue;
            }
            String field = answerParts[0];
            String value = answerParts.length > 1 ? answerParts[1] : "";
            // Stored values carry line breaks as the character U+001F, which is turned back into
            // newlines here.
            value = value.replace("\u001F", "\n");
            StringBuilder FieldNew = new StringBuilder();
            // идентификатор начинается с буквы, далее буквы и цифры
            boolean firstLetter = true;
            for (int i = 0; i < field.length(); i++) {
                Character ch = field.charAt(i);
                // firstLetter stays true until a letter is seen. Leading digits and punctuation
                // are therefore dropped, while digits after the first letter are kept.
                if (firstLetter && !Character.isLetter(ch)) {
                    continue;
                }
                if (Character.isLetterOrDigit(ch)) {
                    firstLetter = false;
                    FieldNew.append(ch);
                }
            }
            field = FieldNew.toString();

            // An empty name cannot serve as a variable or a column, so the line is logged with its
            // raw name and left out of the result.
            if (field.length() == 0) {
                Log.logError("Неверный идентификатор вопроса анкеты: '" + answerParts[0] + "'");
            } else {
                evaluator.setVariable("Question", field, value);
                Questions.put(field, value);
            }
        }
        return Questions;
    }

    /**
     * Fills the header variables. Document fields go under Doc, counterparty details under Client
     * and company details under Firm, followed by the document requisites and the document-level
     * questionnaire answers. The date goes through Formatter twice, once in short form and once in
     * long form.
     */
    @Override
    public void setDocHeaderVariables(ExpressionEvaluator evaluator) {
        evaluator.setVariable("Doc", "Descr", Doc.getDocInfo().getDescr());
        evaluator.setVariable("Doc", "Number", Doc.formatDocNumber(true));
        evaluator.setVariable("Doc", "Date", Formatter.formatDate(this, Doc.getDate()));
        evaluator.setVariable("Doc", "DateLong", Formatter.formatDateLong(this, Doc.getDate()));
        evaluator.setVariable("Doc", "Comment", Doc.getComment());
        evaluator.setVariable("Doc", "NumberBarcode", Doc.getNumberBarcode());
        evaluator.setVariable("Doc", "ExtId", Doc.getExtId());

        evaluator.setVariable("Client", "OfficialName", Doc.Client_2.getOfficialName());
        evaluator.setVariable("Client", "Address", Doc.Client_2.getAddress());
        evaluator.setVariable("Client", "OfficialAddress", Doc.Client_2.getOfficialAddress());
        evaluator.setVariable("Client", "PaymentReq", Doc.Client_2.getPaymentReq());
        evaluator.setVariable("Client", "INN", Doc.Client_2.getInn());
        evaluator.setVariable("Client", "KPP", Doc.Client_2.getKpp());
        evaluator.setVariable("Client", "OKPO", Doc.Client_2.getOkpo());
        evaluator.setVariable("Client", "GruzopoluchName", Doc.Client_2.getGruzopoluchName());
        evaluator.setVariable("Client", "GruzOfficialAddress", Doc.Firm_2.getGruzOfficialAddress());
        evaluator.setVariable("Client", "GruzAddress", Doc.Firm_2.getGruzOfficialAddress());
        evaluator.setVariable("Client", "GruzPaymentReq", Doc.Firm_2.getGruzPaymentReq());
        evaluator.setVariable("Client", "GruzINN", Doc.Firm_2.getGruzINN());
        evaluator.setVariable("Client", "GruzKPP", Doc.Firm_2.getGruzKPP());
        evaluator.setVariable("Client", "GruzOKPO", Doc.Firm_2.getGruzOKPO());
        // The debt text is stored as HTML, as updateClientInfo also shows, so it is reduced to
        // plain text before printing.
        evaluator.setVariable("Client", "Dolg", Html.fromHtml(Doc.Client_2.getDebt()).toString());
        evaluator.setVariable("Firm", "OfficialName", Doc.Firm_2.getOfficialName());
        evaluator.setVariable("Firm", "OfficialAddress", Doc.Firm_2.getOfficialAddress());
        evaluator.setVariable("Firm", "Address", Doc.Firm_2.getOfficialAddress());
        evaluator.setVariable("Firm", "PaymentReq", Doc.Firm_2.getPaymentReq());
        evaluator.setVariable("Firm", "INN", Doc.Firm_2.getInn());
        evaluator.setVariable("Firm", "KPP", Doc.Firm_2.getKpp());
        evaluator.setVariable("Firm", "OKPO", Doc.Firm_2.getOkpo());
        evaluator.setVariable("Firm", "Rukovod", Doc.Firm_2.getRukovod());
        evaluator.setVariable("Firm", "Bookkeeper", Doc.Firm_2.getBookkeeper());
        evaluator.setVariable("Firm", "RegistrationCert", Doc.Firm_2.getRegistrationCert());
        evaluator.setVariable("Firm", "GruzOfficialName", Doc.Firm_2.getGruzOfficialName());
        evaluator.setVariable("Firm", "GruzOfficialAddress", Doc.Firm_2.getGruzOfficialAddress());
        evaluator.setVariable("Firm", "GruzAddress", Doc.Firm_2.getGruzOfficialAddress());
        evaluator.setVariable("Firm", "GruzPaymentReq", Doc.Firm_2.getGruzPaymentReq());
        evaluator.setVariable("Firm", "GruzINN", Doc.Firm_2.getGruzINN());
        evaluator.setVariable("Firm", "GruzKPP", Doc.Firm_2.getGruzKPP());
        evaluator.setVariable("Firm", "GruzOKPO", Doc.Firm_2.getGruzOKPO());

        // реквизиты документа
        setRequisitesToCalculator(Doc.getRequisites(), Doc.getHeaderTable().Id, evaluator, "Doc");

        // Document answers become Question.* variables here. setDocRowVariables later sets the
        // row's own answers on the same evaluator, replacing any with the same names.
        setAnketaVariables(evaluator, Doc.FormAnswer);
    }

    /**
     * Counts the prepared print rows, so it returns zero before onStartDocument runs.
     */
    @Override
    public int getRowCount() {
        return printState.getRows().size();
    }

    /**
     * Sets the Row variables for the row at position id in printState and adds one record for it
     * to the evaluator's Goods table. A blank GTD or country is shown as "---" in both places,
     * while the country code is passed as it is. The column list and the parameter list come from
     * two passes over the same map, so names and values stay aligned. If a row has a question that
     * is not among the columns created in onStartDocument, the insert names an unknown column.
     */
    @Override
    public void setDocRowVariables(int id, ExpressionEvaluator evaluator) {
        GoodRow row = printState.getRows().get(id);
        // товар
        Good good = row.getGood();
        GoodUnit GoodUnit = good.getDefaultUnit();
        evaluator.setVariable("Row", "GoodFullName", good.getFullName());
        evaluator.setVariable("Row", "GoodDescr", good.Descr);
        evaluator.setVariable("Row", "GoodLongDescr", good.getLongDescr());
        evaluator.setVariable("Row", "PackUnitDescr", GoodUnit.Descr);
        evaluator.setVariable("Row", "PackUnitCoef", GoodUnit.getCoef());
        // The value is trimmed first, so a GTD made only of spaces also becomes "---".
        String GTD = good.getGTD().trim();
        if (GTD.length() == 0) {
            GTD = "---";
        }
        evaluator.setVariable("Row", "GTD", GTD);
        // вывод страны
        String country = good.getCountry().trim();
        if (country.length() == 0) {
            country = "---";
        }
        evaluator.setVariable("Row", "Country", country);
        String countryCode = good.getCountryCode();
        evaluator.setVariable("Row", "CountryCode", countryCode);
        // реквизиты строки
        setRequisitesToCalculator(row.getRequisites(), Doc.getTableTable().Id, evaluator, "Row");

        // ответы на вопросы
        Map<String, String> Questions = setAnketaVariables(evaluator, row.getFormAnswer());
        try {
            List<String> verbSparams = new ArrayList<String>();
            String sqlquery = "INSERT INTO Goods(GoodFullName, GoodDescr, PackUnitDescr, PackUnitCoef, GTD, Country, CountryCode";
            for (Entry<String, String> stringStringEntry : Questions.entrySet()) {
                sqlquery += ", [" + stringStringEntry.getKey() + "]";
            }
            sqlquery += ") VALUES(?,?,?,?,?,?,?";
            // The seven fixed values in column order. The coefficient is sent as text, for example
            // 12.0 as "12.0".
            verbSparams.addAll(Arrays.asList(good.getFullName(), good.Descr, GoodUnit.Descr, Double.toString(GoodUnit.getCoef()), GTD, country, countryCode));
            for (Entry<String, String> stringStringEntry : Questions.entrySet()) {
                sqlquery += ",?";
                verbSparams.add(stringStringEntry.getValue());
            }
            sqlquery += ")";
            evaluator.executeNonQuery(sqlquery, verbSparams.toArray(new String[verbSparams.size()]));
        } catch (SQLException e) {
            Log.logError(e);
        }
    }

    /**
     * No page-level variables are set for this document.
     */
    @Override
    public void onStartPage(int PageNum, ExpressionEvaluator evaluator) {
    }

    /**
     * After a print run, a document not yet marked as printed is marked, saved with doSave(false)
     * and shown as unmodified; later runs change nothing. A save error is shown to the user, and
     * the printed flag stays set in memory.
     */
    @Override
    public void onComplete() {
        try {
            if (!Doc.getPrinted()) {
                Doc.setPrinted(true);
                Doc.doSave(false);
                setModified(false);
                updateTitle();
            }
        } catch (MessageException e) {
            Log.alertError(this, e.getMessage());
        }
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

    /**
     * Currency for printed sums: the user setting for this database, otherwise the currency of the
     * default locale.
     */
    @Override
    public Currency getCurrency() {
        Currency currency = UserSettings.INSTANCE.getCurrency(contextDrariLix.getDb());
        if (currency == null) {
            currency = Currency.getInstance(Locale.getDefault());
        }
        return currency;
    }

    // atid=0 - цвет по истории/плану продаж (зеленый) и каналу сбыта (синий)
    // иначе - в строку устанавливается заданный код цвета
    protected void updateRowColor(GoodRow row, int atid) {
        // When a good has both signs, the blue set second replaces the green. A good that has a
        // SalesHelps entry but no history, plan or channel keeps the colour the row already had,
        // whereas a good with no entry is reset to 0. getItem passes the colour column from the
        // query here, and onRowChanged passes the good's colour.
        if (atid == 0) {
            SalesHelp sh = SalesHelps.get(row.getGood().Id);
            if (sh != null) {
                if (sh.getHistory().length() > 0 || sh.getPlan().length() > 0) {
                    row.setColor(getResources().getColor(ru.drarilix.resources.R.color.unigreen));
                }
                if (sh.getChannel()) {
                    row.setColor(getResources().getColor(ru.drarilix.resources.R.color.blue));
                }
            } else {
                row.setColor(0);
            }
        } else
            row.setColor(atid);
    }

    /** A new, empty document of this version's questionnaire class. */
    protected AnketaDocument createDoc() {
        // init calls this before anything else, so the rights check and a New action work on its
        // result, while Open replaces it with a loaded document.
        return new AnketaDocument(new DrariLixContext(this, dbParams, db));
    }

    /**
     * Creates the document and the tab layout; a false return means the activity is finishing and
     * onCreate must stop. A user without questionnaire rights gets a logged message, and the
     * activity closes. Action New starts a fresh document, tied to the Task extra when one is
     * given. Open loads the document whose number is in the ID extra, defaulting to 0. Any other
     * action keeps the empty document from createDoc.
     */
    protected boolean init() {
        Intent intent = getIntent();
        Doc = createDoc();
        // Handed to the base class before the rights check. It is handed over again below because
        // Open replaces Doc with a new object.
        super.setDoc(Doc);
        // есть ли права на анкеты?
        if (!UserSettings.INSTANCE.isAnketaEnabled(db)) {
            Log.trace("Недостаточно прав для использования документа Анкета");
            Log.logError("Недостаточно прав для использования документа Анкета");
            finish();
            return false;
        }
        if (intent.getAction().equals("New")) {
            Doc.New();
            // задача, по которой создается документ
            String Task = intent.getStringExtra("Task");
            if (Task != null) {
                Doc.setTaskId(Task);
            }
        } else if (intent.getAction().equals("Open")) {
            int id = intent.getIntExtra("ID", 0);
            // The loader returns a different instance, so the earlier setDoc no longer refers to
            // Doc.
            Doc = (AnketaDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, id);
        }

        super.setDoc(Doc);

        setContentView(R.layout.anketa_54);

        // create the TabHost that will contain the Tabs
        TabHost tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();

        // Three tabs in fixed positions: 0 is the client header, 1 the questionnaire (tag tab4)
        // and 2 the goods. updateAnketa hides positions 1 and 2, and onPrepareOptionsMenu tests
        // for position 2, so inserting or reordering tabs affects both.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab1");
        tabSpec.setIndicator(getString(ru.drarilix.resources.R.string.client));
        tabSpec.setContent(R.id.view1);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tab4");
        tabSpec.setIndicator(getString(ru.drarilix.resources.R.string.anketa));
        tabSpec.setContent(R.id.view2);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tabItems");
        tabSpec.setIndicator(getString(ru.drarilix.resources.R.string.goods));
        tabSpec.setContent(R.id.viewItems);
        tabHost.addTab(tabSpec);

        // Sets each tab indicator's height to 40 dp in pixels. At a density of 2.0 that is 80 px;
        // the cast truncates, so a density of 1.33 gives 53 px.
        float scale = getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = tabHost.getTabWidget().getChildAt(0).getLayoutParams();
        params.height = (int) (40 * scale);
        tabHost.getTabWidget().getChildAt(0).setLayoutParams(params);
        params = tabHost.getTabWidget().getChildAt(1).getLayoutParams();
        params.height = (int) (40 * scale);
        tabHost.getTabWidget().getChildAt(1).setLayoutParams(params);
        params = tabHost.getTabWidget().getChildAt(2).getLayoutParams();
        params.height = (int) (40 * scale);
        tabHost.getTabWidget().getChildAt(2).setLayoutParams(params);

        // Switching tabs rebuilds the menu so onPrepareOptionsMenu can show or hide the goods-tab
        // actions. Entering the questionnaire tab routes keyboard input from an external scanner
        // through layoutBarcode to goToBarcode.
        tabHost.setOnTabChangedListener(s -> {
            invalidateOptionsMenu();
            if (s.equals("tab4")) //для ввода с внешнего сканера
            {
                helper.interceptKeyboardBarcodes(findViewById(R.id.layoutBarcode), listenerBarcode, true);
            }
        });

        // Restores the stored filter, with the current one as fallback, replacing the value built
        // in the field initializer.
        filter = OrderFilterDialog.restoreFilter(this, filter);

        return true;
    }

    /**
     * Shows the document type's icon and name, with a leading space before the name. Does nothing
     * when the theme has no action bar.
     */
    private void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;
        ab.setIcon(Doc.getDocInfo().getDrawableId());
        ab.setTitle(" " + Doc.getDocInfo().getDescr());
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
    }

    /**
     * Parameters for the goods suggestion provider, kept in a field after registration.
     */
    private GoodsSuggestionProvider54.ProviderParams goodsSuggestionParams;

    /**
     * Registers a provider parameter listener that returns an empty string. createOptionsMenu
     * clears the listener first and then calls this.
     */
    protected void setSearchParams() {
        GoodsSuggestionProvider54.setParamListener(goodsSuggestionParams = () -> "");
    }

    /**
     * Four list presentations, each with a normal and a large row layout. AnketaTableAdapter takes
     * its row layout from the mode currently chosen.
     */
    @Override
    protected ListViewMode[] getListViewModes() {
        return new ListViewMode[]{
                new ListViewMode.List(R.layout.order_row_54,
                        R.layout.order_row_large_54, false, false),
                new ListViewMode.ListIcon(R.layout.order_row_icon_54,
                        R.layout.order_row_icon_large_54, false, false),
                new ListViewMode.Thumbs(R.layout.order_row_thumb_54,
                        R.layout.order_row_thumb_large_54, false, false),
                new ListViewMode.Gallery(R.layout.order_row_gallery_54,
                        R.layout.order_row_gallery_large_54, false, false)
        };
    }

    /**
     * Builds the screen. When Doc reports a backup id, the controls are prepared only after the
     * user answers the dialog: yes loads the backup, no discards it, and cancelling discards it
     * but marks the document modified. Without a backup, the controls are prepared at once and the
     * sent notice is shown. Requisite defaults are refreshed last; while a dialog is pending, this
     * happens before the controls are bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!init()) return;

        initActionBar();

        if (Doc.GetBackupId() != 0) {
            AlertDialogBuilder builder = new AlertDialogBuilder(AnketaActivity.this);
            builder.setMessage(ru.drarilix.resources.R.string.msgRecoverDoc);
            builder.setPositiveButton(ru.drarilix.resources.R.string.yes, onRecoverFromBackup);
            builder.setNegativeButton(ru.drarilix.resources.R.string.no, onDeleteBackup);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Same as answering no, except that the document is left marked modified and
                    // the title is refreshed.
                    Doc.ClearBackup();
                    prepareControls(getIntent().getAction().equals("New"));
                    setModified(true);
                    updateTitle();
                }
            });
            builder.show();
        } else {
            prepareControls(getIntent().getAction().equals("New"));
            showSentMessage();
        }
        RequisitesWidget requisites = findViewById(R.id.viewReq);
        requisites.updateForDefaultValues();
    }

    /**
     * Loads the backup document by its id and hands it to the base class. The controls are
     * prepared as for an existing document. setModified(true) must come after prepareControls,
     * because prepareControls ends by clearing the modified flag.
     */
    private final DialogInterface.OnClickListener onRecoverFromBackup = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            int id = Doc.GetBackupId();
            Doc = (AnketaDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, id);
            AnketaActivity.super.setDoc(Doc);
            // Готовим элементы
            prepareControls(false);
            setModified(true);
        }
    };

    /**
     * Drops the backup and prepares the controls for the document as it stands. The modified flag
     * stays cleared by prepareControls.
     */
    private final DialogInterface.OnClickListener onDeleteBackup = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Doc.ClearBackup();
            prepareControls(getIntent().getAction().equals("New"));
        }
    };

    /**
     * Attaches the barcode listener on every resume; finish detaches it after the base finish
     * call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ExternalBarcodeSource.INSTANCE.attachBarcodeListener(listenerBarcode);
    }

    @Override
    public void finish() {
        super.finish();
        ExternalBarcodeSource.INSTANCE.detachBarcodeListener(listenerBarcode);
    }

    // Подготовка всех контролов после загрузки дока
    private void prepareControls(boolean newDoc) {
        // Binds the header widgets to Doc through getter and setter lambdas. The setters return
        // Unit.INSTANCE because the widgets take Kotlin function types. After binding, the Client
        // and Form intent extras are applied; the Client extra runs the same handler as a user's
        // choice. The questionnaire and the saved goods group are then loaded. setModified(false)
        // follows these steps so their changes do not count as edits, and updateSalesHelp runs
        // before updateGoods because the goods query and colours read SalesHelps.
        DateWidget widgetDocDate = findViewById(R.id.TextDocDate);
        widgetDocDate.setOnSelectedListener(onSomeReqChanged);
        try {
            // A binding failure is logged, and the remaining widgets are still bound.
            widgetDocDate.Bind(() -> Doc.getDate(), (date) -> {
                Doc.setDate((Date) date);
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            Log.logError(e);
        }

        ((TextView) findViewById(R.id.textDocNum)).setText(Doc.getDocInfo().getDescr() + " " + getString(ru.drarilix.resources.R.string.numberSymbol) + Integer.toString(Doc.getNumber()));

        RequisitesWidget requisites = findViewById(R.id.viewReq);

        // Клиент
        ClientWidget widgetClient = findViewById(R.id.widgetClient);
        try {
            // Storing a client also asks the requisites widget to refresh its default values.
            widgetClient.Bind(() -> Doc.Client_2, (client) -> {
                Doc.Client_2 = (Client) client;
                requisites.updateForDefaultValues();
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            Log.logError(e);
        }
        widgetClient.setOnSelectedListener(OnSelectClient);

        // форма анкеты
        OutlinedComboBoxWidget widgetForm = findViewById(R.id.widgetForm);
        // Offers every form ID from the Forms table as a selectable item.
        final ArrayAdapter<String> formAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        formAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Cursor cursor = db.rawQuery("SELECT ID FROM Forms", null);
        while (cursor.moveToNext()) {
            formAdapter.add(cursor.getString(0));
        }
        cursor.close();
        widgetForm.setItemsAdapter(formAdapter);
        try {
            widgetForm.Bind(() -> Doc.ClientAnketaForm, (form) -> {
                Doc.ClientAnketaForm = (String) form;
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            Log.logError(e);
        }
        widgetForm.setOnSelectedListener(OnFormChanged);

        OutlinedTextWidget widgetComment = findViewById(R.id.widgetComment);
        try {
            widgetComment.Bind(() -> Doc.getComment(), (content) -> {
                Doc.setComment((String) content);
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            Log.logError(e);
        }
        widgetComment.setOnSelectedListener(onSomeReqChanged);

        requisites.linkedObject = Doc;
        try {
            requisites.Bind(() -> Doc.getRequisites(), (reqs) -> {
                Doc.setRequisites((String) reqs);
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            Log.logError(e);
        }
        requisites.setOnSelectedListener(onSomeReqChanged);

        // Категории
        CategoriesWidget widgetCategories = findViewById(R.id.widgetCategories);
        widgetCategories.setTableId(Doc.getHeaderTable().Id);
        // The setter ignores its argument. It copies the widget's current list into Doc's category
        // list in place and then marks the document modified.
        widgetCategories.Bind(() -> Doc.getCategories(), (categories) -> {
            Doc.getCategories().clear();
            Doc.getCategories().addAll(widgetCategories.get());
            helper.setModified(true);
            return Unit.INSTANCE;
        });

        CarouselPhotosWidget viewPhotos = findViewById(R.id.viewPhotos);
        viewPhotos.set(Doc);
        viewPhotos.setOnSelectedListener(onSomeReqChanged);

        findViewById(R.id.buttonSend).setOnClickListener(onSendClick);
        findViewById(R.id.buttonBackgroundSend).setOnClickListener(onBackgroundSendClick);
        findViewById(R.id.buttonStopBackgroundSend).setOnClickListener(onStopBackgroundSendClick);

        GoodsView = findViewById(R.id.GoodsView);
        // List items keep a fixed size, stack vertically and are spaced 4 dp apart.
        GoodsView.setHasFixedSize(true);
        GoodsView.setLayoutManager(new LinearLayoutManager(this));
        VerticalSpaceItemDecoration itemDecoration = new VerticalSpaceItemDecoration(DisplayUtilsKt.dpToPixels(this, 4f));
        GoodsView.addItemDecoration(itemDecoration);

        // анкета
        AnketaWidget anketaMain = findViewById(R.id.anketaMain);
        // Questionnaire edits set the anketa-modified flag. OnClientChanged checks that flag
        // before serializing the answers into Doc.FormAnswer.
        anketaMain.setOnSomethingChanged(new SomethingChanged() {

            @Override
            public void onSomethingChanged() {
                setAnketaModified(true);
                setModified(true);
                updateTitle();
            }
        });

        findViewById(R.id.buttonFilter).setOnClickListener(onFilterClick);

        GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
        // The show-all and show-completed texts are added as special filter entries. initCursor
        // tells them apart from a search text by comparing against these same strings.
        widgetFilter.setSpecialItems(new String[]{getString(ru.drarilix.resources.R.string.showAll), getString(ru.drarilix.resources.R.string.showCompleted)});
        // An existing document opens showing only the goods answered in it, while a new document
        // keeps the widget's initial choice. restoreLastGoodGroup below can still override either.
        if (!newDoc) {
            FilterGoodGroup filterGroup = new FilterGoodGroup(null, getString(ru.drarilix.resources.R.string.showCompleted));
            widgetFilter.set(filterGroup);
        }
        widgetFilter.setOnSelectedListener(OnFilterChanged);

        updateClientInfo();

        Intent intent = getIntent();
        // A client passed by the caller is loaded and set. OnSelectClient is then called directly
        // with a null view to run the full client-change handling.
        String ClientId = intent.getStringExtra("Client");
        if (ClientId != null) {
            Client client = Client.Companion.load(dbParams, db, ClientId);
            widgetClient.set(client);
            OnSelectClient.onSelected(null);
        }
        String FormId = intent.getStringExtra("Form");
        if (FormId != null) {
            widgetForm.set(FormId);
        }

        // Runs after the client step, which may already have set the form and loaded the
        // questionnaire; this call covers the case with no client extra.
        updateAnketa();

        restoreLastGoodGroup();

        // Clears the modified flag raised by the setup steps above, so a freshly opened document
        // does not count as edited.
        setModified(false);
        updateTitle();
        updateSalesHelp();
        showSentMessage();
        onUpdateWorkTime();
        updateGoods();
    }

    /**
     * Applies the goods filter saved under the key "AnketaActivity", but only when it names a
     * group or a text. An empty saved filter leaves the widget as it is.
     */
    private void restoreLastGoodGroup() {
        GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
        FilterGoodGroup filterGroup = Globals.CurrentDatabase.loadGoodGroupFilter(contextDrariLix, "AnketaActivity");
        if (filterGroup.getGoodGroup() != null || filterGroup.getStr() != null) {
            widgetFilter.set(filterGroup);
        }
    }

    /**
     * Handles results with RESULT_OK only: 1 carries the item editor's answers, 7 marks the
     * finished history and plan download, and 8 carries speech recognition results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        onRequestCodeRowChanged(data);
                    }
                    break;
                case 7:
                    // New history and plan data change colours and filters, so sales help is
                    // reloaded before the list.
                    updateSalesHelp();
                    updateGoods();
                    break;
                case 8:
                    if (data != null) {// голосовой поиск
                        // The first recognised phrase becomes both a special filter entry and the
                        // active search text.
                        ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (thingsYouSaid.size() > 0) {
                            GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
                            widgetFilter.setSpecialItems(new String[]{
                                    thingsYouSaid.get(0),
                                    getString(ru.drarilix.resources.R.string.showAll),
                                    getString(ru.drarilix.resources.R.string.showCompleted)
                            });
                            widgetFilter.set(new FilterGoodGroup(null, thingsYouSaid.get(0)));
                            updateGoods();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Writes the editor's answers into the remembered row, then lets onRowChanged decide whether
     * the row stays in the document. When the row came from a camera scan, the scanner is
     * restarted once and the flag is cleared.
     */
    private void onRequestCodeRowChanged(@NonNull Intent data) {
        if (EditRow == null || EditPosition < 0) return;
        EditRow.setFormAnswer(data.getStringExtra("FormAnswer"));
        onRowChanged(EditRow, EditPosition);
        if (startExternalBarcodeAppAfterRowChange) {
            startExternalBarcodeAppAfterRowChange = false;
            ExternalBarcodeSource.INSTANCE.startCameraBarcodeScanner(this, BarcodeActivity.Companion.getTypesBarcodeFindGood());
        }
    }

    private final View.OnClickListener onFilterClick = new View.OnClickListener() {

        // The dialog's callback stores the new filter and reloads the list, then refreshes the
        // title.
        final OrderFilterDialog.OnFilterChangedListener onFilterChanged = new OrderFilterDialog.OnFilterChangedListener() {

            @Override
            public void onFilterChanged(GoodsFilter newFilter) {
                filter = newFilter;
                updateGoods();
                updateTitle();
            }
        };

        @Override
        public void onClick(View v) {
            OrderFilterDialog.create(AnketaActivity.this, filter, onFilterChanged);
        }
    };

    /**
     * Only the first filter selection after the activity starts is saved as the last goods group;
     * later selections are applied without saving.
     */
    private boolean firstChangeGoodGroup = true;

    // результат фильтра
    private final OnSelectedListener OnFilterChanged = new OnSelectedListener() {

        @Override
        public void onSelected(View view) {
            if (firstChangeGoodGroup) {
                firstChangeGoodGroup = false;
                GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
                FilterGoodGroup filterGroup = widgetFilter.get();
                dbParams.saveGoodGroupFilter("AnketaActivity", filterGroup);
            }
            updateGoods();
        }
    };

    /**
     * Jumps to the good whose barcode was scanned. The first match from the barcode search is
     * used: the filter is switched to that good's group, the list is reloaded, and the list is
     * then searched for the good's id. A found row is put into Doc.Table even while its answers
     * are empty, then selected and scrolled into view. A camera scan opens the row in the editor
     * at once, while other sources only redraw the list. Nothing happens when the list has no
     * adapter, and an unknown barcode shows a toast.
     */
    protected void goToBarcode(Barcode barcode) {
        GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
        if (adapter == null) return;

        BarcodeUtils.BarcodeSearchResult[] barcodes = BarcodeUtils.INSTANCE.findGoodsByBarcode(
                new DrariLixContext(this, dbParams, db),
                barcode.getBarcode(), true);

        if (barcodes.length == 0) {
            Toast.makeText(this, String.format(getString(ru.drarilix.resources.R.string.msgBarcodeNotFound), barcode.getBarcode()), Toast.LENGTH_LONG).show();
            return;
        }

        BarcodeUtils.BarcodeSearchResult searchResult = barcodes[0];
        String goodId = searchResult.getGood().Id;

        GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
        widgetFilter.set(new FilterGoodGroup(searchResult.getGood().getGroup(), null));
        updateGoods();

        // Linear search over the reloaded list. If the good is not among the rows the query
        // returned, the method ends without selecting anything.
        int itemCount = adapter.getItemCount();
        // Определяем позицию по Идентификатору товара
        for (int pos = 0; pos < itemCount; pos++) {
            GoodRow row = adapter.getItem(pos);
            if (row == null) continue;

            if (row.getGood().Id.equals(goodId)) {
                // Добавляем товар в документ
                Doc.Table.put(goodId, row);
                // Перемещаем на найденную позицию
                adapter.selectedItemIndex = pos;
                // прокручиваем список к позиции
                GoodsView.scrollToPosition(pos);
                // открываем её
                if (barcode.getSource() == BarcodeSource.CAMERA)
                    adapter.onRowClick(pos);
                else
                    GoodsView.invalidate();
                // Set for camera scans, so that when the editor returns, onRequestCodeRowChanged
                // restarts the camera scanner.
                startExternalBarcodeAppAfterRowChange = barcode.getSource() == BarcodeSource.CAMERA;
                break;
            }
        }
    }

    /**
     * Applies an edited row to the document when the document is editable. A row already in
     * Doc.Table is removed when its answers are empty and stored again otherwise. A row not in the
     * table is added only when it has answers; if it has no index yet, it takes the highest index
     * plus 1, for example 5 when the highest is 4. The list item is then redrawn, the document
     * marked modified, the work time updated and the document saved at once; a save error is
     * swallowed here.
     */
    private void onRowChanged(GoodRow row, int pos) {
        if (!Doc.Editable()) return;

        updateRowColor(row, row.getGood().getColor());

        // пустая ли анкета
        boolean FormAnswerEmpty = (row.getFormAnswer().length() == 0);

        if (Doc.Table.containsKey(row.getGood().Id)) {
            if (FormAnswerEmpty) {
                // Анкета пустая. Удаляем товар из док-та
                Doc.Table.remove(row.getGood().Id);
            } else {
                // Анкета заполнена
                Doc.Table.put(row.getGood().Id, row);
            }
        } else {
            // Если анкета заполнена, добабвляем в документ
            if (!FormAnswerEmpty) {
                // Присваиваем индекс, если добавляется новый элемент
                if (row.getIndex() < 0) {
                    // A negative index marks a row created by getItem. Existing rows keep their
                    // index, so the printing order follows the order of first addition.
                    row.setIndex(Doc.getMaxRowIndex() + 1);
                }
                Doc.Table.put(row.getGood().Id, row);
            }
        }
        {
            // Redraws only the edited position; other rows are not touched.
            GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
            if (adapter != null) {
                adapter.notifyItemChanged(pos);
            }
        }
        setAnketaModified(true);
        setModified(true);
        updateTitle();
        onUpdateWorkTime();
        try {
            Doc.Save(true);
        } catch (MessageException e) {
        }
    }

    /**
     * Creates the list adapter on first use, otherwise asks the existing one to update. While any
     * of the present, history, channel or coloured flags is on, the filter button is tinted with
     * the theme's secondary colour; otherwise it gets the primary colour.
     */
    protected void updateGoods() {
        AnketaTableAdapter adapter = (AnketaTableAdapter) GoodsView.getAdapter();
        if (adapter == null) {
            adapter = new AnketaTableAdapter();
            GoodsView.setAdapter(adapter);
        } else {
            adapter.update();
        }

        View buttonFilter = findViewById(R.id.buttonFilter);
        if (filter.getFilterChannel() || filter.getFilterColored() || filter.getFilterHistory() || filter.getFilterPresent()) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(com.google.android.material.R.attr.colorSecondary, typedValue, true);
            buttonFilter.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        } else {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true);
            buttonFilter.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        }
    }

    /**
     * Shows the chosen form. With no form, the questionnaire and goods tabs are hidden. Otherwise
     * the form body is read from Forms, parsed from its UTF-8 bytes, and the document answers are
     * loaded into it. The questionnaire tab is shown when the form has content, and the goods tab
     * only when the per-good form text contains "Cell".
     */
    protected void updateAnketa() {
        TabHost host = findViewById(android.R.id.tabhost);
        if (Doc.ClientAnketaForm.length() == 0) {
            // анкета не определена, убираем вкладки с анкетой
            host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
            host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
        } else {
            String formBody = "";
            Cursor cursor = db.rawQuery("SELECT Body FROM Forms WHERE ID=?", new String[]{Doc.ClientAnketaForm});
            if (cursor.moveToNext()) {
                formBody = cursor.getString(0);
            }
            cursor.close();

            // A form ID with no body returns early, leaving the previous form and tab visibility
            // in place.
            if (formBody.length() == 0) return;

            AnketaWidget anketaMain = findViewById(R.id.anketaMain);

            ByteArrayInputStream stream = null;
            try {
                stream = new ByteArrayInputStream(formBody.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.logError(e);
            }

            // A form that fails to load is reported to the user, and the answers are still loaded
            // afterwards.
            try {
                anketaMain.loadForm(stream, Doc.ClientAnketaForm != null ? Doc.Client_2 : null);
            } catch (MessageException e) {
                Log.alertError(this, e);
            }

            // анкета
            anketaMain.load(Doc.FormAnswer);

            host.getTabWidget().getChildTabViewAt(1).setVisibility(anketaMain.isEmpty() ? View.GONE : View.VISIBLE);
            host.getTabWidget().getChildTabViewAt(2).setVisibility(anketaMain.getItemForm().contains("Cell") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A search intent puts the query text into the filter as a special entry and reloads the list.
     * A view intent carries a good id as its data and jumps to that good. A view intent without
     * data is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
            widgetFilter.setSpecialItems(new String[]{query, getString(ru.drarilix.resources.R.string.showAll), getString(ru.drarilix.resources.R.string.showCompleted)});
            widgetFilter.set(new FilterGoodGroup(null, query));
            updateGoods();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String query = intent.getDataString();
            if (query == null) {
                return;
            }
            onSearchActionView(query);
        }
        super.onNewIntent(intent);
    }

    /**
     * Shows one good by setting the filter to its group and searching the list for it. When found,
     * the list scrolls to the good and marks it selected. When not found, the filter falls back to
     * a text search on the good's name and the list is reloaded.
     */
    protected void onSearchActionView(String GoodId) {
        Good good = Good.Companion.load(dbParams, db, GoodId);
        GoodGroup Folder = good.getGroup();
        GoodGroupWidget widgetFilter = findViewById(R.id.widgetFilter);
        widgetFilter.set(new FilterGoodGroup(Folder, null));
        updateGoods();
        GoodsTableAdapter adapter = (GoodsTableAdapter) GoodsView.getAdapter();
        // Определяем позицию по Идентификатору товара
        int pos = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            GoodRow row = adapter.getItem(i);
            if (row == null) continue;

            // Matches with Good.equals, whereas goToBarcode compares ids.
            if (row.getGood().equals(good)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            // Перемещаем на найденную позицию
            GoodsView.scrollToPosition(pos);
            adapter.selectedItemIndex = pos;
        } else {
            widgetFilter.setSpecialItems(new String[]{good.Descr, getString(ru.drarilix.resources.R.string.showAll), getString(ru.drarilix.resources.R.string.showCompleted)});
            widgetFilter.set(new FilterGoodGroup(null, good.Descr));
            updateGoods();
        }
    }

    /**
     * Inflates the menu and wires the search item to the barcode layout and listener. It resets
     * the suggestion provider's parameter listener before setting this screen's own. Help is shown
     * only when the current database has help content.
     */
    @Override
    public Menu createOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.anketa_54, menu);
        itemSearch = menu.findItem(R.id.search_button);
        searchView = (SearchView) itemSearch.getActionView();
        helper.configureSearchMenuItem(itemSearch, findViewById(R.id.layoutBarcode), listenerBarcode);
        GoodsSuggestionProvider54.setParamListener(null);
        setSearchParams();
        // Помощь
        MenuItem menuItem = menu.findItem(R.id.menuHelp);
        menuItem.setVisible(Globals.CurrentDatabase != null && Globals.CurrentDatabase.isHelpPresent(this));
        menuItem.setIntent(new Intent(Globals.context, HelpBrowser.class));

        return menu;
    }

    /**
     * Re-applies the current list view mode. The layout manager's state is saved and restored
     * around the change so the scroll position survives.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        listViewModeController.setListViewModeSaving(listViewModeController.getListViewMode());
    }

    /**
     * Replaces the adapter, so a new cursor is built with the current view mode's layout and sort
     * order.
     */
    protected void resetGoodsAdapter() {
        AnketaTableAdapter adapter = new AnketaTableAdapter();
        GoodsView.setAdapter(adapter);
    }

    /**
     * Menu dispatch. Report receives the goods ids for the report, and send and background send
     * reuse the button handlers with a null view. Loading history and plan requires a client: it
     * starts DataExchangeActivity for that one client with auto close, and result code 7 then
     * reloads sales help and goods. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuReport) {
            return helper.onReportsClick(item, getGoodIdsForReport());
        } else if (itemId == R.id.menuPrint) {
            printDocument();
            return true;
        } else if (itemId == R.id.menuBackgroundSend) {
            onBackgroundSendClick.onClick(null);
            return true;
        } else if (itemId == R.id.menuSend) {
            onSendClick.onClick(null);
            return true;
        } else if (itemId == R.id.menuViewMode) {
            selectViewMode(listViewModeController);
            return true;
        } else if (itemId == R.id.menuBarcode) {
            ExternalBarcodeSource.INSTANCE.startCameraBarcodeScanner(this, BarcodeActivity.Companion.getTypesBarcodeFindGood());
            return true;
        } else if (itemId == R.id.menuLoadHistoryPlan) {
            // Without a client there is nothing to download, so the error is shown and the item is
            // reported as not handled.
            if (Doc.Client_2 == null || Doc.Client_2.isVoid()) {
                Log.alertError(this, ru.drarilix.resources.R.string.msgClientEmpty);
                return false;
            }

            Intent intent = new Intent();
            intent.setClass(this, DataExchangeActivity.class);
            intent.setAction("LoadHistPlan");
            intent.putExtra("Clients", new String[]{Doc.Client_2.Id});
            intent.putExtra("AutoClose", true);
            startActivityForResult(intent, 7);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Background send is shown while the document is editable, and Send until the document has
     * been sent. View mode and camera barcode appear only on the goods tab at position 2, and the
     * barcode action also needs a client.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean docEditable = Doc.Editable();
        boolean clientEmpty = Doc.Client_2.isVoid();

        menu.findItem(R.id.menuBackgroundSend).setVisible(docEditable);
        menu.findItem(R.id.menuSend).setVisible(!Doc.getSent());

        TabHost tabHost = findViewById(android.R.id.tabhost);
        boolean itemTab = tabHost.getCurrentTab() == 2;

        menu.findItem(R.id.menuViewMode).setVisible(itemTab);
        menu.findItem(R.id.menuBarcode).setVisible(!clientEmpty && itemTab);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Connects the shared view-mode helpers to this activity's listViewModes, listViewMode and
     * sortOrder fields.
     */
    private final ListViewModeController listViewModeController = new ListViewModeController() {

        @Override
        public ListViewMode[] getListViewModes() {
            return listViewModes;
        }

        @Override
        public ListViewMode getListViewMode() {
            return listViewMode;
        }

        @Override
        public SortOrder getSortOrder() {
            return sortOrder;
        }

        // A new sort order takes effect by rebuilding the adapter, whose cursor is then built from
        // scratch.
        @Override
        public void setSortOrderSaving(SortOrder sortOrder) {
            AnketaActivity.this.sortOrder = sortOrder;
            resetGoodsAdapter();
        }

        @Override
        public void setListViewMode(ListViewMode listViewMode) {
            helper.setListViewMode(AnketaActivity.this, GoodsView, listViewModes, listViewMode);
        }

        // Keeps the layout manager state across the mode switch so the list does not jump back to
        // its start.
        @Override
        public void setListViewModeSaving(ListViewMode listViewMode) {
            Parcelable recyclerViewState = GoodsView.getLayoutManager().onSaveInstanceState();
            setListViewMode(listViewMode);
            GoodsView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    };

    /** The query's condition for the goods of a group; a version that binds the id adds it to args. */
    protected String goodGroupCondition(String groupId, List<String> args) {
        // The group id is written into the SQL inside single quotes, and args is left unchanged;
        // for id A1 the condition is Goods.PARENT='A1'.
        return "Goods.PARENT='" + groupId + "'";
    }

    /**
     * Cursor-backed list of goods for the current filter. Rows for goods already in Doc.Table are
     * the document's own GoodRow objects, so edits made through them change the document directly;
     * other goods get new rows with index -1. The base constructor gets the current view mode's
     * row layout and a callback that opens the view-mode selector.
     */
    public class AnketaTableAdapter extends GoodsTableAdapter {

        public AnketaTableAdapter() {
            super(AnketaActivity.this.contextDrariLix, AnketaActivity.this.listViewMode.getIdresLayout(),
                    AnketaActivity.this.Doc.getHeaderTable().Id, item -> {
                AnketaActivity.this.selectViewMode(AnketaActivity.this.listViewModeController);
                return true;
            });
        }

        /**
         * Builds the goods query from a template with three placeholders: an optional join, the
         * WHERE clause and the ORDER BY. The present and coloured filters add plain conditions.
         * The history, channel and completed filters each add one to nFilters and one to every
         * good they match in regGoods. Only goods whose count reaches nFilters are kept, so these
         * filters combine with AND. With history and channel both on, nFilters is 2: a good
         * matching both has count 2 and stays, while one matching history alone has 1 and is
         * dropped.
         */
        @Override
        public void initCursor() {
            // The theme's foreground colour, stored as the adapter's defaultColor.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
            defaultColor = typedValue.data;

            List<String> args = new ArrayList<>();

            FilterGoodGroup filterGroup = ((GoodGroupWidget) findViewById(R.id.widgetFilter)).get();

            HashMap<String, Integer> regGoods = new HashMap<>();

            boolean vanSelling = UserSettings.INSTANCE.isVanSelling(db);

            // Returns one result row per unit whose Type has the bit with value 2 set. getItem
            // reads columns by position: 0 is the good id, 1 the name, 7 the rest alias GoodRest
            // and 8 the good's colour. At most 10000 rows are read.
            final String queryStruct = "SELECT Goods.Id,Goods.DESCR,Units.Id,Units.DESCR,Units.Coef, Units.Weight, Units.Type, " + goodRestColumn(vanSelling) + " AS GoodRest, Goods.Color" +
                    " FROM Goods " +
                    "  INNER JOIN Units ON (Units.Good=Goods.ID AND Units.Type&2=2) " + "<ORDERJOIN>" + " <WHERE> <ORDER> LIMIT 10000";
            String queryStr = queryStruct;

            String OrderJoin = "";
            String WhereStr = "WHERE 1=1";
            String OrderStr = "ORDER BY Goods.Sort";

            // Keeps goods with a positive rest; GoodRest is the alias from the select list.
            if (filter.getFilterPresent()) {
                WhereStr = WhereStr + " AND GoodRest>0 ";
            }
            int nFilters = 0;

            if (filter.getFilterHistory()) { // с историей продаж
                nFilters++;
                for (SalesHelp sh : SalesHelps.values()) {
                    // показываем все строки, по которым есть хоть что-то из плана или истории
                    if (sh.getHistory().length() > 0 || sh.getPlan().length() > 0) {
                        Integer getFilterHistory = regGoods.get(sh.getGoodId());
                        getFilterHistory = getFilterHistory == null ? 1 : getFilterHistory + 1;
                        regGoods.put(sh.getGoodId(), getFilterHistory);
                    }
                }
            }
            if (filter.getFilterChannel()) { // с канал сбыта
                nFilters++;
                for (SalesHelp sh : SalesHelps.values()) {
                    if (sh.getChannel()) {
                        Integer filterChannel = regGoods.get(sh.getGoodId());
                        filterChannel = filterChannel == null ? 1 : filterChannel + 1;
                        regGoods.put(sh.getGoodId(), filterChannel);
                    }
                }
            }
            if (filter.getFilterColored()) { // отмеченные
                WhereStr = WhereStr + " AND Goods.Color<>0 ";
            }

            // A filter text is either a special entry or a search text. Show all adds no
            // condition, and a group filter applies only when no text is set.
            if (filterGroup.getStr() != null) {
                if (!filterGroup.getStr().equals(getString(ru.drarilix.resources.R.string.showAll))) {
                    // Show completed lists the goods answered in this document, in row order,
                    // joined to the document's table rows.
                    if (filterGroup.getStr().equals(getString(ru.drarilix.resources.R.string.showCompleted))) {
                        // есть ли резервная копия документа (с отрицательным номером)
                        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + Doc.getHeaderTable().Name + " WHERE ID=?",
                                new String[]{Integer.toString(-Doc.getNumber())});
                        // A header row whose ID is minus the document number is a backup copy, and
                        // the join then uses that negative number; for document 15 the check looks
                        // for ID -15.
                        boolean hasBackup = c.moveToFirst() && c.getInt(0) > 0;
                        c.close();
                        // формируем объединение с текущим документом
                        OrderJoin = "  LEFT OUTER JOIN " + Doc.getTableTable().Name + " AS AnketaTable ON ((AnketaTable.Doc=" + Integer
                                .toString(hasBackup ? -Doc.getNumber() : Doc.getNumber()) + ") AND (AnketaTable.Good=Goods.ID)) ";
                        // только те, которые заполнены в текущем документе
                        nFilters++;
                        // Goods with empty answers are not counted, so a row put in by a barcode
                        // scan without answers stays hidden.
                        for (GoodRow row : Doc.Table.values()) {
                            if (0 == row.getFormAnswer().length())
                                continue;
                            Good good = row.getGood();
                            Integer countSearch = regGoods.get(good.Id);
                            countSearch = countSearch == null ? 1 : countSearch + 1;
                            regGoods.put(good.Id, countSearch);
                        }
                        // сортировка
                        OrderStr = "ORDER BY AnketaTable.[Index]";
                    } else {
                        // строка поиска
                        String searchS = filterGroup.getStr();

                        // The search text is lowercased into a LIKE pattern with its escape
                        // clause, bound as an argument and matched against Goods.Extra.
                        DbUtils.Companion.LikeExpression likeExpression = DbUtils.Companion.createLowercaseLikeExpression(searchS);

                        args.add(likeExpression.getStr());
                        WhereStr += " AND Goods.Extra LIKE ? " + likeExpression.getEscape();
                    }
                }
            } else if (filterGroup.getGoodGroup() != null) {
                // условие по папке
                WhereStr = WhereStr + " AND " + goodGroupCondition(filterGroup.getGoodGroup().Id, args);
            }

            // The IN list starts with an empty-string item, so it is valid SQL even when no good
            // qualifies; in that case no goods match.
            if (nFilters > 0) {
                // формируем список
                StringBuilder regInSelect = new StringBuilder(" AND Goods.ID IN (''");
                for (String item : regGoods.keySet()) {
                    // A good counted by fewer active filters than nFilters is left out.
                    if (regGoods.get(item) < nFilters) {
                        continue;
                    }
                    regInSelect.append(",'").append(item).append("'");
                }
                WhereStr += regInSelect.append(")");
            }

            // Fills the placeholders. The join stays empty except in show-completed mode.
            queryStr = queryStr.replace("<ORDERJOIN>", OrderJoin).replace("<WHERE>", WhereStr).replace("<ORDER>", OrderStr);
            goodsCursor = db.rawQuery(queryStr, args.toArray(new String[args.size()]));
        }

        /**
         * Returns the row for a list position, building the cursor on first use. Both reused and
         * new rows take their rest from column 7 and their colour from column 8 through
         * updateRowColor, where 0 means the sales-help colours apply.
         */
        @Override
        public GoodRow getItem(int position) {
            if (goodsCursor == null) {
                initCursor();
            }
            goodsCursor.moveToPosition(position);
            Good good = new Good(dbParams, db, goodsCursor.getString(0), goodsCursor.getString(1));
            GoodRow row;
            if (Doc.Table.containsKey(good.Id)) {
                row = Doc.Table.get(good.Id);
                row.setRest(new Countable(goodsCursor.getDouble(7)));
            } else {
                row = new GoodRow(dbParams, db, -1);
                row.setGood(good);
                row.setRest(new Countable(goodsCursor.getDouble(7)));
            }
            updateRowColor(row, goodsCursor.getInt(8));
            return row;
        }

        /**
         * Produces the text for one configurable cell. ap's value is a token naming what to show,
         * and ap's title is put in front of a non-empty result. Unknown tokens and empty values
         * give an empty string with no title.
         */
        @Override
        public String getCellText(GoodsTableAdapter.CellInfo ap, GoodRow rr) {
            String result = "";
            if (ap.getValue().equals("<История продаж>")) {
                SalesHelp sh = SalesHelps.get(rr.getGood().Id);
                if (sh != null) {
                    result = sh.getHistory();
                }
            } else if (ap.getValue().equals("<Заполнен>")) {
                // A row with any answers shows "+++", and an unanswered row shows nothing.
                if (rr.getFormAnswer().length() > 0) {
                    result = "+++";
                }
            } else if (ap.getValue().equals("<Цена>")) {
                result = Formatter.Companion.formatSumWithoutCents(AnketaActivity.this.contextDrariLix, rr.getPrice(), true, false);
            } else if (ap.getValue().equals("<Цена базовая> <Ед>")) {
                // Converts the price to the base unit: price times the base coefficient divided by
                // the row unit's coefficient, with a zero coefficient treated as 1. A price of 120
                // for a unit of 12 with base coefficient 1 gives 10, followed by the base unit's
                // name.
                GoodUnit gu = GoodUnit.Companion.loadBase(dbParams, db, rr.getGood().Id);
                double base_val;
                if (gu.getCoef() != 0) {
                    base_val = gu.getCoef();
                } else {
                    base_val = 1;
                }
                double row_val;
                if (rr.getUnit().getCoef() != 0) {
                    row_val = rr.getUnit().getCoef();
                } else {
                    row_val = 1;
                }

                result = Formatter.Companion.formatSumWithoutCents(AnketaActivity.this.contextDrariLix, (rr.getPrice() * base_val / row_val), true, false) + " " + gu.toString();
            } else if (ap.getValue().equals("<План> <Ед>")) {
                // The plan text is evaluated as an expression, with Rest.КонОстаток set to the
                // client's rest or to 0 when that is unknown. Negative results are shown as 0, and
                // any evaluation or parse error leaves the cell empty. Plans whose text contains
                // КонОстаток are not evaluated here and show nothing.
                SalesHelp sh = SalesHelps.get(rr.getGood().Id);
                // выводим количество в базовых единицах, конвертированное по общим правилам
                if (sh != null && sh.getPlan().length() != 0) {
                    if (!sh.getPlan().contains("КонОстаток")) {
                        // ПЛАН рассчитывается через скрипт, поэтому стандартными функциями эта доработка не реализуется
                        ExpressionEvaluator ev = new ExpressionEvaluator(AnketaActivity.this);
                        try {
                            ev.setVariable("Rest", "КонОстаток", rr.getClientRest() != null ? rr.getClientRest().doubleValue() : 0);
                            String s = ev.evaluate(sh.getPlan());
                            double v = Math.max(0, CommonFormats.INSTANCE.getFormatDoubleToServer().parse(s).doubleValue());
                            result = Formatter
                                    .formatGoodBaseCount(v, rr.getGood(), rr.getUnit(), true, false, false, Globals.CurrentDatabase.showRestAsUpSht());
                        } catch (Exception e) {
                        } finally {
                            ev.close();
                        }
                    }
                }
            } else if (ap.getValue().equals("<Описание>")) {
                result = rr.getGood().getLongDescr();
            } else if (ap.getValue().equals("<Есть фото>")) {
                String Url = rr.getGood().getPicture();
                if (Url.length() > 0) {
                    result = "Есть";
                } else {
                    result = "Нет";
                }
            } else if (ap.getValue().equals("<Остаток в точке> | <Фэйсинг>")) {
                // Facing is truncated to a whole number, so 3.7 is shown as 3; no facing gives an
                // empty cell.
                Double clientFacing = rr.getClientFacing();
                if (clientFacing != null) {
                    result = Integer.toString((int) (double) clientFacing);
                }
            } else if (ap.getValue().equals("<Наличие>")) {
                result = GoodRow.FormatCount(rr, rr.getRest());
            } else if (ap.getValue().startsWith("<Req_")) {
                // Values of the form "<Req_Name> ..." need at least two space-separated parts.
                // substring(5) drops "<Req_" and the closing bracket is removed, leaving "Name",
                // and that text is matched against the row's requisite keys.
                String[] sParam = ap.getValue().split(" ");
                if (sParam.length >= 2) {
                    result = "";
                    // The first requisite line that starts with that name followed by a tab
                    // supplies the value. A line with nothing after the tab leaves the cell empty.
                    String fName = sParam[0].substring(5).replace(">", "");
                    String[] reqs = rr.getRequisites().split("\r\n");
                    for (String s : reqs) {
                        if (!s.startsWith(fName + "\t")) {
                            continue;
                        }
                        String[] fValue = s.split("\t");
                        if (fValue.length <= 1) {
                            break;
                        }
                        result = fValue[1];
                        break;
                    }
                }
            }
            if (result.length() == 0) {
                return "";
            }
            if (ap.getTitle().length() > 0) {
                result = ap.getTitle() + " " + result;
            }
            return result;
        }

        /**
         * Remembers the position and row, then opens AnketaItemActivity with request code 1. It
         * passes the per-good form, the current answers, the rest, the plan and history when
         * known, whether the document is editable, and the client id, which is empty when there is
         * no client. onRequestCodeRowChanged takes the result.
         */
        @Override
        public void onRowClick(final int position) {
            EditPosition = position;
            EditRow = getItem(position);
            if (EditRow == null) {
                return;
            }

            AnketaWidget anketaMain = findViewById(R.id.anketaMain);
            // передаваемый параметр: форма + ответ
            Intent intent = new Intent();
            intent.setClass(Globals.context, AnketaItemActivity.class);
            intent.setAction("EditRow");
            intent.putExtra("GoodId", EditRow.getGood().Id);
            intent.putExtra("Form", anketaMain.getItemForm());
            intent.putExtra("FormAnswer", EditRow.getFormAnswer());
            intent.putExtra("Rest", EditRow.getRest());
            SalesHelp sh = SalesHelps.get(EditRow.getGood().Id);
            if (sh != null) {
                intent.putExtra("Plan", sh.getPlan());
                intent.putExtra("History", sh.getHistory());
            }
            intent.putExtra("Editable", Doc.Editable());
            if (Doc.Client_2 == null) {
                intent.putExtra("ClientId", "");
            } else {
                intent.putExtra("ClientId", Doc.Client_2.Id);
            }

            startActivityForResult(intent, 1);
        }
    }

    private final OnSelectedListener OnFormChanged = new OnSelectedListener() {

        // Picking a form reloads the questionnaire and marks the document modified.
        @Override
        public void onSelected(View view) {
            updateAnketa();

            setModified(true);
            updateTitle();
        }
    };

    // Клиент выбран (открывается заказ для клиента)
    private final OnSelectedListener OnSelectClient = new OnSelectedListener() {

        // Runs the client-change handling, then shows the client's messages once any client
        // comment dialog is dismissed.
        @Override
        public void onSelected(View view) {
            OnClientChanged(new Runnable() {
                @Override
                public void run() {
                    showClientMessages(Doc.Client_2);
                }
            });
        }
    };

    /**
     * Applies a new client. A failed location check resets the client to an empty one without
     * firing widget events, shows the error and stops. A client comment is shown in a dialog and
     * RestWork runs when it is dismissed, otherwise RestWork runs at once; the rest of this method
     * does not wait for the dialog. Answers edited so far are serialized into Doc.FormAnswer
     * before the client's form is selected, because updateAnketa reloads the questionnaire from
     * that field. Sales help is reloaded before the goods list.
     */
    private void OnClientChanged(Runnable RestWork) {
        helper.setModified(true);

        try {
            checkClientLocation(Doc.Client_2);
        } catch (MessageException e) {
            Doc.Client_2 = new Client(dbParams, db);
            ClientWidget widgetClient = AnketaActivity.this.findViewById(R.id.widgetClient);
            widgetClient.updateWithoutEvents();
            Log.alertError(AnketaActivity.this, e);
            return;
        }

        String comment = Doc.Client_2.getComment();
        if (comment.length() > 0) {
            AlertDialogBuilder builder = new AlertDialogBuilder(AnketaActivity.this);
            builder.setMessage(comment);
            builder.setPositiveButton("ОК", null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (RestWork != null) {
                        RestWork.run();
                    }
                }
            });
            builder.show();
        } else if (RestWork != null) {
            RestWork.run();
        }

        CarouselPhotosWidget viewPhotos = findViewById(R.id.viewPhotos);
        viewPhotos.set(Doc);

        // вывод информации о клиенте
        updateClientInfo();

        // если клиента меняют, то переносим анкету
        AnketaWidget anketaMain = findViewById(R.id.anketaMain);
        if (helper.getAnketaModified()) {
            Doc.FormAnswer = anketaMain.serialize();
        }

        OutlinedComboBoxWidget widgetForm = findViewById(R.id.widgetForm);
        widgetForm.set(Doc.Client_2.getForm());

        updateAnketa();

        // Обновление значений реквизитов по умолчанию
        RequisitesUtils.Companion req = RequisitesUtils.Companion;

        // Recalculates requisite defaults for the new client; the widget is set only when its text
        // differs from the document's.
        String requisites = req.updateDefaultValues(contextDrariLix.getDbParams(), contextDrariLix.getDb(),
                Doc.getRequisites(), Doc, Doc.getHeaderTable().Id);
        Doc.setRequisites(requisites);
        RequisitesWidget viewReq = findViewById(R.id.viewReq);
        if (!Doc.getRequisites().equals(viewReq.get()))
            viewReq.set(Doc.getRequisites());

        updateSalesHelp();
        updateGoods();
    }

    /**
     * Reads the client's debt and address from Clients and shows the debt as HTML above the
     * address. It also tells the questionnaire which client it belongs to. A client id with no
     * Clients row shows empty values, and no client clears both.
     */
    private void updateClientInfo() {
        TextView clientinfo = findViewById(R.id.textAboutClient);
        String debt = "";
        String address = "";

        AnketaWidget anketaMain = findViewById(R.id.anketaMain);

        if (Doc.Client_2 != null) {
            Cursor cntcur = db
                    .rawQuery("SELECT Debt,Address FROM Clients WHERE ID=?", new String[]{Doc.Client_2.Id});
            if (cntcur.moveToNext()) {
                debt = cntcur.getString(0);
                address = cntcur.getString(1);
            }
            cntcur.close();

            anketaMain.setObjectId(Doc.Client_2.Id);

            clientinfo.setText(HtmlCompat
                    .fromHtml("<p>" + debt + "</p>" + address, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            clientinfo.setText("");
            anketaMain.setObjectId(null);
        }
    }

    /**
     * Rebuilds SalesHelps for the current client. The query combines the client's SalesHelp rows
     * with one row per good that shares a sales-channel property value with the client, then
     * groups by good. MAX keeps a non-empty plan or history over the empty strings of the channel
     * rows, and SUM counts channel matches. A good with plan "10", no history and one channel
     * match gives plan "10" and channel true. Goods missing from Goods are excluded by the inner
     * joins.
     */
    private void updateSalesHelp() {
        SalesHelps.clear();
        if (Doc.Client_2 == null)
            return;

        // The Goods and Clients metadata table ids are written into the query as numbers and pick
        // the property rows for each object type.
        String goodsSid = Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
        String clientsSid = Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id);

        String stri = "SELECT Good, MAX(SalesPlan), MAX(SalesHistory), SUM(Channel) FROM (\r" +
                "  SELECT SalesHelp.Good AS Good, SalesHelp.SalesPlan AS SalesPlan, SalesHelp.SalesHistory AS SalesHistory, 0 AS Channel\r" +
                "  FROM SalesHelp\r" +
                "     INNER JOIN Goods ON Goods.ID=SalesHelp.Good\n" +
                "  WHERE SalesHelp.Client=?\r" +
                "  UNION ALL\r" +
                "  SELECT Properties.ObjectID AS Good, '' AS SalesPlan, '' AS SalesHistory, 1 AS Channel\r" +
                "  FROM Properties\r" +
                "     INNER JOIN Goods ON Goods.ID=Properties.ObjectID\n" +
                "  WHERE Properties.PropertyID='КаналСбыта' AND Properties.TableID=" + goodsSid + " AND Properties.Value IN (\r" +
                "    SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=" + clientsSid + " AND ObjectID=?\r" +
                "  )\r" +
                ") AS BigTable\r" +
                "GROUP BY Good";

        // The client id is bound twice: once for the SalesHelp rows and once for the client's own
        // channel values.
        Cursor cursor = db.rawQuery(stri, new String[]{Doc.Client_2.Id, Doc.Client_2.Id});
        while (cursor.moveToNext()) {
            // Column 2 is the history and column 1 the plan, passed to SalesHelp in that order.
            SalesHelp sh = new SalesHelp(cursor.getString(0), cursor.getString(2), cursor.getString(1), cursor.getInt(3) > 0);
            SalesHelps.put(sh.getGoodId(), sh);
        }
        cursor.close();
    }

    /**
     * Обновление заголовка и доступности полей документа
     */
    @Override
    public void updateTitle() {
        // Client and form stay locked while the document belongs to a task, that is, while its
        // task id is not empty, even when the document is editable.
        super.updateTitle();
        boolean e = Doc.Editable();
        ((DateWidget) findViewById(R.id.TextDocDate)).setEnabled(e);
        ((ClientWidget) findViewById(R.id.widgetClient)).setEnabled(e && Doc.getTaskId().equals(""));
        findViewById(R.id.viewReq).setEnabled(e);
        OutlinedTextWidget widgetComment = findViewById(R.id.widgetComment);
        widgetComment.setEnabled(e);
        widgetComment.setFocusable(e);
        findViewById(R.id.widgetForm).setEnabled(e && Doc.getTaskId().equals(""));
        findViewById(R.id.anketaMain).setEnabled(e);
        findViewById(R.id.widgetCategories).setEnabled(e);
    }

    // проверка всех доп полей анкеты в канале сбыта на заполнение
    private void checkChannelRequiredFields() throws MessageException {
        // Checks the required fields of the per-good form for the goods in the client's sales
        // channel. The form is loaded into a separate AnketaWidget. For each such good, the widget
        // is cleared and filled with that good's answers, or with none if the good has no row,
        // before the check. The first failure closes the cursor and throws with the good's name in
        // front of the message. The check is skipped when there is no per-good form, when the form
        // fails to load or when there is no client.
        AnketaWidget anketaMain = findViewById(R.id.anketaMain);
        if (0 == anketaMain.getItemForm().length())
            return;

        AnketaWidget am = new AnketaWidget(this);
        try {
            am.loadForm(anketaMain.getItemForm(), Doc.Client_2);
        } catch (Exception e) {

            return;
        }
        if (Doc.Client_2 == null)
            return;
        String stri =
                "SELECT Properties.ObjectID, Goods.DESCR" + " FROM Properties  INNER JOIN Goods ON (Goods.ID=Properties.ObjectID)" + " WHERE (Properties.PropertyID='КаналСбыта' AND Properties.TableID=" +
                        Integer.toString(Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id) + " AND" +
                        " Properties.Value IN (SELECT Value FROM Properties WHERE PropertyID='КаналСбыта' AND TableID=" + Integer
                        .toString(Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id) +
                        " AND ObjectID=?)" + ")";
        Cursor cursor = db.rawQuery(stri, new String[]{Doc.Client_2.Id});
        while (cursor.moveToNext()) {
            GoodRow row = Doc.Table.get(cursor.getString(0));
            String FormAnswer = row != null ? row.getFormAnswer() : "";
            am.clearFields();
            am.load(FormAnswer);
            try {
                am.checkRequiredFields();
            } catch (MessageException e) {
                String GoodDescr = cursor.getString(1);
                cursor.close();
                throw new MessageException(GoodDescr + ":\n" + e.getMessage());
            }
        }
        cursor.close();
    }

    /**
     * Runs the base checks, then the channel questionnaire check, then the required requisites.
     * The first failure stops saving with a MessageException whose text names the problem.
     */
    @Override
    public void trySaveDoc(java.util.List<Warning> warnings) throws Exception {
        super.trySaveDoc(warnings);

        checkChannelRequiredFields();

        // проверка обязательных полей
        RequisitesWidget viewReq = findViewById(R.id.viewReq);
        String RequisiteName = viewReq.checkRequiredFields();
        if (RequisiteName != null) {
            throw new MessageException(String.format(getString(ru.drarilix.resources.R.string.msgFieldEmpty), RequisiteName));
        }
    }
}
