/*
 * Carries a PKODocument54 across Android Parcel boundaries by wrapping it in a data class that
 * forwards every constructor value to the base class and also implements Parcelable. Sending runs
 * through writeToParcel, which flattens each field in one fixed sequence. Receiving runs through
 * the CREATOR companion, whose createFromParcel reads the same sequence back as constructor
 * arguments. The two lists must stay in step field by field, so any field added, removed or
 * reordered in one must be changed in the other at the same position.
 */
package ru.pelsatro.documents.pko

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import ru.drarilix.common.PaymentType
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Each constructor property overrides the matching base-class property and is passed unchanged to
 * the PKODocument54 constructor, so both views of the object hold the same values.
 */
data class PKODocument54Parcelable (
    override val drarilixContext: DrariLixContext,
    override var date: Date,
    override var number: Int,
    override var numberSecondValue: String?,
    override var extId: String?,
    override var comment: String,
    override var sent: Boolean,
    override var backgroundSend: BackgroundSend,
    override var printed: Boolean,
    override var printedCheck: String,
    override var createDate: Date,
    override var categories: MutableSet<String>,
    override var requisites: String,
    override var sentMessage: String,
    override var taskId: String,
    override var receivedNumber: String,
    override var workTimeCounter: Int,
    override var createDateTime: Date?,
    override var createLatitude: Double?,
    override var createLongitude: Double?,
    override var firm: Firm,
    override var client: Client,
    override var contract: Contract,
    override var docReasons: DocReasons,
    override var sum: Double,
    override var passable: Boolean,
    override var paymentType: PaymentType,
    override var bankCard: String
) : PKODocument54(
    drarilixContext,
    date,
    number,
    numberSecondValue,
    extId,
    comment,
    sent,
    backgroundSend,
    printed,
    printedCheck,
    createDate,
    categories,
    requisites,
    sentMessage,
    taskId,
    receivedNumber,
    workTimeCounter,
    createDateTime,
    createLatitude,
    createLongitude,
    firm,
    client,
    contract,
    docReasons,
    sum,
    passable,
    paymentType,
    bankCard
), Parcelable {

    // Returns 0 because none of the written values is a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // Strings go through writeString, Dates through writeSerializable, and nested objects through
    // writeParcelable with the same flags.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(drarilixContext, flags)

        dest.writeSerializable(date)

        dest.writeInt(number)

        dest.writeString(numberSecondValue)

        dest.writeString(extId)

        dest.writeString(comment)

        // Booleans travel as ints, 1 for true and 0 for false; the reader treats any non-zero int
        // as true.
        dest.writeInt(if (sent) 1 else 0)

        // The enum is sent by its constant name and restored with valueOf, so renaming a
        // BackgroundSend constant makes older parcels fail to read with IllegalArgumentException.
        dest.writeString(backgroundSend.name)

        dest.writeInt(if (printed) 1 else 0)
        dest.writeString(printedCheck)

        dest.writeSerializable(createDate)

        // The count is written first so the reader knows how many strings to take. For a set of
        // "a" and "b" this writes 2, "a", "b", and an empty set writes only 0.
        dest.writeInt(categories.size)
        categories.forEach {
            dest.writeString(it)
        }

        dest.writeString(requisites)
        dest.writeString(sentMessage)
        dest.writeString(taskId)
        dest.writeString(receivedNumber)
        dest.writeInt(workTimeCounter)
        dest.writeSerializable(createDateTime)

        // Nullable doubles get an int presence flag: a latitude of 55.75 writes 1 and then 55.75,
        // while null writes only 0, and the reader skips readDouble when it sees 0.
        if (createLatitude == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeDouble(createLatitude!!)
        }
        if (createLongitude == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeDouble(createLongitude!!)
        }

        // These four objects and paymentType are read back with this class's class loader, and the
        // reader asserts they are non-null.
        dest.writeParcelable(firm, flags)
        dest.writeParcelable(client, flags)
        dest.writeParcelable(contract, flags)
        dest.writeParcelable(docReasons, flags)
        dest.writeDouble(sum)
        dest.writeInt(if (passable) 1 else 0)
        dest.writeParcelable(paymentType, flags)
        dest.writeString(bankCard)
    }

    // The name CREATOR gives the static field that Android's Parcelable mechanism looks up to
    // rebuild instances.
    companion object CREATOR : Parcelable.Creator<PKODocument54Parcelable> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) : PKODocument54Parcelable {
            // Arguments are read in exactly the order writeToParcel wrote them. Only
            // numberSecondValue and extId accept null; the other strings use !!, so a null there
            // throws NullPointerException.
            return PKODocument54Parcelable(
                parcel.readParcelable(PKODocument54Parcelable::class.java.classLoader)!!,
                parcel.readSerializable() as Date,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                BackgroundSend.valueOf(parcel.readString()!!),
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readSerializable() as Date,
                parcel.readInt().let { size ->
                    LinkedHashSet<String?>(size).apply {
                        (0 until size).forEach { _ ->
                            add(parcel.readString())
                        }
                    } as MutableSet<String>
                },
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readSerializable() as Date?,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                parcel.readParcelable(PKODocument54Parcelable::class.java.classLoader)!!,
                parcel.readParcelable(PKODocument54Parcelable::class.java.classLoader)!!,
                parcel.readParcelable(PKODocument54Parcelable::class.java.classLoader)!!,
                parcel.readParcelable(PKODocument54Parcelable::class.java.classLoader)!!,
                parcel.readDouble(),
                parcel.readInt() != 0,
                parcel.readParcelable(PKODocument54Parcelable::class.java.classLoader)!!,
                parcel.readString()!!
            )
        }

        /**
         * Returns an array of the requested size with every slot null, for the framework to fill.
         */
        override fun newArray(size: Int): Array<PKODocument54Parcelable?> {
            return arrayOfNulls(size)
        }
    }
}
