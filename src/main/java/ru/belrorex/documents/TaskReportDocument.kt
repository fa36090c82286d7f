/*
 * Subclass of the pelsatro task report that swaps in its own document description and screen
 * class. Its companion builds instances either blank or loaded by number.
 */
package ru.belrorex.documents

import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext

/** The 5.5 task report: the 5.4 one, described by the 5.5 document list and opened in the 5.5 screen. */
open class TaskReportDocument(drarilixContext: DrariLixContext) :
    ru.pelsatro.documents.TaskReportDocument(drarilixContext) {

    /**
     * Rebuilt on every read from the factory for this class; the !! throws a NullPointerException
     * if the factory returns null.
     */
    override val docInfo: DocInfo
        get() = DocInfoFactory().fromClass(drarilixContext.dbParams, TaskReportDocument::class.java)!!

    override val activityClass: Class<*>
        get() = TaskReportActivity::class.java

    companion object {
        @JvmStatic
        fun New(drarilixContext: DrariLixContext): TaskReportDocument {
            val doc = TaskReportDocument(drarilixContext)
            doc.New()
            return doc
        }

        @JvmStatic
        fun Load(drarilixContext: DrariLixContext, number: Int): TaskReportDocument {
            val doc = TaskReportDocument(drarilixContext)
            // New runs before Load(number), so a loaded report starts from the same setup as a
            // blank one.
            doc.New()
            doc.Load(number)
            return doc
        }
    }
}
