/*
 * Hosts an order-line editing screen inside a plain FrameLayout by embedding a ComposeView whose
 * state is one MutableState<StateOrderItem>, with the editing logic delegated to OrderItemUtils.
 * The host activity calls set(intent) to load the line, forwards menu creation, preparation and
 * selection here, and reads the result back with get(). Labels arrive in two ways: from an
 * external scanner through the barcode listener, or from camera activities through two result
 * launchers that add or remove labels. finish() validates and saves the last values into the input
 * intent before calling onClose.
 */
package ru.pelsatro.documents.orderitem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import java.util.Date
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeListener
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.multiversion.barcode.ExternalBarcodeSource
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
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.Options
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.ScanLabelMode
import ru.pelsatro.documents.orderitem.OrderItemActivityCompose.Companion.StateOrderItem

@Deprecated("Используйте OrderItemActivityCompose")
class OrderItemWidget : FrameLayout {

    /**
     * Built at construction from Globals.CurrentDatabase with non-null assertions, so the widget
     * can only be created while a database and its Database object are present.
     */
    private val contextDrariLix = DrariLixContext(
        context,
        Globals.CurrentDatabase!!,
        Globals.CurrentDatabase!!.Database!!
    )
    private val viewCompose = ComposeView(context)
    /**
     * Assigned inside the Compose content, so any access before that content has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var state: MutableState<StateOrderItem>
    /**
     * Both launchers are created in setContent and handed to OrderItemUtils.onOptionItemSelected,
     * which starts the camera scan for adding or removing labels.
     */
    private lateinit var launcherCameraAdd: ManagedActivityResultLauncher<Intent, ActivityResult>
    private lateinit var launcherCameraRemove: ManagedActivityResultLauncher<Intent, ActivityResult>
    /**
     * Invoked by finish() once the line is accepted, or at once when it is read-only.
     */
    var onClose: (() -> Unit)? = null
    /**
     * Input intent from set(); also the target that finish() writes the last values into.
     */
    private var intent: Intent? = null
    /**
     * Routes an external scan through OrderItemUtils by the current scan mode: ADD and ADD_BAD
     * both call addLabel and differ only in the boolean flag, while REMOVE calls removeLabel.
     */
    private val listenerBarcode = object : BarcodeListener {
        override fun onBarcodeScanned(barcode: Barcode) {
            val barcodeState = OrderItemUtils.createBarcodeState(state.value)
            val modeScanLabel = state.value.modeScanLabel

            val (newBarcodeState, labelScanResult) = when (modeScanLabel) {
                ScanLabelMode.ADD -> {
                    OrderItemUtils.addLabel(
                        state.value.good,
                        barcodeState,
                        barcode.barcode,
                        true
                    )
                }
                ScanLabelMode.ADD_BAD -> {
                    OrderItemUtils.addLabel(
                        state.value.good,
                        barcodeState,
                        barcode.barcode,
                        false
                    )
                }
                ScanLabelMode.REMOVE -> {
                    OrderItemUtils.removeLabel(
                        state.value.good,
                        barcodeState,
                        barcode.barcode
                    )
                }
                // With no active scan mode the barcode is dropped and the state is left untouched.
                ScanLabelMode.NONE -> return
            }

            // Applies the new barcode state and the scan result to the shared state in one step,
            // so later reads of state.value see the updated labels.
            OrderItemUtils.applyBarcodeState(context, labelScanResult, newBarcodeState, state)

            // After removing the last label, addLabels is called again, the same call set() makes
            // when series are used.
            if (modeScanLabel == ScanLabelMode.REMOVE &&
                state.value.labels.isEmpty()
            ) {
                OrderItemUtils.addLabels(state)
            }
        }
    }

    /**
     * Both constructors run init(), so the ComposeView is always the first child.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Re-registers the scanner listener only when an intent is loaded and series are used;
        // detaching first means attach starts from no existing registration of this listener.
        if (intent != null && state.value.options.isUseSeries) {
            ExternalBarcodeSource.detachBarcodeListener(listenerBarcode)
            ExternalBarcodeSource.attachBarcodeListener(listenerBarcode)
        }

        // The platform's own navigation and status bar heights are looked up by resource name in
        // the "android" package.
        val navigationBarHeightId = resources.getIdentifier(
            "navigation_bar_height",
            "dimen",
            "android"
        )
        val statusBarHeightId = resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )

        val navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId)
        val statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId)

        // Extend the widget under the status and navigation bars
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(0, -statusBarHeight, 0, -navigationBarHeight)
        }
    }

    /**
     * Detached before the superclass call, so scans stop reaching this widget once it leaves the
     * window.
     */
    override fun onDetachedFromWindow() {
        ExternalBarcodeSource.detachBarcodeListener(listenerBarcode)
        super.onDetachedFromWindow()
    }

