package ru.rendafen.app;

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
import ru.rendafen.R;

public class MessageListActivity extends DrariLixMaterialActivity {

    public MessageListActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_53);
        listMessages = (ListView) findViewById(R.id.listMessages);
        listMessages.setEmptyView(findViewById(android.R.id.empty));
        listMessages.setOnItemClickListener(onMessageClick);

        Intent intent = getIntent();
        if (intent.getAction() != null)
            dontCloseUnreaded = intent.getAction().equals("DontCloseUnreaded");

        setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - Сообщения");
    }

    @Override
    protected void onResume() {
        ArrayList<MessageItem> items = new ArrayList<MessageItem>();
        Cursor curs = Globals.CurrentDatabase.Database.rawQuery(
                "SELECT" +
                        " Messages.ID," +
                        " Messages.TableID," +
                        " CASE" +
                        " WHEN Messages.TableID=1 THEN Clients.DESCR" +
                        "   WHEN Messages.TableID=4 THEN Goods.DESCR" +
                        "   WHEN Messages.TableID=6 THEN Agents.DESCR" +
                        "   ELSE ''" +
                        " END," +
                        " Messages.Body," +
                        " Messages.Status" +
                        "\nFROM Messages" +
                        "\n  LEFT OUTER JOIN Goods ON (Goods.ID=Messages.ObjectID)" +
                        "\n  LEFT OUTER JOIN Clients ON (Clients.ID=Messages.ObjectID)" +
                        "\n  LEFT OUTER JOIN Agents ON (Agents.ID=Messages.ObjectID)" +
                        "\nORDER BY Messages.TableID DESC",
                null
        );
        while (curs.moveToNext()) {
            MessageItem item = new MessageItem();
            item.id = curs.getString(0);
            item.objectType = MessageObjectTypeEnum.fromInt(curs.getInt(1));
            item.object = curs.getString(2);
            item.message = curs.getString(3).replaceAll("\u000B", "\n");
            item.status = MessageStatusEnum.fromInt(curs.getInt(4));
            items.add(item);
        }
        curs.close();
        MessageItemAdapter adapter = new MessageItemAdapter(this, items);
        listMessages.setAdapter(adapter);

        super.onResume();
    }

    AdapterView.OnItemClickListener onMessageClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MessageItem item = (MessageItem) parent.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.setClass(Globals.context, MessageItemActivity.class);
            intent.putExtra("ID", item.id);
            startActivity(intent);
        }
    };

    ListView listMessages;

    class MessageItemAdapter extends ArrayAdapter<MessageItem> {
        public MessageItemAdapter(Context context, List<MessageItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageItem item = getItem(position);

            TableLayout tlItem = new TableLayout(getContext());
            tlItem.setColumnStretchable(1, true);
            tlItem.setColumnShrinkable(1, true);

            TableRow trItem = new TableRow(getContext());
            LinearLayout lMessageItem = new LinearLayout(getContext());
            lMessageItem.setOrientation(LinearLayout.VERTICAL);
            ImageView imageMessageIcon = new ImageView(getContext());
            imageMessageIcon.setImageResource(item.objectType.getDrawable());
            TextView textMessage = new TextView(getContext());
            textMessage.setText(item.message);
            textMessage.setLines(2);
            TextView textMessageGoods = new TextView(getContext());
            textMessageGoods.setText(item.object);
            textMessageGoods.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textMessageGoods.setLines(1);
            ImageView imageMessageStatus = new ImageView(getContext());
            imageMessageStatus.setImageResource(item.status.getDrawable());

            lMessageItem.addView(textMessageGoods);
            lMessageItem.addView(textMessage);

            tlItem.addView(trItem);

            trItem.addView(imageMessageIcon);
            trItem.addView(lMessageItem);
            trItem.addView(imageMessageStatus);

            return tlItem;
        }
    }

    class MessageItem {
        public String id;
        public String object;
        public String message;
        public MessageObjectTypeEnum objectType;
        public MessageStatusEnum status;
    }

    boolean dontCloseUnreaded = false;

    @Override
    public void finish() {
        if (dontCloseUnreaded) {
            Cursor curs = Globals.CurrentDatabase.Database.rawQuery(
                    "SELECT ID FROM Messages WHERE TableID=6 AND Status=2",
                    null);
            boolean hasUnreaded = curs.moveToNext();
            curs.close();
            if (hasUnreaded) {
                AlertDialogBuilder alert = new AlertDialogBuilder(this);
                alert.setMessage("Вы не прочитали адресованные вам сообщения.");
                alert.setPositiveButton("ОК", null);
                alert.show();
                return;
            }
        }
        super.finish();
    }
}
