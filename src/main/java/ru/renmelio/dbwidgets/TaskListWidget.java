package ru.renmelio.dbwidgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.renmelio.R;
import ru.renmelio.app.CameraActivity;
import ru.renmelio.dbobjects.Client;
import ru.renmelio.documents.TaskReportActivity;

public class TaskListWidget extends ListView {

	class Task{
		Client client;
		String descr;
		int type;
		String id;
		Date datetime = new Date();
		boolean hidden = false;
		Date endDate = new Date();
		int color = 0;
		String extra;
		
		public String toString(){
			return descr;
		}
	}
	
	String unfoldedClients = "";
	
	
	public TaskListWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init(){
		unfoldedClients = Globals.CurrentDatabase.getUnfoldedClientsTasks();
		setAdapter(new TaskAdapter());
		if (selectedIndex >=0){
			setSelection(selectedIndex);
		}
		setOnItemClickListener(onTaskClicked);
	}
	
	class TaskAdapter extends BaseAdapter{
		ArrayList<ClientTasks> clients = new ArrayList<ClientTasks>();
		
		// To calculate count
		int size = 0;
		
		class ClientTasks implements Comparable<ClientTasks>{
			Client client;
			ArrayList<Task> tasks = new ArrayList<Task>();
			@Override
			public int compareTo(ClientTasks object) {
				if (tasks.size() == 0 || object.tasks.size() == 0){
					return client.Descr.compareTo(object.client.Descr);
				}
				
				return tasks.get(0).datetime.compareTo(object.tasks.get(0).datetime);
			}
		}
		
		ArrayList<Task> rows = new ArrayList<Task>();

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		class PhotoDateFilter implements FilenameFilter {

			String date;
			public PhotoDateFilter(Date d) {
				date = new java.util.Formatter().format("%02d%02d%04d", d.getDate(),d.getMonth()+1,d.getYear()+1900).toString();
				date = "_"+date+"_";
			}
			@Override
			public boolean accept(File dir, String filename) {
				return  filename.contains(date);
			}
			
		}
		
