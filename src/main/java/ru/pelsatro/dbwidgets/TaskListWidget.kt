package ru.pelsatro.dbwidgets

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.ListView
import java.util.Calendar
import java.util.Date
import ru.belrorex.app.main_form.MainFormController55
import ru.drarilix.multiversion.Globals
import ru.pelsatro.app.main_form.MainFormController54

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
        // Taps and the client's menu do what they do in the main form's task list.
        adapter = TaskAdapter(context, date,
            { tasks, item -> TaskList.onMenuItemClick(context, tasks, item.itemId, ::createTaskReport) },
            { TaskList.onTaskClick(context, it) })
    }

    /** A report for the task, made by the main form's controller of the database's version; the list is shown anew. */
    private fun createTaskReport(task: Task, report: String) {
        val activity = context as Activity
        val controller = if (Globals.CurrentDatabase?.version == "5.5") MainFormController55(activity) else MainFormController54(activity)
        controller.createTaskReport(task, report)
        setDate(date)
    }
}
