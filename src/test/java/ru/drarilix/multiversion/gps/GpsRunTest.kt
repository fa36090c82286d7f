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

/** GPS tracking runs only inside the working hours of the database settings (НачалоРабочегоДня, КонецРабочегоДня). */
@RunWith(RobolectricTestRunner::class)
class GpsRunTest {
    private val app = RuntimeEnvironment.getApplication()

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
        workingDay("00:00", "23:59")
        GpsUtils.updateGpsRunConditions(app)
        assertEquals(GPSService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun outsideTheWorkingHoursTrackingDoesNotStartAndARunningOneStops() {
        val (start, end) = windowWithoutNow()
        workingDay(start, end)
        GpsUtils.updateGpsRunConditions(app)
        assertNull(shadowOf(app).nextStartedService)

        val service = Robolectric.buildService(GPSService::class.java).create()
        try {
            GpsUtils.updateGpsRunConditions(app)
            assertEquals(GPSService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        } finally {
            service.destroy()
        }
    }
}
