/*
 * Shows the clients of the current database in a ListView, filtered by a ClientSegmentWidget whose
 * value is either one of the special strings (a search text, "Рядом", "Показать все", "Маршрут")
 * or a ClientSegment. onCreate restores the filter from the "ClientsActivity" preferences and
 * wires handlers according to the intent action ("Select" or "Multiselect"). Every filter change,
 * search intent or view intent ends in updateList, which builds a SQL query and swaps in a new
 * ClientsAdapter over the resulting cursor. finish writes the filter back to the same preferences,
 * and chosen client ids go back to the caller through a "ResultReceiver" extra.
 */
package ru.rendafen.dbwidgets;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.rendafen.R;
import ru.rendafen.app.CameraActivity;
import ru.rendafen.app.GalleryActivity;
import ru.rendafen.communication.DataExchangeActivity;
import ru.rendafen.dbobjects.Client;
import ru.rendafen.dbobjects.ClientSegment;
import ru.rendafen.documents.NewClientActivity;

public class ClientsActivity extends DrariLixMaterialActivity 
{
	/**
	 * Snapshot of one cursor row built by ClientsAdapter.getItem; selected is copied from the
	 * adapter's selected array at read time, so changing it here does not change the adapter.
	 */
	class ClientInfo
	{
		public String id;
		public String descr;
		public String parentId;
		public boolean isGroup;
		public String address;
		public int color;
		public boolean selected=false;
		public boolean hasCoordinates=false;
	}
	
