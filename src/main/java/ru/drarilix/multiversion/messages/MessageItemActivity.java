/*
 * Shows one message, found by the "ID" intent extra, and keeps its status in the Messages table.
 * onCreate marks the message read in the database, and then update() reads the message back and
 * fills the views. The query's join picks the related object's name. The Completed button writes
 * status 4, refreshes the views and closes the screen. Reopening a completed message does not move
 * it back to Readed, because the opening UPDATE skips rows whose status is Completed.
 */
package ru.drarilix.multiversion.messages;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.R;

public class MessageItemActivity extends DrariLixMaterialActivity {
    /**
     * ID of the shown message, taken from the intent extra and bound as the parameter of each
     * query here.
     */
    String messageId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_item_54);

        messageId = getIntent().getStringExtra("ID");

        Button butCompleted = findViewById(R.id.buttonCompleted);
        butCompleted.setOnClickListener(onCompletedClick);

        // Opening the message sets it to Readed unless it is already completed.
        Globals.CurrentDatabase.Database.execSQL("UPDATE Messages "
                + "SET Status=" + MessageStatusEnum.Readed.value()
                + " WHERE ID=? AND Status<>" + MessageStatusEnum.Completed.value(), new Object[]{messageId});
        update();
    }

    /**
     * Writes 4, the Completed code, whatever the current status is; update() refreshes the views
     * from the table before finish() closes the screen.
     */
    View.OnClickListener onCompletedClick = view -> {
        Globals.CurrentDatabase.Database.execSQL("UPDATE Messages SET Status=4 WHERE ID=?", new Object[]{messageId});
        update();
        finish();
    };

    void update() {
        // The CASE takes the name from the table that matches TableID, e.g. TableID 4 reads
        // Goods.DESCR. All three joins use ObjectID, so the other two tables are ignored, and an
        // unknown TableID gives ''. Columns are 0 TableID, 1 name, 2 Body, 3 Status, 4 Author.
        String select = "SELECT Messages.TableID, CASE   "
                + "WHEN Messages.TableID=" + MessageObjectTypeEnum.Client.value() + " THEN Clients.DESCR "
                + "  WHEN Messages.TableID=" + MessageObjectTypeEnum.Good.value() + " THEN Goods.DESCR "
                + "  WHEN Messages.TableID=" + MessageObjectTypeEnum.Agent.value() + " THEN Agents.DESCR "
                + "  ELSE '' END, Messages.Body, Messages.Status, Messages.Author\n"
                + "FROM Messages\n"
                + "  LEFT OUTER JOIN Goods ON (Goods.ID=Messages.ObjectID)\n"
                + "  LEFT OUTER JOIN Clients ON (Clients.ID=Messages.ObjectID)\n"
                + "  LEFT OUTER JOIN Agents ON (Agents.ID=Messages.ObjectID)\n"
                + "WHERE Messages.ID=?";

        Cursor c = Globals.CurrentDatabase.Database.rawQuery(select, new String[]{String.valueOf(messageId)});
        // Only the first row is read, and with no match the views are left unchanged. Vertical tab
        // characters in Body are turned into line breaks for display.
        if (c.moveToNext()) {
            ((ImageView) findViewById(R.id.imageMessageObjectType)).setImageResource(
                    MessageObjectTypeEnum.fromInt(c.getInt(0)).getDrawable());
            ((TextView) findViewById(R.id.textMessageObject)).setText(c.getString(1));
            ((ImageView) findViewById(R.id.imageMessageStatus)).setImageResource(
                    MessageStatusEnum.fromInt(c.getInt(3)).getDrawable());
            ((TextView) findViewById(R.id.textAuthor)).setText("От: " + c.getString(4));

            ((TextView) findViewById(R.id.textMessage)).setText(c.getString(2).replaceAll("\\x0B", "\n"));
        }
        c.close();
    }

}
