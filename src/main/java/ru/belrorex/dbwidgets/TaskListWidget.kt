package ru.belrorex.dbwidgets

import android.content.Context
import android.util.AttributeSet

/** Список задач агента на главной форме 5.5 (layout main_55); работает как список 5.4. */
class TaskListWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ru.pelsatro.dbwidgets.TaskListWidget(context, attrs)
