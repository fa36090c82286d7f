package ru.drarilix.multiversion

import android.view.View

/**
 * Строка списка [ViewAdapter]: создаёт своё представление и обрабатывает нажатие.
 */
abstract class ViewItem {
    abstract fun getView(): View

    open fun onClick() {}
}
