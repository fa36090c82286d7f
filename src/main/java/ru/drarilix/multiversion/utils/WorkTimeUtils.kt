package ru.drarilix.multiversion.utils

import android.database.sqlite.SQLiteDatabase
import java.util.Calendar
import java.util.Date
import ru.drarilix.multiversion.preferences.UserSettings

/**
 * The agent's working day as the settings set it (НачалоРабочегоДня / КонецРабочегоДня, "HH:mm").
 */
object WorkTimeUtils {

    /**
     * The time of day of [date] lies within the working day (both bounds included). A bound that
     * is not set does not limit; with neither set every moment is work time.
     */
    @JvmStatic
    fun isWorkTime(db: SQLiteDatabase, date: Date): Boolean {
        val time = Calendar.getInstance().apply {
            this.time = date
            clear(Calendar.YEAR)
            clear(Calendar.MONTH)
            clear(Calendar.DAY_OF_MONTH)
            clear(Calendar.SECOND)
            clear(Calendar.MILLISECOND)
        }
        val start = UserSettings.getWorkTimeStart(db)
        val end = UserSettings.getWorkTimeEnd(db)
        if (start != null && time.before(start)) return false
        if (end != null && time.after(end)) return false
        return true
    }
}
