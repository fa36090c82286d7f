package ru.drarilix.testing

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext
import stubs.exchange.ExchangeServer
import java.io.File
import java.nio.file.Files
import java.util.UUID

/**
 * A database filled as the user fills it: a new database pointed at the exchange stand-in on
 * 127.0.0.1, then Обмен данными → Полная загрузка on the stand-in's own data
 * (stubs/exchange-server/data). Call [stop] when done.
 */
class FullLoad private constructor(val ctx: DrariLixContext, val server: ExchangeServer) {
    val db: DatabaseParams get() = ctx.dbParams

    /** Runs the exchange screen of the database's version with [action] and waits for its worker. */
    fun exchange(action: String, extras: (Intent) -> Unit = {}): Activity {
        val app = RuntimeEnvironment.getApplication()
        val screen = if (db.version == "5.4") ru.pelsatro.communication.DataExchangeActivity::class.java
            else ru.belrorex.communication.DataExchangeActivity::class.java
        val intent = Intent(app, screen).setAction(action).also(extras)
        // The exchange may ask already while the screen is set up (a slow first start).
        val before = ShadowDialog.getShownDialogs().toSet()
        return await(Robolectric.buildActivity(screen, intent).setup().get(), before)
    }

    fun stop() = server.stop()

    /** The 5.4 main form on this database; what it starts on opening (the new messages) is put aside. */
    fun mainForm(): ru.pelsatro.app.main_form.MainForm {
        val form = Robolectric.buildActivity(ru.pelsatro.app.main_form.MainForm::class.java).setup().get()
        Ui.idle()
        while (shadowOf(form).nextStartedActivity != null) continue
        return form
    }

    /** Taps [taps] in turn on the main form and returns the intent the last one started. */
    fun fromMainForm(vararg taps: String): Intent {
        val form = mainForm()
        taps.forEach { Ui.clickText(form, it) }
        val started = shadowOf(form).nextStartedActivity ?: throw AssertionError("${taps.last()} started nothing")
        form.finish()
        return started
    }

    companion object {
        val dataDir = File("../stubs/exchange-server/data")

        /**
         * A new database of version 5.4 ([is54]) or 5.5 after a full load from the stand-in; before
         * the load [setUp] gives it its agent code ([agentCode] set directly unless told otherwise).
         */
        fun run(is54: Boolean = true, agentCode: String = "A1", setUp: (DatabaseParams) -> Unit = { it.setAgentCode(agentCode) }): FullLoad {
            val app = RuntimeEnvironment.getApplication()
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
            val server = ExchangeServer(dataDir, Files.createTempDirectory("exchange-store").toFile())
                .setTables(if (is54) "5.4" else "5.5")
            val port = server.start(0)
            val name = "Загрузка " + UUID.randomUUID()
            val params = DatabaseParams.RegisterNewDatabase(name, is54)
            params.setServers(arrayOf(Communication.Server("Стенд", "127.0.0.1", port)))
            setUp(params)
            assertTrue(Globals.selectDatabase(name))
            val load = FullLoad(DrariLixContext(app, params, params.Database!!), server)
            val screen = load.exchange("FullLoad")
            // The stand-in announces new photos: "load them now?" is answered "later".
            (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }
                ?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
            await(screen)
            // An error (a dialog) also ends the wait: the load must have completed
            val shown = (Screens.texts(screen) + ShadowDialog.getShownDialogs().flatMap { Ui.texts(it.window!!.decorView) }).joinToString("\n")
            assertTrue("the full load did not complete:\n$shown", shown.contains(app.getString(ru.drarilix.resources.R.string.msgLoadComplete)))
            return load
        }

        /**
         * Waits (bounded) until the exchange on [screen] has completed (its Stop button is hidden)
         * or a dialog not among [before] has come up that asks the user (left showing for the test to answer).
         */
        fun await(screen: Activity, before: Set<Dialog> = ShadowDialog.getShownDialogs().toSet()): Activity {
            val stop = screen.findViewById<View>(ru.pelsatro.R.id.ButtonStop)
            val deadline = System.currentTimeMillis() + 120_000
            fun asking() = ShadowDialog.getShownDialogs().any { it !in before && it.isShowing }
            while (stop.visibility != View.GONE && !asking() && System.currentTimeMillis() < deadline) {
                Ui.idle()
                Thread.sleep(20)
            }
            assertTrue("the exchange did not finish in time: " + Screens.texts(screen) + ShadowDialog.getShownDialogs().map { it.isShowing.toString() + Ui.texts(it.window!!.decorView) },
                stop.visibility == View.GONE || asking())
            return screen
        }
    }
}
