/*
 * Holds one scheduled task row with its client, start and end times, type code and color.
 */
package ru.pelsatro.dbwidgets

import java.util.Date

import ru.drarilix.multiversion.dbobjects.Client

data class Task(
        var id: String,
        var descr: String,
        var type: Int,
        var extra: String,
        var datetime: Date,
        var client: Client,
        var endDate: Date,
        var color: Int
) {
    /**
     * Any view that renders a task through toString shows only its description.
     */
    override fun toString(): String {
        return descr
    }
}
