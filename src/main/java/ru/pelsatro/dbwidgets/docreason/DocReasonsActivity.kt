/*
 * Keeps the whole filter and the marks in one DocReasonActivityState, built from the intent or
 * from the saved bundle, copied with a new filter by applyFilter and saved in onSaveInstanceState.
 * Each update builds a new DocReasonsAdapter from that state, wires its tap and document-making
 * callbacks back to this activity, and refreshes the debt summary. In selection mode the OK item
 * sends the adapter's marks back; otherwise a basis is shown in a dialog or used to start a cash
 * receipt, sale, purchase or order.
 */
package ru.pelsatro.dbwidgets.docreason

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.util.Date
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReason
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.ClientWidget
import ru.pelsatro.dbwidgets.ContractWidget
import ru.pelsatro.dbwidgets.DateWidget
import ru.pelsatro.dbwidgets.FirmWidget
import ru.pelsatro.documents.pko.PKOActivity
import ru.pelsatro.documents.pko.PKODocument54

/**
 * The archive of basis documents (DocReasons): the bases of one document table for a client,
 * contract and firm, filtered in a dialog. In selection mode (extra "INTENTINPUT_IS_SELECTED" in
 * 5.4, "isSelectable" in 5.5) the bases are marked, and the screen returns their ids (joined by
 * [DocReasons.SEPARATOR]) in the extra "DocReasons"; otherwise a basis is opened or a document is
 * made from it. Extras "TableId", "PkoId", "Client", "Contract", "Firm", "TypeReason" preset the
 * filter.
 */
open class DocReasonsActivity : DrariLixMaterialActivity() {

    /**
     * Built at construction, before onCreate, so an open database in Globals is required when the
     * activity is created; without one the !! throws.
     */
    val contextDrarilix: DrariLixContext

    init {
        val dbParams = Globals.CurrentDatabase!!
        contextDrarilix = DrariLixContext(this, dbParams, dbParams.Database!!)
    }

