/*
 * Builds and drives the app's home screen: a grid of buttons that open document, reference,
 * data-exchange and settings screens, a database chooser, a warning line about required data
 * loads, and a GPS link indicator that refreshes on a timer. prepareMenu fills one map of menu
 * entries keyed by icon resource id, and the get...Intent builders pick entries from that map into
 * MenuActivity submenus, so the map must be filled before any submenu is built. Each onResume
 * refreshes the database list, the date and version labels and the title. It then reruns
 * updateAlert to enable or disable entries for the selected database and its load date, and
 * restarts the timer whose task updates the GPS label on the UI thread; onPause stops that timer.
 * The inner ReportItem class chains client selection, a check for a cached report file, and either
 * a download or a display of that file.
 */
package ru.quadato.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixEditionEnum;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.RouteActivityOldTheme;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.gps.GpsUtils;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.ColorsActivity;
import ru.drarilix.multiversion.preferences.DatabasesSettingsActivity;
import ru.drarilix.multiversion.preferences.DeviceIdActivity;
import ru.drarilix.multiversion.preferences.InfoSettingsActivityOldTheme;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrinterSettingsActivity;
import ru.drarilix.resources.R;
import ru.quadato.communication.DataExchange;
import ru.quadato.communication.DataExchangeActivity;
import ru.quadato.communication.ExternalBarcodeScannerSettingsActivity;
import ru.quadato.dbwidgets.ClientsActivity;
import ru.quadato.dbwidgets.GoodsActivity;
import ru.quadato.dbwidgets.TaskListWidget;
import ru.quadato.documents.AnketaActivity;
import ru.quadato.documents.BuyActivity;
import ru.quadato.documents.InventoryActivity;
import ru.quadato.documents.JournalActivity;
import ru.quadato.documents.NewClientActivity;
import ru.quadato.documents.PKOActivity;
import ru.quadato.documents.SaleOrderActivity;

/**
 * Home activity. The menuItems map, the work-time fields and startGPS are written on the main
 * thread in onCreate and onResume; the work-time fields and startGPS are also read by the GPS
 * timer task on its own thread.
 */
public class MainForm extends DrariLixMaterialActivity {
    /**
     * Every menu entry, keyed by the string form of its icon's drawable id. Each entry has its own
     * key, so the same key finds it both in the submenu builders and in updateAlert. A lookup with
     * a key that was never put returns null.
     */
    private final HashMap<String, DrariLixMenuItem> menuItems = new HashMap<>();

    /**
     * Request code value 100, distinct from the codes 1 and 2 that ReportItem passes to
     * startActivityForResult.
     */
    static final int DATA_EXCHANGE_REQUEST_CODE = 100;

    /**
     * Creates every menu entry and files it in menuItems. Leaf entries come first. The group
     * entries near the end (references, data exchange, external devices, settings) call builders
     * that read leaf entries back from the map, so each group must be created after every entry it
     * lists, or its builder puts null into its array. Entries with action New open a blank
     * document; entries with no action open list or settings screens.
     */
    private void prepareMenu() {
        Intent intent;

        DrariLixMenuItem miOrder = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, SaleOrderActivity.class);
        intent.setAction("New");
        intent.putExtra("DocType", "Order");
        miOrder.setIntent(intent);
        miOrder.setIcon(R.drawable.doc_zayavka);
        miOrder.setTitle("Заказ");
        // The key is the icon id as a decimal string, the same form every lookup below builds with
        // Integer.toString.
        menuItems.put(Integer.toString(R.drawable.doc_zayavka), miOrder);