		public TaskAdapter(){

			clients.clear();

			HashMap<String,ClientTasks> clientHash = new HashMap<String, ClientTasks>();
			StringBuilder clientIgnore = new StringBuilder();
			try {
				File f = new File( Globals.CurrentDatabase.getPhotoDir(getContext()) + "/Клиенты");
			    File [] files = f.listFiles(new PhotoDateFilter(Calendar.getInstance().getTime()));
			    for (File file : files){
			    	String [] parts = file.getName().split("_");
			    	if (parts.length == 5){
			    		if (clientIgnore.length()>0) clientIgnore.append(',');
			    		clientIgnore.append("'"+parts[3].replace("'", "''")+"'");
			    	}
			    }
 			} catch (Exception e) {
			}

			try {
				String SQL = 
						"SELECT Tasks.ID,Tasks.Date,Tasks.Client,Tasks.DESCR,Tasks.Type,Tasks.Extra,Tasks.Color,Tasks.EndDate\n" +
						"FROM Tasks\n" + 
						"  LEFT OUTER JOIN TaskReports ON TaskReports.Task=Tasks.ID\n" +
						"  LEFT OUTER JOIN Invoices ON Tasks.Type=12 AND Invoices.Client=Tasks.Client AND " + 
						"SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y',DATE(Invoices.Date/1000,'unixepoch'))\n" +
						"  LEFT OUTER JOIN Orders ON Tasks.Type=14 AND Orders.Client=Tasks.Client AND " + 
						"SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y',DATE(Orders.Date/1000,'unixepoch'))\n" +
						"  LEFT OUTER JOIN PKOs ON Tasks.Type=18 AND PKOs.Client=Tasks.Client AND " + 
						"SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y',DATE(PKOs.Date/1000,'unixepoch'))\n" +
						"  LEFT OUTER JOIN ReceiptInvoices ON Tasks.Type=16 AND ReceiptInvoices.Client=Tasks.Client AND " + 
						"SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y',DATE(ReceiptInvoices.Date/1000,'unixepoch'))\n" +
						"  LEFT OUTER JOIN Ankets ON Tasks.Type=19 AND Ankets.Client=Tasks.Client AND Ankets.Form=Tasks.Extra AND " + 
						"SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y',DATE(Ankets.Date/1000,'unixepoch'))\n" +
						"  LEFT OUTER JOIN Inventories ON Tasks.Type=37 AND Inventories.Client=Tasks.Client AND " + 
						"SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y',DATE(Inventories.Date/1000,'unixepoch'))\n" +
						"WHERE SUBSTR(Tasks.Date,1,10)='"+Formatter.DateToServerString(Calendar.getInstance().getTime())+"'\n" +
						"  AND TaskReports.ID IS NULL\n" +
						"  AND Invoices.ID IS NULL\n" +
						"  AND Orders.ID IS NULL\n" +
						"  AND PKOs.ID IS NULL\n" +
						"  AND ReceiptInvoices.ID IS NULL\n" +
						"  AND Ankets.ID IS NULL\n" +
						"  AND Inventories.ID IS NULL\n" +
						"  AND NOT (Tasks.Type=0 AND Tasks.Client IN ("+clientIgnore+"))\n" +
						"ORDER BY Tasks.Date, Tasks.Type,Tasks.ID";
				
				Cursor c = Globals.CurrentDatabase.Database.rawQuery(SQL, null);
				try {
				
				ClientTasks cur = null;
				while (c.moveToNext()){
					String clientName = c.getString(2);
					
					cur = clientHash.get(clientName);
					if (cur == null){
						cur = new ClientTasks();
						cur.client = Client.Load(clientName);
						if (cur.client == null) continue;
						clientHash.put(clientName, cur);
						clients.add(cur);
					}
					Task row = new Task();
					row.id = c.getString(0);
					row.datetime = Formatter.ServerDateToDateTime(c.getString(1));
					row.descr = c.getString(3);
					row.type = c.getInt(4);
					row.extra = c.getString(5);
					row.color = c.getInt(6);
					row.endDate = Formatter.ServerDateToDateTime(c.getString(7));
					row.client = cur.client;
					
					cur.tasks.add(row);
				}
				} finally {
					c.close();
				}
			} catch (Exception e) {
				e.getMessage();
			}

			size = 0;
			selectedIndex = -1;
			String lastClientTask = Globals.CurrentDatabase.getLastClientTask();
			
			boolean first = true;
			for (ClientTasks ct : clients){
				boolean unfolded = (unfoldedClients+"\t").contains("\t"+ct.client.Id+"\t");

				Task h = new Task();
				h.type = 1;
				h.descr = ct.client.Descr;
				h.client = ct.client;
				h.hidden = !first;
				if (unfolded) h.hidden = false;
				rows.add(h);
				
				if (lastClientTask.equals(ct.client.Id)) selectedIndex = size;
				
				size++;
				for (Task t : ct.tasks){
					if (h.hidden)
						t.hidden = true;
					else
						size++;
					rows.add(t);
				}
				first = false;

			}
			
			
		}
		
