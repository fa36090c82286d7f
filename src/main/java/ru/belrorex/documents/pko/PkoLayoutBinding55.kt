/*
 * Passes the generated pko_55 binding's views to the 5.4 holder in the parent's order and adds the
 * two payment views.
 */
package ru.belrorex.documents.pko

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import ru.belrorex.databinding.Pko55Binding
import ru.pelsatro.documents.pko.PkoLayoutBinding54

/** The views of the 5.5 cash receipt screen (layout pko_55): the 5.4 ones and the payment row. */
class PkoLayoutBinding55(binding: Pko55Binding) : PkoLayoutBinding54(
    binding.root, binding.textDocNum, binding.textAboutClient, binding.textBackgroundSend,
    binding.widgetDocDate, binding.widgetFirm, binding.widgetClient, binding.widgetContract,
    binding.widgetDocReason, binding.widgetSum, binding.widgetPassable, binding.widgetComment,
    binding.widgetReq, binding.widgetPhotos, binding.widgetCategories, binding.buttonSend,
    binding.buttonBackgroundSend, binding.buttonStopBackgroundSend
) {
    /**
     * Payment views exist only in pko_55, so only this subclass holds them.
     */
    val textPayment: TextView = binding.textPayment
    val rowPayment: LinearLayout = binding.rowPayment

    /**
     * Inflates pko_55 with the given inflater, then delegates to the primary constructor.
     */
    constructor(inflater: LayoutInflater) : this(Pko55Binding.inflate(inflater))
}
