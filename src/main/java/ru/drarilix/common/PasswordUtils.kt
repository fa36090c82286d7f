/*
 * Asks the user for a password in a dialog and suspends until the answer is known.
 * askSettingsPassword reads the expected password from the intent and runs checkPassword on a
 * main-thread coroutine scope. It then stores the result in the intent. checkPassword resumes with
 * true for a blank password or a matching entry. It resumes with false on cancel, on the negative
 * button, or when no positive button can be found.
 */
package ru.drarilix.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.content.Context
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.drarilix.resources.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PasswordUtils {
    companion object {
        /**
         * A settings screen opened with the settings password in its "Password" extra asks for it
         * first (again when it is made anew, until a correct entry) and closes on a wrong entry
         * or cancel.
         */
        fun askSettingsPassword(activity: Activity, savedInstanceState: Bundle?) {
            val password = activity.intent?.getStringExtra("Password")
            if (!password.isNullOrBlank() && activity.intent?.getBooleanExtra("PasswordChecked", false) != true) {
                MainScope().launch {
                    if (checkPassword(activity, password)) activity.intent?.putExtra("PasswordChecked", true) else activity.finish()
                }
            }
        }

        suspend fun checkPassword(context: Context, password: String?): Boolean = suspendCoroutine { cont ->
            if (password.isNullOrBlank()) {
                cont.resume(true)
            } else {
                val builder = AlertDialogBuilder(context)
                builder.setView(R.layout.password_material)

                // The handler is empty so the button exists. Its click listener is replaced after
                // the dialog is shown, which stops a wrong entry from closing the dialog
                // automatically.
                builder.setPositiveButton(R.string.ok) { _, _ ->
                }

                builder.setNegativeButton(R.string.cancel) { _, _ ->
                    cont.resume(false)
                }

                builder.setOnCancelListener { cont.resume(false) }
                val dialog: Dialog = builder.create()

                // The dialog's buttons exist only once it is shown, so the positive button is
                // looked up here.
                dialog.setOnShowListener {
                    val button = when (dialog) {
                        is android.app.AlertDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        is androidx.appcompat.app.AlertDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        else -> null
                    }
                    // Resuming with false here keeps the caller from staying suspended forever.
                    if (button == null) {
                        cont.resume(false)
                        dialog.dismiss()
                        return@setOnShowListener
                    }

                    button.setOnClickListener {
                        val inputLayout = dialog.findViewById<TextInputLayout>(R.id.layout)
                        val inputValue = dialog.findViewById<EditText>(R.id.text_edit)
                        // The comparison is exact and case-sensitive. On a mismatch the dialog
                        // stays open with an error and the coroutine stays suspended.
                        if (inputValue.text.toString() == password) {
                            cont.resume(true)
                            dialog.dismiss()
                        } else {
                            inputLayout.error = context.getString(R.string.msgInvalidPassword)
                            inputLayout.isErrorEnabled = true
                        }
                    }
                }
                dialog.show()
            }
        }
    }
}
