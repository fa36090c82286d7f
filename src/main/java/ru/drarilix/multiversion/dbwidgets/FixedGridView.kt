package ru.drarilix.multiversion.dbwidgets

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/** A GridView as tall as all its rows, for grids of buttons inside a scrolling form. */
class FixedGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GridView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
