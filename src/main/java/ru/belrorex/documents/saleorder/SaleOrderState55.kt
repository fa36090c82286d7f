package ru.belrorex.documents.saleorder

import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.pelsatro.documents.DocumentActivityHelper
import ru.pelsatro.documents.saleorder.DialogsVisible
import ru.pelsatro.documents.saleorder.GoodsFilter
import ru.pelsatro.documents.saleorder.SaleOrderState54

/**
 * State of the 5.5 sales order / sale screen: the 5.4 state over a 5.5 document. Its copies stay
 * 5.5 states (and parcelable), so the 5.4 controller logic keeps the 5.5 type.
 */
open class SaleOrderState55(
    override val doc: SaleOrderDocument,
    error: String?,
    dialogsVisible: DialogsVisible,
    filter: GoodsFilter,
    firstChangeGoodGroup: Boolean = true,
    storageLastEdit: Storage?,
    listViewMode: GoodsTableAdapter.ListViewMode,
    sortOrder: DocumentActivityHelper.SortOrder = DocumentActivityHelper.SortOrder.Default,
    goodsChanged: GoodsChangeType,
    idGoodToHighlight: String?,
    isAnketaChanged: Boolean,
    positionEdit: Int,
    isModified: Boolean,
    idxCurrentTab: Int
) : SaleOrderState54(
    doc, error, dialogsVisible, filter, firstChangeGoodGroup, storageLastEdit, listViewMode, sortOrder,
    goodsChanged, idGoodToHighlight, isAnketaChanged, positionEdit, isModified, idxCurrentTab
) {

    /** The 5.5 state keeps no restore mark: a copy is a fresh 5.5 state whatever [isRestored] says. */
    override fun copy(
        doc: ru.pelsatro.documents.saleorder.SaleOrderDocument,
        error: String?,
        dialogsVisible: DialogsVisible,
        filter: GoodsFilter,
        firstChangeGoodGroup: Boolean,
        storageLastEdit: Storage?,
        listViewMode: GoodsTableAdapter.ListViewMode,
        sortOrder: DocumentActivityHelper.SortOrder,
        goodsChanged: GoodsChangeType,
        highlightedGood: String?,
        isAnketaChanged: Boolean,
        positionEdit: Int,
        isModified: Boolean,
        idxCurrentTab: Int,
        isRestored: Boolean
    ): SaleOrderState55 = SaleOrderState55Parcelable(
        doc as SaleOrderDocument, error, dialogsVisible, filter, firstChangeGoodGroup, storageLastEdit,
        listViewMode, sortOrder, goodsChanged, highlightedGood, isAnketaChanged, positionEdit, isModified,
        idxCurrentTab
    )
}
