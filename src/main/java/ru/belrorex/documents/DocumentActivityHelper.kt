/*
 * Adds document-screen behaviour on top of the shared helper: a near-client GPS check, a send
 * flow, and launching of reports, document improvement and printing. send saves the document
 * through the client helper, collects warnings and asks the user about them. It then marks the
 * document for background sending. After that it either opens the data exchange screen or returns
 * a Background result. onSendClick runs send on the main dispatcher and shows whatever warnings
 * come back. checkClientLocation hands off to the static checkClientLocation55, which compares the
 * last GPS fix with the client's stored coordinates.
 */
package ru.belrorex.documents

import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView

import androidx.lifecycle.lifecycleScope

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixEditionEnum
import ru.drarilix.multiversion.communication.DataExchange
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocUtil
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.documents.Warning
import ru.drarilix.multiversion.gps.GPSService
import ru.drarilix.multiversion.preferences.AppPreferences
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.WorkTimeUtils
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocumentActivity
import ru.pelsatro.documents.DocumentActivityHelper.DocumentActivityHelperClient
import ru.pelsatro.documents.DocumentActivityHelper.SelectedPrintForm
import ru.belrorex.app.ReportViewer
import ru.belrorex.communication.DataExchangeActivity
import ru.belrorex.documents.pko.PKODocument55Parcelable
import ru.belrorex.documents.saleorder.OrderDocument
import ru.belrorex.documents.saleorder.SaleDocument
import kotlin.math.roundToInt

open class DocumentActivityHelper(activity: DocumentActivity, client: DocumentActivityHelperClient) : ru.pelsatro.documents.DocumentActivityHelper(activity, client) {
    companion object {
        // Near-client check applies only for non-Normal editions during work time
        @Throws(MessageException::class)
        fun checkClientLocation55(contextDrariLix: DrariLixContext, doc: DrariLixDocument, client: Client) {
            val appPreferences = AppPreferences(true)
            // Work time is read from the current database, so the check also stops when there is
            // no current database to ask.
            if (appPreferences.edition == DrariLixEditionEnum.Normal || Globals.CurrentDatabase == null || Globals.CurrentDatabase!!.Database == null)
                return

            if (!WorkTimeUtils.isWorkTime(Globals.CurrentDatabase!!.Database, Date()))
                return

            // Only these document types consult a per-type setting from the context's database;
            // any other document type skips the distance check.
            val checkNearClient = when (doc) {
                is SaleDocument -> UserSettings.isSaleNearClient(contextDrariLix.db)
                is OrderDocument -> UserSettings.isOrderNearClient(contextDrariLix.db)
                is BuyDocument55 -> UserSettings.isBuyNearClient(contextDrariLix.db)
                is PKODocument55Parcelable -> UserSettings.isPKONearClient(contextDrariLix.db)
                is AnketaDocument -> UserSettings.isAnketaNearClient(contextDrariLix.db)
                is InventoryDocument -> UserSettings.isInventoryNearClient(contextDrariLix.db)
                is TaskReportDocument -> UserSettings.isTaskReportNearClient(contextDrariLix.db)
                else -> false
            }

            if (!checkNearClient)
                return

            val clientLatitude = client.latitude
            val clientLongitude = client.longitude

            // A zero in either coordinate ends the check, so a client stored at exactly 0.0
            // latitude or longitude is never checked.
            if (clientLatitude == 0.0)
                return

            if (clientLongitude == 0.0)
                return

            // With no last fix the document is refused rather than allowed.
            val location = GPSService.getLocationLastUsed()
                    ?: throw MessageException(contextDrariLix.context, R.string.msgNoGpsSignal)

            // A fix from a mock provider is refused even when it lies inside the allowed radius.
            if (GPSService.isMockProvider(location))
                throw MessageException(Globals.context.getString(R.string.msgMockGpsSignal) + " " + Globals.context.getString(R.string.msgMockGpsWarn))

            // distanceBetween writes the distance in metres into element 0. For example, 300.4 m
            // fails the check and is reported as 300 after roundToInt, while exactly 300.0 m
            // passes because the comparison is strictly greater.
            val distanceResult = FloatArray(1)
            Location.distanceBetween(clientLatitude, clientLongitude, location.latitude, location.longitude, distanceResult)
            val maxDistance = 300F

            if (distanceResult[0] > maxDistance)
                throw MessageException(String.format(contextDrariLix.context.getString(R.string.msgClientTooFar), distanceResult[0].roundToInt()))
        }
    }

    /**
     * Either field lookup may throw or return null. In both cases an empty Client or Contract
     * built from the context is used, so the Id extras are always put on the intent. The method
     * always returns false.
     */
    override fun onReportsClick(item: MenuItem?, goodIds: Array<String>?): Boolean {
        var clientId: Client? = null
        try {
            clientId = DocUtil.getDocumentField(doc, "Client") as Client?
        } catch (ignored: Exception) {
        }

        var contractId: Contract? = null
        try {
            contractId = DocUtil.getDocumentField(doc, "Contract") as Contract?
        } catch (ignored: Exception) {
        }

        if (clientId == null)
            clientId = Client(contextDrariLix.dbParams, contextDrariLix.db)

        if (contractId == null)
            contractId = Contract(contextDrariLix.dbParams, contextDrariLix.db)

        val intent = Intent()
        intent.setClass(this.activity, ReportViewer::class.java)
        intent.putExtra("Client", clientId.Id)
        intent.putExtra("Contract", contractId.Id)
        intent.putExtra("GoodIds", goodIds)
        activity.startActivity(intent)
        return false
    }

