/*
 * Exercises the client list screen under Robolectric. It checks that seeded clients are shown,
 * that the toolbar search narrows them, and that a tap opens the client card or returns the picked
 * client. It also checks that the route filter, chosen on the groups screen, orders today's
 * clients and is kept for the next list. Small helpers seed two clients, let the UI settle, then
 * read or tap the attached RecyclerView rows, so row checks work on the texts of laid-out
 * children. Later tests run on a full load instead and stop it in a finally block.
 */
package ru.pelsatro.dbwidgets

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ViewRootForTest
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.time.LocalDate
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.resources.R
import ru.pelsatro.app.MenuActivity
import ru.pelsatro.dbwidgets.groups.GroupsActivity
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui

@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Seeds the database from DocumentsData.withReferences. Client C1 gets an Extra value and an
     * address. C2 is inserted as a non-group client with its own address and price type, discount
     * and firm codes, so both rows have a second text line to check.
     */
    private fun database() {
        val db = DocumentsData.withReferences().db
        db.execSQL("UPDATE Clients SET Extra=?, Address=? WHERE ID=?", arrayOf<Any>("ип иванов", "ул. Ленина, 1", "C1"))
        db.execSQL(
            "INSERT INTO Clients(ID,DESCR,Sort,IsGroup,Extra,Address,PriceType,Discount,Firm) VALUES(?,?,?,?,?,?,?,?,?)",
            arrayOf<Any>("C2", "ООО Ромашка", 2, 0, "ооо ромашка", "пр. Мира, 5", "P1", "D0", "F1")
        )
    }

    /**
     * Ui.idle runs first so the rows reflect the latest query or filter. Only children currently
     * attached to the RecyclerView are read later, not every adapter item.
     */
    private fun list(activity: Activity): RecyclerView {
        Ui.idle()
        return activity.findViewById(ru.pelsatro.R.id.listClients)
    }

    /**
     * Flattens the texts of each attached row into one list in child order; the order-sensitive
     * assertions rely on that order.
     */
    private fun rows(activity: Activity): List<String> =
        list(activity).let { l -> (0 until l.childCount).flatMap { Ui.texts(l.getChildAt(it)) } }

    /**
     * Clicks the row's clickableItem view rather than the row itself. first throws
     * NoSuchElementException when no attached row shows [client], which fails the test.
     */
    private fun tap(activity: Activity, client: String) {
        val l = list(activity)
        (0 until l.childCount).map { l.getChildAt(it) }.first { Ui.texts(it).contains(client) }
            .findViewById<View>(ru.pelsatro.R.id.clickableItem).performClick()
        Ui.idle()
    }

    @Test
    fun theListIsSearchedAndATapOpensTheClientCard() {
        database()
        val clients = Robolectric.buildActivity(ClientsActivity::class.java, Intent(app, ClientsActivity::class.java)).setup().get()
        // The row texts are the failure message; containsAll ignores order and extra texts.
        assertTrue(rows(clients).toString(), rows(clients).containsAll(listOf("ИП Иванов", "ул. Ленина, 1", "ООО Ромашка")))

        val toolbar = clients.findViewById<Toolbar>(ru.pelsatro.R.id.toolbar)
        (toolbar.menu.findItem(1).actionView as SearchView).setQuery("Ромаш", true)
        // Empty texts are dropped, so only the match's name and address remain, in row order.
        assertEquals(listOf("ООО Ромашка", "пр. Мира, 5"), rows(clients).filter { it.isNotEmpty() })

        tap(clients, "ООО Ромашка")
        // Robolectric records the started intent instead of launching it. The card is then built
        // from that same intent, so it gets the same extras.
        val intent = shadowOf(clients).nextStartedActivity
        assertEquals(ClientActivity::class.java.name, intent.component!!.className)
        val card = Robolectric.buildActivity(ClientActivity::class.java, intent).setup().get()
        assertTrue(Screens.texts(card).containsAll(listOf("ООО Ромашка", "пр. Мира, 5")))
    }

    @Test
    fun aClientPickedForADocumentComesBackAsTheResult() {
        database()
        // The intent ClientField starts for a result.
        val intent = Intent(app, ClientsActivity::class.java).setAction("Select").putExtra("ClientId", "C1")
        val picker = Robolectric.buildActivity(ClientsActivity::class.java, intent).setup().get()
        // With the Select action, the list acts as a picker. Tapping C2 finishes it with RESULT_OK
        // and the tapped ID, not the C1 passed in.
        tap(picker, "ООО Ромашка")
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("C2", shadowOf(picker).resultIntent.getStringExtra("ClientId"))
    }

    @Test
    fun theRouteFilterListsTodaysRouteInOrderAndIsRemembered() {
        database()
        val db = ru.drarilix.multiversion.Globals.CurrentDatabase!!.Database!!
        // dayOfWeek.value runs from 1 to 7. today % 7 + 1 is the next day and wraps 7 to 1, so
        // C1's second route entry never falls on today.
        val today = LocalDate.now().dayOfWeek.value
        // Today C2 has sequence 1 and C1 has sequence 2, so the route order expected below puts C2
        // first.
        for ((client, day, sequence) in listOf(Triple("C2", today, 1), Triple("C1", today, 2), Triple("C1", today % 7 + 1, 1)))
            db.execSQL("INSERT INTO Routes(Client,WeekDay,Sequence) VALUES(?,?,?)", arrayOf<Any>(client, day, sequence))
        // C3 has no route entry, so it must stay out of the filtered list.
        db.execSQL("INSERT INTO Clients(ID,DESCR,Sort,IsGroup) VALUES(?,?,?,?)", arrayOf<Any>("C3", "ООО Лютик", 3, 0))

        val clients = Robolectric.buildActivity(ClientsActivity::class.java, Intent(app, ClientsActivity::class.java)).setup().get()
        clients.findViewById<View>(ru.pelsatro.R.id.filter).performClick()
        // The groups screen is built from the intent the filter button started. Clicking its route
        // row changes the rows of the original list activity.
        val groups = Robolectric.buildActivity(GroupsActivity::class.java, shadowOf(clients).nextStartedActivity).setup().get()
        Ui.clickListRow(groups.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView, app.getString(R.string.route))
        val expected = listOf("ООО Ромашка", "ИП Иванов")
        // Keeping only texts with the legal-form prefixes drops addresses and other row texts.
        assertEquals(expected, rows(clients).filter { it.contains("ООО") || it.contains("ИП") })
        clients.finish()

        // A fresh activity with a plain intent shows the same order, so the chosen filter outlives
        // the first activity.
        val again = Robolectric.buildActivity(ClientsActivity::class.java, Intent(app, ClientsActivity::class.java)).setup().get()
        assertEquals(expected, rows(again).filter { it.contains("ООО") || it.contains("ИП") })
    }

    @Test
    fun fromTheMainFormATapOnAClientOpensItsCardWithItsButtonsAndFinances() {
        val load = FullLoad.run()
        try {
            val clients = Robolectric.buildActivity(ClientsActivity::class.java, load.fromMainForm(app.getString(R.string.clients))).setup().get()
            val l = list(clients)
            // Zero measure specs are UNSPECIFIED. The 1000 by 4000 layout then attaches and sizes
            // rows, so the height check below can pass.
            l.measure(0, 0); l.layout(0, 0, 1000, 4000)
            val row = (0 until l.childCount).map { l.getChildAt(it) }.first { "ООО «Ромашка»" in Ui.texts(it) }
            // The card that takes the tap holds the row's texts.
            val item = row.findViewById<View>(ru.pelsatro.R.id.clickableItem)
            assertTrue(item.height > 0 && Ui.texts(item).contains("ООО «Ромашка»"))
            item.performClick()
            val card = Robolectric.buildActivity(ClientActivity::class.java, shadowOf(clients).nextStartedActivity).setup().get()
            val buttons = listOf(ru.pelsatro.R.id.buttonDial, ru.pelsatro.R.id.buttonShowOnMap, ru.pelsatro.R.id.buttonTakeCoordinates)
            // The three button IDs are matched by position with the expected string resources.
            assertEquals(listOf(R.string.dial, R.string.showOnMap, R.string.takeCoordinates).map { app.getString(it) },
                buttons.map { card.findViewById<android.widget.Button>(it).text.toString() })
            // The finance page holds the debt and the contracts.
            val finance = Ui.texts(card.findViewById(ru.pelsatro.R.id.viewFinance))
            assertTrue(finance.toString(), finance.any { it.startsWith("Договор поставки № 15") } && finance.any { it.contains("1500") })
        } finally {
            load.stop()
        }
    }

    /** Main form → Торговля → Справочники → Клиенты: the references menu, given its items in a parcel, opens the list. */
    @Test
    fun fromTheTradeMenuTheReferencesOpenTheClientList() {
        val load = FullLoad.run()
        // An open popup asks for frames without end: frames come only as the clock moves on
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        try {
            val form = load.mainForm()
            Ui.clickText(form, "Localized description")
            // WindowManagerGlobal's private mViews list holds the root view of each attached
            // window. The popup lives in its own window, so it is only reachable through this
            // list, read by reflection.
            val global = Class.forName("android.view.WindowManagerGlobal")
            val windows = global.getDeclaredField("mViews").apply { isAccessible = true }
                .get(global.getMethod("getInstance").invoke(null)) as List<*>
            // Takes the first Compose root whose semantics tree has a node with the menu text.
            val popup = windows.filterIsInstance<View>().flatMap { Ui.views(it) }.filterIsInstance<ViewRootForTest>()
                .first { Ui.find(it.semanticsOwner.unmergedRootSemanticsNode, "Торговля") != null }
            Ui.clickText(popup.view, "Торговля")
            // The submenu opens as a dialog, and its first ListView holds the rows.
            val trade = Ui.views(Ui.latestDialog().window!!.decorView).filterIsInstance<ListView>().first()
            Ui.clickListRow(trade, app.getString(R.string.references))
            val started = shadowOf(form).nextStartedActivity
            assertEquals(MenuActivity::class.java.name, started.component!!.className)
            // The system hands an activity its intent through a parcel
            val parcel = Parcel.obtain()
            started.writeToParcel(parcel, 0)
            // The read has to start from position 0 after the write. recycle runs only after
            // createFromParcel has copied the intent out.
            parcel.setDataPosition(0)
            val sent = Intent.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            val menu = Robolectric.buildActivity(MenuActivity::class.java, sent).setup().get()
            Ui.clickListRow(menu.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView, app.getString(R.string.clients))
            assertEquals(ClientsActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
            form.finish()
        } finally {
            // Unpauses in finally so frames flow normally again even when an assertion fails.
            ShadowChoreographer.setPaused(false)
            load.stop()
        }
    }

    @Test
    fun onTheLoadedDataTheSearchFindsAClientByName() {
        val load = FullLoad.run(true)
        try {
            val clients = Robolectric.buildActivity(ClientsActivity::class.java, Intent(app, ClientsActivity::class.java)).setup().get()
            (clients.findViewById<Toolbar>(ru.pelsatro.R.id.toolbar).menu.findItem(1).actionView as SearchView).setQuery("Барсуков", true)
            // Exactly one name-like row must remain for the query.
            assertEquals(listOf("ИП Барсуков А.Н."), rows(clients).filter { it.contains("ООО") || it.contains("ИП") })
        } finally {
            load.stop()
        }
    }
}
