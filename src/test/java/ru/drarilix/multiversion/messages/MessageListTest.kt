/*
 * Each test works on a fresh database holding client C1, agent A1 and two New messages: M1 for C1
 * and M2 for A1. Opening a message through the list marks it Readed, and a message marked
 * Completed keeps that status when opened again. The list that showNewMessages opens refuses to
 * finish until the agent's message is opened. The last test reaches the messages from the main
 * form of a full load and completes M002 with its button.
 */
package ru.drarilix.multiversion.messages

import android.database.sqlite.SQLiteDatabase
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui

@RunWith(RobolectricTestRunner::class)
class MessageListTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun database(): SQLiteDatabase {
        val name = "База " + System.nanoTime()
        DatabaseParams.RegisterNewDatabase(name, true)
        assertTrue(Globals.selectDatabase(name))
        val db = Globals.CurrentDatabase!!.Database!!
        db.execSQL("INSERT INTO Clients(ID, DESCR) VALUES (?, ?)", arrayOf("C1", "ООО Ромашка"))
        db.execSQL("INSERT INTO Agents(ID, DESCR) VALUES (?, ?)", arrayOf("A1", "Иванов"))
        message(db, "M1", 1, "C1", "Долг по накладной\u000Bпросрочен")
        message(db, "M2", 6, "A1", "Заказы до 16:00")
        return db
    }

    private fun message(db: SQLiteDatabase, id: String, tableId: Int, objectId: String, body: String) =
        db.execSQL("INSERT INTO Messages(ID, Author, TableID, ObjectID, Body, Status) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf<Any>(id, "Офис", tableId, objectId, body, MessageStatusEnum.New.value()))

    /**
     * moveToFirst is not checked, so the ID must exist for getInt to return a value.
     */
    private fun status(db: SQLiteDatabase, id: String): Int =
        db.rawQuery("SELECT Status FROM Messages WHERE ID=?", arrayOf(id)).use { it.moveToFirst(); it.getInt(0) }

    /** Opens the message [body] from the list, as a tap on its row does. */
    private fun open(list: MessageListActivity, body: String): MessageItemActivity {
        val recycler = list.findViewById<RecyclerView>(ru.drarilix.multiversion.R.id.listMessages)
        // Idling first lets the RecyclerView lay out its rows; only rows already laid out are
        // searched, and the first row whose texts contain the body is tapped.
        Ui.idle()
        val row = (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { Ui.texts(it).contains(body) }
        row.performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(MessageItemActivity::class.java.name, intent.component!!.className)
        // The item screen is built from the intent the list started, so it gets the same extras.
        return Robolectric.buildActivity(MessageItemActivity::class.java, intent).setup().get()
    }

    @Test
    fun theListShowsTheMessagesAndOpeningOneMarksItRead() {
        val db = database()
        val list = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()
        val texts = Screens.texts(list)
        assertTrue(texts.toString(), texts.contains("Долг по накладной\nпросрочен"))
        assertTrue(texts.toString(), texts.contains("Заказы до 16:00"))
        assertTrue(texts.toString(), texts.any { it.endsWith("ООО Ромашка") })

        val item = open(list, "Долг по накладной\nпросрочен")
        assertTrue(Screens.texts(item).contains("Долг по накладной\nпросрочен"))
        // Opening M1 marks only M1 Readed, while M2 stays New.
        assertEquals(MessageStatusEnum.Readed.value(), status(db, "M1"))
        assertEquals(MessageStatusEnum.New.value(), status(db, "M2"))
    }

    @Test
    fun newAgentMessagesOpenTheListWhichStaysOpenUntilTheyAreRead() {
        database()
        MessageUtils.showNewMessages(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("DontCloseUnreaded", intent.action)
        val list = Robolectric.buildActivity(MessageListActivity::class.java, intent).setup().get()
        list.finish()
        // The list started with the DontCloseUnreaded action ignores finish while the agent's
        // message is unread.
        assertFalse(list.isFinishing)

        open(list, "Заказы до 16:00")
        list.finish()
        // Finishing works once M2, the message to agent A1, has been opened, although M1 is still
        // New.
        assertTrue(list.isFinishing)
    }

    @Test
    fun aMessageMarkedDoneStaysDoneWhenItIsOpenedAgain() {
        val db = database()
        val list = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()
        // The message is marked done on its screen.
        open(list, "Заказы до 16:00").findViewById<android.widget.Button>(ru.drarilix.multiversion.R.id.buttonCompleted).performClick()
        // The message is opened a second time.
        open(list, "Заказы до 16:00")
        // Reopening the message does not turn Completed back into Readed.
        assertEquals(MessageStatusEnum.Completed.value(), status(db, "M2"))
    }

    @Test
    fun fromTheMainFormAMessageIsMarkedDoneByItsButton() {
        val load = FullLoad.run()
        try {
            val intent = load.fromMainForm(app.getString(ru.drarilix.resources.R.string.messages))
            val list = Robolectric.buildActivity(MessageListActivity::class.java, intent).setup().get()
            // M002 comes from the full load's data; its body is read so that its row can be found
            // in the list.
            val body = DocumentsData.value(load.db.Database!!, "SELECT Body FROM Messages WHERE ID='M002'")!!
            val item = open(list, body)
            val done = item.findViewById<android.widget.Button>(ru.drarilix.multiversion.R.id.buttonCompleted)
            // The done button shows the messageCompleted string before it is tapped.
            assertEquals(app.getString(ru.drarilix.resources.R.string.messageCompleted), done.text.toString())
            done.performClick()
            assertEquals(MessageStatusEnum.Completed.value(), status(load.db.Database!!, "M002"))
        } finally {
            load.stop()
        }
    }
}