        DrariLixMenuItem miSale = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, SaleOrderActivity.class);
        intent.setAction("New");
        intent.putExtra("DocType", "Sale");
        miSale.setIntent(intent);
        miSale.setIcon(R.drawable.doc_prodaja);
        miSale.setTitle("Продажа");
        menuItems.put(Integer.toString(R.drawable.doc_prodaja), miSale);

        DrariLixMenuItem miBuy = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, BuyActivity.class);
        intent.setAction("New");
        miBuy.setIntent(intent);
        miBuy.setIcon(R.drawable.doc_pokupka);
        miBuy.setTitle("Покупка");
        menuItems.put(Integer.toString(R.drawable.doc_pokupka), miBuy);

        DrariLixMenuItem miPKO = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, PKOActivity.class);
        intent.setAction("New");
        miPKO.setIntent(intent);
        miPKO.setIcon(R.drawable.doc_pko);
        miPKO.setTitle("ПКО");
        menuItems.put(Integer.toString(R.drawable.doc_pko), miPKO);

        DrariLixMenuItem miAnketa = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, AnketaActivity.class);
        intent.setAction("New");
        miAnketa.setIntent(intent);
        miAnketa.setIcon(R.drawable.doc_ankets);
        miAnketa.setTitle("Анкета");
        menuItems.put(Integer.toString(R.drawable.doc_ankets), miAnketa);

        DrariLixMenuItem miInventory = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, InventoryActivity.class);
        intent.setAction("New");
        miInventory.setIntent(intent);
        miInventory.setIcon(R.drawable.doc_inventory);
        miInventory.setTitle("Наличие и цены");
        menuItems.put(Integer.toString(R.drawable.doc_inventory), miInventory);

        DrariLixMenuItem miNewClient = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, NewClientActivity.class);
        intent.setAction("New");
        miNewClient.setIntent(intent);
        miNewClient.setIcon(R.drawable.new_client);
        miNewClient.setTitle("Новый клиент");
        menuItems.put(Integer.toString(R.drawable.new_client), miNewClient);

        DrariLixMenuItem miGoods = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, GoodsActivity.class);
        miGoods.setIntent(intent);
        miGoods.setIcon(R.drawable.goods);
        miGoods.setTitle("Товары");
        menuItems.put(Integer.toString(R.drawable.goods), miGoods);

        DrariLixMenuItem miClients = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, ClientsActivity.class);
        miClients.setIntent(intent);
        miClients.setIcon(R.drawable.clients);
        miClients.setTitle("Клиенты");
        menuItems.put(Integer.toString(R.drawable.clients), miClients);

        DrariLixMenuItem miJournal = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, JournalActivity.class);
        miJournal.setIntent(intent);
        miJournal.setIcon(R.drawable.journal_doc);
        miJournal.setTitle("Журнал");
        menuItems.put(Integer.toString(R.drawable.journal_doc), miJournal);

        DrariLixMenuItem miMsg = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, MessageListActivity.class);
        miMsg.setIntent(intent);
        miMsg.setIcon(R.drawable.journal_msg);
        miMsg.setTitle("Сообщения");
        menuItems.put(Integer.toString(R.drawable.journal_msg), miMsg);

        DrariLixMenuItem miReports = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, ReportViewer.class);
        miReports.setIntent(intent);
        miReports.setIcon(R.drawable.report);
        miReports.setTitle("Отчёты");
        menuItems.put(Integer.toString(R.drawable.report), miReports);

        DrariLixMenuItem miRoute = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, RouteActivityOldTheme.class);
        miRoute.setIntent(intent);
        miRoute.setIcon(R.drawable.osm_logo);
        miRoute.setTitle("Маршрут");
        menuItems.put(Integer.toString(R.drawable.osm_logo), miRoute);

        /*
         * Пункты второго уровня
         */

        DrariLixMenuItem miReferences = new DrariLixMenuItem();
        // Built here, after the goods and clients entries that it reads from the map are already
        // in place.
        intent = getReferencesIntent();
        miReferences.setIntent(intent);
        miReferences.setIcon(R.drawable.references);
        miReferences.setTitle("Справочники");
        menuItems.put(Integer.toString(R.drawable.references), miReferences);

        // The data-exchange entries all open DataExchangeActivity and differ only in the action
        // string, which names the operation to run.
        DrariLixMenuItem miFullLoad = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("FullLoad");
        miFullLoad.setIntent(intent);
        miFullLoad.setIcon(R.drawable.data_into);
        miFullLoad.setTitle("Полная загрузка");
        menuItems.put(Integer.toString(R.drawable.data_into), miFullLoad);

        DrariLixMenuItem miUpdateData = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("Update");
        miUpdateData.setIntent(intent);
        miUpdateData.setIcon(R.drawable.data_refresh);
        miUpdateData.setTitle("Обновление данных");
        menuItems.put(Integer.toString(R.drawable.data_refresh), miUpdateData);

        DrariLixMenuItem miLoadHistPlan = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, ClientsActivity.class);
        intent.setAction("Multiselect");
        // loadHistPlanReceiver is a field initializer, so it already exists when onCreate calls
        // prepareMenu; the clients screen opened in Multiselect mode receives it to report the
        // chosen clients back.
        intent.putExtra("ResultReceiver", loadHistPlanReceiver);
        miLoadHistPlan.setIntent(intent);
        miLoadHistPlan.setIcon(R.drawable.data_history);
        miLoadHistPlan.setTitle("Загрузить историю/план продаж");
        menuItems.put(Integer.toString(R.drawable.data_history), miLoadHistPlan);

        DrariLixMenuItem miSendDocs = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendDocs");
        miSendDocs.setIntent(intent);
        miSendDocs.setIcon(R.drawable.data_out);
        miSendDocs.setTitle("Выгрузка документов");
        menuItems.put(Integer.toString(R.drawable.data_out), miSendDocs);

        DrariLixMenuItem miSendPhotos = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendPhotos");
        miSendPhotos.setIntent(intent);
        miSendPhotos.setIcon(R.drawable.data_photo);
        miSendPhotos.setTitle("Выгрузка фотографий");
        menuItems.put(Integer.toString(R.drawable.data_photo), miSendPhotos);

        DrariLixMenuItem miSendErrorLog = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendErrorLog");
        miSendErrorLog.setIntent(intent);
        miSendErrorLog.setIcon(R.drawable.logfile_out);
        miSendErrorLog.setTitle("Выгрузка лог-файла");
        menuItems.put(Integer.toString(R.drawable.logfile_out), miSendErrorLog);

        DrariLixMenuItem miSendErrorLogByEmail = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("SendErrorLogByEMail");
        miSendErrorLogByEmail.setIntent(intent);
        miSendErrorLogByEmail.setIcon(R.drawable.logfile_email);
        miSendErrorLogByEmail.setTitle("Отправить лог-файл по эл. почте");
        menuItems.put(Integer.toString(R.drawable.logfile_email), miSendErrorLogByEmail);

        DrariLixMenuItem miDatabases = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DatabasesSettingsActivity.class);
        miDatabases.setIntent(intent);
        miDatabases.setIcon(R.drawable.setup_db);
        miDatabases.setTitle("Базы данных");
        menuItems.put(Integer.toString(R.drawable.setup_db), miDatabases);

        DrariLixMenuItem miPrinter = new DrariLixMenuItem();
        intent = new Intent();
        // The printer, scanner and device code entries carry PasswordProtected set to true; no
        // other entry carries this extra.
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, PrinterSettingsActivity.class);
        miPrinter.setIntent(intent);
        miPrinter.setIcon(R.drawable.setup_printer);
        miPrinter.setTitle("Принтер");
        menuItems.put(Integer.toString(R.drawable.setup_printer), miPrinter);

        DrariLixMenuItem miScanner = new DrariLixMenuItem();
        intent = new Intent();
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, ExternalBarcodeScannerSettingsActivity.class);
        miScanner.setIntent(intent);
        miScanner.setIcon(R.drawable.scanner_barcode);
        miScanner.setTitle("Сканер штрихкода");
        menuItems.put(Integer.toString(R.drawable.scanner_barcode), miScanner);

        DrariLixMenuItem miDeviceId = new DrariLixMenuItem();
        intent = new Intent();
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, DeviceIdActivity.class);
        miDeviceId.setIntent(intent);
        miDeviceId.setIcon(R.drawable.deviceid);
        miDeviceId.setTitle("Код устройства");
        menuItems.put(Integer.toString(R.drawable.deviceid), miDeviceId);

        DrariLixMenuItem miInfo = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, InfoSettingsActivityOldTheme.class);
        miInfo.setIntent(intent);
        miInfo.setIcon(R.drawable.info);
        miInfo.setTitle("Информация");
        menuItems.put(Integer.toString(R.drawable.info), miInfo);

        DrariLixMenuItem miColors = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, ColorsActivity.class);
        miColors.setIntent(intent);
        miColors.setIcon(R.drawable.colors);
        miColors.setTitle("Оформление");
        menuItems.put(Integer.toString(R.drawable.colors), miColors);

        DrariLixMenuItem miSoftwareUpdate = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("UpdateApplication");
        miSoftwareUpdate.setIntent(intent);
        miSoftwareUpdate.setIcon(R.drawable.software_update);
        miSoftwareUpdate.setTitle("Обновить программу");
        menuItems.put(Integer.toString(R.drawable.software_update), miSoftwareUpdate);

        DrariLixMenuItem miSystemSettings = new DrariLixMenuItem();
        // System settings and the phone dialer are platform screens opened by action, with no
        // class set; only the home-screen-mode branches of getSettingsIntent and
        // getDataExchangeIntent list them.
        miSystemSettings.setIntent(new Intent(Settings.ACTION_SETTINGS));
        miSystemSettings.setIcon(android.R.drawable.ic_menu_preferences);
        miSystemSettings.setTitle("Системные настройки");
        menuItems.put(Integer.toString(android.R.drawable.ic_menu_preferences), miSystemSettings);

        DrariLixMenuItem miPhone = new DrariLixMenuItem();
        miPhone.setIntent(new Intent(Intent.ACTION_DIAL));
        miPhone.setIcon(android.R.drawable.ic_menu_call);
        miPhone.setTitle("Телефон");
        menuItems.put(Integer.toString(android.R.drawable.ic_menu_call), miPhone);

        DrariLixMenuItem miDataExchange = new DrariLixMenuItem();
        // Placed after all eight entries the data-exchange group can list, including the phone
        // entry created just above.
        miDataExchange.setIntent(getDataExchangeIntent());
        miDataExchange.setIcon(R.drawable.data);
        miDataExchange.setTitle("Обмен данными");
        menuItems.put(Integer.toString(R.drawable.data), miDataExchange);

        DrariLixMenuItem miExternalDevices = new DrariLixMenuItem();
        // The external devices group must exist before the settings group below, because
        // getSettingsIntent lists it as a nested submenu.
        miExternalDevices.setIntent(getExternalDeviceSettingsIntent());
        miExternalDevices.setIcon(R.drawable.external_devices);
        miExternalDevices.setTitle("Внешние устройства");
        menuItems.put(Integer.toString(R.drawable.external_devices), miExternalDevices);

        DrariLixMenuItem miSettings = new DrariLixMenuItem();
        miSettings.setIntent(getSettingsIntent());
        miSettings.setIcon(R.drawable.settings);
        miSettings.setTitle("Настройки");
        menuItems.put(Integer.toString(R.drawable.settings), miSettings);
    }

    /**
     * Packs the printer and scanner entries into a MenuActivity intent. The list is copied into an
     * array of exactly its size and stored as a parcelable array under Items, with the group title
     * under Title; every other builder uses the same two extras.
     */
    private Intent getExternalDeviceSettingsIntent() {
        ArrayList<DrariLixMenuItem> list = new ArrayList<>();

        list.add(menuItems.get(Integer.toString(R.drawable.setup_printer)));

        list.add(menuItems.get(Integer.toString(R.drawable.scanner_barcode)));

        Intent intent = new Intent();
        intent.setClass(this, MenuActivity.class);
        intent.putExtra("Title", "Внешние устройства");
        DrariLixMenuItem arr[] = new DrariLixMenuItem[list.size()];
        list.toArray(arr);
        intent.putExtra("Items", arr);

        return intent;
    }


    /**
     * Settings group: databases, external devices (itself a submenu), device code, information,
     * appearance and program update, with system settings added in home-screen mode, giving six or
     * seven entries.
     */
    private Intent getSettingsIntent() {
        ArrayList<DrariLixMenuItem> list = new ArrayList<>();

        list.add(menuItems.get(Integer.toString(R.drawable.setup_db)));

        list.add(menuItems.get(Integer.toString(R.drawable.external_devices)));

        list.add(menuItems.get(Integer.toString(R.drawable.deviceid)));

        list.add(menuItems.get(Integer.toString(R.drawable.info)));

        list.add(menuItems.get(Integer.toString(R.drawable.colors)));

        list.add(menuItems.get(Integer.toString(R.drawable.software_update)));

        // Only in home-screen mode is the system settings entry appended, after the other six.
        if (Globals.isHomeScreenMode())//домашний экран
            list.add(menuItems.get(Integer.toString(android.R.drawable.ic_menu_preferences)));

        Intent intent = new Intent();
        DrariLixMenuItem arr[];
        intent.setClass(this, MenuActivity.class);
        intent.putExtra("Title", "Настройки");
        arr = new DrariLixMenuItem[list.size()];
        list.toArray(arr);
        intent.putExtra("Items", arr);

        return intent;
    }

    /**
     * Trade group of twelve entries: the seven document entries, the references submenu, both
     * journals, reports and route. onCreate reuses this same list for the home grid, and
     * onCreateOptionsMenu uses it for the Trade option.
     */
    private Intent getTradeIntent() {
        ArrayList<DrariLixMenuItem> list = new ArrayList<>();

        list.add(menuItems.get(Integer.toString(R.drawable.doc_zayavka)));

        list.add(menuItems.get(Integer.toString(R.drawable.doc_prodaja)));

        list.add(menuItems.get(Integer.toString(R.drawable.doc_pokupka)));

        list.add(menuItems.get(Integer.toString(R.drawable.doc_pko)));

        list.add(menuItems.get(Integer.toString(R.drawable.doc_ankets)));

        list.add(menuItems.get(Integer.toString(R.drawable.new_client)));

        list.add(menuItems.get(Integer.toString(R.drawable.doc_inventory)));

        list.add(menuItems.get(Integer.toString(R.drawable.references)));

        list.add(menuItems.get(Integer.toString(R.drawable.journal_doc)));

        list.add(menuItems.get(Integer.toString(R.drawable.journal_msg)));

        list.add(menuItems.get(Integer.toString(R.drawable.report)));

        list.add(menuItems.get(Integer.toString(R.drawable.osm_logo)));

        Intent intent = new Intent();
        intent.setClass(this, MenuActivity.class);
        intent.putExtra("Title", "Торговля");
        DrariLixMenuItem arr[] = new DrariLixMenuItem[list.size()];
        list.toArray(arr);
        intent.putExtra("Items", arr);

        return intent;
    }

    /**
     * References group with the goods and clients lists. prepareMenu calls this while it is still
     * filling the map, so it may read only entries created before the references entry.
     */
    private Intent getReferencesIntent() {
        ArrayList<DrariLixMenuItem> list = new ArrayList<>();

        list.add(menuItems.get(Integer.toString(R.drawable.goods)));

        list.add(menuItems.get(Integer.toString(R.drawable.clients)));

        Intent intent = new Intent();
        DrariLixMenuItem arr[];
        intent.setClass(this, MenuActivity.class);
        intent.putExtra("Title", "Справочники");
        arr = new DrariLixMenuItem[list.size()];
        list.toArray(arr);
        intent.putExtra("Items", arr);

        return intent;
    }

    /**
     * Data-exchange group: full load, data update, history/plan load, document upload, photo
     * upload and the two log-file entries, with the phone dialer added in home-screen mode.
     */
    private Intent getDataExchangeIntent() {
        ArrayList<DrariLixMenuItem> list = new ArrayList<>();

        list.add(menuItems.get(Integer.toString(R.drawable.data_into)));

        list.add(menuItems.get(Integer.toString(R.drawable.data_refresh)));

        list.add(menuItems.get(Integer.toString(R.drawable.data_history)));

        list.add(menuItems.get(Integer.toString(R.drawable.data_out)));

        list.add(menuItems.get(Integer.toString(R.drawable.data_photo)));

        list.add(menuItems.get(Integer.toString(R.drawable.logfile_out)));

        list.add(menuItems.get(Integer.toString(R.drawable.logfile_email)));

        if (Globals.isHomeScreenMode())//домашний экран
            list.add(menuItems.get(Integer.toString(android.R.drawable.ic_menu_call)));

        Intent intent = new Intent();
        DrariLixMenuItem arr[];
        intent.setClass(this, MenuActivity.class);
        intent.putExtra("Title", "Обмен данными");
        arr = new DrariLixMenuItem[list.size()];
        list.toArray(arr);
        intent.putExtra("Items", arr);

        return intent;
    }

    /**
     * Sets up the parts of the screen that are built once: the menu map, the layout, the button
     * grid and the spinner listener. Everything that depends on the selected database is filled
     * later in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Publishes this activity globally before the base class's onCreate runs.
        Globals.mainForm = this;

        super.onCreate(savedInstanceState);

        // Must run before the grid is built, since the grid's items come from the map.
        prepareMenu();

        setContentView(ru.quadato.R.layout.main_52);

        // Торговля
        Intent intent = getTradeIntent();
        // Takes the entry array back out of the trade intent and wraps it in a growable list, then
        // appends the data-exchange and settings group entries. With the twelve trade entries, the
        // grid gets fourteen buttons.
        List<DrariLixMenuItem> l = new ArrayList<>(Arrays.asList((DrariLixMenuItem[]) intent.getParcelableArrayExtra("Items")));
        l.add(menuItems.get(Integer.toString(R.drawable.data)));
        l.add(menuItems.get(Integer.toString(R.drawable.settings)));

        // The grid holds the same DrariLixMenuItem objects that menuItems holds, so enabling or
        // disabling an entry in updateAlert changes its button once the grid redraws.
        ItemButtonAdapter adapter = new ItemButtonAdapter(this, l.toArray(new DrariLixMenuItem[0]));

        GridView gv = findViewById(ru.quadato.R.id.gridItems);
        gv.setAdapter(adapter);

        // The spinner listener is attached here, but the spinner gets its adapter and contents
        // only in onResume.
        gv.setOnItemClickListener(onItemButtonClicked);

        Spinner spinner = findViewById(ru.quadato.R.id.spinnerDatabase);
        spinner.setOnItemSelectedListener(onDatabaseSelect);
    }

    /**
     * Adds three option items, each holding a ready MenuActivity intent for its group. Each
     * listener only logs the tap and returns false, which leaves the click unconsumed, so the
     * default handling that starts the item's intent still runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        Intent intent;

        MenuItem m = paramMenu.add("Торговля");
        m.setIcon(R.drawable.trade);
        intent = getTradeIntent();
        m.setIntent(intent);
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.logUserAction("Нажатие на '" + item.getTitle() + "'");
                return false;
            }
        });

        m = paramMenu.add("Обмен данными");
        m.setIcon(R.drawable.data);
        intent = getDataExchangeIntent();
        m.setIntent(intent);
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.logUserAction("Нажатие на '" + item.getTitle() + "'");
                return false;
            }
        });

        m = paramMenu.add("Настройки");
        m.setIcon(R.drawable.settings);
        intent = getSettingsIntent();
        m.setIntent(intent);
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.logUserAction("Нажатие на '" + item.getTitle() + "'");
                return false;
            }
        });

        return super.onCreateOptionsMenu(paramMenu);
    }

    /**
     * Recomputes which entries are enabled and whether the warning line shows, from the selected
     * database, its last full-load date and the per-database user switches. It first re-enables
     * every entry and then disables some, so each call starts from the same state whatever the
     * previous call left. It ends by choosing between the task list and the button grid.
     */
    private void updateAlert() {
        TextView textAlert = findViewById(ru.quadato.R.id.textAlert);

        // A missing database and a closed one raise the same error dialog; a closed database then
        // still goes through the database branch below.
        if (Globals.CurrentDatabase == null) {
            Log.alertError(this, "Не удалось открыть базу данных");
        } else if (!Globals.CurrentDatabase.Database.isOpen()) {
            Log.alertError(this, "Не удалось открыть базу данных");
        }
        //Снимем со всех кнопок блокировку:
        for (MenuItem mi : menuItems.values())
            mi.setEnabled(true);

        //Определим, какие кнопки следует заблокировать, а какие -- разблокировать:
        if (Globals.CurrentDatabase == null) {
            // With no database, the document entries, reports, references, both journals and the
            // data-exchange group are disabled. The settings group keeps the enabled state set by
            // the reset above.
            menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.new_client)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.doc_inventory)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.references)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.report)).setEnabled(false);

            menuItems.get(Integer.toString(R.drawable.journal_doc)).setEnabled(false);
            menuItems.get(Integer.toString(R.drawable.journal_msg)).setEnabled(false);

            menuItems.get(Integer.toString(R.drawable.data)).setEnabled(false);

            // Текст ошибки
            // Сделаем видимым
            textAlert.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // и установим текст
            textAlert.setText("Не выбрана база данных");
        } else {
            // Truncates today to midnight: hours, minutes and seconds are zeroed, then integer
            // division drops the millisecond part. For example, 14:35:12.345 becomes 00:00:00.345
            // after the setters and 00:00:00.000 after the division.
            Date now = Calendar.getInstance().getTime();
            // отрезаем часы и т.п.
            now.setHours(0);
            now.setMinutes(0);
            now.setSeconds(0);
            // отрезаем милисекунды
            now.setTime((now.getTime() / 1000) * 1000);

            Date lastLoadDate = Globals.CurrentDatabase.getLastLoadDate();
            // Checked before truncation. A last-load time earlier than 1 January 2000 (Date years
            // count from 1900, so year 100 is 2000) always raises the alert, whatever the everyday
            // setting.
            boolean bAlert = lastLoadDate.getTime() < (new Date(100, 0, 1)).getTime();
            // отрезаем часы
            lastLoadDate.setHours(0);
            lastLoadDate.setMinutes(0);
            lastLoadDate.setSeconds(0);
            // отрезаем милисекунды
            lastLoadDate.setTime((lastLoadDate.getTime() / 1000) * 1000);

            // With the everyday full load setting on, a load from any earlier day raises the
            // alert. For example, a load yesterday at 23:00 becomes yesterday 00:00. Today 00:00
            // minus that is 86,400,000 ms, which is above zero, so the alert shows. A load
            // earlier today gives 0.
            bAlert |= Globals.CurrentDatabase.getEverydayFullLoad() &&
                    (now.getTime() - lastLoadDate.getTime()) > 0;

            // In the alert case, new documents and reports are blocked until a full load is done.
            // The references entry and both journals keep the enabled state from the reset above.
            if (bAlert) {
                menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.new_client)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_inventory)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.report)).setEnabled(false);

                // Текст ошибки
                // Сделаем видимым
                textAlert.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // и установим текст
                textAlert.setText("Необходимо выполнить полную загрузку");
            } else {
                // Without an alert, each document entry and the goods list follow the switches
                // stored for this database; references, both journals and reports are forced on.
                menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(UserSettings.INSTANCE.isOrderEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(UserSettings.INSTANCE.isSaleEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(UserSettings.INSTANCE.isBuyEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(UserSettings.INSTANCE.isPKOEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(UserSettings.INSTANCE.isAnketaEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.new_client)).setEnabled(UserSettings.INSTANCE.isNewClientEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.doc_inventory)).setEnabled(UserSettings.INSTANCE.isInventoryEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.goods)).setEnabled(UserSettings.INSTANCE.isGoodsRefEnabled(Globals.CurrentDatabase.Database));

                menuItems.get(Integer.toString(R.drawable.references)).setEnabled(true);

                menuItems.get(Integer.toString(R.drawable.journal_doc)).setEnabled(true);

                menuItems.get(Integer.toString(R.drawable.journal_msg)).setEnabled(true);

                menuItems.get(Integer.toString(R.drawable.report)).setEnabled(true);

                // Текст ошибки
                // Сделаем невидимым
                textAlert.setText("");
                // The warning line is hidden by a zero height rather than by visibility; the two
                // alert branches restore it with WRAP_CONTENT.
                textAlert.getLayoutParams().height = 0;
            }
        }

        // The task widget is reloaded on every call; when it holds at least one task, it replaces
        // the button grid entirely.
        TaskListWidget widget = findViewById(ru.quadato.R.id.widgetTasks);
        widget.init();

        GridView grid = findViewById(ru.quadato.R.id.gridItems);
        if (widget.getCount() > 0) {
            widget.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        } else {
            widget.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }

        // Forces the grid to rebuild its item views so that the new enabled states are drawn.
        grid.invalidateViews();
    }

    /**
     * Working-hours window read from the user settings in onResume. Unless both ends are set, no
     * window applies and the GPS status is shown at any time of day.
     */
    private Calendar startWorkTime = null;
    private Calendar endWorkTime = null;
    /**
     * True only for the Pro or Demo edition when at least one database has a GPS scan period above
     * zero; the timer task shows a status only in that case.
     */
    private boolean startGPS = false;
    /**
     * Timer that drives TaskGpsStatus. onResume cancels any old timer before creating a new one,
     * and onPause cancels it and clears the reference.
     */
    private Timer timerGpsStatus = null;

    /**
     * Refreshes everything that may have changed while the activity was hidden: the database
     * version, the date and version labels, the database list, the GPS flag, pending messages, the
     * title and the enabled entries. It then restarts the GPS status timer.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Globals.CurrentDatabase != null) {
            // A database whose version is not 5.2 is handled by selecting it again by name. The
            // early return skips every step below on this pass, including the label updates and
            // the timer start.
            if (!Globals.CurrentDatabase.getVersion().equals("5.2")) {
                // При необходимости новации БД
                Globals.selectDatabase(Globals.CurrentDatabase.getName());
                return;
            }

            // Clears the open-document marker while holding the database's docSync lock, so that
            // code synchronizing on the same lock sees a consistent value.
            synchronized (Globals.CurrentDatabase.docSync) {
                Globals.CurrentDatabase.openedDoc = null;
            }

            startWorkTime = UserSettings.INSTANCE.getWorkTimeStart(Globals.CurrentDatabase.Database);
            endWorkTime = UserSettings.INSTANCE.getWorkTimeEnd(Globals.CurrentDatabase.Database);
        }

        TextView textToday = findViewById(ru.quadato.R.id.textToday);
        Date today = Calendar.getInstance().getTime();
        // Day-of-week name in the configuration locale, appended after the system's short date
        // format with a comma.
        SimpleDateFormat df = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
        textToday.setText(DateFormat.getDateFormat(this).format(today) + ", " + df.format(today));

        TextView textVersion = findViewById(ru.quadato.R.id.TextVersion);
        StringBuilder version = new StringBuilder("Моби-С 5.2");
        // One AppPreferences object serves both the version label and the edition check for GPS
        // below. The edition name is appended after a space only when it is not empty.
        AppPreferences pref = new AppPreferences(true);
        String editionStr = pref.getEdition().toString();
        if (!editionStr.isEmpty())
            version.append(" ").append(editionStr);
        textVersion.setText(version.toString());

        Spinner spinner = findViewById(ru.quadato.R.id.spinnerDatabase);

        // The adapter is created only on the first resume; later resumes clear and refill the same
        // adapter.
        if (!(spinner.getAdapter() instanceof ArrayAdapter<?>)) {
            ArrayAdapter<DatabaseParams> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinner.setAdapter(adapter2);
        }
        @SuppressWarnings("unchecked") ArrayAdapter<DatabaseParams> adapter = (ArrayAdapter<DatabaseParams>) spinner.getAdapter();
        adapter.clear();
        DatabaseParams[] arr = DatabaseParams.getAllDatabasePreferences();
        int pos = -1;
        // Picks the spinner position of the current database by name. When no database is current
        // every index matches, so the last one wins: with three databases, pos ends at 2. If the
        // current database's name is not in the list, pos stays -1 and the selection is left
        // unchanged.
        for (int i = 0; i < arr.length; i++) {
            adapter.add(arr[i]);
            if (Globals.CurrentDatabase == null || arr[i].getName().equals(Globals.CurrentDatabase.getName()))
                pos = i;
        }
        if (pos != -1) {
            spinner.setSelection(pos);
            // Calls the selection handler directly with the spinner's own state, so that the
            // database is selected and the alert refreshed during this pass rather than only when
            // the spinner fires its own callback.
            onDatabaseSelect.onItemSelected(spinner, spinner.getSelectedView(), spinner.getSelectedItemPosition(), spinner.getSelectedItemId());
        }

        // Reset on every resume and set again only for the Pro or Demo edition; TaskGpsStatus
        // reads it on the timer thread.
        startGPS = false;
        if (pref.getEdition() == DrariLixEditionEnum.Pro || pref.getEdition() == DrariLixEditionEnum.Demo) {
            for (DatabaseParams p : DatabaseParams.getAllDatabasePreferences()) {
                if (p.getGPSScanPeriod() > 0) {
                    startGPS = true;
                    break;
                }
            }
        }

        GpsUtils.Companion.updateGpsRunConditions(this);

        try {
            // Any Messages row with TableID 6 and Status 2 opens the message list with action
            // DontCloseUnreaded. With no current database, the dereference throws a
            // NullPointerException, and the catch logs it and carries on.
            Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT ID FROM Messages WHERE TableID=6 AND Status=2", null);
            if (c.moveToNext()) {
                Intent intent = new Intent();
                intent.setClass(this, MessageListActivity.class);
                intent.setAction("DontCloseUnreaded");

                startActivity(intent);
            }
            c.close();
        } catch (Exception ex) {
            Log.logError(ex);
        }

        updateTitle();
        updateAlert();

        // Cancels any timer left from an earlier resume, so only one GPS task runs at a time.
        if (timerGpsStatus != null) {
            timerGpsStatus.cancel();
            timerGpsStatus.purge();
        }

        timerGpsStatus = new Timer();
        // First run after 2 seconds, then every 10 seconds at a fixed rate.
        timerGpsStatus.scheduleAtFixedRate(new TaskGpsStatus(), 2000, 10000);
    }

    /**
     * Stops the GPS timer while the screen is hidden and drops the reference; onResume creates a
     * new one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (timerGpsStatus != null) {
            timerGpsStatus.cancel();
            timerGpsStatus.purge();
            timerGpsStatus = null;
        }
    }

    /**
     * Runs on the Timer's background thread. It only computes the text, color and icon, then posts
     * the view updates to the UI thread.
     */
    private class TaskGpsStatus extends TimerTask {
        @Override
        public void run() {
            try {
                // Views are looked up on every tick. When startGPS is false, the text stays empty
                // and the color and icon stay zero, which clears the label and the icon.
                ImageView imageGpsStatus = findViewById(ru.quadato.R.id.imageGpsStatus);
                TextView textGpsStatus = findViewById(ru.quadato.R.id.textGpsStatus);

                int image = 0;
                int color = 0;
                String text = "";

                if (startGPS) {
                    boolean inWorkTime = true;
                    // The work-window check counts minutes since midnight; the start is included
                    // and the end is excluded. With a start of 09:00 (540) and an end of 18:00
                    // (1080), 17:59 (1079) is inside and 18:00 (1080) is outside.
                    if (startWorkTime != null && endWorkTime != null) {
                        Date now = new Date();
                        int nowMinute = now.getHours() * 60 + now.getMinutes();
                        int start = startWorkTime.get(Calendar.HOUR_OF_DAY) * 60 + startWorkTime.get(Calendar.MINUTE);
                        int end = endWorkTime.get(Calendar.HOUR_OF_DAY) * 60 + endWorkTime.get(Calendar.MINUTE);
                        if ((nowMinute < start) || (nowMinute >= end)) {
                            // вне рабочего времени статус очищается
                            text = "";
                            color = 0;
                            image = 0;
                            inWorkTime = false;
                        }
                    }

                    if (inWorkTime) {
                        long now = Calendar.getInstance().getTimeInMillis();
                        long elapsed = -1;
                        // A last-used time of 0 leaves elapsed at -1, which falls into the no-link
                        // case.
                        long msec = GPSService.Companion.getTimeLastUsed();
                        if (msec != 0)
                            elapsed = (now - GPSService.Companion.getTimeLastUsed()) / 1000;

                        // Elapsed seconds map to three states: below 0, or 600 (ten minutes) and
                        // above, is no link in red; below 60 is OK in green; anything in between
                        // shows whole minutes in green.
                        if (elapsed < 0 || elapsed >= 10 * 60) {
                            text = "Нет связи";
                            color = Color.RED;
                            image = R.drawable.gps_bad;
                        } else if (elapsed < 60) {
                            text = "OK";
                            color = Color.GREEN;
                            image = R.drawable.gps_good;
                        } else {
                            // Whole minutes rounded down: 150 seconds gives 150 / 60 = 2, shown as
                            // 2 мин.
                            text = Long.toString(elapsed / 60) + " мин.";
                            color = Color.GREEN;
                            image = R.drawable.gps_good;
                        }
                    }
                }

                // Final copies for the anonymous Runnable, which can capture only effectively
                // final locals.
                final String text_ = text;
                final int color_ = color;
                final int image_ = image;

                // The view's post queues the writes on the main thread, where views may be
                // changed.
                textGpsStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        textGpsStatus.setText(text_);
                        textGpsStatus.setTextColor(color_);
                        imageGpsStatus.setImageResource(image_);
                    }
                });
            } catch (Exception ex) {
                // Catching here stops an exception from escaping run, which would end the Timer's
                // thread and all later ticks.
                Log.trace(ex);
                Log.logError(ex);
            }
        }
    }

    /**
     * Database spinner handler. The spinner calls it, and onResume also calls it directly.
     */
    private final AdapterView.OnItemSelectedListener onDatabaseSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            DatabaseParams dbParam = (DatabaseParams) parent.getItemAtPosition(position);
            // Switching is allowed when the chosen entry equals the current database or when no
            // background document upload is running. updateAlert runs only when selectDatabase
            // reports success.
            if (dbParam.equals(Globals.CurrentDatabase) || !DataExchange.sendDocsInProgress.get()) {
                if (Globals.selectDatabase(dbParam.getName()))
                    updateAlert();
            } else {
                // Otherwise the spinner is moved back to the entry that is the current database
                // object, found by identity, and the user is told to try again.
                for (int i = 0; i < parent.getCount(); i++)
                    if (parent.getItemAtPosition(i) == Globals.CurrentDatabase) {
                        parent.setSelection(i);
                        break;
                    }
                Log.alertMessage(MainForm.this, "", "В данный момент идёт фоновая выгрузка документов. Повторите попытку через несколько секунд");
            }
        }

        // With nothing selected, the current database is closed and cleared, and updateAlert then
        // shows the no-database state.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (Globals.CurrentDatabase != null)
                Globals.CurrentDatabase.CloseDatabase();
            Globals.CurrentDatabase = null;
            updateAlert();
        }
    };

    /**
     * Grid tap: the item's own click handler runs on every tap, enabled or not; the intent starts
     * only for an enabled item.
     */
    private final AdapterView.OnItemClickListener onItemButtonClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid items are the DrariLixMenuItem objects from menuItems, which are MenuItem
            // instances; each is cast here so it acts as its own click listener.
            MenuItem item = (MenuItem) parent.getItemAtPosition(position);
            ((MenuItem.OnMenuItemClickListener) item).onMenuItemClick(item);
            if (item.isEnabled())
                startActivity(item.getIntent());
        }
    };

    /**
     * The title is the app name, with " - " and the agent's description appended when an Agents
     * row with the database's agent code exists. With no row the name stands alone; if the query
     * throws, the error is logged and the name alone is used.
     */
    private void updateTitle() {
        String s = getResources().getText(ru.drarilix.print.R.string.app_name_main) + "";

        try {
            String sql = "SELECT DESCR FROM Agents WHERE ID=?";
            // The agent code is bound as a query parameter rather than concatenated into the SQL.
            Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql,
                    new String[]{String.valueOf(Globals.CurrentDatabase.getAgentCode())});
            if (c.moveToNext())
                s += " - " + c.getString(0);
            c.close();
        } catch (Exception ex) {
            Log.logError(ex);
        }

        setTitle(s);
    }

    /**
     * Receives the clients picked in the multiselect client list and starts the history/plan load
     * for them. It is created with a null handler, so its callback is not tied to any particular
     * thread.
     */
    private final ResultReceiver loadHistPlanReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Intent intent = new Intent();
            intent.setClass(Globals.context, DataExchangeActivity.class);
            intent.setAction("LoadHistPlan");

            // The ClientId string array is forwarded under the key Clients; resultCode is not
            // checked.
            intent.putExtra("Clients", resultData.getStringArray("ClientId"));

            startActivity(intent);
        }
    };

    /**
     * One report in the report flow: a client is picked, then either the cached file is reused or
     * a fresh one is downloaded. Calls such as startActivityForResult and startActivity go to the
     * enclosing MainForm.
     */
    class ReportItem {
        public String id;         // ID отчёта
        public String descr;      // Описание
        public String clientId;   // Код клиента
        public Date start;        // начальная дата периода
        public Date end;          // конечная дата периода
        public boolean period;    // Признак того, что требуется задать период при выборе

        @Override
        public String toString() {
            return descr;
        }

        /**
         * Once the period is chosen, the flow moves on to client selection.
         */
        DialogInterface.OnClickListener onPeriodSelected = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectClients();
            }
        };

        /**
         * Opens the client list in Select mode with request code 1.
         */
        void selectClients() {
            Intent intent = new Intent();
            intent.setClass(MainForm.this, ClientsActivity.class);
            intent.setAction("Select");
            startActivityForResult(intent, 1);
        }

        /**
         * Records the chosen client and continues straight into load.
         */
        public void setClient(String clientId) {
            this.clientId = clientId;

            load();
        }

        // открытие новосозданных и созданных заранее отчётов
        public void load() {
            // The cached file name joins the id, the client code and a trailing underscore: id R1
            // and client 42 give R1_42_.htm before checkFileName, inside the database's reports
            // folder. If that file exists the user chooses between downloading again and showing
            // the old file; otherwise the download starts at once.
            String filePath = Globals.CurrentDatabase.getReportsDir() + "/" + Globals.checkFileName(id + "_" + clientId + "_" + ".htm");
            File file = new File(filePath);
            if (file.exists()) {
                AlertDialogBuilder builder = new AlertDialogBuilder(MainForm.this);
                builder.setMessage("Отчёт уже загружался ранее.");
                builder.setPositiveButton("Загрузить заново", onUpdateReport);
                builder.setNegativeButton("Показать старый", onShowOldReport);
                builder.show();
            } else
                download();
        }

        // закачивание нового отчёта
        public void download() {
            // Starts the report download in DataExchangeActivity with action Report, the report
            // id, AutoClose set to true, and request code 2.
            Intent intent = new Intent();
            intent.setClass(Globals.context, DataExchangeActivity.class);
            intent.setAction("Report");
            intent.putExtra("Id", id);
            // Parameters travel as one string with each value followed by a tab; here that is only
            // the client code.
            intent.putExtra("Params", clientId + "\t");
            intent.putExtra("AutoClose", true);
            startActivityForResult(intent, 2);
        }

        // показ старого отчёта
        public void show() {
            // Opens the cached file for this id and client in ReportActivity, passing the
            // description as ReportDescr.
            String filePath = Globals.CurrentDatabase.getReportsDir() + "/" + Globals.checkFileName(id + "_" + clientId + "_" + ".htm");
            Intent intent = new Intent();
            intent.setClass(Globals.context, ReportActivity.class);
            intent.putExtra("FilePath", filePath);
            intent.putExtra("ReportDescr", descr);
            startActivity(intent);
        }

        /**
         * Dialog choice that downloads a fresh copy of the report.
         */
        final DialogInterface.OnClickListener onUpdateReport = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                download();
            }
        };

        /**
         * Dialog choice that opens the cached file; it builds the same path and intent as show.
         */
        final DialogInterface.OnClickListener onShowOldReport = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filePath = Globals.CurrentDatabase.getReportsDir() + "/" + Globals.checkFileName(id + "_" + clientId + "_" + ".htm");
                Intent intent = new Intent();
                intent.setClass(Globals.context, ReportActivity.class);
                intent.putExtra("FilePath", filePath);
                intent.putExtra("ReportDescr", descr);
                startActivity(intent);
            }
        };

    }

    /**
     * The report currently being handled. The report item's path builders read id and clientId
     * from their own fields.
     */
    private ReportItem curReport;

}
