/*
 * Shows the task list for a chosen date. The date field is bound to the date widget, and each
 * selection or resume passes the date to the task widget. Across recreation the date is kept in
 * the saved state as epoch milliseconds.
 */
package ru.pelsatro.app

import android.os.Bundle
import java.util.Calendar
import java.util.Date
import ru.drarilix.common.Log
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.pelsatro.R
import ru.pelsatro.databinding.CalendarBinding

/**
 * Календарь: задачи агента на выбранную дату (по умолчанию - на сегодня).
 */
class CalendarActivity : DrariLixMaterialActivity() {

    /** Выбранная дата; привязана к виджету даты */
    @JvmField
    var date: Date = Calendar.getInstance().time

    private lateinit var binding: CalendarBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null)
            // The current time is the fallback when the key is missing.
            date = Date(savedInstanceState.getLong(KEY_DATE, date.time))
        binding = CalendarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.empty.setText(R.string.calendarNoTasks)
        binding.widgetTasks.emptyView = binding.empty
        try {
            // Bind receives the field through getField, which finds public fields only; @JvmField
            // exposes the property as one. A failure is only logged and leaves the widget unbound.
            binding.widgetDate.Bind(this, CalendarActivity::class.java.getField("date"))
        } catch (e: Exception) {
            Log.logError(e)
        }
        // A new selection refreshes the task list right away instead of waiting for onResume.
        binding.widgetDate.setOnSelectedListener { updateTasks() }
    }

    override fun onResume() {
        super.onResume()
        updateTasks()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(KEY_DATE, date.time)
    }

    private fun updateTasks() {
        binding.widgetTasks.setDate(date)
    }

    companion object {
        private const val KEY_DATE = "Date"
    }
}
