package ru.quadato.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.quadato.R;

public class MessageListActivity extends DrariLixMaterialActivity {

	ListView listMessages;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_52);
		
		listMessages = (ListView) findViewById(R.id.listMessages);
		listMessages.setEmptyView(findViewById(android.R.id.empty));
		listMessages.setOnItemClickListener(onMessageClick);
		
		Intent i = getIntent();
		if (i.getAction() != null) {
			dontCloseUnreaded = i.getAction().equals("DontCloseUnreaded");
		}
		

		
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main)+" - Сообщения");
	}
	
	@Override
	protected void onResume() {
		ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
		
		String sql = 
				"SELECT Messages.ID, Messages.TableID, " +
				"CASE " +
				"WHEN Messages.TableID=1 THEN Clients.DESCR " +
				"  WHEN Messages.TableID=4 THEN Goods.DESCR " +
				"  WHEN Messages.TableID=6 THEN Agents.DESCR " +
				"  ELSE '' END, Messages.Body, Messages.Status\n" +
				"FROM Messages\n" +
				"  LEFT OUTER JOIN Goods ON (Goods.ID=Messages.ObjectID)\n" +
				"  LEFT OUTER JOIN Clients ON (Clients.ID=Messages.ObjectID)\n" +
				"  LEFT OUTER JOIN Agents ON (Agents.ID=Messages.ObjectID)\n" +
				"ORDER BY Messages.TableID DESC";
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			MessageItem item = new MessageItem();
			
			item.id = cursor.getString(0);
			item.objectType = MessageObjectTypeEnum.fromInt(cursor.getInt(1));
			item.object = cursor.getString(2);
			item.message= cursor.getString(3).replaceAll("\u000B", "\n");
			item.status = MessageStatusEnum.fromInt(cursor.getInt(4));
				
			messages.add(item);
		}
		cursor.close();
				
		MessageItemAdapter adapter = new MessageItemAdapter(this, messages);
		listMessages.setAdapter(adapter);

		
		super.onResume();
	}

	
	AdapterView.OnItemClickListener onMessageClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View View, int position, long id) {
			final MessageItem message = (MessageItem) parent.getItemAtPosition(position);
			
			Intent intent = new Intent();
            intent.setClass(Globals.context, MessageItemActivity.class);

            intent.putExtra("ID", message.id);            

            startActivity(intent);
		}
	};
	
	class MessageItem {
		public String id;
		public MessageObjectTypeEnum objectType;
		public String object;
		public String message;
		public MessageStatusEnum status;
	}
	
	class MessageItemAdapter extends ArrayAdapter<MessageItem> {
		public MessageItemAdapter(Context context, List<MessageItem> items) {
			super(context, 0, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageItem item = getItem(position);

			TableLayout table = new TableLayout(getContext());
			table.setColumnStretchable(1, true);
			table.setColumnShrinkable(1, true);
			
			TableRow row = new TableRow(getContext());
			
			LinearLayout objectWrapper = new LinearLayout(getContext());
			objectWrapper.setOrientation(LinearLayout.VERTICAL);
			
			ImageView objectTypeImageView = new ImageView(getContext());
			objectTypeImageView.setImageResource(item.objectType.getDrawable());
			
			TextView messageTextView = new TextView(getContext());
			messageTextView.setText(item.message);
			messageTextView.setLines(2);
			
			TextView objectTextView = new TextView(getContext());
			objectTextView.setText(item.object);
			objectTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			objectTextView.setLines(1);
			
			ImageView statusImageView = new ImageView(getContext());
			statusImageView.setImageResource(item.status.getDrawable());
			
			objectWrapper.addView(objectTextView);
			objectWrapper.addView(messageTextView);
			
			table.addView(row);
			row.addView(objectTypeImageView);
			row.addView(objectWrapper);
			row.addView(statusImageView);
			return table;
		}
	}

	  boolean dontCloseUnreaded = false;
	  
	@Override
	public void finish() {
		boolean unreadedMessages = false;
		if (dontCloseUnreaded) {
			
			Cursor table = Globals.CurrentDatabase.Database.rawQuery("SELECT ID FROM Messages WHERE TableID=6 AND Status=2", null);
			unreadedMessages = table.moveToNext();
			table.close();
			
			if (unreadedMessages) {
				AlertDialogBuilder dlg = new AlertDialogBuilder(this);
				dlg.setMessage("Вы не прочитали адресованные вам сообщения.");
				dlg.setPositiveButton("ОК", null);
				dlg.show();
			}
		}
		
		if (!unreadedMessages)
			super.finish();
	}
}
