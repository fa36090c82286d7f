package ru.pelsatro.dbwidgets.docreason

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReason
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.R
import ru.pelsatro.documents.DocInfoFactory

/**
 * The basis documents (DocReasons) of table [tableId] for the client, contract and firm (empty
 * ones do not filter), of the kind [typeReason], not later than [date]. A row shows the icon of
 * the basis document type, its name, date and number, sum and debt. With [isSelectable] every row
 * has a mark (the ids of the marked bases are in [marks]); a tap goes to the click listener, a
 * long press offers to open the basis or to make a document from it.
 */
open class DocReasonsAdapter(
    protected val contextDrarilix: DrariLixContext,
    protected val tableId: Int,
    protected val idPko: Int,
    protected val date: Date?,
    protected val client: Client,
    protected val contract: Contract,
    protected val firm: Firm,
    protected val typeReason: Int,
    protected val isSelectable: Boolean
) : RecyclerView.Adapter<DocReasonsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkMark: CheckBox? = view.findViewById(R.id.checkMark)
        val clickableItem: View = view.findViewById(R.id.clickableItem) ?: view
        val imageIcon: ImageView? = view.findViewById(R.id.imageIcon)
        val text1: TextView? = view.findViewById(android.R.id.text1)
        val text2: TextView? = view.findViewById(android.R.id.text2)
        val textDebt: TextView? = view.findViewById(R.id.textDebt)
        val textSum: TextView? = view.findViewById(R.id.textSum)
    }

    /** The bases shown. */
    val items: List<DocReason> =
        DocReasons.getAll(contextDrarilix, tableId, date, client, contract, firm, typeReason)

    /** Ids of the marked bases. */
    var marks: MutableSet<String> = HashSet()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** Document descriptions by their header table id, for the icons of the rows. */
    protected val docInfos: MutableMap<Int, DocInfo> by lazy { prepareDocInfo() }

    private var onClick: ((Int, DocReason) -> Unit)? = null
    private var onOpenDoc: ((DocReason) -> Unit)? = null
    private var onCreatePKO: ((DocReason) -> Unit)? = null
    private var onCreateSale: ((DocReason) -> Unit)? = null
    private var onCreateBuy: ((DocReason) -> Unit)? = null
    private var onCreateOrder: ((DocReason) -> Unit)? = null

    fun setOnClickListener(listener: (position: Int, docReason: DocReason) -> Unit) {
        onClick = listener
    }

    fun setListenerOpenDoc(listener: (DocReason) -> Unit) {
        onOpenDoc = listener
    }

    fun setListenerCreatePKO(listener: (DocReason) -> Unit) {
        onCreatePKO = listener
    }

    fun setListenerCreateSale(listener: (DocReason) -> Unit) {
        onCreateSale = listener
    }

    fun setListenerCreateBuy(listener: (DocReason) -> Unit) {
        onCreateBuy = listener
    }

    fun setListenerCreateOrder(listener: (DocReason) -> Unit) {
        onCreateOrder = listener
    }

    /** Document descriptions by header table id. */
    open fun prepareDocInfo(): MutableMap<Int, DocInfo> {
        val result = LinkedHashMap<Int, DocInfo>()
        for (docInfo in DocInfoFactory().getAll(contextDrarilix.dbParams)) result[docInfo.headerTable.Id] = docInfo
        return result
    }

    /** Sum of the debts of the marked bases (of all of them when none is marked). */
    fun getSummaryDebt(): Double =
        items.filter { marks.isEmpty() || marks.contains(it.Id) }.sumOf { it.debt }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.docreason_item_54, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = contextDrarilix.context
        val docInfo = docInfos[item.reasonTableId]
        holder.imageIcon?.let { icon ->
            if (docInfo != null) {
                icon.setImageResource(docInfo.drawableId)
                icon.visibility = View.VISIBLE
            } else icon.visibility = View.INVISIBLE
        }
        holder.text1?.text = item.Descr
        holder.text2?.text = listOf(item.date, item.number, item.comment).filter { it.isNotEmpty() }.joinToString("  ")
        holder.textSum?.text = Formatter.formatSum(context.resources, item.sum, true, false)
        holder.textDebt?.text = Formatter.formatSum(context.resources, item.debt, false, false)
        holder.checkMark?.let { check ->
            check.setOnCheckedChangeListener(null)
            check.visibility = if (isSelectable) View.VISIBLE else View.GONE
            check.isChecked = marks.contains(item.Id)
            check.setOnCheckedChangeListener { _, checked ->
                if (checked) marks.add(item.Id) else marks.remove(item.Id)
                onClick?.invoke(holder.bindingAdapterPosition, item)
            }
        }
        holder.clickableItem.setOnClickListener {
            if (isSelectable) holder.checkMark?.toggle()
            else onClick?.invoke(holder.bindingAdapterPosition, item)
        }
        holder.clickableItem.setOnLongClickListener { view ->
            showActions(view, item)
            true
        }
    }

    /** The actions with a basis: open it, make a PKO, sale, purchase or order from it. */
    private fun showActions(anchor: View, item: DocReason) {
        val menu = PopupMenu(anchor.context, anchor)
        val actions = listOf(
            ru.drarilix.resources.R.string.open to onOpenDoc,
            ru.drarilix.resources.R.string.docReasonCreatePKO to onCreatePKO,
            ru.drarilix.resources.R.string.docReasonCreateSale to onCreateSale,
            ru.drarilix.resources.R.string.docReasonCreateBuy to onCreateBuy,
            ru.drarilix.resources.R.string.docReasonCreateOrder to onCreateOrder
        ).filter { it.second != null }
        actions.forEachIndexed { i, action -> menu.menu.add(0, i, i, action.first) }
        menu.setOnMenuItemClickListener { menuItem ->
            actions[menuItem.itemId].second?.invoke(item)
            true
        }
        menu.show()
    }
}
