/*
 * The 5.5 inventory document. It looks itself up in the 5.5 document list and opens in the 5.5
 * inventory screen. Its static New and Load are what that list calls to create or load one.
 */
package ru.belrorex.documents

import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext

/** The 5.5 inventory: the 5.4 one, described by the 5.5 document list and opened in the 5.5 screen. */
open class InventoryDocument(drarilixContext: DrariLixContext) :
    ru.pelsatro.documents.InventoryDocument(drarilixContext) {

    /**
     * fromClass returns null when dbParams has no metadata, and the !! then throws a
     * NullPointerException.
     */
    override val docInfo: DocInfo
        get() = DocInfoFactory().fromClass(drarilixContext.dbParams, InventoryDocument::class.java)!!

    override val activityClass: Class<*>
        get() = InventoryActivity::class.java

    companion object {
        @JvmStatic
        fun New(drarilixContext: DrariLixContext): InventoryDocument {
            val doc = InventoryDocument(drarilixContext)
            doc.New()
            return doc
        }

        @JvmStatic
        fun Load(drarilixContext: DrariLixContext, number: Int): InventoryDocument {
            val doc = InventoryDocument(drarilixContext)
            // As in the other 5.5 documents, New runs before Load(number) on the same instance.
            doc.New()
            doc.Load(number)
            return doc
        }
    }
}
