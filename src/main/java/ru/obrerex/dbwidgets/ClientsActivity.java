/*
 * Shows the current database's clients in a list and filters them with a segment widget whose
 * value is a search string, "Показать все", "Маршрут" or a ClientSegment. Each filter change makes
 * updateList build a SQL query from that value and swap in a new ClientsAdapter over the resulting
 * cursor. The launching intent's action picks the mode. "Select" returns one tapped client id
 * through the ResultReceiver extra. "Multiselect" shows checkboxes and OK/Cancel buttons and
 * returns the checked ids. The "ClientsActivity" preferences hold state between runs: finish saves
 * the search and segment, onCreate restores them, and row taps and context menu choices save the
 * position that the first list load scrolls to.
 */
package ru.obrerex.dbwidgets;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ru.drarilix.common.Assert;
import ru.drarilix.common.DrariLixUncaughtExceptionHandler;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.obrerex.R;
import ru.obrerex.app.CameraActivity;
import ru.obrerex.app.GalleryActivity;
import ru.obrerex.communication.DataExchangeActivity;
import ru.obrerex.dbobjects.Client;
import ru.obrerex.dbobjects.ClientSegment;
import ru.obrerex.documents.NewClientActivity;

public class ClientsActivity extends DrariLixMaterialActivity {
	/**
	 * mustSelectLastClient makes only the first updateList call restore the saved scroll position.
	 * firstStart stops the first onResume from reloading the list that onCreate has just loaded.
	 */
	boolean mustSelectLastClient = true, firstStart = true;

	/** Обработчик изменения фильтра со строкой поиска */
	OnSelectedListener onFilterChanged = new OnSelectedListener() {
		// Any new filter value, whether a segment, a fixed label or a search string, rebuilds the
		// query and the adapter.
		public void onSelected(View v) {
			updateList();
		}
	};

	/**
	 * Attached to the list only when the intent action is "Select" (see onCreate).
	 */
	OnItemClickListener onClientSelected = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The position is saved before the result is sent, so the next launch scrolls back to
			// this row.
			SharedPreferences.Editor prefsEditor = Globals.context.getSharedPreferences(
					"ClientsActivity", Context.MODE_PRIVATE).edit();
			prefsEditor.putInt("LastClientIndex", position);
			prefsEditor.commit();
			
