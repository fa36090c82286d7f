package ru.drarilix.multiversion.gps

import android.database.sqlite.SQLiteDatabase
import java.util.Calendar
import java.util.Date
import ru.drarilix.multiversion.preferences.UserSettings

/** The agent's working hours from the database settings (НачалоРабочегоДня, КонецРабочегоДня). */
object WorkTimeUtils {

    /**
     * True when the time of day of [date] lies within the working hours. A missing bound leaves
     * that side open; without a database every time counts as work time.
     */
    fun isWorkTime(db: SQLiteDatabase?, date: Date): Boolean {
        if (db == null) return true
        val now = Calendar.getInstance().apply { time = date }
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val start = UserSettings.getWorkTimeStart(db)
        val end = UserSettings.getWorkTimeEnd(db)
        if (start != null && minutes < start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE)) return false
        if (end != null && minutes >= end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE)) return false
        return true
    }
}
