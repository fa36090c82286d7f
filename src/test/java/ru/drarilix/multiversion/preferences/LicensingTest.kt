/*
 * Tests the licensing screen (DeviceIdActivity) in the Demo edition. One case checks that the
 * screen shows the secure Android ID upper-cased, together with the Demo edition name. The other
 * chooses internet activation against a local ExchangeServer whose answer refuses the key. It
 * checks that Activate starts an "Update" activity and then runs the exchange session itself.
 * Afterwards it checks that the edition and the internet device ID are unchanged and that a fresh
 * screen says the device is not activated.
 */
package ru.drarilix.multiversion.preferences

import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.communication.Communication
import ru.drarilix.communication.CommunicationPreferences
import ru.drarilix.multiversion.DrariLixEditionEnum
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.DataExchange
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R
import ru.drarilix.testing.Screens
import ru.drarilix.testing.Ui
import stubs.exchange.ExchangeServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LicensingTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: ExchangeServer? = null

    @After
    fun stopServer() {
        // Runs after every test, even a failing one; server stays null in the test that starts
        // none, so nothing is stopped there.
        server?.stop()
    }

    @Test
    fun theLicensingScreenShowsTheDeviceIdAndTheDemoEdition() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9f3a11c2")
        val screen = Robolectric.buildActivity(DeviceIdActivity::class.java).setup().get()
        val texts = Screens.texts(screen)
        // The ID is stored lower-case and expected upper-case among the screen's texts.
        assertTrue(texts.toString(), texts.contains("9F3A11C2"))
        assertTrue(texts.toString(), texts.contains(DrariLixEditionEnum.Demo.name))
        assertEquals(DrariLixEditionEnum.Demo, AppPreferences(false).getEdition())
    }

    /** Internet-key activation: "Activate" runs an exchange session; the server has no key and answers CheckSN 0. */
    @Test
    fun activationThroughTheServerIsRefusedAndTheEditionStaysDemo() {
        // Takes whichever data directory exists relative to the working directory; first throws if
        // neither does.
        val data = listOf(File("../stubs/exchange-server/data"), File("stubs/exchange-server/data")).first { it.isDirectory }
        val stub = ExchangeServer(data, Files.createTempDirectory("exchange-store").toFile()).setTables("5.4")
        server = stub
        // Port 0 asks the system for a free port; the returned port is the one saved as the
        // database's server below.
        val port = stub.start(0)
        // nanoTime keeps this name apart from the other database names the tests build the same
        // way.
        val name = "База " + System.nanoTime()
        val params = DatabaseParams.RegisterNewDatabase(name, true)
        assertTrue(Globals.selectDatabase(name))
        DatabasesSettingsActivity.saveServer(params, "127.0.0.1", port)

        val screen = Robolectric.buildActivity(DeviceIdActivity::class.java).setup().get()
        Ui.clickText(screen, app.getString(R.string.internetActivation))
        assertEquals(CommunicationPreferences.DEVICE_ID_TYPE_INTERNET, CommunicationPreferences(app, false).getDeviceIdType())
        Ui.clickText(screen, app.getString(R.string.activate))
        // Only the start of the update activity is checked; the session it would run is driven
        // directly below with the same database params.
        assertEquals("Update", shadowOf(screen).nextStartedActivity.action)

        // The session the update runs
        val exchange = DataExchange(DrariLixContext(app, params, params.Database!!), null)
        exchange.startConnect(30, Communication.DataExchangeModeEnum.StringData)
        exchange.disconnect()

        assertEquals(DrariLixEditionEnum.Demo, AppPreferences(false).getEdition())
        // An empty internet device ID shows that no key was stored from the refused answer.
        assertEquals("", CommunicationPreferences(app, false).getInternetDeviceId())
        val again = Robolectric.buildActivity(DeviceIdActivity::class.java).setup().get()
        val texts = Screens.texts(again)
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.deviceNotActivated)))
        assertTrue(texts.toString(), texts.contains(DrariLixEditionEnum.Demo.name))
    }
}
