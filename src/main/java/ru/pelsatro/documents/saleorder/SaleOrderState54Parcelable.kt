/*
 * Writes the sales order screen state into a Parcel field by field and rebuilds it from one.
 * writeToParcel and Creator.createFromParcel must walk the fields in the same order with the same
 * types, because a Parcel carries no field names, so a new field has to be added to both at the
 * same position. Nested values such as the document, dialogs, filter, storage, list mode and goods
 * change type travel as Parcelables that record their own class. On reading, the class loader of
 * this class is used to find those classes. The CREATOR field is what Android looks up to rebuild
 * the object.
 */
package ru.pelsatro.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.pelsatro.documents.DocumentActivityHelper

/**
 * Adds Parcel support to SaleOrderState54, so the sales order screen state survives the
 * recreation of the activity. The document must be one of the parcelable documents
 * ([OrderDocumentParcelable], [SaleDocumentParcelable]); the documents' New/Load/copy create them.
 */
class SaleOrderState54Parcelable(
    doc: SaleOrderDocument,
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
    idxCurrentTab: Int,
    isRestored: Boolean = false
) : SaleOrderState54(
    doc, error, dialogsVisible, filter, firstChangeGoodGroup, storageLastEdit, listViewMode, sortOrder,
    goodsChanged, idGoodToHighlight, isAnketaChanged, positionEdit, isModified, idxCurrentTab, isRestored
), Parcelable {

    override fun describeContents(): Int = 0

    /** Fields are written in the order the Creator reads them. */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        // The cast throws ClassCastException when the document is not Parcelable, so only
        // parcelable document classes can be saved.
        writeParcelable(doc as Parcelable, flags)
        writeString(error)
        writeParcelable(dialogsVisible, flags)
        writeParcelable(filter, flags)
        // Booleans are written as 1 or 0, and the Creator reads any non-zero int back as true.
        writeInt(if (firstChangeGoodGroup) 1 else 0)
        writeParcelable(storageLastEdit, flags)
        writeParcelable(listViewMode, flags)
        // The sort order is written as its enum name and read back with valueOf, so a name with no
        // matching constant throws on restore.
        writeString(sortOrder.name)
        writeParcelable(goodsChanged, flags)
        writeString(idGoodToHighlight)
        writeInt(if (isAnketaChanged) 1 else 0)
        writeInt(positionEdit)
        writeInt(if (isModified) 1 else 0)
        writeInt(idxCurrentTab)
        writeInt(if (isRestored) 1 else 0)
    }

    class Creator : Parcelable.Creator<SaleOrderState54Parcelable> {
        override fun createFromParcel(parcel: Parcel): SaleOrderState54Parcelable {
            val loader = SaleOrderState54Parcelable::class.java.classLoader
            return SaleOrderState54Parcelable(
                doc = parcel.readParcelable<Parcelable>(loader) as SaleOrderDocument,
                error = parcel.readString(),
                dialogsVisible = parcel.readParcelable(loader)!!,
                filter = parcel.readParcelable(loader)!!,
                firstChangeGoodGroup = parcel.readInt() != 0,
                storageLastEdit = parcel.readParcelable(loader),
                listViewMode = parcel.readParcelable(loader)!!,
                sortOrder = DocumentActivityHelper.SortOrder.valueOf(parcel.readString()!!),
                goodsChanged = parcel.readParcelable(loader)!!,
                idGoodToHighlight = parcel.readString(),
                isAnketaChanged = parcel.readInt() != 0,
                positionEdit = parcel.readInt(),
                isModified = parcel.readInt() != 0,
                idxCurrentTab = parcel.readInt(),
                isRestored = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SaleOrderState54Parcelable?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaleOrderState54Parcelable> = Creator()
    }
}
