/*
 * Builds and binds a plain TextView as a selectable count chip for a RecyclerView. create makes
 * the view and the constructor sizes it once. bind then sets the label, the background color and
 * the click callback for each position.
 */
package ru.drarilix.multiversion.documents

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

import ru.drarilix.multiversion.Formatter

internal class CountViewHolder private constructor(private val button: TextView, private val listener: ((Double) -> Unit)?) : RecyclerView.ViewHolder(button) {

    init {
        button.setOnLongClickListener { false }
        // Sizes are given in dp and scaled by the screen density. At density 2.0 the height is 72
        // px, the side margins are 4 px and the horizontal padding is 16 px.
        val density = button.context.resources.displayMetrics.density
        button.layoutParams = MarginLayoutParams(
            WRAP_CONTENT,
            (36f * density).roundToInt()
        ).apply {
            (2f * density).roundToInt().let {
                marginStart = it; marginEnd = it
            }
        }
        (8f * density).roundToInt().let { button.setPadding(it, 0, it, 0) }
    }

    fun bind(v: Double, isSelected: Boolean) {
        button.text = Formatter.formatCount(v, null, false, false, true)
        // The listener is set on every bind, so a recycled holder reports its current value. If
        // the listener is null, clicks do nothing.
        button.setOnClickListener { listener?.invoke(v) }
        button.setBackgroundColor(if (isSelected) 0xFF888888.toInt() else 0xFFCCCCCC.toInt())
    }

    companion object {

        fun create(parent: ViewGroup, listener: ((Double) -> Unit)?) : CountViewHolder {
            val button = TextView(parent.context)
            return CountViewHolder(button, listener)
        }
    }
}
