package ru.drarilix.multiversion.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.communication.Communication;
import ru.drarilix.communication.websocket.HttpProxyConfig;
import ru.drarilix.communication.websocket.ProxyConfig;
import ru.drarilix.communication.websocket.Socks4ProxyConfig;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.GoodGroup;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.DrariLixDocument;
import ru.drarilix.multiversion.preferences.UserSettings;

/**
 * Параметры одной базы данных (учётной системы): имя, версия схемы ("5.4"/"5.5"), файл SQLite,
 * версии структуры и данных, серверы обмена и прочие настройки. Всё хранится в SharedPreferences
 * "Database_&lt;имя&gt;"; список баз - в "Global" под ключом "Databases" (имена через табуляцию).
 * Адресов серверов в коде нет: они берутся только из настроек базы.
 */
public class DatabaseParams {

    private static final String GLOBAL_PREFERENCES = "Global";
    private static final String DATABASES_KEY = "Databases";
    private static final String DEFAULT_VERSION = "5.4";

    /** Уже прочитанные параметры, по имени базы: одна база - один объект. */
    private static final Map<String, DatabaseParams> registry = new LinkedHashMap<>();

    /** Открытая база (null, пока не открыта). */
    public SQLiteDatabase Database;

    /** Документ, открытый пользователем; фоновая отправка его пропускает. Под docSync. */
    public DrariLixDocument openedDoc = null;
    /** Документ, который сейчас отправляется в фоне. Под docSync. */
    public DrariLixDocument backgroundSendDoc = null;
    /** Блокировка для openedDoc/backgroundSendDoc. */
    public final Object docSync = new Object();

    private final String name;
    private Metadata metadata;