	/**
	 * Built once in onCreate and shared by every row that has coordinates.
	 */
	Drawable gpsDrawable;
	/**
	 * Starts true so the first updateList scrolls to the saved "LastClientIndex";
	 * onContextItemSelected sets it back to true so the next updateList restores the position
	 * again.
	 */
	boolean mustSelectLastClient=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.clients_53);
		
		float density=getResources().getDisplayMetrics().density;
		Bitmap gpsBitmap=((BitmapDrawable)getResources().getDrawable(ru.drarilix.resources.R.drawable.client_gps)).getBitmap();
		// Scales the GPS icon to 20 dp; for example, at density 2.0 the bitmap becomes 40x40
		// pixels.
		int size=(int)(20f*density);
		gpsDrawable=new BitmapDrawable(Bitmap.createScaledBitmap(gpsBitmap, size,size, true));
		
    	ClientSegmentWidget filter=(ClientSegmentWidget)findViewById(R.id.widgetFilter);
    	filter.setOnSelectedListener(onFilterChanged);
    	//Восстанавливаем последнее значение фильтра
    	SharedPreferences prefs=Globals.context.getSharedPreferences("ClientsActivity",0);
    	String lastSearch=prefs.getString("LastSearch", "");
    	// A saved search text goes first in the special items so it can be picked again; finish
    	// relies on index 0 holding that search text.
    	if(lastSearch.length()>0)
    	{
    		filter.setSpecialItems(new String[]{lastSearch,"Рядом","Показать все","Маршрут"});
    	}
    	else
    	{
    		filter.setSpecialItems(new String[]{"Рядом","Показать все","Маршрут"});
    	}
    	// Holds whatever finish stored: one of the three fixed names, a ClientSegment Id, or a
    	// search text.
    	String lastSegment=prefs.getString("LastSegment", "Показать все"); //Здесь Строка
    	if(lastSegment.length()>0)
    	{
    		if(lastSegment.equals("Показать все")||lastSegment.equals("Маршрут")||lastSegment.equals("Рядом"))
    		{
    			filter.set(lastSegment);
    		}
    		else
    		{
    			// Anything that is not a fixed name is treated as a segment id; when Load returns
    			// null, as it can for a stored search text, the list falls back to "Показать все".
    			if(ClientSegment.Load(lastSegment)!=null)
    			{
    	    		filter.set(ClientSegment.Load(lastSegment));
    			}
    			else
    			{
    	    		filter.set("Показать все");
    			}
    		}
    	}
    	else
    	{
    		filter.set("Показать все");
    	}
		
    	ImageButton btnSearch=(ImageButton)findViewById(R.id.buttonSearch);
    	btnSearch.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
			     SearchManager searchManager =(SearchManager)getSystemService(Context.SEARCH_SERVICE); 
                 searchManager.startSearch(null, false, getComponentName(), null, false);
			}
		});
    	//Обработчики выбора клиента
    	ListView listClients=(ListView)findViewById(R.id.listClients);
    	// The action picks the mode: "Select" closes on a row click, "Multiselect" shows the
    	// OK/Cancel bar with checkboxes, and any other action leaves the list for browsing and the
    	// context menu only.
    	String actionName=getIntent().getAction();
    	if(actionName!=null)
    	{
    		if(actionName.equals("Select"))
    		{
    			listClients.setOnItemClickListener(onClientSelected);
    		}
    		else if(actionName.equals("Multiselect"))
    		{
    			// Setting the height to WRAP_CONTENT lets the button bar take the size of its
    			// buttons.
    			findViewById(R.id.layoutButtons).getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
    			findViewById(R.id.buttonCancel).setOnClickListener(onCancelClick);
    			findViewById(R.id.buttonOK).setOnClickListener(onOKClick);
    		}
    	}
    	registerForContextMenu(listClients);
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main)+" - Клиенты");
		// Must run after the filter is set, because updateList reads filter.get() to choose the
		// query.
		updateList();
	}
	
	/**
	 * Any pick in the filter widget re-runs the query and replaces the adapter.
	 */
	OnSelectedListener onFilterChanged =new OnSelectedListener()
	{
		@Override
		public void onSelected(View view)
		{
			updateList();
		}
	};
	
	@Override
	public void finish()
	{
    	ClientSegmentWidget filter=(ClientSegmentWidget)findViewById(R.id.widgetFilter);
    	String[] specialItems=filter.getSpecialItems();
    	// Item 0 is saved as "LastSearch" only when it is a real search text; with no search, item
    	// 0 is "Рядом" and the previous "LastSearch" is kept.
    	if(specialItems!=null&&specialItems.length>1)
    	{
	    	SharedPreferences prefs=Globals.context.getSharedPreferences("ClientsActivity",0);
	    	SharedPreferences.Editor editor=prefs.edit();
	    	//Сохраняем для восстановления последние значения фильтра
    		if(!(specialItems[0].equals("Показать все")||specialItems[0].equals("Маршрут")||specialItems[0].equals("Рядом")))
    	    	editor.putString("LastSearch", specialItems[0]);
    		// A ClientSegment is stored by its Id; any other value is stored as its string, which
    		// onCreate matches by name or tries as a segment id.
    		Object obj=filter.get();
    		if(obj instanceof ClientSegment)
    		{
    	    	editor.putString("LastSegment", ((ClientSegment)obj).Id);
    		}
    		else
    		{
    	    	editor.putString("LastSegment", obj.toString());
    		}
    		// commit writes synchronously, so the values are in place before the activity is gone.
    		editor.commit();
    	}
		super.finish();
	}
	
	@Override
	protected void onNewIntent(Intent calledIntent)
	{
		 // Searches started from the search button or the options menu come back here as
		 // ACTION_SEARCH and become the new first special item.
		 if (Intent.ACTION_SEARCH.equals(calledIntent.getAction()))
		 { 
			String query=calledIntent.getStringExtra(SearchManager.QUERY);
			// Keeps only word characters and spaces, e.g. "ab-c 1!" becomes "abc 1", before the
			// text is used in the LIKE pattern.
			query=query.replaceAll("[^\\w\\ ]","");
			String[] specialItems=new String[]{query,"Рядом","Показать все","Маршрут"};
			ClientSegmentWidget filter=(ClientSegmentWidget)findViewById(R.id.widgetFilter);
			filter.setSpecialItems(specialItems);
			filter.set(query);
			updateList();
		 }
		 else if(Intent.ACTION_VIEW.equals(calledIntent.getAction()))
		 {
			 //Переход по ссылке на карточку клиента
			 String clientId=calledIntent.getDataString();
			 // The data string is used as the client id directly.
			 if(clientId==null)
				 return;
			 //Получаем клиента
			 Client client=Client.Load(clientId);
			 
			 ClientSegmentWidget filter=(ClientSegmentWidget)findViewById(R.id.widgetFilter);
			 
			 // Switches to the full list first so the linear search below has every client to look
			 // through.
			 filter.set("Показать все");
			 updateList();
			 
			 ListView listClients=(ListView)findViewById(R.id.listClients);
			 //Ищем его в списке
			 ClientsAdapter adapter=(ClientsAdapter)listClients.getAdapter();
			 // Stays -1 when no row carries the client's id.
			 int clientIndex=-1;
			 for(int i=0;i<adapter.getCount();i++)
			 {
				 ClientInfo clientInfo=adapter.getItem(i);
				 if(clientInfo.id.equals(client.Id))
				 {
					 clientIndex=i;
					 break;
				 }
			 }
			 //Если в списке клиента нашли:
			 if(clientIndex>=0)
			 {
				 //Устанавливаем выделение
				 listClients.setSelection(clientIndex);
				 // getView sees this index and shows the row as pressed 200 ms after drawing it.
				 adapter.selectedItemIndex=clientIndex;
			 }
			 //Если клиента в списке нет
			 else
			 {
				 //Меняем filter, чтобы появился клиент в списке
				 filter.setSpecialItems(new String[]{client.Descr,"Рядом","Показать все","Маршрут"});
				 filter.set(client.Descr);
				 updateList();
			 }
		 }
		 super.onNewIntent(calledIntent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// "Ввести нового" is offered only when the user settings allow new clients for this
		// database.
		if(UserSettings.INSTANCE.isNewClientEnabled(Globals.CurrentDatabase.Database))
		{
			menu.add("Ввести нового").setIcon(ru.drarilix.resources.R.drawable.add);
		}
		menu.add("Сделать фото").setIcon(ru.drarilix.resources.R.drawable.do_photo);
		menu.add("Смотреть фото").setIcon(ru.drarilix.resources.R.drawable.clientviewphoto);
		menu.add("Снять координаты").setIcon(ru.drarilix.resources.R.drawable.client_gps);
		menu.add("Загрузить историю/план").setIcon(ru.drarilix.resources.R.drawable.client_history);
		menu.add("Позвонить").setIcon(ru.drarilix.resources.R.drawable.client_call);
		
		MenuItem showOnMapMenuItem=menu.add("Показать на карте").setIcon(ru.drarilix.resources.R.drawable.client_here);
		
		ListView listClients=(ListView)findViewById(R.id.listClients);
		// Reads the row the menu was opened on so "Показать на карте" can be disabled for a client
		// whose latitude and longitude are both 0.
		ClientInfo clientInfo=(ClientInfo)listClients.getAdapter().getItem(
				((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		Client client=Client.Load(clientInfo.id);
		if(client.getLatitude()==0&&client.getLongitude()==0)
		{
			showOnMapMenuItem.setEnabled(false);
		}
		
		menu.add("Описание").setIcon(android.R.drawable.ic_dialog_info);
	}
	
	/**
	 * Shows one dialog per row in Messages for TableID 1 and this client, so several messages open
	 * several dialogs; called before the camera starts.
	 */
	void showClientMessages(String clientId)
	{
    	String sql="SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?";
    	Cursor messages=Globals.CurrentDatabase.Database.rawQuery(sql, new String[]{clientId});
    	while(messages.moveToNext())
    	{
    		AlertDialogBuilder alert=new AlertDialogBuilder(this);
    		alert.setTitle("Сообщение от "+ messages.getString(0));
    		alert.setMessage(messages.getString(1));
    		alert.show();
    	}
		messages.close();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		ClientInfo clientInfo=null;
		
		// Items are told apart only by title text, so each title compared below must match the one
		// added in onCreateContextMenu exactly.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		ListView listClients=(ListView)findViewById(R.id.listClients);
		ClientsAdapter adapter=(ClientsAdapter)listClients.getAdapter();
		
		clientInfo=adapter.getItem(info.position);

		SharedPreferences prefs=Globals.context.getSharedPreferences("ClientsActivity",0);
    	SharedPreferences.Editor editor=prefs.edit();
    	// The touched position is saved so the next updateList can scroll back to it.
    	editor.putInt("LastClientIndex", info.position);
    	editor.commit();
    	
    	mustSelectLastClient=true;
		
		if(item.getTitle().equals("Ввести нового"))
		{
			Intent intent=new Intent();
			intent.setClass(this, NewClientActivity.class);
			intent.setAction("New");
			startActivity(intent);
		}
		else if(item.getTitle().equals("Показать на карте"))
		{
			Client client=Client.Load(clientInfo.id);
			
			// For example, latitude 55.75 and longitude 37.62 give "geo:55.75,37.62?z=18", handed
			// to any app that handles geo URIs.
			String url="geo:%s,%s?z=18";
			
			url=String.format(url,Double.toString(client.getLatitude()),Double.toString(client.getLongitude()));
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
		else if(item.getTitle().equals("Сделать фото"))
		{
			showClientMessages(clientInfo.id);
			
			// Underscores and characters that are neither word characters nor whitespace are
			// stripped from Descr, so underscores only separate fields; e.g. Descr "A_B", id "42",
			// agent code "7" give "Клиенты/AB_<DATE_TIME>_42_7.jpg", with <DATE_TIME> passed on as
			// literal text.
			String filePathPattern="Клиенты/"+clientInfo.descr.replaceAll("_|[^\\w\\s]","")+"_<DATE_TIME>_"+
					clientInfo.id+"_"+Globals.CurrentDatabase.getAgentCode()+".jpg";
			Intent intent=new Intent();
			intent.setClass(this, CameraActivity.class);
			intent.putExtra("FilePathPattern",filePathPattern);
			intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Id);
			intent.putExtra("ObjectId", clientInfo.id);
			intent.putExtra("ClientId", clientInfo.id);
			startActivity(intent);
		}
		else if(item.getTitle().equals("Смотреть фото"))
		{
			try
			{
				// Uses the same "_<id>_<agentCode>.jpg" tail as the camera pattern, so id "42" and
				// code "7" match files ending in "_42_7.jpg".
				String fileNameSuffix="_"+clientInfo.id+"_"+Globals.CurrentDatabase.getAgentCode()+".jpg";
				
				File clientsPhotoDir=new File(Globals.CurrentDatabase.getPhotoDir(this)+"/Клиенты");
				// Creating the folder first means list() reads an existing directory.
				clientsPhotoDir.mkdirs();
				String[] files=clientsPhotoDir.list();
				ArrayList<String> photoPaths=new ArrayList<String>();
				for(int i=0;i<files.length;i++)
				{
					if(files[i].endsWith(fileNameSuffix))
					{
						photoPaths.add(clientsPhotoDir.getPath()+"/"+files[i]);
					}
				}
				Intent intent=new Intent();
				intent.setClass(this, GalleryActivity.class);
				intent.putExtra("FilePaths", photoPaths.toArray(new String[photoPaths.size()]));
				startActivity(intent);
			}
			catch(Exception e)
			{
				Log.logError(e);
				Log.alertError(this,e);
			}
		}
		else if(item.getTitle().equals("Снять координаты"))
		{
			Client client=Client.Load(clientInfo.id);
			// Saving is allowed when the client has no coordinates yet (both 0) or the setting
			// permits overwriting them.
			if(client.getLatitude()==0&&client.getLongitude()==0||
					UserSettings.INSTANCE.isGetClientCoordinatesEnabled(Globals.CurrentDatabase.Database))
			{
				Calendar date=Calendar.getInstance();
				long time=date.getTimeInMillis();
				// A fix older than 5 minutes (300000 ms) is refused with a dialog instead of being
				// saved.
				if(time-GPSService.Companion.getTimeLastUsed()>1000*60*5)
				{
	    	        AlertDialogBuilder alert=new AlertDialogBuilder(this);
	    	        alert.setMessage("Не удалось получить координаты вашего текущего местоположения. Попробуйте улучшить " +
	    	        		"условия приёма сигналов спутников и повторите попытку.");
	    	        alert.setPositiveButton("ОК", null);
	                alert.show();
				}
				else
				{
					// Coordinates go into ClientsGPS keyed by ID, so a second capture replaces the
					// first; the Clients table itself is not changed here.
					String sql="INSERT OR REPLACE INTO ClientsGPS(ID,Latitude,Longitude) VALUES(?,?,?)";
					Globals.CurrentDatabase.Database.execSQL(sql, new Object[]{clientInfo.id,
								GPSService.Companion.getLocationLastUsed().getLatitude(),
								GPSService.Companion.getLocationLastUsed().getLongitude()});
			         
					Toast toast=Toast.makeText(this, "Координаты клиента сохранены", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			else
			{
                AlertDialogBuilder alert=new AlertDialogBuilder(this);
                alert.setTitle("Операция невозможна");
                alert.setMessage("Координаты клиента уже заданы.\nВам не разрешено изменять существующие координаты клиента.");
                alert.show();
			}
		}
		else if(item.getTitle().equals("Загрузить историю/план"))
		{
			// Starts an exchange of history and plan for just this one client, with "AutoClose"
			// set.
			Intent intent=new Intent();
			intent.setClass(this, DataExchangeActivity.class);
			intent.setAction("LoadHistPlan");
			intent.putExtra("Clients", new String[]{clientInfo.id});
			intent.putExtra("AutoClose", true);
            startActivity(intent);
		}
		else if(item.getTitle().equals("Позвонить"))
		{
			//Набор номера телефона клиента
			String phone=Client.Load(clientInfo.id).getPhone();
			// A blank or all-space phone shows a dialog; otherwise ACTION_DIAL opens the dialer
			// with the number filled in, leaving the call to the user.
			if(phone.trim().length()==0)
			{
                AlertDialogBuilder alert=new AlertDialogBuilder(this);
                alert.setMessage("У клиента не задан номер телефона");
                alert.show();
			}
			else
			{
				try
				{
					Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone));
					startActivity(intent);
				}
				catch (Exception e) 
				{		 
				     Log.logError(e);
				     Log.alertError(ClientsActivity.this,e);
				}
			}
		}
		else if(item.getTitle().equals("Описание"))
		{
			Client client=Client.Load(clientInfo.id);
	        AlertDialogBuilder alert=new AlertDialogBuilder(this);
	        // Character code 15 in the long description is shown as a line break.
	        alert.setMessage(client.getLongDescr().replace((char)15, '\n'));
	        alert.show();
		}
		return super.onContextItemSelected(item);
	}
	
	AdapterView.OnItemClickListener onClientSelected=new AdapterView.OnItemClickListener() 
	{
		// Saves the clicked position, and in "Select" mode sends the id as "ClientId" through the
		// caller's ResultReceiver; the activity finishes after any click, which also saves the
		// filter.
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			SharedPreferences prefs=Globals.context.getSharedPreferences("ClientsActivity",0);
	    	SharedPreferences.Editor editor=prefs.edit();
	    	editor.putInt("LastClientIndex", position);
	    	editor.commit();

			ClientInfo clientInfo=(ClientInfo)parent.getItemAtPosition(position);
			Intent intent=getIntent();
			String intentAction=intent.getAction();
			if(intentAction!=null&&intentAction.equals("Select"))
			{
				if(clientInfo!=null)
				{
					Bundle bundle=new Bundle();
					bundle.putString("ClientId", clientInfo.id);
					ResultReceiver resultReceiver=(ResultReceiver)intent.getParcelableExtra("ResultReceiver");
					if(resultReceiver!=null)
					{
						resultReceiver.send(Activity.RESULT_OK,bundle);
					}
				}
			}
			ClientsActivity.this.finish();
		}
	};
	
	View.OnClickListener onOKClick=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// getItem fills selected from the adapter's array, so this collects every checked row;
			// with none checked an empty array is sent.
			ArrayList<String> clientIdList=new ArrayList<String>();
			ClientsAdapter adapter=(ClientsAdapter)((ListView)findViewById(R.id.listClients)).getAdapter();
			for(int i=0;i<adapter.getCount();i++)
			{
				ClientInfo clientInfo=adapter.getItem(i);
				if(clientInfo.selected)
					clientIdList.add(clientInfo.id);
			}
			String[] clientIds=new String[clientIdList.size()];
			
			Bundle bundle=new Bundle();
			bundle.putStringArray("ClientId", clientIdList.toArray(clientIds));
			Intent intent=ClientsActivity.this.getIntent();
			ResultReceiver resultReceiver=(ResultReceiver)intent.getParcelableExtra("ResultReceiver");
			if(resultReceiver!=null)
			{
				resultReceiver.send(Activity.RESULT_OK,bundle);
			}
			ClientsActivity.this.finish();
		}
	};
	
	View.OnClickListener onCancelClick=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			ClientsActivity.this.finish();
		}
	};
	
	/**
	 * Every query below returns the same eight columns in the same order (ID, Descr, Parent,
	 * IsGroup, Address, Color, Latitude, Longitude), because ClientsAdapter.getItem reads them by
	 * index.
	 */
	void updateList()
	{
		ListView listClients=(ListView)findViewById(R.id.listClients);
		ClientSegmentWidget filter=((ClientSegmentWidget)findViewById(R.id.widgetFilter));
    	Object filterObj=filter.get();
    	
    	boolean showAll=filterObj.equals("Показать все");
    	
    	String sql="SELECT Clients.ID AS ID, " +
				" Clients.DESCR AS Descr, " +
				" Clients.PARENT AS Parent, " +
				" Clients.IsGroup AS IsGroup, " +
				" Clients.Address AS Address, "+
				" Clients.Color AS Color, "+
				" Clients.Latitude, Clients.Longitude\n"+
				"FROM Clients\n"+
				"ORDER BY Clients.Sort,Clients.Descr";
    	String[] sqlArgs=null;
    	
    	if(!showAll)
    	{
	    	if(filterObj.equals("Рядом"))
	    	{
				//Рядом и есть свежий тайм (не старше 10 часов)
				long timeNow=new Date().getTime();
				// Uses the last GPS fix only if it is under 10 hours old (36000000 ms); without
				// one a toast is shown and the full-list query stays in sql.
				if(GPSService.Companion.getLocationLastUsed()!=null && Math.abs(timeNow-GPSService.Companion.getTimeLastUsed())<10L*60*60*1000)
				{
					double latitude=GPSService.Companion.getLocationLastUsed().getLatitude();
					double longitude=GPSService.Companion.getLocationLastUsed().getLongitude();
					
					// Parentheses keep negative values valid in the SQL, e.g. "-(-12.5)"; rows
					// fall in a box of ±0.003 latitude and ±0.008 longitude and are ordered by
					// squared distance in degrees.
					String latitudeStr="("+Double.toString(latitude)+")";
					String longitudeStr="("+Double.toString(longitude)+")";
					
					sql="SELECT Clients.ID AS ID, " +
							" Clients.DESCR AS Descr, " +
							" Clients.PARENT AS Parent, " +
							" Clients.IsGroup AS IsGroup, " +
							" Clients.Address AS Address, "+
							" Clients.Color AS Color, "+
							" Clients.Latitude, Clients.Longitude\n"+
							"FROM Clients\n"+
							"WHERE abs(Clients.Latitude-"+latitudeStr+")<0.003 "+
							"AND abs(Clients.Longitude-"+longitudeStr+")<0.008\n"+
							"ORDER BY (Clients.Latitude-"+latitudeStr+")*(Clients.Latitude-"+latitudeStr+")"+
							"+(Clients.Longitude-"+longitudeStr+")*(Clients.Longitude-"+longitudeStr+")";
				}
				else
				{
					Toast toast=Toast.makeText(this, "Не известно текущее местоположение", Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if(filterObj.equals("Маршрут"))
	    	{
				//Настраиваем запрос так, чтобы он выбирал клиентов маршрута в правильном порядке
				Locale locale=new Locale("ru", "RU");
				Calendar calendar=Calendar.getInstance(locale);
				Date date=calendar.getTime();
				// Date.getDay gives 0 for Sunday through 6 for Saturday, compared as text with
				// Routes.WeekDay; a Wednesday selects rows with WeekDay '3' in Routes.Sequence
				// order, shown flat since Parent is '' and IsGroup 0.
				int day=date.getDay();
	
				sql="SELECT Clients.ID AS ID, " +
						" Clients.DESCR AS Descr, " +
						" '' AS Parent, " +
						" 0 AS IsGroup, " +
						" Clients.Address AS Address, "+
						" Clients.Color AS Color, "+
						" Clients.Latitude, Clients.Longitude\n"+
						"FROM Clients\n"+
						"  INNER JOIN Routes ON (Clients.ID=Routes.Client AND Routes.WeekDay='"+Integer.toString(day)+"')\n"+
						"ORDER BY Routes.Sequence";
	    	}
	    	else if(filterObj instanceof ClientSegment)
	    	{
		    	// Keeps only clients listed in ClientSegmentAssign for the chosen segment's Id.
		    	sql="SELECT Clients.ID AS ID, " +
							" Clients.DESCR AS Descr, " +
							" Clients.PARENT AS Parent, " +
							" Clients.IsGroup AS IsGroup, " +
							" Clients.Address AS Address, "+
							" Clients.Color AS Color, "+
							" Clients.Latitude, Clients.Longitude\n" +
							"FROM Clients\n" +
							"WHERE Clients.ID IN (SELECT Client FROM ClientSegmentAssign WHERE Segment=?)\n" +
							"ORDER BY Clients.Sort,Clients.Descr";
		    	sqlArgs=new String[]{((ClientSegment)filterObj).Id};
	    	}
	    	else //поиск
	    	{
	        	// Spaces become wildcards and the text is lowercased, e.g. "Ivan Shop" gives
	        	// "%ivan%shop%", matched against Clients.EXTRA.
	        	String searchString="%"+filterObj.toString().replace(" ","%").toLowerCase()+"%";
		    	sql="SELECT Clients.ID AS ID, " +
						" Clients.DESCR AS Descr, " +
						" '' AS Parent, " +
						" 0 AS IsGroup, " +
						" Clients.Address AS Address, "+
						" Clients.Color AS Color, "+
						" Clients.Latitude, Clients.Longitude\n"+
						"FROM Clients\n"+
						"WHERE Clients.EXTRA LIKE ?\n"+
						"ORDER BY Clients.Sort";
		    	sqlArgs=new String[]{searchString};
	    	}
    	}
    	
    	// sqlArgs stays null for the queries without placeholders.
    	Cursor cursorClients=Globals.CurrentDatabase.Database.rawQuery(sql,sqlArgs);
    	ClientsAdapter adapter=new ClientsAdapter(this,cursorClients);
    	String actionName=getIntent().getAction();
    	if(actionName!=null&&actionName.equals("Multiselect"))
    		adapter.multiChoice=true;
		// The old cursor is closed only after the new adapter is attached, so the list does not
		// keep a closed cursor.
		Object oldAdapter=listClients.getAdapter();
		listClients.setAdapter(adapter);
		if(oldAdapter instanceof ClientsAdapter)
			((ClientsAdapter)oldAdapter).cursor.close();

		if(mustSelectLastClient)
		{
			mustSelectLastClient=false;
			SharedPreferences prefs=Globals.context.getSharedPreferences("ClientsActivity",0);
			// Defaults to 0, the top of the list, when nothing has been saved yet.
			int lastSelection=prefs.getInt("LastClientIndex",0);
			listClients.setSelection(lastSelection);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Starts the same system search as the search button; results come back through
		// onNewIntent.
		menu.add("Поиск").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				SearchManager searchManager =(SearchManager)getSystemService(Context.SEARCH_SERVICE); 
                searchManager.startSearch(null, false, getComponentName(), null, false);
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adapter over a single cursor; each getItem reads a fresh ClientInfo at that position. The
	 * cursor is closed when updateList replaces the adapter, or when the adapter is finalized.
	 */
	class ClientsAdapter extends BaseAdapter
	{
		/**
		 * Owned by this adapter and closed when updateList replaces it.
		 */
		Cursor cursor;
		Context context;
		boolean multiChoice=false;
		int itemsCount=0;
		/**
		 * One checkbox state per row, indexed by position; it outlives view recycling but is lost
		 * when updateList builds a new adapter.
		 */
		public boolean[] selected;
		CompoundButton.OnCheckedChangeListener onClientChecked=new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// The checkbox tag holds the row position set in getView.
				selected[((Integer)buttonView.getTag()).intValue()]=isChecked;
			}
		};
		public ClientsAdapter(Context context, Cursor cursor)
		{
			this.cursor=cursor;
			this.context=context;
			// The row count is read once, so the adapter reflects the cursor as it was when built.
			itemsCount=cursor.getCount();
			selected=new boolean[itemsCount];
		}
		@Override
		protected void finalize() throws Throwable
		{
			if(cursor!=null)
				cursor.close();
			super.finalize();
		}
		@Override
		public int getCount()
		{
			return itemsCount;
		}
		@Override
		public ClientInfo getItem(int pos)
		{
			// Builds a new ClientInfo on each call after moving the shared cursor to pos, so
			// callers get independent snapshots.
			ClientInfo clientInfo=new ClientInfo();
			cursor.moveToPosition(pos);
			
			cursor.getString(1);
			
			clientInfo.id=cursor.getString(0);
			clientInfo.descr=cursor.getString(1);
			clientInfo.parentId=cursor.getString(2);
			clientInfo.isGroup=cursor.getInt(3)>0;
			clientInfo.address=cursor.getString(4);
			int color=cursor.getInt(5);
			// Forces an opaque alpha; 0xFF0000 becomes 0xFFFF0000, and a stored 0 becomes
			// 0xFF000000, which getView treats as "keep the default color".
			clientInfo.color=(color|0xFF000000);
			clientInfo.selected=selected[pos];
			// Needs both latitude and longitude non-zero for the GPS icon.
			clientInfo.hasCoordinates=cursor.getDouble(6)!=0&&cursor.getDouble(7)!=0;
			return clientInfo;
		}
		@Override
		public long getItemId(int pos)
		{
			return 0;
		}
		@Override
		public int getItemViewType(int pos)
		{
			return 0;
		}
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		@Override
		public View getView(final int position,View convertView,ViewGroup parent)
		{
			ClientInfo clientInfo=getItem(position);
			
			final View tableRowClient;
			
			// A recycled row is reused only when it is a TableLayout; anything else is inflated
			// anew.
			if(convertView!=null&&convertView instanceof TableLayout)
			{
				tableRowClient=(TableLayout)convertView;	
			} 
			else
			{
				tableRowClient=getLayoutInflater().inflate(R.layout.client_row_53,null);
			}
			TextView textDescr=(TextView)tableRowClient.findViewById(R.id.textClient);
			textDescr.setText(clientInfo.descr);
				
			// Both branches apply the same appearance, and groups also get bold; the custom color
			// is applied afterwards so the appearance does not override it.
			if(clientInfo.isGroup)
			{
				textDescr.setTextAppearance(context,ru.drarilix.resources.R.style.TextAppearance_Medium);
				textDescr.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else
			{
				textDescr.setTextAppearance(context,ru.drarilix.resources.R.style.TextAppearance_Medium);
			}
			if(clientInfo.color!=0xFF000000)
				textDescr.setTextColor(clientInfo.color);
				
			TextView textAddress=(TextView)tableRowClient.findViewById(R.id.textAddress);
			textAddress.setText(clientInfo.address);
				
			if(clientInfo.hasCoordinates)
				textAddress.setCompoundDrawablesWithIntrinsicBounds(gpsDrawable, null, null, null);
			else
				textAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				
			// The indent marker shows for rows with a non-empty parent; route and search queries
			// return '' so their rows stay flat.
			if(clientInfo.parentId.length()>0)
				tableRowClient.findViewById(R.id.textTab).setVisibility(View.VISIBLE);
			else
				tableRowClient.findViewById(R.id.textTab).setVisibility(View.GONE);
				
			CheckBox checkMark=(CheckBox)tableRowClient.findViewById(R.id.checkMark);
			// The tag is set before setChecked, because setChecked fires the listener, which
			// writes into selected at the tag's position; a recycled checkbox would otherwise
			// write into its old row.
			checkMark.setOnCheckedChangeListener(onClientChecked);
			checkMark.setTag(position);
			
			if(multiChoice)
			{
				checkMark.setVisibility(View.VISIBLE);
				checkMark.setChecked(selected[position]);
			}
			else
			{
				checkMark.setVisibility(View.GONE);
			}
			
			// A one-shot highlight: after 200 ms the row is shown pressed and the index is cleared
			// so it does not repeat.
			if(position==selectedItemIndex)
			{
				tableRowClient.postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						tableRowClient.setPressed(true);
						selectedItemIndex=-1;
					}
				}, 200);
			}
			
			return tableRowClient;
		}
		@Override
		public boolean	areAllItemsEnabled()
		{
			return false;
		}
		@Override
		public boolean	hasStableIds()
		{
			return false;
		}
		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}
		@Override
		public boolean isEmpty()
		{
			return false;
		}
		/**
		 * -1 means no row to highlight; onNewIntent sets it when a linked client is found.
		 */
		int selectedItemIndex=-1;
		@Override
		public void registerDataSetObserver (DataSetObserver observer)
		{
		}
		@Override
		public void unregisterDataSetObserver (DataSetObserver observer)
		{
		}
	}
}
