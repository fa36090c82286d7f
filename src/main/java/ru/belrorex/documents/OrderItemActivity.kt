/*
 * Extends the base order-item screen with a storage picker, a discount picker and a field for the
 * discounted line sum, all reached through the OrderItemBinding55 wrapper that initBinding
 * creates. initWidgets reads the storage, the discount and the document id from the launch intent.
 * getRest uses a compiled SQL statement to total a good's stock, and updateRestColor colours the
 * rest text and the count field against that total. Each change of count, base price or info
 * recomputes the discounted sum, and getOutputIntent returns the chosen storage and discount ids.
 */
package ru.belrorex.documents

import android.content.Intent
import android.graphics.Color
import android.util.TypedValue
import android.os.Bundle
import android.database.sqlite.SQLiteStatement
import android.view.View
import ru.drarilix.common.CommonFormats
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.widgets.OnSelectedListener
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.belrorex.databinding.OrderItem55Binding

class OrderItemActivity : ru.pelsatro.documents.OrderItemActivity() {

    /**
     * Casts the base class's binding field, so it is valid only after initBinding has stored an
     * OrderItemBinding55 there.
     */
    private val bindingLayout55: OrderItemBinding55
        get() = bindingLayout as OrderItemBinding55

    /**
     * Input and output keys use the same strings, so an id read on input is written back under the
     * same extra name.
     */
    companion object {
        const val OUTPUT_STORAGE_ID = "StorageId"
        const val OUTPUT_DISCOUNT_ID = "DiscountId"
        const val INPUT_STORAGE_ID = "StorageId"
        const val INPUT_USE_STORAGE = "UseStorage"
        const val INPUT_STORAGE_EDITABLE = "StorageEditable"
        const val INPUT_DISCOUNT_ID = "DiscountId"
    }

    /**
     * Assigned in onCreate; reading it before that throws.
     */
    private lateinit var onDiscountChanged: OnSelectedListener

