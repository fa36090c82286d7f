/*
 * Holds one snapshot of what the main form shows. Equality and hashing are written by hand because
 * data-class defaults compare arrays by identity, which would make two states with equal task
 * groups unequal.
 */
package ru.pelsatro.app.main_form

import java.util.Date
import ru.drarilix.multiversion.database.DatabaseParams
import ru.pelsatro.dbwidgets.ClientTasks

data class MainFormState(
    val alert: String?,
    val dbparams: DatabaseParams?,
    val isHelpPresent: Boolean,
    val title: String,
    val nameAgent: String?,
    val dateCurrent: Date,
    val menuItems: Map<String, DrariLixMenuItem>,
    val taskGroups: Array<ClientTasks>
) {
    // Menu items are compared by their values in iteration order, task groups by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The class check above makes this cast always succeed.
        other as MainFormState

        if (isHelpPresent != other.isHelpPresent) return false
        if (alert != other.alert) return false
        if (dbparams != other.dbparams) return false
        if (title != other.title) return false
        if (nameAgent != other.nameAgent) return false
        if (dateCurrent != other.dateCurrent) return false
        // Map keys are ignored: two maps with the same values in the same order are equal even if
        // their keys differ.
        if (!menuItems.values.toTypedArray().contentEquals(other.menuItems.values.toTypedArray())) return false
        // Compares elements pairwise with their own equals, so same-length arrays holding equal
        // groups match.
        if (!taskGroups.contentEquals(other.taskGroups)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = isHelpPresent.hashCode()
        result = 31 * result + (alert?.hashCode() ?: 0)
        result = 31 * result + (dbparams?.hashCode() ?: 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + (nameAgent?.hashCode() ?: 0)
        result = 31 * result + dateCurrent.hashCode()
        // Built from the same value array as equals, so any two states that compare equal also
        // hash equally.
        result = 31 * result + menuItems.values.toTypedArray().contentHashCode()
        result = 31 * result + taskGroups.contentHashCode()
        return result
    }
}