    private DatabaseParams(String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------- список баз

    private static SharedPreferences globalPreferences() {
        return Globals.context.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static List<String> getDatabaseNames() {
        List<String> names = new ArrayList<>();
        String list = globalPreferences().getString(DATABASES_KEY, "");
        if (list == null) return names;
        for (String item : list.split("\t"))
            if (!item.isEmpty() && !names.contains(item))
                names.add(item);
        return names;
    }

    private static void saveDatabaseNames(List<String> names) {
        globalPreferences().edit().putString(DATABASES_KEY, String.join("\t", names)).apply();
    }

    /** Параметры всех зарегистрированных баз, в порядке регистрации. */
    public static synchronized DatabaseParams[] getAllDatabasePreferences() {
        List<String> names = getDatabaseNames();
        DatabaseParams[] result = new DatabaseParams[names.size()];
        for (int i = 0; i < names.size(); i++)
            result[i] = getOrCreate(names.get(i));
        return result;
    }

    /** Параметры базы по имени, или null, если такой базы нет. */
    public static synchronized DatabaseParams getParamsByName(String name) {
        if (name == null || !getDatabaseNames().contains(name)) return null;
        return getOrCreate(name);
    }

    private static DatabaseParams getOrCreate(String name) {
        DatabaseParams params = registry.get(name);
        if (params == null) {
            params = new DatabaseParams(name);
            registry.put(name, params);
        }
        return params;
    }

    /**
     * Зарегистрировать новую базу. Файл называется по имени базы; версии структуры и данных
     * новой базы - текущая версия приложения, так как её таблицы создаются по схеме этой версии.
     * @param is54 true - версия 5.4, false - 5.5
     */
    public static synchronized DatabaseParams RegisterNewDatabase(String name, boolean is54) {
        List<String> names = getDatabaseNames();
        DatabaseParams params = getOrCreate(name);
        if (!names.contains(name)) {
            SharedPreferences.Editor editor = params.prefs().edit();
            editor.putString("Version", is54 ? "5.4" : "5.5");
            editor.putString("FileName", "db_" + Math.abs(name.hashCode()) + "_" + System.currentTimeMillis() + ".db");
            int code = Globals.getPackageVersionCode();
            editor.putInt("VersionCode", code);
            editor.putInt("DataVersionCode", code);
            editor.putBoolean("FullLoadRequired", true);
            editor.apply();
            names.add(name);
            saveDatabaseNames(names);
        }
        return params;
    }

    /** Удалить базу из списка, закрыть и удалить её файл и настройки. */
    public static synchronized void UnregisterDatabase(String name) {
        DatabaseParams params = registry.remove(name);
        if (params == null) params = new DatabaseParams(name);
        try {
            if (params.Database != null) params.Database.close();
        } catch (Exception e) {
            Log.logError(e);
        }
        params.Database = null;
        String fileName = params.getFileName();
        Globals.context.deleteDatabase(fileName);
        params.prefs().edit().clear().apply();
        List<String> names = getDatabaseNames();
        names.remove(name);
        saveDatabaseNames(names);
    }

    // ---------------------------------------------------------------- открытие базы

    /**
     * Открыть файл базы (создав его при необходимости); в новой базе создаются таблицы по схеме
     * её версии.
     */
    public synchronized SQLiteDatabase OpenDatabase() {
        if (Database != null && Database.isOpen()) return Database;
        File path = Globals.context.getDatabasePath(getFileName());
        File dir = path.getParentFile();
        if (dir != null) dir.mkdirs();
        Database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        createTablesIfEmpty(Database);
        return Database;
    }

    /** Закрыть базу. */
    public synchronized void CloseDatabase() {
        if (Database != null) {
            try {
                Database.close();
            } catch (Exception e) {
                Log.logError(e);
            }
        }
        Database = null;
    }

    /** Создать таблицы схемы (Table.Create по metadata), если в базе ещё нет ни одной таблицы. */
    public void createTablesIfEmpty(SQLiteDatabase db) {
        if (db == null) return;
        boolean empty;
        try (Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null)) {
            empty = !cursor.moveToFirst() || cursor.getInt(0) == 0;
        }
        if (!empty) return;
        Metadata md = getMetadata();
        db.beginTransaction();
        try {
            for (Metadata.Table table : md.Tables.values())
                table.Create(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        int code = Globals.getPackageVersionCode();
        setVersionCode(code);
        setDataVersionCode(code);
        Log.logSystemEvent("Созданы таблицы базы данных " + name);
    }

    // ---------------------------------------------------------------- основные параметры

    private SharedPreferences prefs() {
        return Globals.context.getSharedPreferences("Database_" + name, Context.MODE_PRIVATE);
    }

    public String getName() {
        return name;
    }

    /** Версия схемы: "5.4" или "5.5". */
    public String getVersion() {
        String v = prefs().getString("Version", DEFAULT_VERSION);
        return v == null ? DEFAULT_VERSION : v;
    }

    public void setVersion(String version) {
        if (!version.equals(getVersion())) metadata = null;
        prefs().edit().putString("Version", version).apply();
    }

    /** Имя файла SQLite (в каталоге баз приложения). */
    public String getFileName() {
        String f = prefs().getString("FileName", null);
        return f == null || f.isEmpty() ? name + ".db" : f;
    }

    /** Версия структуры базы (код версии приложения, до которой база обновлена). */
    public int getVersionCode() {
        return prefs().getInt("VersionCode", 0);
    }

    public void setVersionCode(int versionCode) {
        prefs().edit().putInt("VersionCode", versionCode).apply();
    }

    /** Версия данных базы. */
    public int getDataVersionCode() {
        return prefs().getInt("DataVersionCode", 0);
    }

    public void setDataVersionCode(int dataVersionCode) {
        prefs().edit().putInt("DataVersionCode", dataVersionCode).apply();
    }

    /** Схема базы её версии. */
    public synchronized Metadata getMetadata() {
        if (metadata == null)
            metadata = "5.5".equals(getVersion()) ? new ru.belrorex.database.Metadata() : new ru.pelsatro.database.Metadata();
        return metadata;
    }

    @Override
    public String toString() {
        return name;
    }

    // ---------------------------------------------------------------- каталоги

    /** Каталог справки базы. */
    public String getHelpDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(new File(base, "Help"), name).getAbsolutePath();
    }

    /** Есть ли загруженная справка. */
    public boolean isHelpPresent(Context context) {
        File dir = new File(getHelpDir(context));
        String[] files = dir.list();
        return dir.isDirectory() && files != null && files.length > 0;
    }

    /** Каталог отчётов базы. */
    public String getReportsDir() {
        File dir = new File(new File(Globals.context.getFilesDir(), "Reports"), name);
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Корень фотографий по умолчанию: личный каталог приложения, подкаталог по имени базы. */
    public Uri getDefaultRootUri(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        File dir = new File(new File(base, "Photos"), name);
        if (!dir.exists()) dir.mkdirs();
        return Uri.fromFile(dir);
    }

    /** Корень фотографий базы: выбранный пользователем каталог или каталог по умолчанию. */
    public Uri getPhotoDirUri(Context context) throws MessageException {
        String uri = prefs().getString("PhotoDirUri", "");
        if (uri == null || uri.isEmpty()) return getDefaultRootUri(context);
        return Uri.parse(uri);
    }

    public void setPhotoDirUri(Uri uri) {
        prefs().edit().putString("PhotoDirUri", uri == null ? "" : uri.toString()).apply();
    }

    // ---------------------------------------------------------------- загрузка данных

    /** Требуется полная загрузка данных (новая база или сброс). */
    public boolean isFullLoadRequired() {
        return prefs().getBoolean("FullLoadRequired", false);
    }

    public void setFullLoadRequired(boolean required) {
        prefs().edit().putBoolean("FullLoadRequired", required).apply();
    }

    /** Время последней полной загрузки (new Date(0), если её не было). */
    public Date getLastLoadDate() {
        return new Date(prefs().getLong("LastLoadDate", 0));
    }

    /** Запоминает время полной загрузки; после неё полная загрузка больше не требуется. */
    public void setLastLoadDate(Date date) {
        prefs().edit().putLong("LastLoadDate", date == null ? 0 : date.getTime())
                .putBoolean("FullLoadRequired", false).apply();
    }

    /** Полную загрузку нужно выполнять ежедневно. */
    public boolean getEverydayFullLoad() {
        return prefs().getBoolean("EverydayFullLoad", false);
    }

    public void setEverydayFullLoad(boolean value) {
        prefs().edit().putBoolean("EverydayFullLoad", value).apply();
    }

    // ---------------------------------------------------------------- параметры с сервера

    /** Код агента в учётной системе. */
    public String getAgentCode() {
        String code = prefs().getString("AgentCode", "");
        return code == null ? "" : code;
    }

    public void setAgentCode(String agentCode) {
        prefs().edit().putString("AgentCode", agentCode == null ? "" : agentCode).apply();
    }

    /** Тип цен по умолчанию (ID в PriceTypes). */
    public String getDefaultPriceType() {
        String v = prefs().getString("DefaultPriceType", "");
        return v == null ? "" : v;
    }

    public void setDefaultPriceType(String priceType) {
        prefs().edit().putString("DefaultPriceType", priceType == null ? "" : priceType).apply();
    }

    public boolean getDisablePrintDocNumbers() {
        return prefs().getBoolean("DisablePrintDocNumbers", false);
    }

    public void setDisablePrintDocNumbers(boolean value) {
        prefs().edit().putBoolean("DisablePrintDocNumbers", value).apply();
    }

    /** Период сканирования координат, минут. */
    public int getGPSScanPeriod() {
        return prefs().getInt("GPSScanPeriod", 0);
    }

    public void setGPSScanPeriod(int minutes) {
        prefs().edit().putInt("GPSScanPeriod", minutes).apply();
    }

    /** Период отправки координат на сервер, минут. */
    public int getGPSSendPeriod() {
        return prefs().getInt("GPSSendPeriod", 0);
    }

    public void setGPSSendPeriod(int minutes) {
        prefs().edit().putInt("GPSSendPeriod", minutes).apply();
    }

    /** Остатки показываются в упаковках (по правам пользователя из таблицы Settings). */
    public boolean showRestAsUpSht() {
        return UserSettings.INSTANCE.showRestAsUpSht(Database);
    }

    // ---------------------------------------------------------------- состояние форм

    /** Развёрнутые группы задач (через табуляцию). */
    public String getUnfoldedTasks() {
        return prefs().getString("UnfoldedTasks", "");
    }

    public void setUnfoldedTasks(String value) {
        prefs().edit().putString("UnfoldedTasks", value == null ? "" : value).apply();
    }

    /** Развёрнутые группы в дереве групп таблицы tableName (ID через перевод строки). */
    public String getGroupsState(String tableName) {
        String v = prefs().getString("GroupsState_" + tableName, "");
        return v == null ? "" : v;
    }

    public void setGroupsState(String tableName, String value) {
        prefs().edit().putString("GroupsState_" + tableName, value == null ? "" : value).apply();
    }

    /** Клиент последней открытой задачи. */
    public String getLastClientTask() {
        String v = prefs().getString("LastClientTask", "");
        return v == null ? "" : v;
    }

    public void setLastClientTask(String clientId) {
        prefs().edit().putString("LastClientTask", clientId == null ? "" : clientId).apply();
    }

    /** Число фотографий, ожидающих загрузки с сервера. */
    public int getPhotoNewSize() {
        return prefs().getInt("PhotoNewSize", 0);
    }

    public void savePhotoNewSize(int size) {
        prefs().edit().putInt("PhotoNewSize", size).apply();
    }

    /** Число копий печатной формы документа (по умолчанию 1). */
    public int getPrinterFormCopyCount(int tableId, String formName) {
        return prefs().getInt("PrinterFormCopyCount_" + tableId + "_" + formName, 1);
    }

    public void setPrinterFormCopyCount(int tableId, String formName, int count) {
        prefs().edit().putInt("PrinterFormCopyCount_" + tableId + "_" + formName, count).apply();
    }

    /**
     * Последний отбор по группе товаров формы key: группа (по ID) или особый пункт (строка).
     */
    public FilterGoodGroup loadGoodGroupFilter(DrariLixContext contextDrariLix, String key) {
        SharedPreferences p = prefs();
        String groupId = p.getString("GoodGroupFilterGroup_" + key, "");
        String str = p.getString("GoodGroupFilterStr_" + key, null);
        GoodGroup group = null;
        if (groupId != null && !groupId.isEmpty()) {
            group = GoodGroup.Companion.load(contextDrariLix.getDbParams(), contextDrariLix.getDb(), groupId);
            if (group.Id.isEmpty()) group = null;
        }
        return new FilterGoodGroup(group, group == null ? str : null);
    }

    public void saveGoodGroupFilter(String key, FilterGoodGroup filter) {
        SharedPreferences.Editor editor = prefs().edit();
        GoodGroup group = filter == null ? null : filter.getGoodGroup();
        editor.putString("GoodGroupFilterGroup_" + key, group == null ? "" : group.Id);
        if (filter == null || filter.getStr() == null)
            editor.remove("GoodGroupFilterStr_" + key);
        else
            editor.putString("GoodGroupFilterStr_" + key, filter.getStr());
        editor.apply();
    }

    // ---------------------------------------------------------------- связь

    /**
     * Серверы обмена базы, из её настроек (строки "наименование\tадрес\tпорт" через перевод
     * строки). Адресов по умолчанию нет.
     */
    public Communication.Server[] getServers() {
        List<Communication.Server> servers = new ArrayList<>();
        String list = prefs().getString("Servers", "");
        if (list != null) {
            for (String line : list.split("\n")) {
                String[] parts = line.split("\t");
                if (parts.length < 3) continue;
                try {
                    servers.add(new Communication.Server(parts[0], parts[1], Integer.parseInt(parts[2].trim())));
                } catch (NumberFormatException e) {
                    Log.logError(e);
                }
            }
        }
        return servers.toArray(new Communication.Server[0]);
    }

    public void setServers(Communication.Server[] servers) {
        StringBuilder sb = new StringBuilder();
        for (Communication.Server server : servers) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(server.descr).append('\t').append(server.address).append('\t').append(server.port);
        }
        prefs().edit().putString("Servers", sb.toString()).apply();
    }

    /** Сервер по умолчанию: последний выбранный, иначе первый из списка, иначе null. */
    public Communication.Server getDefaultServer() {
        Communication.Server[] servers = getServers();
        String descr = prefs().getString("DefaultServer", "");
        for (Communication.Server server : servers)
            if (server.descr.equals(descr))
                return server;
        return servers.length > 0 ? servers[0] : null;
    }

    public void setDefaultServer(Communication.Server server) {
        prefs().edit().putString("DefaultServer", server == null ? "" : server.descr).apply();
    }

    /** Пароль подключения к серверу обмена. */
    public String getConnectionPassword() {
        String v = prefs().getString("ConnectionPassword", "");
        return v == null ? "" : v;
    }

    public void setConnectionPassword(String password) {
        prefs().edit().putString("ConnectionPassword", password == null ? "" : password).apply();
    }

    /** Токен push-уведомлений, ещё не отправленный на сервер (null - нет). */
    public String getAwaitingPushToken() {
        String v = prefs().getString("AwaitingPushToken", "");
        return v == null || v.isEmpty() ? null : v;
    }

    public void setAwaitingPushToken(String token) {
        prefs().edit().putString("AwaitingPushToken", token == null ? "" : token).apply();
    }

    /** Код учётной системы для подключения через облачный сервер (XXXX-XXXX-XXXX). */
    public String getAccSystemCode() {
        String v = prefs().getString("AccSystemCode", "");
        return v == null ? "" : v;
    }

    public void setAccSystemCode(String code) {
        prefs().edit().putString("AccSystemCode", code == null ? "" : code).apply();
    }

    public String getAccSystemPassword() {
        String v = prefs().getString("AccSystemPassword", "");
        return v == null ? "" : v;
    }

    public void setAccSystemPassword(String password) {
        prefs().edit().putString("AccSystemPassword", password == null ? "" : password).apply();
    }

    /** Подключаться через облачный сервер. */
    public boolean getUseSkyServer() {
        return prefs().getBoolean("UseSkyServer", false);
    }

    public void setUseSkyServer(boolean value) {
        prefs().edit().putBoolean("UseSkyServer", value).apply();
    }

    /** Прокси для облачного сервера: null - без прокси. */
    public ProxyConfig getSkyServerProxy() {
        String type = prefs().getString("SkyServerProxyType", "");
        if ("Http".equals(type))
            return new HttpProxyConfig(getSkyServerProxyAddress(), getSkyServerProxyPort());
        if ("Socks4".equals(type))
            return new Socks4ProxyConfig(getSkyServerProxyAddress(), getSkyServerProxyPort());
        return null;
    }

    /** Задать тип прокси (и адрес с портом из него); null - без прокси. */
    public void setSkyServerProxyType(ProxyConfig proxyConfig) {
        SharedPreferences.Editor editor = prefs().edit();
        if (proxyConfig instanceof HttpProxyConfig) {
            editor.putString("SkyServerProxyType", "Http");
            editor.putString("SkyServerProxyAddress", ((HttpProxyConfig) proxyConfig).getHost());
            editor.putInt("SkyServerProxyPort", ((HttpProxyConfig) proxyConfig).getPort());
        } else if (proxyConfig instanceof Socks4ProxyConfig) {
            editor.putString("SkyServerProxyType", "Socks4");
            editor.putString("SkyServerProxyAddress", ((Socks4ProxyConfig) proxyConfig).getHost());
            editor.putInt("SkyServerProxyPort", ((Socks4ProxyConfig) proxyConfig).getPort());
        } else {
            editor.putString("SkyServerProxyType", "");
        }
        editor.apply();
    }

    public String getSkyServerProxyAddress() {
        String v = prefs().getString("SkyServerProxyAddress", "");
        return v == null ? "" : v;
    }

    public void setSkyServerProxyAddress(String address) {
        prefs().edit().putString("SkyServerProxyAddress", address == null ? "" : address).apply();
    }

    public int getSkyServerProxyPort() {
        return prefs().getInt("SkyServerProxyPort", 0);
    }

    public void setSkyServerProxyPort(int port) {
        prefs().edit().putInt("SkyServerProxyPort", port).apply();
    }
}
