/*
 * Lists clients from the current database and lets the user filter them, pick one or several, and
 * run per-client actions from a context menu. A ClientSegmentWidget chooses the filter: the whole
 * client tree, today's route, a client segment, or a free-text search. updateList turns that
 * choice into a query and wraps the cursor in ClientsAdapter. The intent action sets the mode:
 * "Select" returns the tapped client's ID, and "Multiselect" shows checkboxes and returns every
 * checked ID, both through the ResultReceiver extra. The "ClientsActivity" shared preferences keep
 * the last search text, the last filter and the last touched row between runs.
 */
package ru.renmelio.dbwidgets;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ContextMenu;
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
import java.util.Date;
import java.util.Locale;

import ru.drarilix.common.Assert;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.renmelio.R;
import ru.renmelio.dbobjects.Client;
import ru.renmelio.dbobjects.ClientSegment;

public class ClientsActivity extends DrariLixMaterialActivity {

    /**
     * When true, the next updateList scrolls to the index saved under LastClientIndex and clears
     * the flag. It starts true so the first list opens at the last client, and
     * onContextItemSelected sets it again so the reload in onResume returns to the same row.
     */
    boolean mustSelectLastClient = true;
    
    /**
     * Serves rows straight from a cursor whose columns are, in order, ID, description, parent,
     * group flag, address and color, as every query in updateList selects them. The row count and
     * the size of the selection array are fixed when the adapter is built.
     */
    class ClientsAdapter extends BaseAdapter
    {
    	Cursor cursor;
    	Context context;
    	boolean multiChoice = false;
    	/**
    	 * Checkbox state per list position, written by onClientChecked and read by getItem, and
    	 * through it by the OK handler.
    	 */
    	boolean[] selected;
    	int itemsCount = 0;
    	
    	public ClientsAdapter(Context context, Cursor cursor)
    	{
    		this.cursor = cursor;
    		this.context = context;
    		itemsCount = cursor.getCount();
    		selected = new boolean[itemsCount];
    	}

    	/**
    	 * The cursor stays open while the adapter is shown. It is closed when updateList replaces
    	 * the adapter, or otherwise when the adapter is finalized.
    	 */
    	@Override
    	protected void finalize() throws Throwable 
    	{
    		if (cursor!=null)
    		{
    			cursor.close();
    		}
    		super.finalize();
    	}
    
        public int getCount() 
        {
            return itemsCount;
        }

        /**
         * Builds a new ClientInfo on every call by moving the shared cursor to the position, so
         * each call also changes the cursor's current row.
         */
        public ClientInfo getItem(int position) {
        	ClientInfo clientInfo = new ClientInfo();
        	this.cursor.moveToPosition(position);
        	this.cursor.getString(1);
        	clientInfo.id = this.cursor.getString(0);
            clientInfo.descr = this.cursor.getString(1); 
            clientInfo.parentId = this.cursor.getString(2);
            clientInfo.isGroup = this.cursor.getInt(3)>0;
            clientInfo.address = this.cursor.getString(4);
            // ORing in 0xFF000000 forces full alpha. For example, a stored 0x00FF0000 becomes
            // opaque 0xFFFF0000, and a stored 0 becomes 0xFF000000, which getView treats as having
            // no color of its own.
            clientInfo.color = this.cursor.getInt(5)|0xFF000000;
            clientInfo.selected = selected[position];
            return clientInfo;
        }

        public long getItemId(int position) {
            return 0;
        }
    	
