/*
 * Defines three kinds of rest (Countable, Many, Uncountable) on a Parcelable base and dispatches
 * sufficiency, max and addition by kind. Uncountable wins in both max and plus. Many wins over
 * Countable, and two numeric rests compare or add by value. Parceling writes a type tag and then
 * the amount, and CREATOR reads them back in that order.
 */
package ru.drarilix.multiversion.database

import android.os.Parcel
import android.os.Parcelable

abstract class GoodRest() : Parcelable {
    /**
     * Reads nothing from the parcel; decoding happens in CREATOR.
     */
    constructor(parcel: Parcel) : this()

    /**
     * Any subclass other than the three kinds counts as insufficient, e.g. Countable(5.0) with
     * count 6 returns true.
     */
    fun insufficient(count: Double) : Boolean {
        return when (this) {
            is Countable -> count > this.rest
            is Many -> false
            is Uncountable -> false
            else -> true
        }
    }

    /**
     * For each of the three kinds, returns the opposite of insufficient.
     */
    fun sufficient(count: Double) : Boolean {
        return when (this) {
            is Countable -> count <= this.rest
            is Many -> true
            is Uncountable -> true
            else -> false
        }
    }

    /**
     * Countable(3) against Countable(5) returns the 5 one; on equal rests the argument is
     * returned.
     */
    fun max(it: GoodRest) : GoodRest {
        return when(this) {
            is Many -> when(it) {
                is Countable -> this
                is Many -> if (rest > it.rest) this else it
                is Uncountable -> it
                else -> this
            }
            is Countable -> when(it) {
                is Countable -> if (rest > it.rest) this else it
                is Many -> it
                is Uncountable -> it
                else -> this
            }
            is Uncountable -> when(it) {
                is Countable -> this
                is Many -> this
                is Uncountable -> this
                else -> this
            }
            else -> this
        }
    }

    /**
     * Countable(2) plus Many(3) gives Many(5.0), and adding an Uncountable on either side yields
     * an Uncountable.
     */
    operator fun plus(b: GoodRest) : GoodRest {
        return when(this) {
            is Many -> when(b) {
                is Countable -> Many(rest + b.rest)
                is Many -> Many(rest + b.rest)
                is Uncountable -> b
                else -> this
            }
            is Countable -> when(b) {
                is Countable -> Countable(rest + b.rest)
                is Many -> Many(rest + b.rest)
                is Uncountable -> b
                else -> this
            }
            is Uncountable -> this
            else -> this
        }
    }

    /**
     * Tags are 0 for Countable, 1 for Many and 2 for Uncountable; only the first two are followed
     * by a double.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        when(this) {
            is Countable -> {
                parcel.writeInt(0)
                parcel.writeDouble(this.rest)
            }
            is Many -> {
                parcel.writeInt(1)
                parcel.writeDouble(this.rest)
            }
            is Uncountable -> parcel.writeInt(2)
            else -> parcel.writeInt(-1)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GoodRest> = object : Parcelable.Creator<GoodRest> {
            override fun createFromParcel(parcel: Parcel): GoodRest {
                // An unrecognised tag, including -1, reads back as Countable(0.0).
                return when(parcel.readInt()) {
                    0 -> Countable(parcel.readDouble())
                    1 -> Many(parcel.readDouble())
                    2 -> Uncountable()
                    else -> Countable(0.0)
                }
            }

            override fun newArray(size: Int): Array<GoodRest?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Types 2 and 3 both give Uncountable and ignore rest; any other type falls back to
         * Countable(rest).
         */
        fun fromTypeAndRest(type: Int, rest: Double) : GoodRest {
            return when(type) {
                0 ->
                    Countable(rest)
                1 ->
                    Many(rest)
                2 ->
                    Uncountable()
                3 ->
                    Uncountable()
                else ->
                    Countable(rest)
            }
        }
    }
}

fun Collection<GoodRest>.sum(): GoodRest {
    // An empty collection sums to Countable(0.0).
    return fold<GoodRest, GoodRest>(Countable(0.0)) {x, y -> x + y }
}

fun Collection<GoodRest>.max(): GoodRest {
    // The fold starts at Countable(0.0), so an empty collection or only negative Countable rests,
    // e.g. -2, yields Countable(0.0).
    return fold<GoodRest, GoodRest>(Countable(0.0)) {x, y -> x.max(y) }
}
