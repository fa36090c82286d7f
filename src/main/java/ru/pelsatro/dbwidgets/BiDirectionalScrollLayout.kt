/*
 * Lets a single child larger than the layout be dragged and flung in both directions. Measuring
 * gives the child unbounded specs, so it keeps its natural size. scrollTo clamps every offset to
 * the child's size minus the layout's size, so drags, flings and outside calls all stay in range.
 * onInterceptTouchEvent decides when a gesture becomes a drag, and onTouchEvent then scrolls with
 * the finger and starts an OverScroller fling on release, which computeScroll advances frame by
 * frame. The two touch methods share lastX, lastY and dragging.
 */
package ru.pelsatro.dbwidgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.OverScroller
import kotlin.math.abs
import kotlin.math.max

/**
 * A container whose one child may be wider and taller than the screen: the child is measured
 * without limits and is dragged (and flung) in both directions, within its size.
 */
class BiDirectionalScrollLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val scroller = OverScroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    /**
     * Both specs are UNSPECIFIED with size 0, so the parent's specs are ignored and the child
     * takes whatever size it asks for.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        child.measure(unspecified, unspecified)
    }

    /**
     * widthUsed and heightUsed are ignored, and height is always unbounded. For example, with a
     * layout 1080 wide, a MATCH_PARENT child whose content needs 600 is remeasured to exactly
     * 1080, while content of 2000 keeps 2000.
     */
    override fun measureChildWithMargins(child: View, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        val lp = child.layoutParams as MarginLayoutParams
        val parentWidth = MeasureSpec.getSize(parentWidthMeasureSpec)
        // A child that asks for the full width gets at least the width of the layout.
        val widthSpec = if (lp.width == LayoutParams.MATCH_PARENT && parentWidth > 0)
            // With UNSPECIFIED, the size is only a hint, so the child may still measure wider than
            // the layout.
            MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.UNSPECIFIED)
        else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        if (lp.width == LayoutParams.MATCH_PARENT && child.measuredWidth < parentWidth) {
            // The second pass pins the width and keeps the height from the first pass.
            child.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(child.measuredHeight, MeasureSpec.EXACTLY))
        }
    }

    /**
     * The overflow is floored at 0, so scrolling stops when there is no child or the child fits.
     * For example, a child 2000 wide in a layout 1080 wide can scroll up to 920.
     */
    private fun maxScrollX(): Int = if (childCount == 0) 0 else max(0, getChildAt(0).width - width)
    private fun maxScrollY(): Int = if (childCount == 0) 0 else max(0, getChildAt(0).height - height)

    /**
     * View.scrollBy goes through scrollTo, so drag steps and fling frames are clamped here too.
     */
    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x.coerceIn(0, maxScrollX()), y.coerceIn(0, maxScrollY()))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x
                lastY = ev.y
                // A down while a fling is still running is taken at once: the fling stops and the
                // tap does not reach the child.
                dragging = !scroller.isFinished
                scroller.forceFinished(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Resetting lastX and lastY at the point where the slop is crossed keeps the first
                // drag step from jumping by the slop distance.
                if (abs(ev.x - lastX) > touchSlop || abs(ev.y - lastY) > touchSlop) {
                    dragging = true
                    lastX = ev.x
                    lastY = ev.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Only the integer part is scrolled, and lastX moves by that same amount, so the
                // fraction carries over. For example, with lastX 100 and ev.x 97.6, dx is 2, lastX
                // becomes 98, and the remaining 0.4 is used on the next move.
                val dx = (lastX - ev.x).toInt()
                val dy = (lastY - ev.y).toInt()
                if (dx != 0 || dy != 0) {
                    scrollBy(dx, dy)
                    lastX -= dx
                    lastY -= dy
                    // Once content moves, ancestors are told not to steal the rest of the gesture.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Velocity is in pixels per second, capped at maxFling. It is negated for the
                // fling because the content scrolls opposite to the finger.
                tracker.computeCurrentVelocity(1000, maxFling.toFloat())
                val vx = tracker.xVelocity.toInt()
                val vy = tracker.yVelocity.toInt()
                if (abs(vx) > minFling || abs(vy) > minFling) {
                    scroller.fling(scrollX, scrollY, -vx, -vy, 0, maxScrollX(), 0, maxScrollY())
                    postInvalidateOnAnimation()
                }
                recycleTracker()
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> {
                recycleTracker()
                dragging = false
            }
        }
        // Returning true keeps the rest of the gesture here even when the down lands on an empty
        // area.
        return true
    }

    private fun recycleTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Each frame takes the scroller's position through the clamped scrollTo and asks for another
     * frame until the fling ends.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidateOnAnimation()
        }
    }
}
