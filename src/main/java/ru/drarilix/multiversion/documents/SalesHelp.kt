package ru.drarilix.multiversion.documents

import android.os.Parcel
import android.os.Parcelable

/**
 * Sales help for one good of the document's client (table SalesHelp).
 * @property history sales history text
 * @property plan    sales plan text
 * @property channel the good shares a sales channel with the client
 */
class SalesHelp(
    val goodId: String,
    val history: String,
    val plan: String,
    val channel: Boolean
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(goodId)
        dest.writeString(history)
        dest.writeString(plan)
        dest.writeInt(if (channel) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SalesHelp> = object : Parcelable.Creator<SalesHelp> {
            override fun createFromParcel(source: Parcel) = SalesHelp(
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readInt() != 0
            )

            override fun newArray(size: Int): Array<SalesHelp?> = arrayOfNulls(size)
        }
    }
}
