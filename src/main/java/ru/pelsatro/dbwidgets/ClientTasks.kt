package ru.pelsatro.dbwidgets

import java.util.Date
import ru.drarilix.multiversion.dbobjects.Client

/**
 * Today's tasks of one client, as grouped by [TaskAdapter]: the client, its tasks in query order,
 * whether the group is unfolded on the main form, and the time of its first task.
 */
data class ClientTasks(
    val client: Client,
    val tasks: ArrayList<Task>,
    var expanded: Boolean,
    val datetime: Date
)
