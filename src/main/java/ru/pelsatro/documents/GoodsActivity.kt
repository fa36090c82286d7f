/*
 * Lists goods from the Goods table with their rest and their price in the default price type,
 * filtered by the group or search text held in widgetFilter. The list `items` is shared by the
 * activity and GoodsAdapter: updateList rebuilds it and notifies the adapter, and the adapter
 * reads it by position. A search, a scanned barcode or an ACTION_SEARCH/ACTION_VIEW intent each
 * changes the filter or opens a good card. In multiselect mode a tap ticks a row instead of
 * opening the card, and the ResultReceiver gets at most one result: OK with the ticked ids, or a
 * cancel when the screen closes without OK.
 */
package ru.pelsatro.documents

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeListener
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.photo.CarouselPhotosWidget
import ru.drarilix.multiversion.utils.DbUtils
import ru.drarilix.resources.R
import ru.pelsatro.databinding.GoodRow54Binding
import ru.pelsatro.databinding.Goods54Binding

/**
 * The goods catalogue (layout goods_54): the goods of a group, or those found by a search text or
 * a scanned barcode. A tap shows the card of the good (its names, country, units and photos). With
 * the action "Multiselect" the goods are ticked, and the OK button returns their ids ("GoodIds"
 * string array) through the ResultReceiver extra.
 */
open class GoodsActivity : DrariLixMaterialActivity() {

    /** One row of the list. */
    class GoodInfo(val id: String, val descr: String, val rest: Double, val color: Int, val price: Double = 0.0) {
        /**
         * Set by a tap or the row checkbox; updateList makes new GoodInfo objects, so ticks are
         * lost whenever the list is refilled.
         */
        var selected = false
    }

    protected lateinit var contextDrariLix: DrariLixContext
    protected lateinit var binding: Goods54Binding
    protected val items = ArrayList<GoodInfo>()
    private val adapter = GoodsAdapter()
    /**
     * Read from the launching intent on each access; onNewIntent here does not call setIntent, so
     * a later intent never switches the mode.
     */
    private val multiselect: Boolean get() = intent.action == "Multiselect"
    /**
     * OK sends RESULT_OK and then calls finish(), which would send RESULT_CANCELED; this flag lets
     * only the first send through.
     */
    private var resultSent = false

    /**
     * Kept in a field so the same listener is attached in onResume and detached in onPause.
     */
    private val barcodeListener = BarcodeListener { barcode -> onBarcode(barcode) }

    override fun onCreate(savedInstanceState: Bundle?) {
        showActionBar = false
        super.onCreate(savedInstanceState)
        val dbParams = Globals.CurrentDatabase
        // Without an open database the screen closes before the binding is built.
        if (dbParams == null) {
            finish()
            return
        }
        contextDrariLix = DrariLixContext(this, dbParams, dbParams.Database!!)
        binding = Goods54Binding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.title = getString(R.string.goods)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // The SearchView is the action view of menu item 1; COLLAPSE_ACTION_VIEW lets the submit
        // handler close it again.
        val searchItem = binding.toolbar.menu.add(0, 1, 0, R.string.search)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        val searchView = SearchView(this)
        searchItem.actionView = searchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A blank query leaves the filter unchanged, but the search view still closes.
                if (!query.isNullOrBlank()) setSearch(query.trim())
                searchItem.collapseActionView()
                // The scanner's keys go to its hidden field again, not to the closed search.
                binding.layoutBarcode.requestScannerFocus()
                return true
            }

