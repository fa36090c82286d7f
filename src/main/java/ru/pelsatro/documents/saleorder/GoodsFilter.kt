/*
 * Bundles goods filter settings and flattens them into an Android Parcel and back: Boolean flags
 * (three of them nullable), a FilterGoodGroup, special item strings, property value sets and a
 * price range. The Parcel carries no field names, so writeToParcel and CREATOR.createFromParcel
 * must handle the same fields in the same order. Each nullable Boolean is written as a presence
 * int before its value. The property map is written as a count, then each key with its set size
 * and strings.
 */
package ru.pelsatro.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup

data class GoodsFilter(val filterPresent: Boolean,
                       val filterHasPrice: Boolean?,
                       val filterHistory: Boolean,
                       val filterChannel: Boolean,
                       val filterColored: Boolean,
                       val filterSpecial: Boolean?,
                       val filterLowLabels: Boolean?,
                       val filterGoodGroup: FilterGoodGroup,
                       val filterSpecialItems: Array<String>,
                       val filterProperties: Map<String, Set<String>>,
                       val filterPriceRange: Pair<Float?, Float?>
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<GoodsFilter> = object : Parcelable.Creator<GoodsFilter> {
            override fun createFromParcel(parcel: Parcel): GoodsFilter {
                val filterPresent = parcel.readInt() != 0
                // A leading 0 means null, and no value int follows. Otherwise the next int gives
                // the value, so 1 then 0 reads back as false.
                val filterHasPrice = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                val filterHistory = parcel.readInt() != 0
                val filterChannel = parcel.readInt() != 0
                val filterColored = parcel.readInt() != 0
                val filterSpecial = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                val filterLowLabels = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                // writeToParcel always writes the non-null filterGoodGroup, so the cast back to
                // FilterGoodGroup matches what was written.
                val filterGoodGroup = parcel.readParcelable<Parcelable>(GoodsFilter::class.java.classLoader) as FilterGoodGroup
                val filterSpecialItems = parcel.createStringArray()!!
                val filterPropertiesSize = parcel.readInt()
                // LinkedHashMap and LinkedHashSet return keys and values in the order they were
                // written. A count of 0 gives an empty map.
                val filterProperties = LinkedHashMap<String, Set<String>>(filterPropertiesSize)
                for (i in 0 until filterPropertiesSize) {
                    val key = parcel.readString()!!
                    val realSetSize = parcel.readInt()
                    val realSet = LinkedHashSet<String>(realSetSize)
                    for (j in 0 until realSetSize) {
                        realSet.add(parcel.readString()!!)
                    }
                    filterProperties[key] = realSet
                }
                // Kotlin's Pair is Serializable, so the price range travels as one object. Either
                // bound may be null.
                val filterPriceRange = parcel.readSerializable() as Pair<Float?, Float?>
                return GoodsFilter(filterPresent, filterHasPrice, filterHistory, filterChannel, filterColored, filterSpecial, filterLowLabels, filterGoodGroup, filterSpecialItems, filterProperties, filterPriceRange)
            }

            override fun newArray(size: Int) = arrayOfNulls<GoodsFilter>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (filterPresent) 1 else 0)
        // The presence int goes first, then the value, mirroring the three-way read in
        // createFromParcel.
        if (filterHasPrice == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (filterHasPrice) 1 else 0)
        }
        parcel.writeInt(if (filterHistory) 1 else 0)
        parcel.writeInt(if (filterChannel) 1 else 0)
        parcel.writeInt(if (filterColored) 1 else 0)
        if (filterSpecial == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (filterSpecial) 1 else 0)
        }
        if (filterLowLabels == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (filterLowLabels) 1 else 0)
        }
        parcel.writeParcelable(filterGoodGroup, flags)
        parcel.writeStringArray(filterSpecialItems)
        // The entry count goes first, so the reader knows how many key and set blocks follow.
        parcel.writeInt(filterProperties.size)
        filterProperties.entries.forEach {
            parcel.writeString(it.key)
            parcel.writeInt(it.value.size)
            it.value.forEach {v ->
                parcel.writeString(v)
            }
        }
        parcel.writeSerializable(filterPriceRange)
    }
}
