/*
 * Adapts the generated OrderItem55 layout binding to the OrderItemBinding54 field set, so base
 * screen code finds the shared views through the same fields, and it adds fields for the storage,
 * discount and sum widgets.
 */
package ru.belrorex.documents

import ru.drarilix.common.widgets.OutlinedTextWidget
import ru.pelsatro.dbwidgets.DiscountWidget
import ru.pelsatro.dbwidgets.StorageWidget
import ru.pelsatro.documents.OrderItemBinding54
import ru.belrorex.databinding.OrderItem55Binding

open class OrderItemBinding55() : OrderItemBinding54() {

    /**
     * These fields are set only by the secondary constructor; an instance made with the
     * no-argument constructor throws when they are read.
     */
    lateinit var widgetStorage: StorageWidget
    lateinit var widgetDiscount: DiscountWidget
    lateinit var editSum: OutlinedTextWidget

    /**
     * Some layout ids differ from the field names, for example viewReq goes to widgetReq and sum
     * goes to editSum.
     */
    constructor(binding: OrderItem55Binding) : this() {
        root = binding.root
        keybMain = binding.keybMain
        rowClientRestFacing = binding.rowClientRestFacing
        editCount = binding.EditCount
        editBonus = binding.EditBonus
        rowHistoryPlan = binding.rowHistoryPlan
        textPlan = binding.textPlan
        textRest2 = binding.textRest2
        widgetUnit = binding.WidgetUnit
        textGoodName = binding.TextGoodName
        textHistory = binding.textHistory
        editPrice = binding.editPrice
        widgetPriceType = binding.widgetPriceType
        editClientRest = binding.EditClientRest
        textLongDescr = binding.textLongDescr
        editClientFacing = binding.EditClientFacing
        widgetReq = binding.viewReq
        widgetPhotos = binding.widgetPhotos
        widgetStorage = binding.widgetStorage
        widgetDiscount = binding.widgetDiscount
        editSum = binding.sum
    }
}
