/*
 * Runs one background exchange pass: sends the given documents, maybe loads fast rests, exchanges
 * message statuses and messages, sends the push token when enabled, sends client locations and
 * then disconnects. Failures of the Result-returning calls are only logged, so later steps still
 * run.
 */
package ru.pelsatro.communication

import ru.drarilix.common.Log
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.preferences.UserSettings

internal suspend fun DataExchange.sendDocsBackground(docs: List<DrariLixDocument>) {
    if (docs.isNotEmpty()) {
        sendDocs(docs, true)
            .onFailure {
                Log.logError(it)
            }
    }

    // Rests are skipped only when van selling is on and posting after send is off; for example,
    // van selling true with posting after send false skips loading.
    if (!(UserSettings.isVanSelling(drarilixContext.db) && !UserSettings.isSalePostedAfterSent(drarilixContext.db))) {
        loadFastRests()
            .onFailure {
                Log.logError(it)
            }
    }

    sendMessageStatuses()
        .onFailure {
            Log.logError(it)
        }
    loadMessages()
        .onFailure {
            Log.logError(it)
        }
    checkNewMessages()

    if (UserSettings.pushEnable(drarilixContext.db)) {
        sendPushToken()
    }

    val clientLocationsList = createClientLocationsExportList()
    if (clientLocationsList.isEmpty()) {
        // With no client locations, it disconnects at once and sends nothing.
        return disconnect()
    }
    sendClientLocations(clientLocationsList)
        .onFailure {
            Log.logError(it)
        }
    disconnect()
}