		public void hideTask(Task task, boolean hide){
			if (task.hidden != hide){
				task.hidden = hide;
				if (task.hidden)
					size--;
				else
					size++;
			}
		}
		
		
		@Override
		public Task getItem(int position) {
			int j = 0;
			for (int i=0; i<rows.size(); i++){
				Task t = rows.get(i);
				if (t.type==1 || !t.hidden){
					if (j==position){
						return t;
					}
					j++;
				}
			}
			return rows.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Task item = getItem(position);

			DisplayMetrics m = getContext().getResources().getDisplayMetrics();
			float f = m.density;
			
			if (item.type == 1){
				LinearLayout ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				
				ImageView arrow = new ImageView(getContext());

				if (item.hidden){
					arrow.setImageResource(R.drawable.plus);
				}
				else{
					arrow.setImageResource(R.drawable.minus);
				}
				arrow.setPadding(0, (int) (4*f), 0, 0);

				LinearLayout ll2 = new LinearLayout(getContext());
				ll2.setOrientation(LinearLayout.VERTICAL);
				ll2.setPadding((int) (5*f), 0, 0, 0);
				
				TextView client = new TextView(getContext());
				client.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
				client.setText(item.descr);

				TextView address = new TextView(getContext());
				address.setTextAppearance(getContext(), R.style.TextAppearance_Small);
				address.setText(item.client.getAddress());
				address.setMaxLines(1);
				address.setSingleLine();
				address.setEllipsize(TextUtils.TruncateAt.START);
				
				ll2.addView(client);
				ll2.addView(address);

				ll.addView(arrow);
				ll.addView(ll2);
				
				return ll;
			}
			
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView icon = new ImageView(getContext());

			switch (item.type) {
			case 12:
			case 14:
			case 16:
				icon.setImageResource(R.drawable.do_document);
				break;
			case 18:
				icon.setImageResource(R.drawable.do_document);
				break;
			case 19:
				icon.setImageResource(R.drawable.do_anket);
				break;
			case 35:
				if (item.extra != null && item.extra.contains("Photo"))
					icon.setImageResource(R.drawable.do_photo);
				else
					icon.setImageResource(R.drawable.do_action);
				break;
			case 37:
				icon.setImageResource(R.drawable.do_inventory);
				break;
			default:
				icon.setImageResource(R.drawable.do_action);
				break;
			}
			ll.addView(icon);
			
			TextView text = new TextView(getContext());
			text.setText(item.descr.replace("\u000b", "\n"));
			text.setMinimumHeight((int) (40*f));
			text.setMaxLines(5);
			text.setTextAppearance(getContext(),R.style.TextAppearance_Small);
			if (item.color != 0){
				text.setTextColor(0xff000000 | item.color);
			}
			ll.addView(text);
			
			return ll;
		}
		
	}

	int selectedIndex = -1;
	
	OnItemClickListener onTaskClicked = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Task task = (Task) parent.getItemAtPosition(position);
			switch (task.type) {
			case 0:
				Intent takePhotoIntent = new Intent();
				takePhotoIntent.setClass(Globals.context, CameraActivity.class);
				takePhotoIntent.putExtra("ObjectType", 1);
				takePhotoIntent.putExtra("ObjectId", task.client.Id);
				takePhotoIntent.putExtra("ClientId", task.client.Id);
				takePhotoIntent.putExtra("FilePathPattern", "Клиенты/"+task.client.Descr.replaceAll("_|[^\\w\\s]", "")+"_<DATE_TIME>_"+task.client.Id+"_"+Globals.CurrentDatabase.getAgentCode()+".jpg");
				getContext().startActivity(takePhotoIntent);
				break;
				
			case 12:
			case 14:
			case 16:
			case 18:
			case 19:
			case 35:
			case 37:
				Intent intent = new Intent();
				intent.setClass(Globals.context, TaskReportActivity.class);
				intent.putExtra("Task", task.id);
				intent.putExtra("TaskDate", task.datetime.getTime());
				intent.setAction("New");
				getContext().startActivity(intent);
				break;
			case 1:
				TaskAdapter adp = (TaskAdapter) parent.getAdapter();
				Client client = (Client) adp.getItem(position).client;
				boolean hide = false;
				for (Task t : adp.rows){
					if (t.client.Id == client.Id){
						if (t.type==1){
							t.hidden = !t.hidden;
							hide = t.hidden;
						}
						else{
							adp.hideTask(t, !t.hidden);
						}
					}
				}
				String sclient = "\t"+client.Id;
				if (hide){
					if (unfoldedClients.contains(sclient)) {
						String padded = (unfoldedClients+"\t").replace(sclient+"\t", "\t");
						unfoldedClients = padded.substring(0, padded.length()-1);
					}
				}
				else{
					unfoldedClients+=sclient;
				}
				Globals.CurrentDatabase.setUnfoldedClientsTasks(unfoldedClients);
				adp.notifyDataSetChanged();
			}
			Globals.CurrentDatabase.setLastClientTask(task.client.Id );
		}
	};

}
