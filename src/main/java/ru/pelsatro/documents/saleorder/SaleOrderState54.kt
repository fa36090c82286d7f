package ru.pelsatro.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.pelsatro.documents.DocumentActivityHelper

/**
 * State of the sales order / sale screen. Every change goes through [SaleOrderController54], which
 * returns a new state object, so Compose sees each change as a new value.
 *
 * @property doc                  the document being edited
 * @property error                error text to show, null when there is none
 * @property dialogsVisible       which dialogs are shown
 * @property filter               goods filter of the goods tab
 * @property firstChangeGoodGroup true until the user picks a goods group himself
 * @property storageLastEdit      storage chosen on the last edited row
 * @property listViewMode         list view mode of the goods list
 * @property sortOrder            sort order of the goods list
 * @property goodsChanged         what of the goods list must be refreshed
 * @property idGoodToHighlight    good to highlight in the goods list
 * @property isAnketaChanged      the questionnaire answers were changed
 * @property positionEdit         position of the row being edited, -1 when none
 * @property isModified           the document was changed since it was opened or saved
 * @property idxCurrentTab        index of the current tab
 * @property isRestored           the state was restored from a saved instance
 */
open class SaleOrderState54(
    open val doc: SaleOrderDocument,
    open val error: String?,
    open val dialogsVisible: DialogsVisible,
    open val filter: GoodsFilter,
    open val firstChangeGoodGroup: Boolean = true,
    open val storageLastEdit: Storage?,
    open val listViewMode: GoodsTableAdapter.ListViewMode,
    open val sortOrder: DocumentActivityHelper.SortOrder = DocumentActivityHelper.SortOrder.Default,
    open var goodsChanged: GoodsChangeType,
    open var idGoodToHighlight: String?,
    open var isAnketaChanged: Boolean,
    open var positionEdit: Int,
    open val isModified: Boolean,
    open val idxCurrentTab: Int,
    open val isRestored: Boolean = false
) {

    /** What of the goods list has to be refreshed after a change of the state. */
    abstract class GoodsChangeType : Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {}
    }

    /** Nothing changed. */
    class GoodsChangeTypeNone : GoodsChangeType() {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<GoodsChangeTypeNone> = object : Parcelable.Creator<GoodsChangeTypeNone> {
                override fun createFromParcel(parcel: Parcel) = GoodsChangeTypeNone()
                override fun newArray(size: Int) = arrayOfNulls<GoodsChangeTypeNone>(size)
            }
        }
    }

    /** The whole list must be rebuilt. */
    class GoodsChangeTypeAll : GoodsChangeType() {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<GoodsChangeTypeAll> = object : Parcelable.Creator<GoodsChangeTypeAll> {
                override fun createFromParcel(parcel: Parcel) = GoodsChangeTypeAll()
                override fun newArray(size: Int) = arrayOfNulls<GoodsChangeTypeAll>(size)
            }
        }
    }

    /** The good to highlight; same as [idGoodToHighlight]. */
    val highlightedGood: String?
        get() = idGoodToHighlight

    /**
     * Returns a new state with the given values. Subclasses return their own type, so a copy of a
     * parcelable state stays parcelable.
     */
    open fun copy(
        doc: SaleOrderDocument = this.doc,
        error: String? = this.error,
        dialogsVisible: DialogsVisible = this.dialogsVisible,
        filter: GoodsFilter = this.filter,
        firstChangeGoodGroup: Boolean = this.firstChangeGoodGroup,
        storageLastEdit: Storage? = this.storageLastEdit,
        listViewMode: GoodsTableAdapter.ListViewMode = this.listViewMode,
        sortOrder: DocumentActivityHelper.SortOrder = this.sortOrder,
        goodsChanged: GoodsChangeType = this.goodsChanged,
        highlightedGood: String? = this.idGoodToHighlight,
        isAnketaChanged: Boolean = this.isAnketaChanged,
        positionEdit: Int = this.positionEdit,
        isModified: Boolean = this.isModified,
        idxCurrentTab: Int = this.idxCurrentTab,
        isRestored: Boolean = this.isRestored
    ): SaleOrderState54 = SaleOrderState54Parcelable(
        doc, error, dialogsVisible, filter, firstChangeGoodGroup, storageLastEdit, listViewMode, sortOrder,
        goodsChanged, highlightedGood, isAnketaChanged, positionEdit, isModified, idxCurrentTab, isRestored
    )
}
