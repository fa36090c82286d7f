package ru.pelsatro.dbwidgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.drarilix.multiversion.manager.IconUtils
import ru.pelsatro.R

/**
 * Rows of the tasks of one client group (layout task_task: the task icon and description).
 * A click on a row hands its task to [onTaskClicked].
 */
class TasksAdapter(
    private val context: Context,
    private val group: ClientTasks,
    private val onTaskClicked: (Task) -> Unit
) : BaseAdapter() {

    override fun getCount() = group.tasks.size
    override fun getItem(position: Int): Task = group.tasks[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        (convertView ?: LayoutInflater.from(context).inflate(R.layout.task_task, parent, false)).apply {
            val task = getItem(position)
            findViewById<ImageView>(R.id.imageIcon)!!.setImageResource(IconUtils.getIconTaskResId(task.type, task.extra))
            findViewById<TextView>(R.id.textDescr)!!.apply {
                text = task.descr
                // A task colour of 0 means none, so the theme's text colour stays.
                if (task.color != 0) setTextColor(task.color)
            }
            setOnClickListener { onTaskClicked(task) }
        }
}

/**
 * Fills the layout with every view of [adapter], replacing what it held, and puts a view made by
 * [divider] between two neighbouring rows.
 */
fun LinearLayout.fillLayout(adapter: Adapter, divider: () -> View) {
    removeAllViews()
    for (i in 0 until adapter.count) {
        if (i > 0) addView(divider())
        addView(adapter.getView(i, null, this))
    }
}
