/*
 * A horizontally laid out RecyclerView that shows a count through a CountsAdapter and passes count
 * changes reported by that adapter on to a listener set from outside.
 */
package ru.drarilix.multiversion.documents

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FastCountWidget : RecyclerView
{
	private var listenerCount: ((count: Double) -> Unit)? = null

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		init(context)
	}

	private fun init(context: Context) {
		val llm = LinearLayoutManager(context)
		llm.orientation = LinearLayoutManager.HORIZONTAL
		layoutManager = llm
		setOnLongClickListener { false }
		// The adapter callback reads listenerCount each time it fires, so a listener set or
		// cleared after construction takes effect at once.
		adapter = CountsAdapter(context, 0.0) { count -> listenerCount?.invoke(count) }
	}

	// The new count goes to the adapter; this path does not call the change listener.
	fun setCount(count: Double) {
		(adapter as CountsAdapter).setCount(count)
		scrollToCount(count)
	}

	private fun scrollToCount(count: Double) {
	}

	fun setCountChangeListener(l: ((count: Double) -> Unit)?) {
		listenerCount = l
	}
}
