/*
 * Builds the list of print forms for a document and lets the user pick a copy count for each form
 * in a list dialog. The init block loads forms from the PrnForms table, then may add one buyer
 * check entry, storing a default copy count for each. Items and counts are parallel lists, so
 * index i of counts always belongs to index i of items. getView draws each row, and its button
 * cycles the count in place, so the chosen counts stay in the counts list for the caller to read.
 */
package ru.pelsatro.documents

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
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.resources.R
import ru.pelsatro.documents.document.FormsItem
import ru.pelsatro.documents.pko.PKODocument54Parcelable
import ru.pelsatro.documents.saleorder.OrderDocument
import ru.pelsatro.documents.saleorder.SaleDocument
import ru.pelsatro.documents.saleorder.SaleOrderDocument

class PrintFormsAdapter54(
    private val contextDrariLix: DrariLixContext,
    document: DrariLixDocument,
) : BaseAdapter() {

    private val mutableItems = mutableListOf<FormsItem>()
    val items: List<FormsItem> get() = mutableItems
    /**
     * Mutable copy counts indexed like items. Clicks in getView write into this list, so it holds
     * the user's current choice for each form.
     */
    val counts = ArrayList<Int>()

    init {

        // Ищем доступные для печати формы
        val stmt = contextDrariLix.db.rawQuery(
            "SELECT DESCR FROM PrnForms " + "WHERE ObjectId=" + document.headerTable.Id, null
        )
        // Формируем массив всех доступных для печати форм
        while (stmt.moveToNext()) {
            val name = stmt.getString(0)
            // The stored copy count for each form is the starting value for its button, and it is
            // appended in the same step as the item to keep the two lists aligned.
            val copyCount = contextDrariLix.dbParams.getPrinterFormCopyCount(document.headerTable.Id, name)
            mutableItems.add(FormsItem(name))
            counts.add(copyCount)
        }
        stmt.close()

        // Добавляем чек покупателя?
        var bCheck = ((document is PKODocument54Parcelable) || (document is SaleOrderDocument) || (document is BuyDocument54))
        if (bCheck && (document is SaleDocument) && UserSettings.isDenyBuyerCheckInSale(contextDrariLix.db)) bCheck = false
        if (bCheck && (document is OrderDocument) && UserSettings.isDenyBuyerCheckInOrder(contextDrariLix.db)) bCheck = false
        if (bCheck && (document is BuyDocument54) && UserSettings.isDenyBuyerCheckInBuy(contextDrariLix.db)) bCheck = false
        // есть ли наш драйвер ФР
        if (bCheck && PrintAppPreferences(contextDrariLix.context, false).getFRDriver(contextDrariLix.context) != null) {
            val checkName = "${contextDrariLix.context.getString(R.string.buyerCheck)} (${document.docInfo.descr})"
            mutableItems.add(
                FormsItem(checkName)
                    .setCountMax(1) // только 1 чек покупателя
                    .setEnable(document.printedCheck.isEmpty())
            )
            val copyCount = contextDrariLix.dbParams.getPrinterFormCopyCount(document.headerTable.Id, checkName)
            // The saved count is reduced to a flag. A saved 3 with no printed check gives 1, and
            // an already printed check always gives 0.
            counts.add(
                if (document.printedCheck.isEmpty() && copyCount > 0) 1
                else 0
            )
        }
    }

    override fun getCount(): Int {
        return items.count()
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Every row reports id 0, so callers cannot tell items apart by id.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // A recycled row view is reused. Its text, button state and click listener are all rebound
        // below, so nothing stale from another position remains.
        val resultView = convertView ?: LayoutInflater.from(contextDrariLix.context).inflate(ru.pelsatro.R.layout.print_dialog_item_54, parent, false)
        resultView.findViewById<TextView>(ru.pelsatro.R.id.textName).apply {
            text = item.run {
                var newText = name
                if (!isEnable)
                    newText += resultView.context.resources.getString(R.string.printed)
                newText
            }
        }

        resultView.findViewById<Button>(ru.pelsatro.R.id.buttonUp).apply {
            updateButtonSize(this, counts[position], item.isEnable)
            setOnClickListener {
                // Counts wrap around. For the buyer check with countMax 1, pressing at 1 gives 2,
                // which exceeds the maximum, so the count resets to the item's countMin.
                var next = counts[position] + 1
                if (next > item.countMax) next = item.countMin
                counts[position] = next
                updateButtonSize(this, next, item.isEnable)
            }
        }

        return resultView
    }

    /**
     * A disabled item always shows the blocked style and ignores clicks. For enabled items, a
     * count of 0 gets the error background and any other count gets the normal one.
     */
    private fun updateButtonSize(view: Button, value: Int, enable: Boolean) {
        view.text = "$value ${contextDrariLix.context.getString(R.string.copiesShort)}"
        if (!enable) {
            view.setBackgroundResource(R.drawable.button_block)
            view.isEnabled = false
            return
        }

        view.isEnabled = true
        if (value == 0) {
            view.setBackgroundResource(R.drawable.button_error)
            view.setTextColor(Color.WHITE)
        } else {
            view.setBackgroundResource(R.drawable.button_normal)
            view.setTextColor(Color.WHITE)
        }
    }

}
