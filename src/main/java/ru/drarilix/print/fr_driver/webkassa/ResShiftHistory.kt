/*
 * Holds one page of shift history for a cashbox, with the Skip, Take and Total counts and the
 * shifts themselves, and can be passed inside an Android Parcel. The Parcel constructor reads in
 * exactly the order writeToParcel writes: a string, three ints, then the shift array. Both must
 * change together, or fields get swapped or reading fails. CREATOR lets the framework rebuild
 * instances from a Parcel.
 */
package ru.drarilix.print.fr_driver.webkassa

import android.os.Parcel
import android.os.Parcelable

class ResShiftHistory (
    val Cashbox: String,
    val Skip: Int,
    val Take: Int,
    val Total: Int,
    val Shifts: Array<Shift>
    ) : WKResponse, Parcelable {

    constructor() : this("", 0, 0, 0, arrayOf())

    constructor (src: Parcel) : this (
        src.readString()!!,
        src.readInt(),
        src.readInt(),
        src.readInt(),
        // the parcel yields a Parcelable[], so each element is cast separately
        src.readParcelableArray(Shift::class.java.classLoader)!!.map { it as Shift }.toTypedArray()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Cashbox)
        dest.writeInt(Skip)
        dest.writeInt(Take)
        dest.writeInt(Total)
        dest.writeParcelableArray(Shifts, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResShiftHistory> {
        override fun createFromParcel(parcel: Parcel): ResShiftHistory = ResShiftHistory(parcel)
        /**
         * The framework fills the returned null slots itself.
         */
        override fun newArray(size: Int): Array<ResShiftHistory?> = arrayOfNulls(size)
    }
}
