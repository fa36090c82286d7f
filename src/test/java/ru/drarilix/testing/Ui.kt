package ru.drarilix.testing

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Taps and dialog handling for tests that drive the program's screens as a user would. */
object Ui {
    /** Runs the main looper, with time for Compose to recompose (frames). */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Runs the main looper until [done] holds or 5 s have passed (work on background threads). */
    fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            if (done()) return
            Thread.sleep(50)
            idle()
        }
    }

    /** Taps the Compose element that shows or is described by [text] (the nearest clickable node holding it). */
    fun clickText(activity: Activity, text: String) = clickText(activity.window.decorView, text) { Screens.texts(activity).toString() }

    /** Taps the Compose element that shows [text] in the window of [root] (e.g. a Compose dialog's). */
    fun clickText(root: View, text: String, shows: () -> String = { "" }) {
        idle()
        val node = composeRoots(root)
            .firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode, text) }
            ?: throw AssertionError("no Compose text '$text' on " + shows())
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("'$text' is not clickable")
        action.invoke()
        idle()
    }

    /** Taps the row of a list screen (ListActivity) whose views show [text]. */
    fun clickListRow(list: ListView, text: String) {
        idle()
        val adapter = list.adapter
        for (i in 0 until adapter.count) {
            val view = adapter.getView(i, null, list)
            if (texts(view).any { it.contains(text) }) {
                list.performItemClick(view, i, adapter.getItemId(i))
                idle()
                return
            }
        }
        throw AssertionError("no row '$text'")
    }

    /** The texts of all rows of a list. */
    fun rows(list: ListView): List<String> {
        idle()
        val adapter = list.adapter
        return (0 until adapter.count).flatMap { texts(adapter.getView(it, null, list)) }
    }

    fun latestDialog(): Dialog {
        idle()
        return ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog shown")
    }

    /** Picks the item [index] of the item list of the latest (AlertDialog) dialog. */
    fun pickItem(index: Int) {
        val dlg = latestDialog()
        val list = when (dlg) {
            is androidx.appcompat.app.AlertDialog -> dlg.listView
            is android.app.AlertDialog -> dlg.listView
            else -> throw AssertionError("not an alert dialog")
        }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        idle()
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    fun press(which: Int, dlg: Dialog = latestDialog()) {
        val button = when (dlg) {
            is androidx.appcompat.app.AlertDialog -> dlg.getButton(which)
            is android.app.AlertDialog -> dlg.getButton(which)
            else -> null
        } ?: throw AssertionError("no button $which")
        button.performClick()
        idle()
    }

    fun edits(dlg: Dialog): List<EditText> =
        views(dlg.window!!.decorView).filterIsInstance<EditText>()

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(view: View): List<String> =
        views(view).filter { it.visibility == View.VISIBLE }.filterIsInstance<TextView>().map { it.text.toString() }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        views(view).filterIsInstance<ViewRootForTest>()

    /** The node under [node] that shows or is described by [text]. */
    fun find(node: SemanticsNode, text: String): SemanticsNode? {
        if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) return node
        if (node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true) return node
        return node.children.firstNotNullOfOrNull { find(it, text) }
    }
}
