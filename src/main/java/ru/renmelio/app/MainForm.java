/*
 * The app's main screen: a grid of buttons and an options menu that open document, reference, data
 * exchange and settings screens, with each button enabled or disabled by the state of the current
 * database. prepareMenu fills one map of menu entries, keyed by icon resource id, each holding the
 * Intent it starts. The get*Intent builders then read entries back from that map to make sub-menu
 * intents for MenuActivity, so the map must be filled before any builder runs. In onResume the
 * database spinner is refilled and its selection is passed to onDatabaseSelect. Then updateAlert
 * sets each entry's enabled state from whether a database is open, the last full-load date and
 * per-database user settings. ReportItem handles one report: pick a client, then either download
 * the report or show the saved copy.
 */
package ru.renmelio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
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

import ru.drarilix.common.Assert;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixEditionEnum;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.gps.GpsUtils;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.ColorsActivity;
import ru.drarilix.multiversion.preferences.DatabasesSettingsActivity;
import ru.drarilix.multiversion.preferences.DeviceIdActivity;
import ru.drarilix.multiversion.preferences.ExternalGPSSettingsActivity;
import ru.drarilix.multiversion.preferences.InfoSettingsActivityOldTheme;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.PrinterSettingsActivity;
import ru.renmelio.R;
import ru.renmelio.communication.DataExchangeActivity;
import ru.renmelio.communication.ExternalBarcodeScannerSettingsActivity;
import ru.renmelio.dbwidgets.ClientsActivity;
import ru.renmelio.dbwidgets.GoodsActivity;
import ru.renmelio.dbwidgets.TaskListWidget;
import ru.renmelio.documents.AnketaActivity;
import ru.renmelio.documents.BuyActivity;
import ru.renmelio.documents.InventoryActivity;
import ru.renmelio.documents.JournalActivity;
import ru.renmelio.documents.NewClientActivity;
import ru.renmelio.documents.PKOActivity;
import ru.renmelio.documents.SaleOrderActivity;

public class MainForm extends DrariLixMaterialActivity {
    final static int DATA_EXCHANGE_REQUEST_CODE = 100;

    /**
     * Keys are Integer.toString of each entry's icon resource id, so the icon identifies the
     * entry. A second put with the same icon replaces the first, and a lookup of a key that was
     * never put returns null.
     */
    private final HashMap<String, DrariLixMenuItem> menuItems = new HashMap<String, DrariLixMenuItem>();

    private ReportItem curReport;

