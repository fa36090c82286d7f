/*
 * Represents the absence of a payment type with id 0, and it equals any PaymentTypeEmpty. With a
 * Context, toString reads the matching string resource; without one, it returns an empty string.
 * Unknown ids also map to this type.
 */
package ru.drarilix.common

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.resources.R

class PaymentTypeEmpty() : PaymentType(), Parcelable {
    var context: Context? = null

    constructor(context: Context) : this() {
        this.context = context
    }

    override fun toString() = context?.getString(R.string.paymentTypeNone) ?: ""
    override fun equals(other: Any?) = other is PaymentTypeEmpty
    override fun hashCode() = id
    override fun describeContents(): Int {
        return 0
    }

    override val id: Int
        get() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes a single placeholder int, which createFromParcel reads and ignores. The restored
        // object has no Context.
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<PaymentTypeEmpty> {
        override fun createFromParcel(source: Parcel): PaymentTypeEmpty {
            source.readInt()
            return PaymentTypeEmpty()
        }

        override fun newArray(size: Int): Array<PaymentTypeEmpty?> {
            return arrayOfNulls(size)
        }
    }
}
