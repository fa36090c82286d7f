package ru.drarilix.multiversion.messages

import android.app.Activity
import android.content.Context
import android.content.Intent
import ru.drarilix.multiversion.Globals

object MessageUtils {

    /**
     * Opens the message list when the current database holds new (unread) messages for the agent.
     * The list then cannot be closed until they are read ("DontCloseUnreaded").
     */
    @JvmStatic
    fun showNewMessages(context: Context?) {
        val ctx = context ?: return
        val db = Globals.CurrentDatabase?.Database ?: return
        val hasNew = try {
            db.rawQuery(
                "SELECT ID FROM Messages WHERE TableID=? AND Status=? LIMIT 1",
                arrayOf(MessageObjectTypeEnum.Agent.value().toString(), MessageStatusEnum.New.value().toString())
            ).use { it.moveToNext() }
        } catch (e: Exception) {
            // no Messages table before the first load
            false
        }
        if (!hasNew) return
        val intent = Intent(ctx, MessageListActivity::class.java)
        intent.action = "DontCloseUnreaded"
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