    protected lateinit var state: DocReasonActivityState
    protected var isSelectable: Boolean = false
    protected var adapter: DocReasonsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        showActionBar = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.docreasons)

        // The 5.4 extra is used when present; otherwise the 5.5 one, defaulting to false.
        isSelectable = intent.getBooleanExtra("INTENTINPUT_IS_SELECTED", intent.getBooleanExtra("isSelectable", false))
        // After a recreation, the saved state, with its filter and marks, takes the place of the
        // intent's.
        state = savedInstanceState?.getParcelable("State") ?: initialState()

        val toolbar = requireViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(ru.drarilix.resources.R.string.archive)
        toolbar.menu.add(0, MENU_FILTER, 0, ru.drarilix.resources.R.string.filter)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The OK item is only added in selection mode.
        if (isSelectable)
            toolbar.menu.add(0, MENU_OK, 1, ru.drarilix.resources.R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        toolbar.setOnMenuItemClickListener { onToolbarItem(it) }

        requireViewById<RecyclerView>(R.id.listItems).layoutManager = LinearLayoutManager(this)
        update()
    }

    /** The filter from the intent; without a table the first table that has bases is shown. */
    protected open fun initialState(): DocReasonActivityState {
        val ctx = contextDrarilix
        // A TableId that is 0 or absent counts as no table given.
        val tableId = intent.getIntExtra("TableId", 0).takeIf { it != 0 } ?: firstTableWithReasons()
        // The date starts as null, meaning no limit. The contract is loaded from the client,
        // contract and firm ids together, and absent extras become empty ids. The marks are the
        // DocReasons extra split by the separator with empty parts dropped, so a missing extra
        // gives no marks.
        return DocReasonActivityState(
            tableId,
            intent.getIntExtra("PkoId", 0),
            null,
            Client.load(ctx, intent.getStringExtra("Client") ?: ""),
            Contract.load(ctx, intent.getStringExtra("Client") ?: "", intent.getStringExtra("Contract") ?: "", intent.getStringExtra("Firm") ?: ""),
            Firm.load(ctx, intent.getStringExtra("Firm") ?: ""),
            intent.getIntExtra("TypeReason", 0),
            (intent.getStringExtra("DocReasons") ?: "").split(DocReasons.SEPARATOR).filter { it.isNotEmpty() }.toMutableSet()
        )
    }

    private fun firstTableWithReasons(): Int {
        // The table name depends on the database layout. Its first row, read with no ordering,
        // gives the table; an empty table gives 0.
        val table = if (DocReason.isTable67(contextDrarilix.db)) "DocReasons67" else "DocReasons"
        contextDrarilix.db.rawQuery("SELECT TableID FROM $table LIMIT 1", null).use {
            return if (it.moveToNext()) it.getInt(0) else 0
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The marks are saved together with the filter.
        outState.putParcelable("State", state)
    }

    /** Makes the adapter of the list for the filter [stateNew]. */
    protected open fun createAdapter(stateNew: DocReasonActivityState, is_selected: Boolean): DocReasonsAdapter =
        DocReasonsAdapter(contextDrarilix, stateNew.idTable, stateNew.idPko, stateNew.date, stateNew.client,
            stateNew.contract, stateNew.firm, stateNew.typeReason, is_selected).apply {
            setOnClickListener { position: Int, docReason: DocReason -> onDocReasonClick(position, docReason) }
            setListenerOpenDoc { onOpenDocReason(it) }
            setListenerCreatePKO { onEnterPKO(it) }
            setListenerCreateSale { onEnterSale(it) }
            setListenerCreateBuy { onEnterBuy(it) }
            setListenerCreateOrder { onEnterOrder(it) }
            // The adapter starts with the state's marked ids.
            marks = stateNew.selected
        }

    protected fun update() {
        // A new adapter is made for every filter change, and the list and the summary follow it.
        val newAdapter = createAdapter(state, isSelectable)
        adapter = newAdapter
        requireViewById<RecyclerView>(R.id.listItems).adapter = newAdapter
        updateSummary()
    }

    private fun updateSummary() {
        val text = findViewById<TextView>(R.id.textSummary) ?: return
        val a = adapter ?: return
        // Shows the total debt the adapter reports; the line is hidden while the list is empty.
        text.text = Formatter.formatSum(resources, a.getSummaryDebt(), true, false)
        text.visibility = if (a.itemCount == 0) View.GONE else View.VISIBLE
    }

    /** A tap on a basis: in selection mode its mark changed, otherwise it is opened. */
    open fun onDocReasonClick(position: Int, docReason: DocReason) {
        // In selection mode only the summary is redrawn here.
        if (isSelectable) updateSummary()
        else onOpenDocReason(docReason)
    }

    /** Shows the basis: name, date and number, sum, debt and comment. */
    open fun onOpenDocReason(docReason: DocReason) {
        val builder = AlertDialogBuilder(this)
        builder.setTitle(docReason.Descr)
        // An empty date or number is dropped before joining, and blank lines are dropped after; a
        // basis with number 15 and no date or comment shows 15 above the sum / debt line.
        builder.setMessage(listOf(
            listOf(docReason.date, docReason.number).filter { it.isNotEmpty() }.joinToString(" "),
            Formatter.formatSum(resources, docReason.sum, true, false) + " / " + Formatter.formatSum(resources, docReason.debt, true, false),
            docReason.comment
        ).filter { it.isNotBlank() }.joinToString("\n"))
        builder.setPositiveButton(ru.drarilix.resources.R.string.ok, null)
        builder.show()
    }

    /** Makes a cash receipt for the basis: its client, contract and firm, the debt as the sum. */
    open fun onEnterPKO(docReason: DocReason) {
        // The document is created, initialised by New, and then filled; it is handed over whole in
        // the Doc extra with the action Import.
        val doc = PKODocument54.New(contextDrarilix)
        doc.New()
        doc.taskId = docReason.Id
        doc.firm = Firm.load(contextDrarilix, docReason.firmId)
        doc.client = Client.load(contextDrarilix, docReason.clientId)
        doc.contract = Contract.load(contextDrarilix, docReason.clientId, docReason.contractId, docReason.firmId)
        doc.docReasons = DocReasons.load(contextDrarilix, docReason.Id)
        // The whole outstanding debt is proposed as the receipt's sum.
        doc.sum = docReason.debt
        doc.passable = true
        doc.comment = docReason.comment
        val intent = Intent(this, PKOActivity::class.java)
        intent.action = "Import"
        intent.putExtra("Doc", doc)
        startActivity(intent)
    }

    /** A new sale for the client of the basis. */
    open fun onEnterSale(docReason: DocReason) {
        startNewDocument(ru.pelsatro.documents.saleorder.SaleOrderActivity::class.java, docReason, "Sale")
    }

    /** A new purchase for the client of the basis. */
    open fun onEnterBuy(docReason: DocReason) {
        startNewDocument(ru.pelsatro.documents.BuyActivity::class.java, docReason, null)
    }

    /** A new order for the client of the basis. */
    open fun onEnterOrder(docReason: DocReason) {
        startNewDocument(ru.pelsatro.documents.saleorder.SaleOrderActivity::class.java, docReason, "Order")
    }

    /**
     * Sales and orders open the same activity and are told apart by the DocType extra; the
     * purchase screen gets none. Only the client id of the basis is passed.
     */
    private fun startNewDocument(cls: Class<*>, docReason: DocReason, docType: String?) {
        val intent = Intent(this, cls)
        intent.action = "New"
        intent.putExtra("Client", docReason.clientId)
        if (docType != null) intent.putExtra("DocType", docType)
        startActivity(intent)
    }

    private fun onToolbarItem(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_FILTER -> showFilter()
            MENU_OK -> {
                val result = Intent()
                // The marked ids are joined by the separator; with no adapter an empty string is
                // returned.
                result.putExtra("DocReasons", adapter?.marks?.joinToString(DocReasons.SEPARATOR.toString()) ?: "")
                setResult(RESULT_OK, result)
                finish()
            }
            else -> return false
        }
        return true
    }

    /** The filter: client, contract, firm and date. */
    protected open fun showFilter() {
        val builder = AlertDialogBuilder(this)
        builder.setView(R.layout.doc_reasons_filter_54)
        // The widgets are looked up in the dialog returned by show and may be absent from the
        // layout, so each use is null-safe.
        val dialog = builder.show()
        val widgetClient = dialog.findViewById<ClientWidget>(R.id.widgetClient)
        val widgetContract = dialog.findViewById<ContractWidget>(R.id.widgetContract)
        val widgetFirm = dialog.findViewById<FirmWidget>(R.id.widgetFirm)
        val widgetDate = dialog.findViewById<DateWidget>(R.id.widgetDate)
        // The shared filter layout has a document-type field that this screen does not use.
        dialog.findViewById<View>(R.id.widgetDocType)?.visibility = View.GONE
        widgetClient?.set(state.client)
        widgetFirm?.set(state.firm)
        // The contract choice is narrowed to the current client and firm before its value is set.
        widgetContract?.setClientId(state.client.Id)
        widgetContract?.setFirmId(state.firm.Id)
        widgetContract?.set(state.contract)
        widgetDate?.set(state.date)
        dialog.findViewById<View>(R.id.buttonClear)?.setOnClickListener {
            dialog.dismiss()
            // Clear resets client, contract and firm to empty ones and drops the date limit.
            applyFilter(Client.getEmpty(contextDrarilix), Contract.load(contextDrarilix, "", "", ""), Firm.load(contextDrarilix, ""), null)
        }
        dialog.findViewById<View>(R.id.buttonOK)?.setOnClickListener {
            dialog.dismiss()
            // A missing widget or an empty answer keeps the current value, except for the date,
            // where null means no limit.
            applyFilter(
                widgetClient?.get() ?: state.client,
                widgetContract?.get() ?: state.contract,
                widgetFirm?.get() ?: state.firm,
                widgetDate?.get()
            )
        }
    }

    private fun applyFilter(client: Client, contract: Contract, firm: Firm, date: Date?) {
        // copy keeps the table, the PKO, the kind and the marks; only the filter changes, and then
        // the list is rebuilt.
        state = state.copy(client = client, contract = contract, firm = firm, date = date)
        update()
    }

    /**
     * The toolbar items are made in onCreate; the menu passed in is returned unchanged.
     */
    override fun createOptionsMenu(menu: Menu): Menu = menu

    companion object {
        private const val MENU_FILTER = 1
        private const val MENU_OK = 2
    }
}
