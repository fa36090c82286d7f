/*
 * Shows an editable list of driver connection and behaviour settings and returns them to the
 * caller as one JSON string. Settings arrive as JSON under DEVICE_SETTINGS in the intent extras,
 * or in the saved state after recreation, and fall back to the driver's own getSettings when
 * neither parses. createOptionsAdapter builds one OptionItem per setting from that JSON, using
 * driver-supplied value lists for spinners. Edits stay in the items, and serializeSettings copies
 * them back into the shared settings object before it is returned, saved or passed to a connection
 * sub-activity. Port codes 0, 2 and 3 open TTY, TCP or Bluetooth sub-screens, and code 1 has no
 * device address.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.fptr.R;

/**
 * Активити для задания настроечных параметров драйвера
 */

public class SettingsActivity
        extends AppCompatActivity
        implements AdapterView.OnItemClickListener, FolderChooserDialog.FolderCallback {

    /**
     * Name of the single device item; serializeSettings never writes it as a JSON key but splits
     * its address into port-specific keys instead.
     */
    private static final String LIBFPTR_SETTING_DEVICE = "Device";
    /**
     * Extra and bundle key carrying the settings JSON both into this activity and back out of it.
     */
    public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";
    private static final int REQUEST_DEVICE_SETTINGS = 1;
    /**
     * Static, so one flag is shared by all instances of this activity in the process; false while
     * a folder dialog is open, blocking a second one.
     */
    private static boolean showChoosePath = true;

    /**
     * Item order here is the display order of the list, and the list position passed to
     * onItemClick indexes into it.
     */
    private List<OptionItem> options = null;
    private OptionItemArrayAdapter optionsAdapter;
    private OptionItemSpinner optionPort;
    private OptionItemDevice optionDevice;

    /**
     * Holds loaded values plus edits, and keys with no item of their own such as the Bluetooth
     * enable and disable flags.
     */
    private JSONObject settings;
    /**
     * Baud-rate choices from the driver, forwarded to the TTY screen; null if the driver's answer
     * did not parse.
     */
    private JSONArray baudRateList = null;
    /**
     * Last port label seen by onContentChanged, used to refresh the device address only when the
     * label changes.
     */
    private String LabelPort = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fptr_settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the saved state wins over the launch intent, so edits made before
        // rotation are kept.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        try {
            // On a missing bundle or value, or unparsable JSON, settings stays null and
            // createOptionsAdapter loads the driver defaults.
            settings = new JSONObject(bundle.getString(DEVICE_SETTINGS));
        } catch (JSONException | NullPointerException ignored) {
        }

        // Must run before the adapter is built, since it fills options and may initialise
        // settings.
        createOptionsAdapter();

        optionsAdapter = new OptionItemArrayAdapter(this, options);
        ((ListView) findViewById(R.id.param_list)).setAdapter(optionsAdapter);
        ((ListView) findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    /**
     * Создание адаптера и заполнение его настройками
     */
    private void createOptionsAdapter() {
        // A temporary driver instance is used only to read defaults and value lists and is
        // destroyed at the end of this method.
        options = new ArrayList<>();
        IFptr fptr = new Fptr(getApplication());

        if (settings == null) {
            try {
                settings = new JSONObject(fptr.getSettings());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Запрос списка скоростей
        try {
            // Each spinner list comes from the same three calls: set the setting name into
            // parameter 65652, call utilMapping, read a JSON array from parameter 65653. Parse
            // failure skips only that one list.
            fptr.setParam(65652, "BaudRate");
            fptr.utilMapping();
            String result = fptr.getParamString(65653);
            baudRateList = new JSONArray(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Добавление переключателя автоматического соединения с ККТ
        OptionItemCheckbox optionCheckBox = new OptionItemCheckbox("AutoReconnect", "Автоматически восстанавливать связь с ККТ", "");
        // optBoolean and optString supply the shown default when a key is absent, so a sparse
        // settings object still fills every item.
        optionCheckBox.setChecked(settings.optBoolean("AutoReconnect", false));
        options.add(optionCheckBox);

        // Добавление списка моделей
        OptionItemSpinner optionSpinner;
        try {
            fptr.setParam(65652, "Model");
            fptr.utilMapping();
            String result = fptr.getParamString(65653);
            optionSpinner = new OptionItemSpinner("Model", "Модель ККТ", "", new JSONArray(result));
            optionSpinner.setPrompt("Выберите модель ККТ");
            optionSpinner.setValueAsString(settings.optString("Model"));
            options.add(optionSpinner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Добавление списка портов
        try {
            fptr.setParam(65652, "Port");
            fptr.utilMapping();
            String result = fptr.getParamString(65653);
            optionPort = new OptionItemSpinner("Port", "Порт", "Способ связи с ККТ", new JSONArray(result));
            optionPort.setPrompt("Выберите порт");
            // The default port code is "1", which gives an empty device address below.
            optionPort.setValueAsString(settings.optString("Port", String.valueOf(1)));
            options.add(optionPort);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Port code selects how the device address is composed: 3 is a MAC address, 2 is
        // host:port, 0 is ComFile:BaudRate (default "/dev/ttyMT1:115200"), 1 is empty.
        int port = Integer.parseInt(settings.optString("Port", String.valueOf(1)));

        // Добавление единого параметра с настройками для bluetooth, tcp и com порта
        optionDevice = new OptionItemDevice(LIBFPTR_SETTING_DEVICE, "Устройство", "");
        if (port == 3) {
            optionDevice.setDeviceAddr(settings.optString("MACAddress"));
        } else if (port == 2) {
            optionDevice.setDeviceAddr(settings.optString("IPAddress", "192.168.1.1") + ":" + settings.optString("IPPort", "5555"));
        } else if (port == 1) {
            optionDevice.setDeviceAddr("");
        } else if (port == 0) {
            optionDevice.setDeviceAddr(settings.optString("ComFile", "/dev/ttyMT1") + ":" + settings.optString("BaudRate", String.valueOf(115200)));
        }
        options.add(optionDevice);

        // Добавление списка с каналами для работы с ОФД
        try {
            fptr.setParam(65652, "OfdChannel");
            fptr.utilMapping();
            String result = fptr.getParamString(65653);
            optionSpinner = new OptionItemSpinner("OfdChannel", "Канал до ОФД", "", new JSONArray(result));
            optionSpinner.setPrompt("Выберите канал до ОФД");
            optionSpinner.setValueAsString(settings.optString("OfdChannel", String.valueOf(0)));
            options.add(optionSpinner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Добавление чекбокса инвертирования статуса ДЯ
        optionCheckBox = new OptionItemCheckbox("InvertCashDrawerStatus", "Инвертировать состояние денежного ящика", "");
        optionCheckBox.setChecked(settings.optBoolean("InvertCashDrawerStatus", false));
        options.add(optionCheckBox);

        // Добавление пути к папке со скриптами
        OptionItemLineChooseFolder optionLineChooseFolder = new OptionItemLineChooseFolder("ScriptsPath", "Путь к скриптам", "");
        optionLineChooseFolder.setValueAsString(settings.optString("ScriptsPath", ""));
        options.add(optionLineChooseFolder);

        // Добавление чекбокса опции проверки КМ через ФН-М
        optionCheckBox = new OptionItemCheckbox("ValidateMarksWithFnmOnly", "Для проверки КМ использовать прямой доступ к ФН-М", "");
        optionCheckBox.setChecked(settings.optBoolean("ValidateMarksWithFnmOnly", false));
        options.add(optionCheckBox);

        // Добавление опции передачи тега 2108 (единица измерения количества)
        optionCheckBox = new OptionItemCheckbox("AutoMeasurementUnit", "Автоматически передавать меру количества (тег 2108) на все " + "позиции", "");
        optionCheckBox.setChecked(settings.optBoolean("AutoMeasurementUnit", false));
        options.add(optionCheckBox);

        // Добавление списка режимов тихой перезагрузки
        try {
            fptr.setParam(65652, "SilentReboot");
            fptr.utilMapping();
            String result = fptr.getParamString(65653);
            optionSpinner = new OptionItemSpinner("SilentReboot", "Тихая перезагрузка", "", new JSONArray(result));
            optionSpinner.setPrompt("Тихая перезагрузка");
            optionSpinner.setValueAsString(settings.optString("SilentReboot", String.valueOf(0)));
            options.add(optionSpinner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Добавление опции объединения одинаковых позиций при печати чека
        try {
            fptr.setParam(65652, "MergeReceiptItems");
            fptr.utilMapping();
            String result = fptr.getParamString(65653);
            optionSpinner = new OptionItemSpinner("MergeReceiptItems", "Объединять позиции в печатной форме", "", new JSONArray(result));
            optionSpinner.setPrompt("Объединять позиции в печатной форме");
            optionSpinner.setValueAsString(settings.optString("MergeReceiptItems", String.valueOf(0)));
            options.add(optionSpinner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Добавление чекбокса авто синхронизации времени при открытии смены
        final OptionItemCheckbox optionAutoTimeSync = new OptionItemCheckbox("AutoTimeSync", "Автоматическая синхронизация времени при открытии смены", "");
        optionAutoTimeSync.setChecked(settings.optBoolean("AutoTimeSync", false));
        options.add(optionAutoTimeSync);

        // Добавление предела допустимого расхождения времени
        final OptionItemNumericEdit optionValueDifference = new OptionItemNumericEdit("AutoTimeSyncTime", "Предел допустимого расхождения (мин)", "");
        optionValueDifference.setValueAsString(settings.optString("AutoTimeSyncTime", "15"));
        // The time limit is editable only while AutoTimeSync is checked; onItemClick keeps the two
        // in step afterwards.
        optionValueDifference.setEnabled(optionAutoTimeSync.isChecked());
        // Limits the value, labelled in minutes, to 0 through 1439.
        optionValueDifference.setRange(0, 1439);
        options.add(optionValueDifference);

        // Добавление списка часовых поясов
        try {
            fptr.setParam(65652, "TimeZone");
            fptr.utilMapping();
            String result = fptr.getParamString(65653);
            optionSpinner = new OptionItemSpinner("TimeZone", "Часовая зона", "", new JSONArray(result));
            optionSpinner.setPrompt("Часовая зона");
            optionSpinner.setValueAsString(settings.optString("TimeZone", String.valueOf(2)));
            options.add(optionSpinner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Добавление опции передачи тега 1030 при оплате авансом
        optionCheckBox = new OptionItemCheckbox("UseCommodityNameForAdvance", "Передавать наименование позиции (тег 1030) при оплате авансом", "");
        optionCheckBox.setChecked(settings.optBoolean("UseCommodityNameForAdvance", false));
        options.add(optionCheckBox);

        // Releases the temporary driver instance; nothing created here keeps a reference to it.
        fptr.destroy();
    }

    /**
     * Получение значений настроек, задаваемых в отдельных активити
     *
     * @param requestCode код вызванной активити
     * @param resultCode результат
     * @param intent данные с настроечными параметрами
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results from the device sub-screen opened by onItemClick are handled; a cancelled
        // sub-screen leaves the address unchanged.
        if (requestCode == REQUEST_DEVICE_SETTINGS && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            // The address format is chosen from the currently selected port, matching the
            // sub-screen that was opened for it.
            int port = Integer.parseInt(optionPort.getValueAsString());
            if (port == 3) {
                // Keeps the previous MAC address when the Bluetooth screen returns none.
                optionDevice.setDeviceAddr(bundle.getString("MACAddress", optionDevice.getDeviceAddr()));
                try {
                    // These flags have no item in the list, so they are written straight into
                    // settings.
                    settings.put("AutoEnableBluetooth", bundle.getBoolean("AutoEnableBluetooth"));
                    settings.put("AutoDisableBluetooth", bundle.getBoolean("AutoDisableBluetooth"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (port == 2) {
                optionDevice.setDeviceAddr(bundle.getString("IPAddress") + ":" + bundle.getString("IPPort"));
            } else if (port == 0) {
                // A missing COM file falls back to the same default used when the list is built.
                String COMPort = bundle.getString("ComFile");
                if (COMPort == null) {
                    COMPort = "/dev/ttyMT1";
                }
                optionDevice.setDeviceAddr(COMPort + ":" + bundle.getString("BaudRate"));
            }
            // Splits the new address back into its settings keys right away, then redraws the
            // list.
            serializeSettings();
            optionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The caller receives the full settings JSON under DEVICE_SETTINGS with RESULT_OK whenever
        // the screen is left this way.
        intent.putExtra(DEVICE_SETTINGS, serializeSettings());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so that onCreate can rebuild the list from the edited values instead of the
        // original intent.
        outState.putString(DEVICE_SETTINGS, serializeSettings());
        super.onSaveInstanceState(outState);
    }

    /**
     * Сохранение заданных параметров в json объект
     *
     * @return строка с данными в формате json
     */
    private String serializeSettings() {
        // Writes every item's value into settings in place and returns the whole object as a
        // string; keys with no item are kept as they were.
        for (int i = 0; i < options.size(); i++) {
            final OptionItem optionItem = options.get(i);

            try {
                if (optionItem.type == OptionItem.itemType.itDevice) {
                    OptionItemDevice optionItemDevice = (OptionItemDevice) optionItem;
                    // The device address is split by the selected port code; for code 1 nothing is
                    // written.
                    int port = Integer.parseInt(optionPort.getValueAsString());

                    String deviceAddr = optionItemDevice.getDeviceAddr();
                    switch (port) {
                        case 3:
                            settings.put("MACAddress", deviceAddr);
                            break;
                        case 0:
                            // For example "/dev/ttyMT1:115200" splits into ComFile "/dev/ttyMT1"
                            // and BaudRate "115200"; text with more or fewer than one colon leaves
                            // both keys unchanged.
                            String[] com_items = deviceAddr.split(":");
                            if (com_items.length == 2) {
                                settings.put("ComFile", com_items[0]);
                                settings.put("BaudRate", com_items[1]);
                            }
                            break;
                        case 2:
                            // A host:port text is stored only when it splits into exactly two
                            // pieces, otherwise the previous IPAddress and IPPort stay.
                            String[] items = deviceAddr.split(":");
                            if (items.length == 2) {
                                settings.put("IPAddress", items[0]);
                                settings.put("IPPort", items[1]);
                            }
                            break;
                    }
                } else {
                    // Checkboxes are stored as JSON booleans; every other item type is stored as
                    // its string value.
                    if (optionItem.type == OptionItem.itemType.itCheckBox) {
                        settings.put(optionItem.getName(), ((OptionItemCheckbox) optionItem).isChecked());
                    } else {
                        settings.put(optionItem.getName(), optionItem.getValueAsString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return settings.toString();
    }

    /**
     * Обработка нажатия на кнопку назад
     *
     * @param item который выбран
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the toolbar home button through onBackPressed so the settings are returned the
        // same way as with the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Обработка нажатия на выбранную опцию в списке настроек
     *
     * @param parent   родительская view
     * @param view     по которой был произведен клик
     * @param position позиция view в списке
     * @param id       id view
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final OptionItem optionItem = options.get(position);
        Intent intent;
        switch (optionItem.type) {
            case itCheckBox:
                // Toggles the row's checkbox view; the item state is then read through isChecked
                // below.
                OptionItemCheckbox optionItemCheckbox = (OptionItemCheckbox) options.get(position);
                CompoundButton cb = view.findViewById(R.id.checkBox);
                if (cb != null) {
                    cb.setChecked(!optionItemCheckbox.isChecked());
                }

                // Enables or disables the AutoTimeSyncTime item to match AutoTimeSync as read
                // after the toggle.
                if (optionItemCheckbox.getName().equals("AutoTimeSync")) {
                    for (int i = 0; i < options.size(); i++) {
                        OptionItem option = options.get(i);
                        if (option.getName().equals("AutoTimeSyncTime"))
                            option.setEnabled(optionItemCheckbox.isChecked());

                        optionsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case itDevice:
                int port = Integer.parseInt(optionPort.getValueAsString());
                // При изменении настроек они должны быть сохранены
                serializeSettings();
                if (port == 3) {
                    intent = new Intent(this, BluetoothSettingsActivity.class);
                    intent.putExtra("AutoEnableBluetooth", settings.optBoolean("AutoEnableBluetooth"));
                    intent.putExtra("AutoDisableBluetooth", settings.optBoolean("AutoDisableBluetooth"));
                } else if (port == 2) {
                    intent = new Intent(this, TCPSettingsActivity.class);
                    intent.putExtra("IPAddress", settings.optString("IPAddress"));
                    intent.putExtra("IPPort", settings.optString("IPPort"));
                } else if (port == 0) {
                    intent = new Intent(this, TTYSettingsActivity.class);
                    intent.putExtra("ComFile", settings.optString("ComFile"));
                    intent.putExtra("BaudRate", settings.optString("BaudRate"));
                    // An empty JSON array is sent when the driver's baud-rate list could not be
                    // read.
                    intent.putExtra("BaudRateList", baudRateList != null ? baudRateList.toString() : new JSONArray().toString());
                } else {
                    // Port code 1 and unknown codes have no settings screen, so nothing is
                    // started.
                    return;
                }
                // The answer comes back through onActivityResult with REQUEST_DEVICE_SETTINGS.
                startActivityForResult(intent, REQUEST_DEVICE_SETTINGS);
                break;
        }
    }

    /**
     * Вызов активити выбора папки
     *
     * @param v - view компонента выбора папки
     */
    public void ChooseFolderClick(View v) {
        // Opens the folder dialog only when none is already open; onFolderSelection and
        // onFolderChooserDismissed reset the flag.
        if (showChoosePath) {
            new FolderChooserDialog.Builder(v.getContext())
                    .chooseButton(R.string.btn_choose)  // changes label of the choose button
                    .cancelButton(R.string.btn_cancel)  // changes label of the cancel button
                    .initialPath(Environment.getExternalStorageDirectory().toString())  // changes initial browsing path
                    .tag("optional-identifier")
                    .show(getSupportFragmentManager());
            // Set after show, so repeated taps do nothing until the dialog reports back.
            showChoosePath = false;
        }
    }

    @Override
    public void onContentChanged() {
        // Also invoked while setContentView runs in onCreate, before optionPort exists, hence the
        // null check.
        if (optionPort != null){
            // Refreshes the device address only when the port label changes, rebuilding it from
            // settings for the selected port with the same defaults as createOptionsAdapter.
            if (LabelPort != optionPort.getLabel()){
                LabelPort = optionPort.getLabel();
                int port = optionPort.getSelectedItem();
                for (int i = 0; i < options.size(); i++) {
                    OptionItem option = options.get(i);
                    if (option.getName() == LIBFPTR_SETTING_DEVICE && option.type == OptionItem.itemType.itDevice) {
                        OptionItemDevice optionDeviceTmp = (OptionItemDevice) option;
                        if (port == 3) {
                            optionDeviceTmp.setDeviceAddr(settings.optString("MACAddress"));
                        } else if (port == 2) {
                            optionDeviceTmp.setDeviceAddr(settings.optString("IPAddress", "192.168.1.1") + ":" + settings.optString("IPPort", "5555"));
                        } else if (port == 1) {
                            optionDeviceTmp.setDeviceAddr("");
                        } else if (port == 0) {
                            optionDeviceTmp.setDeviceAddr(settings.optString("ComFile", "/dev/ttyMT1") + ":" + settings.optString("BaudRate", String.valueOf(115200)));
                        }
                        optionsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Установка в списке настроек в соответствующее поле вэдит текст к папки
     *
     * @param dialog диалог выбора папки
     * @param folder выбранная папка
     */
    @Override
    public void onFolderSelection(FolderChooserDialog dialog, Uri folder) {
        // Selection closes the dialog, so another may be opened again.
        showChoosePath = true;
        for (int i = 0; i < options.size(); i++) {
            OptionItem option = options.get(i);
            // Only the first folder item gets the selected path; the loop stops after it.
            if (option.type != OptionItem.itemType.itLineChooseFolder)
                continue;
            OptionItemLineChooseFolder optionTmp = (OptionItemLineChooseFolder) option;
            // The chosen folder URI is turned into a file-system path before it is shown and
            // stored.
            String nativePath = FolderChooserDialog.getNativePath(this, folder);
            optionTmp.setEdit(nativePath);
            try {
                settings.put(optionTmp.getName(), nativePath);
                // Re-serialises all items so settings matches the list after the path change.
                serializeSettings();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }
        optionsAdapter.notifyDataSetChanged();
    }

    /**
     * Восстановления значения доступности нажатия на кнопку выбора папки
     */
    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
        // The dialog was closed without a choice, so folder selection is allowed again.
        showChoosePath = true;
        optionsAdapter.notifyDataSetChanged();
    }
}
