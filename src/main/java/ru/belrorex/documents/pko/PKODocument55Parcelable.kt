/*
 * Carries a PKODocument55 payment document across an Android Parcel by adding Parcelable to a data
 * class that extends PKODocument55. writeToParcel writes each constructor property in a fixed
 * order, and CREATOR.createFromParcel reads them back in that same order to rebuild the instance
 * through the constructor. Nested objects go through writeParcelable, and dates and the UUID go
 * through writeSerializable. Booleans are written as 1/0 ints, BackgroundSend by its name, and
 * nullable coordinates behind a presence flag. Any change to the order or encoding on one side
 * must be mirrored on the other.
 */
package ru.belrorex.documents.pko

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import java.util.LinkedHashSet
import java.util.UUID
import ru.drarilix.common.PaymentType
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.RequisiteClient
import ru.drarilix.multiversion.dbobjects.RequisiteContract
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Each parameter overrides the matching PKODocument55 property and is also passed to its
 * constructor, so the data class's equals and copy cover the same values that get parceled.
 */
data class PKODocument55Parcelable(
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
    @get:RequisiteClient override var client: Client,
    @RequisiteContract override var contract: Contract,
    override var docReasons: DocReasons,
    override var sum: Double,
    override var passable: Boolean,
    override var paymentType: PaymentType,
    override var bankCard: String,
    override var uniqueId: UUID
) : PKODocument55(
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
    bankCard,
    uniqueId
), Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(drarilixContext, flags)
        parcel.writeSerializable(date)
        parcel.writeInt(number)
        parcel.writeString(numberSecondValue)
        parcel.writeString(extId)
        parcel.writeString(comment)
        // Written as 1 or 0; the reader treats any nonzero int as true.
        parcel.writeInt(if (sent) 1 else 0)
        // Stored by constant name and restored with valueOf, which throws if the name is not a
        // BackgroundSend constant.
        parcel.writeString(backgroundSend.name)
        parcel.writeInt(if (printed) 1 else 0)
        parcel.writeString(printedCheck)
        parcel.writeSerializable(createDate)
        // The count tells the reader how many strings follow; for {"a","b"} the parcel gets 2,
        // "a", "b".
        parcel.writeInt(categories.size)
        categories.forEach {
            parcel.writeString(it)
        }
        parcel.writeString(requisites)
        parcel.writeString(sentMessage)
        parcel.writeString(taskId)
        parcel.writeString(receivedNumber)
        parcel.writeInt(workTimeCounter)
        parcel.writeSerializable(createDateTime)
        // A presence flag precedes the value. 55.7 is written as 1 then 55.7, and null is written
        // as just 0.
        if (createLatitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The property is an overridable var, so Kotlin cannot smart-cast it after the null
            // check; the elvis only satisfies the type.
            parcel.writeDouble(createLatitude ?: 0.0)
        }
        if (createLongitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(createLongitude ?: 0.0)
        }
        // On read these use this class's class loader and `!!`, so a null written here makes
        // createFromParcel throw.
        parcel.writeParcelable(firm, flags)
        parcel.writeParcelable(client, flags)
        parcel.writeParcelable(contract, flags)
        parcel.writeParcelable(docReasons, flags)
        parcel.writeDouble(sum)
        parcel.writeInt(if (passable) 1 else 0)
        parcel.writeParcelable(paymentType, flags)
        parcel.writeString(bankCard)
        parcel.writeSerializable(uniqueId)
    }

    // Returns 0 because no file descriptors are flagged in the written contents.
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PKODocument55Parcelable> {
        /**
         * Needed for the unchecked cast of the LinkedHashSet<String?> read for categories.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): PKODocument55Parcelable {
            // Arguments follow constructor order, which matches the write order exactly.
            return PKODocument55Parcelable(
                parcel.readParcelable<DrariLixContext>(PKODocument55Parcelable::class.java.classLoader) as DrariLixContext,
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
                // Entries are added as read, without dropping nulls
                parcel.readInt().let { size ->
                    LinkedHashSet<String?>(size).apply { repeat(size) { add(parcel.readString()) } }
                } as MutableSet<String>,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readSerializable() as Date?,
                if (parcel.readInt() == 0) {
                    // A 0 flag means no double was written, so nothing more is consumed for this
                    // coordinate.
                    null
                } else {
                    parcel.readDouble()
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readDouble()
                },
                parcel.readParcelable<Firm>(PKODocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<Client>(PKODocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<Contract>(PKODocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<DocReasons>(PKODocument55Parcelable::class.java.classLoader)!!,
                parcel.readDouble(),
                parcel.readInt() != 0,
                parcel.readParcelable<PaymentType>(PKODocument55Parcelable::class.java.classLoader)!!,
                parcel.readString()!!,
                parcel.readSerializable() as UUID
            )
        }

        /**
         * Required by Parcelable.Creator; Android fills these slots when unparceling arrays.
         */
        override fun newArray(size: Int): Array<PKODocument55Parcelable?> {
            return arrayOfNulls(size)
        }
    }
}
