/*
 * Shows the goods filter flags of a document as check boxes and keeps them in the OrderFilter
 * shared preferences. create fills each box from the incoming GoodsFilter. On confirmation it
 * builds a copy with the box states, writes it through saveFilter under the Default key, closes
 * the dialog, and only then hands the copy to the listener. saveFilter and restoreFilter use one
 * key scheme: a "<key>.keep" flag plus one boolean per filter flag. restoreFilter applies stored
 * flags only when the last save had keep set.
 */
package ru.pelsatro.documents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import ru.pelsatro.R
import ru.pelsatro.documents.saleorder.GoodsFilter

/**
 * Dialog with the goods filter flags of a document (layout order_filter_54). With "save" checked
 * the flags are remembered and restored for the next document.
 */
object OrderFilterDialog {

    /**
     * A single-method interface, so Kotlin callers can pass a lambda; from create it always
     * receives a new copy, not the filter that was passed in.
     */
    fun interface OnFilterChangedListener {
        fun onFilterChanged(newFilter: GoodsFilter)
    }

    /**
     * Preferences file shared by saveFilter and restoreFilter; renaming it makes every remembered
     * filter unreachable.
     */
    private const val PREFERENCES = "OrderFilter"
    /**
     * Key prefix used by create and by the two-argument restoreFilter; other prefixes let separate
     * filters be remembered side by side in the same file.
     */
    private const val DEFAULT_KEY = "Default"

    /** Shows the dialog for [filter]; the listener gets the new filter when it is confirmed. */
    @JvmStatic
    fun create(activity: Activity, filter: GoodsFilter, listener: OnFilterChangedListener) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.order_filter_54)
        // findViewById returns null when the layout lacks the id, and the !! turns that into an
        // exception while the dialog is being built.
        val checkPresent = dialog.findViewById<CheckBox>(R.id.checkPresent)!!
        val checkPrice = dialog.findViewById<CheckBox>(R.id.checkPrice)!!
        val checkHistory = dialog.findViewById<CheckBox>(R.id.checkHistory)!!
        val checkChannel = dialog.findViewById<CheckBox>(R.id.checkChannel)!!
        val checkColored = dialog.findViewById<CheckBox>(R.id.checkColored)!!
        val checkSpecial = dialog.findViewById<CheckBox>(R.id.checkSpecialPrice)!!
        val checkLowLabels = dialog.findViewById<CheckBox>(R.id.checkLowLabels)!!
        val checkSave = dialog.findViewById<CheckBox>(R.id.checkSave)!!
        checkPresent.isChecked = filter.filterPresent
        // filterHasPrice is nullable, and null shows as an unchecked box; the special-price and
        // low-labels boxes below follow the same rule.
        checkPrice.isChecked = filter.filterHasPrice == true
        checkHistory.isChecked = filter.filterHistory
        checkChannel.isChecked = filter.filterChannel
        checkColored.isChecked = filter.filterColored
        checkSpecial.isChecked = filter.filterSpecial == true
        checkLowLabels.isChecked = filter.filterLowLabels == true
        dialog.findViewById<Button>(R.id.filter_success)!!.setOnClickListener {
            // The copy keeps every other field of filter, and all seven flags become plain
            // true/false from the boxes, including flags that were null.
            val newFilter = filter.copy(
                filterPresent = checkPresent.isChecked,
                filterHasPrice = checkPrice.isChecked,
                filterHistory = checkHistory.isChecked,
                filterChannel = checkChannel.isChecked,
                filterColored = checkColored.isChecked,
                filterSpecial = checkSpecial.isChecked,
                filterLowLabels = checkLowLabels.isChecked
            )
            // Saving comes before dismiss and the listener, so a listener that calls restoreFilter
            // already sees the new values. With "save" unchecked, only keep=false is written.
            saveFilter(activity, newFilter, checkSave.isChecked, DEFAULT_KEY)
            dialog.dismiss()
            listener.onFilterChanged(newFilter)
        }
        dialog.show()
    }

    /** Remembers the flags of [filter] under [key], or forgets them when [keep] is false. */
    @JvmStatic
    fun saveFilter(context: Context, filter: GoodsFilter, keep: Boolean, key: String) {
        // One editor batches every put below, so apply writes them together.
        val editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        // The keep flag is written in both cases. With false, the earlier flag values stay in the
        // file, but restoreFilter ignores them.
        editor.putBoolean("$key.keep", keep)
        if (keep) {
            editor.putBoolean("$key.present", filter.filterPresent)
            // A null price flag is stored as false.
            editor.putBoolean("$key.price", filter.filterHasPrice == true)
            editor.putBoolean("$key.history", filter.filterHistory)
            editor.putBoolean("$key.channel", filter.filterChannel)
            editor.putBoolean("$key.colored", filter.filterColored)
            // A flag the screen does not offer (null) is not stored, so it stays hidden when restored.
            filter.filterSpecial?.let { editor.putBoolean("$key.special", it) }
            filter.filterLowLabels?.let { editor.putBoolean("$key.lowLabels", it) }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a restore right after this call sees the new values.
        editor.apply()
    }

    /** Returns [filter] with the remembered flags, or [filter] itself when none were kept. */
    @JvmStatic
    fun restoreFilter(context: Context, filter: GoodsFilter): GoodsFilter = restoreFilter(context, filter, DEFAULT_KEY)

    /**
     * Reads the flags stored under key; the one-argument overload uses the Default key.
     */
    @JvmStatic
    fun restoreFilter(context: Context, filter: GoodsFilter, key: String): GoodsFilter {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // When keep is false or was never written, the very same filter instance comes back
        // unchanged.
        if (!prefs.getBoolean("$key.keep", false)) return filter
        // A stored flag that is missing reads as false, except special and lowLabels, which keep
        // the incoming value. For example, no "Default.special" entry and filterSpecial=null
        // leaves it null.
        return filter.copy(
            filterPresent = prefs.getBoolean("$key.present", false),
            filterHasPrice = prefs.getBoolean("$key.price", false),
            filterHistory = prefs.getBoolean("$key.history", false),
            filterChannel = prefs.getBoolean("$key.channel", false),
            filterColored = prefs.getBoolean("$key.colored", false),
            filterSpecial = if (prefs.contains("$key.special")) prefs.getBoolean("$key.special", false) else filter.filterSpecial,
            filterLowLabels = if (prefs.contains("$key.lowLabels")) prefs.getBoolean("$key.lowLabels", false) else filter.filterLowLabels
        )
    }
}
