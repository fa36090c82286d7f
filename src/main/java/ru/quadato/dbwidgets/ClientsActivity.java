package ru.quadato.dbwidgets;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.quadato.R;
import ru.quadato.app.CameraActivity;
import ru.quadato.app.GalleryActivity;
import ru.quadato.communication.DataExchangeActivity;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.ClientSegment;
import ru.quadato.documents.NewClientActivity;

public class ClientsActivity extends DrariLixMaterialActivity {

    Drawable gpsDrawable;
    boolean mustSelectLastClient = true;
    boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clients_52);

        final float scale = this.getResources().getDisplayMetrics().density;
        BitmapDrawable d = (BitmapDrawable)getResources().getDrawable(ru.drarilix.resources.R.drawable.gps_good);
        Bitmap bitmap = d.getBitmap();
        // Scale it to 20 x 20
        int iconSize = (int)(20 * scale);
        d = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true));
        gpsDrawable = d;

        ClientSegmentWidget filter = (ClientSegmentWidget)this.findViewById(R.id.widgetFilter);
        filter.setOnSelectedListener(onFilterChanged);

        SharedPreferences prefs = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);
        String lastSearch = prefs.getString("LastSearch", "");
        if (lastSearch.length() > 0) {
            filter.setSpecialItems(new String[]{lastSearch, "Показать все", "Маршрут"});
        }
        else {
            filter.setSpecialItems(new String[]{"Показать все", "Маршрут"});
        }
        String lastSegment = prefs.getString("LastSegment", "Показать все");
        if (lastSegment.length() > 0) {
            if (lastSegment.equals("Показать все") || lastSegment.equals("Маршрут")) {
                filter.set(lastSegment);
            }
            else{
                ClientSegment seg = ClientSegment.Load(lastSegment);
                if (seg != null){
                    filter.set(seg);
                }
                else{
                    filter.set("Показать все");
                }
            }
        }
        else {
            filter.set("Показать все");
        }

        ListView listClients = (ListView)findViewById(R.id.listClients);

        String action = this.getIntent().getAction();

        if (action != null) {
            if (action.equals("Select")) {
                listClients.setOnItemClickListener(onClientSelected);
            }
            else if (action.equals("Multiselect")) {

                findViewById(R.id.layoutButtons).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.buttonCancel).setOnClickListener(onCancelClick);
                findViewById(R.id.buttonOK).setOnClickListener(onOKClick);
            }
        }

        registerForContextMenu(listClients);

        this.setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - Клиенты");

        this.updateList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!firstStart) {
            this.updateList();
        }
        else{
            firstStart = false;
        }
    }

    OnSelectedListener onFilterChanged = new OnSelectedListener() {
        public void onSelected(View view) {
            updateList();
        }
    };

    @Override
    public void finish()
    {
        // Сохранить изменённый фильтр
        ClientSegmentWidget filter = (ClientSegmentWidget)this.findViewById(R.id.widgetFilter);
        String[] specialItems = filter.getSpecialItems();
        if (specialItems != null && specialItems.length > 1) {
            SharedPreferences prefs = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (!specialItems[0].equals("Показать все") && !specialItems[0].equals("Маршрут")) {
                editor.putString("LastSearch", specialItems[0]);
            }
            Object item = filter.get();
            if (item instanceof ClientSegment) {
                editor.putString("LastSegment", ((ClientSegment) item).Id);
            }
            else{
                editor.putString("LastSegment", item.toString());
            }
            editor.commit();
        }
        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            query = query.replaceAll("[^\\w\\ ]", "");
            String[] specialItems = {query, "Показать все", "Маршрут"};
            ClientSegmentWidget filterWidget = (ClientSegmentWidget)this.findViewById(R.id.widgetFilter);
            filterWidget.setSpecialItems(specialItems);
            filterWidget.set(query);
            this.updateList();
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (UserSettings.INSTANCE.isNewClientEnabled(Globals.CurrentDatabase.Database)) {
            menu.add("Ввести нового").setIcon(ru.drarilix.resources.R.drawable.add);
        }
        menu.add("Сделать фото").setIcon(ru.drarilix.resources.R.drawable.do_photo);
        menu.add("Смотреть фото").setIcon(ru.drarilix.resources.R.drawable.clientviewphoto);
        menu.add("Снять координаты").setIcon(ru.drarilix.resources.R.drawable.client_gps);
        menu.add("Загрузить историю/план").setIcon(ru.drarilix.resources.R.drawable.client_history);
        menu.add("Позвонить").setIcon(ru.drarilix.resources.R.drawable.client_call);
        MenuItem mi = menu.add("Показать на карте");
        mi.setIcon(ru.drarilix.resources.R.drawable.client_here);
        ListView listClients = (ListView)findViewById(R.id.listClients);
        ClientsAdapter adapter = (ClientsAdapter)listClients.getAdapter();
        AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        ClientInfo clientInfo = adapter.getItem(mInfo.position);
        Client client = Client.Load(clientInfo.id);
        if (client.getLatitude() == 0.d && client.getLongitude() == 0.d) {
            mi.setEnabled(false);
        }
        menu.add("Описание").setIcon(android.R.drawable.ic_dialog_info);
    }

    void showClientMessages(String clientId) {
        String sql = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?";
        Cursor messages = Globals.CurrentDatabase.Database.rawQuery(sql, new String[]{clientId});
        while (messages.moveToNext()) {
            AlertDialogBuilder dlg = new AlertDialogBuilder(ClientsActivity.this);
            dlg.setTitle("Сообщение от " + messages.getString(0));
            dlg.setMessage(messages.getString(1));
            dlg.show();
        }
        messages.close();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ListView listClients = (ListView)findViewById(R.id.listClients);
        ClientsAdapter adapter = (ClientsAdapter)listClients.getAdapter();
        ClientInfo clientInfo = adapter.getItem(info.position);

        SharedPreferences prefs = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastClientIndex", info.position);
        editor.commit();
        mustSelectLastClient = true;

        if (item.getTitle().equals("Ввести нового")) {
            Intent intent = new Intent();
            intent.setClass(this, NewClientActivity.class);
            intent.setAction("New");
            startActivity(intent);
        }
        else if (item.getTitle().equals("Показать на карте")) {
            Client client = Client.Load(clientInfo.id);
            String uri = String.format("geo:%s,%s?z=18",
                    Double.toString(client.getLatitude()),
                    Double.toString(client.getLongitude()));
            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri)));
        }
        else if (item.getTitle().equals("Сделать фото")) {

            showClientMessages(clientInfo.id);

            String path = "Клиенты/";
            path += clientInfo.descr.replaceAll("_|[^\\w\\s]", "") + "_";
            path += "<DATE_TIME>";
            path += "_" + clientInfo.id;
            path += "_" + Globals.CurrentDatabase.getAgentCode();
            path += ".jpg";
            Intent intent = new Intent();
            intent.setClass(this, CameraActivity.class);
            intent.putExtra("FilePathPattern", path);
            intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id);
            intent.putExtra("ObjectId", clientInfo.id);
            intent.putExtra("ClientId", clientInfo.id);
            startActivity(intent);
        }
        else if (item.getTitle().equals("Смотреть фото")) {
            try {
                String ext = "_" + clientInfo.id;
                ext += "_" + Globals.CurrentDatabase.getAgentCode();
                ext += ".jpg";
                File dir = new File(Globals.CurrentDatabase.getPhotoDir(this) + "/Клиенты");
                dir.mkdirs(); // Создаём папку, если необходимо
                String[] names = dir.list();
                ArrayList<String> selPhotos = new ArrayList<>();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].endsWith(ext)) {
                        selPhotos.add(dir.getPath() + "/" + names[i]);
                    }
                }
                Intent intent = new Intent();
                intent.setClass(this, GalleryActivity.class);
                intent.putExtra("FilePaths", selPhotos.toArray(new String[selPhotos.size()]));
                startActivity(intent);
            } catch (Exception e) {
                Log.logError(e);
                Log.alertError(this, e);
            }
        }
        else if (item.getTitle().equals("Снять координаты")) {
            Client client = Client.Load(clientInfo.id);
            if ((client.getLatitude() == 0 && client.getLongitude() == 0)
                    || UserSettings.INSTANCE.isGetClientCoordinatesEnabled(Globals.CurrentDatabase.Database)) {
                // Координаты ещё не заданы или их изменение разрешено
                long timeNow = Calendar.getInstance().getTimeInMillis();
                if (timeNow - GPSService.Companion_3.getTimeLastUsed() > 300000) {
                    // Слишком давно определяли координаты
                    AlertDialogBuilder dlg = new AlertDialogBuilder(ClientsActivity.this);
                    String msg = "Не удалось получить координаты вашего текущего местоположения. " +
                            "Попробуйте улучшить условия приёма сигналов спутников и повторите попытку.";
                    dlg.setMessage(msg);
                    dlg.setPositiveButton("ОК", null);
                    dlg.show();
                } else {
                    String sql = "INSERT OR REPLACE INTO ClientsGPS(ID,Latitude,Longitude) VALUES(?,"
                            + Double.toString(GPSService.Companion_3.getLocationLastUsed().getLatitude()) + ","
                            + Double.toString(GPSService.Companion_3.getLocationLastUsed().getLongitude()) + ")";
                    Globals.CurrentDatabase.Database.execSQL(sql, new Object[]{clientInfo.id});

                    Toast
                            .makeText(ClientsActivity.this, "Координаты клиента сохранены", Toast.LENGTH_SHORT)
                            .show();
                }
            }
            else {
                // Ранее уже были заданы координаты, редактирование запрещено
                AlertDialogBuilder dlg = new AlertDialogBuilder(ClientsActivity.this);
                dlg.setTitle("Операция невозможна");
                String msg = "Координаты клиента уже заданы.\n" +
                        "Вам не разрешено изменять существующие координаты клиента.";
                dlg.setMessage(msg);
                dlg.show();
            }
        }
        else if (item.getTitle().equals("Загрузить историю/план")) {
            Intent intent = new Intent();
            intent.setClass(this, DataExchangeActivity.class);
            intent.setAction("LoadHistPlan");
            String[] clientIds = new String[] {clientInfo.id};
            intent.putExtra("Clients", clientIds);
            intent.putExtra("AutoClose", true);
            startActivity(intent);
        }
        else if (item.getTitle().equals("Позвонить")) {
            Client client = Client.Load(clientInfo.id);
            String phone = client.getPhone();
            if (phone.trim().length() == 0){
                AlertDialogBuilder dlg = new AlertDialogBuilder(this);
                dlg.setMessage("У клиента не задан номер телефона");
                dlg.show();
            }
            else {
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                } catch (Exception e) {
                    Log.logError(e);
                    Log.alertError(ClientsActivity.this, e);
                }
            }
        }
        else if (item.getTitle().equals("Описание")) {
            Client client = Client.Load(clientInfo.id);
            String descr = client.getLongDescr();
            descr = descr.replace('\u000F', '\n');
            AlertDialogBuilder dlg = new AlertDialogBuilder(ClientsActivity.this);
            dlg.setMessage(descr);
            dlg.show();
        }

        return super.onContextItemSelected(item);
    }

    class ClientInfo{
        public String id;
        public String descr;
        public String parentId;
        public boolean isGroup;
        public String address;
        public int color;
        public boolean selected = false;
        public boolean hasCoordinates = false;
    }

    class ClientsAdapter extends BaseAdapter{

        Context context;
        Cursor cursor;
        boolean[] selected;
        boolean multiChoice = false;
        int itemsCount = 0;

        public ClientsAdapter(Context context, Cursor clients){
            cursor = clients;
            this.context = context;
            itemsCount = clients.getCount();
            selected = new boolean[itemsCount];
        }

        @Override
        protected void finalize() throws Throwable {
            if (cursor != null) {
                cursor.close();
            }
            super.finalize();
        }

        @Override
        public int getCount() {
            return itemsCount;
        }

        @Override
        public ClientInfo getItem(int position) {
            ClientInfo client = new ClientInfo();
            cursor.moveToPosition(position);
            cursor.getString(1);
            client.id = cursor.getString(0);
            client.descr = cursor.getString(1);
            client.parentId = cursor.getString(2);
            client.isGroup = cursor.getInt(3) > 0;
            client.address = cursor.getString(4);
            client.color = cursor.getInt(5) | 0xFF000000;
            client.selected = selected[position];
            client.hasCoordinates = cursor.getDouble(6) != 0 && cursor.getDouble(7) != 0;
            return client;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position){
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ClientInfo clientInfo = getItem(position);
            if (convertView != null && convertView instanceof TableLayout){
                view = (TableLayout)convertView;
            }
            else{
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.client_row_52, null);
            }

            TextView textClient = (TextView)view.findViewById(R.id.textClient);
            textClient.setText(clientInfo.descr);

            if (clientInfo.isGroup) {
                textClient.setTextAppearance(context, ru.drarilix.resources.R.style.TextAppearance_Medium);
                textClient.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                textClient.setTextAppearance(context, ru.drarilix.resources.R.style.TextAppearance_Medium);
            }

            if (clientInfo.color != 0xFF000000) {
                textClient.setTextColor(clientInfo.color);
            }

            TextView textAddress = (TextView) view.findViewById(R.id.textAddress);
            textAddress.setText(clientInfo.address);

            if (clientInfo.hasCoordinates) {
                textAddress.setCompoundDrawablesWithIntrinsicBounds(gpsDrawable, null, null, null);
            }
            else {
                textAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            if (clientInfo.parentId.length() > 0) {
                view.findViewById(R.id.textTab).setVisibility(View.VISIBLE);
            }
            else{
                view.findViewById(R.id.textTab).setVisibility(View.GONE);
            }

            CheckBox check = (CheckBox)view.findViewById(R.id.checkMark);
            check.setOnCheckedChangeListener(onClientChecked);
            // в тег поместим номер строки (для дальнейшего использования)
            check.setTag(Integer.valueOf(position));

            if (multiChoice) {
                check.setVisibility(View.VISIBLE);
                check.setChecked(selected[position]);
            }
            else {
                check.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int pos) {
            return true;
        }

        CompoundButton.OnCheckedChangeListener onClientChecked = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                Integer position = (Integer)checkBox.getTag();
                selected[position.intValue()] = checked;
            }
        };
    };

    AdapterView.OnItemClickListener onClientSelected = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

            SharedPreferences prefs = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("LastClientIndex", position);
            editor.commit();

            ClientInfo clientInfo = (ClientInfo)listView.getItemAtPosition(position);

            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null && action.equals("Select")) {
                // Отправить результат вызывающему экрану
                Bundle bundle = new Bundle();
                if (clientInfo != null) {
                    bundle.putString("ClientId", clientInfo.id);
                    ResultReceiver resultEvent = (ResultReceiver)intent.getParcelableExtra("ResultReceiver");
                    if (resultEvent != null) {
                        resultEvent.send(Activity.RESULT_OK, bundle);
                    }
                }
            }
            finish();
        }
    };

    View.OnClickListener onOKClick = new View.OnClickListener() {
        public void onClick(View arg0) {
            ArrayList<String> IDs = new ArrayList<>();
            ListView listClients = (ListView)findViewById(R.id.listClients);
            ClientsAdapter adapter = (ClientsAdapter)listClients.getAdapter();
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                ClientInfo client = adapter.getItem(i);
                if (client.selected) {
                    IDs.add(client.id);
                }
            }
            String[] clientIds = new String[IDs.size()];
            clientIds = IDs.toArray(clientIds);
            // Отправить результат вызывающему экрану
            Bundle bundle = new Bundle();
            bundle.putStringArray("ClientId", clientIds);
            ResultReceiver resultEvent = (ResultReceiver)getIntent().getParcelableExtra("ResultReceiver");
            if (resultEvent != null) {
                resultEvent.send(Activity.RESULT_OK, bundle);
            }
            finish();
        }
    };

    View.OnClickListener onCancelClick = new View.OnClickListener() {
        public void onClick(View arg0) {
            finish();
        }
    };

    void updateList(){

        ListView listClients = (ListView)findViewById(R.id.listClients);

        ClientSegmentWidget filter = (ClientSegmentWidget)this.findViewById(R.id.widgetFilter);

        Object item = filter.get();

        String sql;
        String[] args = null;

        if (item.equals("Показать все")) {
            sql = "SELECT Clients.ID AS ID, " +
                    " Clients.DESCR AS Descr, " +
                    " Clients.PARENT AS Parent, " +
                    " Clients.IsGroup AS IsGroup, " +
                    " Clients.Address AS Address, " +
                    " Clients.Color AS Color, " +
                    " Clients.Latitude, Clients.Longitude\n" +
                    "FROM Clients\n" +
                    "ORDER BY Clients.Sort,Clients.Descr";
        }
        else if (item.equals("Маршрут")) {
            String weekDay = Integer.toString(Calendar.getInstance(new Locale("ru", "RU")).getTime().getDay());
            sql = "SELECT Clients.ID AS ID, " +
                    " Clients.DESCR AS Descr, " +
                    " '' AS Parent, " +
                    " 0 AS IsGroup, " +
                    " Clients.Address AS Address, " +
                    " Clients.Color AS Color, " +
                    " Clients.Latitude, Clients.Longitude\n" +
                    "FROM Clients\n " +
                    " INNER JOIN Routes ON (Clients.ID=Routes.Client AND Routes.WeekDay='" + weekDay + "')\n" +
                    "ORDER BY Routes.Sequence";
        }
        else if (item instanceof ClientSegment){
            sql = "SELECT Clients.ID AS ID, " +
                    " Clients.DESCR AS Descr, " +
                    " Clients.PARENT AS Parent, " +
                    " Clients.IsGroup AS IsGroup, " +
                    " Clients.Address AS Address, " +
                    " Clients.Color AS Color, " +
                    " Clients.Latitude, Clients.Longitude\n" +
                    "FROM Clients\n" +
                    "WHERE Clients.ID IN (SELECT Client FROM ClientSegmentAssign WHERE Segment=?)\n" +
                    "ORDER BY Clients.Sort,Clients.Descr";
            args = new String[]{((ClientSegment)item).Id};
        }
        else{
            String searchString = item.toString().replace(" ", "%").toLowerCase();
            searchString = "%" + searchString + "%";
            sql = "SELECT Clients.ID AS ID, " +
                    " Clients.DESCR AS Descr, " +
                    " '' AS Parent, " +
                    " 0 AS IsGroup, " +
                    " Clients.Address AS Address, " +
                    " Clients.Color AS Color, " +
                    " Clients.Latitude, Clients.Longitude\n" +
                    "FROM Clients\n" +
                    "WHERE Clients.EXTRA LIKE ?\n" +
                    "ORDER BY Clients.Sort";
            args = new String[]{searchString};
        }

        Cursor clients = Globals.CurrentDatabase.Database.rawQuery(sql, args);

        ClientsAdapter adapter = new ClientsAdapter(ClientsActivity.this, clients);

        String action = this.getIntent().getAction();
        if (action != null && action.equals("Multiselect")) {
            adapter.multiChoice = true;
        }

        ClientsAdapter oldAdapter = (ClientsAdapter)listClients.getAdapter();
        listClients.setAdapter(adapter);
        if (oldAdapter != null && oldAdapter.cursor != null) {
            oldAdapter.cursor.close();
        }

        if (mustSelectLastClient) {
            mustSelectLastClient = false;
            SharedPreferences prefs = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);
            int lastClientIndex = prefs.getInt("LastClientIndex", 0);
            listClients.setSelection(lastClientIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem menuSearch = menu.add("Поиск");
        menuSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                SearchManager manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
                manager.startSearch(null, false, getComponentName(), null, false);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

}
