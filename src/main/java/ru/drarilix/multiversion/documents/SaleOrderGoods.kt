package ru.drarilix.multiversion.documents

import android.widget.Toast
import ru.drarilix.multiversion.barcode.Barcode
import ru.drarilix.multiversion.barcode.BarcodeSource
import ru.drarilix.multiversion.barcode.BarcodeUtils
import ru.drarilix.resources.R

/**
 * A barcode (or a mark) scanned on the goods list of a document: the good is found, its row is
 * made or taken through [receiver], and the list is switched to the goods of the document with
 * that row selected. With [canAddGoods] false (a document made from a basis document) only goods
 * already among [rows] are taken. A camera scan opens the row and scanning goes on after it.
 */
fun gotoBarcode(
    contextDrariLix: DrariLixContext,
    rows: Collection<GoodRow>,
    barcode: Barcode,
    canAddGoods: Boolean,
    receiver: BarcodeReceiver
) {
    val context = contextDrariLix.context
    val found = BarcodeUtils.findGoodsByBarcode(contextDrariLix, barcode.barcode, true)
    if (found.isEmpty()) {
        Toast.makeText(context, context.getString(R.string.msgBarcodeNotFound, barcode.barcode), Toast.LENGTH_LONG).show()
        return
    }
    val result = if (canAddGoods) found[0]
    else found.firstOrNull { result -> rows.any { it.good.Id == result.good.Id } }
    if (result == null) {
        Toast.makeText(context, context.getString(R.string.msgGoodNotInDocReason, found[0].good.Descr), Toast.LENGTH_LONG).show()
        return
    }
    val row = receiver.createRow(result)
    receiver.disableFilter()
    receiver.setFilter(receiver.getFilterShowOrder())
    val goodsView = receiver.getGoodsView()
    val adapter = goodsView.adapter as? GoodsTableAdapter ?: return
    val pos = adapter.getItemPos(row.good.Id)
    if (pos < 0) return
    adapter.selectedItemIndex = pos
    goodsView.scrollToPosition(pos)
    val fromCamera = barcode.source == BarcodeSource.CAMERA
    receiver.startExternalBarcodeAppAfterRowChange(fromCamera)
    if (fromCamera) adapter.onRowClick(pos) else adapter.notifyItemChanged(pos)
}
