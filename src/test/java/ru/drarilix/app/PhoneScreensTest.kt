package ru.drarilix.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TabHost
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.drarilix.activity.PermissionUtils
import ru.drarilix.multiversion.photo.AsyncImageView
import ru.drarilix.testing.FullLoad
import ru.drarilix.testing.RealTabHost
import ru.drarilix.testing.Ui
import java.io.File
import java.time.Duration

/**
 * The screens on a phone of 360 by 740 dp, drawn with native graphics and reached by touch from the
 * start after a full load: the main form, each of its items and the items of its menus, each screen's
 * tabs. Every control and text that a screen shows must have a size, lie on the screen and clear of
 * its bars, show its text, and take a touch at its middle when it is clickable.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp", shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])
class PhoneScreensTest {
    private val faults = mutableListOf<String>()
    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()
    private val pictures = File("target/screens").apply { mkdirs() }

    @Test
    fun eachScreenWithinThreeTouchesOfTheStartShowsItsControls() {
        walk(is54 = true)
        walk(is54 = false)
        assertTrue("on a phone of 360×740 dp:\n" + faults.joinToString("\n"), faults.isEmpty())
    }

    /** From the start of a database of version 5.4 ([is54]) or 5.5 after a full load. */
    private fun walk(is54: Boolean) {
        val load = FullLoad.run(is54)
        val version = if (is54) "5.4" else "5.5"
        try {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*(PermissionUtils.getCriticalPermissions(app) + PermissionUtils.getNoncriticalPermissions(app)))
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            settle()
            val start = shadowOf(launcher).nextStartedActivity
            val form = mainForm(start)
            check("$version main form", form)
            // The database list and the top bar's ⋮ open popups, not screens
            val items = labels(form.window.decorView).filter { it != "Localized description" && !it.startsWith("База данных") }
            close(form)
            for (item in items) {
                val main = mainForm(start)
                val dialogs = ShadowDialog.getShownDialogs().toSet()
                tapLabel(main.window.decorView, item)
                val dialog = ShadowDialog.getShownDialogs().lastOrNull { it !in dialogs && it.isShowing }
                if (dialog != null) {
                    check("$version $item (dialog)", dialog)
                    for (sub in labels(dialog.window!!.decorView)) {
                        val again = mainForm(start)
                        val before = ShadowDialog.getShownDialogs().toSet()
                        tapLabel(again.window.decorView, item)
                        val menu = ShadowDialog.getShownDialogs().last { it !in before && it.isShowing }
                        tapLabel(menu.window!!.decorView, sub)
                        screen("$version $item → $sub", again)
                        close(again)
                    }
                } else screen("$version $item", main)
                close(main)
            }
            check("$version exchange", load.exchange("SendDocs"))
        } finally {
            load.stop()
        }
    }

    /** The main form the launcher started; what it starts on opening (the new messages) is put aside. */
    private fun mainForm(start: Intent): Activity {
        val form = open(Intent(start))!!
        while (shadowOf(form).nextStartedActivity != null) continue
        return form
    }

    /** Opens and checks the screen that a tap on [from] started, then each of its tabs. */
    private fun screen(name: String, from: Activity) {
        val screen = open(shadowOf(from).nextStartedActivity) ?: return
        check(name, screen)
        rows(name, screen, deeper = true)
        tabs(screen.window.decorView).forEachIndexed { i, select ->
            select()
            check("$name, tab ${i + 1}", screen)
            rows("$name, tab ${i + 1}", screen, deeper = false)
        }
        close(screen)
        settle()
    }

    /** Taps the first row of each list that [screen] shows and checks what that opens ([deeper]: and its tabs). */
    private fun rows(name: String, screen: Activity, deeper: Boolean) {
        val root = screen.window.decorView
        for (list in Ui.views(root).filter { shown(it) && (it is RecyclerView || it is AbsListView) && (it as ViewGroup).childCount > 0 }) {
            val row = visible((list as ViewGroup).getChildAt(0), rect(list.getChildAt(0)))
            if (row.isEmpty) continue
            val dialogs = ShadowDialog.getShownDialogs().toSet()
            val t = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.exactCenterX(), row.exactCenterY(), 0))
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.exactCenterX(), row.exactCenterY(), 0))
            settle()
            ShadowDialog.getShownDialogs().lastOrNull { it !in dialogs && it.isShowing }?.let { check("$name → row (dialog)", it); it.dismiss() }
            val next = open(shadowOf(screen).nextStartedActivity) ?: continue
            check("$name → row", next)
            if (deeper) tabs(next.window.decorView).forEachIndexed { i, select -> select(); check("$name → row, tab ${i + 1}", next) }
            close(next)
            settle()
        }
    }

    private fun open(intent: Intent?): Activity? {
        val cls = intent?.component?.className ?: return null
        // The exchange screen runs its job at once; it is checked once on its own
        if (cls.endsWith("DataExchangeActivity")) return null
        val controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity::class.java), intent).setup().visible()
        controllers[controller.get()] = controller
        settle()
        return controller.get()
    }

    /** Leaves [screen] as Back does and ends its life, also where the screen keeps itself open (a line with no count). */
    private fun close(screen: Activity) {
        screen.finish()
        controllers.remove(screen)?.pause()?.stop()?.destroy()
        settle()
    }

    /** The ways to select each tab of a screen by touch: TabHost, TabLayout, Compose tabs. */
    private fun tabs(root: View): List<() -> Unit> {
        settle()
        val views = Ui.views(root).filter { shown(it) }
        val host = views.filterIsInstance<TabHost>().flatMap { h ->
            (0 until h.tabWidget.tabCount).map { i -> { h.tabWidget.getChildTabViewAt(i).performClick(); settle() } }
        }
        val layout = views.filterIsInstance<TabLayout>().flatMap { t ->
            (0 until t.tabCount).map { i -> { t.getTabAt(i)!!.view.performClick(); settle() } }
        }
        val compose = views.filterIsInstance<ViewRootForTest>().flatMap { r ->
            nodes(r.semanticsOwner.rootSemanticsNode).filter { it.config.getOrNull(SemanticsProperties.Role)?.toString() == "Tab" }
                .map { node -> { tapLabel(root, label(node)) } }
        }
        return host + layout + compose
    }

    /** The clickable Compose elements under [root]. */
    private fun clickables(root: View): List<SemanticsNode> = Ui.views(root).filterIsInstance<ViewRootForTest>()
        .flatMap { r -> nodes(r.semanticsOwner.rootSemanticsNode) }
        .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /** The labels of the clickable Compose elements under [root] (text or description). */
    private fun labels(root: View): List<String> = clickables(root).map { label(it) }.filter { it.isNotBlank() }.distinct()

    private fun tapLabel(root: View, text: String) {
        settle()
        val node = clickables(root).first { label(it) == text }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Runs the main looper's due tasks (bounded: a screen may keep posting) and 100 ms of its time. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 2000) if (looper.isIdle) break else looper.runOneTask()
        looper.idleFor(Duration.ofMillis(100))
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun label(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList<String>())
            .plus(node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
            .joinToString(" ").trim()

    private fun check(name: String, activity: Activity) = check(name, activity.window.decorView, activity.findViewById(android.R.id.content))

    private fun check(name: String, dialog: Dialog) = check(name, dialog.window!!.decorView, dialog.window!!.decorView)

    private fun check(name: String, root: View, content: View) {
        settle()
        // The photos load on the app's own threads and are set on the main looper: wait (at most 5 s) for them.
        fun loading() = Ui.views(root).any { it is AsyncImageView && shown(it) && it.imagePath != null && it.drawable == null }
        for (i in 0 until 100) if (loading()) { Thread.sleep(50); settle() } else break
        val picture = draw(root)
        File(pictures, name.replace(Regex("[^\\p{L}\\p{N}]+"), "_") + ".png").outputStream()
            .use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name")
        val bars = Ui.views(root).filter { shown(it) && isBar(it) }.map { rect(it) }
        for (v in Ui.views(content)) {
            if (!shown(v) || !checked(v) || (v.width == 0 || v.height == 0) && empty(v)) continue
            val r = rect(v)
            val fault = when {
                v.width == 0 || v.height == 0 -> "is 0 px"
                offPage(v) -> continue
                !within(v, r, root) -> "lies off the screen"
                ancestors(v).none { isBar(it) } && !isBar(v) && !Ui.views(v).any { isBar(it) } && bars.any { Rect.intersects(it, visible(v, inner(v, r))) } ->
                    "lies under a bar"
                v is Button && v.text.isNullOrBlank() && v.compoundDrawables.all { it == null } && v.contentDescription.isNullOrBlank() &&
                    (v as? com.google.android.material.button.MaterialButton)?.icon == null && !filled(v) -> "shows no word"
                v is ImageView && v.isClickable && v.drawable == null && v.background == null -> "shows nothing"
                v is TextView && v !is EditText && !v.text.isNullOrBlank() && !isBar(v) && plain(picture, visible(v, r)) -> "does not show its text"
                v.isClickable && v.isEnabled && v !is AbsListView && v !is RecyclerView && !reached(root, v) -> "is not reached by a touch"
                else -> null
            }
            if (fault != null) faults += "$name: ${what(v)} $fault ($r)".also { println("FAULT $it") }
        }
        for (r in Ui.views(root).filterIsInstance<ViewRootForTest>().filter { shown(it as View) }) {
            for (node in nodes(r.semanticsOwner.rootSemanticsNode)) {
                if (node.config.getOrNull(SemanticsActions.OnClick) == null) continue
                val b = node.boundsInWindow
                // An element that is not placed (all at 0) is not on the screen now
                if (b.left == 0f && b.top == 0f && b.right == 0f && b.bottom == 0f) continue
                val scrolls = generateSequence(node) { it.parent }.any {
                    it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null ||
                        it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null
                }
                val fault = when {
                    b.width <= 0f || b.height <= 0f -> "is 0 px"
                    !scrolls && (b.left < -1 || b.top < -1 || b.right > root.width + 1 || b.bottom > root.height + 1) -> "lies off the screen"
                    else -> null
                }
                if (fault != null) faults += "$name: Compose '${label(node)}' $fault ($b)".also { println("FAULT $it") }
            }
        }
    }

    private fun draw(root: View): Bitmap =
        Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { root.draw(Canvas(it)) }

    /** The views that code looks up or fills (an id of the app) and the controls and texts. */
    private fun checked(v: View) = v.id != View.NO_ID && v.id ushr 24 != 1 || v is TextView || v is ImageView && v.isClickable

    /** Empty texts, images, lists and groups that code fills later have no size yet. */
    private fun empty(v: View): Boolean = v is TextView && v !is EditText && v !is Button && v.text.isNullOrEmpty() ||
        v is ImageView && v.drawable == null && !v.isClickable || v is RecyclerView && (v.adapter?.itemCount ?: 0) == 0 ||
        v is android.widget.AdapterView<*> && (v.adapter?.count ?: 0) == 0 ||
        v is ViewGroup && v !is RecyclerView && v !is android.widget.AdapterView<*> && (0 until v.childCount).map { v.getChildAt(it) }.filter { shown(it) }.all { empty(it) } ||
        v !is TextView && v !is ImageView && v !is ViewGroup && !v.isClickable

    /** A button that a widget of the app fills with its value, or the mark of a list row. */
    private fun filled(v: View) = (listOf(v) + ancestors(v)).takeWhile { it !is AbsListView && it !is RecyclerView }.any { own(it) } ||
        v is android.widget.CompoundButton && ancestors(v).any { it is AbsListView || it is RecyclerView }

    private fun own(v: View) = v.javaClass.name.startsWith("ru.")

    /** The part of a group inside its padding, where it lays out its content (fitsSystemWindows pads it clear of the bars). */
    private fun inner(v: View, r: Rect) = if (v is ViewGroup)
        Rect(r.left + v.paddingLeft, r.top + v.paddingTop, r.right - v.paddingRight, r.bottom - v.paddingBottom) else r

    private fun shown(v: View): Boolean = v.isAttachedToWindow && (listOf(v) + ancestors(v)).all { it.visibility == View.VISIBLE }

    private fun ancestors(v: View) = generateSequence(v.parent as? View) { it.parent as? View }

    private fun isBar(v: View) = v is android.widget.Toolbar || v is androidx.appcompat.widget.Toolbar ||
        v.javaClass.simpleName == "ActionBarContainer" || v is com.google.android.material.bottomnavigation.BottomNavigationView

    private fun rect(v: View): Rect {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return Rect(at[0], at[1], at[0] + v.width, at[1] + v.height)
    }

    private fun scrollsVertically(p: View) = p is ScrollView || p is NestedScrollView || p is AbsListView ||
        p is RecyclerView && p.layoutManager?.canScrollVertically() == true

    private fun scrollsHorizontally(p: View) = p is HorizontalScrollView || p is ViewPager ||
        p is RecyclerView && p.layoutManager?.canScrollHorizontally() == true || p is TabLayout

    /** A view on a page of a pager that is not shown. */
    private fun offPage(v: View) = ancestors(v).any { it is ViewPager && !Rect.intersects(rect(it), rect(v)) }

    /** The part of [r] that its scrolling parents show. */
    private fun visible(v: View, r: Rect): Rect {
        val out = Rect(r)
        ancestors(v).filter { scrollsVertically(it) || scrollsHorizontally(it) }.forEach { if (!out.intersect(rect(it))) out.setEmpty() }
        return out
    }

    private fun within(v: View, r: Rect, root: View): Boolean {
        val horizontal = ancestors(v).any { scrollsHorizontally(it) }
        val vertical = ancestors(v).any { scrollsVertically(it) }
        return (horizontal || r.left >= -1 && r.right <= root.width + 1) && (vertical || r.top >= -1 && r.bottom <= root.height + 1)
    }

    /** A text drawn in one colour on its background, or covered by a plain view, leaves its place in one colour. */
    private fun plain(picture: Bitmap, r: Rect): Boolean {
        if (!r.intersect(0, 0, picture.width, picture.height)) return false
        val first = picture.getPixel(r.left, r.top)
        for (x in r.left until r.right) for (y in r.top until r.bottom) if (picture.getPixel(x, y) != first) return false
        return true
    }

    /** A touch at the middle of [v] presses [v] (and nothing laid over it takes it). */
    private fun reached(root: View, v: View): Boolean {
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        settle()
        val r = visible(v, rect(v))
        // A view inside a Compose screen scrolls with the screen's own code
        if (r.isEmpty || ancestors(v).any { it is ViewRootForTest }) return true
        val x = r.exactCenterX()
        val y = r.exactCenterY()
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 50L))
        val pressed = v.isPressed
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0))
        settle()
        return pressed
    }

    private fun what(v: View): String {
        val id = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { v.id.toString() } else ""
        val text = (v as? TextView)?.text?.toString()?.take(24)?.let { " '$it'" } ?: ""
        return v.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + text
    }
}