			ClientInfo client = (ClientInfo) parent.getItemAtPosition(position);
			Intent intent = getIntent();
			String action = intent.getAction();
			// The id is sent only in Select mode and only when the caller passed a ResultReceiver.
			// finish runs in every case, so a tap always closes the screen.
			if ((action != null) && action.equals("Select") && (client != null)) {
				Bundle data = new Bundle();
				// Puts a single string under "ClientId", while onOKClick puts a string array under
				// the same key.
				data.putString("ClientId", client.id);
				ResultReceiver receiver = intent
						.getParcelableExtra("ResultReceiver");
				if (receiver != null) {
					receiver.send(RESULT_OK, data);
				}
			}
			finish();
		}
	};

	/**
	 * Walks every row of the current adapter and collects ids whose selected flag, copied by
	 * getItem from the adapter's array, is true. For example, with 5 rows and rows 1 and 3
	 * checked, the result is the two ids in list order. With nothing checked an empty array is
	 * still sent.
	 */
	View.OnClickListener onOKClick = new View.OnClickListener() {
		public void onClick(View v) {
			ListView list = (ListView) findViewById(R.id.listClients);
			ArrayList<String> ids = new ArrayList<String>();
			ClientsAdapter adapter = (ClientsAdapter) list.getAdapter();
			ClientInfo client;
			for (int index = 0; index < adapter.getCount(); index++) {
				client = adapter.getItem(index);
				if (client.selected) {
					ids.add(client.id);
				}
			}
			String[] clients = new String[ids.size()];
			Bundle data = new Bundle();
			data.putStringArray("ClientId", ids.toArray(clients));
			ResultReceiver receiver = getIntent().getParcelableExtra(
					"ResultReceiver");
			if (receiver != null) {
				receiver.send(RESULT_OK, data);
			}
			finish();
		}
	};

	/**
	 * Sends no result, but the overridden finish still saves the filter state.
	 */
	View.OnClickListener onCancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Replaces the default uncaught exception handler for all threads that have no handler of
        // their own.
        Thread.setDefaultUncaughtExceptionHandler(new DrariLixUncaughtExceptionHandler());
		setContentView(R.layout.clients_50);
		ClientSegmentWidget filter = (ClientSegmentWidget) findViewById(R.id.widgetFilter);
		filter.setOnSelectedListener(onFilterChanged);
		
		SharedPreferences prefs = Globals.context.getSharedPreferences(
				"ClientsActivity", Context.MODE_PRIVATE);
		
		//  Восстановим предыдущий поисковый запрос, если он был
		String lastSearch = prefs.getString("LastSearch", "");
		// When a saved search exists it goes first in the special items. finish relies on that
		// order and treats items[0] as the search text unless it is one of the two fixed labels.
		if (lastSearch.length()>0){
			filter.setSpecialItems(new String[] { lastSearch, "Показать все", "Маршрут" });
		} else {
			filter.setSpecialItems(new String[] { "Показать все", "Маршрут" });
		}
		
		//  Установим предыдущий выбранный сегмент, если он был (по умолчанию - "Показать все")
		String lastSegment = prefs.getString("LastSegment", "Показать все");
		// The saved value is either a fixed label or a ClientSegment id. An id for which
		// ClientSegment.Load returns null, and an empty value, both fall back to "Показать все".
		if (lastSegment.length()>0){
			if (lastSegment.equals("Показать все") || lastSegment.equals("Маршрут")){
				filter.set(lastSegment);
			} else {
				if (ClientSegment.Load(lastSegment)!=null) {
					filter.set(ClientSegment.Load(lastSegment));
				} else {
					filter.set("Показать все");
				}
			}
		} else {
			filter.set("Показать все");
		}
		
		ListView list = (ListView) findViewById(R.id.listClients);
		String action = getIntent().getAction();
		// With no action or any other action, rows get no click listener and the button bar layout
		// is left unchanged.
		if (action != null) {
			if (action.equals("Select")) {
				list.setOnItemClickListener(onClientSelected);
			} else if (action.equals("Multiselect")) {
				// Multiselect is the only mode that sets the button bar height to WRAP_CONTENT and
				// wires the OK and Cancel buttons.
				findViewById(R.id.layoutButtons).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				findViewById(R.id.buttonCancel).setOnClickListener(
						onCancelClick);
				findViewById(R.id.buttonOK).setOnClickListener(
						onOKClick);
			}
		}
		// The context menu is registered in every mode.
		registerForContextMenu(list);

		setTitle(getResources().getText(R.string.app_name_main) + " - Клиенты");

		// Initial load. The first onResume skips its reload through firstStart.
		updateList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes reload the list, so rows reflect database changes made while another
		// screen was in front.
		if (!firstStart) {
			updateList();
		} else {
			firstStart = false;
		}
	}

	/**
	 * Saves the filter before closing. It writes only when the widget reports more than one
	 * special item, as it does after onCreate sets two or three.
	 */
	public void finish(){
		ClientSegmentWidget filter = (ClientSegmentWidget) findViewById(R.id.widgetFilter);
		String[] items = filter.getSpecialItems();
		if ((items!=null)&&(items.length>1)) {
			SharedPreferences prefs = Globals.context.getSharedPreferences(
					"ClientsActivity", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			// items[0] counts as a search only when it is neither fixed label. Otherwise the
			// previously saved LastSearch is left untouched.
			if ((!items[0].equals("Показать все"))&& (!items[0].equals("Маршрут"))){
				editor.putString("LastSearch", items[0]);
			}
			// A ClientSegment is stored by its Id, and anything else (a label or search text) by
			// toString. onCreate reads the value back, looks up a search text as a segment id, and
			// falls back to "Показать все" when Load returns null.
			Object value = filter.get();
			if (value instanceof ClientSegment){
				editor.putString("LastSegment", ((ClientSegment)value).Id);
			} else {
				editor.putString("LastSegment",value.toString());
			}
			editor.commit();
		}
		super.finish();
	}
	
	@Override 
	protected void onNewIntent(Intent intent) { 
		// Search queries started from the options menu arrive here.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())){ 
			// Removes every character that is neither a word character nor a space. For example,
			// "O'Neil & Co" becomes "ONeil  Co". The cleaned text is what updateList puts into its
			// LIKE patterns.
			String query = intent.getStringExtra(SearchManager.QUERY).replaceAll("[^\\w\\ ]", ""); 
			ClientSegmentWidget filter = (ClientSegmentWidget) findViewById(R.id.widgetFilter);
			// The query becomes items[0], which finish later saves as LastSearch.
			filter.setSpecialItems(new String[] { query, "Показать все", "Маршрут" }); 
			filter.set(query); 
			updateList(); 
		} 
		super.onNewIntent(intent); 
	} 

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// onContextItemSelected dispatches on these exact titles, so any title changed here must
		// be changed there too. The "Ввести нового" item appears only when user settings enable
		// new clients for the current database.
		if (UserSettings.INSTANCE.isNewClientEnabled(Globals.CurrentDatabase.Database)) {
		    menu.add("Ввести нового").setIcon(R.drawable.add);
		}
		menu.add("Сделать фото").setIcon(R.drawable.do_photo);
		menu.add("Смотреть фото").setIcon(R.drawable.clientviewphoto);
		menu.add("Снять координаты").setIcon(R.drawable.client_gps);
		menu.add("Загрузить историю/план").setIcon(R.drawable.client_history);
		menu.add("Позвонить").setIcon(R.drawable.client_call);
		MenuItem menuShowOnMap = menu.add("Показать на карте").setIcon(R.drawable.client_here);
		
    	ListView list = (ListView) findViewById(R.id.listClients);
		ClientsAdapter adapter = (ClientsAdapter) list.getAdapter();
		// The menu position indexes the current adapter. The full Client record is loaded only to
		// read its coordinates.
		ClientInfo client = adapter.getItem(((AdapterContextMenuInfo)menuInfo).position);
		Client dbClient = Client.Load(client.id);
		
		//  Если у клиента координаты точки = 0,0 то делаем недоступным пункт меню "Показать на карте"
		if ((dbClient.getLatitude()==0) && (dbClient.getLongitude()==0)){
			menuShowOnMap.setEnabled(false);
		}
	}
	
    /**
     * Opens one dialog per Messages row for this client (TableID=1), so several messages show as
     * stacked dialogs. It is called just before the camera starts.
     */
    void showClientMessages(String id) {
    	String sql = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID='" + id + "'";
    	Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
    	while (cursor.moveToNext()){
    		AlertDialog.Builder message = new AlertDialog.Builder(this);
    		message.setTitle("Сообщение от " + cursor.getString(0));
    		message.setMessage(cursor.getString(1));
    		message.show();
    	}
    	cursor.close();
    }

	/**
	 * Matches the clicked item by its title text rather than an id. Every branch ends in the
	 * superclass result.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
    	ListView list = (ListView) findViewById(R.id.listClients);
		ClientsAdapter adapter = (ClientsAdapter) list.getAdapter();
		ClientInfo client = adapter.getItem(menuInfo.position);
		
		//  Запомним позицию текущего контекстного пункта в списке
		SharedPreferences prefs = Globals.context.getSharedPreferences(
				"ClientsActivity", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Saved so that the next creation of the activity scrolls back to this row.
		editor.putInt("LastClientIndex", menuInfo.position);
		editor.commit();
		
		if (item.getTitle().equals("Ввести нового")){
        	Intent intent = new Intent();
			intent.setClass(this, NewClientActivity.class);
			intent.setAction("New");
			startActivity(intent);
		} else if (item.getTitle().equals("Показать на карте")){
	    	Client dbClient = Client.Load(client.id);
			// For example, latitude 55.75 and longitude 37.62 give "geo:55.75,37.62?z=18", which
			// asks for zoom level 18.
			String geoUri = String.format("geo:%s,%s?z=18", Double.toString(dbClient.getLatitude()), Double.toString(dbClient.getLongitude()));
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
			startActivity(intent);
		} else if (item.getTitle().equals("Сделать фото")) {
			showClientMessages(client.id);
			// Punctuation is stripped from the name and spaces are kept. For example, name "Shop
			// No.1", id "000123" and agent code "A7" give "Клиенты/Shop
			// No1_<DATE_TIME>_000123_A7.jpg". The <DATE_TIME> token is passed unchanged inside the
			// pattern.
			String pathPattern = "Клиенты/" + client.descr.replaceAll("[^\\w\\s]", "")
					+ "_<DATE_TIME>_" + client.id + "_"
					+ Globals.CurrentDatabase.getAgentCode() + ".jpg";
			Intent intent = new Intent();
			intent.setClass(this, CameraActivity.class);
			intent.putExtra("FilePathPattern", pathPattern);
			intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables
					.get("Clients").Id);
			intent.putExtra("ObjectId", client.id);
			intent.putExtra("ClientId", client.id);
			startActivity(intent);
		} else if (item.getTitle().equals("Смотреть фото")) {
			try {
				String agentcode = Globals.CurrentDatabase.getAgentCode();
				// The suffix matches the tail of the pattern built under "Сделать фото", so only
				// this client's photos taken under the current agent code are listed.
				String match = "_" + client.id + "_" + agentcode + ".jpg";
				File dir = new File(Globals.CurrentDatabase.getPhotoDir(this)
						+ "/Клиенты");
				// Creating the folder gives dir.list a directory to read. Any exception in this
				// branch is logged and shown in a dialog.
				dir.mkdirs();
				String[] photos = dir.list();
				ArrayList<String> paths = new ArrayList<String>();
				for (int index = 0; index < photos.length; index++) {
					if (photos[index].endsWith(match)) {
						paths.add(dir.getPath() + "/" + photos[index]);
					}
				}
				Intent intent = new Intent();
				intent.setClass(this, GalleryActivity.class);
				intent.putExtra("FilePaths", paths.toArray(new String[paths
						.size()]));
				startActivity(intent);
			} catch (Exception e) {
				Assert.logError(e);
				Assert.alertError(this, e);
			}
		} else if (item.getTitle().equals("Снять координаты")){
			//  Если координаты точки у клиента = 0,0 то только тогда их снимаем и записываем в базу
	    	Client dbClient = Client.Load(client.id);
			if ((dbClient.getLatitude()==0)&&(dbClient.getLongitude()==0)){
				//  Надо проверить время срабатывания геотрекера, 
				//  если оно ранее чем пять минут назад, то, значит, определить координаты и записать их в базу теперь не удалось
				if ((Calendar.getInstance().getTimeInMillis() - GPSService.Companion.getTimeLastUsed()) > (5*60*1000)){   // 5 минут в секундах = 5*60 и в миллисекундах = * 1000 
					//  Ошибка снятия координат GPS, выведем сообщение
					AlertDialog.Builder message = new AlertDialog.Builder(this);
			    	message.setMessage("Не удалось получить координаты вашего текущего местоположения. Попробуйте улучшить условия приёма сигналов спутников и повторите попытку.");
			    	message.setPositiveButton("ОК", null);
			    	message.show();
				} else {
					//  Записываем координаты клиента в базу в таблицу ClientsGPS
		        	String sql = "INSERT OR REPLACE INTO ClientsGPS(ID,Latitude,Longitude) VALUES('" + client.id + "'," + Double.toString(GPSService.Companion.getLocationLastUsed().getLatitude()) + "," + Double.toString(GPSService.Companion.getLocationLastUsed().getLongitude()) + ")";
					// The coordinates come from the last location the GPS service used, which the
					// check above accepted as at most five minutes old.
					Globals.CurrentDatabase.Database.execSQL(sql);
		        	Toast.makeText(this, "Координаты клиента сохранены", Toast.LENGTH_SHORT).show();
				}
			} else {
				//  Если нельзя записать координаты в базу, то выведем сообщение об этом
				AlertDialog.Builder message = new AlertDialog.Builder(this);
				message.setTitle("Операция невозможна");
		    	message.setMessage("Координаты клиента уже заданы");
		    	message.show();
			}
		} else if (item.getTitle().equals("Загрузить историю/план")) {
			Intent intent = new Intent();
			intent.setClass(this, DataExchangeActivity.class);
			intent.setAction("LoadHistPlan");
			// The single client id is sent as a one-element array under "Clients", together with
			// "AutoClose" set to true.
			String[] clients = new String[1];
			clients[0] = client.id;
			intent.putExtra("Clients", clients);
			intent.putExtra("AutoClose", true);
			startActivity(intent);
		} else if (item.getTitle().equals("Позвонить")) {
	    	Client dbClient = Client.Load(client.id);
	    	String phoneNumber = dbClient.getPhone();
	    	// A blank or whitespace-only number shows a message instead of opening the dialer.
	    	if (phoneNumber.trim().length()==0){
				//  Если у клиента не заполнен телефон, то выведем сообщение об этом
				AlertDialog.Builder message = new AlertDialog.Builder(this);
				message.setMessage("У клиента не задан номер телефона");
				message.show();
	    	} else {
		    	try {
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call. A failure to start it is logged and shown.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
					startActivity(intent);
				} catch (Exception e) {
					Assert.logError(e);
					Assert.alertError(this, e);
				}
	    	}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds one of four queries from the filter value. Each returns ID, Descr, Parent, IsGroup,
	 * Address and Color in that order, because ClientsAdapter.getItem reads them by index 0 to 5.
	 */
	void updateList() {
		ListView list = (ListView) findViewById(R.id.listClients);
		ClientSegmentWidget filter = (ClientSegmentWidget) findViewById(R.id.widgetFilter);
		Object value = filter.get();
		String query;
		// Only a String equals these labels, so a ClientSegment value falls through to the
		// instanceof test below.
		if (value.equals("Показать все")){
			query = "SELECT Clients.ID AS ID, " +
					" Clients.DESCR AS Descr, " +
					" Clients.PARENT AS Parent, " +
					" Clients.IsGroup AS IsGroup, " +
					" Clients.Address AS Address, " +
					" Clients.Color AS Color\n" +
					"FROM Clients\n" +
					"ORDER BY Clients.Sort,Clients.Descr";
		} else if (value.equals("Маршрут")){
		    // Date.getDay gives 0 for Sunday through 6 for Saturday, so on a Wednesday WeekDay is
		    // compared with '3'. Route rows get an empty Parent and IsGroup 0, so they render as
		    // plain rows without indent, in route sequence.
		    String today = Integer.toString(Calendar.getInstance(
		            new Locale("ru", "RU")).getTime().getDay());
			query = "SELECT Clients.ID AS ID, "
					+ " Clients.DESCR AS Descr, "
					+ " '' AS Parent, "
					+ " 0 AS IsGroup, "
					+ " Clients.Address AS Address, "
					+ " Clients.Color AS Color\n"
					+ "FROM Clients\n"
					+ "  INNER JOIN Routes ON (Clients.ID=Routes.Client AND Routes.WeekDay='" + today + "')\n"
					+ "ORDER BY Routes.Sequence";
		} else
			if (value instanceof ClientSegment){
			// Keeps only clients assigned to the chosen segment in ClientSegmentAssign, in the
			// same order as the full list.
			query = "SELECT Clients.ID AS ID, " +
					" Clients.DESCR AS Descr, " +
					" Clients.PARENT AS Parent, " +
					" Clients.IsGroup AS IsGroup, " +
					" Clients.Address AS Address, " +
					" Clients.Color AS Color\n" +
					"FROM Clients\n" +
					"WHERE Clients.ID IN (SELECT Client FROM ClientSegmentAssign WHERE Segment='" + ((ClientSegment)value).Id + "')\n" +
					"ORDER BY Clients.Sort,Clients.Descr";
		} else {
			// The text matches anywhere in the name or the address. Parent and IsGroup are
			// blanked, so matches show as flat rows sorted by Sort alone.
			query = "SELECT Clients.ID AS ID, "
					+ " Clients.DESCR AS Descr, "
					+ " '' AS Parent, "
					+ " 0 AS IsGroup, "
					+ " Clients.Address AS Address, "
					+ " Clients.Color AS Color\n"
					+ "FROM Clients\n"
					+ "WHERE Clients.DESCR LIKE '%"	+ value + "%' OR Clients.Address LIKE '%" + value + "%'"
					+ "ORDER BY Clients.Sort";
		}
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, null);
		ClientsAdapter oldAdapter = (ClientsAdapter) list.getAdapter();
		ClientsAdapter adapter = new ClientsAdapter(this, cursor);
		String action = getIntent().getAction();
		// The flag is set before setAdapter so that the first getView calls already show
		// checkboxes. Check state belongs to the adapter, so every reload clears all checks.
		if ((action != null) && action.equals("Multiselect"))
			adapter.multiChoice = true;
		// The new adapter is installed before the old cursor is closed, so the list never reads
		// from a closed cursor.
		list.setAdapter(adapter);
		if ((oldAdapter != null) && (oldAdapter.cursor != null)) {
			oldAdapter.cursor.close();
		}
		if (mustSelectLastClient){
			mustSelectLastClient=false;
			SharedPreferences prefs = Globals.context.getSharedPreferences(
					"ClientsActivity", Context.MODE_PRIVATE);
			// Applied only on the first load. It is an index into whatever rows that first query
			// returned.
			list.setSelection(prefs.getInt("LastClientIndex", 0));
		}
	}

	/**
	 * The "Поиск" item opens the system search UI for this component, and the query comes back
	 * through onNewIntent. Returning false lets normal menu handling continue.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add("Поиск").setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				searchManager.startSearch(null, false, getComponentName(), null, false);
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reads rows from the cursor on each getItem call instead of copying them. The adapter holds
	 * the cursor until updateList replaces it or finalize runs. The selected array is sized once
	 * from the cursor's row count.
	 */
	class ClientsAdapter extends BaseAdapter {
		boolean multiChoice = false;
		boolean[] selected;
		Cursor cursor;
		Context context;
		int itemsCount = 0;

		/**
		 * The tag holds the row position that getView stored on the checkbox.
		 */
		OnCheckedChangeListener onClientChecked = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				selected[((Integer) button.getTag())] = isChecked;
			}
		};

		public ClientsAdapter(Context context, Cursor cursor) {
			this.cursor = cursor;
			this.context = context;
			itemsCount = cursor.getCount();
			selected = new boolean[itemsCount];
		}

		@Override
		protected void finalize() throws Throwable {
			// The cursor is also closed when the adapter is garbage-collected. updateList closes
			// the previous adapter's cursor when it replaces the adapter.
			if (cursor != null) {
				cursor.close();
			}
			super.finalize();
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Builds a new ClientInfo on every call by moving the cursor to the position. The OR
		 * forces full alpha, so a stored 0xFF0000 becomes opaque red 0xFFFF0000. A stored 0
		 * becomes 0xFF000000, which equals Color.BLACK, so getView leaves the default text color.
		 */
		public ClientInfo getItem(int position) {
			ClientInfo client = new ClientInfo();
			cursor.moveToPosition(position);
			cursor.getString(1);
			client.id = cursor.getString(0);
			client.descr = cursor.getString(1);
			client.parentId = cursor.getString(2);
			client.isGroup = (cursor.getInt(3) > 0);
			client.address = cursor.getString(4);
			client.color = 0xFF000000 | cursor.getInt(5);
			client.selected = selected[position];
			return client;
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Group rows get a new bold TextView on each call and no checkbox. Client rows reuse the
		 * recycled view only if it is a TableLayout, so a group TextView is never reused for a
		 * client.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ClientInfo client = this.getItem(position);
			if (client.isGroup) {
				TextView viewGroup = new TextView(context);
				viewGroup.setText(client.descr);
				viewGroup.setTextAppearance(context,
						android.R.style.TextAppearance_Medium);
				viewGroup.setTypeface(Typeface.DEFAULT_BOLD);
				return (viewGroup);
			} else {
				View layout = null;
				if ((view != null) && (view instanceof TableLayout)) {
					layout = (TableLayout) view;
				}
				else {
					layout = getLayoutInflater().inflate(
						R.layout.client_row_50, null);
				}
				TextView textDescr = (TextView) layout.findViewById(R.id.textClient);
				textDescr.setText(client.descr);
				textDescr.setTextAppearance(context,
						android.R.style.TextAppearance_Medium);
				// Black, the result of a zero stored color, keeps the theme's text color.
				if (client.color != Color.BLACK)
					textDescr.setTextColor(client.color);
				TextView textAddress = (TextView) layout.findViewById(R.id.textAddress);
				textAddress.setText(client.address);
				// A non-empty parent shows the textTab indent marker, marking the client as nested
				// under a group.
				if (client.parentId.length() > 0)
					layout.findViewById(R.id.textTab).setVisibility(View.VISIBLE);
				else
					layout.findViewById(R.id.textTab).setVisibility(View.GONE);
				CheckBox check = (CheckBox) layout.findViewById(R.id.checkMark);
				// The listener and tag are set before setChecked. The callback that setChecked
				// fires then writes this row's own value back to this row's slot, so a recycled
				// view cannot carry over another row's state.
				check.setOnCheckedChangeListener(onClientChecked);
				check.setTag(new Integer(position));
				if (multiChoice) {
					check.setVisibility(View.VISIBLE);
					check.setChecked(selected[position]);
				}
				else {
					check.setVisibility(View.GONE);
				}
				return layout;
			}
		}

		public int getViewTypeCount() {
			return 2;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isEmpty() {
			return false;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * Registering an observer does nothing, so the list is refreshed only by replacing the
		 * adapter in updateList.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		public int getCount() {
			return itemsCount;
		}
	}

	/**
	 * getItem builds one of these for each call. selected is a copy of the adapter's flag, so
	 * changing it does not change the adapter.
	 */
	class ClientInfo {
		public String id, descr, parentId, address;
		public int color;
		public boolean isGroup, selected = false;
	}
}
