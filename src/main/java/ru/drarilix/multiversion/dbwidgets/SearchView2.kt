package ru.drarilix.multiversion.dbwidgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView

/** The search field of the lists (layout searchview_layout). */
class SearchView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SearchView(context, attrs)
