/*
 * Supports a Compose screen that edits one order line: it turns the launching Intent into a
 * StateOrderItem, checks the entered numbers, builds the result Intent and drives the options
 * menu. For marking labels, a menu action starts a camera activity and passes it a Messenger
 * wrapping a main-looper Handler. Each scanned code comes back as a Message, is added or removed
 * through BarcodeUtils against the handler's own BarcodeState copy, and the handler replies with
 * toast, add, remove or completed actions. Screen changes are always written as copy() into a
 * MutableState<StateOrderItem>, and the last count and bonus text per table are kept in
 * SharedPreferences.
 */
package ru.pelsatro.documents.orderitem

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.zxing.BarcodeFormat

import java.util.Date

import kotlin.math.max
import kotlin.math.roundToInt

import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonFormats
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Formatter
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.multiversion.barcode.BarcodeUtils.BarcodeSearchResult
import ru.drarilix.multiversion.barcode.BarcodeUtils.BarcodeState
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.photo.CameraActivity
import ru.drarilix.multiversion.photo.CameraActivityK
import ru.drarilix.multiversion.preferences.AppPreferences
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.NumberError
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.Options
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.ScanLabelMode
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.StateOrderItem
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.RequisiteBindObject

/**
 * Has no instance state; every helper lives in the companion, so callers use it like a set of
 * static functions.
 */
class OrderItemUtils {
    companion object {
        /**
         * labelAccepted tells the caller to take the returned BarcodeState, msg is an optional
         * text to show, and isCompleted asks the scanner to finish.
         */
        data class LabelScanResult(
                val labelAccepted: Boolean,
                val msg: String?,
                val isCompleted: Boolean
        )

        /**
         * Null count or bonus is treated as 0, and the label target is their sum, e.g. count 3 and
         * bonus 1 give a target of 4 labels.
         */
        internal fun createBarcodeState(state: StateOrderItem): BarcodeState {
            return BarcodeState(state.unit, state.count ?: 0.0, state.bonus ?: 0.0, (state.count
                    ?: 0.0) + (state.bonus ?: 0.0), state.labels)
        }

        /**
         * The message is shown even for a rejected scan, but unit, count, bonus and labels are
         * copied into the screen state only when the label was accepted, so a rejection leaves the
         * screen untouched.
         */
        internal fun applyBarcodeState(context: Context, scanResult: LabelScanResult, stateBarcode: BarcodeState, state: MutableState<StateOrderItem>) {
            with(scanResult) {
                msg?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }

                if (labelAccepted) {
                    state.value = state.value.copy(
                            unit = stateBarcode.unit, count = stateBarcode.count, bonus = stateBarcode.bonus,
                            labels = stateBarcode.labels
                    )
                }
            }
        }

        /**
         * @return barcode state and scan result
         */
        internal fun addLabel(good: Good, state: BarcodeState, barcode: String, checkLabels: Boolean): Pair<BarcodeState, LabelScanResult> {
            // Requires an open Globals.CurrentDatabase; the !! throws if none is set.
            val context = DrariLixContext(
                    Globals.context, Globals.CurrentDatabase!!,
                    Globals.CurrentDatabase!!.Database
            )
            // Without label checking, no lookup is done: a single search result is built for this
            // good and the current unit, so any scanned code is taken as belonging to this good.
            val possibleGoods = if (!checkLabels) {
                BarcodeSearchResult(barcode, good, state.unit, null, null, 1.0, true)
            } else {
                // With checking, the code must resolve to at least one good and one of the matches
                // must equal the edited good; the return inside let exits addLabel with the old
                // state unchanged.
                BarcodeUtils.findGoodsByLabel(context, listOf(), barcode, true).let {
                    if (it.isEmpty()) {
                        return state to LabelScanResult(false, "Товар не найден", false)
                    } else {
                        it.find { it.good == good } ?: let {
                            return state to LabelScanResult(false, "Марка от другого товара", false)
                        }
                    }
                }
            }
            // A MessageException from BarcodeUtils becomes a rejected result carrying its text,
            // and the caller keeps the previous state.
            val barcodeState = try {
                BarcodeUtils.addLabel(context, possibleGoods, state)
            } catch (e: MessageException) {
                return state to LabelScanResult(false, e.message
                        ?: e.toString(), false)
            }

            // delta is the target of the incoming state minus the labels after adding, cut to Int:
            // a target of 5 with 3 labels gives 2 left, 5 labels gives completed, while a zero
            // target or over-scanning (negative delta) just reports the new count plus bonus
            // without completing.
            val labelResult = (state.countTarget - barcodeState.labels.size).toInt().let { delta ->
                when {
                    delta > 0 -> LabelScanResult(true, "Осталось отсканировать: $delta", false)
                    delta == 0 && state.countTarget > 0.0 -> LabelScanResult(true, "Все марки отсканированы", true)
                    else -> LabelScanResult(true, "Количество: ${Formatter.formatDoubleNoLocale(barcodeState.bonus + barcodeState.count, true, 0, 3)}", false)
                }
            }

            return barcodeState to labelResult
        }


