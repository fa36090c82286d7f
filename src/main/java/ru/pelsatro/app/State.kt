/*
 * Snapshot of an agent's name, document-type rows and planned, actual and unplanned visit and
 * document counts, with equality and hashing overridden so two snapshots holding equal document
 * arrays match.
 */
package ru.pelsatro.app

internal data class State(
    val nameAgent: String?,
    val documents: Array<DocTypeItem>?,
    val countVisitPlan: Int?,
    val countVisitFact: Int?,
    val countVisitNotPlan: Int?,
    val countDocPlan: Int?,
    val countDocFact: Int?,
    val countDocNotPlan: Int?
) {
    // Documents are compared by content, not by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as State

        if (nameAgent != other.nameAgent) return false
        // Two null arrays count as equal, while one null and one non-null array do not.
        if (documents != null) {
            if (other.documents == null) return false
            if (!documents.contentEquals(other.documents)) return false
        } else if (other.documents != null) return false
        if (countVisitPlan != other.countVisitPlan) return false
        if (countVisitFact != other.countVisitFact) return false
        if (countVisitNotPlan != other.countVisitNotPlan) return false
        if (countDocPlan != other.countDocPlan) return false
        if (countDocFact != other.countDocFact) return false
        if (countDocNotPlan != other.countDocNotPlan) return false

        return true
    }

    /**
     * Mirrors equals: contentHashCode keeps equal states on equal hashes, and each null field
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = nameAgent?.hashCode() ?: 0
        result = 31 * result + (documents?.contentHashCode() ?: 0)
        // A null count and a zero count hash the same, which is allowed because equals still tells
        // them apart.
        result = 31 * result + (countVisitPlan ?: 0)
        result = 31 * result + (countVisitFact ?: 0)
        result = 31 * result + (countVisitNotPlan ?: 0)
        result = 31 * result + (countDocPlan ?: 0)
        result = 31 * result + (countDocFact ?: 0)
        result = 31 * result + (countDocNotPlan ?: 0)
        return result
    }
}
