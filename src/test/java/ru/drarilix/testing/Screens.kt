/*
 * Collects the texts a screen shows by walking the activity's view tree depth first; at each
 * Compose root it also walks that root's unmerged semantics tree. Tests can then check what the
 * user sees, whether classic views or Compose draw it.
 */
package ru.drarilix.testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** What a screen shows: the texts of its views and of its Compose content. */
object Screens {
    @JvmStatic
    fun texts(activity: Activity): List<String> {
        // Runs pending main-looper work first, so that texts set by posted callbacks are included.
        shadowOf(Looper.getMainLooper()).idle()
        val out = mutableListOf<String>()
        visit(activity.window.decorView, out)
        return out
    }

    private fun visit(view: View, out: MutableList<String>) {
        // A hidden or gone view stops the walk for its whole subtree, so texts inside an invisible
        // container are left out.
        if (view.visibility != View.VISIBLE) return
        // A Compose host view is checked first, so its semantics texts come before the texts of
        // any child views it holds.
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is TextView) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i), out)
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        // Each Text entry of an unmerged node is added on its own, and the editable text follows
        // it.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach { collect(it, out) }
    }
}
