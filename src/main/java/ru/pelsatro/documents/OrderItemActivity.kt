/*
 * Edits one order line for a good and hands the result back to the calling screen. The starting
 * Intent supplies the good, unit, price type, quantities, flags and plan expression; initWidgets
 * loads them into the bound widgets, and finish validates the fields and returns them through
 * setResult. onCreate must build the listener objects before initBinding and initView, because
 * initWidgets attaches them and they are lateinit. basePrice is held per base unit: the price
 * field shows it multiplied by the unit coefficient, and the price watcher divides it back.
 * Hardware digit, delete and enter keys are routed by keyListener into whichever EditText has
 * focus.
 */
package ru.pelsatro.documents

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.text.method.KeyListener
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.core.content.res.ResourcesCompat

import java.io.Serializable

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.text.Regex

import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonFormats
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.widgets.OnSelectedListener
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.GoodWithBarcodePhotoOwner
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.pelsatro.databinding.OrderItem54Binding

/**
 * Open so a subclass can swap the layout, extend widget setup, change the rest and plan display or
 * the returned Intent, and react through the empty hooks onSomeCountChanged and
 * onBasePriceChanged.
 */
open class OrderItemActivity : DrariLixMaterialActivity() {

    /**
     * Intent extra keys. INPUT_* keys are read in initWidgets and finish, and OUTPUT_* keys are
     * written in getOutputIntent. Several pairs share the same string, for example "Count" and
     * "UnitId".
     */
    companion object {
        @JvmField val INPUT_GOOD = "GoodId"
        @JvmField val INPUT_UNIT_ID = "UnitId"
        @JvmField val INPUT_COUNT = "Count"
        @JvmField val INPUT_BASE_PRICE = "BasePrice"
        @JvmField val INPUT_PRICE_TYPE_ID = "PriceTypeId"
        @JvmField val INPUT_BONUS = "Bonus"
        @JvmField val INPUT_REST = "Rest"
        @JvmField val INPUT_CLIENT_REST = "ClientRest"
        @JvmField val INPUT_CLIENT_FACING = "ClientFacing"
        @JvmField val INPUT_CLIENT_ID = "ClientId"
        @JvmField val INPUT_REQUISITES = "Requisites"
        @JvmField val INPUT_TABLE_ID = "TableId"
        @JvmField val INPUT_DISCOUNT_EDITABLE = "DiscountEditable"
        @JvmField val INPUT_PRICE_EDITABLE = "PriceEditable"
        @JvmField val INPUT_TYPE_PRICE_EDITABLE = "TypePriceEditable"
        @JvmField val INPUT_SHOW_ZERO_COUNT = "ShowZeroCount"
        @JvmField val INPUT_HISTORY = "History"
        @JvmField val INPUT_PLAN = "Plan"
        @JvmField val INPUT_USE_HISTORY_PLAN = "UseHistoryPlan"
        @JvmField val INPUT_USE_BONUS = "UseBonus"
        @JvmField val INPUT_USE_REST = "UseRest"
        @JvmField val INPUT_USE_CLIENT_REST_FACING = "UseClientRestFacing"
        @JvmField val INPUT_EDITABLE = "Editable"
        @JvmField val INPUT_CHECK_CLIENT_REST = "CheckClientRest"

        @JvmField val OUTPUT_BASE_PRICE = "BasePrice"
        @JvmField val OUTPUT_COUNT = "Count"
        @JvmField val OUTPUT_BONUS = "Bonus"
        @JvmField val OUTPUT_CLIENT_REST = "ClientRest"
        @JvmField val OUTPUT_CLIENT_FACING = "ClientFacing"
        @JvmField val OUTPUT_REQUISITES = "Requisites"
        @JvmField val OUTPUT_UNIT_ID = "UnitId"
        @JvmField val OUTPUT_REMOVE = "Remove"
        @JvmField val OUTPUT_HAS_COUNT = "HasCount"
    }

    // Bindings
    protected lateinit var bindingLayout: OrderItemBinding54

    // Current values
    protected var basePrice: Double = 0.0
    /**
     * Stock rest from INPUT_REST. It is set near the end of initWidgets, before initView calls
     * updateRestColor, which compares it with (count + bonus) times the unit coefficient.
     */
    private var rest: Double = 0.0
    /**
     * Taken from INPUT_EDITABLE with a default of true. When false, the count-type widgets and the
     * unit picker are disabled, the options menu is not inflated, and finish always returns
     * RESULT_CANCELED.
     */
    protected var editable: Boolean = false

    // State
    private var isRemovePressed: Boolean = false
    private var cancelPressed: Boolean = false

    // Colors
    protected var colorDefault: Int = 0
    /**
     * Text colour for a count below the minimum order quantity. colorDefault holds the theme's
     * foreground colour, used when the count is acceptable.
     */
    protected var colorBad: Int = 0