    override fun initBinding() {
        val binding = OrderItem55Binding.inflate(layoutInflater)
        bindingLayout = OrderItemBinding55(binding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = DrariLixContext(contextLocale, dbParams, db)
        // The listener keeps the context built here, so every discount change recomputes totals
        // with it.
        onDiscountChanged = OnSelectedListener { updateInfo(context) }
    }

    override fun onDestroy() {
        // The compiled statement holds database resources; nulling it means getRest would compile
        // a new one.
        statementRest?.close()
        statementRest = null
        super.onDestroy()
    }

    override fun initWidgets(contextDrariLix: DrariLixContext) {
        super.initWidgets(contextDrariLix)

        val intent = intent
        // A missing StorageId extra throws on the non-null assertion. The storage is loaded even
        // when its widget is hidden, because getRest and getOutputIntent both dereference it.
        storage = Storage.load(dbParams, db, intent.getStringExtra(INPUT_STORAGE_ID)!!)
        bindingLayout55.widgetStorage.setOnSelectedListener(onStorageChanged)
        // The widget is shown only when UseStorage is true, and it is enabled only when the screen
        // is editable and StorageEditable (default false) is also true.
        if (intent.getBooleanExtra(INPUT_USE_STORAGE, false)) {
            bindingLayout55.widgetStorage.set(storage)
            bindingLayout55.widgetStorage.visibility = View.VISIBLE
            bindingLayout55.widgetStorage.isEnabled = (editable
                    && intent.getBooleanExtra(INPUT_STORAGE_EDITABLE, false))
        } else bindingLayout55.widgetStorage.visibility = View.GONE

        bindingLayout55.widgetReq.updateForDefaultValues()

        // With a discount id, the discount is loaded and locked when DiscountEditable is false
        // (default true). Without one, a new Discount object is set rather than leaving the widget
        // empty, and the discount and sum fields are hidden.
        if (intent.hasExtra(INPUT_DISCOUNT_ID)) {
            val discountEditable = intent.getBooleanExtra("DiscountEditable", true)
            bindingLayout55.widgetDiscount.set(
                Discount.load(dbParams, db, intent.getStringExtra(INPUT_DISCOUNT_ID)!!)
            )
            bindingLayout55.widgetDiscount.isEnabled = discountEditable
            bindingLayout55.widgetDiscount.isFocusable = discountEditable
            bindingLayout55.widgetDiscount.setOnSelectedListener(onDiscountChanged)
        } else {
            bindingLayout55.widgetDiscount.set(Discount(dbParams, db))
            bindingLayout55.widgetDiscount.visibility = View.GONE
            bindingLayout55.editSum.visibility = View.GONE
        }

        // A missing DocId becomes an empty string, which getRest binds as the document to exclude.
        docId = intent.getStringExtra("DocId") ?: ""
    }

    private var docId = ""
    private var storage: Storage? = null
    /**
     * The rest query filters by storage, so a new storage is read from the widget and the rest is
     * recoloured.
     */
    private val onStorageChanged =
        OnSelectedListener {
            storage = bindingLayout55.widgetStorage.get()
            updateRestColor()
        }
    private var statementRest: SQLiteStatement? = null

    /**
     * Adds the stored rests from GoodRests to the movements in GoodActions, leaving out this
     * document's own movements. An empty firm parameter turns off the firm filter.
     */
    private fun getRest(): Double {
        if (statementRest == null) {
            statementRest = db.compileStatement(""" 
                    SELECT SUM(Rest)*1000
                    FROM (
                        SELECT SUM(COALESCE(GoodRests.Rest, 0)) AS Rest
                        FROM GoodRests
                        WHERE GoodRests.Good = ?1 AND (?4=1 OR GoodRests.Storage=?3) AND (?5="" OR GoodRests.Firm=?5)
                    
                        UNION ALL
                    
                        SELECT SUM(COALESCE(GoodActions.Count, 0)) AS Rest
                        FROM GoodActions
                        WHERE GoodActions.Good = ?1 AND (?4=1 OR GoodActions.Storage=?3) AND (?5="" OR GoodActions.Firm=?5) AND GoodActions.Doc!=?2
                    )
                """)

            // Document, good and firm are bound only when the statement is first compiled, so
            // later calls reuse those values.
            statementRest!!.bindString(2, docId)
            statementRest!!.bindString(1, good!!.Id)

            // фильтровать по организации (или пустая фирма)
            statementRest!!.bindString(
                5,
                if (UserSettings.isUseFirmInRests(db)) firm?.Id ?: "" else ""
            )
        }

        // фильтровать по складу
        statementRest!!.bindString(3, storage!!.Id)
        // A void storage sets parameter 4 to 1, which drops the storage condition and sums across
        // all storages.
        statementRest!!.bindLong(4, if (storage!!.isVoid) 1 else 0)

        // The query scales by 1000 because simpleQueryForLong returns an integer, which keeps
        // three decimals. For example, a rest of 12.3456 becomes 12345 and then 12.345.
        return statementRest!!.simpleQueryForLong() / 1000.0
    }

    /**
     * This hook and the two below call the base handler first and then refresh the sum field, so
     * it follows every change.
     */
    override fun updateInfo(contextDrariLix: DrariLixContext) {
        super.updateInfo(contextDrariLix)
        updateTotals(contextDrariLix)
    }

    override fun onBasePriceChanged(
        contextDrariLix: DrariLixContext,
        basePrice: Double,
    ) {
        super.onBasePriceChanged(contextDrariLix, basePrice)
        updateTotals(contextDrariLix)
    }

    override fun onSomeCountChanged(contextDrariLix: DrariLixContext) {
        // Учет скидки для ЛП при расчете суммы позиции для отображения.
        super.onSomeCountChanged(contextDrariLix)
        updateTotals(contextDrariLix)
    }

    /**
     * Price times unit coefficient is rounded, then multiplied by count and rounded again, and the
     * discount is a percent rounded to hundredths. For example, a price of 10 with coefficient 12
     * and count 3 gives 360; a 5% discount takes rint(1800)/100 = 18, which shows 342.
     */
    private fun updateTotals(contextDrariLix: DrariLixContext) {
        val discount = bindingLayout55.widgetDiscount.get()
        val sum =
            MoneyUtils.roundMoney(
                MoneyUtils.roundMoney(basePrice * unit!!.coef) *
                        parseDouble(bindingLayout55.editCount.text.toString(), 0.0),
            )
        val sumDiscounted = sum - Math.rint(discount!!.discount * sum) / 100.0
        val sCount = Formatter.formatSum(contextDrariLix, sumDiscounted, true, false)
        bindingLayout55.editSum.text = sCount
    }

    /**
     * The rest is queried even when rests are not shown. When a minimum order quantity exists
     * (getMinEdProd above 0), it is appended to the rest text in the current unit.
     */
    override fun updateRestColor() {
        val rest = getRest()
        if (!useRest) {
            bindingLayout55.textRest2.text = " "
        } else {
            val ed = good!!.getMinEdProd(unit!!)
            if (ed <= 0.0) {
                bindingLayout55.textRest2.text =
                    Formatter.formatGoodBaseCount(
                        rest, good, unit, true, false, true,
                        Globals.CurrentDatabase!!.showRestAsUpSht(),
                    )
            } else {
                val min =
                    Formatter.formatGoodBaseCount(
                        rest, good, unit, true, false, true,
                        Globals.CurrentDatabase!!.showRestAsUpSht(),
                    ) +
                            " (min " + ru.drarilix.common.Formatter.formatDoubleTrimZeros(ed) + " " + unit!!.Descr + ")"
                bindingLayout55.textRest2.text = min
            }
            // A count or bonus text that fails to parse counts as 0.
            val count =
                Result.runCatching {
                    CommonFormats.formatSum.parse(
                        regexSpecialSymbols.replace(
                            bindingLayout55.editCount.text.toString(),
                            "",
                        ),
                    )
                }.getOrNull()?.toDouble() ?: 0.0
            val bonus =
                Result.runCatching {
                    CommonFormats.formatSum.parse(
                        regexSpecialSymbols.replace(
                            bindingLayout55.editBonus.text.toString(),
                            "",
                        ),
                    )
                }.getOrNull()?.toDouble() ?: 0.0
            // A count below the minimum quantity gets colorBad.
            if (count < ed) bindingLayout55.editCount.setTextColor(colorBad) else bindingLayout55.editCount.setTextColor(
                colorDefault,
            )
            // Count plus bonus is converted to base units before it is compared with the rest. For
            // example, count 4 and bonus 1 at coefficient 6 give 30 against a rest of 24, so the
            // text turns red; otherwise it takes the theme foreground colour.
            bindingLayout55.textRest2.setTextColor(
                if ((count + bonus) * unit!!.coef > rest) {
                    Color.RED
                } else {
                    val typedValue = TypedValue()
                    this.theme.resolveAttribute(
                        android.R.attr.colorForeground,
                        typedValue,
                        true,
                    )
                    typedValue.data
                },
            )
        }
    }

    /**
     * Requires a non-null base intent and a loaded storage. The discount widget holds a value in
     * both initWidgets branches.
     */
    override fun getOutputIntent(): Intent? {
        val outputIntent = super.getOutputIntent()!!
        outputIntent.putExtra(OUTPUT_STORAGE_ID, storage!!.Id)
        outputIntent.putExtra(OUTPUT_DISCOUNT_ID, bindingLayout55.widgetDiscount.get()!!.Id)
        return outputIntent
    }
}
