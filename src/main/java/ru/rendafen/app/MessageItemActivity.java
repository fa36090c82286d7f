package ru.rendafen.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.rendafen.R;

public class MessageItemActivity extends DrariLixMaterialActivity {

    String id = "";

    public MessageItemActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_item_53);

        id = getIntent().getStringExtra("ID");

        Button buttonCompleted = (Button) findViewById(R.id.buttonCompleted);
        buttonCompleted.setOnClickListener(onCompletedClick);

        Globals.CurrentDatabase.Database.execSQL("UPDATE Messages SET Status=3 WHERE ID='" + escapeSql(id) + "' AND Status<>4");

        update();
    }

    View.OnClickListener onCompletedClick = new View.OnClickListener() {

        public void onClick(View v) {
            Globals.CurrentDatabase.Database.execSQL("UPDATE Messages SET Status=4 WHERE ID='" + escapeSql(id) + "'");
            update();
            finish();
        }
    };

    // Doubles single quotes so the value can be placed inside a SQL string literal
    static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    void update() {
        String sql = "SELECT Messages.TableID," +
                " CASE" +
                " WHEN Messages.TableID=1 THEN Clients.DESCR" +
                "   WHEN Messages.TableID=4 THEN Goods.DESCR" +
                "   WHEN Messages.TableID=6 THEN Agents.DESCR" +
                "   ELSE ''" +
                " END," +
                " Messages.Body," +
                " Messages.Status," +
                " Messages.Author" +
                "\nFROM Messages" +
                "\n  LEFT OUTER JOIN Goods ON (Goods.ID=Messages.ObjectID)" +
                "\n  LEFT OUTER JOIN Clients ON (Clients.ID=Messages.ObjectID)" +
                "\n  LEFT OUTER JOIN Agents ON (Agents.ID=Messages.ObjectID)" +
                "\nWHERE Messages.ID='" + escapeSql(id) + "'";
        Cursor curs = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        if (curs.moveToNext()) {
            ImageView imageMessageObjectType = (ImageView) findViewById(R.id.imageMessageObjectType);
            MessageObjectTypeEnum objectType = MessageObjectTypeEnum.fromInt(curs.getInt(0));
            if (objectType != null)
                imageMessageObjectType.setImageResource(objectType.getDrawable());

            TextView textMessageObject = (TextView) findViewById(R.id.textMessageObject);
            textMessageObject.setText(curs.getString(1));

            ImageView imageMessageStatus = (ImageView) findViewById(R.id.imageMessageStatus);
            MessageStatusEnum status = MessageStatusEnum.fromInt(curs.getInt(3));
            imageMessageStatus.setImageResource(status.getDrawable());

            TextView textAuthor = (TextView) findViewById(R.id.textAuthor);
            textAuthor.setText("От: " + curs.getString(4));

            TextView textMessage = (TextView) findViewById(R.id.textMessage);
            textMessage.setText(curs.getString(2).replaceAll("\u000B", "\n"));
        }
        curs.close();
    }
}
