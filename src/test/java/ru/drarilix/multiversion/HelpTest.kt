/*
 * Checks that the main form's menu offers a help entry, keyed by the help drawable id as a string,
 * only once the current database's help folder holds index.html. It also checks that the entry's
 * intent opens HelpBrowser, whose WebView loads that file.
 */
package ru.drarilix.multiversion

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.resources.R
import ru.pelsatro.app.main_form.MainForm
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theMenuOffersTheHelpOfTheDatabaseOnceItIsThereAndOpensItsIndexPage() {
        val params = DocumentsData.withReferences().dbParams
        val form = Robolectric.buildActivity(MainForm::class.java).setup().get()
        // Before any help file exists, the menu has no entry under that key.
        assertNull(form.controller.prepareMenu()[R.drawable.help.toString()])

        // mkdirs() is needed because the help folder of a fresh database may not exist yet.
        val index = File(File(params.getHelpDir(app)).apply { mkdirs() }, "index.html")
        index.writeText("<html><body>Справка</body></html>")
        val item = form.controller.prepareMenu()[R.drawable.help.toString()]!!
        val help = Robolectric.buildActivity(HelpBrowser::class.java, item.intent).setup().get()
        // HelpBrowser's WebView is the first child of the content view.
        val web = help.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(Uri.fromFile(index).toString(), shadowOf(web).lastLoadedUrl)
    }
}