    // Input parameters
    var requisites: String? = ""
    /**
     * Currently selected unit. onUnitChanged replaces it, and its Id is returned as
     * OUTPUT_UNIT_ID.
     */
    lateinit var unit: GoodUnit
    /**
     * When false, updateRestColor shows a blank rest text and skips both colour checks.
     */
    protected var useRest: Boolean = true
    /**
     * Matches tab, newline and two other control characters. They are stripped from field text
     * before any number is parsed.
     */
    protected val regexSpecialSymbols: Regex = Regex("[\\t\\n\\u001E\\u001F]")
    /**
     * Plan expression from INPUT_PLAN. Null means no plan is shown; updateInfo evaluates it
     * against the client rest.
     */
    private var planExpr: String? = ""
    /**
     * Closed on every path of finish that reaches super.finish.
     */
    private val calculatorPlan: ExpressionEvaluator = ExpressionEvaluator(contextBase)

    // App data
    var firm: Firm? = null
    /**
     * Loaded in initWidgets from the INPUT_GOOD id.
     */
    lateinit var good: Good

    // Callbacks
    private lateinit var onPriceTypeChanged: OnSelectedListener
    /**
     * These listeners are assigned in onCreate before initView runs. Calling initWidgets earlier
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var onUnitChanged: OnSelectedListener
    private lateinit var onPriceChanged: TextWatcher
    private lateinit var onCountTextChanged: TextWatcher
    private lateinit var onClientRestChanged: TextWatcher
    private lateinit var onPriceFocusChanged: View.OnFocusChangeListener

    // Database
    protected val dbParams: DatabaseParams
    protected val db: SQLiteDatabase

    /**
     * Runs at construction. The !! throws a NullPointerException if no database is current when
     * the activity is instantiated.
     */
    init {
        dbParams = Globals.CurrentDatabase!!
        db = dbParams.Database
    }

    /**
     * Must run before initView, which calls setContentView with bindingLayout.root.
     */
    protected open fun initBinding() {
        val binding = OrderItem54Binding.inflate(layoutInflater)
        bindingLayout = OrderItemBinding54(binding)
    }

    /**
     * The colours are resolved before initWidgets and updateRestColor, because updateRestColor
     * applies colorDefault or colorBad. The rest text and plan are refreshed once here, since the
     * text watchers are attached after the initial values are written.
     */
    protected open fun initView(contextDrariLix: DrariLixContext) {
        setContentView(bindingLayout.root)

        // Общий цвет
        val data = TypedValue()
        // resolveRefs is true, so data.data holds the final colour value, which is then used as
        // the default count colour.
        theme.resolveAttribute(android.R.attr.colorForeground, data, true)
        colorDefault = data.data

        // Passing null as the theme means the colour comes from resources without theme
        // attributes.
        colorBad = ResourcesCompat.getColor(resources, R.color.unired, null)

        initWidgets(contextDrariLix)
        updateRestColor()
        updateInfo(contextDrariLix)
        showGoodMessages()
    }


