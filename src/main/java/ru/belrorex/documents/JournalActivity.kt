/*
 * The 5.5 document journal, with a filter dialog opened from the toolbar. The dialog writes the
 * document kind and day into the base fields, and firm, client and contract into this class's
 * fields, then calls updateData. getFilterSql turns firm, client and contract into extra SQL
 * conditions with bound arguments.
 */
package ru.belrorex.documents

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import java.util.Date
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DocInfo
import ru.belrorex.databinding.Journal55Binding
import ru.belrorex.databinding.JournalFilter55Binding

/**
 * Journal of 5.5: the list under a toolbar, and a filter dialog (kind of document, day, firm,
 * client, contract) opened from the toolbar; "clear" in the dialog drops every condition.
 */
class JournalActivity : ru.pelsatro.documents.JournalActivity() {

    /**
     * These stay null until the dialog's OK sets them. A null or void value adds no condition.
     */
    private var firm: Firm? = null
    private var client: Client? = null
    private var contract: Contract? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout holds its own toolbar.
        setNoActionBar(true)
        super.onCreate(savedInstanceState)
    }

    override fun createLayout() {
        val binding = Journal55Binding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = title
        listJournal = binding.listJournal
        textTotals = binding.textTotals
    }

    /**
     * Each condition is added only for a non-void value whose table has the field. For example,
     * with firm F1 and a client set on a table without a Client field, the result is " AND
     * d.Firm=?" and args gets F1. Arguments are appended in the same order as the placeholders.
     */
    override fun getFilterSql(table: Metadata.Table, args: MutableList<String>): String {
        val sql = StringBuilder()
        firm?.takeIf { !it.isVoid && table.Fields.containsKey("Firm") }?.let {
            sql.append(" AND d.Firm=?")
            args.add(it.Id)
        }
        client?.takeIf { !it.isVoid && table.Fields.containsKey("Client") }?.let {
            sql.append(" AND d.Client=?")
            args.add(it.Id)
        }
        contract?.takeIf { !it.isVoid && table.Fields.containsKey("Contract") }?.let {
            sql.append(" AND d.Contract=?")
            args.add(it.Id)
        }
        return sql.toString()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // SHOW_AS_ACTION_IF_ROOM puts the filter on the toolbar when it fits, and otherwise in the
        // overflow menu.
        menu.add(0, MENU_FILTER, 0, ru.pelsatro.R.string.journal_filter)
            .setIcon(android.R.drawable.ic_menu_search)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the item, so the base class does not see it.
        if (item.itemId == MENU_FILTER) {
            showFilter()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The dialog edits a copy of the conditions; OK applies them. */
    private fun showFilter() {
        val binding = JournalFilter55Binding.inflate(layoutInflater)
        val allText = getString(ru.drarilix.resources.R.string.all)
        // The items are the names alone: a DocInfo compares only with another DocInfo.
        val typeAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        typeAdapter.add(allText)
        // "All" sits at position 0, so each document kind sits one position after its index in
        // docInfos.
        docInfos.forEach { typeAdapter.add(it.descr) }
        binding.widgetDocType.setItemsAdapter(typeAdapter)
        // With no kind filter set, the widget shows "All".
        binding.widgetDocType.set(docInfoFilter?.descr ?: allText)
        binding.widgetDate.set(date)
        firm?.let { binding.widgetFirm.set(it) }
        client?.let { binding.widgetClient.set(it) }
        contract?.let { binding.widgetContract.set(it) }
        // The contract list follows the chosen firm and client.
        binding.widgetFirm.setOnSelectedListener { binding.widgetFirm.get()?.let { binding.widgetContract.setFirmId(it.Id) } }
        binding.widgetClient.setOnSelectedListener { binding.widgetClient.get()?.let { binding.widgetContract.setClientId(it.Id) } }
        // Clear resets only the widgets. The saved conditions change only when OK is pressed, so
        // Cancel after Clear keeps them.
        binding.buttonClear.setOnClickListener {
            binding.widgetDocType.set(allText)
            binding.widgetDate.set(null)
            binding.widgetFirm.set(null)
            binding.widgetClient.set(null)
            binding.widgetContract.set(null)
        }

        AlertDialog.Builder(this)
            .setView(binding.root)
            .setPositiveButton(ru.drarilix.resources.R.string.ok) { _, _ ->
                docInfoFilter = docInfos.getOrNull(typeAdapter.getPosition(binding.widgetDocType.get() as String?) - 1)
                date = binding.widgetDate.get() as Date?
                firm = binding.widgetFirm.get()
                client = binding.widgetClient.get()
                contract = binding.widgetContract.get()
                // The list is reloaded with the new conditions.
                updateData()
            }
            .setNegativeButton(ru.drarilix.resources.R.string.cancel, null)
            .show()
    }

    companion object {
        private const val MENU_FILTER = 1
    }
}
