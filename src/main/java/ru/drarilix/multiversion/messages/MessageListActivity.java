/*
 * Lists every message with its related object and status, and opens one in MessageItemActivity on
 * tap. onResume reloads all rows each time the screen comes back, so status changes made in the
 * item screen show up, and it keeps the scroll place across the rebuild. When the screen is
 * started with the "DontCloseUnreaded" action, finish() keeps it open while any agent message is
 * still new.
 */
package ru.drarilix.multiversion.messages;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.DisplayUtilsKt;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.R;
import ru.drarilix.multiversion.documents.VerticalSpaceItemDecoration;
import ru.drarilix.multiversion.utils.NoticeUtils;

public class MessageListActivity extends DrariLixMaterialActivity {

    private RecyclerView listMessages;
    /**
     * Set from the intent action in onCreate and read by finish().
     */
    private boolean dontCloseUnreaded = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_54);

        listMessages = findViewById(R.id.listMessages);

        listMessages.setLayoutManager(new LinearLayoutManager(this));

        // 4 dp gap between list items, converted to pixels for the current screen.
        VerticalSpaceItemDecoration itemDecoration = new VerticalSpaceItemDecoration(DisplayUtilsKt.dpToPixels(this, 4.0F));
        listMessages.addItemDecoration(itemDecoration);

        Intent intent = getIntent();
        // A null action leaves the flag false, so equals is only called on a non-null action.
        if (intent.getAction() != null)
            dontCloseUnreaded = intent.getAction().equals("DontCloseUnreaded");

        setTitle(getString(ru.drarilix.resources.R.string.messages));
    }

    @Override
    protected void onResume() {

        // Built fresh on each resume, so the list reflects statuses changed in
        // MessageItemActivity.
        List<MessageItemAdapter.MessageItem> messages = new ArrayList<>();

        // Uses the same object-name CASE as MessageItemActivity, plus the message ID. Ordering by
        // TableID descending groups agent messages (6) first, then goods (4), then clients (1).
        // Columns are 0 ID, 1 TableID, 2 name, 3 Body, 4 Status.
        String select = "SELECT Messages.ID, Messages.TableID, CASE   "
            + "WHEN Messages.TableID=" + MessageObjectTypeEnum.Client.value() + " THEN Clients.DESCR "
            + "  WHEN Messages.TableID=" + MessageObjectTypeEnum.Good.value() + " THEN Goods.DESCR "
            + "  WHEN Messages.TableID=" + MessageObjectTypeEnum.Agent.value() + " THEN Agents.DESCR "
            + "  ELSE '' END, Messages.Body, Messages.Status\n"
            + "FROM Messages\n"
            + "  LEFT OUTER JOIN Goods ON (Goods.ID=Messages.ObjectID)\n"
            + "  LEFT OUTER JOIN Clients ON (Clients.ID=Messages.ObjectID)\n"
            + "  LEFT OUTER JOIN Agents ON (Agents.ID=Messages.ObjectID)\n"
            + "ORDER BY Messages.TableID DESC"
        ;
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(select, null);
        while (c.moveToNext()) {
            MessageObjectTypeEnum objectType = MessageObjectTypeEnum.fromInt(c.getInt(1));
            // A row whose TableID is not 1, 4 or 6 gets null here and is left out of the list.
            if (objectType == null) continue;

            String objectName = c.getString(2);
            // When no joined row matches, DESCR is NULL and the name becomes an empty string.
            if (objectName == null) objectName = "";

            MessageItemAdapter.MessageItem item = new MessageItemAdapter.MessageItem(
                c.getString(0),
                objectName,
                c.getString(3).replaceAll("\\x0B", "\n"),
                objectType,
                MessageStatusEnum.fromInt(c.getInt(4))
            );
            messages.add(item);
        }
        c.close();

        MessageItemAdapter adapter = new MessageItemAdapter(
            messages,
            R.layout.message_list_item_54,
            item -> {
                // The tapped item's ID is passed as the "ID" extra that MessageItemActivity reads.
                Intent intent = new Intent();
                intent.setClass(Globals.context, MessageItemActivity.class);
                intent.putExtra("ID", item.getId());
                startActivity(intent);
                return Unit.INSTANCE;
            }
        );

        // The first fully visible position is read before the adapter is replaced, so the new list
        // can scroll back to it. On the first resume the list is empty, and
        // RecyclerView.NO_POSITION is returned.
        int position = ((LinearLayoutManager) listMessages.getLayoutManager())
            .findFirstCompletelyVisibleItemPosition();
        listMessages.setAdapter(adapter);
        listMessages.scrollToPosition(position);

        NoticeUtils.cancel(0);
        super.onResume();
    }

    @Override
    public void finish() {
        // Only agent messages with the New status block closing; read or completed ones and other
        // object types do not.
        if (dontCloseUnreaded) {
            Cursor c = Globals.CurrentDatabase.Database.rawQuery(
                    "SELECT ID FROM Messages "
                            + "WHERE TableID="
                            + MessageObjectTypeEnum.Agent.value()
                            + " AND Status="
                            + MessageStatusEnum.New.value(), null);
            boolean hasUnreaded = c.moveToNext();
            c.close();
            // The OK button has no listener, so it only dismisses the dialog. The activity stays
            // open until those agent messages have been opened, which marks them Readed.
            if (hasUnreaded) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setMessage(ru.drarilix.resources.R.string.msgMessagesNotReaded);
                builder.setPositiveButton(ru.drarilix.resources.R.string.ok, null);
                builder.show();
            } else {
                super.finish();
            }
        } else {
            super.finish();
        }
    }

}
