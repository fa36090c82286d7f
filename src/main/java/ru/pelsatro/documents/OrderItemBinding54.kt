/*
 * Collects the widgets of an order item screen into mutable lateinit fields taken from the
 * generated OrderItem54Binding. The secondary constructor copies each view from the binding into
 * the matching field. The primary constructor takes no arguments and sets nothing. After it,
 * reading a field that was never assigned throws UninitializedPropertyAccessException.
 */
package ru.pelsatro.documents

import android.view.View
import android.widget.TableRow
import android.widget.TextView
import ru.drarilix.common.widgets.OutlinedTextWidget
import ru.drarilix.multiversion.DecimalKeyboardWidget
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget
import ru.drarilix.multiversion.photo.CarouselPhotosWidget
import ru.pelsatro.databinding.OrderItem54Binding
import ru.pelsatro.dbwidgets.PriceTypeWidget
import ru.pelsatro.dbwidgets.UnitWidget

open class OrderItemBinding54() {
    lateinit var root: View

    lateinit var keybMain: DecimalKeyboardWidget

    lateinit var rowClientRestFacing: TableRow
    lateinit var editCount: OutlinedTextWidget
    lateinit var editBonus: OutlinedTextWidget

    lateinit var rowHistoryPlan: TableRow
    lateinit var textPlan: OutlinedTextWidget
    lateinit var textRest2: OutlinedTextWidget
    lateinit var widgetUnit: UnitWidget
    lateinit var textGoodName: TextView

    lateinit var textHistory: TextView
    lateinit var editPrice: OutlinedTextWidget
    lateinit var widgetPriceType: PriceTypeWidget
    lateinit var editClientRest: OutlinedTextWidget
    lateinit var textLongDescr: TextView
    lateinit var editClientFacing: OutlinedTextWidget

    lateinit var widgetReq: RequisitesWidget
    lateinit var widgetPhotos: CarouselPhotosWidget

    constructor(binding: OrderItem54Binding) : this() {
        root = binding.root

        keybMain = binding.keybMain

        rowClientRestFacing = binding.rowClientRestFacing
        editCount = binding.EditCount
        editBonus = binding.EditBonus

        rowHistoryPlan = binding.rowHistoryPlan
        // These two views are cast to OutlinedTextWidget, so a layout that declares them as
        // another view type throws ClassCastException here, before the remaining fields are set.
        textPlan = binding.textPlan as OutlinedTextWidget
        textRest2 = binding.textRest2 as OutlinedTextWidget
        widgetUnit = binding.WidgetUnit
        textGoodName = binding.TextGoodName

        textHistory = binding.textHistory
        editPrice = binding.editPrice
        widgetPriceType = binding.widgetPriceType
        editClientRest = binding.EditClientRest
        textLongDescr = binding.textLongDescr
        editClientFacing = binding.EditClientFacing

        // The requisites widget is read from the binding's viewReq, so its field name does not
        // match the binding's name.
        widgetReq = binding.viewReq
        widgetPhotos = binding.widgetPhotos
    }
}
