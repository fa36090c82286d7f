/*
 * The first two tests check GpsUtils.updateGpsRunConditions against the working hours stored in
 * Settings. They read the started and stopped services off the Robolectric shadow application:
 * GPSService starts when the current time lies inside the window and is stopped when it lies
 * outside. The third test runs a full load and stores a track point, a push token, client
 * coordinates and an order awaiting background sending. It then lets time pass with the main form
 * open and checks that all of them reached the server's store.
 */
package ru.drarilix.multiversion.gps

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import java.util.Calendar
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import java.io.File
import java.time.Duration
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.Ui
import ru.pelsatro.documents.saleorder.OrderDocument

/** GPS tracking runs only inside the working hours of the database settings (НачалоРабочегоДня, КонецРабочегоДня). */
@RunWith(RobolectricTestRunner::class)
class GpsRunTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A name from System.nanoTime gives each test its own registered and selected database; both
     * hours are stored as HH:MM text, and ACCESS_FINE_LOCATION is granted to the application.
     */
    private fun workingDay(start: String, end: String) {
        val name = "База " + System.nanoTime()
        DatabaseParams.RegisterNewDatabase(name, true)
        assertTrue(Globals.selectDatabase(name))
        val db = Globals.CurrentDatabase!!.Database!!
        db.execSQL("INSERT INTO Settings(ID, Value) VALUES (?, ?)", arrayOf("НачалоРабочегоДня", start))
        db.execSQL("INSERT INTO Settings(ID, Value) VALUES (?, ?)", arrayOf("КонецРабочегоДня", end))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** A window of working hours that does not hold the current time. */
    private fun windowWithoutNow(): Pair<String, String> =
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12) "12:00" to "23:59" else "00:00" to "11:59"

    @Test
    fun insideTheWorkingHoursTrackingStarts() {
        // The window spans the whole day, so the current time falls inside it.
        workingDay("00:00", "23:59")
        GpsUtils.updateGpsRunConditions(app)
        assertEquals(GPSService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun outsideTheWorkingHoursTrackingDoesNotStartAndARunningOneStops() {
        val (start, end) = windowWithoutNow()
        workingDay(start, end)
        GpsUtils.updateGpsRunConditions(app)
        // nextStartedService is null, so no start was requested.
        assertNull(shadowOf(app).nextStartedService)

        // A created GPSService counts as running, so the second update has a service to stop;
        // destroy runs in finally even when the assert fails.
        val service = Robolectric.buildService(GPSService::class.java).create()
        try {
            GpsUtils.updateGpsRunConditions(app)
            assertEquals(GPSService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun whileTheProgramRunsTheBackgroundSendingSendsTheDocumentsTrackPushTokenAndClientCoordinates() {
        val load = FullLoad.run()
        try {
            val db = load.db.Database!!
            // A fix of the track as GPSService keeps it, a new push token, a client's new coordinates
            // and an order marked for background sending.
            SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("gps"), null).use { gps ->
                GPSService.createPoints(gps)
                gps.execSQL("INSERT INTO Points VALUES(?,?,?,?,?,?,?,?)", arrayOf<Any>(1765870000, 53.2, 50.1, 5.0, 0.0, "gps", 0, 0))
            }
            load.db.awaitingPushToken = "token-1"
            db.execSQL("INSERT INTO ClientsGPS(ID,Latitude,Longitude) VALUES(?,?,?)", arrayOf<Any>("C001", 53.21, 50.12))
            val order = OrderDocument.New(load.ctx)
            order.client = Client.load(load.ctx, "C001")
            order.contract = Contract.load(load.ctx, "C001", "K001", "F1")
            order.table = linkedMapOf("G001" to DocumentsData.row(load.ctx, "G001", 1, 72.5, 2.0))
            order.backgroundSend = BackgroundSend.Await
            order.Save(false)

            // The server's period for sending coordinates (30 minutes) passes with the main form open.
            load.mainForm()
            // Advances the main looper by 30 minutes so the scheduled sending runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
            val store = load.server.storeDir.toFile()
            val sent = { DocumentsData.value(db, "SELECT Sent FROM Orders WHERE ID=?", order.number) == "1" }
            val coordinates = { DocumentsData.value(db, "SELECT COUNT(*) FROM ClientsGPS") }
            // Polls up to 200 times, sleeping 50 ms and idling the UI each time (about 10
            // seconds), until the order's Sent is "1" and ClientsGPS is empty.
            for (i in 0 until 200) if (sent() && coordinates() == "0") break else { Thread.sleep(50); Ui.idle() }
            assertTrue(sent())
            assertTrue(File(store, "push/tokens.tsv").readText().contains("token-1"))
            assertTrue(File(store, "tracks").list()!!.isNotEmpty())
            assertEquals("0", coordinates())
        } finally {
            load.stop()
        }
    }
}
