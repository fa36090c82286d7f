/*
 * Adapts a fixed array of ViewItem rows to an AdapterView and also acts as its item-click
 * listener. It must be set as the list's click listener for onClick to run. Row ids are the
 * positions.
 */
package ru.drarilix.multiversion

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter

/**
 * Адаптер списка из строк [ViewItem]; нажатие на строку передаётся её [ViewItem.onClick].
 */
open class ViewAdapter(private val items: Array<ViewItem>) : BaseAdapter(), AdapterView.OnItemClickListener {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * convertView is not reused; each call asks the item for its view.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = items[position].getView()

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        items[position].onClick()
    }
}
