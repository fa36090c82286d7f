/*
 * Feeds CountViewHolder a very long list of whole numbers starting at zero, with the current count
 * marked as selected. setCount updates the cached floor and ceiling and refreshes every row.
 * getItem maps each position to a value.
 */
package ru.drarilix.multiversion.documents

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.ceil
import kotlin.math.floor

internal class CountsAdapter(private val context: Context, private var count: Double, private val onSelected: (Double) -> Unit) : RecyclerView.Adapter<CountViewHolder>() {
    private var countLow = floor(count).toInt()
    private var countHi = ceil(count).toInt()

    fun setCount(count: Double) {
        // An unchanged count skips the full refresh.
        if (this.count != count) {
            this.count = count
            countLow = floor(count).toInt()
            countHi = ceil(count).toInt()
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CountViewHolder.create(parent, onSelected)

    override fun onBindViewHolder(holder: CountViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item.count, item.isSelected)
    }

    // A fractional count is shown as its own selected item between its floor and ceiling.
    private fun getItem(position: Int): Item {
        // With count 3.0 the floor and ceiling match, so position 3 shows 3 as selected.
        return if (countLow == countHi) {
            Item(position.toDouble(), position == countLow)
        }
        else if (position <= countLow) {
            Item(position.toDouble(), false)
        } else {
            if (position > countHi) Item((position - 1).toDouble(), false) else Item(count, true)
        }
    }

    override fun getItemCount() = 1073741823

    private data class Item(val count: Double, val isSelected: Boolean)
}
