/*
 * Checks the goods filter screen as a sale order opens it from its goods tab on a full load. The
 * order starts the filter for a result, and the test builds the filter activity from that very
 * intent. It then switches the in-stock flag on and off again, ticks the remember row and leaves
 * with back. Last, it reads the GoodsFilter and the remember flag from the result intent.
 */
package ru.pelsatro.documents

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.resources.R
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.saleorder.GoodsFilter
import ru.pelsatro.documents.saleorder.SaleOrderActivity

/** The goods filter as the order's goods tab opens it (its filter button). */
@RunWith(RobolectricTestRunner::class)
class OrderFilterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theFilterOfAnOrdersGoodsShowsTheWordsOfItsTabItsClearButtonAndItsRememberRow() {
        val load = FullLoad.run()
        try {
            val order = Robolectric.buildActivity(SaleOrderActivity::class.java, load.fromMainForm(app.getString(R.string.order))).setup().get()
            Ui.clickText(order, "Маркировка")
            Ui.clickText(order, app.getString(R.string.filter))
            // The intent the order started for a result, taken from its shadow, so the filter gets
            // exactly the extras the order supplied.
            val filter = Robolectric.buildActivity(OrderFilterActivity::class.java, shadowOf(order).nextStartedActivityForResult.intent).setup().get()
            Ui.clickText(filter, app.getString(R.string.properties))
            Ui.clickText(filter, app.getString(R.string.filter))
            Ui.clickText(filter, app.getString(R.string.present))
            Ui.clickText(filter, app.getString(R.string.delete)) // the clear button takes the flag off again
            Ui.clickText(filter, app.getString(R.string.rememberFilter))
            // Leaving with back is what makes the filter set its result intent, read just below.
            filter.onBackPressedDispatcher.onBackPressed()
            val result = shadowOf(filter).resultIntent
            // The flag was set and then cleared, so the returned GoodsFilter must carry it as
            // false.
            assertFalse(result.getParcelableExtra<GoodsFilter>(OrderFilterActivity.IntentOutput.FILTER.name)!!.filterPresent)
            assertTrue(result.getBooleanExtra(OrderFilterActivity.IntentOutput.REMEMBER.name, false))
        } finally {
            load.stop()
        }
    }
}
