/*
 * Builds a list dialog from menu items, where tapping a row starts that item's intent.
 */
package ru.pelsatro.app.main_form

import android.app.Dialog
import android.content.Context
import ru.drarilix.common.AlertDialogBuilder
import ru.pelsatro.app.MenuItemsAdapter

class MenuDialog(
    private val context: Context,
    title: String,
    items: Array<DrariLixMenuItem>
) {
    /**
     * The dialog is built once when this object is created, so every call to show reuses it.
     */
    private val dlg: Dialog =
        AlertDialogBuilder(context).apply {
            setTitle(title)
            setAdapter(MenuItemsAdapter(context, items.toList())) { _, idx ->
                val mi: DrariLixMenuItem = items[idx]
                context.startActivity(mi.intent)
            }
        }.create()

    fun show() = dlg.show()
}
