/*
 * Cash receipt controller that picks the document by intent action. Open loads by the "ID" extra
 * (0 when absent), Import casts the parcelled "Doc", and any other action makes a new
 * PKODocument55. Every state it builds is a PKOState55Parcelable.
 */
package ru.belrorex.documents.pko

import android.content.Intent
import android.os.Parcelable
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.documents.pko.PKOActivity
import ru.pelsatro.documents.pko.PKOController54
import ru.pelsatro.documents.pko.PKODocument54
import ru.pelsatro.documents.pko.PKOState54

/** Logic of the 5.5 cash receipt screen: the 5.4 logic over a 5.5 document and state. */
open class PKOController55(activity: PKOActivity) : PKOController54(activity) {

    override fun createDoc(contextDrariLix: DrariLixContext, intent: Intent): Result<PKOState54> {
        return try {
            val doc: PKODocument54 = when (intent.action) {
                "Open" -> PKODocument55.Load(contextDrariLix, intent.getIntExtra("ID", 0))
                "Import" -> intent.getParcelableExtra<Parcelable>("Doc") as PKODocument54
                else -> PKODocument55.New(contextDrariLix).also { doc ->
                    doc.New()
                    // The task id is set only when the "Task" extra is present; otherwise the id
                    // left by New stays.
                    intent.getStringExtra("Task")?.let { doc.taskId = it }
                }
            }
            // Only an imported document starts marked modified.
            Result.success(newState(doc, intent.action == "Import"))
        } catch (e: Exception) {
            // Any exception from loading, the parcel cast or New is returned as a failure, not
            // thrown.
            Result.failure(e)
        }
    }

    /** A 5.5 state stays a 5.5 state. */
    override fun changeClient(state: PKOState54, client: Client): PKOState55 =
        super.changeClient(state, client) as PKOState55

    /**
     * Client info starts empty and the error null.
     */
    override fun newState(doc: PKODocument54, isModified: Boolean): PKOState54 =
        PKOState55Parcelable(doc, isModified, "", null)
}
