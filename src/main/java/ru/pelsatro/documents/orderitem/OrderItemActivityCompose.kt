/*
 * An Android activity for editing one good's line in a document: count, bonus, client rests and
 * facing, unit, price type, discount, storage and scanned marking codes (labels). onCreate parses
 * the starting intent into a StateOrderItem and keeps it in a single saveable MutableState. The
 * app bar, the screen content, the two camera result callbacks and the hardware-scanner listener
 * all read and replace that one state with copy(). Editing ends through finish(), which checks the
 * fields, stores the last values and returns an output intent. The state is assigned inside
 * setContent, so listenerBarcode and finish() may only run after the first composition.
 */
package ru.pelsatro.documents.orderitem

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreInterceptKeyBeforeSoftKeyboard
import androidx.compose.ui.res.stringResource
import kotlinx.parcelize.Parcelize
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.ui.ScrolloutScaffold
import ru.drarilix.common.widgets.rememberDecimalKeyboardState
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeListener
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

/**
 * The action bar is switched off in init, before onCreate runs, because the screen draws its own
 * app bar in the scaffold's topBar slot.
 */
class OrderItemActivityCompose : DrariLixMaterialActivity() {
    init {
        noActionBar = true
    }

    /**
     * Names the values the caller can pass in the starting intent. In the shown code, onCreate
     * hands that intent only to OrderItemUtils.parseInputIntent.
     */
    enum class IntentInput {
        GOOD,
        FIRM,
        HISTORY,
        UNIT_ID,
        PRICE_TYPE_ID,
        COUNT,
        REST,
        BONUS,
        CLIENT_REST,
        CLIENT_FACING,
        REQUISITES,
        BASE_PRICE,
        PLAN,
        EDITABLE,
        PRICE_EDITABLE,
        TYPE_PRICE_EDITABLE,
        DISCOUNT_EDITABLE,
        USE_BONUS,
        USE_CLIENT_REST,
        USE_CLIENT_FACING,
        USE_HISTORY_PLAN,
        USE_REST,
        SHOW_ZERO_COUNT,
        TABLE_ID,
        CLIENT_ID,
        CHECK_CLIENT_REST,
        DISCOUNT_ID,
        STORAGE_ID,
        USE_STORAGE,
        STORAGE_EDITABLE,
        STORAGE_IN_TABLE,
        ID_DOC,
        SERIES,
        USE_SERIES,
        OTHER_LABELS,
        IS_CHECK_PRESENCE,
    }

    /** intent parameters returned when the end of editing */
    enum class IntentOutput {
        /**
         * Among the output names, REMOVE sits next to the edited values, so one result intent can
         * carry either a removal or the new line values.
         */
        REMOVE,
        UNIT_ID,
        PRICE_TYPE_ID,
        HAS_COUNT,
        COUNT,
        BONUS,
        CLIENT_REST,
        CLIENT_FACING,
        BASE_PRICE,
        REQUISITES,
        STORAGE_ID,
        DISCOUNT_ID,
        SERIES,
    }

    data class RequisiteBindObject(
        @JvmField val good: Good,
        @JvmField val unit: GoodUnit,
    )