        /**
         * One listener serves all rows and finds the slot from the Integer tag that getView puts
         * on each checkbox.
         */
        CompoundButton.OnCheckedChangeListener onClientChecked = new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				selected[(Integer)buttonView.getTag()] = isChecked;
			} 
        };
        
        /**
         * Reuses convertView only when it is a TableLayout; any other recycled view is replaced by
         * a freshly inflated client_row_51.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	ClientInfo clientInfo = getItem(position);
        	View row = null;
        	if ((convertView==null)||!(convertView instanceof TableLayout))
        	{
        		row = getLayoutInflater().inflate(R.layout.client_row_51, null);
        	}
        	else
        	{
        		row = (TableLayout)convertView;
        	}
        	
            TextView tv = (TextView)row.findViewById(R.id.textClient);
            tv.setText(clientInfo.descr);
            if (clientInfo.isGroup)
            {
                // The text appearance is applied before the custom color below, so setTextColor
                // wins over the appearance's own color.
                tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else
            {
                tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            }
            // 0xFF000000 is what a stored color of 0 (or pure black) turns into, so such rows keep
            // the appearance's color.
            if (clientInfo.color!=0xFF000000)
            {
                tv.setTextColor(clientInfo.color);
            }
            tv = (TextView)row.findViewById(R.id.textAddress);
            tv.setText(clientInfo.address);
            // A non-empty parent shows the indent spacer. Route and search queries select '' as
            // Parent, so their rows are never indented.
            if (clientInfo.parentId.length()>0)
            {
                row.findViewById(R.id.textTab).setVisibility(View.VISIBLE);
            }
            else
            {
                row.findViewById(R.id.textTab).setVisibility(View.GONE);
            }
            
        	 CheckBox checkBox = (CheckBox)row.findViewById(R.id.checkMark);
             checkBox.setOnCheckedChangeListener(this.onClientChecked);
             // The tag is set before setChecked because setChecked can fire the shared listener.
             // With the new tag in place, a recycled checkbox writes only its own row's value back
             // into selected[position].
             checkBox.setTag(new Integer(position));
             if (multiChoice)
             {
                 checkBox.setVisibility(View.VISIBLE);
                 checkBox.setChecked(selected[position]);
             }
             else
             {
                 checkBox.setVisibility(View.GONE);
             }
            return row;
        }

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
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
    }
    
    /**
     * Holds one row's values as copied from the cursor. Changing selected here does not reach the
     * adapter's array.
     */
    class ClientInfo
    {
    	public String id;
        public String descr;
        public String parentId;
        public boolean isGroup;
        public String address;
        public int color;
        
        public boolean selected = false;
    }
    
    /**
     * The filter widget is filled and restored from preferences before updateList runs, because
     * updateList reads the query choice from filterWidget.get().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clients_51);
        ClientSegmentWidget filterWidget = (ClientSegmentWidget)findViewById(R.id.widgetFilter);
        filterWidget.setOnSelectedListener(onFilterChanged);
        SharedPreferences preferences = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);
        String s = preferences.getString("LastSearch", "");
        // A saved search text goes first among the special items, so the widget offers it beside
        // the two fixed items.
        if (s.length()>0)
        {   
            filterWidget.setSpecialItems(new String[]{s,"Показать все","Маршрут"});
        }
        else
        {
            filterWidget.setSpecialItems(new String[]{"Показать все","Маршрут"});
        }
        
       // A value other than the two fixed items is looked up with ClientSegment.Load as a segment
       // ID. finish stores a search text under this key too, so such text is used only if Load
       // returns a segment for it; otherwise "Показать все" is chosen.
       s = preferences.getString("LastSegment", "Показать все");
       if (s.length()>0)
       {
           if (s.equals("Показать все") || s.equals("Маршрут"))
           {
               filterWidget.set(s);
           }
           else
           {
               if (ClientSegment.Load(s)!=null)
               {
                   filterWidget.set(ClientSegment.Load(s));
               }
               else
               {
                   filterWidget.set("Показать все");
               }
           }
       }
       else
       {
           filterWidget.set("Показать все");
       }
        ListView listView = (ListView)findViewById(R.id.listClients);
        
        // With an action other than "Select" or "Multiselect", or with none, row taps have no
        // listener and only the context menu acts on clients.
        String action = getIntent().getAction();
        if (action!=null)
        {
        	if (action.equals("Select"))
        	{
                listView.setOnItemClickListener(onClientSelected);
        	}
        	else if (action.equals("Multiselect"))
        	{
        		findViewById(R.id.layoutButtons).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        		findViewById(R.id.buttonCancel).setOnClickListener(onCancelClick);
        		findViewById(R.id.buttonOK).setOnClickListener(onOKClick);
        	}
        }
        
        registerForContextMenu(listView);
        
        setTitle(getResources().getText(R.string.app_name_main)+" - Клиенты");

        // onResume skips its first call through firstStart, so the list is not queried twice on
        // launch.
        updateList();
    }

    boolean firstStart = true;
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Later resumes reload the list so changes made in other screens show up, such as a new
    	// client or saved coordinates.
    	if (!firstStart)	updateList();
    	else
    	{
    		firstStart = false;
    	}
    }
    
    /**
     * Filter state is saved here, so all exits through finish persist it, including tap, OK and
     * Cancel. LastSearch is written only when the first special item is a search text. LastSegment
     * gets either the segment ID or the item's text, for example "Маршрут".
     */
    @Override
    public void finish() {
        ClientSegmentWidget filterWidget = (ClientSegmentWidget)findViewById(R.id.widgetFilter);
        String[] specialItems = filterWidget.getSpecialItems();
        if (specialItems!=null && specialItems.length>1)
        {
            SharedPreferences preferences = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (!specialItems[0].equals("Показать все") && !specialItems[0].equals("Маршрут"))
            {
                prefEditor.putString("LastSearch", specialItems[0]);
            }
            
            Object filterItem = filterWidget.get();
            if (filterItem instanceof ClientSegment)
            {
                prefEditor.putString("LastSegment", ((ClientSegment)filterItem).Id);
            }
            else
            {
                prefEditor.putString("LastSegment", filterItem.toString());
            }
            
            prefEditor.commit();
        }
        super.finish();
    }

    OnSelectedListener onFilterChanged = new OnSelectedListener() {
        public void onSelected(View view) {
            updateList();
        }
    };
    
    /**
     * Saves the tapped position for the next launch. In "Select" mode it sends the client's ID
     * under "ClientId" to the caller's ResultReceiver. The activity finishes even when no receiver
     * was passed.
     */
    AdapterView.OnItemClickListener onClientSelected = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
        	SharedPreferences preferences = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);            
        	SharedPreferences.Editor prefEditor = preferences.edit();
        	prefEditor.putInt("LastClientIndex", position);
        	prefEditor.commit();
        	
            ClientInfo clientInfo = (ClientInfo)parent.getItemAtPosition(position);
            
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action!=null)
            {
            	if (action.equals("Select"))
            	{
	            	if (clientInfo!=null)
	            	{
	                    Bundle bundle = new Bundle();
	                    bundle.putString("ClientId",clientInfo.id);
	                    ResultReceiver resultReceiver = intent.getParcelableExtra("ResultReceiver");
	                    if (resultReceiver!=null)		resultReceiver.send(RESULT_OK, bundle);
	            	}
            	}
            }
            finish();
        }
    };

    /**
     * Walks every row through getItem and collects the IDs of checked rows, in list order. For
     * example, rows 0 and 2 checked yields a two-element String[] under "ClientId", and none
     * checked yields an empty array.
     */
    View.OnClickListener onOKClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			ArrayList<String> clientsSelected = new ArrayList<String>();
			ListView listView = (ListView)findViewById(R.id.listClients);
			ClientsAdapter adapter = (ClientsAdapter)listView.getAdapter();
			for (int i=0; i<adapter.getCount(); i++)
			{
				ClientInfo clientInfo = adapter.getItem(i);
				if (clientInfo.selected)
				{
					clientsSelected.add(clientInfo.id);
				}
			}
            
			String[] clientIds = new String[clientsSelected.size()];
            Bundle bundle = new Bundle();
            bundle.putStringArray("ClientId",clientsSelected.toArray(clientIds));
            ResultReceiver resultReceiver = getIntent().getParcelableExtra("ResultReceiver");
            if (resultReceiver!=null)		resultReceiver.send(RESULT_OK, bundle);
			
			finish();
		}
	}; 
	
    /**
     * Closes without sending anything to the ResultReceiver, so the caller gets no result.
     */
    View.OnClickListener onCancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			finish();
		}
	}; 
	
    /**
     * Handles a submitted search. Characters that are neither word characters nor spaces are
     * stripped, so "Ivan's shop!" becomes "Ivans shop". The text becomes the first special item
     * and the current filter, and updateList then runs it as a text search.
     */
    @Override
    protected void onNewIntent(Intent intent) 
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
        	String query = intent.getStringExtra(SearchManager.QUERY);
            query = query.replaceAll("[^\\w\\ ]", "");
            ClientSegmentWidget filterWidget = (ClientSegmentWidget)findViewById(R.id.widgetFilter);
            filterWidget.setSpecialItems(new String[]{query,"Показать все","Маршрут"});
            filterWidget.set(query);
        	updateList();
        }
        super.onNewIntent(intent);
    }
    
    /**
     * onContextItemSelected tells items apart by their title strings, so any title changed here
     * must be changed in those equals checks too.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) 
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (UserSettings.INSTANCE.isNewClientEnabled(Globals.CurrentDatabase.Database))
    		menu.add("Ввести нового").setIcon(R.drawable.add);
    	menu.add("Сделать фото").setIcon(R.drawable.do_photo);
    	menu.add("Смотреть фото").setIcon(R.drawable.clientviewphoto);
        menu.add("Снять координаты").setIcon(R.drawable.client_gps);
        menu.add("Загрузить историю/план").setIcon(R.drawable.client_history);
        menu.add("Позвонить").setIcon(R.drawable.client_call);
        // A client whose latitude and longitude are both 0 is treated as having no coordinates,
        // and its map item is disabled.
        MenuItem menuItem = menu.add("Показать на карте").setIcon(R.drawable.client_here);
        ListView listView = (ListView)findViewById(R.id.listClients);
        ClientsAdapter adapter = (ClientsAdapter)listView.getAdapter();
        ClientInfo clientInfo = (ClientInfo)adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
        Client client = Client.Load(clientInfo.id);
	    if (client.getLatitude() == 0 && client.getLongitude() == 0)
        	menuItem.setEnabled(false);
        menu.add("Описание").setIcon(android.R.drawable.ic_dialog_info);
    }

    /**
     * Opens one dialog per stored message for the client, from Messages rows with TableID=1. The
     * dialogs are shown back to back without waiting for each other, and the cursor is closed
     * after the loop.
     */
    void showClientMessages(String clientId)
    {
        String sql = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?";
    	Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, new String[]{clientId});
        while (cursor.moveToNext())
        {
        	AlertDialog.Builder alert_box = new AlertDialog.Builder(this); 
        	alert_box.setTitle("Сообщение от "+cursor.getString(0));
        	alert_box.setMessage(cursor.getString(1));
        	alert_box.show();
        }
        cursor.close();
    }
    
    /**
     * Records the row and sets mustSelectLastClient, so onResume's reload scrolls back to it after
     * the launched screen closes. The result of super is returned whichever action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	ListView listView = (ListView)findViewById(R.id.listClients);
        ClientsAdapter adapter = (ClientsAdapter)listView.getAdapter();
		ClientInfo clientInfo = (ClientInfo)adapter.getItem(menuInfo.position);

		SharedPreferences preferences = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);            
    	SharedPreferences.Editor prefEditor = preferences.edit();
    	prefEditor.putInt("LastClientIndex", menuInfo.position);
    	prefEditor.commit();
    	mustSelectLastClient = true;
		
    	// This check stands apart from the else-if chain below. The titles are distinct, so only
    	// one action runs per item.
    	if (item.getTitle().equals("Ввести нового"))
    	{
    		Intent intent = new Intent();
        	intent.setClass(this, ru.renmelio.documents.NewClientActivity.class);
        	intent.setAction("New");
        	startActivity(intent);
    	}
    	
    	if (item.getTitle().equals("Показать на карте"))
    	{
	        Client client = Client.Load(clientInfo.id);
	        // For example, latitude 55.75 and longitude 37.62 give "geo:55.75,37.62?z=18", which
	        // opens a map app at zoom 18.
	        String coord = String.format("geo:%s,%s?z=18", Double.toString(client.getLatitude()),
	        		Double.toString(client.getLongitude()));
	        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(coord));
	        startActivity(intent);
    	}
    	else if (item.getTitle().equals("Сделать фото"))
    	{
    		// Any stored messages for the client are shown before the camera opens.
    		showClientMessages(clientInfo.id);
	    	// The description loses underscores and every character that is neither a word
	    	// character nor whitespace, so underscore stays a field separator. "Shop_1 (north)"
	    	// becomes "Shop1 north". The <DATE_TIME> token is passed to CameraActivity unexpanded.
	    	String filePathPattern = "Клиенты"+
	    		"/"+clientInfo.descr.replaceAll("_|[^\\w\\s]", "")+
	    		"_<DATE_TIME>_"+clientInfo.id+"_"+
	    		Globals.CurrentDatabase.getAgentCode()+".jpg";
	    	
	        Intent intent = new Intent();
	        intent.setClass(this, ru.renmelio.app.CameraActivity.class);
	        intent.putExtra("FilePathPattern", filePathPattern);
	        intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id);
	        intent.putExtra("ObjectId", clientInfo.id);
	        intent.putExtra("ClientId", clientInfo.id);
	        startActivity(intent);
    	}
    	else if (item.getTitle().equals("Смотреть фото"))
    	{
    		try
    		{
		    	// The suffix matches the tail of names built by the photo pattern. With ID "42"
		    	// and agent code "7", files ending "_42_7.jpg" match, but "…_142_7.jpg" does not,
		    	// because of the leading underscore.
		    	String filePathPattern = "_"+clientInfo.id+"_"+
		    		Globals.CurrentDatabase.getAgentCode()+".jpg";
	    		File dir = new File(Globals.CurrentDatabase.getPhotoDir(this)+
	    				"/"+"Клиенты");
	    		// mkdirs makes sure the folder exists, so dir.list() returns an array, possibly
	    		// empty, for the loop. Exceptions are logged and shown to the user.
	    		dir.mkdirs();
	    		String[] fileList = dir.list();
	    		ArrayList<String> filtered = new ArrayList<String>();
	    		for (int i=0; i<fileList.length; i++)
	    		{
	    			if (fileList[i].endsWith(filePathPattern))
	    			{
	    				filtered.add(dir.getPath()+"/"+fileList[i]);
	    			}
	    		}
		        Intent intent = new Intent();
		        intent.setClass(this, ru.renmelio.app.GalleryActivity.class);
		        intent.putExtra("FilePaths", filtered.toArray(new String[filtered.size()]));
		        startActivity(intent);
    		}
    		catch (Exception e)
    		{
    			Assert.logError(e);
    			Assert.alertError(this,e);
    		}
    	}
        else if (item.getTitle().equals("Снять координаты"))
        {
        	// Coordinates are captured only for a client that has none (both 0). The last GPS fix
        	// is refused if the GPS service was last used more than 5*60*1000 = 300,000 ms ago. A
        	// fix from 3 minutes (180,000 ms) ago is saved into ClientsGPS.
        	Client client = Client.Load(clientInfo.id);
	        if (client.getLatitude() == 0 && client.getLongitude() == 0)
	        {
		        if (Calendar.getInstance().getTimeInMillis()-GPSService.Companion.getTimeLastUsed()>5*60*1000)
		        {
	        		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
	            	
	        		String errorMsg = "Не удалось получить координаты вашего текущего местоположения."+
	        				" Попробуйте улучшить условия приёма сигналов спутников и повторите попытку.";
	    			alert_box.setMessage(errorMsg);
	    			alert_box.setPositiveButton("ОК", null);
	    			alert_box.show();
		        }
		        else
		        {
			        String sql = "INSERT OR REPLACE INTO ClientsGPS(ID,Latitude,Longitude) VALUES(?,?,?)";
			        Globals.CurrentDatabase.Database.execSQL(sql, new Object[]{
			    		clientInfo.id,
			    		Double.valueOf(GPSService.Companion.getLocationLastUsed().getLatitude()),
			    		Double.valueOf(GPSService.Companion.getLocationLastUsed().getLongitude())});
			        Toast.makeText(this, "Координаты клиента сохранены", 
			        		Toast.LENGTH_SHORT).show();
		        }
	        }
	        else
	        {
        		// A client with coordinates already set cannot be overwritten from here.
        		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            	alert_box.setTitle("Операция невозможна");
    			alert_box.setMessage("Координаты клиента уже заданы");
    			alert_box.show();
	        }
        }
        else if (item.getTitle().equals("Загрузить историю/план"))
        {
	        // Starts a data exchange that loads history and plan for this single client. AutoClose
	        // is passed as true.
	        Intent intent = new Intent();
	        intent.setClass(this, ru.renmelio.communication.DataExchangeActivity.class);
	        intent.setAction("LoadHistPlan");
	        intent.putExtra("Clients", new String[]{clientInfo.id});
	        intent.putExtra("AutoClose", true);
	        startActivity(intent);
        }
        else if (item.getTitle().equals("Позвонить"))
        {
        	Client client = Client.Load(clientInfo.id);
        	String phone = client.getPhone();
    		// A phone that is empty or only whitespace gets a message instead. Otherwise
    		// ACTION_DIAL opens the dialer with the number, and any failure to start it is logged
    		// and shown.
    		if (phone.trim().length()==0)
    		{
        		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        		alert_box.setMessage("У клиента не задан номер телефона");
        		alert_box.show();
    		}
    		else
    		{
    			try
    			{
	                Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
	                startActivity(intent);
    			}
    			catch (Exception e)
    			{
	    			Assert.logError(e);
	    			Assert.alertError(this,e);
    			}
    		}
        }
        else if (item.getTitle().equals("Описание"))
        {
        	Client client = Client.Load(clientInfo.id);
    		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			// The stored long description marks line breaks with character 0x0F; they are turned
			// into newlines for the dialog.
			String message = client.getLongDescr().replace((char)0x0F, '\n');
			alert_box.setMessage(message);
			alert_box.show();        	
        }

    	return super.onContextItemSelected(item);
    }
    
    /**
     * Each branch selects the same six columns, in the order ClientsAdapter reads them. Only the
     * segment and search branches bind an argument; the other two pass null args.
     */
    void updateList()
    {
		ListView listView = (ListView)findViewById(R.id.listClients);
        ClientSegmentWidget filterWidget = (ClientSegmentWidget)findViewById(R.id.widgetFilter);
        Object filterItem = filterWidget.get();
        String sqlQuery;
        String[] sqlArgs = null;
        if (filterItem.equals("Показать все"))
        {
	        sqlQuery = 
	            "SELECT Clients.ID AS ID, "+
	            " Clients.DESCR AS Descr, "+
	            " Clients.PARENT AS Parent, "+
	            " Clients.IsGroup AS IsGroup, "+
	            " Clients.Address AS Address, "+
	            " Clients.Color AS Color\n"+
	            "FROM Clients\n"+
	            "ORDER BY Clients.Sort,Clients.Descr";
        }
        else if (filterItem.equals("Маршрут"))
        {
        	// Date.getDay gives 0 for Sunday through 6 for Saturday. That digit is compared as
        	// text with Routes.WeekDay, and the rows come out flat in route sequence.
        	Calendar today = Calendar.getInstance(new Locale("ru","RU"));
        	Date d = today.getTime();
        	String weekday = Integer.toString(d.getDay());
        	sqlQuery = 
	            "SELECT Clients.ID AS ID, "+
	            " Clients.DESCR AS Descr, "+
	            " '' AS Parent, "+
	            " 0 AS IsGroup, "+
	            " Clients.Address AS Address, "+
	            " Clients.Color AS Color\n"+
	            "FROM Clients\n"+
	            "  INNER JOIN Routes ON (Clients.ID=Routes.Client AND Routes.WeekDay='"+weekday+"')\n"+
	            "ORDER BY Routes.Sequence";
        }
        else if (filterItem instanceof ClientSegment)
        {
	        sqlQuery = 
	            "SELECT Clients.ID AS ID, "+
	            " Clients.DESCR AS Descr, "+
	            " Clients.PARENT AS Parent, "+
	            " Clients.IsGroup AS IsGroup, "+
	            " Clients.Address AS Address, "+
	            " Clients.Color AS Color\n"+
	            "FROM Clients\n"+
	            "WHERE Clients.ID IN (SELECT Client FROM ClientSegmentAssign WHERE Segment=?)\n"+
	            "ORDER BY Clients.Sort,Clients.Descr";
	        sqlArgs = new String[]{((ClientSegment)filterItem).Id};
        }
        else
        {
        	// Spaces become wildcards and the text is lowercased. "Ivan Shop" becomes
        	// "%ivan%shop%", which matches EXTRA containing "ivan" followed later by "shop".
        	String query = "%"+filterItem.toString().replace(" ","%").toLowerCase()+"%";
	        sqlQuery = 
	            "SELECT Clients.ID AS ID, "+
	            " Clients.DESCR AS Descr, "+
	            " '' AS Parent, "+
	            " 0 AS IsGroup, "+
	            " Clients.Address AS Address, "+
	            " Clients.Color AS Color\n"+
	            "FROM Clients\n"+
	            "WHERE Clients.EXTRA LIKE ?\n"+
	            "ORDER BY Clients.Sort";
	        sqlArgs = new String[]{query};
        }

        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sqlQuery, sqlArgs);
        ClientsAdapter adapter = new ClientsAdapter(this, cursor);
        String action = getIntent().getAction();
        if (action!=null && action.equals("Multiselect"))
        {
	        adapter.multiChoice = true;
        }
        // The old cursor is closed only after the new adapter is in place, so the list never shows
        // an adapter whose cursor is already closed.
        ClientsAdapter oldAdapter = (ClientsAdapter)listView.getAdapter();
        listView.setAdapter(adapter);
        if (oldAdapter!=null && oldAdapter.cursor!=null)
        {
        	oldAdapter.cursor.close();
        }

        if (mustSelectLastClient)
        {
        	mustSelectLastClient = false;
        	SharedPreferences preferences = Globals.context.getSharedPreferences("ClientsActivity", MODE_PRIVATE);            
        	// Restores the row saved by a tap or a context action, defaulting to 0.
        	listView.setSelection(preferences.getInt("LastClientIndex", 0) );
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Opens the system search for this component. A submitted query comes back as an
    	// ACTION_SEARCH intent, which onNewIntent handles.
    	menu.add("Поиск")
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
			    ((SearchManager)getSystemService(Context.SEARCH_SERVICE)).startSearch(null, false, getComponentName(), null, false);
			    return false;
			}
        });
    	return super.onCreateOptionsMenu(menu);
	}
}
