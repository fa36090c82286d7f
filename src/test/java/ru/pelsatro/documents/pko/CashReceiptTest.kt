package ru.pelsatro.documents.pko

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.DocumentScreens

/** The cash receipt job as the main menu starts it (doc_pko): client, sum, close and save. */
@RunWith(RobolectricTestRunner::class)
class CashReceiptTest {

    @Test
    fun aNewCashReceiptIsSavedWithItsClientAndSumWhenTheScreenCloses() {
        val ctx = DocumentsData.withReferences()
        DocumentsData.setting(ctx.db, "ИспользоватьДокументПКО", "1")
        val intent = Intent(RuntimeEnvironment.getApplication(), PKOActivity::class.java).setAction("New")
        val pko = Robolectric.buildActivity(PKOActivity::class.java, intent).setup().get()

        DocumentScreens.pickClient(pko, pko.bindingLayout.widgetClient, "ИП Иванов")
        Ui.views(pko.bindingLayout.widgetSum).filterIsInstance<EditText>().first().setText("150.5")
        Ui.idle()
        // The client's only contract with the firm is taken
        assertEquals("Договор 1", pko.bindingLayout.widgetContract.get()!!.Descr)

        pko.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE) // "Сохранить изменения?" - Да
        assertTrue(pko.isFinishing)
        assertEquals("C1", value(ctx.db, "SELECT Client FROM PKOs WHERE ID=1"))
        assertEquals("K1", value(ctx.db, "SELECT Contract FROM PKOs WHERE ID=1"))
        assertEquals(150.5, value(ctx.db, "SELECT Sum FROM PKOs WHERE ID=1")!!.toDouble(), 0.0)
    }
}
