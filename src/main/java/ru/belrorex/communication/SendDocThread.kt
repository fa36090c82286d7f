/*
 * Adapts the shared document-sending thread so that its exchange uses this package's DataExchange
 * and its photo step goes through SendPhotoThread.
 */
package ru.belrorex.communication

import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument

class SendDocThread : ru.pelsatro.communication.SendDocThread {
    constructor(
        drarilixContext: DrariLixContext,
        Activity: IDataExchangeActivity,
        docId: Int,
        docClass: Class<DrariLixDocument>
    ) : super(drarilixContext, Activity, docId, docClass)

    constructor(drarilixContext: DrariLixContext, Activity: DataExchangeActivity)
            : super(drarilixContext, Activity)

    /**
     * prepare only creates de, and it must run before sendPhotos, which asserts that de is
     * non-null.
     */
    override fun prepare() {
        de = DataExchange(drarilixContext, activity)
    }

    /**
     * Any exception thrown while sending photos comes back as a failed Result instead of
     * propagating.
     */
    override fun sendPhotos(): Result<Unit> = runCatching {
        SendPhotoThread.sendPhotos(drarilixContext, de!!, activity)
    }
}
