package ru.drarilix.common.preferences

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * A list adapter over settings rows; each row builds its own view.
 */
class PreferencesAdapter(private val items: Array<PreferenceViewItem>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = items[position].getView()
}