    /**
     * Adds the ComposeView full size and sets its content, which creates the launchers and the
     * state holder.
     */
    private fun init() {
        addView(viewCompose, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        viewCompose.setContent {
            // On RESULT_OK, the labels in the "SCAN_RESULT" string array are appended; a missing
            // array changes nothing.
            launcherCameraAdd = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (!(result.resultCode != Activity.RESULT_OK)) {
                    val arrayOfLabels = result.data?.getStringArrayExtra("SCAN_RESULT")
                    if (arrayOfLabels != null) {
                        val newLabels = state.value.labels.plus(arrayOfLabels)
                        state.value = state.value.copy(labels = newLabels)

                        // Raise the count when there are more labels than items
                        val count = (state.value.count ?: 0.0) + (state.value.bonus ?: 0.0)
                        val labelsCount = state.value.labels.size.toDouble()
                        // The count grows only by the surplus of labels over count plus bonus:
                        // count 3, bonus 1 and 6 labels give newCount 3 + 6 - 4 = 5, so count plus
                        // bonus equals 6. strCount becomes empty only when the count is zero and
                        // isShowZeroCount is off.
                        if (labelsCount > count) {
                            val newCount = (state.value.count ?: 0.0) + labelsCount - count
                            state.value = state.value.copy(
                                count = newCount,
                                strCount = if (state.value.options.isShowZeroCount || newCount != 0.0) {
                                    Formatter.formatDoubleTrimZeros(newCount)
                                } else {
                                    ""
                                }
                            )
                        }

                        // The unit is taken from the first scanned label, and only if
                        // findGoodsByLabel returns an entry for the good being edited.
                        if (arrayOfLabels.isNotEmpty()) {
                            val storeDocs = BarcodeUtils.findGoodsByLabel(
                                contextDrariLix,
                                emptyList(),
                                arrayOfLabels.first(),
                                true
                            )
                            storeDocs.find {
                                it.good == state.value.good
                            }?.let {
                                state.value = state.value.copy(
                                    unit = it.unit
                                )
                            }
                        }
                    }
                }
            }

            // Removal uses set subtraction, so every matching label is dropped and any duplicates
            // among the remaining labels collapse into one, keeping the existing order.
            launcherCameraRemove = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (!(result.resultCode != Activity.RESULT_OK)) {
                    val arrayOfLabels = result.data?.getStringArrayExtra("SCAN_RESULT")
                    if (arrayOfLabels != null) {
                        val newLabels = state.value.labels.subtract(
                            arrayOfLabels.toList().toSet()
                        )
                        state.value = state.value.copy(labels = newLabels.toTypedArray())
                    }
                }
            }
            // Starts from empty firm, client, good, storage, unit, price type and discount with
            // scan mode NONE, and set() later replaces it with values parsed from the intent.
            state = remember { mutableStateOf(StateOrderItem(
                Options(
                    true, true, true, true, true, true,
                    false, false, false, false, false, false, false, false, false, false,
                    0, "", "", "", "", "", false
                ),
                Firm.getEmpty(contextDrariLix),
                Client.getEmpty(contextDrariLix),
                Good.getEmpty(contextDrariLix),
                Storage.getEmpty(contextDrariLix),
                "", null, null, null, "", null, null, null, "", null, "", null,
                GoodUnit.getEmpty(contextDrariLix),
                PriceType.getEmpty(contextDrariLix),
                Discount.getEmpty(contextDrariLix),
                0.0, "", null, "",
                arrayOf(),
                arrayOf(),
                false, Date().time, false, false, 0, false, "", null,
                ScanLabelMode.NONE,
                null
            )) }

            DrariLixTheme {
            }
        }
    }

    /**
     * Returns false and keeps the widget open only when an editable line is not being removed and
     * checkFields rejects it; read-only lines close without any check.
     */
    private fun finish(): Boolean {
        if (state.value.options.isEditable) {
            if (!state.value.isRemovePressed &&
                !OrderItemUtils.checkFields(contextDrariLix, state, this)
            ) {
                return false
            }

            // Last values are saved only when an intent was loaded by set().
            intent?.let {
                val stateValue = state.value
                OrderItemUtils.storeLastValues(it, stateValue)
            }
        }

        onClose?.invoke()
        return true
    }

    /**
     * Replaces the whole state from the intent and resets the listener: it is always detached, and
     * attached again with labels requested only when the parsed options enable series.
     */
    fun set(intent: Intent) {
        this.intent = intent
        state.value = OrderItemUtils.parseInputIntent(contextDrariLix, intent)
        ExternalBarcodeSource.detachBarcodeListener(listenerBarcode)
        if (state.value.options.isUseSeries) {
            ExternalBarcodeSource.attachBarcodeListener(listenerBarcode)
            OrderItemUtils.addLabels(state)
        }

        Log.logUserAction(context.getString(R.string.msgEditingGood) + " " + state.value.good.Descr)
        OrderItemUtils.showGoodMessages(context, state.value.good)
    }

    /**
     * Returns the result intent for editable lines and null for read-only ones, so callers can
     * tell the two apart.
     */
    fun get(): Intent? {
        return if (state.value.options.isEditable) {
            OrderItemUtils.getOutputIntent(contextDrariLix, state.value)
        } else {
            null
        }
    }

    fun createOptionsMenu(menuInflater: MenuInflater, menu: Menu) {
        OrderItemUtils.createOptionsMenu(menuInflater, menu)
    }

    /**
     * Menu preparation and selection only work when the context is an AppCompatActivity; otherwise
     * preparation does nothing and selection reports false.
     */
    fun prepareOptionsMenu(menu: Menu) {
        if (context is AppCompatActivity) {
            OrderItemUtils.prepareOptionsMenu(menu, state.value, context as AppCompatActivity)
        }
    }

    fun onOptionItemSelected(item: MenuItem): Boolean {
        if (context !is AppCompatActivity) {
            return false
        }

        return OrderItemUtils.onOptionItemSelected(
            context as AppCompatActivity,
            contextDrariLix,
            state,
            item,
            launcherCameraAdd,
            launcherCameraRemove,
        ) {
            // Passed as the close callback, so menu actions that close go through the same
            // validation and saving as finish().
            finish()
        }
    }
}