    companion object {
        /**
         * Selects what listenerBarcode does with a hardware scan. ADD and ADD_BAD both call
         * addLabel, with checkLabels true and false respectively. REMOVE calls removeLabel. NONE
         * drops the scan before any state is touched.
         */
        enum class ScanLabelMode {
            NONE,
            ADD,
            ADD_BAD,
            REMOVE,
        }

        /**
         * Errors of the numeric fields. The state keeps one of these, or null, for each of count,
         * bonus, client rest, facing and price.
         */
        enum class NumberError {
            INVALID_VALUE,
            INSUFFICIENT_OF_GOODS,
            GOOD_NOT_FRACTIONAL,
            CALCULATE_EXPRESSION;

            /**
             * INSUFFICIENT_OF_GOODS is the only non-critical case. The other three mark a value
             * that cannot be used. The when has no else branch, so adding a constant fails to
             * compile until it is classified here.
             */
            val isCritical: Boolean
                get() {
                    return when (this) {
                        INVALID_VALUE -> true
                        CALCULATE_EXPRESSION -> true
                        GOOD_NOT_FRACTIONAL -> true
                        INSUFFICIENT_OF_GOODS -> false
                    }
                }

            @get:StringRes
            val stringResId: Int
                get() {
                    return when (this) {
                        INVALID_VALUE -> R.string.msgInvalidValue
                        INSUFFICIENT_OF_GOODS -> R.string.msgInsufficientOfGood
                        GOOD_NOT_FRACTIONAL -> R.string.msgErrorFractional
                        CALCULATE_EXPRESSION -> R.string.msgErrorCompleteExpression
                    }

                }
        }

        @Parcelize
        data class Options(
            val isEditable: Boolean,
            val isStorageEditable: Boolean,
            val isStorageInTable: Boolean,
            val isPricetypeEditable: Boolean,
            val isPriceEditable: Boolean,
            val isDiscountEditable: Boolean,
            val isShowZeroCount: Boolean,
            val isUseSeries: Boolean,
            val isUseStorage: Boolean,
            val isUseBonus: Boolean,
            val isUseRest: Boolean,
            val isUseClientRest: Boolean,
            val isUseFacing: Boolean,
            val isUseHistoryPlan: Boolean,
            val isUseDiscount: Boolean,
            val isCheckClientRest: Boolean,
            val idTable: Int,
            val idDoc: String,
            val planExpr: String,
            val history: String,
            val labelClientRest: String,
            val labelClientFacing: String,
            val isCheckPresence: Boolean,
            /** The line came with a count or bonus, so it is already in the document (Operation.UPDATE). */
            val isUpdate: Boolean = false,
            /** Goods with TNVED codes are checked for Vetis (Меркурий) marks on save. */
            val isUseVetis: Boolean = false,
            /** The good is an IVMS good: saving always goes through the marks check. */
            val goodIvms: Boolean = false,
        ) : Parcelable {
            /** The line may be removed wherever it may be edited, as the Remove menu item. */
            val isForRemove: Boolean
                get() = isEditable

            /** The rests of goods at the client must be taken when the line is saved (CHECK_CLIENT_REST). */
            val goodsRemainingOption: Boolean
                get() = isCheckClientRest
        }

        /** One series (marking code) of the line and its quantity as text. */
        data class Series(
            val code: String,
            val quantity: String,
        )

        /** parameter states used in the UI */
        @Parcelize
        data class StateOrderItem(
            val options: Options,
            val firm: Firm,
            val client: Client,
            val good: Good,
            val storage: Storage,
            val strCount: String,
            val count: Double?,
            val countLast: String?,
            val errorCount: NumberError?,
            val strBonus: String,
            val bonus: Double?,
            val bonusLast: String?,
            val errorBonus: NumberError?,
            val clientRest: String,
            val errorClientRest: NumberError?,
            val clientFacing: String,
            val errorClientFacing: NumberError?,
            val unit: GoodUnit,
            val priceType: PriceType,
            val discount: Discount,
            val priceBase: Double,
            val strPrice: String,
            val errorPrice: NumberError?,
            val requisites: String?,
            val labels: Array<String>,
            val otherLabels: Array<String>,
            val isRemovePressed: Boolean,
            val timestamp: Long,
            val isShowConfirmDeleteItemDlg: Boolean,
            val isShowConfirmDeleteAllLabelsDlg: Boolean,
            val idxTab: Int,
            val isScanLabelsInProgress: Boolean,
            val operationWithLabels: String,
            val error: String?,
            val modeScanLabel: ScanLabelMode,
            val presence: GoodRest?,
            /** The user pressed save in the app bar; cleared again when the save is refused. */
            val isUserClickSave: Boolean = false,
            /** Set to SUCCEEDED when a save passed its checks; the activity then closes. */
            val result: Result? = null,
        ) : Parcelable {
            /** The edited count text. */
            val quantity: String
                get() = strCount

            /** The scanned marking codes (labels), each with the number of times it was scanned. */
            val series: Map<String, Series>
                get() = labels.groupBy { it }.mapValues { (code, list) -> Series(code, list.size.toString()) }

            /** The options that govern the save checks. */
            val option: Options?
                get() = options

            /** DELETE once removal was requested, UPDATE for a line already in the document, else ADD. */
            val operation: Operation
                get() = when {
                    // Removal is checked first, so a line that was already in the document and
                    // then removed reports DELETE, not UPDATE.
                    isRemovePressed -> Operation.DELETE
                    options.isUpdate -> Operation.UPDATE
                    else -> Operation.ADD
                }

            /** copy() in the terms of the app bar: quantity sets the count, series the labels, DELETE requests removal. */
            fun copy(operation: Operation, quantity: String, series: Map<String, Series>): StateOrderItem = copy(
                isRemovePressed = operation == Operation.DELETE,
                strCount = quantity,
                count = Formatter.parseDoubleOrNull(quantity),
                labels = series.values.flatMap { s -> List(s.quantity.toDoubleOrNull()?.toInt() ?: 0) { s.code } }.toTypedArray(),
            )

            // equals is written out because the data class default would compare the labels and
            // otherLabels arrays by reference. mutableStateOf uses structural equality, so this
            // version lets a copy with equal content count as unchanged and skip recomposition.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Comparing javaClass rather than using `is` keeps equals symmetric if a subclass
                // ever appears.
                if (javaClass != other?.javaClass) return false

                other as StateOrderItem

                if (options != other.options) return false
                if (firm != other.firm) return false
                if (client != other.client) return false
                if (good != other.good) return false
                if (storage != other.storage) return false
                if (strCount != other.strCount) return false
                if (count != other.count) return false
                if (countLast != other.countLast) return false
                if (errorCount != other.errorCount) return false
                if (strBonus != other.strBonus) return false
                if (bonus != other.bonus) return false
                if (bonusLast != other.bonusLast) return false
                if (errorBonus != other.errorBonus) return false
                if (clientRest != other.clientRest) return false
                if (errorClientRest != other.errorClientRest) return false
                if (clientFacing != other.clientFacing) return false
                if (errorClientFacing != other.errorClientFacing) return false
                if (unit != other.unit) return false
                if (priceType != other.priceType) return false
                if (discount != other.discount) return false
                if (priceBase != other.priceBase) return false
                if (strPrice != other.strPrice) return false
                if (errorPrice != other.errorPrice) return false
                if (requisites != other.requisites) return false
                // contentEquals compares the arrays element by element and in order. The same
                // codes in a different order are therefore a different state.
                if (!labels.contentEquals(other.labels)) return false
                if (!otherLabels.contentEquals(other.otherLabels)) return false
                if (isRemovePressed != other.isRemovePressed) return false
                if (timestamp != other.timestamp) return false
                if (isShowConfirmDeleteItemDlg != other.isShowConfirmDeleteItemDlg) return false
                if (isShowConfirmDeleteAllLabelsDlg != other.isShowConfirmDeleteAllLabelsDlg) return false
                if (idxTab != other.idxTab) return false
                if (isScanLabelsInProgress != other.isScanLabelsInProgress) return false
                if (operationWithLabels != other.operationWithLabels) return false
                if (error != other.error) return false
                if (modeScanLabel != other.modeScanLabel) return false
                if (isUserClickSave != other.isUserClickSave) return false
                if (result != other.result) return false
                // presence is compared last and its result returned directly. Every field declared
                // in the constructor is covered, which keeps equals in step with hashCode.
                return presence == other.presence
            }

            // hashCode must agree with equals. It folds each field in the same order with the
            // usual multiplier 31, and a null field adds 0.
            override fun hashCode(): Int {
                var result = options.hashCode()
                result = 31 * result + firm.hashCode()
                result = 31 * result + client.hashCode()
                result = 31 * result + good.hashCode()
                result = 31 * result + storage.hashCode()
                result = 31 * result + strCount.hashCode()
                result = 31 * result + (count?.hashCode() ?: 0)
                result = 31 * result + (countLast?.hashCode() ?: 0)
                result = 31 * result + (errorCount?.hashCode() ?: 0)
                result = 31 * result + strBonus.hashCode()
                result = 31 * result + (bonus?.hashCode() ?: 0)
                result = 31 * result + (bonusLast?.hashCode() ?: 0)
                result = 31 * result + (errorBonus?.hashCode() ?: 0)
                result = 31 * result + clientRest.hashCode()
                result = 31 * result + (errorClientRest?.hashCode() ?: 0)
                result = 31 * result + clientFacing.hashCode()
                result = 31 * result + (errorClientFacing?.hashCode() ?: 0)
                result = 31 * result + unit.hashCode()
                result = 31 * result + priceType.hashCode()
                result = 31 * result + discount.hashCode()
                result = 31 * result + priceBase.hashCode()
                result = 31 * result + strPrice.hashCode()
                result = 31 * result + (errorPrice?.hashCode() ?: 0)
                result = 31 * result + (requisites?.hashCode() ?: 0)
                // contentHashCode hashes the array contents, matching contentEquals. Two states
                // with equal labels in equal order therefore hash alike.
                result = 31 * result + labels.contentHashCode()
                result = 31 * result + otherLabels.contentHashCode()
                result = 31 * result + isRemovePressed.hashCode()
                result = 31 * result + timestamp.hashCode()
                result = 31 * result + isShowConfirmDeleteItemDlg.hashCode()
                result = 31 * result + isShowConfirmDeleteAllLabelsDlg.hashCode()
                // idxTab is already an Int, so its value is added without a hashCode call.
                result = 31 * result + idxTab
                result = 31 * result + isScanLabelsInProgress.hashCode()
                result = 31 * result + operationWithLabels.hashCode()
                result = 31 * result + (error?.hashCode() ?: 0)
                result = 31 * result + modeScanLabel.hashCode()
                result = 31 * result + (presence?.hashCode() ?: 0)
                result = 31 * result + isUserClickSave.hashCode()
                // `this.result` is needed because the local accumulator named result shadows the
                // property here.
                result = 31 * result + (this.result?.hashCode() ?: 0)
                return result
            }
        }