    /**
     * Remove sets the flag and then goes through finish. When editable, the usual checks run
     * first, so an empty required field stops the removal as well; when not editable, the result
     * is RESULT_CANCELED. Otherwise getOutputIntent adds OUTPUT_REMOVE.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ru.pelsatro.R.id.menuRemove) {
            isRemovePressed = true
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The remove item is only offered when editable. Returning true always displays the menu, even
     * when it is empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Загрузка меню
        if (editable) {
            menuInflater.inflate(ru.pelsatro.R.menu.order_item, menu)
        }
        return true
    }

    /**
     * INPUT_GOOD, INPUT_UNIT_ID and INPUT_PRICE_TYPE_ID are required: each is read with !!, so a
     * missing extra throws. Every other extra has a default.
     */
    protected open fun initWidgets(contextDrariLix: DrariLixContext) {
        val intent = intent

        val goodId = intent.getStringExtra(INPUT_GOOD)!!
        good = Good.load(dbParams, db, goodId)
        Log.logUserAction("${getString(R.string.msgEditingGood)} ${good.Descr}")

        val unitId = intent.getStringExtra(INPUT_UNIT_ID)!!
        unit = GoodUnit.load(dbParams, db, good.Id, unitId)

        // Исходные значения
        val count = intent.getDoubleExtra(INPUT_COUNT, 0.0)
        // Bonus and client rest become null when their extra is absent, which keeps "not given"
        // apart from 0.0. A zero bonus is left blank, while a zero client rest is shown as text.
        val bonus = if (intent.hasExtra(INPUT_BONUS)) intent.getDoubleExtra(INPUT_BONUS, 0.0) else null
        val clientRest = if (intent.hasExtra(INPUT_CLIENT_REST)) intent.getDoubleExtra(INPUT_CLIENT_REST, 0.0) else null

        // Each usage flag defaults to true, and false hides the matching row or field.
        val useClientRestFacing = intent.getBooleanExtra(INPUT_USE_CLIENT_REST_FACING, true)
        if (!useClientRestFacing) {
            bindingLayout.rowClientRestFacing.visibility = View.GONE
        }

        val useHistoryPlan = intent.getBooleanExtra(INPUT_USE_HISTORY_PLAN, true)
        if (!useHistoryPlan) {
            bindingLayout.rowHistoryPlan.visibility = View.GONE
            bindingLayout.textPlan.visibility = View.GONE
        }

        // The flag can only switch rest display off; the field itself already starts as true.
        val useRest = intent.getBooleanExtra(INPUT_USE_REST, true)
        if (!useRest) {
            this.useRest = false
        }

        val useBonus = intent.getBooleanExtra(INPUT_USE_BONUS, true)
        if (!useBonus) {
            bindingLayout.editBonus.visibility = View.GONE
        }

        // Null when absent, so the facing field stays empty instead of showing 0.
        val clientFacing: Double? = if (intent.hasExtra(INPUT_CLIENT_FACING))
            intent.getDoubleExtra(INPUT_CLIENT_FACING, 0.0)
        else null

        // requisites is only overwritten when the extra exists, and it may still become null. The
        // requisites widget reads this field through reflection.
        if (intent.hasExtra(INPUT_REQUISITES)) {
            requisites = intent.getStringExtra(INPUT_REQUISITES)
        }

        // basePrice is per base unit, not per the selected unit; updateEditPrice multiplies it by
        // the unit coefficient for display.
        basePrice = intent.getDoubleExtra(INPUT_BASE_PRICE, 0.0)
        planExpr = intent.getStringExtra(INPUT_PLAN)
        editable = intent.getBooleanExtra(INPUT_EDITABLE, true)
        val priceEditable = intent.getBooleanExtra(INPUT_PRICE_EDITABLE, true)
        val typePriceEditable = intent.getBooleanExtra(INPUT_TYPE_PRICE_EDITABLE, true)

        // Unit
        bindingLayout.widgetUnit.set(unit)
        bindingLayout.widgetUnit.setOnSelectedListener(onUnitChanged)
        // The unit picker follows the editable flag, while price and price type have their own
        // flags.
        bindingLayout.widgetUnit.setEnabled(editable)

        // Good info
        bindingLayout.textGoodName.text = good.getFullName()
        val history = intent.getStringExtra(INPUT_HISTORY) ?: ""
        // A missing history becomes an empty string, so Html.fromHtml always gets non-null input.
        bindingLayout.textHistory.text = Html.fromHtml(history)

        // Price
        bindingLayout.editPrice.setEnabled(priceEditable)
        bindingLayout.editPrice.isFocusable = priceEditable
        // The price is written before onPriceChanged is attached, so this first setText does not
        // recompute basePrice.
        updateEditPrice(contextDrariLix)
        bindingLayout.editPrice.setOnFocusChangeListener(onPriceFocusChanged)
        bindingLayout.editPrice.addTextChangedListener(onPriceChanged)
        // The touch listener focuses the field and shows the cursor. It returns true, so the
        // EditText's own touch handling does not run.
        bindingLayout.editPrice.bindingLayout.textEdit.setOnTouchListener(onKeybDisabledCtrlTouch)
        bindingLayout.editPrice.setKeyListener(noVKeybListener)

        // Price Type
        val priceType = PriceType.load(dbParams, db, intent.getStringExtra(INPUT_PRICE_TYPE_ID)!!)
        bindingLayout.widgetPriceType.set(priceType)
        bindingLayout.widgetPriceType.setEnabled(typePriceEditable)
        bindingLayout.widgetPriceType.setFocusable(typePriceEditable)
        bindingLayout.widgetPriceType.setOnSelectedListener(onPriceTypeChanged)

        // Count
        if (intent.getBooleanExtra(INPUT_SHOW_ZERO_COUNT, false) || count != 0.0) {
            bindingLayout.editCount.setText(Formatter.formatDoubleTrimZeros(count))
        }
        // The decimal flag is set for fractional goods; the number class alone is integer-only
        // input.
        if (good.getFract()) {
            bindingLayout.editCount.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        } else {
            bindingLayout.editCount.setInputType(InputType.TYPE_CLASS_NUMBER)
        }
        bindingLayout.editCount.setEnabled(editable)
        bindingLayout.editCount.setFocusable(editable)
        bindingLayout.editCount.addTextChangedListener(onCountTextChanged)
        bindingLayout.editCount.bindingLayout.textEdit.setOnTouchListener(onKeybDisabledCtrlTouch)
        bindingLayout.editCount.setKeyListener(noVKeybListener)
        bindingLayout.editCount.setOnFocusChangeListener(onEditFocusChanged)
        // Requesting focus triggers onEditFocusChanged, which attaches the on-screen keyboard to
        // the count field.
        if (editable) {
            bindingLayout.editCount.requestFocus()
        }

        // Bonus
        bonus?.let {
            if (it != 0.0) {
                bindingLayout.editBonus.setText(Formatter.formatDoubleTrimZeros(it))
            }
        }
        if (good.getFract()) {
            bindingLayout.editBonus.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        } else {
            bindingLayout.editBonus.setInputType(InputType.TYPE_CLASS_NUMBER)
        }
        bindingLayout.editBonus.setEnabled(editable)
        bindingLayout.editBonus.setFocusable(editable)
        // Bonus shares the count watcher because the rest check compares count plus bonus against
        // the rest.
        bindingLayout.editBonus.addTextChangedListener(onCountTextChanged)
        bindingLayout.editBonus.bindingLayout.textEdit.setOnTouchListener(onKeybDisabledCtrlTouch)
        bindingLayout.editBonus.setKeyListener(noVKeybListener)
        bindingLayout.editBonus.setOnFocusChangeListener(onEditFocusChanged)

        // Client Rest
        clientRest?.let {
            bindingLayout.editClientRest.setText(Formatter.formatDoubleTrimZeros(it))
        }
        if (good.getFract()) {
            bindingLayout.editClientRest.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        } else {
            bindingLayout.editClientRest.setInputType(InputType.TYPE_CLASS_NUMBER)
        }
        bindingLayout.editClientRest.setEnabled(editable)
        bindingLayout.editClientRest.setFocusable(editable)
        // A client rest change re-evaluates the plan, since the plan expression may depend on it.
        bindingLayout.editClientRest.addTextChangedListener(onClientRestChanged)
        bindingLayout.editClientRest.bindingLayout.textEdit.setOnTouchListener(onKeybDisabledCtrlTouch)
        bindingLayout.editClientRest.setKeyListener(noVKeybListener)
        bindingLayout.editClientRest.setOnFocusChangeListener(onEditFocusChanged)

        // Client Facing
        clientFacing?.let {
            bindingLayout.editClientFacing.setText(Formatter.formatDoubleTrimZeros(it))
        }
        if (good.getFract()) {
            bindingLayout.editClientFacing.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        } else {
            bindingLayout.editClientFacing.setInputType(InputType.TYPE_CLASS_NUMBER)
        }
        bindingLayout.editClientFacing.setEnabled(editable)
        bindingLayout.editClientFacing.setFocusable(editable)
        bindingLayout.editClientFacing.bindingLayout.textEdit.setOnTouchListener(onKeybDisabledCtrlTouch)
        bindingLayout.editClientFacing.setKeyListener(noVKeybListener)
        bindingLayout.editClientFacing.setOnFocusChangeListener(onEditFocusChanged)

        // Long Description
        bindingLayout.textLongDescr.movementMethod = LinkMovementMethod.getInstance()
        val longDescr = good.getLongDescr().replace('\u000F', '\n')
        bindingLayout.textLongDescr.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(longDescr, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(longDescr)
        }

        // Requisites
        bindingLayout.widgetReq.setTableID(intent.getIntExtra(INPUT_TABLE_ID, -1))
        bindingLayout.widgetReq.setEnabled(editable)
        try {
            // getField finds only public fields, so requisites must stay public and keep its name.
            // On failure the error is logged and the widget stays unbound.
            bindingLayout.widgetReq.Bind(this, javaClass.getField("requisites"))
            bindingLayout.widgetReq.linkedObject = this
        } catch (e: Exception) {
            Log.logError(e)
        }

        // Client empty check
        val clientId = intent.getStringExtra(INPUT_CLIENT_ID)
        if (clientId != null && clientId.isEmpty()) {
            val dialog = AlertDialogBuilder(this)
            dialog.setTitle(R.string.error)
            dialog.setMessage(R.string.msgClientEmpty)
            dialog.setNegativeButton(R.string.ok, null)
            dialog.show().setOnDismissListener { finish() }
        }

        // WidgetPhotos
        val thisGood = Good.load(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, good.Id, clientId)
        val widgetPhotoOwner = GoodWithBarcodePhotoOwner(thisGood, arrayOf(unit))
        bindingLayout.widgetPhotos.set(widgetPhotoOwner)
        // Photos are saved as soon as a selection is made in the widget.
        bindingLayout.widgetPhotos.setOnSelectedListener { bindingLayout.widgetPhotos.save() }

        // Названия полей
        val labelBonus = UserSettings.getFieldBonusLabel(db)
        val labelClientRest = UserSettings.getFieldClientRestLabel(db)
        val labelClientFacing = UserSettings.getFieldClientFacingLabel(db)
        if (!labelBonus.isNullOrEmpty()) {
            bindingLayout.editBonus.setTitle(labelBonus)
        }
        if (!labelClientRest.isNullOrEmpty()) {
            bindingLayout.editClientRest.setTitle(labelClientRest)
        }
        if (!labelClientFacing.isNullOrEmpty()) {
            bindingLayout.editClientFacing.setTitle(labelClientFacing)
        }

        rest = intent.getDoubleExtra(INPUT_REST, 0.0)

        // Only the four quantity fields get hardware digit handling; the price field does not.
        bindingLayout.editCount.setOnKeyListener(keyListener)
        bindingLayout.editBonus.setOnKeyListener(keyListener)
        bindingLayout.editClientRest.setOnKeyListener(keyListener)
        bindingLayout.editClientFacing.setOnKeyListener(keyListener)
    }

