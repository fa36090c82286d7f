/*
 * Tests PKOActivity in two ways: a receipt filled through its screen and saved on close, and the
 * printing of a receipt whose basis is set. The first test answers the client list through the
 * ResultReceiver it was given and types the sum into widgetSum. The second calls onStartDocument
 * twice on a FullLoad database and checks the basis lines afterwards.
 */
package ru.belrorex.documents.pko

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belrorex.Data55
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui

/** The 5.5 cash receipt, opened from the menu ("New"), filled and saved when the screen is closed. */
@RunWith(RobolectricTestRunner::class)
class PKOTest {

    @Test
    fun aReceiptForAPickedClientIsSavedInThe55Table() {
        val ctx = Data55.withReferences()
        setting(ctx.db, "ИспользоватьДокументПКО", "1")
        val intent = Intent(RuntimeEnvironment.getApplication(), PKOActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(PKOActivity::class.java, intent).setup().get()
        val b = screen.bindingLayout55

        // The client field opens the client list, which answers with the picked client
        (b.widgetClient as ViewGroup).getChildAt(0).performClick()
        @Suppress("DEPRECATION")
        val receiver = shadowOf(screen).nextStartedActivity.getParcelableExtra<ResultReceiver>("ResultReceiver")!!
        receiver.send(Activity.RESULT_OK, Bundle().apply { putString("ClientId", "C1") })
        Ui.idle()
        // The first EditText inside widgetSum takes the typed amount.
        Ui.views(b.widgetSum).filterIsInstance<EditText>().first().setText("150")
        Ui.idle()

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        assertEquals("C1", value(ctx.db, "SELECT Client FROM PKOs WHERE ID>0"))
        // The test never enters a contract; K1 comes in with the client C1.
        assertEquals("K1", value(ctx.db, "SELECT Contract FROM PKOs WHERE ID>0"))
        assertEquals("150", value(ctx.db, "SELECT Sum FROM PKOs WHERE ID>0"))
    }

    @Test
    fun printingAReceiptLeavesTheLinesOfItsBasisAsTheyAre() {
        val load = FullLoad.run(false)
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(app, PKOActivity::class.java).setAction("New")
            val screen = Robolectric.buildActivity(PKOActivity::class.java, intent).setup().get()
            val doc = screen.state!!.doc as PKODocument55
            // The basis RD001 is loaded from the full-load data and set on the screen's document.
            doc.docReasons = DocReasons.load(load.ctx, "RD001")

            // Each print starts the document again from its basis lines
            screen.onStartDocument(ExpressionEvaluator(app), null)
            screen.onStartDocument(ExpressionEvaluator(app), null)

            // After two prints, the counts must still be 16, 15 and 1 in that order, the basis
            // lines as loaded.
            assertEquals(listOf(16.0, 15.0, 1.0), doc.docReasons.goods!!.map { it.count })
        } finally {
            load.stop()
        }
    }
}
