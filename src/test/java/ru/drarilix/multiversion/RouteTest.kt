/*
 * Drives RouteActivity through its whole flow. The user picks a start client and an end client
 * through ClientsActivity, and the activity sends a "Route" request with both client ids to
 * DataExchangeActivity for a result. The returned path is then drawn by a javascript:update call
 * in the route WebView. Other tests cover the refusal when no destination is picked and the map
 * page loaded unchanged when the screen is opened from the main form. Each test first tells
 * Robolectric's package manager that the WebView feature is present.
 */
package ru.drarilix.multiversion

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.Ui
import ru.drarilix.testing.FullLoad
import ru.pelsatro.communication.DataExchangeActivity
import ru.pelsatro.dbwidgets.ClientsActivity

@RunWith(RobolectricTestRunner::class)
class RouteTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Taps the way point widget [id] and picks [client] in the clients list it opens. */
    private fun pick(route: RouteActivity, id: Int, client: String) {
        (route.findViewById<ViewGroup>(id)).getChildAt(0).performClick()
        // The tap only records the ClientsActivity intent in the shadow, so the test builds that
        // activity itself from the same intent.
        val intent = shadowOf(route).nextStartedActivity
        assertEquals(ClientsActivity::class.java.name, intent.component!!.className)
        val clients = Robolectric.buildActivity(ClientsActivity::class.java, intent).setup().get()
        // Pending work is run first so that the list has its rows before they are searched by
        // text.
        Ui.idle()
        val list = clients.findViewById<RecyclerView>(ru.pelsatro.R.id.listClients)
        (0 until list.childCount).map { list.getChildAt(it) }.first { Ui.texts(it).contains(client) }
            .findViewById<View>(ru.pelsatro.R.id.clickableItem).performClick()
        // Idling again lets the chosen client reach the route screen before the next assertion.
        Ui.idle()
    }

    @Test
    fun theRouteBetweenTwoClientsIsAskedForAndItsPointsAreDrawn() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        val db = DocumentsData.withReferences().db
        // Adds the destination client C2. The start client shown as ИП Иванов has id C1, as the
        // extras checked below confirm.
        db.execSQL("INSERT INTO Clients(ID,DESCR,Sort,IsGroup) VALUES(?,?,?,?)", arrayOf<Any>("C2", "ООО Ромашка", 2, 0))
        val route = Robolectric.buildActivity(RouteActivity::class.java, Intent(app, RouteActivity::class.java)).setup().get()

        pick(route, R.id.widgetClientFrom, "ИП Иванов")
        pick(route, R.id.widgetClientTo, "ООО Ромашка")
        assertTrue(Ui.texts(route.findViewById(R.id.layoutSettings)).containsAll(listOf("ИП Иванов", "ООО Ромашка")))

        route.findViewById<View>(R.id.buttonGo).performClick()
        // The request is started for a result, which is later fed back through receiveResult.
        val exchange = shadowOf(route).nextStartedActivityForResult
        assertEquals(DataExchangeActivity::class.java.name, exchange.intent.component!!.className)
        assertEquals("Route", exchange.intent.action)
        assertEquals("C1", exchange.intent.getStringExtra("FromClientId"))
        assertEquals("C2", exchange.intent.getStringExtra("ToClientId"))

        // The exchange returns the path: start and end, then the points of the way.
        val path = "55.1\t37.1\t55.3\t37.3\n55.1\t37.1\n55.2\t37.2\n55.3\t37.3"
        // The first line (four numbers) is not drawn. The next three lines become the three points
        // in the page data, for example "55.2\t37.2" becomes {"lat":55.2,"lon":37.2}.
        shadowOf(route).receiveResult(exchange.intent, Activity.RESULT_OK, Intent().putExtra("Path", path))
        // Once a path arrives, the settings panel is hidden so the map is shown.
        assertEquals(View.GONE, route.findViewById<View>(R.id.layoutSettings).visibility)
        val js = shadowOf(route.findViewById<WebView>(R.id.webRoute)).lastLoadedUrl
        assertTrue(js, js.startsWith("javascript:update("))
        assertTrue(js, js.contains("\"points\":[{\"lat\":55.1,\"lon\":37.1},{\"lat\":55.2,\"lon\":37.2},{\"lat\":55.3,\"lon\":37.3}]"))
    }

    @Test
    fun withoutADestinationNoRouteIsAsked() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        DocumentsData.withReferences()
        val route = Robolectric.buildActivity(RouteActivity::class.java, Intent(app, RouteActivity::class.java)).setup().get()
        pick(route, R.id.widgetClientFrom, "ИП Иванов")
        route.findViewById<View>(R.id.buttonGo).performClick()
        // With only a start point, a dialog shows msgDestPointEmpty and nothing is started.
        assertTrue(Ui.texts(Ui.latestDialog().window!!.decorView).contains(app.getString(R.string.msgDestPointEmpty)))
        assertEquals(null, shadowOf(route).nextStartedActivity)
    }

    @Test
    fun fromTheMainFormTheMapViewGetsThePageAsItIs() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        // FullLoad is stopped in finally so a failing assertion does not leave it running for
        // later tests.
        val load = FullLoad.run()
        try {
            // The intent the main form starts for its route item.
            val intent = load.fromMainForm(app.getString(ru.drarilix.resources.R.string.route))
            val route = Robolectric.buildActivity(RouteActivity::class.java, intent).setup().get()
            val page = shadowOf(route.findViewById<WebView>(R.id.webRoute)).lastLoadDataWithBaseURL.data
            // The page is compared character for character with the raw osm resource.
            assertEquals(app.resources.openRawResource(R.raw.osm).reader().readText(), page)
        } finally {
            load.stop()
        }
    }
}
