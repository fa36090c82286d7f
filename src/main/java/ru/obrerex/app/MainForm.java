/*
 * Runs the app's home screen: a grid of menu buttons, a database picker and status texts.
 * prepareMenu fills a map of menu entries keyed by icon resource id, each holding the intent it
 * launches. The grid, the options menu and the submenu intents all pick entries out of that map,
 * so it must be filled first. Choosing a database in the spinner, or resuming the activity, leads
 * to updateAlert. updateAlert enables or disables entries according to the current database, shows
 * or collapses a warning text, and switches between the task list and the grid. State shared with
 * the rest of the app lives in Globals, chiefly the current database.
 */
package ru.obrerex.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.drarilix.common.Assert;
import ru.drarilix.common.DrariLixUncaughtExceptionHandler;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixEditionEnum;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.gps.GpsUtils;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.DatabasesSettingsActivity;
import ru.drarilix.multiversion.preferences.DeviceIdActivity;
import ru.drarilix.multiversion.preferences.InfoSettingsActivityOldTheme;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrinterSettingsActivity;
import ru.obrerex.R;
import ru.obrerex.communication.DataExchangeActivity;
import ru.obrerex.dbwidgets.ClientsActivity;
import ru.obrerex.dbwidgets.TaskListWidget;
import ru.obrerex.documents.AnketaActivity;
import ru.obrerex.documents.BuyActivity;
import ru.obrerex.documents.JournalActivity;
import ru.obrerex.documents.PKOActivity;
import ru.obrerex.documents.SaleOrderActivity;

/**
 * Home screen activity. updateAlert changes the enabled flags of entries in menuItems in place,
 * and both the grid and the option-menu submenus are built from entries of that map.
 */
@SuppressWarnings("HardCodeStringLiteral")
public class MainForm extends DrariLixMaterialActivity {

    static final int DATA_EXCHANGE_REQUEST_CODE = 100;

    /**
     * Menu entries keyed by the decimal string of their icon's drawable id, e.g.
     * Integer.toString(R.drawable.goods); the system settings and phone entries use android.R
     * drawable ids. Icons must differ between entries, since a second put with the same key
     * replaces the first. Every key that updateAlert or the submenu builders read must be present,
     * because get returns null for a missing key.
     */
    private final HashMap<String, DrariLixMenuItem> menuItems = new HashMap<>();