        /**
         * Removal does no lookup and always builds a search result for this good and current unit;
         * BarcodeUtils decides whether the code was present.
         */
        internal fun removeLabel(good: Good, state: BarcodeState, barcode: String): Pair<BarcodeState, LabelScanResult> {
            val context = DrariLixContext(
                    Globals.context, Globals.CurrentDatabase!!,
                    Globals.CurrentDatabase!!.Database
            )
            val possibleGoods = BarcodeSearchResult(barcode, good, state.unit, null, null, 1.0, true)
            val barcodeState = try {
                BarcodeUtils.removeLabel(context, possibleGoods, state)
            } catch (e: MessageException) {
                return state to LabelScanResult(false, e.message
                        ?: e.toString(), false)
            }

            // An empty label list ends the removal session silently; otherwise the number of
            // labels still attached is reported.
            val labelResult = if (barcodeState.labels.isEmpty()) {
                LabelScanResult(true, null, true)
            } else {
                LabelScanResult(true, "Осталось марок: ${barcodeState.labels.size}", false)
            }

            return barcodeState to labelResult
        }

        /**
         * The document number is the part of idDoc after the last underscore, e.g. "Invoices_42"
         * gives 42; a non-numeric tail gives 0. Labels already used elsewhere are merged with the
         * labels passed in as OTHER_LABELS.
         */
        private fun getBarcodesToSkip(contextDrariLix: DrariLixContext, state: StateOrderItem): Array<String> {
            val docId = state.options.idDoc.split("_").last().toIntOrNull() ?: 0
            return (BarcodeUtils.getUsedLabels(contextDrariLix, state.options.idTable, docId) + state.otherLabels).toTypedArray()
        }

        /**
         * The handler is created here with a fresh BarcodeState taken from the current screen
         * state, so scans in this camera session start from the labels the screen held at launch.
         */
        private fun startCameraScanner(contextDrariLix: DrariLixContext, state: StateOrderItem, isModeAdd: Boolean, checkLabels: Boolean,
                                       launcherCamera: ManagedActivityResultLauncher<Intent, ActivityResult>
        ) {
            val intent = Intent(contextDrariLix.context, CameraActivity::class.java)
            intent.action = "ru.drarilix.CameraActivity.SCAN_BARCODES"
            val stateBarcode = createBarcodeState(state)
            // Add mode gets the handler that may check labels; remove mode never checks.
            val h = if (isModeAdd) BarcodeAddHandler(state.good, stateBarcode, checkLabels) else
                BarcodeRemoveHandler(state.good, stateBarcode)
            // The Messenger is the only link back: the camera activity sends each scanned code to
            // this handler and receives its replies.
            val messenger = Messenger(
                    h
            )
            intent.putExtra("BarcodeMessenger", messenger)
            // A skip list is sent only when adding labels to a document whose ID_DOC starts with
            // "Invoices_"; every other case sends an empty array.
            intent.putExtra("BarcodesToSkip",
                    if (isModeAdd && state.options.idDoc.startsWith("Invoices_")) {
                        getBarcodesToSkip(contextDrariLix, state)
                    } else {
                        arrayOf()
                    }
            )
            // Only the DATA_MATRIX format is requested, passed as its enum ordinal.
            intent.putExtra("BarcodeTypes", intArrayOf(BarcodeFormat.DATA_MATRIX.ordinal))

            launcherCamera.launch(intent)
        }

        /**
         * Always opens the camera with label checking on; it does not change modeScanLabel or look
         * at the external scanner setting.
         */
        fun scanBarcodesAdd(contextDrariLix: DrariLixContext, state: StateOrderItem,
            launcherCameraAddBarcodes: ManagedActivityResultLauncher<Intent, ActivityResult>
        ) {
            startCameraScanner(contextDrariLix, state, true, true, launcherCameraAddBarcodes)
        }

        /**
         * Switches to ADD_BAD mode first and then passes state.value, so the camera launch sees
         * the updated mode.
         */
        fun scanBarcodesAddBad(contextDrariLix: DrariLixContext, state: MutableState<StateOrderItem>,
                               launcherCamera: ManagedActivityResultLauncher<Intent, ActivityResult>) {
            Toast.makeText(contextDrariLix.context, "Осторожно!!! Внимательно выбирайте марку для сканирования", Toast.LENGTH_LONG).show()
            state.value = state.value.copy(modeScanLabel = ScanLabelMode.ADD_BAD)
            // With an external scanner no activity is started; the screen only marks scanning as
            // in progress with a caption, and scans arrive by other means.
            if (AppPreferences(false).useExternalBarcodeScanner) {
                state.value = state.value.copy(
                    isScanLabelsInProgress = true,
                    operationWithLabels = "Сканирование без контроля"
                )
            } else {
                // Label checking is turned off here, so codes are accepted for this good without
                // matching them against goods.
                startCameraScanner(contextDrariLix, state.value, true, false, launcherCamera)
            }
        }

