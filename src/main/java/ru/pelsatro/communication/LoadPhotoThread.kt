package ru.pelsatro.communication

import android.app.Activity
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Downloads the photos of goods, clients and tasks the server has and the device lacks.
 */
class LoadPhotoThread(drarilixContext: DrariLixContext, activity: IDataExchangeActivity) :
    ExchangeThreadBase(drarilixContext, activity) {

    override fun run() {
        activity.setResult(Activity.RESULT_CANCELED)
        val de = DataExchange(drarilixContext, activity)
        this.de = de
        runCatching { de.loadPhotos() }
            .onSuccess { activity.setResult(Activity.RESULT_OK) }
            .onFailure { showError(it) }
        de.disconnect()
        activity.exchangeCompleted()
    }
}
