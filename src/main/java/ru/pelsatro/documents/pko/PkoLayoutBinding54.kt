/*
 * Holds the cash receipt screen's views as plain properties, so code using them is not tied to one
 * generated binding class. The primary constructor takes every view directly, which lets a
 * subclass give the same views from another layout. The secondary constructors build it from the
 * pko_54 binding, either one already made or one inflated here. All views are fixed at
 * construction and never looked up again.
 */
package ru.pelsatro.documents.pko

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import ru.drarilix.common.widgets.OutlinedTextWidget
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget
import ru.drarilix.multiversion.photo.CarouselPhotosWidget
import ru.pelsatro.databinding.Pko54Binding
import ru.pelsatro.dbwidgets.ClientWidget
import ru.pelsatro.dbwidgets.ContractWidget
import ru.pelsatro.dbwidgets.DateWidget
import ru.pelsatro.dbwidgets.FirmWidget
import ru.pelsatro.dbwidgets.docreason.DocReasonWidget

/**
 * The views of the cash receipt screen that [PKOActivity] works with. 5.4 takes them from the
 * pko_54 layout; a later version passes the same views of its own layout and adds its own.
 */
open class PkoLayoutBinding54(
    val root: View,
    val textDocNum: TextView,
    val textAboutClient: TextView,
    val textBackgroundSend: TextView,
    val widgetDocDate: DateWidget,
    val widgetFirm: FirmWidget,
    val widgetClient: ClientWidget,
    val widgetContract: ContractWidget,
    val widgetDocReason: DocReasonWidget,
    val widgetSum: OutlinedTextWidget,
    val widgetPassable: CheckBoxWidget,
    val widgetComment: OutlinedTextWidget,
    val widgetReq: RequisitesWidget,
    val widgetPhotos: CarouselPhotosWidget,
    val widgetCategories: CategoriesWidget,
    val buttonSend: MaterialButton,
    val buttonBackgroundSend: MaterialButton,
    val buttonStopBackgroundSend: MaterialButton
) {
    /**
     * Arguments are positional and must follow the primary constructor's order. Several share a
     * type (three TextViews, two OutlinedTextWidgets, three MaterialButtons), so swapping two of
     * those still compiles and silently wires the wrong view.
     */
    constructor(binding: Pko54Binding) : this(
        binding.root, binding.textDocNum, binding.textAboutClient, binding.textBackgroundSend,
        binding.widgetDocDate, binding.widgetFirm, binding.widgetClient, binding.widgetContract,
        binding.widgetDocReason, binding.widgetSum, binding.widgetPassable, binding.widgetComment,
        binding.widgetReq, binding.widgetPhotos, binding.widgetCategories, binding.buttonSend,
        binding.buttonBackgroundSend, binding.buttonStopBackgroundSend
    )

    /**
     * Inflates pko_54 with no parent view and passes the binding to the constructor above.
     */
    constructor(inflater: LayoutInflater) : this(Pko54Binding.inflate(inflater))
}
