/*
 * Turns toolbar menu choices into bulk edits on the goods rows selected in a list. The host screen
 * implements IChangeGoods, which supplies the RecyclerView, its context and a default price type,
 * and receives each edit. Every action reads the selected row ids from the list's
 * GoodsTableAdapter and passes that set to one IChangeGoods setter. Dialogs register empty
 * positive-button handlers, then replace the button's click listener once the dialog is shown, so
 * invalid input sets an error and keeps the dialog open; only valid input reaches dismiss().
 * Selection actions change adapter.selected in place and then call redraw().
 */
package ru.pelsatro.documents

import android.app.Dialog
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.MenuItem
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.roundToInt
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.R
import ru.pelsatro.databinding.ChangePriceBinding
import ru.pelsatro.dbwidgets.DiscountWidget
import ru.pelsatro.dbwidgets.StorageWidget

class ChangeMultipleGoods {
    companion object {

        /**
         * Entry point the host forwards menu clicks to. menuChangeGoods turns change mode on, the
         * Up (home) item turns it off, and the remaining ids open a dialog or change the
         * selection; any other id is ignored. It returns nothing, so the caller cannot learn from
         * it whether the item was handled.
         */
        fun onOptionsItemSelected(item: MenuItem, changeGoods: IChangeGoods) {
            when (item.itemId) {
                R.id.menuChangeGoods -> {
                    changeGoods.setChangeGoodsMode(true)
                }
                android.R.id.home -> changeGoods.setChangeGoodsMode(false)
                R.id.change_select_all -> selectAll(changeGoods)
                R.id.change_invert_selection -> invertSelection(changeGoods)
                R.id.change_clear_selection -> clearSelection(changeGoods)
                R.id.change_delete -> deleteGoods(changeGoods)
                R.id.change_count -> changeCount(changeGoods)
                R.id.change_client_rest -> changeClientRest(changeGoods)
                R.id.change_price -> changePrice(changeGoods)
                R.id.change_discount -> changeDiscount(changeGoods)
                R.id.change_storage -> changeStorage(changeGoods)
            }
        }

        /**
         * Opens a dialog with three mutually exclusive modes: assign a price type, set an absolute
         * price, or change the price by an entered amount. No dialog opens when the adapter is
         * null, nothing is selected, or the adapter has no row at the position of the first
         * selected id.
         */
        private fun changePrice(changeGoods: IChangeGoods) {
            val builder = AlertDialogBuilder(changeGoods.context.context)
            val binding = ChangePriceBinding.inflate(LayoutInflater.from(changeGoods.context.context))

            val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter? ?: return
            // The fields are pre-filled from a single row: whichever id the selected set yields
            // first. With several rows selected, the others' current prices are not shown.
            val item = adapter.getItem(adapter.getItemPos(adapter.selected.firstOrNull() ?: return)) ?: return

            binding.editSetPrice.set(Formatter.formatSum(changeGoods.context, item.getPrice(), true, false))
            binding.editChangePrice.set("0")
            // A void price type on the row falls back to the host's defaultPricetype, so the
            // widget never starts out showing a void value.
            binding.widgetPricetype.set((if (item.getPriceType().isVoid) null else item.getPriceType())
                ?: changeGoods.defaultPricetype)

            // Each of these three listeners unchecks the other two radios when its own radio
            // becomes checked, so at most one mode is active when OK is pressed.
            binding.radioSetPricetype.setOnCheckedChangeListener { _, isChecked -> if (isChecked) {
                binding.radioSetPrice.isChecked = false
                binding.radioChangePrice.isChecked = false
            } }

            binding.radioSetPrice.setOnCheckedChangeListener { _, isChecked -> if (isChecked) {
                binding.radioSetPricetype.isChecked = false
                binding.radioChangePrice.isChecked = false
            } }

            binding.radioChangePrice.setOnCheckedChangeListener { _, isChecked -> if (isChecked) {
                binding.radioSetPricetype.isChecked = false
                binding.radioSetPrice.isChecked = false
            } }

            builder.setView(binding.root)
            builder.setTitle(ru.drarilix.resources.R.string.changePrice)
            builder.setPositiveButton(ru.drarilix.resources.R.string.ok) { _, _ -> }
            builder.setNegativeButton(ru.drarilix.resources.R.string.cancel) { _, _ -> }
            val dialog = builder.create()

            // The OK handler is replaced here, after show(), because getButton is only queried
            // once the dialog exists. A failed check returns before dismiss(), so the dialog stays
            // open with its error shown.
            dialog.setOnShowListener {
                val btn = AlertDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE)
                if (btn == null) return@setOnShowListener
                btn.setOnClickListener {
                    // If no radio is checked, none of the branches runs, and the click simply
                    // dismisses the dialog without changing anything.
                    if (binding.radioSetPricetype.isChecked) {
                        val value = binding.widgetPricetype.get()
                        // Both a null and a void price type are rejected, so an empty widget
                        // cannot clear the price type of every selected row.
                        if (value == null || value.isVoid ) {
                            binding.widgetPricetype.setError(changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue))
                            return@setOnClickListener
                        }

                        changeGoods.setItemsPricetype(adapter.selected, value)
                    } else if (binding.radioSetPrice.isChecked) {
                        // An empty field, a null from get() or unparseable text all land in the
                        // catch block and show msgInvalidValue. Zero passes, but the next check
                        // rejects negatives.
                        val value = try {
                            binding.editSetPrice.get()!!.toString().toDouble()
                        } catch (e: Exception) {
                            binding.editSetPrice.setError(changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue))
                            return@setOnClickListener
                        }

                        if (value < 0.0) {
                            binding.editSetPrice.setError(changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue))
                            return@setOnClickListener
                        }

                        changeGoods.setItemsPrice(adapter.selected, value)
                    } else if (binding.radioChangePrice.isChecked) {
                        // No range check is applied to this value: "0", negative values such as
                        // -10 and values above 100 all go straight to changeItemsPrice, whose
                        // parameter is named percent.
                        val value = try {
                            binding.editChangePrice.get()!!.toString().toDouble()
                        } catch (e: Exception) {
                            binding.editChangePrice.setError(changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue))
                            return@setOnClickListener
                        }
                        changeGoods.changeItemsPrice(adapter.selected, value)
                    }
                    dialog.dismiss()
                }
            }
            dialog.show()
        }

        /**
         * Builds a single numeric field in code instead of inflating a layout. The keyboard allows
         * decimals but not a minus sign.
         */
        private fun changeCount(changeGoods: IChangeGoods) {
            val builder = AlertDialogBuilder(changeGoods.context.context)
            val textInputLayout = TextInputLayout(changeGoods.context.context)
            val scale = changeGoods.context.context.resources.displayMetrics.density
            // The padding is 8 dp converted to pixels. For example, density 1.5 gives 8 × 1.5 =
            // 12.0, which roundToInt turns into 12 px on each side.
            val pad = (8 * scale)
            textInputLayout.setPadding(pad.roundToInt(), pad.roundToInt(), pad.roundToInt(), pad.roundToInt())

            val edit = TextInputEditText(changeGoods.context.context)
            edit.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            textInputLayout.hint = changeGoods.context.context.resources.getString(ru.drarilix.resources.R.string.labelCount)
            textInputLayout.addView(edit)

            builder.setTitle(ru.drarilix.resources.R.string.changeCount)
            builder.setView(textInputLayout)

            builder.setPositiveButton(ru.drarilix.resources.R.string.ok) { _, _ -> }
            builder.setNegativeButton(ru.drarilix.resources.R.string.cancel) { _, _ -> }
            val dialog = builder.create()
            dialog.setOnShowListener {
                val btn = AlertDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE)
                    ?: return@setOnShowListener
                btn.setOnClickListener {
                    val value: Double
                    try {
                        value = edit.text.toString().toDouble()
                    } catch (e: Exception) {
                        edit.error = changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue)
                        return@setOnClickListener
                    }
                    // A count must be strictly positive: 0 and negative values are rejected,
                    // unlike the client-rest dialog, which accepts 0.
                    if (value <= 0.0) {
                        edit.error = changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue)
                        return@setOnClickListener
                    }
                    // The adapter is looked up when OK is clicked, not when the dialog opens. If
                    // it is null, the dialog closes with no change. An empty selection is still
                    // passed on to setItemsCount.
                    val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter?
                    if (adapter == null) {
                        dialog.dismiss()
                        return@setOnClickListener
                    }
                    changeGoods.setItemsCount(adapter.selected, value)
                    dialog.dismiss()
                }
            }
            dialog.show()
        }

        /**
         * Works like changeCount but calls setClientRest. The field reuses the labelCount hint,
         * and zero is a valid value.
         */
        private fun changeClientRest(changeGoods: IChangeGoods) {
            val builder = AlertDialogBuilder(changeGoods.context.context)
            val textInputLayout = TextInputLayout(changeGoods.context.context)
            val scale = changeGoods.context.context.resources.displayMetrics.density
            val pad = (8 * scale)
            textInputLayout.setPadding(pad.roundToInt(), pad.roundToInt(), pad.roundToInt(), pad.roundToInt())

            val edit = TextInputEditText(changeGoods.context.context)
            edit.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            textInputLayout.hint = changeGoods.context.context.resources.getString(ru.drarilix.resources.R.string.labelCount)
            textInputLayout.addView(edit)

            builder.setTitle(ru.drarilix.resources.R.string.changeClientRest)
            builder.setView(textInputLayout)

            builder.setPositiveButton(ru.drarilix.resources.R.string.ok) { _, _ -> }
            builder.setNegativeButton(ru.drarilix.resources.R.string.cancel) { _, _ -> }
            val dialog = builder.create()
            dialog.setOnShowListener {
                val btn = AlertDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE)
                    ?: return@setOnShowListener
                btn.setOnClickListener {
                    val value: Double
                    try {
                        value = edit.text.toString().toDouble()
                    } catch (e: Exception) {
                        edit.error = changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue)
                        return@setOnClickListener
                    }
                    // Only negative values are rejected here, so 0.0 reaches setClientRest. The
                    // same value fails the count check in changeCount.
                    if (value < 0.0) {
                        edit.error = changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue)
                        return@setOnClickListener
                    }
                    val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter?
                    if (adapter == null) {
                        dialog.dismiss()
                        return@setOnClickListener
                    }
                    changeGoods.setClientRest(adapter.selected, value)
                    dialog.dismiss()
                }
            }
            dialog.show()
        }

        /**
         * The widget starts from Discount.getEmpty, so the user has to choose a discount before OK
         * is accepted.
         */
        private fun changeDiscount(changeGoods: IChangeGoods) {
            val builder = AlertDialogBuilder(changeGoods.context.context)
            val discountWidget = DiscountWidget(changeGoods.context.context)
            discountWidget.set(Discount.getEmpty(changeGoods.context))
            val scale = changeGoods.context.context.resources.displayMetrics.density
            val pad = (8 * scale)
            discountWidget.setPadding(pad.roundToInt(), pad.roundToInt(), pad.roundToInt(), pad.roundToInt())
            builder.setView(discountWidget)
            builder.setTitle(ru.drarilix.resources.R.string.changeDiscount)

            builder.setPositiveButton(ru.drarilix.resources.R.string.ok) { _, _ -> }
            builder.setNegativeButton(ru.drarilix.resources.R.string.cancel) { _, _ -> }
            val dialog = builder.create()

            dialog.setOnShowListener {
                val btn = AlertDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE)
                    ?: return@setOnShowListener
                btn.setOnClickListener {
                    val current = discountWidget.get()
                    // An untouched widget still holds the empty, void discount and is rejected
                    // here together with null, so OK never sends a void discount to
                    // setItemsDiscount.
                    if (current == null || current.isVoid) {
                        discountWidget.setError(changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue))
                        return@setOnClickListener
                    }
                    val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter?
                    if (adapter == null) {
                        dialog.dismiss()
                        return@setOnClickListener
                    }
                    changeGoods.setItemsDiscount(adapter.selected, current)
                    dialog.dismiss()
                }
            }
            dialog.show()
        }

        /**
         * Mirrors changeDiscount for storages: the widget starts empty, and a null or void storage
         * is rejected before setItemsStorage is called.
         */
        private fun changeStorage(changeGoods: IChangeGoods) {
            val builder = AlertDialogBuilder(changeGoods.context.context)
            val storageWidget = StorageWidget(changeGoods.context.context)
            storageWidget.set(Storage.getEmpty(changeGoods.context))
            val scale = changeGoods.context.context.resources.displayMetrics.density
            val pad = (8 * scale)
            storageWidget.setPadding(pad.roundToInt(), pad.roundToInt(), pad.roundToInt(), pad.roundToInt())
            builder.setView(storageWidget)
            builder.setTitle(ru.drarilix.resources.R.string.changeStorage)

            builder.setPositiveButton(ru.drarilix.resources.R.string.ok) { _, _ -> }
            builder.setNegativeButton(ru.drarilix.resources.R.string.cancel) { _, _ -> }
            val dialog = builder.create()

            dialog.setOnShowListener {
                val btn = AlertDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE)
                    ?: return@setOnShowListener
                btn.setOnClickListener {
                    val current = storageWidget.get()
                    if (current == null || current.isVoid) {
                        storageWidget.setError(changeGoods.context.context.getString(ru.drarilix.resources.R.string.msgInvalidValue))
                        return@setOnClickListener
                    }
                    val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter?
                    if (adapter == null) {
                        dialog.dismiss()
                        return@setOnClickListener
                    }
                    changeGoods.setItemsStorage(adapter.selected, current)
                    dialog.dismiss()
                }
            }
            dialog.show()
        }

        /**
         * Deletes right away, with no confirmation dialog, and passes the adapter's selected set
         * as is. Unlike the selection actions, this method does not call redraw itself.
         */
        private fun deleteGoods(changeGoods: IChangeGoods) {
            val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter? ?: return
            changeGoods.deleteRows(adapter.selected)
        }

        /**
         * Empties the adapter's selection set in place; redraw() then updates the rows on screen.
         */
        private fun clearSelection(changeGoods: IChangeGoods) {
            val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter? ?: return
            adapter.selected.clear()
            changeGoods.redraw()
        }

        /**
         * Flips the selection state of each distinct id found among the rows. Rows whose getItem
         * returns null are skipped. Selected ids that match no row are left unchanged.
         */
        private fun invertSelection(changeGoods: IChangeGoods) {
            val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter? ?: return
            val toggled = HashSet<String>()
            for (i in 0 until adapter.itemCount) {
                val item = adapter.getItem(i) ?: continue
                // toggled makes sure an id that appears on several rows is flipped only once. For
                // example, with rows A, B, A and A selected: the first A removes A, B adds B, and
                // the second A is skipped, leaving {B}. Without this check, the second A would be
                // added back.
                if (!toggled.add(item.good.Id)) continue
                if (item.good.Id in adapter.selected)
                    adapter.selected.remove(item.good.Id)
                else adapter.selected.add(item.good.Id)
            }
            changeGoods.redraw()
        }

        /**
         * Adds the id of every non-null row to the selection. Ids that were already selected stay
         * selected, so running it twice has no further effect.
         */
        private fun selectAll(changeGoods: IChangeGoods) {
            val adapter = changeGoods.listGoods.adapter as GoodsTableAdapter?
            if (adapter == null) {
                return
            }
            for (i in 0 until adapter.itemCount) {
                val item = adapter.getItem(i) ?: continue
                adapter.selected.add(item.good.Id)
            }
            changeGoods.redraw()
        }

    }

    /**
     * Contract the host screen implements. It exposes the list and context the dialogs use, and
     * receives each bulk edit as a set of row ids (the adapter's selected set) plus the new value.
     */
    interface IChangeGoods {
        val listGoods: RecyclerView
        val context: DrariLixContext
        /**
         * Price type the price dialog shows when the first selected row's own price type is void.
         */
        val defaultPricetype: PriceType

        /**
         * Called with true by the menuChangeGoods item and with false by the Up (home) item.
         */
        fun setChangeGoodsMode(isChangeGoods: Boolean)
        fun deleteRows(ids: Set<String>)
        /**
         * Called after each selection change so the list shows the new state of adapter.selected.
         */
        fun redraw()
        /**
         * Receives only counts greater than zero, after validation in changeCount.
         */
        fun setItemsCount(ids: Set<String>, count: Double)
        /**
         * Receives values of zero or more, after validation in changeClientRest.
         */
        fun setClientRest(ids: Set<String>, count: Double)
        fun setItemsDiscount(ids: Set<String>, discount: Discount)
        fun setItemsStorage(ids: Set<String>, storage: Storage)
        /**
         * Receives non-negative prices parsed from the set-price field.
         */
        fun setItemsPrice(ids: Set<String>, price: Double)
        fun setItemsPricetype(ids: Set<String>, pricetype: PriceType)
        /**
         * Receives the change-price field exactly as parsed, with no sign or range check.
         */
        fun changeItemsPrice(ids: Set<String>, percent: Double)
    }

}
