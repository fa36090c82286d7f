package ru.drarilix.multiversion.dbobjects

import android.os.Parcel
import android.os.Parcelable

/**
 * Отбор товаров: по группе goodGroup или по строке str (особый пункт - "Показать все",
 * "С количеством" и т.п. - или текст поиска). Задано не более одного из двух.
 */
class FilterGoodGroup(val goodGroup: GoodGroup?, val str: String?) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<GoodGroup>(GoodGroup::class.java.classLoader),
        parcel.readString()
    )

    override fun toString(): String = goodGroup?.Descr ?: str ?: ""

    override fun equals(other: Any?): Boolean =
        other is FilterGoodGroup && other.goodGroup?.Id == goodGroup?.Id && other.str == str

    override fun hashCode(): Int = (goodGroup?.Id?.hashCode() ?: 0) * 31 + (str?.hashCode() ?: 0)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(goodGroup, flags)
        dest.writeString(str)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterGoodGroup> = object : Parcelable.Creator<FilterGoodGroup> {
            override fun createFromParcel(source: Parcel): FilterGoodGroup = FilterGoodGroup(source)
            override fun newArray(size: Int): Array<FilterGoodGroup?> = arrayOfNulls(size)
        }
    }
}