    /**
     * Handles the database spinner. The row at the selected position is a DatabaseParams, because
     * onResume fills the adapter with nothing else.
     */
    private final AdapterView.OnItemSelectedListener onDatabaseSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
            DatabaseParams p = (DatabaseParams) arg0.getItemAtPosition(arg2);
            // selectDatabase reports whether the selection actually changed. When it did not, the
            // enabled states already match that database, so updateAlert is skipped.
            boolean changed = Globals.selectDatabase(p.getName());
            if (changed) {
                updateAlert();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // The old handle is closed before the global is cleared. After that, updateAlert sees
            // a null database and disables the database-bound entries.
            if (Globals.CurrentDatabase != null)
                Globals.CurrentDatabase.CloseDatabase();
            Globals.CurrentDatabase = null;
            updateAlert();
        }

    };

    /**
     * Creates every entry and puts it into menuItems. Order matters because some entries are group
     * menus whose builders read earlier entries from the map. References needs goods and clients,
     * data exchange needs the seven exchange entries, external devices needs GPS, printer and
     * scanner, and settings needs external devices. Moving a group above its members would put
     * null into its Items array.
     */
    private void prepareMenu() {
        DrariLixMenuItem item;
        Intent intent;

        // Order and sale open the same activity with action "New". Only the DocType extra, "Order"
        // or "Sale", tells them apart.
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

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, InventoryActivity.class);
        intent.setAction("New");
        item.setIntent(intent);
        item.setIcon(R.drawable.doc_inventory);
        item.setTitle("Наличие и цены");
        menuItems.put(Integer.toString(R.drawable.doc_inventory), item);


        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, NewClientActivity.class);
        intent.setAction("New");
        item.setIntent(intent);
        item.setIcon(R.drawable.new_client);
        item.setTitle("Новый клиент");
        menuItems.put(Integer.toString(R.drawable.new_client), item);

        // The goods, clients, journal, message and report entries set no action, unlike the
        // document entries that use "New".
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
        // Builds a two-item group menu. This is valid only because the goods and clients entries
        // were put into the map just above.
        item.setIntent(getReferencesIntent());
        item.setIcon(R.drawable.references);
        item.setTitle("Справочники");
        menuItems.put(Integer.toString(R.drawable.references), item);


        // The DataExchangeActivity entries differ only by their action string, for example
        // "FullLoad", "Update", "SendDocs" or "UpdateApplication".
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

        // Opens the clients list with action "Multiselect" and passes loadHistPlanReceiver as the
        // extra. That field is an instance initializer, so it is already set when onCreate calls
        // this method, and the clients it receives start the history and plan load.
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

        // The printer, barcode scanner, external GPS and device ID screens all get the
        // "PasswordProtected" extra set to true. The other settings entries do not.
        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, PrinterSettingsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.setup_printer);
        item.setTitle("Принтер");
        menuItems.put(Integer.toString(R.drawable.setup_printer), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, ExternalBarcodeScannerSettingsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.scanner_barcode);
        item.setTitle("Сканер штрихкода");
        menuItems.put(Integer.toString(R.drawable.scanner_barcode), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.putExtra("PasswordProtected", true);
        intent.setClass(Globals.context, ExternalGPSSettingsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.satellite);
        item.setTitle("Внешний GPS-приёмник");
        menuItems.put(Integer.toString(R.drawable.satellite), item);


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
        intent.setClass(Globals.context, ColorsActivity.class);
        item.setIntent(intent);
        item.setIcon(R.drawable.colors);
        item.setTitle("Оформление");
        menuItems.put(Integer.toString(R.drawable.colors), item);

        item = new DrariLixMenuItem();
        intent = new Intent();
        intent.setClass(Globals.context, DataExchangeActivity.class);
        intent.setAction("UpdateApplication");
        item.setIntent(intent);
        item.setIcon(R.drawable.software_update);
        item.setTitle("Обновить программу");
        menuItems.put(Integer.toString(R.drawable.software_update), item);


        item = new DrariLixMenuItem();
        // The system settings and dialer entries use implicit platform actions, not app classes.
        // They are shown only inside groups, and only in home screen mode.
        intent = new Intent(Settings.ACTION_SETTINGS);
        item.setIntent(intent);
        item.setIcon(android.R.drawable.ic_menu_preferences);
        item.setTitle("Системные настройки");
        menuItems.put(Integer.toString(android.R.drawable.ic_menu_preferences), item);


        item = new DrariLixMenuItem();
        intent = new Intent(Intent.ACTION_DIAL);
        item.setIntent(intent);
        item.setIcon(android.R.drawable.ic_menu_call);
        item.setTitle("Телефон");
        menuItems.put(Integer.toString(android.R.drawable.ic_menu_call), item);

        item = new DrariLixMenuItem();
        // Groups the exchange entries built above. The dialer entry, put into the map a few lines
        // earlier, is added to this group only in home screen mode.
        intent = getDataExchangeIntent();
        item.setIntent(intent);
        item.setIcon(R.drawable.data);
        item.setTitle("Обмен данными");
        menuItems.put(Integer.toString(R.drawable.data), item);

        item = new DrariLixMenuItem();
        // The external devices group is itself an entry of the settings group built next, which
        // gives a menu nested two levels deep.
        intent = getExternalDeviceSettingsIntent();
        item.setIntent(intent);
        item.setIcon(R.drawable.external_devices);
        item.setTitle("Внешние устройства");
        menuItems.put(Integer.toString(R.drawable.external_devices), item);

        item = new DrariLixMenuItem();
        intent = getSettingsIntent();
        item.setIntent(intent);
        item.setIcon(R.drawable.settings);
        item.setTitle("Настройки");
        menuItems.put(Integer.toString(R.drawable.settings), item);
    }

    /**
     * Wraps the GPS, printer and scanner entries, in that order, into a MenuActivity intent. The
     * title goes in "Title" and the entries go in "Items" as a DrariLixMenuItem array.
     */
    private Intent getExternalDeviceSettingsIntent() {
        List<DrariLixMenuItem> items = new ArrayList<DrariLixMenuItem>();
        items.add(menuItems.get(Integer.toString(R.drawable.satellite)));
        items.add(menuItems.get(Integer.toString(R.drawable.setup_printer)));
        items.add(menuItems.get(Integer.toString(R.drawable.scanner_barcode)));

        Intent intent = new Intent();
        intent.setClass(MainForm.this, MenuActivity.class);
        intent.putExtra("Title", "Внешние устройства");
        intent.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));

        return intent;
    }


    /**
     * Gives six entries, or seven in home screen mode, where the system settings entry is added
     * last.
     */
    private Intent getSettingsIntent() {
        List<DrariLixMenuItem> items = new ArrayList<DrariLixMenuItem>();
        items.add(menuItems.get(Integer.toString(R.drawable.setup_db)));
        items.add(menuItems.get(Integer.toString(R.drawable.external_devices)));
        items.add(menuItems.get(Integer.toString(R.drawable.deviceid)));
        items.add(menuItems.get(Integer.toString(R.drawable.info)));
        items.add(menuItems.get(Integer.toString(R.drawable.colors)));
        items.add(menuItems.get(Integer.toString(R.drawable.software_update)));

        // The home screen mode check runs each time the intent is built, so each call reflects the
        // mode at that moment.
        if (Globals.isHomeScreenMode()) {
            items.add(menuItems.get(Integer.toString(android.R.drawable.ic_menu_preferences)));
        }

        Intent intent = new Intent();
        intent.setClass(MainForm.this, MenuActivity.class);
        intent.putExtra("Title", "Настройки");
        intent.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));

        return intent;
    }

    /**
     * The trade group has eleven entries. It is not put into the map, and both onCreate and the
     * options menu build it anew.
     */
    private Intent getTradeIntent() {
        List<DrariLixMenuItem> items = new ArrayList<DrariLixMenuItem>();
        items.add(menuItems.get(Integer.toString(R.drawable.doc_zayavka)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_prodaja)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_pokupka)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_pko)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_ankets)));
        items.add(menuItems.get(Integer.toString(R.drawable.new_client)));
        items.add(menuItems.get(Integer.toString(R.drawable.doc_inventory)));
        items.add(menuItems.get(Integer.toString(R.drawable.references)));
        items.add(menuItems.get(Integer.toString(R.drawable.journal_doc)));
        items.add(menuItems.get(Integer.toString(R.drawable.journal_msg)));
        items.add(menuItems.get(Integer.toString(R.drawable.report)));

        Intent intent = new Intent();
        intent.setClass(MainForm.this, MenuActivity.class);
        intent.putExtra("Title", "Торговля");
        intent.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));

        return intent;
    }

    private Intent getReferencesIntent() {
        List<DrariLixMenuItem> items = new ArrayList<DrariLixMenuItem>();
        items.add(menuItems.get(Integer.toString(R.drawable.goods)));
        items.add(menuItems.get(Integer.toString(R.drawable.clients)));

        Intent intent = new Intent();
        intent.setClass(MainForm.this, MenuActivity.class);
        intent.putExtra("Title", "Справочники");
        intent.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));

        return intent;
    }

    /**
     * Gives seven exchange entries, plus the dialer in home screen mode, as an eighth.
     */
    private Intent getDataExchangeIntent() {
        List<DrariLixMenuItem> items = new ArrayList<DrariLixMenuItem>();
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

        Intent intent = new Intent();
        intent.setClass(MainForm.this, MenuActivity.class);
        intent.putExtra("Title", "Обмен данными");
        intent.putExtra("Items", items.toArray(new DrariLixMenuItem[items.size()]));

        return intent;
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global reference is assigned before super.onCreate, so it is already set while the
        // base class is being created.
        Globals.mainForm = this;
        super.onCreate(savedInstanceState);

        // The map must be filled before the grid and the group intents are built from it.
        prepareMenu();

        setContentView(R.layout.main_51);

        Intent intent = getTradeIntent();
        // The trade entries are read back out of the trade intent's "Items" extra and not
        // collected again. The data and settings groups are then added to them, which gives 11 + 2
        // = 13 grid buttons.
        List<DrariLixMenuItem> items = new ArrayList<DrariLixMenuItem>(Arrays.asList((DrariLixMenuItem[]) intent.getParcelableArrayExtra("Items")));
        items.add(menuItems.get(Integer.toString(R.drawable.data)));
        items.add(menuItems.get(Integer.toString(R.drawable.settings)));
        // The cast to MenuItem[] is valid because DrariLixMenuItem values are used as MenuItem in
        // this class, for example in updateAlert's loop.
        ItemButtonAdapter adapter = new ItemButtonAdapter(this,
                (MenuItem[]) items.toArray(new DrariLixMenuItem[items.size()]));

        final GridView gridview = (GridView) findViewById(R.id.gridItems);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(onItemButtonClicked);
        Spinner spinnerDb = (Spinner) findViewById(R.id.spinnerDatabase);
        spinnerDb.setOnItemSelectedListener(onDatabaseSelect);
    }


    /**
     * Logs which options item was tapped and returns false. Because it returns false, the platform
     * goes on to start the intent set on that item.
     */
    private final MenuItem.OnMenuItemClickListener onMenuItemClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Assert.logUserAction("Нажатие на '" + item.getTitle() + "'");
            return false;
        }
    };

    /**
     * The three options entries match the trade, data exchange and settings groups. Their intents
     * are built each time the menu is created, so the home screen mode extras are current.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.add("Торговля");
        item.setIcon(R.drawable.trade);
        item.setIntent(getTradeIntent());
        item.setOnMenuItemClickListener(onMenuItemClick);

        item = menu.add("Обмен данными");
        item.setIcon(R.drawable.data);
        item.setIntent(getDataExchangeIntent());
        item.setOnMenuItemClickListener(onMenuItemClick);

        item = menu.add("Настройки");
        item.setIcon(R.drawable.settings);
        item.setIntent(getSettingsIntent());
        item.setOnMenuItemClickListener(onMenuItemClick);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Sets the enabled state of the entries in three cases: no database, a full load is needed, or
     * normal use. It also shows or hides the alert text and chooses between the task list and the
     * grid. onResume calls it, and so does the spinner listener.
     */
    private void updateAlert() {
        TextView alertView = (TextView) findViewById(R.id.textAlert);
        // The error dialog is shown both when no database is selected and when the selected one is
        // not open.
        if (Globals.CurrentDatabase == null) {
            Assert.alertError(this, "Не удалось открыть базу данных");
        } else {
            if (!Globals.CurrentDatabase.Database.isOpen()) {
                Assert.alertError(this, "Не удалось открыть базу данных");
            }
        }
        // Every entry is enabled first so that no state left over from an earlier call remains.
        // The branches below then disable only what the current state forbids.
        for (MenuItem item : menuItems.values()) {
            item.setEnabled(true);
        }

        // With no database, the document entries, references, journals, messages, reports and the
        // data exchange group are disabled. Settings and the other entries stay enabled, so a
        // database can still be set up.
        if (Globals.CurrentDatabase == null) {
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
            // Setting the height to WRAP_CONTENT shows the alert line. The normal branch hides it
            // again by setting the height to 0.
            alertView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            alertView.setText("Не выбрана база данных");
        } else {
            //проверяем дату последней закачки данных
            Date today = Calendar.getInstance().getTime();
            // The local time is cut to midnight. Integer division and multiplication by 1000 then
            // drop the milliseconds that setSeconds leaves, for example 1234567 ms becomes 1234000
            // ms.
            today.setHours(0);
            today.setMinutes(0);
            today.setSeconds(0);
            today.setTime((today.getTime() / 1000) * 1000);
            Date lastLoad = Globals.CurrentDatabase.getLastLoadDate();
            // The year argument counts from 1900, so 2000 - 1900 = 100 means 1 January 2000 in
            // local time. A last load date before that counts as no full load at all. This test
            // runs before lastLoad is cut to midnight.
            boolean noFullLoad = lastLoad.getTime() < new Date(2000 - 1900, 0, 1).getTime();
            lastLoad.setHours(0);
            lastLoad.setMinutes(0);
            lastLoad.setSeconds(0);
            lastLoad.setTime((lastLoad.getTime() / 1000) * 1000);
            // With everyday full load enabled, a load from any earlier calendar day blocks
            // document entry: both dates were cut to midnight with milliseconds dropped, so a load
            // yesterday at 23:59 gives a positive difference and counts as stale.
            // The non-short-circuit "|" keeps the pre-2000 result either way.
            noFullLoad = (Globals.CurrentDatabase.getEverydayFullLoad()
                    && (today.getTime() - lastLoad.getTime() > 0)) | noFullLoad;
            // A full load is needed. The document entries and reports are disabled, while
            // references, journals and the data exchange group stay enabled so the load can be run
            // from here.
            if (noFullLoad) {
                menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.new_client)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.doc_inventory)).setEnabled(false);
                menuItems.get(Integer.toString(R.drawable.report)).setEnabled(false);
                alertView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                alertView.setText("Необходимо выполнить полную загрузку");
            } else {
                // In normal use, each document entry and the goods reference follow the user
                // settings stored in the current database. Clients and the group entries keep the
                // enabled state from the reset above.
                menuItems.get(Integer.toString(R.drawable.doc_zayavka)).setEnabled(
                        UserSettings.INSTANCE.isOrderEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_prodaja)).setEnabled(
                        UserSettings.INSTANCE.isSaleEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_pokupka)).setEnabled(
                        UserSettings.INSTANCE.isBuyEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_pko)).setEnabled(
                        UserSettings.INSTANCE.isPKOEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_ankets)).setEnabled(
                        UserSettings.INSTANCE.isAnketaEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.new_client)).setEnabled(
                        UserSettings.INSTANCE.isNewClientEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.doc_inventory)).setEnabled(
                        UserSettings.INSTANCE.isInventoryEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.goods)).setEnabled(
                        UserSettings.INSTANCE.isGoodsRefEnabled(Globals.CurrentDatabase.Database));
                menuItems.get(Integer.toString(R.drawable.references)).setEnabled(true);
                menuItems.get(Integer.toString(R.drawable.journal_doc)).setEnabled(true);
                menuItems.get(Integer.toString(R.drawable.journal_msg)).setEnabled(true);
                menuItems.get(Integer.toString(R.drawable.report)).setEnabled(true);
                alertView.setText("");
                alertView.getLayoutParams().height = 0;
            }
        }
        // The task list is rebuilt on each call. When it has at least one task it takes the grid's
        // place, otherwise the grid is shown.
        final TaskListWidget tl = (TaskListWidget) findViewById(R.id.widgetTasks);
        tl.init();
        GridView gridView = (GridView) findViewById(R.id.gridItems);
        if (tl.getCount() > 0) {
            tl.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            tl.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
        // Redraws the grid's buttons so the enabled states changed above become visible.
        gridView.invalidateViews();
    }

    /**
     * When there is no database or its version is "5.1", this refreshes the date, version and
     * spinner, checks messages, and sets the title and enabled states. With any other version it
     * only reselects the database and returns early, skipping all of that.
     */
    @Override
    protected void onResume() {
        Spinner spinner;
        super.onResume();

        if ((Globals.CurrentDatabase == null) || Globals.CurrentDatabase.getVersion().equals("5.1")) {
            TextView textView = (TextView) findViewById(R.id.textToday);
            Date date = Calendar.getInstance().getTime();
            java.text.DateFormat df = DateFormat.getDateFormat(this);
            // Shows the date in the device's date format, then a comma and the full weekday name
            // ("EEEE") in the current locale.
            textView.setText(df.format(date)
                    + ", "
                    + new SimpleDateFormat("EEEE",
                    getResources().getConfiguration().locale).format(date));

            textView = (TextView) findViewById(R.id.TextVersion);
            StringBuilder text = new StringBuilder();
            text.append("Моби-С 5.1");
            AppPreferences ap = new AppPreferences(true);
            String addTo = ap.getEdition().toString();
            // The edition name is added after a space only when its text is not empty.
            if (addTo.length() > 0) {
                text.append(" ").append(addTo);
            }
            textView.setText(text.toString());

            spinner = (Spinner) findViewById(R.id.spinnerDatabase);
            // The adapter is created on the first resume only. Later resumes find an ArrayAdapter
            // already attached and reuse it.
            if (!(spinner.getAdapter() instanceof ArrayAdapter<?>)) {
                ArrayAdapter<DatabaseParams> adapter = new ArrayAdapter<DatabaseParams>(this,
                        android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                spinner.setAdapter(adapter);
            }
            // !!! возможно не надо уничтожать список каждый раз
            ArrayAdapter<DatabaseParams> adapter = (ArrayAdapter<DatabaseParams>) spinner.getAdapter();

            adapter.clear();
            DatabaseParams entries[] = DatabaseParams.getAllDatabasePreferences();
            int select = -1;
            // Finds which row to select: the row whose name equals the current database. With no
            // current database the null test holds on every pass, so the last row wins, for
            // example index 2 of three rows. If no row matches, select stays -1 and nothing is
            // selected.
            for (int i = 0; i < entries.length; i++) {
                adapter.add(entries[i]);
                if (Globals.CurrentDatabase == null || entries[i].getName().equals(Globals.CurrentDatabase.getName())) {
                    select = i;
                }
            }
            if (select != -1) {
                spinner.setSelection(select);
                // The listener is called directly because setSelection fires no selection event
                // when the position does not change. Without this call, the database would not be
                // selected again on resume.
                onDatabaseSelect.onItemSelected(spinner, spinner.getSelectedView(), spinner.getSelectedItemPosition(),
                        spinner.getSelectedItemId());
            }
            boolean hasGPS = false;
            // hasGPS is checked only for the Pro and Demo editions. It becomes true if any
            // database has a GPS scan period above zero, and the loop stops at the first one
            // found.
            if (ap.getEdition() == DrariLixEditionEnum.Pro || ap.getEdition() == DrariLixEditionEnum.Demo) {
                entries = DatabaseParams.getAllDatabasePreferences();
                for (DatabaseParams p : entries) {
                    if (p.getGPSScanPeriod() > 0) {
                        hasGPS = true;
                        break;
                    }
                }
            }
            GpsUtils.Companion.updateGpsRunConditions(this);
        } else {
            // the open database belongs to another version: reselect it and skip the rest
            Globals.selectDatabase(Globals.CurrentDatabase.getName());
            return;
        }
        try {
            // If any Messages row has TableID=6 and Status=2, the message list opens with action
            // "DontCloseUnreaded". Any exception, including one from a null database, is logged
            // and not rethrown, so the title and alert still update.
            Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT ID FROM Messages WHERE TableID=6 AND Status=2", null);
            if (c.moveToNext()) {
                Intent intent = new Intent();
                intent.setClass(this, MessageListActivity.class);
                intent.setAction("DontCloseUnreaded");
                startActivity(intent);
            }
            c.close();
        } catch (Exception ex) {
            Assert.logError(ex);
        }

        // The title and enabled states are refreshed last, after the spinner has selected the
        // database they depend on.
        updateTitle();
        updateAlert();
    }

    /**
     * Sets the title to the app name plus " - " and the Agents description for the database's
     * agent code, for example "<app> - <agent>". If no row matches or the query fails, the title
     * is just the app name.
     */
    private void updateTitle() {
        StringBuilder title = new StringBuilder();
        title.append(getResources().getText(R.string.app_name_main));
        try {
            String sql = "SELECT DESCR FROM Agents WHERE ID=?";
            Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql,
                    new String[]{String.valueOf(Globals.CurrentDatabase.getAgentCode())});
            if (cursor.moveToNext()) {
                title.append(" - ").append(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            Assert.logError(e);
        }
        setTitle(title.toString());
    }

    /**
     * Grid taps first pass the entry to its own click listener, using the cast. That happens even
     * when the entry is disabled, but the entry's intent starts only when it is enabled.
     */
    private final AdapterView.OnItemClickListener onItemButtonClicked = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            MenuItem item = (MenuItem) parent.getItemAtPosition(position);
            ((MenuItem.OnMenuItemClickListener) item).onMenuItemClick(item);
            if (item.isEnabled()) {
                startActivity(item.getIntent());
            }
        }
    };

    /**
     * One report request. A chosen period leads to client selection, then setClient calls load,
     * which either asks about a saved copy or downloads the report. The saved file is
     * "<id>_<clientId>_.htm", passed through checkFileName, inside the database's reports folder;
     * for example id "R1" and client "C7" give "R1_C7_.htm" before that check. toString returns
     * descr so lists can show the report by name.
     */
    class ReportItem {
        public String id;
        public Date start;
        public Date end;
        public boolean period;
        public String descr;
        public String clientId;

        DialogInterface.OnClickListener onPeriodSelected = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectClients();
            }
        };

        @Override
        public String toString() {
            return descr;
        }

        /**
         * Opens the clients list with action "Select". Request code 1 marks the client pick, and
         * download uses 2 for the report.
         */
        void selectClients() {
            Intent intent = new Intent();
            intent.setClass(MainForm.this, ClientsActivity.class);
            intent.setAction("Select");
            startActivityForResult(intent, 1);
        }

        public void setClient(String clientId) {
            this.clientId = clientId;
            load();
        }

        /**
         * If a saved file already exists, a dialog offers either a new download or the old copy.
         * Otherwise the report is downloaded straight away.
         */
        public void load() {
            String filePath = Globals.CurrentDatabase.getReportsDir() + "/"
                    + Globals.checkFileName(id + "_" + clientId + "_.htm");
            if (new File(filePath).exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainForm.this);
                builder.setMessage("Отчёт уже загружался ранее.");
                builder.setPositiveButton("Загрузить заново", onUpdateReport);
                builder.setNegativeButton("Показать старый", onShowOldReport);
                builder.show();
            } else {
                download();
            }
        }

        public void download() {
            Intent intent = new Intent();
            intent.setClass(Globals.context, DataExchangeActivity.class);
            intent.setAction("Report");
            intent.putExtra("Id", id);
            // Params is the client id followed by a tab, for example "C7\t". AutoClose set to true
            // is passed to the exchange screen with the report id.
            intent.putExtra("Params", clientId + "\t");
            intent.putExtra("AutoClose", true);
            startActivityForResult(intent, 2);
        }

        /**
         * Uses the same path as load, so it opens the same file that load checks for.
         */
        public void show() {
            String filePath = Globals.CurrentDatabase.getReportsDir()
                    + "/" + Globals.checkFileName(id + "_" + clientId + "_.htm");
            Intent intent = new Intent();
            intent.setClass(Globals.context, ReportActivity.class);
            intent.putExtra("FilePath", filePath);
            intent.putExtra("ReportDescr", descr);
            startActivity(intent);
        }

        final DialogInterface.OnClickListener onUpdateReport = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                download();
            }
        };
        /**
         * Repeats the steps of show for the "show old" button.
         */
        final DialogInterface.OnClickListener onShowOldReport = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //show report
                String filePath = Globals.CurrentDatabase.getReportsDir()
                        + "/" + Globals.checkFileName(id + "_" + clientId + "_.htm");
                Intent intent = new Intent();
                intent.setClass(Globals.context, ReportActivity.class);
                intent.putExtra("FilePath", filePath);
                intent.putExtra("ReportDescr", descr);
                startActivity(intent);
            }
        };
    }

    /**
     * Uses a null handler, so onReceiveResult runs on the thread that calls send. It forwards the
     * "ClientId" string array as the "Clients" extra of a "LoadHistPlan" exchange.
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
