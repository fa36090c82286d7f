/*
 * Represents cash payment with id 1, and it equals any other PaymentTypeCash. The hash is the id,
 * matching equals. Display text needs a Context set through the secondary constructor; without
 * one, toString returns an empty string.
 */
package ru.drarilix.common

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.resources.R

class PaymentTypeCash() : PaymentType(), Parcelable {
    var context: Context? = null

    constructor(context: Context) : this() {
        this.context = context
    }

    override fun toString() = context?.getString(R.string.paymentTypeCash) ?: ""
    override fun equals(other: Any?) = other is PaymentTypeCash
    override fun hashCode() = id
    override fun describeContents(): Int {
        return 0
    }

    override val id: Int
        get() = 1

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes only a placeholder int. The matching createFromParcel consumes it and returns a
        // fresh instance without a Context.
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<PaymentTypeCash> {
        override fun createFromParcel(source: Parcel): PaymentTypeCash {
            source.readInt()
            return PaymentTypeCash()
        }

        override fun newArray(size: Int): Array<PaymentTypeCash?> {
            return arrayOfNulls(size)
        }
    }
}
