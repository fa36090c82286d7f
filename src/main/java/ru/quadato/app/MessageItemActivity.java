package ru.quadato.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.quadato.R;

public class MessageItemActivity extends DrariLixMaterialActivity {

	String messageId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_item_52);
		
		messageId = getIntent().getStringExtra("ID");
		
		((Button) findViewById(R.id.buttonCompleted)).setOnClickListener(onCompletedClick);

		Globals.CurrentDatabase.Database
		.execSQL("UPDATE Messages SET Status=3 WHERE ID=? AND Status IS NOT 4", new Object[] { String.valueOf(messageId) });
		update();
	}
	
	void update() {
		String sql = 
				"SELECT Messages.TableID, " +
				"CASE " +
				"WHEN Messages.TableID=1 THEN Clients.DESCR " +
				"  WHEN Messages.TableID=4 THEN Goods.DESCR " +
				"  WHEN Messages.TableID=6 THEN Agents.DESCR " +
				"  ELSE '' END, Messages.Body, Messages.Status, Messages.Author\n" +
				"FROM Messages\n" +
				"  LEFT OUTER JOIN Goods ON (Goods.ID=Messages.ObjectID)\n" +
				"  LEFT OUTER JOIN Clients ON (Clients.ID=Messages.ObjectID)\n" +
				"  LEFT OUTER JOIN Agents ON (Agents.ID=Messages.ObjectID)\n" +
				"WHERE Messages.ID=?";
		
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] { String.valueOf(messageId) });
		if (cursor.moveToNext()) {
			MessageObjectTypeEnum objectType = MessageObjectTypeEnum.fromInt(cursor.getInt(0));
			if (objectType != null)
				((ImageView) findViewById(R.id.imageMessageObjectType))
					.setImageResource(objectType.getDrawable());

			((TextView) findViewById(R.id.textMessageObject))
				.setText(cursor.getString(1));
			
			((ImageView) findViewById(R.id.imageMessageStatus))
				.setImageResource(MessageStatusEnum.fromInt(cursor.getInt(3)).getDrawable());
			
			((TextView) findViewById(R.id.textAuthor))
				.setText("\ufffd\ufffd: "+cursor.getString(4));
			
			((TextView) findViewById(R.id.textMessage))
				.setText(cursor.getString(2).replaceAll("\u000B", "\n"));
		}
		
		cursor.close();
	}
	
	View.OnClickListener onCompletedClick = new View.OnClickListener() {
		@Override
		public void onClick(View View) {
			Globals.CurrentDatabase.Database
				.execSQL("UPDATE Messages SET Status=4 WHERE ID=?", new Object[] { String.valueOf(messageId) });
			update();
			finish();
		}
	};
}