        /**
         * Builds the rest text for a good in the given unit. When the good has a positive minimum
         * per unit from getMinEdProd, that minimum is appended. For example, a minimum of 6.0 adds
         * ", min " followed by 6.0 as formatted by the common Formatter.formatDoubleTrimZeros. A
         * minimum of 0.0 or less leaves the plain rest text.
         */
        internal fun formatRest(
            contextDrariLix: DrariLixContext,
            rest: GoodRest,
            good: Good,
            unit: GoodUnit,
        ): String {
            val minEdProd = good.getMinEdProd(unit)

            return if (minEdProd <= 0.0) {
                // The multiversion Formatter is written out in full because the imported name
                // Formatter refers to ru.drarilix.common.Formatter. The same applies to the call
                // in the other branch.
                ru.drarilix.multiversion.Formatter.formatGoodBaseCount(
                    context = contextDrariLix.context,
                    goodRest = rest,
                    good = good,
                    unit = unit,
                    isWithBaseUnitName = false,
                    isWithBaseCount = false,
                    isBaseCountOnly = false,
                    showUpSht = contextDrariLix.dbParams.showRestAsUpSht(),
                )
            } else {
                // This branch makes the same call as the one above and only adds the minimum
                // suffix, so both branches must change together.
                ru.drarilix.multiversion.Formatter.formatGoodBaseCount(
                    context = contextDrariLix.context,
                    goodRest = rest,
                    good = good,
                    unit = unit,
                    isWithBaseUnitName = false,
                    isWithBaseCount = false,
                    isBaseCountOnly = false,
                    showUpSht = contextDrariLix.dbParams.showRestAsUpSht(),
                ) + ", min " + Formatter.formatDoubleTrimZeros(minEdProd)
            }
        }
    }

    /**
     * Set in setContent from rememberSaveable. Reading it earlier throws
     * UninitializedPropertyAccessException, which covers finish() and scans delivered before the
     * first composition.
     */
    private lateinit var state: MutableState<StateOrderItem>

    /**
     * Receives scans from ExternalBarcodeSource while series are in use. It is one object for the
     * activity's lifetime, which keeps the DisposableEffect key in onCreate stable.
     */
    private val listenerBarcode = object : BarcodeListener {
        override fun onBarcodeScanned(barcode: Barcode) {
            // Takes a barcode-editing snapshot of the current state. The label helpers work on
            // that snapshot and return a new one, rather than writing the MutableState themselves.
            var lastState = OrderItemUtils.createBarcodeState(state = state.value)
            val modeScanLabel = state.value.modeScanLabel
            // Each branch returns a pair, destructured into the new snapshot and the scan result
            // that applyBarcodeState reports on.
            val (newState, result) = when (modeScanLabel) {
                ScanLabelMode.ADD -> {
                    OrderItemUtils.addLabel(
                        good = state.value.good,
                        state = lastState,
                        barcode = barcode.barcode,
                        checkLabels = true,
                    )
                }

                ScanLabelMode.REMOVE -> {
                    OrderItemUtils.removeLabel(
                        good = state.value.good,
                        state = lastState,
                        barcode = barcode.barcode,
                    )
                }

                ScanLabelMode.ADD_BAD -> {
                    OrderItemUtils.addLabel(
                        good = state.value.good,
                        state = lastState,
                        barcode = barcode.barcode,
                        checkLabels = false,
                    )
                }

                // In NONE mode the scan is ignored and nothing is written to the state.
                ScanLabelMode.NONE -> return
            }

            lastState = newState
            // applyBarcodeState writes the snapshot and the outcome back into the shared state.
            // The check below therefore sees the labels left after this scan.
            OrderItemUtils.applyBarcodeState(
                context = this@OrderItemActivityCompose,
                scanResult = result,
                stateBarcode = lastState,
                state = state,
            )

            if (modeScanLabel == ScanLabelMode.REMOVE
                && state.value.labels.isEmpty()
            ) {
                // При удалении всех ШК автоматически переключаемся обратно в режим приемки
                OrderItemUtils.addLabels(state = state)
            }
        }
    }

    /**
     * The opt-in covers onPreInterceptKeyBeforeSoftKeyboard, an experimental Compose UI modifier
     * used on the content column.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires an open current database. The `!!` throws NullPointerException if
        // Globals.CurrentDatabase or its Database is null.
        val contextDrariLix = DrariLixContext(
            context = this,
            dbParams = Globals.CurrentDatabase!!,
            db = Globals.CurrentDatabase!!.Database!!,
        )

        // This parsed state is only the initial value. After recreation, rememberSaveable restores
        // the saved state and this value is not used.
        val initialState = OrderItemUtils.parseInputIntent(
            contextDrariLix = contextDrariLix,
            intent = intent,
        )
        // Runs on every onCreate, including after recreation, because it sits before setContent
        // and does not check savedInstanceState.
        OrderItemUtils.showGoodMessages(
            context = this,
            good = initialState.good,
        )

        setContent {
            // These vals are declared before their values exist. Kotlin allows the deferred
            // assignment because each one is assigned exactly once, further down.
            val launcherCameraAdd: ManagedActivityResultLauncher<Intent, ActivityResult>
            val launcherCameraRemove: ManagedActivityResultLauncher<Intent, ActivityResult>

            // Keyed on contextDrariLix so that the callback handed to the launcher keeps a valid
            // database context.
            val onCameraAdded = remember(contextDrariLix) {
                { activityResult: ActivityResult ->
                    val data = activityResult.data
                    // A cancelled scan, or one without result data, leaves the state unchanged.
                    if (activityResult.resultCode == Activity.RESULT_OK && data != null) {
                        // The camera screen returns its codes as a string array under the extra
                        // "SCAN_RESULT". Each code is appended once per occurrence.
                        val result = data.getStringArrayExtra("SCAN_RESULT")
                        if (result != null) {
                            state.value = state.value.copy(
                                labels = state.value.labels + result
                            )
                            // quantity is the line's current total, count plus bonus, with a
                            // missing value taken as 0.
                            val quantity = (state.value.count ?: 0.0) +
                                    (state.value.bonus ?: 0.0)
                            val newQuantity = state.value.labels.size.toDouble()

                            // The count is only ever raised, never lowered, so that count plus
                            // bonus covers the number of labels. For example, count 2, bonus 1 and
                            // five labels give quantity 3 and newQuantity 5. addedQuantity is then
                            // 5 + 2 - 3 = 4, so count becomes 4 and the total 5.
                            if (newQuantity > quantity) {
                                val addedQuantity = newQuantity + (state.value.count ?: 0.0) - quantity.toDouble()

                                // When zero counts are hidden by isShowZeroCount being false, a
                                // result of exactly 0.0 is stored as an empty string rather than
                                // as formatted text.
                                state.value = state.value.copy(
                                    strCount = if (!state.value.options.isShowZeroCount &&
                                        addedQuantity == 0.0
                                    ) {
                                        ""
                                    } else {
                                        Formatter.formatDoubleTrimZeros(addedQuantity)
                                    },
                                    count = addedQuantity,
                                )
                            }

                            // Only the first code of the batch is matched against label masks to
                            // pick a unit. mustHaveRests restricts the search to goods with rests.
                            if (result.isNotEmpty()) {
                                // Найдет единицу, попадающую на маску данной этикетки
                                val labelGoods = BarcodeUtils.findGoodsByLabel(
                                    con = contextDrariLix,
                                    alreadyUsedLabels = emptyList(),
                                    label = result[0],
                                    mustHaveRests = true,
                                )
                                // Only a match for the good being edited is taken. A label that
                                // fits other goods does not change the line.
                                val labelGoodApplied = labelGoods.find {
                                    it.good == state.value.good
                                }

                                // With no match the current unit stays as it is.
                                if (labelGoodApplied != null) {
                                    state.value = state.value.copy(
                                        unit = labelGoodApplied.unit
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The callback only touches the state, so it needs no key for remember.
            val onCameraRemoved = remember {
                { activityResult: ActivityResult ->
                    val data = activityResult.data
                    if (activityResult.resultCode == Activity.RESULT_OK && data != null) {
                        val result = data.getStringArrayExtra("SCAN_RESULT")
                        if (result != null) {
                            // Every occurrence of each returned code is taken out of labels. The
                            // count is not changed here, unlike in the adding callback.
                            state.value = state.value.copy(
                                labels = state.value.labels.subtract(result.toSet()).toTypedArray()
                            )
                        }
                    }
                }
            }

            // Launchers have to be registered on every composition and in the same order, which is
            // why both are created unconditionally here and handed to the app bar.
            launcherCameraAdd = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
                onResult = onCameraAdded,
            )

            launcherCameraRemove = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
                onResult = onCameraRemoved,
            )

            // StateOrderItem is Parcelable, so rememberSaveable can write it into the saved
            // instance state bundle. The field is set to the same remembered object on each
            // recomposition.
            state = rememberSaveable { mutableStateOf(initialState) }

            // The app bar ends editing through the state: result SUCCEEDED after a save that
            // passed its checks, operation DELETE after its delete button. The result is cleared
            // first, so a save refused by finish() can be pressed again.
            val isEditDone = state.value.result == Result.SUCCEEDED || state.value.operation == Operation.DELETE
            // Keyed on the boolean, so the effect runs again only when editing switches between
            // done and not done.
            LaunchedEffect(isEditDone) {
                if (isEditDone) {
                    // Clearing result and isUserClickSave before finish() means a save refused by
                    // the checks makes isEditDone false again, and the next press restarts the
                    // effect.
                    state.value = state.value.copy(result = null, isUserClickSave = false)
                    // The isFinishing check keeps finish() from running twice when the activity is
                    // already closing.
                    if (!isFinishing) finish()
                }
            }

            if (state.value.options.isUseSeries) {
                // The listener is attached while this effect is in the composition and detached in
                // onDispose, so scans stop reaching the state once the screen leaves.
                DisposableEffect(listenerBarcode) {
                    ExternalBarcodeSource.attachBarcodeListener(listenerBarcode)
                    onDispose { ExternalBarcodeSource.detachBarcodeListener(listenerBarcode) }
                }
            }
            // This runs on every recomposition while the mode is still NONE; addLabels is expected
            // to leave NONE, so scan mode is entered only once per series editing.
            if (state.value.options.isUseSeries &&
                state.value.modeScanLabel == ScanLabelMode.NONE
            ) {
                OrderItemUtils.addLabels(state = state)
            }
            // Records the good's Descr, prefixed with the editing message, in the user-action log.
            Log.logUserAction(
                "${getString(R.string.msgEditingGood)} ${state.value.good.Descr}"
            )

            DrariLixTheme {
                // One decimal-keyboard state is shared by the app bar and the content, so both
                // work on the same keyboard input.
                val decimalState = rememberDecimalKeyboardState()

                // The app bar's close action and the content's onClose both call finish(), so
                // every close goes through the checks below.
                ScrolloutScaffold(
                    topBar = {
                        OrderItemUi.AppBar(
                            contextDrariLix = contextDrariLix,
                            state = state,
                            stateKeyboard = decimalState,
                            launcherCameraAdd = launcherCameraAdd,
                            launcherCameraRemove = launcherCameraRemove,
                            onClose = { finish() },
                        )
                    }
                ) { paddings ->
                    Column(
                        modifier = Modifier
                            .padding(paddings)
                            .consumeWindowInsets(paddings)
                            .onPreInterceptKeyBeforeSoftKeyboard(onPreInterceptKeyBeforeSoftKeyboard = PreInterceptKeyHandler(activity = this))
                        ,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The tab row exists only for goods with series. Otherwise idxTab does not
                        // affect what is drawn here.
                        if (state.value.options.isUseSeries) {
                            // Tab 0 edits the line by count and tab 1 edits it by labels. Each
                            // tab's onClick only stores its index in the state.
                            TabRow(selectedTabIndex = state.value.idxTab) {
                                val countTabSelected = state.value.idxTab == 0
                                Tab(
                                    selected = countTabSelected,
                                    onClick = { state.value = state.value.copy(idxTab = 0) },
                                    text = {
                                        Text(text = stringResource(id = R.string.actionByCount))
                                    }
                                )

                                // The labels tab title is built from the whole state, so it can
                                // change as labels are scanned.
                                val labelsTabSelected = state.value.idxTab == 1
                                Tab(
                                    selected = labelsTabSelected,
                                    onClick = { state.value = state.value.copy(idxTab = 1) },
                                    text = {
                                        Text(text = OrderItemUtils.getLabelsTabTitle(state.value))
                                    }
                                )
                            }
                        }
                        // Content receives the same state and keyboard state as the app bar. Every
                        // edit therefore goes into the one MutableState and is saved with it.
                        OrderItemUi.Content(
                            contextDrariLix = contextDrariLix,
                            state = state,
                            stateKeyboard = decimalState,
                            onClose = { finish() },
                        )
                    }
                }
            }
        }
    }

    /**
     * Every closing path ends here. A read-only line returns RESULT_CANCELED with no data. A
     * removal skips the field checks. A save that fails checkFields returns early and keeps the
     * activity open.
     */
    override fun finish() {
        // A fresh context is built from the current database, with the same `!!` requirements as
        // in onCreate.
        val contextDrariLix = DrariLixContext(
            context = this,
            dbParams = Globals.CurrentDatabase!!,
            db = Globals.CurrentDatabase!!.Database!!,
        )
        // A line that cannot be edited returns nothing, so the caller does not change the
        // document.
        if (!state.value.options.isEditable) {
            setResult(RESULT_CANCELED)
            super.finish()
            return
        }

        if (!state.value.isRemovePressed) {
            // checkFields gets the state holder rather than a copy, plus the activity's root
            // content view. The view gives the checks a place in the layout to attach their
            // messages.
            val isEnabled = OrderItemUtils.checkFields(
                contextDrariLix = contextDrariLix,
                state = state,
                root = findViewById<android.view.View>(android.R.id.content)!!,
            )

            // Returning without super.finish() leaves the screen open with the state unchanged, so
            // the user can correct the fields.
            if (!isEnabled) {
                return
            }
        }

        val intentInput = intent

        // The last values are stored against the starting intent before the result is built. Both
        // calls read the same state.value.
        OrderItemUtils.storeLastValues(
            intentInput = intentInput,
            state = state.value,
        )

        // Removal and a successful save both return RESULT_OK. The output intent is built by
        // getOutputIntent from the final state.
        setResult(
            RESULT_OK,
            OrderItemUtils.getOutputIntent(
                contextDrarilix = contextDrariLix,
                state = state.value,
            )
        )
        // super.finish() is reached only after setResult, so the caller always receives the result
        // just set.
        super.finish()
    }
}
