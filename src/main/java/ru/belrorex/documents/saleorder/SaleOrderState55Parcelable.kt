/*
 * Lets a sale order screen state of type SaleOrderState55 be written to and rebuilt from an
 * Android Parcel. writeToParcel writes the fields in a fixed order, and Creator.createFromParcel
 * reads them back in that same order, so any added or moved field must change in both places
 * together. The order document itself goes through the SaleOrderParceler55 write/create pair.
 */
package ru.belrorex.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.pelsatro.documents.DocumentActivityHelper
import ru.pelsatro.documents.saleorder.DialogsVisible
import ru.pelsatro.documents.saleorder.GoodsFilter
import ru.pelsatro.documents.saleorder.SaleOrderState54

/**
 * Every parent property is redeclared as an override so it can be passed as a constructor
 * parameter. The defaults for firstChangeGoodGroup and sortOrder matter only when the class is
 * built in code, because the Creator passes every argument.
 */
class SaleOrderState55Parcelable(
    override val doc: SaleOrderDocument,
    override val error: String?,
    override val dialogsVisible: DialogsVisible,
    override val filter: GoodsFilter,
    override val firstChangeGoodGroup: Boolean = true,
    override val storageLastEdit: Storage?,
    override val listViewMode: GoodsTableAdapter.ListViewMode,
    override val sortOrder: DocumentActivityHelper.SortOrder = DocumentActivityHelper.SortOrder.Default,
    override var goodsChanged: SaleOrderState54.GoodsChangeType,
    override var idGoodToHighlight: String?,
    override var isAnketaChanged: Boolean,
    override var positionEdit: Int,
    override val isModified: Boolean,
    override val idxCurrentTab: Int
) : SaleOrderState55(
    doc,
    error,
    dialogsVisible,
    filter,
    firstChangeGoodGroup,
    storageLastEdit,
    listViewMode,
    sortOrder,
    goodsChanged,
    idGoodToHighlight,
    isAnketaChanged,
    positionEdit,
    isModified,
    idxCurrentTab
), Parcelable {
    override fun describeContents(): Int = 0

    /**
     * This write sequence is the wire format; each write has a matching read at the same position
     * in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        SaleOrderParceler55.write(doc, dest, flags)
        writeString(error)
        writeParcelable(dialogsVisible, flags)
        writeParcelable(filter, flags)
        // Booleans are stored as 1 or 0 and read back as readInt() != 0.
        writeInt(if (firstChangeGoodGroup) 1 else 0)
        writeParcelable(storageLastEdit, flags)
        writeParcelable(listViewMode, flags)
        // The enum is stored by its name; on read, valueOf throws IllegalArgumentException if no
        // constant has that name.
        writeString(sortOrder.name)
        writeParcelable(goodsChanged, flags) // Пока состояние goodsChanged будем сохранять
        writeString(idGoodToHighlight) // Пока состояние idGoodToHighlight будем сохранять
        writeInt(if (isAnketaChanged) 1 else 0) // Пока состояние isAnketaChanged будем сохранять
        writeInt(positionEdit) // Пока состояние positionEdit будем сохранять
        writeInt(if (isModified) 1 else 0)
        writeInt(idxCurrentTab)
    }

    class Creator : Parcelable.Creator<SaleOrderState55Parcelable> {

        override fun createFromParcel(parcel: Parcel) = parcel.run {
            // A null read for dialogsVisible, filter, listViewMode, goodsChanged or sortOrder
            // fails at the !! with a NullPointerException. error, storageLastEdit and
            // idGoodToHighlight may be null.
            SaleOrderState55Parcelable(
                doc = SaleOrderParceler55.create(parcel),
                error = parcel.readString(),
                dialogsVisible = parcel.readParcelable(SaleOrderState55Parcelable::class.java.classLoader)!!,
                filter = parcel.readParcelable(SaleOrderState55Parcelable::class.java.classLoader)!!,
                firstChangeGoodGroup = readInt() != 0,
                storageLastEdit = parcel.readParcelable(SaleOrderState55Parcelable::class.java.classLoader),
                listViewMode = parcel.readParcelable(SaleOrderState55Parcelable::class.java.classLoader)!!,
                sortOrder = DocumentActivityHelper.SortOrder.valueOf(parcel.readString()!!),
                goodsChanged = parcel.readParcelable(SaleOrderState55Parcelable::class.java.classLoader)!!,
                idGoodToHighlight = parcel.readString(),
                isAnketaChanged = parcel.readInt() != 0,
                positionEdit = parcel.readInt(),
                isModified = parcel.readInt() != 0,
                idxCurrentTab = parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<SaleOrderState55Parcelable?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaleOrderState55Parcelable> = Creator()
    }

}
