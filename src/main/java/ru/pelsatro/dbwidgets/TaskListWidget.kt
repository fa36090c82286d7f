package ru.pelsatro.dbwidgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView
import java.util.Calendar
import java.util.Date

/**
 * Список задач агента на выбранную дату (клиенты с их задачами), строится [TaskAdapter].
 */
open class TaskListWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ListView(context, attrs) {

    /** Дата, на которую показаны задачи */
    var date: Date = Calendar.getInstance().time
        private set

    /** Показать задачи на дату [date] */
    fun setDate(date: Date) {
        this.date = date
        adapter = TaskAdapter(context, date, { _, _ -> }, { _ -> })
    }
}