            // Returning false means typing does not filter the list; only a submitted query does.
            override fun onQueryTextChange(newText: String?): Boolean = false
        })

        // The "show all" entry is the only special filter item until a search adds its text in
        // front of it.
        binding.widgetFilter.setSpecialItems(arrayOf(getString(R.string.showAll)))
        binding.widgetFilter.setOnSelectedListener { updateList() }
        binding.buttonFilter.visibility = View.GONE

        // OK and Cancel exist only for multiselect; in the normal mode, back or navigation closes
        // the screen and no result is sent.
        binding.layoutButtons.visibility = if (multiselect) View.VISIBLE else View.GONE
        binding.buttonOK.setOnClickListener {
            sendResult(RESULT_OK, Bundle().apply {
                // Ids of the ticked rows in list order; only rows of the current filter can be
                // ticked.
                putStringArray("GoodIds", items.filter { it.selected }.map { it.id }.toTypedArray())
            })
            finish()
        }
        binding.buttonCancel.setOnClickListener { finish() }

        binding.listGoods.layoutManager = LinearLayoutManager(this)
        binding.listGoods.adapter = adapter
        updateList()
    }

    override fun onResume() {
        super.onResume()
        binding.layoutBarcode.setBarcodeListener(barcodeListener)
        binding.layoutBarcode.requestScannerFocus()
    }

    override fun onPause() {
        binding.layoutBarcode.setBarcodeListener(null)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        when (intent.action) {
            // A search intent refilters the list; a view intent's data string is used as the good
            // id for the card.
            Intent.ACTION_SEARCH -> intent.getStringExtra(SearchManager.QUERY)?.let { setSearch(it.trim()) }
            Intent.ACTION_VIEW -> intent.dataString?.let { showGood(it) }
        }
    }

    protected fun setSearch(text: String) {
        // For example, searching "tea" makes the special items ["tea", showAll] and selects a
        // filter with no group and str "tea".
        binding.widgetFilter.setSpecialItems(arrayOf(text, getString(R.string.showAll)))
        binding.widgetFilter.set(FilterGoodGroup(null, text))
        updateList()
    }

    /** A scanned good: its group is shown and the good is opened. */
    private fun onBarcode(barcode: Barcode) {
        // With several matches, only the first is used.
        val found = BarcodeUtils.findGoodsByBarcode(contextDrariLix, barcode.barcode, true)
        if (found.isEmpty()) {
            Toast.makeText(this, String.format(getString(R.string.msgBarcodeNotFound), barcode.barcode), Toast.LENGTH_LONG).show()
            return
        }
        val good = found[0].good
        // Switching the filter to the good's group makes updateList take its group branch.
        binding.widgetFilter.set(FilterGoodGroup(good.getGroup(), null))
        updateList()
        val position = items.indexOfFirst { it.id == good.Id }
        if (position >= 0) binding.listGoods.scrollToPosition(position)
        // If the good is not in the refilled list (position -1), a row with zero rest and colour
        // is made for it; in multiselect mode the scan ticks instead of opening the card.
        onGoodClick(items.getOrNull(position) ?: GoodInfo(good.Id, good.Descr, 0.0, 0))
    }

    /** The rest of a good, and the condition that it is in the group (?): 5.4 keeps both in Goods. */
    protected open val restColumn = "Goods.Rest"
    /**
     * Must hold exactly one placeholder, because updateList adds exactly one argument (the group
     * id) for it.
     */
    protected open val groupCondition = "Goods.PARENT=?"

    /** Fills the list by the filter. */
    protected open fun updateList() {
        items.clear()
        val filter = binding.widgetFilter.get()
        // The price is that of the default price type (the first one when none is set).
        val args = arrayListOf(PriceType.getDefault(contextDrariLix.dbParams, contextDrariLix.db).Id)
        // Column order fixes the cursor indexes read below: 0 id, 1 name, 2 rest, 3 colour, 4
        // price (0 when the good has no price of that type).
        val sql = StringBuilder("SELECT Goods.ID, Goods.DESCR, $restColumn, Goods.Color,"
            + " IFNULL((SELECT Prices.Price FROM Prices WHERE Prices.Good=Goods.ID AND Prices.PriceType=?),0) FROM Goods")
        val group = filter?.goodGroup
        val str = filter?.str
        // A group takes precedence over text; the "show all" entry, like a null filter, adds no
        // WHERE and lists every good.
        when {
            group != null -> {
                sql.append(" WHERE ").append(groupCondition)
                args.add(group.Id)
            }
            str != null && str != getString(R.string.showAll) -> {
                val like = DbUtils.createLowercaseLikeExpression(str)
                // The LIKE pattern and its ESCAPE clause both come from DbUtils; the pattern is
                // bound as an argument, not pasted into the SQL.
                sql.append(" WHERE Goods.Extra LIKE ? ").append(like.escape)
                args.add(like.str)
            }
        }
        // Rows follow Goods.Sort, and at most 10000 are listed.
        sql.append(" ORDER BY Goods.Sort LIMIT 10000")
        contextDrariLix.db.rawQuery(sql.toString(), args.toTypedArray()).use { c ->
            while (c.moveToNext()) items.add(GoodInfo(c.getString(0), c.getString(1) ?: "", c.getDouble(2), c.getInt(3), c.getDouble(4)))
        }
        // The whole list is replaced, so the whole adapter is refreshed.
        adapter.notifyDataSetChanged()
    }

    protected open fun onGoodClick(item: GoodInfo) {
        if (multiselect) {
            item.selected = !item.selected
            // indexOf compares by reference, since GoodInfo does not override equals.
            adapter.notifyItemChanged(items.indexOf(item))
        } else showGood(item.id)
    }

    /** The layout of the card of a good. */
    protected open val goodLayoutId: Int = ru.pelsatro.R.layout.good_54

    /** Shows the card of the good: full name, description, country, units, photos, messages. */
    protected open fun showGood(goodId: String) {
        val good = Good.load(contextDrariLix, goodId)
        val view = LayoutInflater.from(this).inflate(goodLayoutId, null)
        // An empty full name falls back to the short name.
        view.findViewById<TextView>(ru.pelsatro.R.id.textFullName)?.text = good.getFullName().ifEmpty { good.Descr }
        view.findViewById<TextView>(ru.pelsatro.R.id.textLongDescr)?.text = good.getLongDescr()
        view.findViewById<TextView>(ru.pelsatro.R.id.textCountry)?.text = good.country
        // Every view is looked up with a null-safe call, so a layout from an overridden
        // goodLayoutId may leave any of these sections out.
        view.findViewById<TableLayout>(ru.pelsatro.R.id.tableGoodInfo)?.let { table ->
            contextDrariLix.db.rawQuery("SELECT DESCR, Coef, BarCode FROM Units WHERE Good=?", arrayOf(good.Id)).use { c ->
                while (c.moveToNext()) {
                    val row = TableRow(this)
                    // One table row per unit: its name, its coefficient without trailing zeros,
                    // and its barcode.
                    listOf(c.getString(0) ?: "", ru.drarilix.common.Formatter.formatDoubleTrimZeros(c.getDouble(1)), c.getString(2) ?: "").forEach {
                        row.addView(TextView(this).apply { text = it; setPadding(0, 0, 16, 0) })
                    }
                    table.addView(row)
                }
            }
        }
        view.findViewById<CarouselPhotosWidget>(ru.pelsatro.R.id.widgetPhotos)?.set(good)
        var messages = 0
        view.findViewById<ViewGroup>(ru.pelsatro.R.id.layoutMessages)?.let { layout ->
            contextDrariLix.db.rawQuery("SELECT Author, Body FROM Messages WHERE TableID=? AND ObjectID=?",
                arrayOf(Good.TABLE_ID.toString(), good.Id)).use { c ->
                while (c.moveToNext()) {
                    layout.addView(TextView(this).apply { text = (c.getString(0) ?: "") + ": " + (c.getString(1) ?: "") })
                    messages++
                }
            }
        }
        // The messages header is shown only when at least one message was added.
        view.findViewById<View>(ru.pelsatro.R.id.textMessagesHeader)?.visibility = if (messages > 0) View.VISIBLE else View.GONE
        val builder = AlertDialogBuilder(this)
        builder.setTitle(good.Descr)
        builder.setView(view)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    private fun sendResult(code: Int, data: Bundle) {
        if (resultSent) return
        resultSent = true
        @Suppress("DEPRECATION")
        (intent.getParcelableExtra<ResultReceiver>("ResultReceiver"))?.send(code, data)
    }

    override fun finish() {
        // After OK this call does nothing, because the flag is already set; outside multiselect no
        // result is sent.
        if (multiselect) sendResult(RESULT_CANCELED, Bundle())
        super.finish()
    }

    private inner class GoodsAdapter : RecyclerView.Adapter<GoodsAdapter.Holder>() {
        inner class Holder(val row: GoodRow54Binding) : RecyclerView.ViewHolder(row.root) {
            /**
             * Captured when the holder is created, so a recycled row whose previous good had a
             * colour can get the default back.
             */
            val defaultTitleColors: android.content.res.ColorStateList = row.textTitle.textColors
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(GoodRow54Binding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            val row = holder.row
            row.textTitle.text = item.descr
            // The stored colour gets a fully opaque alpha; for example 0x00FF00 becomes
            // 0xFF00FF00. A colour of 0 means none.
            if (item.color != 0) row.textTitle.setTextColor(0xFF000000.toInt() or item.color)
            else row.textTitle.setTextColor(holder.defaultTitleColors)
            row.textCell1.text = ru.drarilix.common.Formatter.formatDoubleTrimZeros(item.rest)
            row.textCell2.text = ru.drarilix.common.Formatter.formatSum(resources, item.price, true, false)
            // Cells 3 to 7 of the shared row layout are not used by this list.
            listOf(row.textCell3, row.textCell4, row.textCell5, row.textCell6, row.textCell7)
                .forEach { it.visibility = View.GONE }
            row.checkMark.visibility = if (multiselect) View.VISIBLE else View.GONE
            // The old listener is removed first, so setting isChecked on a recycled row does not
            // write into the good the row showed before.
            row.checkMark.setOnCheckedChangeListener(null)
            row.checkMark.isChecked = item.selected
            row.checkMark.setOnCheckedChangeListener { _, checked -> item.selected = checked }
            row.clickableItem.setOnClickListener { onGoodClick(item) }
        }
    }
}
