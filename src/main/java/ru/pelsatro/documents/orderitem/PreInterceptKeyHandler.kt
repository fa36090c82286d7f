package ru.pelsatro.documents.orderitem

import android.app.Activity
import androidx.compose.ui.input.key.KeyEvent

/**
 * Keys of the line editor seen before the soft keyboard: Back closes the screen through
 * [Activity.finish], which checks and returns the line (as the View editor did), instead of only
 * hiding the keyboard. Other keys go on to the keyboard and the fields.
 */
class PreInterceptKeyHandler(private val activity: Activity) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (nativeEvent.keyCode != android.view.KeyEvent.KEYCODE_BACK) return false
        // Only the key-up finishes, so one press closes the screen once; the key-down is kept.
        if (nativeEvent.action == android.view.KeyEvent.ACTION_UP) activity.finish()
        return true
    }
}
