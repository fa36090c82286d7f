package ru.pelsatro.documents

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.drarilix.common.widgets.DrariLixWidget
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.app.main_form.MainForm
import ru.pelsatro.dbwidgets.ClientWidget
import ru.pelsatro.dbwidgets.ClientsActivity
import ru.pelsatro.dbwidgets.GoodGroupWidget
import ru.pelsatro.dbwidgets.groups.GroupsActivity
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose

/** Steps the 5.4 document screens share. */
object DocumentScreens {

    /**
     * Completes the rows of [ru.drarilix.multiversion.documents.DocumentsData.withReferences] as a
     * load gives them: client debt and address.
     */
    fun completeReferences(ctx: DrariLixContext) {
        ctx.db.execSQL("UPDATE Clients SET Debt='', Address=?", arrayOf<Any>("ул. Ленина, 1"))
        ctx.db.execSQL("UPDATE Contracts SET Debt=''")
    }

    /**
     * Runs the line editor [screen] has just started for a row: types [count] on its keyboard,
     * closes it and hands its result back to [screen].
     */
    fun enterCountInLineEditor(screen: Activity, count: String) {
        val edit = shadowOf(screen).nextStartedActivityForResult
        assertEquals(OrderItemActivityCompose::class.java.name, edit.intent.component!!.className)
        assertEquals("EditRow", edit.intent.action)
        val editor = Robolectric.buildActivity(OrderItemActivityCompose::class.java, edit.intent).setup().get()
        Ui.clickText(editor, count)
        editor.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        Ui.idle()
    }

    /** Taps [widget] of [activity], then the row [name] of the clients list it opens. */
    fun pickClient(activity: Activity, widget: ClientWidget, name: String) {
        widget.getChildAt(0).performClick()
        chooseClient(shadowOf(activity).nextStartedActivity, name)
    }

    /** Touches «Клиент» on the Compose document [screen], taps the row [name] in the clients list and hands it back. */
    fun pickClient(screen: Activity, name: String) {
        touchText(screen, "Клиент")
        val pick = shadowOf(screen).nextStartedActivityForResult
        val clients = chooseClient(pick.intent, name)
        shadowOf(screen).receiveResult(pick.intent, shadowOf(clients).resultCode, shadowOf(clients).resultIntent)
        Ui.idle()
    }

    /** Starts the clients list by [intent] and taps the row [name]. */
    fun chooseClient(intent: Intent, name: String): ClientsActivity {
        val clients = Robolectric.buildActivity(ClientsActivity::class.java, intent).setup().get()
        Ui.idle()
        val list = Ui.views(clients.window.decorView).filterIsInstance<RecyclerView>().first()
        // Tall enough for every client's row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in Ui.texts(it) }
            ?: throw AssertionError("no client '$name' in " + Ui.texts(list))
        assertTrue(row.findViewById<View>(R.id.clickableItem).performClick())
        Ui.idle()
        return clients
    }

    /**
     * Touches (down and up) the Compose element that shows [text], as a finger does: fields that
     * react to the press itself (the pickers) are not reached through the click action.
     */
    fun touchText(activity: Activity, text: String) {
        Ui.idle()
        val root = Ui.views(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
        val node = Ui.find(root.semanticsOwner.unmergedRootSemanticsNode, text)
            ?: throw AssertionError("no Compose text '$text'")
        val center = node.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time + action * 50L, action, center.x, center.y, 0)
            root.view.dispatchTouchEvent(event)
            event.recycle()
            Ui.idle()
        }
    }

    /** Opens [screen] by the main form's menu item [icon] (a drawable id), with the intent the form gives it. */
    fun <T : Activity> openFromMainForm(screen: Class<T>, icon: Int): T {
        val form = Robolectric.buildActivity(MainForm::class.java).setup().get()
        val intent = form.controller.prepareMenu()[icon.toString()]!!.intent!!
        form.finish()
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * Each page of [screen] (the page's id to the ids of views it shows) holds its views, and every
     * button and radio button of the screen shows its word.
     */
    fun assertPages(screen: Activity, vararg pages: Pair<Int, List<Int>>) {
        val name = { view: View -> if (view.id > 0) screen.resources.getResourceEntryName(view.id) else view.javaClass.simpleName }
        for ((page, ids) in pages) {
            val held = Ui.views(screen.findViewById(page)).map { it.id }
            for (id in ids) assertTrue(screen.resources.getResourceEntryName(id) + " is not in page "
                    + screen.resources.getResourceEntryName(page), id in held)
        }
        // The buttons of the value widgets show their values
        val values = Ui.views(screen.window.decorView).filterIsInstance<DrariLixWidget>().flatMap { Ui.views(it as View) }.toSet()
        val mute = Ui.views(screen.window.decorView).filterIsInstance<Button>().filter { it !in values && it.text.isNullOrBlank() }
        assertTrue("buttons without a word: " + mute.map(name), mute.isEmpty())
    }

    /**
     * The goods page of [screen] opened on the first goods group and lists goods of that group only,
     * each with the rest its line editor shows in its «Остаток» cell; «Показать все» of the group
     * filter lists all goods.
     */
    fun assertListsTheGoodsOfItsGroup(screen: Activity, ctx: DrariLixContext) {
        val group = (screen.findViewById<GoodGroupWidget>(R.id.widgetFilter).get() as FilterGoodGroup).goodGroup
        assertNotNull("no goods group chosen", group)
        val goods = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        assertTrue("no goods listed", goods.itemCount > 0)
        val restCell = goods.cellInfos.first { it.title == "Остаток" }
        for (i in 0 until goods.itemCount) {
            val row = goods.getItem(i)!!
            assertEquals(group!!.Id, DocumentsData.value(ctx.db, "SELECT PARENT FROM Goods WHERE ID=?", row.good.Id))
            val rest = ctx.dbModel.getRest(row.good, null, null, "", false)
            assertEquals("Остаток " + GoodRow.FormatCount(row, rest), goods.getCellText(restCell, row))
        }

        screen.findViewById<View>(R.id.widgetFilter).performClick()
        val groups = Robolectric.buildActivity(GroupsActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        Ui.clickListRow(Ui.views(groups.window.decorView).filterIsInstance<ListView>().first(), screen.getString(ru.drarilix.resources.R.string.showAll))
        val listed = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
        assertEquals(DocumentsData.value(ctx.db, "SELECT COUNT(*) FROM Goods")!!.toInt(), listed.itemCount)
    }
}
