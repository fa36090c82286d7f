package ru.pelsatro.documents

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date
import ru.drarilix.common.Log
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.manager.DBManager
import ru.pelsatro.R
import ru.pelsatro.databinding.Journal54Binding

/**
 * Journal of the documents of one day: a document type filter ("all" or one kind), the day, the
 * list of the documents with their client, number, sum and state, and a totals line. A tap opens
 * the document in its own screen; a long tap offers to delete it.
 */
open class JournalActivity : DrariLixMaterialActivity() {

    /** One row of the journal: the kind of document, its number (ID), client, sum and state. */
    class DocItem(
        val docInfo: DocInfo,
        val id: Int,
        val date: Date?,
        val client: String,
        val sum: Double,
        val sent: Boolean
    )

    protected lateinit var contextDrariLix: DrariLixContext
    protected lateinit var listJournal: RecyclerView
    protected lateinit var textTotals: TextView
    protected var docInfos: Array<DocInfo> = arrayOf()
    /** null means every kind of document. */
    protected var docInfoFilter: DocInfo? = null
    /** null means every day. */
    protected var date: Date? = Date()
    protected val items = ArrayList<DocItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dbParams = Globals.CurrentDatabase
        if (dbParams == null) {
            finish()
            return
        }
        contextDrariLix = DrariLixContext(this, dbParams, dbParams.Database)
        docInfos = try {
            DBManager.getDocInfoFactory(dbParams).getAll(dbParams)
        } catch (e: Exception) {
            Log.logError(e)
            arrayOf()
        }
        title = getString(ru.drarilix.resources.R.string.journal)
        createLayout()
        listJournal.layoutManager = LinearLayoutManager(this)
        listJournal.adapter = JournalAdapter(this)
    }

    /** The layout with the filter by kind of document and by day above the list. */
    protected open fun createLayout() {
        val binding = Journal54Binding.inflate(layoutInflater)
        setContentView(binding.root)
        listJournal = binding.listJournal
        textTotals = binding.textTotals

        // Position 0 is the text "all", every other position a kind of document.
        val allText = getString(ru.drarilix.resources.R.string.all)
        // The items are the names alone: a DocInfo compares only with another DocInfo.
        val typeAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        typeAdapter.add(allText)
        docInfos.forEach { typeAdapter.add(it.descr) }
        binding.SpinnerDocType.setItemsAdapter(typeAdapter)
        binding.SpinnerDocType.set(allText)
        binding.SpinnerDocType.setOnSelectedListener {
            docInfoFilter = docInfos.getOrNull(typeAdapter.getPosition(binding.SpinnerDocType.get() as String?) - 1)
            updateData()
        }

        binding.widgetDate.set(date)
        binding.widgetDate.setOnSelectedListener {
            date = binding.widgetDate.get() ?: Date()
            updateData()
        }
    }

    /**
     * More conditions on the header table `d` (each starting with " AND "), their values added to
     * [args]; none in 5.4.
     */
    protected open fun getFilterSql(table: Metadata.Table, args: MutableList<String>): String = ""

    override fun onResume() {
        super.onResume()
        // A document opened from the journal may have been saved, sent or deleted meanwhile.
        if (::listJournal.isInitialized) updateData()
    }

    /** Reads the documents of the chosen day and kind, newest number first within each kind. */
    protected open fun updateData() {
        items.clear()
        for (docInfo in docInfos) {
            if (docInfoFilter != null && docInfoFilter != docInfo) continue
            val table = docInfo.headerTable
            val hasClient = table.Fields.containsKey("Client")
            val hasSum = table.Fields.containsKey("Sum")
            val hasSent = table.Fields.containsKey("Sent")
            val sql = "SELECT d.ID, d.Date, " +
                    (if (hasClient) "c.DESCR" else "''") + ", " +
                    (if (hasSum) "d.Sum" else "0") + ", " +
                    (if (hasSent) "d.Sent" else "0") +
                    " FROM [${table.Name}] d" +
                    (if (hasClient) " LEFT OUTER JOIN Clients c ON c.ID=d.Client" else "") +
                    " WHERE d.ID>0"
            val args = ArrayList<String>()
            val day = date
            val where = StringBuilder()
            if (day != null) {
                // The documents keep their date as milliseconds: the day is a range of them.
                val start = Calendar.getInstance().apply {
                    time = day
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }
                where.append(" AND d.Date>=CAST(? AS INTEGER) AND d.Date<CAST(? AS INTEGER)")
                args.add(start.timeInMillis.toString())
                start.add(Calendar.DAY_OF_MONTH, 1)
                args.add(start.timeInMillis.toString())
            }
            where.append(getFilterSql(table, args))
            try {
                contextDrariLix.db.rawQuery(sql + where + " ORDER BY d.ID DESC", args.toTypedArray()).use { c ->
                    while (c.moveToNext()) {
                        items.add(
                            DocItem(
                                docInfo,
                                c.getInt(0),
                                if (c.isNull(1)) null else Date(c.getLong(1)),
                                c.getString(2) ?: "",
                                c.getDouble(3),
                                c.getInt(4) != 0
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Log.logError(e)
            }
        }
        listJournal.adapter?.notifyDataSetChanged()
        val notSent = items.count { !it.sent }
        textTotals.text = getString(ru.drarilix.resources.R.string.total) + ": " + items.size +
                ", " + getString(ru.drarilix.resources.R.string.notSent) + ": " + notSent +
                ", " + ru.drarilix.multiversion.Formatter.formatSum(contextDrariLix, items.sumOf { it.sum }, true, true)
    }

    /** Opens the document in the screen of its kind. */
    protected open fun openDoc(item: DocItem) {
        try {
            val doc = item.docInfo.load(contextDrariLix, item.id)
            doc.startActivity(this, item.id)
        } catch (e: Exception) {
            Log.alertError(this, e)
        }
    }

    /** Deletes the document after confirmation; a sent document is refused by the document. */
    protected open fun deleteDoc(item: DocItem) {
        AlertDialog.Builder(this)
            .setMessage(R.string.journal_delete_ask)
            .setPositiveButton(ru.drarilix.resources.R.string.yes) { _, _ ->
                try {
                    Log.logUserAction("Удаление документа ${item.docInfo.descr} №${item.id}")
                    item.docInfo.load(contextDrariLix, item.id).Delete(false)
                } catch (e: Exception) {
                    Log.alertError(this, e)
                }
                updateData()
            }
            .setNegativeButton(ru.drarilix.resources.R.string.no, null)
            .show()
    }

    protected class DocViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageIcon: ImageView = view.findViewById<ImageView>(R.id.imageIcon)!!
        val imageStatus: ImageView = view.findViewById<ImageView>(R.id.imageStatus)!!
        val textClient: TextView = view.findViewById<TextView>(R.id.textClient)!!
        val textInfo: TextView = view.findViewById<TextView>(R.id.textInfo)!!
    }

    protected inner class JournalAdapter(private val context: Context) : RecyclerView.Adapter<DocViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DocViewHolder(LayoutInflater.from(context).inflate(R.layout.journal_item_54, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            val item = items[position]
            holder.imageIcon.setImageResource(item.docInfo.drawableId)
            // The mark is shown only for a document that has been sent.
            holder.imageStatus.setImageResource(R.drawable.check)
            holder.imageStatus.visibility = if (item.sent) View.VISIBLE else View.INVISIBLE
            holder.textClient.text = item.client
            holder.textInfo.text = "${item.docInfo.descr} №${item.id}  " +
                    ru.drarilix.multiversion.Formatter.formatSum(contextDrariLix, item.sum, true, true)
            holder.itemView.setOnClickListener { openDoc(item) }
            holder.itemView.setOnLongClickListener { view ->
                PopupMenu(context, view).apply {
                    menu.add(0, 0, 0, R.string.journal_open)
                    menu.add(0, 1, 1, ru.drarilix.resources.R.string.delete)
                    setOnMenuItemClickListener {
                        if (it.itemId == 0) openDoc(item) else deleteDoc(item)
                        true
                    }
                    show()
                }
                true
            }
        }
    }
}