    /**
     * Requires focus to be on an EditText, because the cast throws otherwise. A fresh
     * InputConnection commits the text with the cursor placed after it. Without a connection, the
     * text replaces the selection and the cursor moves to its end.
     */
    private fun appendTextToControl(text: String) {
        val control = currentFocus as EditText

        val outAttrs = EditorInfo()
        val inputConnection = control.onCreateInputConnection(outAttrs)
        if (inputConnection != null) {
            inputConnection.commitText(text, 1)
        }
        else {
            control.editableText.replace(control.selectionStart, control.selectionEnd, text)
            control.setSelection(control.selectionEnd, control.selectionEnd)
        }
    }

    /**
     * Without an InputConnection, only a non-UP delete is emulated. It removes the selection if
     * there is one, otherwise the last character of the text, wherever the cursor is. Example:
     * "12.5" becomes "12.".
     */
    private fun sendKeyEventToControl(event: KeyEvent) {
        val control = currentFocus as EditText

        val outAttrs = EditorInfo()
        val inputConnection = control.onCreateInputConnection(outAttrs)
        if (inputConnection != null) {
            inputConnection.sendKeyEvent(event)
        } else {
            if (event.action != KeyEvent.ACTION_UP) {
                if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                    val str = control.text
                    if (control.selectionStart != control.selectionEnd) {
                        str.replace(control.selectionStart, control.selectionEnd, "")
                    } else {
                        if (str.isNotEmpty()) {
                            str.delete(str.length - 1, str.length)
                        }
                    }
                }
            }
        }
    }

    /**
     * Listeners are built first as closures over contextDrariLix, then the binding is inflated and
     * the view initialised; initWidgets depends on this order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contextDrariLix = DrariLixContext(contextLocale, dbParams, db)

        // Leaving the price field rewrites it from basePrice, so a half-typed value is
        // reformatted. Entering it hands the field to the on-screen keyboard.
        onPriceFocusChanged = View.OnFocusChangeListener { view, hasFocus ->
            bindingLayout.keybMain.onEditFocused(if (hasFocus) view as EditText else null)
            if (!hasFocus) {
                updateEditPrice(contextDrariLix)
            }
        }
        // Choosing a price type discards any manually entered price and takes the good's base
        // price for that type.
        onPriceTypeChanged = OnSelectedListener {
            val priceType = bindingLayout.widgetPriceType.get()!!
            basePrice = good.getBasePrice(priceType.Id)

            updateEditPrice(contextDrariLix)
            updateInfo(contextDrariLix)
        }
        // basePrice stays the same, so the shown price scales with the coefficient. Example:
        // basePrice 10 with a new unit coefficient of 12 gives a shown price of 120. Rest, photos
        // and plan are refreshed for the new unit.
        onUnitChanged = OnSelectedListener {
            val newUnit = bindingLayout.widgetUnit.get()!!
            unit = newUnit
            updateEditPrice(contextDrariLix)
            updateRestColor()
            updateWidgetPhotos()
            updateInfo(contextDrariLix)
        }
        onPriceChanged = object : TextWatcher {
            override fun onTextChanged(x: CharSequence, start: Int, before: Int, count: Int) {
            }
            override fun beforeTextChanged(x: CharSequence, start: Int, count: Int, after: Int) {
            }
            // Converts the typed price to a per-base-unit value. Example: 120 typed with unit
            // coefficient 12 sets basePrice to 10. Text that cannot be parsed leaves basePrice
            // unchanged and does not notify the hook.
            override fun afterTextChanged(editable: Editable) {
                val str = editable.toString().replace(regexSpecialSymbols, "")

                runCatching { CommonFormats.formatSum.parse(str) }
                    .getOrNull()
                    ?.let {
                        val posPrice = it.toDouble()
                        val unit = bindingLayout.widgetUnit.get()!!
                        basePrice = posPrice / unit.getCoef()

                        onBasePriceChanged(contextDrariLix, basePrice)
                    }
            }
        }
        // Fires on every edit of count or bonus: first the rest colours are refreshed, then the
        // subclass hook runs.
        onCountTextChanged = object : TextWatcher {
            override fun onTextChanged(x: CharSequence, start: Int, before: Int, count: Int) {
                updateRestColor()
                onSomeCountChanged(contextDrariLix)
            }
            override fun afterTextChanged(x: Editable) {
            }
            override fun beforeTextChanged(x: CharSequence, start: Int, count: Int, after: Int) {
            }
        }
        onClientRestChanged = object : TextWatcher {
            override fun onTextChanged(x: CharSequence, start: Int, before: Int, count: Int) {
                updateInfo(contextDrariLix)
            }
            override fun afterTextChanged(x: Editable) {
            }
            override fun beforeTextChanged(x: CharSequence, start: Int, count: Int, after: Int) {
            }
        }

        initBinding()
        initView(contextDrariLix)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * Opens one dialog per matching message row for this good, all stacked at once. The cursor is
     * closed after the loop.
     */
    private fun showGoodMessages() {
        val query = "SELECT Author, Body FROM Messages WHERE TableID=4 AND ObjectID=?"
        val m_Database = Globals.CurrentDatabase!!
        val c = m_Database.Database.rawQuery(query, arrayOf(good.Id))
        while (c.moveToNext()) {
            val alert = AlertDialogBuilder(this)
            alert.setTitle(getString(R.string.msgMessageFrom) + " " + c.getString(0))
            alert.setMessage(c.getString(1))
            alert.show()
        }
        c.close()
    }

    /**
     * Returns defValue when the cleaned text cannot be parsed, for example an empty field.
     */
    protected fun parseDouble(strValue: String, defValue: Double): Double {
        val str = strValue.replace(regexSpecialSymbols, "")
        return runCatching { CommonFormats.formatSum.parse(str) }
            .getOrNull()
            ?.toDouble() ?: defValue
    }

    /**
     * Shows the rest for the current unit, adding the minimum order quantity when it is positive.
     * It then colours the count and rest texts.
     */
    protected open fun updateRestColor() {
        val textView = bindingLayout.textRest2
        if (!useRest) {
            textView.text = " "
            return
        }

        val minEdProd = good.getMinEdProd(unit)
        val dbparams = Globals.CurrentDatabase!!
        if (minEdProd <= 0) {
            textView.text = ru.drarilix.multiversion.Formatter.formatGoodBaseCount(
                rest, good, unit, true, false, true, dbparams.showRestAsUpSht()
            )
        } else {
            textView.text = (ru.drarilix.multiversion.Formatter.formatGoodBaseCount(
                rest, good, unit, true, false, true, dbparams.showRestAsUpSht()
            ) + " (min " + Formatter.formatDoubleTrimZeros(minEdProd) + " " + unit.Descr + ")")
        }

        val editCount = bindingLayout.editCount
        val editBonus = bindingLayout.editBonus
        val count = parseDouble(editCount.text.toString(), 0.0)
        val bonus = parseDouble(editBonus.text.toString(), 0.0)

        // Example: with a minimum of 6, a count of 4 turns colorBad. An empty count parses as 0
        // and is also marked when the minimum is positive.
        if (count < minEdProd) {
            editCount.setTextColor(colorBad)
        } else {
            editCount.setTextColor(colorDefault)
        }

        // Example: count 3, bonus 1 and coefficient 12 give 48, which exceeds a rest of 40 and
        // turns the text red.
        if ((count + bonus) * unit.getCoef() > rest) {
            textView.setTextColor(Color.RED)
        } else {
            val data = TypedValue()
            theme.resolveAttribute(android.R.attr.colorForeground, data, true)
            textView.setTextColor(data.data)
        }
    }

    private fun updateEditPrice(contextDrariLix: DrariLixContext) {
        val editPrice = bindingLayout.editPrice
        val unit = bindingLayout.widgetUnit.get()!!
        // Example: basePrice 10 and coefficient 12 show 120. Because the formatted text may be
        // rounded, re-parsing it alone would store a rounded basePrice; the save and restore below
        // keep the exact value.
        val posBasePrice = basePrice * unit.getCoef()
        // setText вызывает onPriceChanged, который пересчитывает basePrice; сохраняем точное значение
        val savedBasePrice = basePrice
        editPrice.setText(ru.drarilix.multiversion.Formatter.formatSum(contextDrariLix, posBasePrice, true, false))
        basePrice = savedBasePrice
    }

    /**
     * Rebuilds the photo owner for the new unit; the client id is read again from the starting
     * Intent.
     */
    private fun updateWidgetPhotos() {
        val clientId = intent.getStringExtra(INPUT_CLIENT_ID)
        val thisGood = Good.load(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, good.Id, clientId)
        val widgetPhotoOwner = GoodWithBarcodePhotoOwner(thisGood, arrayOf(unit))
        bindingLayout.widgetPhotos.set(widgetPhotoOwner)
    }

    /**
     * The plan text starts blank and stays blank if there is no expression or the evaluation
     * fails. An unparsable or empty client rest only shows "rest ?" when the expression mentions
     * КонОстаток.
     */
    protected open fun updateInfo(contextDrariLix: DrariLixContext) {
        val editClientRest = bindingLayout.editClientRest
        val textView = bindingLayout.textPlan
        textView.text = " "

        if (planExpr == null) {
            return
        }

        val strClientRest = editClientRest.text.toString().replace(regexSpecialSymbols, "")
        val clientRest: Double? = runCatching { CommonFormats.formatSum.parse(strClientRest) }
            .getOrNull()
            ?.toDouble()

        if (clientRest == null) {
            if (planExpr!!.contains("КонОстаток")) {
                textView.text = "${getString(R.string.rest)} ?"
            }
            return
        }

        // Binds the parsed client rest so the expression can refer to it before evaluation.
        calculatorPlan.setVariable("Rest", "КонОстаток", clientRest)
        try {
            if (planExpr!!.isNotEmpty()) {
                val strPlan = calculatorPlan.evaluate(planExpr!!)
                runCatching { CommonFormats.formatDoubleToServer.parse(strPlan) }
                    .getOrNull()
                    ?.toDouble()?.let {
                        // Negative plans clamp to 0, and non-fractional goods are rounded.
                        // Example: -2.4 becomes 0, and 7.6 becomes 8 for a piece good.
                        var plan = max(0.0, it)
                        if (!good.getFract()) {
                            plan = plan.roundToInt().toDouble()
                        }
                        val dbparams = Globals.CurrentDatabase!!
                        textView.text = ru.drarilix.multiversion.Formatter.formatGoodBaseCount(
                            plan, good, unit, false, false, true, dbparams.showRestAsUpSht()
                        ) + " " + unit.Descr
                    }
            }
        } catch (e: Exception) {
            // Игнорируем ошибки вычисления плана
        }
    }

    /**
     * Empty count and bonus become 0.0, and OUTPUT_HAS_COUNT tells an empty count apart from 0.
     * Client rest and facing are stored as Serializable, so an empty field yields a null extra
     * instead of 0.
     */
    protected open fun getOutputIntent(): Intent? {
        val intent = Intent()
        if (isRemovePressed) {
            intent.putExtra(OUTPUT_REMOVE, true)
        }
        val countStr = bindingLayout.editCount.text.toString().replace(regexSpecialSymbols, "")
        val bonusStr = bindingLayout.editBonus.text.toString().replace(regexSpecialSymbols, "")
        val clientRestStr = bindingLayout.editClientRest.text.toString().replace(regexSpecialSymbols, "")
        val clientFacingStr = bindingLayout.editClientFacing.text.toString().replace(regexSpecialSymbols, "")

        intent.putExtra(OUTPUT_BASE_PRICE, basePrice)
        intent.putExtra(OUTPUT_HAS_COUNT, countStr.isNotEmpty())
        intent.putExtra(OUTPUT_COUNT,
            runCatching { CommonFormats.formatWeight.parse(countStr) }.getOrNull()?.toDouble() ?: 0.0)
        intent.putExtra(OUTPUT_BONUS,
            runCatching { CommonFormats.formatWeight.parse(bonusStr) }.getOrNull()?.toDouble() ?: 0.0)
        intent.putExtra(OUTPUT_CLIENT_REST,
            runCatching { CommonFormats.formatWeight.parse(clientRestStr) }.getOrNull()?.toDouble() as Serializable?)
        intent.putExtra(OUTPUT_CLIENT_FACING,
            runCatching { CommonFormats.formatWeight.parse(clientFacingStr) }.getOrNull()?.toDouble() as Serializable?)
        intent.putExtra(OUTPUT_UNIT_ID, unit.Id)
        intent.putExtra(OUTPUT_REQUISITES, bindingLayout.widgetReq.get())
        return intent
    }

    /**
     * There are three paths. A non-editable screen is cancelled. Otherwise the checks run, and any
     * failure returns without finishing so the user can correct the input. A successful check
     * returns RESULT_OK with the output Intent.
     */
    override fun finish() {
        if (!editable) {
            setResult(RESULT_CANCELED)
            calculatorPlan.close()
            super.finish()
            return
        }

        if (!cancelPressed) {
            val msgEmptyReq = bindingLayout.widgetReq.checkRequiredFields()
            if (msgEmptyReq != null) {
                val msg = String.format(getString(R.string.msgFieldEmpty), msgEmptyReq)
                Log.alertError(this, msg)
                return
            }

            val checkClientRest = intent.getBooleanExtra(INPUT_CHECK_CLIENT_REST, false)
            // Trimming every character up to a space removes whitespace and control characters, so
            // a field holding only those counts as empty.
            val count = bindingLayout.editCount.text.toString().trim { it <= ' ' }
            val bonus = bindingLayout.editBonus.text.toString().trim { it <= ' ' }
            val clientRest = bindingLayout.editClientRest.text.toString().trim { it <= ' ' }
            val clientFacing = bindingLayout.editClientFacing.text.toString().trim { it <= ' ' }
            // When INPUT_CHECK_CLIENT_REST is set, the client rest must be filled in as soon as
            // any count, bonus or facing is entered.
            if (clientRest.isEmpty() && checkClientRest &&
                (count.isNotEmpty() || bonus.isNotEmpty() || clientFacing.isNotEmpty())
            ) {
                Log.alertError(this, R.string.msgMustTakeGoodRests)
                return
            }

            val minEdProd = good.getMinEdProd(unit)
            if (minEdProd > 0) {
                val countValue = parseDouble(
                    bindingLayout.editCount.text.toString().replace(regexSpecialSymbols, ""), 0.0
                )
                // An empty or zero count passes the check. Example: with a minimum of 6, a count
                // of 4 is rejected.
                if (countValue > 0 && countValue < minEdProd) {
                    val msg = String.format(
                        getString(R.string.msgMinEdProdRestriction),
                        Formatter.formatDoubleTrimZeros(minEdProd) + " " + unit.Descr
                    )
                    Log.alertError(this, msg)
                    return
                }
            }
        } else {
            // Вызывается при отмене.
            setResult(RESULT_CANCELED)
            calculatorPlan.close()
            super.finish()
            return
        }

        setResult(RESULT_OK, getOutputIntent())
        calculatorPlan.close()
        super.finish()
    }

    /**
     * Empty hooks for subclasses. They are called from the count and bonus watcher and from the
     * price watcher.
     */
    protected open fun onSomeCountChanged(contextDrariLix: DrariLixContext) {
    }

    protected open fun onBasePriceChanged(contextDrariLix: DrariLixContext, basePrice: Double) {
    }

    /**
     * Passes the focused EditText to the on-screen keyboard, and null when focus leaves it. As a
     * property initializer it already exists when onCreate runs initWidgets.
     */
    private val onEditFocusChanged = View.OnFocusChangeListener { view, hasFocus ->
        // Обращаемся к основной клавиатуре через bindingLayout (keybMain).
        bindingLayout.keybMain.onEditFocused(if (hasFocus) view as EditText else null)
    }

    /**
     * Reports TYPE_NULL and consumes every key. Back calls finish, which goes through the same
     * checks as Enter.
     */
    private val noVKeybListener: KeyListener = object : KeyListener {
        override fun onKeyDown(view: View, text: Editable, keyCode: Int, event: KeyEvent): Boolean {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
            }
            return true
        }

        override fun onKeyOther(view: View, text: Editable, event: KeyEvent): Boolean = true

        override fun clearMetaKeyState(view: View, content: Editable, states: Int) {}

        override fun getInputType(): Int = InputType.TYPE_NULL

        override fun onKeyUp(view: View, text: Editable, keyCode: Int, event: KeyEvent): Boolean = true
    }

    /**
     * Returns true so the touch is consumed after the field is focused and the cursor shown.
     */
    private val onKeybDisabledCtrlTouch = View.OnTouchListener { v, _ ->
        v.requestFocus()
        if (v is EditText) {
            v.isCursorVisible = true
        }
        true
    }

    /**
     * Acts only on ACTION_DOWN. Digits are inserted as typed, and comma, period and their numpad
     * keys all insert a dot. The listener returns false in every branch.
     */
    private var keyListener = View.OnKeyListener { _, keyCode, event ->

        if (event.action != KeyEvent.ACTION_DOWN)
            return@OnKeyListener false

        when (keyCode) {
            KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD,
            KeyEvent.KEYCODE_NUMPAD_DOT, KeyEvent.KEYCODE_NUMPAD_COMMA -> {
                appendTextToControl(".")
            }
            KeyEvent.KEYCODE_0 -> {
                appendTextToControl("0")
            }
            KeyEvent.KEYCODE_1 -> {
                appendTextToControl("1")
            }
            KeyEvent.KEYCODE_2 -> {
                appendTextToControl("2")
            }
            KeyEvent.KEYCODE_3 -> {
                appendTextToControl("3")
            }
            KeyEvent.KEYCODE_4 -> {
                appendTextToControl("4")
            }
            KeyEvent.KEYCODE_5 -> {
                appendTextToControl("5")
            }
            KeyEvent.KEYCODE_6 -> {
                appendTextToControl("6")
            }
            KeyEvent.KEYCODE_7 -> {
                appendTextToControl("7")
            }
            KeyEvent.KEYCODE_8 -> {
                appendTextToControl("8")
            }
            KeyEvent.KEYCODE_9 -> {
                appendTextToControl("9")
            }
            KeyEvent.KEYCODE_DEL -> {
                // Delete is sent as a down and up pair; the fallback path acts only on the down
                // event.
                sendKeyEventToControl(KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_DEL))
                sendKeyEventToControl(KeyEvent(KeyEvent.ACTION_UP,  KeyEvent.KEYCODE_DEL))
            }
            // Enter goes through finish, so the same checks as closing the screen apply.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                finish()
            }
            else -> {
                false
            }
        }
        false
    }
}
