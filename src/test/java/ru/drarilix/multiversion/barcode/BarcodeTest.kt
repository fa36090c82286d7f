/*
 * Feeds scanner codes into screens and checks what they show. questionnaire() registers a fresh
 * 5.4 database with two goods in two groups, gives only the apple juice a unit barcode, opens a
 * new AnketaActivity and switches it to its goods tab. scan() hands a code to
 * ExternalBarcodeSource as a scanner read, then idles so the screen on top can react. Later tests
 * use FullLoad to open an order's goods, where a scan sets the group filter and marks the good,
 * and the goods catalogue, where keys typed after a search still reach the scanner.
 */
package ru.drarilix.multiversion.barcode

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.resources.R
import ru.drarilix.testing.Screens
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.GoodsActivity
import ru.pelsatro.documents.saleorder.SaleOrderActivity
import android.view.KeyEvent
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import ru.pelsatro.documents.AnketaActivity

/**
 * A scanner code as the program receives it (ExternalBarcodeSource hands it to the screen on top,
 * here the 5.4 questionnaire, which looks the good up by Units.BarCode).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class BarcodeTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun questionnaire(): AnketaActivity {
        // nanoTime() gives a new name on each call, so every questionnaire starts from an empty
        // database.
        val name = "База " + System.nanoTime()
        // The flag true makes it a 5.4 database.
        DatabaseParams.RegisterNewDatabase(name, true)
        assertTrue(Globals.selectDatabase(name))
        val db = Globals.CurrentDatabase!!.Database!!
        // The setting ИспользоватьМерчендайзинг is stored as "1".
        db.execSQL("INSERT INTO Settings(ID, Value) VALUES (?, ?)", arrayOf("ИспользоватьМерчендайзинг", "1"))
        db.execSQL("INSERT INTO GoodGroups(ID, DESCR) VALUES (?, ?)", arrayOf("G1", "Соки"))
        db.execSQL("INSERT INTO GoodGroups(ID, DESCR) VALUES (?, ?)", arrayOf("G2", "Вода"))
        db.execSQL("INSERT INTO Goods(ID, Sort, DESCR, Extra, PARENT, Rest) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf<Any>("P1", 1, "Сок яблочный 1л", "сок яблочный 1л", "G1", 10))
        db.execSQL("INSERT INTO Goods(ID, Sort, DESCR, Extra, PARENT, Rest) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf<Any>("P2", 2, "Вода минеральная 0,5л", "вода минеральная 0,5л", "G2", 5))
        // Only P1 has a unit with a barcode, so any match on this code must show P1 and never P2.
        db.execSQL("INSERT INTO Units(ID, Good, DESCR, Type, Coef, BarCode) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf<Any>("U1", "P1", "шт", 3, 1, "4600000000017"))
        // The action "New" opens a blank questionnaire.
        val intent = Intent(app, AnketaActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(AnketaActivity::class.java, intent).setup().get()
        // The scanned good is shown in the list of the goods page
        screen.findViewById<android.widget.TabHost>(android.R.id.tabhost).currentTab = 2
        return screen
    }

    private fun scan(code: String) {
        // The second argument is null and the source is SCANNER.
        ExternalBarcodeSource.simulateBarcodeScanned(Barcode(code, null, BarcodeSource.SCANNER))
        Ui.idle()
    }

    @Test
    fun aScannedCodeFindsTheGoodOfItsUnit() {
        val screen = questionnaire()
        scan("4600000000017")
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), texts.any { it.contains("яблочный") })
        assertTrue(texts.toString(), texts.none { it.contains("минеральная") })
        screen.finish()
    }

    @Test
    fun aGtin14WithALeadingZeroFindsTheSameGoodAndAnUnknownCodeIsReported() {
        val screen = questionnaire()
        // This is the 14-digit form of the same code with a leading zero, and it must resolve to
        // the apple juice like the 13-digit code.
        scan("04600000000017")
        assertTrue(Screens.texts(screen).any { it.contains("яблочный") })
        // No unit carries this code, so a toast repeats the code through msgBarcodeNotFound.
        scan("4600000000024")
        assertEquals(app.getString(R.string.msgBarcodeNotFound, "4600000000024"), ShadowToast.getTextOfLatestToast())
        screen.finish()
    }

    /** The goods row showing [text] is marked as the selected one. */
    private fun isMarked(screen: Activity, text: String): Boolean {
        // Idling lets the Compose tree reflect the last scan before it is searched.
        Ui.idle()
        // Searches every Compose root under the decor view and takes the first node whose text
        // matches. It fails if no root has one.
        var node = Ui.views(screen.window.decorView).filterIsInstance<ViewRootForTest>()
            .firstNotNullOf { Ui.find(it.semanticsOwner.unmergedRootSemanticsNode, text) }
        // Climbs to the nearest ancestor that carries the Selected property, stopping at the root.
        while (node.parent != null && node.config.getOrNull(SemanticsProperties.Selected) == null) node = node.parent!!
        // The result is true only if Selected is set and true. A row with no Selected property
        // anywhere up to the root counts as unmarked.
        return node.config.getOrNull(SemanticsProperties.Selected) == true
    }

    @Test
    fun fromTheMainFormAScanInTheOrdersGoodsShowsItsGoodInItsGroupAndMarksIt() {
        val load = FullLoad.run()
        try {
            val intent = load.fromMainForm(app.getString(R.string.order))
            val order = Robolectric.buildActivity(SaleOrderActivity::class.java, intent).setup().get()
            // Opens the part of the order screen labelled Маркировка.
            Ui.clickText(order, "Маркировка")
            // Before the scan, neither the bread's group nor a mark is shown.
            assertFalse(Screens.texts(order).contains("Хлебобулочные изделия"))
            assertFalse(isMarked(order, "Хлеб «Бородинский»"))
            // The bread's group becomes the goods filter, and the list shows the bread, marked.
            scan("4600000000035")
            assertTrue(Screens.texts(order).contains("Хлебобулочные изделия"))
            assertTrue(Screens.texts(order).toString(), isMarked(order, "Хлеб «Бородинский»"))
        } finally {
            load.stop()
        }
    }

    @Test
    fun inTheCatalogueTheScannerIsHeardAfterASearch() {
        val load = FullLoad.run()
        try {
            // The catalogue is opened with the intent the main form builds for its goods item.
            val goods = Robolectric.buildActivity(GoodsActivity::class.java, load.fromMainForm(app.getString(R.string.goods))).setup().get()
            // Menu item id 1 is the search item, expanded and given the query "хлеб".
            val search = goods.findViewById<Toolbar>(ru.pelsatro.R.id.toolbar).menu.findItem(1)
            search.expandActionView()
            (search.actionView as SearchView).setQuery("хлеб", true)
            // A keyboard scanner types the code and Enter.
            for (key in "4600000000035".map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER)
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) goods.dispatchKeyEvent(KeyEvent(action, key))
            Ui.idle()
            // The scanned good appears in a dialog even though the search view had focus.
            assertTrue(Ui.texts(Ui.latestDialog().window!!.decorView).contains("Хлеб «Бородинский»"))
        } finally {
            load.stop()
        }
    }
}
