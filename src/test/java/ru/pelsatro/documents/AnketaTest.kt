/*
 * Robolectric tests of the questionnaire screen AnketaActivity, started with action "New". One
 * test stores a one-question form in Forms, answers it and checks the saved Ankets row. The other
 * runs on FullLoad data and checks that choosing the form shows and fills the goods page. The
 * class config swaps in the RealTabHost shadows for TabHost and its tab specs, which lets the
 * second test read tab visibility.
 */
package ru.pelsatro.documents

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TabHost
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import ru.drarilix.common.widgets.OutlinedComboBoxWidget
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Ui
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.AnketaWidget

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class AnketaTest {

    /**
     * One grid row holds a label cell and a TextBox cell. Its Id Q1 is both the tag the answer
     * field is found by and the key in the saved answer.
     */
    private val form = """<Anketa>
        <Grid RowCount="1" ColCount="2">
          <Row Height="20"><Cell Text="Витрина чистая?" Width="100"/><Cell Id="Q1" ControlType="TextBox" Width="100"/></Row>
        </Grid>
        </Anketa>"""

    @Test
    fun aQuestionnaireForAClientIsAnsweredAndSaved() {
        val ctx = DocumentsData.withReferences()
        // The setting is written before the screen starts, so the screen sees it when it is built.
        DocumentsData.setting(ctx.db, "ИспользоватьМерчендайзинг", "1")
        ctx.db.execSQL("INSERT INTO Forms(ID,Body) VALUES(?,?)", arrayOf<Any>("Витрина", form))

        val intent = Intent(RuntimeEnvironment.getApplication(), AnketaActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(AnketaActivity::class.java, intent).setup().get()
        // Each page id maps to the views it must hold; assertPages also fails on any button that
        // shows no text.
        DocumentScreens.assertPages(screen,
            R.id.view1 to listOf(R.id.textDocNum, R.id.widgetClient, R.id.widgetForm, R.id.buttonSend),
            R.id.view2 to listOf(R.id.anketaMain),
            R.id.viewItems to listOf(R.id.widgetFilter, R.id.GoodsView))
        InventoryTest.pickClient(screen, "C1")
        val formField = screen.findViewById<OutlinedComboBoxWidget>(R.id.widgetForm)
        // The combo box's inner EditText takes the click that opens its list. Item 0 is Витрина,
        // the only row in Forms.
        Ui.views(formField).filterIsInstance<EditText>().first().performClick()
        Ui.pickItem(0)

        val answer = screen.findViewById<AnketaWidget>(R.id.anketaMain).findViewWithTag<EditText>("Q1")
        answer.setText("Да")

        // Finishing the edited document shows a dialog; the positive button leads to the saved row
        // checked below.
        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // The highest ID is taken as the number of the questionnaire just saved.
        val number = DocumentsData.value(ctx.db, "SELECT MAX(ID) FROM Ankets")!!
        assertEquals("C1", DocumentsData.value(ctx.db, "SELECT Client FROM Ankets WHERE ID=?", number))
        assertEquals("Витрина", DocumentsData.value(ctx.db, "SELECT Form FROM Ankets WHERE ID=?", number))
        // Answers are stored as id, tab and value, ended by CR LF, so Q1 answered Да gives
        // "Q1\tДа\r\n".
        assertEquals("Q1\tДа\r\n", DocumentsData.value(ctx.db, "SELECT FormAnswer FROM Ankets WHERE ID=?", number))
    }

    @Test
    fun onTheLoadedDataTheQuestionnaireOffersItsFormAndListsTheGoods() {
        val load = FullLoad.run(true)
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), AnketaActivity::class.java).setAction("New")
            val screen = Robolectric.buildActivity(AnketaActivity::class.java, intent).setup().get()
            InventoryTest.pickClient(screen, "C001")
            val formField = Ui.views(screen.findViewById<OutlinedComboBoxWidget>(R.id.widgetForm)).filterIsInstance<EditText>().first()
            formField.performClick()
            Ui.pickItem(0) // the form the stand-in serves
            Ui.idle()
            assertEquals("Выкладка", formField.text.toString())
            // The form has questions for each good: the goods page is shown and lists the goods of the group
            val tabs = screen.findViewById<TabHost>(android.R.id.tabhost).tabWidget
            // Tab index 2 is the goods page; the test expects it visible once this form is chosen.
            assertEquals(View.VISIBLE, tabs.getChildTabViewAt(2).visibility)
            val goods = screen.findViewById<RecyclerView>(R.id.GoodsView).adapter as GoodsTableAdapter
            // Both conditions must hold: the list is non-empty and G001 has a non-negative
            // position in it.
            assertTrue(goods.itemCount > 0 && goods.getItemPos("G001") >= 0)
        } finally {
            load.stop()
        }
    }
}
