package ru.pelsatro.dbwidgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical layout of a header (every child but the last) above a list (the last child, which
 * takes the rest of the height). When the list is scrolled down the header slides away to give
 * the list the room; scrolling back up brings it back.
 */
class ScrollViewWithHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var headerShown = true

    private val onListScroll = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0) showHeader(false)
            else if (dy < 0 || !recyclerView.canScrollVertically(-1)) showHeader(true)
        }
    }

    init {
        orientation = VERTICAL
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // The last child fills the remaining height.
        for (i in 0 until childCount) {
            val lp = getChildAt(i).layoutParams as LayoutParams
            if (i == childCount - 1) {
                lp.height = 0
                lp.weight = 1f
            } else if (lp.weight != 0f) {
                lp.weight = 0f
                lp.height = LayoutParams.WRAP_CONTENT
            }
        }
        findList(child)?.let {
            it.removeOnScrollListener(onListScroll)
            it.addOnScrollListener(onListScroll)
        }
    }

    private fun findList(view: View): RecyclerView? {
        if (view is RecyclerView) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    /** Shows or hides the header (every child but the last). */
    fun showHeader(show: Boolean) {
        if (show == headerShown) return
        headerShown = show
        for (i in 0 until childCount - 1) getChildAt(i).visibility = if (show) VISIBLE else GONE
    }
}
