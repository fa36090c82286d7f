/*
 * Checks the accounting-system code dialog of SkyServerSettingsActivity. enterCode registers a
 * database under this test's name and opens its settings. It then taps the code row, fills the
 * three boxes and presses OK. A closed dialog means the code was accepted. The tests read the
 * stored code back through getParamsByName.
 */
package ru.drarilix.multiversion.communication

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.resources.R
import ru.drarilix.testing.Ui

/** The relay (cloud server) settings of a database: the accounting-system code and its check character. */
@RunWith(RobolectricTestRunner::class)
class SkyServerSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets its own database name.
     */
    private val name = "База " + System.nanoTime()

    private fun enterCode(vararg parts: String): Boolean {
        // Registering an existing name keeps that database, so repeated calls within one test
        // reuse it.
        DatabaseParams.RegisterNewDatabase(name, true)
        val intent = Intent(app, SkyServerSettingsActivity::class.java).putExtra("DatabaseName", name)
        val screen = Robolectric.buildActivity(SkyServerSettingsActivity::class.java, intent).setup().get()
        Ui.clickListRow(screen.listView, app.getString(R.string.accSystemCode))
        val dlg = Ui.latestDialog()
        listOf(ru.drarilix.multiversion.R.id.editCode1, ru.drarilix.multiversion.R.id.editCode2,
            ru.drarilix.multiversion.R.id.editCode3).forEachIndexed { i, id ->
            dlg.findViewById<EditText>(id).setText(parts[i])
        }
        Ui.press(DialogInterface.BUTTON_POSITIVE, dlg)
        // A dialog that is still open means the code was refused.
        return !dlg.isShowing
    }

    @Test
    fun aCodeWhoseLastCharIsTheSumOfTheOthersIsKept() {
        assertTrue(enterCode("1111", "1111", "1111"))
        // An accepted code is stored as its three parts joined with hyphens.
        assertEquals("1111-1111-1111", DatabaseParams.getParamsByName(name)!!.accSystemCode)
    }

    @Test
    fun aCodeTypedInLowerCaseIsKeptInUpperCase() {
        // A..L are indexes 9..19 (sum 154, mod 33 = 22 = 'P')
        assertTrue(enterCode("abcd", "efgh", "jklp"))
        assertEquals("ABCD-EFGH-JKLP", DatabaseParams.getParamsByName(name)!!.accSystemCode)
    }

    @Test
    fun aChangedCharIsRefused() {
        // Changing only the last character breaks the check, so the dialog stays open and shows
        // invalidCode.
        assertFalse(enterCode("1111", "1111", "1112"))
        assertTrue(Ui.texts(Ui.latestDialog().window!!.decorView).contains(app.getString(R.string.invalidCode)))
        // The elvis operator treats a code never stored (null) the same as an empty one.
        assertEquals("", DatabaseParams.getParamsByName(name)!!.accSystemCode ?: "")
    }

    @Test
    fun aCharOutsideTheAlphabetOrAShortCodeIsRefused() {
        // '0' and 'O' are not in the alphabet (it has no 0, I, O)
        assertFalse(enterCode("0111", "1111", "1111"))
        assertFalse(enterCode("O111", "1111", "1111"))
        // A part with only three characters is refused too.
        assertFalse(enterCode("111", "1111", "1111"))
        assertEquals("", DatabaseParams.getParamsByName(name)!!.accSystemCode ?: "")
    }
}
