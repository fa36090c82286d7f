/*
 * Sealed Parcelable base for payment kinds, each identified by an integer id.
 */
package ru.drarilix.common

import android.os.Parcelable

sealed class PaymentType : Parcelable {
    abstract val id: Int
}
