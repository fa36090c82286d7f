/*
 * Holds four Boolean visibility flags together with an optional PriceType and Discount, and lets
 * the whole state pass through an Android Parcel via writeToParcel and CREATOR.
 */
package ru.pelsatro.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.PriceType

data class DialogsVisible(
    val isVisibleBackup: Boolean,

    val isVisibleClientMessages: Boolean,

    val isVisibleRecalcPrices: Boolean,

    val priceTypeNew: PriceType?,

    val isVisibleRecalcDiscount: Boolean,

    val discountNew: Discount?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DialogsVisible> = object: Parcelable.Creator<DialogsVisible> {
            // Reads fields in exactly the order writeToParcel writes them. Each Boolean comes back
            // from an int, where any nonzero value is true. Both nested objects come back as null
            // if null was written.
            override fun createFromParcel(parcel: Parcel) = DialogsVisible(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readParcelable(DialogsVisible::class.java.classLoader),
                parcel.readInt() != 0,
                parcel.readParcelable(DialogsVisible::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<DialogsVisible?> {
                return arrayOfNulls(size)
            }
        }

    }

    override fun describeContents() = 0

    /**
     * Booleans are stored as 1 or 0. Reordering these writes without changing createFromParcel
     * would shift every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isVisibleBackup) 1 else 0)
        parcel.writeInt(if (isVisibleClientMessages) 1 else 0)
        parcel.writeInt(if (isVisibleRecalcPrices) 1 else 0)
        parcel.writeParcelable(priceTypeNew, flags)
        parcel.writeInt(if (isVisibleRecalcDiscount) 1 else 0)
        parcel.writeParcelable(discountNew, flags)
    }
}