    /**
     * Spinner listener for the database choice. A selection switches Globals to the database with
     * that name and refreshes the menu state only when selectDatabase returns true. Clearing the
     * selection always refreshes.
     */
    private final AdapterView.OnItemSelectedListener onDatabaseSelect = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // onResume fills the spinner's adapter with DatabaseParams, so this cast holds for
            // every position.
            DatabaseParams param = (DatabaseParams) adapterView.getItemAtPosition(i);
            if (Globals.selectDatabase(param.getName())) {
                updateAlert();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Closes the open database before clearing the global, so the following updateAlert
            // sees no database and disables the database-bound entries.
            if (Globals.CurrentDatabase != null) Globals.CurrentDatabase.CloseDatabase();
            Globals.CurrentDatabase = null;
            updateAlert();
        }
    };

    /**
     * Creates every menu entry with title, icon and launch intent and stores it in menuItems;
     * called once from onCreate. Order matters: References, Data exchange and Settings are built
     * by submenu helpers that read entries already stored. So Goods and Clients must precede
     * References, and the exchange, phone, database, printer, device id, info, update and system
     * settings entries must precede the last two.
     */
    private void prepareMenu() {

        DrariLixMenuItem item;
        Intent intent;

        // Order and Sale open the same SaleOrderActivity with action New and differ only in the
        // DocType extra.
        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, SaleOrderActivity.class);
        intent.setAction("New");
        intent.putExtra("DocType", "Order");
        item.setIntent(intent);
        item.setIcon(R.drawable.doc_zayavka);
        item.setTitle("Заказ");
        menuItems.put(Integer.toString(R.drawable.doc_zayavka), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, SaleOrderActivity.class);
        intent.setAction("New");
        intent.putExtra("DocType", "Sale");
        item.setIntent(intent);
        item.setIcon(R.drawable.doc_prodaja);
        item.setTitle("Продажа");
        menuItems.put(Integer.toString(R.drawable.doc_prodaja), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, BuyActivity.class);
        intent.setAction("New");
        item.setIntent(intent);
        item.setIcon(R.drawable.doc_pokupka);
        item.setTitle("Покупка");
        menuItems.put(Integer.toString(R.drawable.doc_pokupka), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, PKOActivity.class);
        intent.setAction("New");
        item.setIntent(intent);
        item.setIcon(R.drawable.doc_pko);
        item.setTitle("ПКО");
        menuItems.put(Integer.toString(R.drawable.doc_pko), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, AnketaActivity.class);
        intent.setAction("New");
        item.setIntent(intent);
        item.setIcon(R.drawable.doc_ankets);
        item.setTitle("Анкета");
        menuItems.put(Integer.toString(R.drawable.doc_ankets), item);

        // Goods, Clients, Journal, Messages and Reports carry no action, unlike the document
        // entries above that use New.
        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, GoodsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.goods);
        item.setTitle("Товары");
        menuItems.put(Integer.toString(R.drawable.goods), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, ClientsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.clients);
        item.setTitle("Клиенты");
        menuItems.put(Integer.toString(R.drawable.clients), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, JournalActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.journal_doc);
        item.setTitle("Журнал");
        menuItems.put(Integer.toString(R.drawable.journal_doc), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, MessageListActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.journal_msg);
        item.setTitle("Сообщения");
        menuItems.put(Integer.toString(R.drawable.journal_msg), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, ReportViewer.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.report);
        item.setTitle("Отчёты");
        menuItems.put(Integer.toString(R.drawable.report), item);

        item = new DrariLixMenuItem();
        // Opens MenuActivity listing Goods and Clients; getReferencesIntent reads those two
        // entries, so they must already be in the map at this point.
        item.setIntent(getReferencesIntent());
        item.setIcon(R.drawable.references);
        item.setTitle("Справочники");
        menuItems.put(Integer.toString(R.drawable.references), item);

        // This entry and the exchange entries after it all target DataExchangeActivity and differ
        // only by the action string.
        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("FullLoad");
        item.setIntent(intent);
        item.setIcon(R.drawable.data_into);
        item.setTitle("Полная загрузка");
        menuItems.put(Integer.toString(R.drawable.data_into), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("Update");
        item.setIntent(intent);
        item.setIcon(R.drawable.data_refresh);
        item.setTitle("Обновление данных");
        menuItems.put(Integer.toString(R.drawable.data_refresh), item);

        // Client multiselect hands loadHistPlanReceiver to ClientsActivity as an extra. That
        // receiver is a field initializer, so it is already set when onCreate calls prepareMenu.
        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, ClientsActivity.class);
        intent.setAction("Multiselect");
        intent.putExtra("ResultReceiver", loadHistPlanReceiver);
        item.setIntent(intent);
        item.setIcon(R.drawable.data_history);
        item.setTitle("Загрузить историю/план продаж");
        menuItems.put(Integer.toString(R.drawable.data_history), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendDocs");
        item.setIntent(intent);
        item.setIcon(R.drawable.data_out);
        item.setTitle("Выгрузка документов");
        menuItems.put(Integer.toString(R.drawable.data_out), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendPhotos");
        item.setIntent(intent);
        item.setIcon(R.drawable.data_photo);
        item.setTitle("Выгрузка фотографий");
        menuItems.put(Integer.toString(R.drawable.data_photo), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendErrorLog");
        item.setIntent(intent);
        item.setIcon(R.drawable.logfile_out);
        item.setTitle("Выгрузка лог-файла");
        menuItems.put(Integer.toString(R.drawable.logfile_out), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendErrorLogByEMail");
        item.setIntent(intent);
        item.setIcon(R.drawable.logfile_email);
        item.setTitle("Отправить лог-файл по эл. почте");
        menuItems.put(Integer.toString(R.drawable.logfile_email), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DatabasesSettingsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.setup_db);
        item.setTitle("Базы данных");
        menuItems.put(Integer.toString(R.drawable.setup_db), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        // Only the printer and device id entries carry the PasswordProtected extra.
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, PrinterSettingsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.setup_printer);
        item.setTitle("Принтер");
        menuItems.put(Integer.toString(R.drawable.setup_printer), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, DeviceIdActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.deviceid);
        item.setTitle("Код устройства");
        menuItems.put(Integer.toString(R.drawable.deviceid), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, InfoSettingsActivityOldTheme.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.info);
        item.setTitle("Информация");
        menuItems.put(Integer.toString(R.drawable.info), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("UpdateApplication");
        item.setIntent(intent);
        item.setIcon(R.drawable.software_update);
        item.setTitle("Обновить программу");
        menuItems.put(Integer.toString(R.drawable.software_update), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        // System settings and phone have no target class, so they are implicit intents that
        // Android resolves by action alone.
        intent.setAction(Settings.ACTION_SETTINGS);
        item.setIntent(intent);
        item.setIcon(android.R.drawable.ic_menu_preferences);
        item.setTitle("Системные настройки");
        menuItems.put(Integer.toString(android.R.drawable.ic_menu_preferences), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        item.setIntent(intent);
        item.setIcon(android.R.drawable.ic_menu_call);
        item.setTitle("Телефон");
        menuItems.put(Integer.toString(android.R.drawable.ic_menu_call), item);

        item = new DrariLixMenuItem();
        // getDataExchangeIntent adds the phone entry only in home-screen mode, so this entry's
        // submenu is fixed by the mode in effect when prepareMenu runs; the same holds for
        // Settings and the system settings entry.
        item.setIntent(getDataExchangeIntent());
        item.setIcon(R.drawable.data);
        item.setTitle("Обмен данными");
        menuItems.put(Integer.toString(R.drawable.data), item);

        item = new DrariLixMenuItem();
        item.setIntent(getSettingsIntent());
        item.setIcon(R.drawable.settings);
        item.setTitle("Настройки");
        menuItems.put(Integer.toString(R.drawable.settings), item);
    }

    /**
     * Builds a MenuActivity intent titled Settings whose "Items" extra is a DrariLixMenuItem
     * array. It lists database, printer, device id, info and update, plus system settings when
     * Globals.isHomeScreenMode() is true. Entries are looked up at call time, so any not yet
     * stored become null array elements.
     */
    private Intent getSettingsIntent() {
        ArrayList<DrariLixMenuItem> items = new ArrayList<>();
        items.add(menuItems.get(Integer.toString(R.drawable.setup_db)));
        items.add(menuItems.get(Integer.toString(R.drawable.setup_printer)));
        items.add(menuItems.get(Integer.toString(R.drawable.deviceid)));
        items.add(menuItems.get(Integer.toString(R.drawable.info)));
        items.add(menuItems.get(Integer.toString(R.drawable.software_update)));

        if (Globals.isHomeScreenMode()) {
            items.add(menuItems.get(Integer.toString(android.R.drawable.ic_menu_preferences)));
        }

        Intent result = new Intent();
        result.setClass(this, MenuActivity.class);
        result.putExtra("Title", "Настройки");
        result.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));
        return result;
    }

    /**
     * Builds the Trade submenu intent with nine entries: five document types, references, both
     * journals and reports. onCreate unpacks the same array to fill the grid, and
     * onCreateOptionsMenu uses it as a submenu.
     */
    private Intent getTradeIntent() {
        ArrayList<DrariLixMenuItem> items = new ArrayList<>();
        items.add(menuItems.get(Integer.toString(R.drawable.doc_zayavka)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_prodaja)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_pokupka)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_pko)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_ankets)));
        items.add(menuItems.get(Integer.toString(R.drawable.references)));
        items.add(menuItems.get(Integer.toString(R.drawable.journal_doc)));
        items.add(menuItems.get(Integer.toString(R.drawable.journal_msg)));
        items.add(menuItems.get(Integer.toString(R.drawable.report)));
        Intent result = new Intent();
        result.setClass(this, MenuActivity.class);
        result.putExtra("Title", "Торговля");
        result.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));
        return result;
    }

    /**
     * Builds the References submenu intent with just Goods and Clients.
     */
    private Intent getReferencesIntent() {
        ArrayList<DrariLixMenuItem> items = new ArrayList<>();
        items.add(menuItems.get(Integer.toString(R.drawable.goods)));
        items.add(menuItems.get(Integer.toString(R.drawable.clients)));
        Intent result = new Intent();
        result.setClass(this, MenuActivity.class);
        result.putExtra("Title", "Справочники");
        result.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));
        return result;
    }

    /**
     * Builds the Data exchange submenu intent with seven exchange entries, or eight when
     * home-screen mode adds the phone entry.
     */
    private Intent getDataExchangeIntent() {
        ArrayList<DrariLixMenuItem> items = new ArrayList<>();
        items.add(menuItems.get(Integer.toString(R.drawable.data_into)));
        items.add(menuItems.get(Integer.toString(R.drawable.data_refresh)));
        items.add(menuItems.get(Integer.toString(R.drawable.data_history)));
        items.add(menuItems.get(Integer.toString(R.drawable.data_out)));
        items.add(menuItems.get(Integer.toString(R.drawable.data_photo)));
        items.add(menuItems.get(Integer.toString(R.drawable.logfile_out)));
        items.add(menuItems.get(Integer.toString(R.drawable.logfile_email)));

        if (Globals.isHomeScreenMode()) {
            items.add(menuItems.get(Integer.toString(android.R.drawable.ic_menu_call)));
        }

        Intent result = new Intent();
        result.setClass(this, MenuActivity.class);
        result.putExtra("Title", "Обмен данными");
        result.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));
        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so Globals.mainForm already points at this activity while the
        // base class's onCreate runs.
        Globals.mainForm = this;
        super.onCreate(savedInstanceState);

        // From here on, uncaught exceptions on any thread without its own handler go to
        // DrariLixUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new DrariLixUncaughtExceptionHandler());

        // Must run before getTradeIntent and the grid setup below, which read menuItems.
        prepareMenu();

        setContentView(R.layout.main2_50);

        Intent tmp = getTradeIntent();
        // Takes the trade entries in their submenu order from the intent's array, then appends
        // Data exchange and Settings. That gives eleven grid buttons: nine trade entries and two
        // submenu openers.
        ArrayList<MenuItem> items = new ArrayList<>(Arrays.asList((DrariLixMenuItem[]) tmp.getParcelableArrayExtra("Items")));
        items.add(menuItems.get(Integer.toString(R.drawable.data)));
        items.add(menuItems.get(Integer.toString(R.drawable.settings)));
        ItemButtonAdapter btnAdapter = new ItemButtonAdapter(this, items.toArray(new DrariLixMenuItem[items.size()]));
        GridView gridView = (GridView) findViewById(R.id.gridItems);
        gridView.setAdapter(btnAdapter);
        // Clicks start an entry only when it is enabled; see onItemButtonClicked.
        gridView.setOnItemClickListener(onItemButtonClicked);

        Spinner spinnerDB = (Spinner) findViewById(R.id.spinnerDatabase);
        // Only the listener is attached here; onResume, which follows onCreate, fills the adapter
        // and sets the selection.
        spinnerDB.setOnItemSelectedListener(onDatabaseSelect);
    }

    /**
     * Adds three option items whose intents open MenuActivity submenus. Android launches an item's
     * intent when its selection is not otherwise handled. The intents are built anew here, so they
     * use the home-screen mode in effect when the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add("Торговля");
        item.setIcon(R.drawable.trade);
        item.setIntent(getTradeIntent());
        item = menu.add("Обмен данными");
        item.setIcon(R.drawable.data);
        item.setIntent(getDataExchangeIntent());
        item = menu.add("Настройки");
        item.setIcon(R.drawable.settings);
        item.setIntent(getSettingsIntent());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputes the enabled state of the menu entries from the current database, sets the alert
     * text, and chooses between the task list and the button grid. Every entry is first re-enabled
     * and then the applicable group is disabled, so no entry stays disabled from an earlier call
     * unless this call disables it again.
     */
    private void updateAlert() {
        TextView textAlert = (TextView) findViewById(R.id.textAlert);
        String error = "";

        // Both branches show the same error dialog: one for a database object whose connection is
        // not open, one for no database at all.
        if (Globals.CurrentDatabase != null && !Globals.CurrentDatabase.Database.isOpen()) {
            Assert.alertError(this, "Не удалось открыть базу данных");
        } else if (Globals.CurrentDatabase == null) {
            Assert.alertError(this, "Не удалось открыть базу данных");
        }

        for (MenuItem item : menuItems.values()) {
            item.setEnabled(true);
        }

        // No database: documents, references, reports, journals and the Data exchange opener are
        // disabled. Goods, Clients, Settings and the single exchange entries stay enabled.
        if (Globals.CurrentDatabase == null) {
            menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.references)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.report)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.journal_doc)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.journal_msg)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.data)).setEnabled(false);
            error = "Не выбрана база данных";
            // WRAP_CONTENT makes the alert visible again after a previous call collapsed it to
            // zero height.
            textAlert.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textAlert.setText(error);
        } else {
            // Today's local midnight: hours, minutes and seconds are zeroed, then integer division
            // drops the leftover milliseconds. E.g. 14:35:12.789 becomes 00:00:00.789 after the
            // setters and 00:00:00.000 after the division; dateLastLoad below is truncated the
            // same way.
            Date currentDate = Calendar.getInstance().getTime();
            currentDate.setHours(0);
            currentDate.setMinutes(0);
            currentDate.setSeconds(0);
            currentDate.setTime(1000L * (currentDate.getTime() / 1000));

            Date dateLastLoad = Globals.CurrentDatabase.getLastLoadDate();
            // new Date(100, 0, 1) is 1 January 2000 at local midnight, since the year counts from
            // 1900 and the month from 0. Any last-load date before it is treated as no valid load
            // at all.
            boolean invalidLoadDate = (dateLastLoad.getTime() < new Date(100, 0, 1).getTime());

            dateLastLoad.setHours(0);
            dateLastLoad.setMinutes(0);
            dateLastLoad.setSeconds(0);
            dateLastLoad.setTime(1000L * (dateLastLoad.getTime() / 1000));
            // Both dates are midnights, so a last load midnight before today's means the last load
            // was on an earlier calendar day.
            boolean noLoadToday = dateLastLoad.getTime() < currentDate.getTime();
            // When this per-database flag is false, a load from an earlier day does not block
            // anything; only an invalid date does.
            boolean requireEverydayLoad = Globals.CurrentDatabase.getEverydayFullLoad();

            // & binds tighter than |, so this is invalidLoadDate | (requireEverydayLoad &
            // noLoadToday). E.g. with the flag on and the last load yesterday at 18:00,
            // yesterday's midnight is before today's, so documents and reports are blocked; with
            // the flag off, only a date before 2000 blocks them.
            if (invalidLoadDate | requireEverydayLoad & noLoadToday) {
                // References, journals, Goods and Data exchange keep the enabled state from the
                // loop above, so only document creation and reports are blocked until a full load.
                menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.report)).setEnabled(false);
                error = "Необходимо выполнить полную загрузку";
                textAlert.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textAlert.setText(error);
            } else {
                // With a valid load, each document type and the Goods reference follow
                // per-database settings from UserSettings, while references, journals and reports
                // are enabled outright.
                menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(UserSettings.INSTANCE.isOrderEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(UserSettings.INSTANCE.isSaleEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(UserSettings.INSTANCE.isBuyEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(UserSettings.INSTANCE.isPKOEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(UserSettings.INSTANCE.isAnketaEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.goods)).setEnabled(UserSettings.INSTANCE.isGoodsRefEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.references)).setEnabled(true);
                menuItems.get(Integer.toString(R.drawable.journal_doc)).setEnabled(true);
                menuItems.get(Integer.toString(R.drawable.journal_msg)).setEnabled(true);
                menuItems.get(Integer.toString(R.drawable.report)).setEnabled(true);

                error = "";
                textAlert.setText(error);
                // Zero height collapses the alert so it takes no space while there is nothing to
                // report.
                textAlert.getLayoutParams().height = 0;
            }
        }

        // init runs before getCount on every refresh. Any task hides the grid and shows the list;
        // with none, the grid is shown.
        TaskListWidget tasks = (TaskListWidget) findViewById(R.id.widgetTasks);
        tasks.init();
        GridView gridItems = (GridView) findViewById(R.id.gridItems);
        if (tasks.getCount() > 0) {
            tasks.setVisibility(TaskListWidget.VISIBLE);
            gridItems.setVisibility(GridView.GONE);
        } else {
            tasks.setVisibility(TaskListWidget.GONE);
            gridItems.setVisibility(GridView.VISIBLE);
        }
        // Rebuilds the grid's item views after the enabled flags changed, whether or not the grid
        // is visible.
        gridItems.invalidateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A current database whose version is not "5.0" is selected again by name, and the rest of
        // onResume is skipped, including the spinner refill and updateAlert.
        if (Globals.CurrentDatabase != null) {
            if (!Globals.CurrentDatabase.getVersion().equals("5.0")) {
                Globals.selectDatabase(Globals.CurrentDatabase.getName());
                return;
            }
        }

        TextView textToday = (TextView) findViewById(R.id.textToday);
        Date currentDate = Calendar.getInstance().getTime();
        // Shows the date in the system's short date format, then the full weekday name in the
        // current locale.
        textToday.setText(DateFormat.getDateFormat(this).format(currentDate) + ", " + new SimpleDateFormat("EEEE", getResources().getConfiguration().locale).format(currentDate));

        TextView textVersion = (TextView) findViewById(R.id.TextVersion);
        StringBuilder version = new StringBuilder();
        version.append("Моби-С 5.0");
        AppPreferences preferences = new AppPreferences(true);
        String edition = preferences.getEdition().toString();
        // The edition name is appended after a space only when its toString is non-empty.
        if (edition.length() > 0) {
            version.append(" ").append(edition);
        }

        textVersion.setText(version.toString());

        Spinner spinnerDB = (Spinner) findViewById(R.id.spinnerDatabase);

        int selectedIndex = -1;
        int i;
        ArrayAdapter<DatabaseParams> dbAdapter;
        // The adapter is created on the first resume only. Later resumes reuse it, and clearing
        // and refilling it makes added or removed databases show up.
        if (!(spinnerDB.getAdapter() instanceof ArrayAdapter)) {
            dbAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            dbAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerDB.setAdapter(dbAdapter);
        }
        dbAdapter = (ArrayAdapter<DatabaseParams>) spinnerDB.getAdapter();
        dbAdapter.clear();
        DatabaseParams[] databases = DatabaseParams.getAllDatabasePreferences();
        // selectedIndex becomes the index of the database whose name matches the current one; with
        // no current database the test holds for every entry, so the last one wins. E.g. databases
        // A, B, C with current B give 1; with none, 2. An empty list or no match leaves -1, and
        // the selection is not touched.
        for (i = 0; i < databases.length; i++) {
            dbAdapter.add(databases[i]);
            if (Globals.CurrentDatabase == null || databases[i].getName().equals(Globals.CurrentDatabase.getName()))
                selectedIndex = i;
        }

        // Spinner fires onItemSelected only when the position changes. So when the wanted index is
        // already selected, the listener is called directly to apply the database and refresh the
        // menu; otherwise setSelection leads to the listener call.
        if (selectedIndex != -1) {
            if (selectedIndex == spinnerDB.getSelectedItemPosition()) {
                spinnerDB.setSelection(selectedIndex);
                onDatabaseSelect.onItemSelected(spinnerDB, spinnerDB.getSelectedView(), spinnerDB.getSelectedItemPosition(),
                        spinnerDB.getSelectedItemId());
            } else {
                spinnerDB.setSelection(selectedIndex);
            }
        }

        if (preferences.getEdition() == DrariLixEditionEnum.Pro || preferences.getEdition() == DrariLixEditionEnum.Demo) {
            boolean isGPSUsed = false;
            for (DatabaseParams params : DatabaseParams.getAllDatabasePreferences()) {
                if (params.getGPSScanPeriod() > 0) {
                    isGPSUsed = true;
                    break;
                }

            }
        }
        GpsUtils.Companion.updateGpsRunConditions(this);

        try {
            // If the current database has any Messages row matching this query, the message list
            // opens with action DontCloseUnreaded. Any exception, including one from a null
            // current database, is logged, and onResume goes on to updateTitle and updateAlert.
            Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT ID FROM Messages WHERE TableID=6 AND Status=2", null);
            if (cursor.moveToNext()) {
                Intent intent = new Intent();
                intent.setClass(this, MessageListActivity.class);
                intent.setAction("DontCloseUnreaded");
                startActivity(intent);
            }
            cursor.close();
        } catch (Exception e) {
            Assert.logError(e);
        }

        updateTitle();
        updateAlert();
    }

    /**
     * The title is the app name, followed by " - " and the DESCR of the Agents row whose ID equals
     * the current database's agent code, if such a row exists. On any exception, such as no
     * current database, the error is logged and the plain app name is used.
     */
    private void updateTitle() {
        String title = "" + getResources().getText(R.string.app_name_main);
        try {
            String code = Globals.CurrentDatabase.getAgentCode();
            Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT DESCR FROM Agents WHERE ID=?", new String[]{String.valueOf(code)});
            if (cursor.moveToNext()) {
                title += " - " + cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            Assert.logError(e);
        }
        setTitle(title);
    }

    /**
     * Grid click handler: disabled entries do nothing when tapped; enabled ones start their
     * intent.
     */
    private final AdapterView.OnItemClickListener onItemButtonClicked = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            MenuItem item = (MenuItem) adapterView.getItemAtPosition(i);
            if (item.isEnabled()) {
                startActivity(item.getIntent());
            }
        }
    };

    /**
     * Handles the client choice returned by ClientsActivity from the history/plan entry. It starts
     * DataExchangeActivity with action LoadHistPlan and forwards the "ClientId" string array as
     * the "Clients" extra. With a null Handler, onReceiveResult is not posted to a chosen thread
     * but runs on whichever thread delivers the result.
     */
    private final ResultReceiver loadHistPlanReceiver = new ResultReceiver(null) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Intent intent = new Intent();
            intent.setClass(Globals.context, DataExchangeActivity.class);
            intent.setAction("LoadHistPlan");
            intent.putExtra("Clients", resultData.getStringArray("ClientId"));
            startActivity(intent);
        }
    };
}
