/*
 * Drives the new-client screen under Robolectric and checks what closing it with a confirmed save
 * writes to the database. Each test builds the activity from a "New" intent and fills fields
 * through type. It then finishes the screen and presses the positive button of the dialog that
 * follows. Finally it reads the newest NewClients row by MAX(ID), and the Clients row keyed "NC_"
 * plus that number. The first test runs on reference data with the client-adding setting at "1".
 * The second runs on a full load, which it stops in a finally block.
 */
package ru.pelsatro.documents

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import ru.drarilix.common.widgets.OutlinedTextWidget
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Ui
import ru.pelsatro.R

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class NewClientTest {

    /**
     * Writes straight into the edit field inside the widget's binding layout, so the screen
     * receives the text as if it had been typed.
     */
    private fun type(screen: NewClientActivity, id: Int, text: String) =
        screen.findViewById<OutlinedTextWidget>(id).bindingLayout.textEdit.setText(text)

    @Test
    fun aNewClientRequestIsSavedWithItsClient() {
        val ctx = DocumentsData.withReferences()
        DocumentsData.setting(ctx.db, "РазрешитьДобавлениеКлиентов", "1")

        val intent = Intent(RuntimeEnvironment.getApplication(), NewClientActivity::class.java).setAction("New")
        val screen = Robolectric.buildActivity(NewClientActivity::class.java, intent).setup().get()
        // Each pair maps a page view to the widgets that must be found on that page.
        DocumentScreens.assertPages(screen,
            R.id.viewMain to listOf(R.id.textDocNum, R.id.widgetDescr, R.id.widgetIsOrganization, R.id.widgetINN, R.id.buttonSend),
            R.id.viewContacts to listOf(R.id.widgetAddress, R.id.widgetPhone, R.id.widgetContactPerson),
            R.id.viewAccount to listOf(R.id.widgetBankName, R.id.widgetBIK),
            R.id.viewOther to listOf(R.id.viewReq, R.id.viewPhotos))
        type(screen, R.id.widgetDescr, "ООО Василёк")
        type(screen, R.id.widgetINN, "7701234567")
        type(screen, R.id.widgetAddress, "Москва, ул. Лесная, 1")
        type(screen, R.id.widgetPhone, "+7 495 000-00-00")

        screen.finish()
        Ui.press(DialogInterface.BUTTON_POSITIVE)

        // MAX(ID) picks the row this save added as the newest one; the !! fails the test if the
        // table has no row.
        val number = DocumentsData.value(ctx.db, "SELECT MAX(ID) FROM NewClients")!!
        assertEquals("ООО Василёк", DocumentsData.value(ctx.db, "SELECT DESCR FROM NewClients WHERE ID=?", number))
        assertEquals("7701234567", DocumentsData.value(ctx.db, "SELECT INN FROM NewClients WHERE ID=?", number))
        // Saving alone does not mark the request as sent, so Sent reads "0".
        assertEquals("0", DocumentsData.value(ctx.db, "SELECT Sent FROM NewClients WHERE ID=?", number))
        // The client is usable in documents at once, under the id NC_<number>
        assertEquals("Москва, ул. Лесная, 1", DocumentsData.value(ctx.db, "SELECT Address FROM Clients WHERE ID=?", "NC_$number"))
    }

    @Test
    fun aNewClientOfA55DatabaseKeepsItsEmailInTheClientList() {
        val load = FullLoad.run(false)
        try {
            // This activity comes from another package, yet type accepts it, so it is a subtype of
            // this package's NewClientActivity and the same view ids reach its fields.
            val intent = Intent(RuntimeEnvironment.getApplication(), ru.belrorex.documents.NewClientActivity::class.java).setAction("New")
            val screen = Robolectric.buildActivity(ru.belrorex.documents.NewClientActivity::class.java, intent).setup().get()
            type(screen, R.id.widgetDescr, "ООО Василёк")
            type(screen, R.id.widgetINN, "7701234567")
            type(screen, R.id.widgetAddress, "Москва, ул. Лесная, 1")
            type(screen, R.id.widgetEMail, "office@vasilek.example")

            screen.finish()
            Ui.press(DialogInterface.BUTTON_POSITIVE)

            val db = load.ctx.db
            val number = DocumentsData.value(db, "SELECT MAX(ID) FROM NewClients")!!
            // The email typed on the screen must reach the Clients row, under the same "NC_" id
            // the first test uses for the address.
            assertEquals("office@vasilek.example", DocumentsData.value(db, "SELECT Email FROM Clients WHERE ID=?", "NC_$number"))
        } finally {
            // stop sits in finally so the load ends even when an assertion fails.
            load.stop()
        }
    }
}
