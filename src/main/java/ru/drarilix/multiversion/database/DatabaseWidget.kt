package ru.drarilix.multiversion.database

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner

/** The drop-down list of the databases on the main form. */
class DatabaseWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Spinner(context, attrs)
