package ru.drarilix.multiversion

import android.content.Context
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.drarilix.common.PasswordUtils

/**
 * Asks for the settings password (through [PasswordUtils.checkPassword]) and runs the success
 * listener only when the entered text matches. Cancelling does nothing.
 */
class PasswordDialog(private val context: Context, private val password: String?) {
    private var onSuccess: Runnable? = null

    fun setOnSuccessListener(listener: Runnable?) {
        onSuccess = listener
    }

    fun show() {
        MainScope().launch {
            if (PasswordUtils.checkPassword(context, password)) {
                onSuccess?.run()
            }
        }
    }
}
