package ru.drarilix.multiversion.documents

/**
 * A message from the checks of a document.
 * @property forDoc   the document cannot be saved while it holds
 * @property forPrint the document cannot be printed while it holds
 * @property forSend  the document cannot be sent while it holds
 */
class Warning(
    val text: String,
    val forDoc: Boolean,
    val forPrint: Boolean,
    val forSend: Boolean
) {
    override fun toString() = text

    companion object {
        /** True when any of the warnings forbids sending. */
        @JvmStatic
        fun cantSendOf(warnings: Collection<Warning>): Boolean = warnings.any { it.forSend }
    }
}