        /**
         * Same flow as adding bad labels, but in REMOVE mode and with the removal handler when the
         * camera is used.
         */
        fun scanBarcodesRemove(contextDrariLix: DrariLixContext, state: MutableState<StateOrderItem>,
            launcherCamera: ManagedActivityResultLauncher<Intent, ActivityResult>
        ) {
            state.value = state.value.copy(modeScanLabel = ScanLabelMode.REMOVE)
            if (AppPreferences(false).useExternalBarcodeScanner) {
                state.value = state.value.copy(
                    isScanLabelsInProgress = true,
                    operationWithLabels = "Удаление марок"
                )
            } else {
                startCameraScanner(contextDrariLix, state.value, false, true, launcherCamera)
            }
        }

        /**
         * Shows the attached label count against count plus bonus cut to an integer, e.g. 3 labels
         * with count 4 and bonus 1 give 3 of 5.
         */
        internal fun getLabelsTabTitle(state: StateOrderItem): String {
            return "Марки ( " + state.labels.size + " из " + ((state.count?:0.0)+(state.bonus?:0.0)).toInt() + " )"
        }

        /**
         * state is replaced after every scan, so successive codes within one camera session build
         * on each other.
         */
        private class BarcodeAddHandler(private val good: Good, private var state: BarcodeState, private val checkLabels: Boolean) :
                Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // Only what == 0 carries a scanned code; other message types are ignored.
                if (msg.what == 0) {
                    onBarcodeScanned(msg)
                }
            }

            private fun onBarcodeScanned(msg: Message) {
                msg.data.getString("Barcode")?.let {
                    // The destructured state shadows the field, so this.state is needed to store
                    // it; on rejection addLabel returns the previous state, so the field stays the
                    // same.
                    addLabel(good, state, it, checkLabels).let { (state, result) ->
                        this.state = state
                        with(result) {
                            // Replies go to msg.replyTo, which the sender must set; the order is
                            // message, then ADD, then COMPLETED.
                            if (result.msg != null) {
                                msg.replyTo.send(
                                        Message().apply {
                                            this.what = CameraActivityK.BarcodeAction.MESSAGE.ordinal
                                            data.putString("Toast", this@with.msg)
                                        }
                                )
                            }

                            if (labelAccepted) {
                                msg.replyTo.send(
                                        Message().apply {
                                            what = CameraActivityK.BarcodeAction.ADD.ordinal
                                            // it is the scanned code string from the outer let,
                                            // since the inner let destructures its pair.
                                            data.putString("Barcode", it)
                                        }
                                )
                            }

                            if (isCompleted) {
                                msg.replyTo.send(
                                        Message().apply {
                                            what = CameraActivityK.BarcodeAction.COMPLETED.ordinal
                                        }
                                )
                            }
                        }
                    }
                }
            }
        }


        /**
         * Follows the same message protocol as the add handler, but answers accepted codes with
         * REMOVE.
         */
        private class BarcodeRemoveHandler(private val good: Good, private var state: BarcodeState) :
                Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 0) {
                    onBarcodeScanned(msg)
                }
            }

            private fun onBarcodeScanned(msg: Message) {
                msg.data.getString("Barcode")?.let {
                    removeLabel(good, state, it).let { (state, result) ->
                        this.state = state
                        with(result) {
                            // The removal that empties the list has a null msg, so only COMPLETED
                            // is sent after REMOVE.
                            if (result.msg != null) {
                                msg.replyTo.send(
                                        Message().apply {
                                            this.what = CameraActivityK.BarcodeAction.MESSAGE.ordinal
                                            data.putString("Toast", this@with.msg)
                                        }
                                )
                            }

                            if (labelAccepted) {
                                msg.replyTo.send(
                                        Message().apply {
                                            what = CameraActivityK.BarcodeAction.REMOVE.ordinal
                                            data.putString("Barcode", it)
                                        }
                                )
                            }

                            if (isCompleted) {
                                msg.replyTo.send(
                                        Message().apply {
                                            what = CameraActivityK.BarcodeAction.COMPLETED.ordinal
                                        }
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Ends an external-scanner session and returns the screen to plain ADD mode.
         */
        internal fun addLabels(state: MutableState<StateOrderItem>) {
            state.value = state.value.copy(isScanLabelsInProgress = false, modeScanLabel = ScanLabelMode.ADD)
        }


        /**
         * Each row becomes its own dialog, all shown in one loop so they stack; the good's Id is
         * bound as the query parameter.
         */
        internal fun showGoodMessages(context: Context, good: Good) {
            val sqlMessages = "SELECT Author, Body FROM Messages WHERE TableID=4 AND ObjectID=?"
            Globals.CurrentDatabase!!.Database.rawQuery(sqlMessages, arrayOf("${good.Id}"))?.let { cursor ->
                while (cursor.moveToNext()) {
                    // Column 0 is the author placed in the title, column 1 the text of the
                    // message.
                    with (AlertDialogBuilder(context)) {
                        setTitle(context.getString(R.string.msgMessageFrom) + " " + cursor.getString(0))
                        setMessage(cursor.getString(1))
                        setPositiveButton(R.string.ok) { _, _ -> }
                        show()
                    }
                }

                // The cursor is closed only after the loop; an exception while reading would skip
                // this close.
                cursor.close()
            }
        }

        /**
         * проверяет заполнение полей
         */
        internal fun checkFields(contextDrariLix: DrariLixContext, state: MutableState<StateOrderItem>, root: View): Boolean {
            (root.findViewById<RequisitesWidget>(ru.pelsatro.R.id.requisitesInOrderItem))?.apply {
                // A missing required requisite stops the check and puts that field's name into the
                // screen's error message.
                checkRequiredFields()?.let {
                    state.value = state.value.copy(
                            error = String.format(
                                    contextDrariLix.context.getString(R.string.msgFieldEmpty),
                                    it
                            )
                    )
                    return false
                }
            }

            // Fields are read from a snapshot copy while errors are written to state.value, so the
            // assignments below do not change what the remaining checks read.
            with(state.value.copy()) {
                // Critical field errors fail the check without setting a new message, since those
                // errors are already held in the state.
                if (errorCount?.isCritical == true || errorBonus?.isCritical == true || errorClientRest?.isCritical == true
                        || errorClientFacing?.isCritical == true || errorPrice?.isCritical == true
                ) {
                    return false
                }

                // When client rest checking is on, entering a count, a bonus or a facing value
                // requires a client rest value too.
                if (clientRest.isBlank() && state.value.options.isCheckClientRest && (count != null || bonus != null || clientFacing.isNotBlank())) {
                    state.value = state.value.copy(error = contextDrariLix.context.getString(R.string.msgMustTakeGoodRests))
                    return false
                }

                // The minimum only applies to a positive count below it, e.g. a minimum of 6 and a
                // count of 4 fail with "6 <unit>", while a count of 0 or none passes.
                good.getMinEdProd(unit).let {
                    if (it > 0.0 && count != null && count!! > 0.0 && count!! < it) {
                        state.value = state.value.copy(
                                error = String.format(
                                        contextDrariLix.context.getString(R.string.msgMinEdProdRestriction),
                                        Formatter.formatDoubleNoLocale(it, true, 0, 3) + " " + unit.Descr
                                )
                        )
                        return false
                    }

                    // Reached only when every check above passed.
                    return true
                }
            }
        }

        /**
         * GOOD is required; the !! throws if the extra is absent.
         */
        fun parseInputIntent(contextDrariLix: DrariLixContext, intent: Intent): StateOrderItem {
            val good = Good.load(
                contextDrariLix,
                intent.getStringExtra("GOOD")!!
            )
            val clientId = intent.getStringExtra("CLIENT_ID")
            val count = intent.getDoubleExtra("COUNT", 0.0)
            val bonus = intent.getDoubleExtra("BONUS", 0.0)
            // An absent CLIENT_REST or CLIENT_FACING gives null, which is kept apart from an
            // explicit 0.
            val clientRest = if (intent.hasExtra("CLIENT_REST")) intent.getDoubleExtra("CLIENT_REST", 0.0) else null
            val clientFacing = if (intent.hasExtra("CLIENT_FACING")) intent.getDoubleExtra("CLIENT_FACING", 0.0) else null
            val showZeroCount = intent.getBooleanExtra("SHOW_ZERO_COUNT", false)
            val basePrice = intent.getDoubleExtra("BASE_PRICE", 0.0)
            // A missing UNIT_ID is passed on as an empty id; what that loads is left to
            // GoodUnit.load.
            val unit = GoodUnit.load(
                contextDrariLix,
                good.Id,
                intent.getStringExtra("UNIT_ID") ?: ""
            )
            val tableId = intent.getIntExtra("TABLE_ID", -1)
            // Absent REQUISITES gives null; a present but blank value is filled with defaults for
            // this good and unit; any other value is used as given.
            val requisites = if (intent.hasExtra("REQUISITES")) {
                (intent.getStringExtra("REQUISITES") ?: "").let {
                    if (it.isBlank()) {
                        RequisitesUtils.updateDefaultValues(
                            contextDrariLix.dbParams,
                            contextDrariLix.db,
                            "",
                            RequisiteBindObject(good, unit),
                            tableId
                        )
                    } else
                        it
                }

            } else {
                null
            }
            // Price digits follow the locale precision, used both as minimum and maximum fraction
            // digits below.
            val precision = Formatter.getPrecision(contextDrariLix.locale)

            // Options is built positionally, so the order of these arguments must match its
            // constructor.
            val options = Options(
                    intent.getBooleanExtra("EDITABLE", true),
                    intent.getBooleanExtra("STORAGE_EDITABLE", true),
                    intent.getBooleanExtra("STORAGE_IN_TABLE", true),
                    intent.getBooleanExtra("TYPE_PRICE_EDITABLE", true),
                    intent.getBooleanExtra("PRICE_EDITABLE", true),
                    intent.getBooleanExtra("DISCOUNT_EDITABLE", true),
                    showZeroCount,
                    intent.getBooleanExtra("USE_SERIES", false),
                    intent.getBooleanExtra("USE_STORAGE", false),
                    intent.getBooleanExtra("USE_BONUS", true),
                    intent.getBooleanExtra("USE_REST", true),
                    intent.getBooleanExtra("USE_CLIENT_REST", true),
                    intent.getBooleanExtra("USE_CLIENT_FACING", true),
                    intent.getBooleanExtra("USE_HISTORY_PLAN", true),
                    intent.hasExtra("DISCOUNT_ID"),
                    intent.getBooleanExtra("CHECK_CLIENT_REST", false),
                    tableId,
                    intent.getStringExtra("ID_DOC") ?: "",
                    intent.getStringExtra("PLAN") ?: "",
                    intent.getStringExtra("HISTORY") ?: "",
                    UserSettings.getFieldClientRestLabel(contextDrariLix.db)?.let {
                        // A blank user label counts as missing, so the built-in resource text is
                        // used instead.
                        if (it.isBlank()) {
                            null
                        } else {
                            it
                        }
                    } ?: contextDrariLix.context.getString(R.string.labelRest),
                    UserSettings.getFieldClientFacingLabel(contextDrariLix.db)?.let {
                        if (it.isBlank()) {
                            null
                        } else {
                            it
                        }
                    } ?: contextDrariLix.context.getString(R.string.labelFacing),
                    intent.getBooleanExtra("IS_CHECK_PRESENCE", false),
                    isUpdate = count != 0.0 || bonus != 0.0,
            )

            // StateOrderItem is also positional; the count and bonus text, parsed values and last
            // stored text for this table are placed next to each other.
            return StateOrderItem(
                    options,
                    Firm.load(contextDrariLix, intent.getStringExtra("FIRM") ?: ""),
                    (clientId)?.let {
                        Client.load(contextDrariLix.dbParams, contextDrariLix.db, it)
                    } ?: Client(contextDrariLix.dbParams, contextDrariLix.db),
                    good,
                    Storage.load(
                        contextDrariLix,
                        intent.getStringExtra("STORAGE_ID") ?: ""
                    ),
                    Formatter.formatDoubleNoLocale(count, showZeroCount, 0, 3),
                    count,
                    restoreLastValue(tableId.toString(), "Count"),
                    null,
                    bonus.let { if (it == 0.0) "" else Formatter.formatDoubleNoLocale(it, false, 0, 3) },
                    bonus,
                    restoreLastValue(tableId.toString(), "Bonus"),
                    null,
                    clientRest?.let { if (it == 0.0) "" else Formatter.formatDoubleNoLocale(it, true, 0, 3) } ?: "",
                    null,
                    clientFacing?.let { if (it == 0.0) "" else Formatter.formatDoubleNoLocale(it, true, 0, 3) } ?: "",
                    null,
                    unit,
                    PriceType.load(contextDrariLix,  intent.getStringExtra("PRICE_TYPE_ID") ?: ""),
                    Discount.load(contextDrariLix, intent.getStringExtra("DISCOUNT_ID") ?: ""),
                    basePrice,
                    Formatter.formatDoubleNoLocale(basePrice * unit.coef, true, precision, precision),
                    null,
                    requisites,
                    intent.getStringArrayExtra("SERIES") ?: arrayOf(),
                    intent.getStringArrayExtra("OTHER_LABELS") ?: arrayOf(),
                    false,
                    Date().time,
                    false,
                    false,
                    0,
                    false,
                    "",
                    null,
                    ScanLabelMode.NONE,
                    null
            )
        }

        /**
         * Checks run in order and the first error found wins; later checks run only while no error
         * has been set.
         */
        @Composable
        fun CountChecker(good: Good, unit: GoodUnit, strCount: String, count: Double?, bonus: Double?, presence: GoodRest?, isCheckPresence: Boolean):
                NumberError? {
            // Any arithmetic sign marks the text as an expression still to be calculated; because
            // "-" is among them, a typed "-5" gives CALCULATE_EXPRESSION rather than
            // INVALID_VALUE.
            var noValid = if (reCompleteExpression.containsMatchIn(strCount.trim())) {
                NumberError.CALCULATE_EXPRESSION
            } else if ((strCount.isNotBlank() && count == null) || reInvalidCount.containsMatchIn(strCount.trim()) ||
                    ((count ?: 0.0) < 0.0)) {
                NumberError.INVALID_VALUE
            } else {
                null
            }

            // A fractional part on a good that is not fractional is rejected, e.g. 2.5 gives
            // GOOD_NOT_FRACTIONAL.
            if (noValid == null && (count ?: 0.0) - (count ?: 0.0).toInt() > 0.0 && !good.fract) {
                noValid = NumberError.GOOD_NOT_FRACTIONAL
            }

            // Stock is checked in base units for count plus bonus, e.g. 2 boxes plus 1 bonus with
            // a coefficient of 12 checks 36; the error is put on the count field only when the
            // count is positive.
            if (isCheckPresence && noValid == null && presence != null && (count != null || bonus != null) &&
                    presence.insufficient(((count ?: 0.0) + (bonus ?: 0.0)) * unit.coef) &&
                    (count ?: 0.0) > 0.0) {
                noValid = NumberError.INSUFFICIENT_OF_GOODS
            }

            return noValid
        }

        /**
         * Unlike the count, bonus text has no expression step, so "+" is an invalid character and
         * "-" is caught by the negative check.
         */
        @Composable
        fun BonusChecker(good: Good, unit: GoodUnit, count: Double?, strBonus: String, bonus: Double?, presence: GoodRest?, isCheckPresence: Boolean):
                NumberError? {
            var noValid = if ((strBonus.isNotBlank() && bonus == null) || reInvalidCount.containsMatchIn(strBonus.trim()) ||
                    ((bonus ?: 0.0) < 0.0)) {
                NumberError.INVALID_VALUE
            } else {
                null
            }

            if (noValid == null && (bonus ?: 0.0) - (bonus ?: 0.0).toInt() > 0.0 && !good.fract) {
                noValid = NumberError.GOOD_NOT_FRACTIONAL
            }

            // Both count and bonus may get the stock error for the same shortage, each only when
            // its own value is positive.
            if (isCheckPresence && noValid == null && presence != null && (count != null || bonus != null) &&
                    presence.insufficient(((count ?: 0.0) + (bonus ?: 0.0)) * unit.coef) &&
                    (bonus ?: 0.0) > 0.0) {
                noValid = NumberError.INSUFFICIENT_OF_GOODS
            }

            return noValid
        }

        @Composable
        fun NumericChecker(strValue: String): NumberError? {
            // Parses the text itself, so only the text is needed; empty text is valid.
            val value = Formatter.parseDoubleOrNull(strValue)

            return if ((strValue.isNotBlank() && value == null) || reInvalidCount.containsMatchIn(strValue.trim()) ||
                   ((value ?: 0.0) < 0.0)) {
                NumberError.INVALID_VALUE
            } else {
                null
            }
        }

        @Composable
        fun ErrorChecker(good: Good, unit: GoodUnit, strCount: String, count: Double?, strBonus: String, bonus: Double?, strClientRest: String,
                         strClientFacing: String, strPrice: String, presence: GoodRest?, isCheckPresence: Boolean,
                         onError: (countError: NumberError?, bonusError: NumberError?, clientRestError: NumberError?, clientFacingError: NumberError?,
                                priceError: NumberError?) ->
                        Unit
        ) {
            // All five checks run on every call and their results are delivered together through
            // one callback.
            CountChecker(good, unit, strCount, count, bonus, presence, isCheckPresence).let { countNoValid ->
                BonusChecker(good, unit, count, strBonus, bonus, presence, isCheckPresence).let { bonusNoValid ->
                    val clientRestNoValid = NumericChecker(strClientRest)
                    val clientFacingNoValid = NumericChecker(strClientFacing)
                    val priceNoValid = NumericChecker(strPrice)
                    onError(countNoValid, bonusNoValid, clientRestNoValid, clientFacingNoValid, priceNoValid)
                }
            }
        }

        @Composable
        fun PresenceUpdater(contextDrariLix: DrariLixContext, idDoc: String, firm: Firm, storage: Storage, isStorageInTable: Boolean,
                            good: Good, timestamp: Long, onChanged: (GoodRest?) -> Unit) {
            // The rest is queried again whenever the document, firm, storage, good or timestamp
            // changes; isStorageInTable is not a key, so changing it alone does not requery.
            LaunchedEffect(idDoc, firm, storage, good, timestamp) {
                onChanged(
                        contextDrariLix.dbModel.getRest(
                                good, storage, if (UserSettings.isUseFirmInRests(contextDrariLix.db)) firm else null,
                                idDoc, isStorageInTable
                        )
                )
            }
        }

        /**
         * заполняем Intent данными, возвращаемыми активностью
         */
        fun getOutputIntent(contextDrarilix: DrariLixContext, state: StateOrderItem): Intent {
            val intent = Intent()
            with(state) {
                // REMOVE is added only when removal was chosen; otherwise the extra is absent.
                if (isRemovePressed)
                    intent.putExtra("REMOVE", true)
                intent.putExtra("SERIES", labels)
                intent.putExtra("BASE_PRICE", priceBase)

                // HAS_COUNT tells an empty count field apart from a count of 0, since COUNT itself
                // is always sent.
                intent.putExtra("HAS_COUNT", strCount.isNotBlank())
                intent.putExtra("COUNT", count ?: 0.0)
                intent.putExtra("BONUS", bonus ?: 0.0)
                // Client rest and facing are sent only when entered; text that fails to parse is
                // sent as 0.0.
                if (clientRest.isNotBlank()) {
                    intent.putExtra("CLIENT_REST", Formatter.parseDoubleOrNull(clientRest) ?: 0.0)
                }
                if (clientFacing.isNotBlank()) {
                    intent.putExtra("CLIENT_FACING", Formatter.parseDoubleOrNull(clientFacing) ?: 0.0)
                }
                intent.putExtra("UNIT_ID", unit.Id)
                intent.putExtra("PRICE_TYPE_ID", priceType.Id)
                // Requisites are passed through RequisitesUtils.removeInfo before being returned;
                // a null value is sent as empty text.
                requisites?.let  {
                    intent.putExtra("REQUISITES", RequisitesUtils.removeInfo(contextDrarilix, it))
                } ?: let {
                    intent.putExtra("REQUISITES", "")
                }
                intent.putExtra("STORAGE_ID", storage.Id)
                intent.putExtra("DISCOUNT_ID", discount.Id)
            }

            return intent
        }

        internal fun prepareOptionsMenu(menu: Menu, state: StateOrderItem, activity: AppCompatActivity) {
            // The hide-keyboard item is shown only in landscape and only while insets report the
            // soft keyboard as visible.
            ViewCompat.getRootWindowInsets(activity.findViewById<View>(android.R.id.content)!!.rootView).let { windowInsets ->
                val isKeyboardVisible = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        && windowInsets != null &&
                        windowInsets.isVisible(WindowInsetsCompat.Type.ime())

                menu.findItem(ru.pelsatro.R.id.menuHideKeyboard).isVisible = isKeyboardVisible
                // All four label items need both series support and an editable line.
                menu.findItem(ru.pelsatro.R.id.menuBarcodeAdd).isVisible = state.options.isUseSeries && state.options.isEditable
                menu.findItem(ru.pelsatro.R.id.menuBarcodeAddBad).isVisible = state.options.isUseSeries && state.options.isEditable
                menu.findItem(ru.pelsatro.R.id.menuBarcodeRemove).isVisible = state.options.isUseSeries && state.options.isEditable
                menu.findItem(ru.pelsatro.R.id.menuBarcodeRemoveAll).isVisible = state.options.isUseSeries && state.options.isEditable
                menu.findItem(ru.pelsatro.R.id.menuRemove).isVisible = state.options.isEditable
            }

        }

        internal fun createOptionsMenu(menuInflater: MenuInflater, menu: Menu) {
            menuInflater.inflate(ru.pelsatro.R.menu.order_item2, menu)
        }

        internal fun onOptionItemSelected(activity: AppCompatActivity, contextDrariLix: DrariLixContext, state: MutableState<StateOrderItem>,
                                          item: MenuItem, launcherCameraAdd: ManagedActivityResultLauncher<Intent, ActivityResult>,
                                          launcherCameraRemove: ManagedActivityResultLauncher<Intent, ActivityResult>,
                                          onClose: () -> Unit): Boolean {
            // Returns true for handled items and false for unknown ones, so other handlers can
            // process them.
            return when (item.itemId) {
                android.R.id.home -> {
                    onClose()
                    true
                }
                ru.pelsatro.R.id.menuRemove -> {
                    // Only sets a flag in the state; the removal itself is carried out by whatever
                    // observes isRemovePressed.
                    state.value = state.value.copy(isRemovePressed = true)
                    true
                }
                ru.pelsatro.R.id.menuBarcodeAdd -> {
                    scanBarcodesAdd(contextDrariLix, state.value, launcherCameraAdd)
                    true
                }
                ru.pelsatro.R.id.menuBarcodeAddBad -> {
                    // Adding bad labels uses the same camera launcher as normal adding.
                    scanBarcodesAddBad(contextDrariLix, state, launcherCameraAdd)
                    true
                }
                ru.pelsatro.R.id.menuBarcodeRemove -> {
                    scanBarcodesRemove(contextDrariLix, state, launcherCameraRemove)
                    true
                }
                ru.pelsatro.R.id.menuBarcodeRemoveAll -> {
                    // Removing all labels first asks for confirmation through a dialog flag in the
                    // state.
                    state.value = state.value.copy(isShowConfirmDeleteAllLabelsDlg = true)
                    true
                }
                ru.pelsatro.R.id.menuHideKeyboard -> {
                    val imm = ((contextDrariLix.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager))

                    // This branch returns the Boolean from hideSoftInputFromWindow instead of a
                    // fixed true.
                    imm.hideSoftInputFromWindow(activity.findViewById<View>(android.R.id.content)!!.windowToken, 0)
                }

                else -> false
            }
        }

        /**
         * Returns display text, not a number; an empty string means no plan can be shown.
         */
        internal fun getPlan(contextDrarilix: DrariLixContext, planExpr: String, strClientRest: String, good: Good, unit: GoodUnit,
                             planCalculator: ExpressionEvaluator): String {
            if (planExpr.isBlank()) {
                return ""
            }

            val clientRestCurrent = Formatter.parseDoubleOrNull(strClientRest)

            // A plan using the client rest variable cannot be worked out without a rest value, so
            // a rest label with "?" is shown instead.
            if (clientRestCurrent == null && planExpr.contains("КонОстаток")) {
                return "${contextDrarilix.context.getString(R.string.rest)} ?"
            }

            // The rest variable is set before each evaluation, with 0.0 when no rest is entered.
            planCalculator.setVariable("Rest", "КонОстаток", clientRestCurrent ?: 0.0)
            return try {
                // The result is parsed with the server number format and clamped at 0, then
                // rounded for goods that are not fractional, e.g. 3.6 becomes 4 and -2 becomes 0.
                val planValue = CommonFormats.formatDoubleToServer.parse(planCalculator.evaluate(planExpr)).let {
                    max(0.0, it?.toDouble() ?: 0.0)
                }.let {
                    if (!good.fract) {
                        it.roundToInt().toDouble()
                    } else {
                        it
                    }
                }
                // Any failure while parsing, evaluating or formatting leaves the plan empty rather
                // than stopping the screen.
                ru.drarilix.multiversion.Formatter.formatGoodBaseCount(planValue, good, unit, false, false, true,
                        contextDrarilix.dbParams.showRestAsUpSht())
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Text is stored only for a positive value that differs from the one the screen was opened
         * with, e.g. an opening COUNT of 2 edited to 3 stores "3", while leaving it at 2 stores
         * nothing.
         */
        internal fun storeLastValues(intentInput: Intent, state: StateOrderItem) {
            val countPrevious = intentInput.getDoubleExtra("COUNT", 0.0)
            val countCurrent = state.count ?: 0.0
            if (countCurrent > 0.0 && countCurrent != countPrevious) {
                storeLastValue(state.options.idTable.toString(), "Count", state.strCount)
            }
            val bonusPrevious = intentInput.getDoubleExtra("BONUS", 0.0)
            if (state.bonus ?: 0.0 > 0.0 && (state.bonus ?: 0.0) != bonusPrevious) {
                storeLastValue(state.options.idTable.toString(), "Bonus", state.strBonus)
            }
        }

        /**
         * The key joins table id and field name, so each table keeps its own last count and bonus;
         * apply() writes asynchronously.
         */
        private fun storeLastValue(idTable: String, idField: String, value: String) {
            Globals.context.getSharedPreferences("OrderItem", Context.MODE_PRIVATE)
                    .edit()
                    .putString("LastText_${idTable}_$idField", value)
                    .apply()
        }

        /**
         * Gives null when nothing was stored yet for this table and field.
         */
        private fun restoreLastValue(idTable: String, idField: String): String? {
            return Globals.context.getSharedPreferences("OrderItem", Context.MODE_PRIVATE)
                    .getString("LastText_${idTable}_$idField", null)
        }

        /**
         * Matches any character other than digits, dot, comma or minus; a single match makes the
         * text invalid.
         */
        private val reInvalidCount by lazy { Regex("[^0-9.,-]") }
        /**
         * Matches any arithmetic sign, marking the count text as an expression still to be
         * calculated.
         */
        private val reCompleteExpression by lazy { Regex("[+\\-*/%]") }
    }
}
