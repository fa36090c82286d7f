/*
 * Wraps either the framework AlertDialog.Builder or the Material Components
 * MaterialAlertDialogBuilder behind one API, choosing one at construction from whether the
 * context's theme resolves the AppCompat actionBarStyle attribute. Exactly one builder field is
 * non-null, and every setter forwards to the Material builder when it exists, otherwise to the
 * framework one. Callers configure the dialog through the setters and then call show() or
 * create(). The companion adds a button lookup that handles both dialog classes, and a suspend
 * helper that shows a yes/no dialog and resumes with the answer.
 */
package ru.drarilix.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ListAdapter
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic

class AlertDialogBuilder(context: Context) {
    /**
     * Invariant: exactly one of builder and supportBuilder is non-null. Both are assigned once in
     * init and never change, which is what show() and create() rely on when they use builder!!.
     */
    private val builder: AlertDialog.Builder?
    private val supportBuilder: MaterialAlertDialogBuilder?

    init {
        // An AppCompat theme defines actionBarStyle, so the Material builder can be used
        val typedValue = TypedValue()
        // resolveAttribute returns true only when the theme, or a theme it inherits from, defines
        // the attribute. Passing true as the third argument resolves references to their final
        // value.
        val resoled =
            context.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarStyle,
                typedValue,
                true)

