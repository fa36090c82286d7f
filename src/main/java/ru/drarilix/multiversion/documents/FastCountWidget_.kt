/*
 * Turns horizontal drags across a FrameLayout into integer count steps, and taps on its increment
 * and decrement buttons into single steps. Each change is reported as an onStart, onChange, onEnd
 * session through FastCountChangeListener, and onChange and onEnd are called only when onStart
 * returned true. Drag distance is measured in units of stepX pixels, which depend on screen
 * density. Holding a press without a counted move for twice the long-press timeout makes the
 * parent view perform a long click, scheduled on a Timer and posted back to the main thread.
 */
package ru.drarilix.multiversion.documents

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.Timer
import java.util.TimerTask
import ru.drarilix.multiversion.databinding.FastCountBinding

class FastCountWidget_ : FrameLayout
{
	private lateinit var fastCountBinding: FastCountBinding
	private var listenerCount: FastCountChangeListener? = null
	// Pixels per count step, taken from densityDpi divided by 7, so at 420 dpi one step is 60 px.
	private var stepX = 1f

	// Both positions are -1 while no gesture is in progress; touchX is the point from which the
	// next step is measured.
	private var touchX = -1f
	private var moveX = -1f

	private val longClickDelay: Int = 2 * ViewConfiguration.getLongPressTimeout()
	private var fastCountTimer: Timer? = null
	// True once onStart has accepted a session during the current gesture; it gates the onChange
	// and onEnd calls.
	private var isCountChanged = false

	interface FastCountChangeListener {
		/**
		 * Returning false refuses the session, and then neither onChange nor onEnd follows.
		 */
		fun onStart() : Boolean
		fun onChange(delta: Int)
		fun onEnd()
	}

	// Runs on the Timer's thread, so the long click is posted to the main looper; x and y are the
	// down event's coordinates in this view.
	inner class LongClickTask(val x:Float, val y: Float): TimerTask() {
		override fun run() {
			val handler = Handler(Looper.getMainLooper())
			handler.post {
				val pv = parent as View
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					pv.performLongClick(x, y)
				else
					pv.performLongClick()
			}
		}
	}

	private val onTouch = object : OnTouchListener {
		override fun onTouch(view: View, me: MotionEvent): Boolean {
			when (me.action) {
				MotionEvent.ACTION_DOWN -> {
					isCountChanged = false
					moveX = me.x
					touchX = moveX
					val task = LongClickTask(me.x, me.y)
					// Cancelling the previous timer leaves at most one long click pending.
					fastCountTimer?.cancel()
					fastCountTimer = Timer()
					fastCountTimer?.schedule(task, longClickDelay.toLong())
				}
				MotionEvent.ACTION_MOVE -> {
					moveX = me.x
					// toInt truncates toward zero: with stepX 60, a 130 px move gives 2 and touchX
					// advances 120 px, carrying the remaining 10 px; -130 px gives -2.
					val count = ((moveX - touchX) / stepX).toInt()
					if (0 != count) {
						if (!isCountChanged)
							// onStart is asked at the first nonzero step and asked again at later
							// steps until it accepts.
							isCountChanged = listenerCount?.onStart() == true
						if (isCountChanged)
							listenerCount?.onChange(count)
						// touchX advances even when onStart refused, so refused steps are dropped
						// instead of piling up.
						touchX += count * stepX
						// Any counted movement cancels the pending long click.
						fastCountTimer?.cancel()
						fastCountTimer = null
					}
				}
				MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
					touchX = -1f
					moveX = -1f
					if (null != fastCountTimer) {
						// A timer still pending after the delay keeps its long click, then stops
						// its thread once that task has run.
						if ((me.eventTime - me.downTime) < longClickDelay) {
							// Released before the delay, so the long click has not run yet and is
							// dropped.
							fastCountTimer?.cancel()
							fastCountTimer = null
						} else {
							val timer = fastCountTimer
							timer?.schedule(object : TimerTask() {
								override fun run() {
									timer?.cancel()
								}
							}, 0)
							fastCountTimer = null
						}
					}
					// onEnd closes only a session that onStart accepted.
					if (isCountChanged) {
						listenerCount?.onEnd()
						isCountChanged = false
					}
				}
			}
			// Consuming every event keeps the whole gesture, including ACTION_MOVE and ACTION_UP,
			// coming to this listener.
			return true
		}
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context) }

	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context) }

	private fun init(context: Context) {
		stepX = context.resources.displayMetrics.densityDpi / 7f
		fastCountBinding = FastCountBinding.inflate(LayoutInflater.from(context), this, true)
		setOnTouchListener(onTouch)
		// Each button tap is a full one-step session, run only when onStart returns true.
		fastCountBinding.buttonInc.setOnClickListener {
			if (listenerCount?.onStart() == true) {
				listenerCount?.onChange(1)
				listenerCount?.onEnd()
			}
		}
		fastCountBinding.buttonDec.setOnClickListener {
			if (listenerCount?.onStart() == true) {
				listenerCount?.onChange(-1)
				listenerCount?.onEnd()
			}
		}
	}

	// Only sets the shown text; the listener is not notified.
	fun setCount(count: String) {
		fastCountBinding.textCount.setText(count)
	}

	// Replaces any earlier listener; until one is set, drags and taps report nothing, though the
	// long click still fires.
	fun setCountChangeListener(l: FastCountChangeListener) {
		listenerCount = l
	}
}
