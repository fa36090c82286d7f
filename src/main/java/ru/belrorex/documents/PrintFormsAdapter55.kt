/*
 * Builds the rows of a print dialog for one document: each print form stored for the document's
 * header table with its saved copy count, plus an optional buyer's check line. Names sit in items
 * and chosen copy counts in counts, kept in step by position, so both lists must always grow
 * together. getView draws a row and its count button. A tap cycles that position's count and then
 * calls onChanged, so the caller reads counts once the user is done.
 */
package ru.belrorex.documents

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.pelsatro.documents.document.FormsItem
import ru.belrorex.documents.pko.PKODocument55Parcelable
import ru.belrorex.documents.saleorder.OrderDocument
import ru.belrorex.documents.saleorder.SaleDocument
import ru.belrorex.documents.saleorder.SaleOrderDocument

/**
 * Lists the print forms of a 5.5 document, each with a copy count the user changes by tapping,
 * plus the buyer's check when a fiscal register is set up. [onChanged] runs after every change
 * of a count.
 */
class PrintFormsAdapter55(
    private val contextDrariLix: DrariLixContext,
    document: DrariLixDocument,
    isFRPresent: Boolean,
    private val onChanged: () -> Unit,
) : BaseAdapter() {

    private val mutableItems = mutableListOf<FormsItem>()
    val items: List<FormsItem> get() = mutableItems
    /** Parallel to items: a position indexes both lists. */
    val counts = ArrayList<Int>()

    init {
        // Forms are matched by the header table id, so every document kept in that table gets the
        // same list. Each form's stored copy count seeds its slot in counts.
        val stmt = contextDrariLix.db.rawQuery(
            "SELECT DESCR FROM PrnForms WHERE ObjectId=?", arrayOf(document.headerTable.Id.toString())
        )
        while (stmt.moveToNext()) {
            val name = stmt.getString(0)
            val copyCount = contextDrariLix.dbParams.getPrinterFormCopyCount(document.headerTable.Id, name)
            mutableItems.add(FormsItem(name))
            counts.add(copyCount)
        }
        stmt.close()

        // Чек покупателя
        var bCheck = (document is PKODocument55Parcelable) || (document is SaleOrderDocument) || (document is BuyDocument55)
        if (bCheck && (document is SaleDocument) && UserSettings.isDenyBuyerCheckInSale(contextDrariLix.db)) bCheck = false
        if (bCheck && (document is OrderDocument) && UserSettings.isDenyBuyerCheckInOrder(contextDrariLix.db)) bCheck = false
        if (bCheck && (document is BuyDocument55) && UserSettings.isDenyBuyerCheckInBuy(contextDrariLix.db)) bCheck = false
        if (bCheck && isFRPresent) {
            val checkName = "${contextDrariLix.context.getString(R.string.buyerCheck)} (${document.docInfo.descr})"
            mutableItems.add(
                FormsItem(checkName)
                    .setCountMax(1) // только 1 чек покупателя
                    .setEnable(document.printedCheck.isEmpty())
            )
            val copyCount = contextDrariLix.dbParams.getPrinterFormCopyCount(document.headerTable.Id, checkName)
            // A printed check has its line disabled and starts at 0. An unprinted one starts at 1
            // only when its stored copy count is above 0: a stored 3 gives 1, and a stored 0 gives
            // 0.
            counts.add(if (document.printedCheck.isEmpty() && copyCount > 0) 1 else 0)
        }
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val resultView = convertView ?: LayoutInflater.from(contextDrariLix.context)
            .inflate(ru.pelsatro.R.layout.print_dialog_item_54, parent, false)
        // Disabled items get the printed marker after their name.
        resultView.findViewById<TextView>(ru.pelsatro.R.id.textName)!!.text =
            if (item.isEnable) item.name
            else item.name + resultView.context.resources.getString(R.string.printed)

        resultView.findViewById<Button>(ru.pelsatro.R.id.buttonUp)!!.apply {
            updateButton(this, counts[position], item.isEnable)
            setOnClickListener {
                // Counts step up by one and wrap to countMin once past countMax. For the buyer's
                // check, capped at 1, a tap on 1 goes back to countMin.
                var next = counts[position] + 1
                if (next > item.countMax) next = item.countMin
                counts[position] = next
                updateButton(this, next, item.isEnable)
                onChanged()
            }
        }
        return resultView
    }

    /**
     * A disabled item gets the blocked background and takes no taps. An enabled item with 0 copies
     * gets the error background, so forms that will not print stand out.
     */
    private fun updateButton(view: Button, value: Int, enable: Boolean) {
        view.text = "$value ${contextDrariLix.context.getString(R.string.copiesShort)}"
        if (!enable) {
            view.setBackgroundResource(R.drawable.button_block)
            view.isEnabled = false
            return
        }
        view.isEnabled = true
        view.setBackgroundResource(if (value == 0) R.drawable.button_error else R.drawable.button_normal)
        view.setTextColor(Color.WHITE)
    }
}