        // A framework-only theme leaves the attribute undefined, so the plain framework builder is
        // used instead of the Material one.
        if (resoled) {
            supportBuilder = MaterialAlertDialogBuilder(context)
            builder = null
        } else {
            builder = AlertDialog.Builder(context)
            supportBuilder = null
        }
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        // MaterialAlertDialogBuilder setters return the builder itself, so a non-null result means
        // the Material builder took the call and the framework builder is skipped. When
        // supportBuilder is null, the safe call yields null and control falls through to builder.
        if (supportBuilder?.setOnDismissListener(onDismissListener) != null) return
        builder?.setOnDismissListener(onDismissListener)
    }

    /**
     * checkedItem is the index shown as selected at first, and -1 selects nothing. The listener
     * gets that same index as which when the user taps an item.
     */
    fun setSingleChoiceItems(items: Array<out CharSequence>, checkedItem: Int, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setSingleChoiceItems(items, checkedItem, listener)
        } else builder?.setSingleChoiceItems(items, checkedItem, listener)
    }

    fun setSingleChoiceItems(adapter: ListAdapter, checkedItem: Int, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setSingleChoiceItems(adapter, checkedItem, listener)
        } else builder?.setSingleChoiceItems(adapter, checkedItem, listener)
    }

    /**
     * checkedItems gives the starting checked state for each entry in items, matched by index.
     */
    fun setMultiChoiceItems(items: Array<CharSequence>, checkedItems: BooleanArray, listener: DialogInterface.OnMultiChoiceClickListener) {
        if (supportBuilder?.setMultiChoiceItems(items, checkedItems, listener) != null) return
        builder?.setMultiChoiceItems(items, checkedItems, listener)
    }

    fun setItems(items: Array<CharSequence>, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setItems(items, listener)
        } else builder?.setItems(items, listener)
    }

    fun setAdapter(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setAdapter(adapter, listener)
        } else builder?.setAdapter(adapter, listener)
    }

    /**
     * Lets callers pass a Kotlin lambda. It is wrapped in a listener that forwards the dialog and
     * the clicked position unchanged.
     */
    fun setAdapter(adapter: ListAdapter?, listener: (DialogInterface, Int) -> Unit) {
        if (supportBuilder != null) {
            supportBuilder.setAdapter(adapter) { dialog, which -> listener(dialog, which) }
        } else builder?.setAdapter(adapter) { dialog, which -> listener(dialog, which) }
    }

    fun setTitle(title: CharSequence?) {
        if (supportBuilder != null) {
            supportBuilder.setTitle(title)
        } else builder?.setTitle(title)
    }

    /**
     * titleId is a string resource id, resolved by the underlying builder.
     */
    fun setTitle(titleId: Int) {
        if (supportBuilder != null) {
            supportBuilder.setTitle(titleId)
        } else builder?.setTitle(titleId)
    }

    fun setIcon(icon: Drawable?) {
        if (supportBuilder != null) {
            supportBuilder.setIcon(icon)
        } else builder?.setIcon(icon)
    }

    fun setIcon(iconId: Int) {
        if (supportBuilder != null) {
            supportBuilder.setIcon(iconId)
        } else builder?.setIcon(iconId)
    }

    fun setMessage(message: CharSequence?) {
        if (supportBuilder != null) {
            supportBuilder.setMessage(message)
        } else builder?.setMessage(message)
    }

    fun setMessage(messageId: Int) {
        if (supportBuilder != null) {
            supportBuilder.setMessage(messageId)
        } else builder?.setMessage(messageId)
    }

    fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setPositiveButton(textId, listener)
        } else builder?.setPositiveButton(textId, listener)
    }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setPositiveButton(text, listener)
        } else builder?.setPositiveButton(text, listener)
    }

    /**
     * A null listener is passed through as null, so the button is still added but has no callback.
     * A non-null lambda is wrapped the same way for either builder.
     */
    fun setPositiveButtonKt(textId: Int, listener: ((DialogInterface, Int) -> Unit)?) {
        if (supportBuilder != null) {
            supportBuilder.setPositiveButton(
                textId,
                if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
            )
        } else builder?.setPositiveButton(
            textId,
            if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
        )
    }

    fun setNeutralButton(textId: Int, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setNeutralButton(textId, listener)
        } else builder?.setNeutralButton(textId, listener)
    }

    fun setNeutralButton(text: String, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setNeutralButton(text, listener)
        } else builder?.setNeutralButton(text, listener)
    }

    /**
     * Same wrapping as setPositiveButtonKt, applied to the neutral button slot.
     */
    fun setNeutralButtonKt(textId: Int, listener: ((DialogInterface, Int) -> Unit)?) {
        if (supportBuilder != null) {
            supportBuilder.setNeutralButton(
                textId,
                if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
            )
        } else builder?.setNeutralButton(
            textId,
            if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
        )
    }

    fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setNegativeButton(textId, listener)
        } else builder?.setNegativeButton(textId, listener)
    }

    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener?) {
        if (supportBuilder != null) {
            supportBuilder.setNegativeButton(text, listener)
        } else builder?.setNegativeButton(text, listener)
    }

    /**
     * Same wrapping as setPositiveButtonKt, applied to the negative button slot. showYesNoDialog
     * relies on this to resume with false.
     */
    fun setNegativeButtonKt(textId: Int, listener: ((DialogInterface, Int) -> Unit)?) {
        if (supportBuilder != null) {
            supportBuilder.setNegativeButton(
                textId,
                if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
            )
        } else builder?.setNegativeButton(
            textId,
            if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
        )
    }

    fun setView(view: View?) {
        if (supportBuilder != null) {
            supportBuilder.setView(view)
        } else builder?.setView(view)
    }

    fun setView(resId: Int) {
        if (supportBuilder != null) {
            supportBuilder.setView(resId)
        } else builder?.setView(resId)
    }

    /**
     * Passing false stops the back key and taps outside the dialog from cancelling it, so only a
     * button can close it.
     */
    fun setCancelable(cancelable: Boolean) {
        if (supportBuilder != null) {
            supportBuilder.setCancelable(cancelable)
        } else builder?.setCancelable(cancelable)
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        if (supportBuilder?.setOnCancelListener(onCancelListener) != null) return
        builder?.setOnCancelListener(onCancelListener)
    }

    fun setOnCancelListenerKt(onCancelListener: (DialogInterface) -> Unit) {
        // Uses the same non-null check as setOnDismissListener to decide whether the framework
        // builder also needs the call.
        if (supportBuilder?.setOnCancelListener { dialog -> onCancelListener(dialog) } != null) return
        builder?.setOnCancelListener { dialog -> onCancelListener(dialog) }
    }

    /**
     * If the Material builder exists and returns a dialog, that dialog is returned. Otherwise
     * builder!! is used, which depends on the invariant that builder is set whenever
     * supportBuilder is null.
     */
    fun show(): Dialog {
        if (supportBuilder != null) {
            val dialog = supportBuilder.show()
            if (dialog != null) return dialog
        }
        return builder!!.show()
    }

    /**
     * Same selection as show(), but it only builds the dialog. The caller must show it.
     */
    fun create(): Dialog {
        if (supportBuilder != null) {
            val dialog = supportBuilder.create()
            if (dialog != null) return dialog
        }
        return builder!!.create()
    }

    companion object {
        @JvmStatic
        fun getButton(dlg: Dialog?, whichButton: Int): Button? {
            // The Material builder creates androidx.appcompat.app.AlertDialog, which is a separate
            // class from android.app.AlertDialog, so both types are checked. A null dlg or any
            // other Dialog subclass returns null. whichButton takes the DialogInterface.BUTTON_*
            // constants.
            return if (dlg is androidx.appcompat.app.AlertDialog) {
                dlg.getButton(whichButton)
            } else if (dlg is AlertDialog) {
                dlg.getButton(whichButton)
            } else null
        }

        /**
         * Suspends the calling coroutine until the user presses a button. It returns true for the
         * positive button and false for the negative one. It shows a dialog, so it must run on the
         * main thread.
         */
        suspend fun showYesNoDialog(context: Context, title: String?, message: String, @StringRes positive: Int, @StringRes negative: Int): Boolean =
            suspendCoroutine { continuation ->
                val builder = AlertDialogBuilder(context)
                if (title != null) {
                    builder.setTitle(title)
                }
                builder.setMessage(message)
                // Turning off cancellation is needed because the coroutine resumes only from a
                // button. A back-key dismissal would leave it suspended forever.
                builder.setCancelable(false)
                // Pressing a button dismisses the dialog, so each dialog resumes the continuation
                // exactly once, with true here and false for the negative button.
                builder.setPositiveButtonKt(positive) { _, _ ->
                    continuation.resume(true)
                }
                builder.setNegativeButtonKt(negative) { _, _ ->
                    continuation.resume(false)
                }
                // show() returns at once. suspendCoroutine then keeps the coroutine suspended
                // until one of the button callbacks calls resume.
                builder.show()
            }
    }
}