    @Throws(MessageException::class)
    override fun checkClientLocation(contextDrariLix: DrariLixContext, client: Client) {
        checkClientLocation55(contextDrariLix, doc, client)
    }

    /**
     * Success is also returned when the document was already sent. Background means the document
     * was saved with Await but no connection was possible.
     */
    enum class SendResult {
        Success,
        Failure,
        Background
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun send(activityRequestCodeDocSent: Int): Pair<List<Warning>, SendResult> {
        val warnings = mutableListOf<Warning>()

        if (doc.sent) {
            Log.alertError(activity, activity.getString(R.string.msgDocAlreadySent))
            return warnings to SendResult.Success
        }

        // An edited document loses its previous send message before it is saved again.
        if (isModified)
            doc.sentMessage = ""

        try {
            client.trySaveDoc(warnings)
        } catch (e: MessageException) {
            Log.alertError(activity, e.message)
            return warnings to SendResult.Failure
        } catch (e: Exception) {
            Log.logError(e)
            Log.alertError(activity, e.message)
            return warnings to SendResult.Failure
        }

        // isModified follows the outcome of the save: false after a successful save, true after a
        // failed one, so a failed save leaves the document marked unsaved.
        try {
            doc.Save(false)
            client.isModified = false
        } catch (e: MessageException) {
            client.isModified = true
            Log.alertError(activity, e.message)
            return warnings to SendResult.Failure
        }

        // Blocking warnings get a final cannot-send entry and are shown here, so an empty list is
        // returned to avoid showing them twice. Non-blocking warnings need the user's
        // confirmation, and declining also ends with Failure.
        if (Warning.cantSendOf(warnings)) {
            warnings.add(Warning(activity.getString(R.string.msgCanNotSent), true, true, true))
            showWarnings(warnings) {}
            return listOf<Warning>() to SendResult.Failure
        } else if (warnings.isNotEmpty()) {
            if (!AlertDialogBuilder.showYesNoDialog(activity, null, warnings.joinToString(separator = "\n") { it.text }, R.string.continueWork, R.string.cancel)) {
                return listOf<Warning>() to SendResult.Failure
            }
        }

        // Warnings handled above are dropped, so from here on only connection warnings are
        // collected.
        warnings.clear()

        // A document in NotConfirmedSend keeps that state. Any other state becomes Await, and it
        // reverts to None if the save fails.
        try {
            if (doc.backgroundSend != BackgroundSend.NotConfirmedSend)
                doc.backgroundSend = BackgroundSend.Await
            doc.Save(false)
            client.isModified = false
        } catch (e: MessageException) {
            if (doc.backgroundSend != BackgroundSend.NotConfirmedSend)
                doc.backgroundSend = BackgroundSend.None
            client.isModified = true
            Log.alertError(activity, e.message)
            return warnings to SendResult.Failure
        }

        // canConnect adds any connection messages to warnings. On success, the send result comes
        // back through the given request code.
        if (canConnect(warnings)) {
            val myIntent = Intent().apply {
                setClass(Globals.context, DataExchangeActivity::class.java)
                action = "SendDocument"
                putExtra("DocID", doc.number)
                putExtra("DocClass", doc.javaClass.name)
            }

            activity.startActivityForResult(myIntent, activityRequestCodeDocSent)
            return warnings to SendResult.Success
        } else { // закидываем передачу в бэкграунд
            return warnings to SendResult.Background
        }
    }

    /**
     * Background results get an extra warning appended so the user learns the document will be
     * sent later.
     */
    override fun onSendClick() {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val result = send(DocumentActivity.REQUEST_CODE_DOC_SENT)
            val warnings = result.first.toMutableList()

            if (result.second == SendResult.Background) {
                warnings.add(Warning(activity.getString(R.string.msgWarnBackgroungSend) + ".", true, true, true))
            }

            showWarningsSuspend(warnings)
        }
    }

    /**
     * Each message from DataExchange.canConnect becomes a Warning with the flags true, false,
     * false. The boolean result decides between a direct send and a background send.
     */
    override fun canConnect(warnings: MutableCollection<Warning>): Boolean {
        val listWarn = mutableListOf<String>()
        val result = DataExchange.canConnect(activity, contextDrariLix.dbParams, 2, listWarn)

        warnings.addAll(listWarn.map { Warning(it, true, false, false) })
        return result
    }

    /**
     * Movement documents show both firms as "source -> destination". Every other document type
     * uses the base naming.
     */
    override fun getFirmName(doc: DrariLixDocument): String {
        return if (doc is MovementDocument) {
            doc.FirmSource.Descr + " -> " + doc.FirmDestination.Descr
        } else {
            super.getFirmName(doc)
        }
    }

    /**
     * The document must be saved before the exchange activity can load it by number. If the save
     * fails, the user is alerted, the error is logged and nothing is launched.
     */
    override fun improveDocument(): Boolean {
        try {
            doc.Save(false)
        } catch (e: MessageException) {
            Log.alertError(activity, e)
            Log.logError(e)
            return false
        }

        val myIntent = Intent().apply {
            setClass(Globals.context, DataExchangeActivity::class.java)
            action = "ImproveDocument"
            putExtra("DocID", doc.number)
            putExtra("DocClass", doc.javaClass.name)
        }
        activity.startActivityForResult(myIntent, DocumentActivity.REQUEST_CODE_IMPROVE_DOC)
        return true
    }

    /**
     * Each read builds a new DocumentPrint55 from the current activity, context and document.
     */
    override val documentPrint: ru.pelsatro.documents.DocumentPrint
        get() = DocumentPrint55(activity, contextDrariLix, doc)
}
