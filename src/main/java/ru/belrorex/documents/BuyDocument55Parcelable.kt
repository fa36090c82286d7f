/*
 * Carries a purchase document across Android process or component boundaries by flattening it into
 * a Parcel and rebuilding it from one. The data class passes every constructor value straight to
 * BuyDocument55 and adds Parcelable on top. writeToParcel emits the fields in one fixed sequence,
 * and Creator.createFromParcel consumes them in exactly that sequence. Adding, removing or
 * reordering a field on one side without the other shifts every later read onto the wrong bytes.
 */
package ru.belrorex.documents

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import ru.drarilix.common.PaymentType
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Each property overrides a member of BuyDocument55 and is also handed to its constructor, so both
 * views hold the same values; being a data class, equals, hashCode and copy compare or copy all of
 * these properties.
 */
data class BuyDocument55Parcelable(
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
    override var priceType: PriceType,
    override var discount: Discount,
    override var storage: Storage,
    override var passable: Boolean,
    override var clientAnketaForm: String,
    override var formAnswer: String,
    override var paymentType: PaymentType,
    override var bankCard: String,
    override var uniqueId: UUID,
    override var table: MutableMap<String, GoodRow>
) :
    BuyDocument55(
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
        priceType,
        discount,
        storage,
        passable,
        clientAnketaForm,
        formAnswer,
        paymentType,
        bankCard,
        uniqueId,
        table
    ), Parcelable {

    // Returning 0 declares that the parcel holds no file descriptors.
    override fun describeContents() = 0

    // Wrapping the body in with(dest) makes each write a call on dest; the expression result is
    // Unit, matching the declared override.
    override fun writeToParcel(dest: Parcel, flags: Int) =
        with(dest) {
            writeParcelable(drarilixContext, flags)
            writeSerializable(date)
            writeInt(number)
            writeString(numberSecondValue)
            writeString(extId)
            writeString(comment)
            // Booleans travel as ints, 1 for true and 0 for false; the reader treats any nonzero
            // int as true.
            writeInt((if (sent) 1 else 0))
            // The enum is stored by its constant name, and the reader resolves it with
            // BackgroundSend.valueOf, which throws if the name matches no constant.
            writeString(backgroundSend.name)
            writeInt((if (printed) 1 else 0))
            writeString(printedCheck)
            writeSerializable(createDate)
            // The count goes first so the reader knows how many strings follow; a set of "a" and
            // "b" is written as 2, "a", "b".
            writeInt(categories.size)
            categories.forEach {
                writeString(it)
            }
            writeString(requisites)
            writeString(sentMessage)
            writeString(taskId)
            writeString(receivedNumber)
            writeInt(workTimeCounter)
            // Unlike createDate, this Date may be null; writeSerializable accepts null and the
            // reader casts back to Date?.
            writeSerializable(createDateTime)
            // A nullable Double needs a presence flag because writeDouble has no null form: null
            // writes just 0, while 55.75 writes 1 then 55.75, and the reader only calls readDouble
            // after seeing a nonzero flag.
            if (createLatitude == null) writeInt(0)
            else {
                writeInt(1)
                writeDouble(createLatitude!!)
            }
            if (createLongitude == null) writeInt(0)
            else {
                writeInt(1)
                writeDouble(createLongitude!!)
            }
            // writeParcelable stores the object's class name with its contents, so readParcelable
            // can rebuild it given a class loader that can find that class.
            writeParcelable(firm, flags)
            writeParcelable(client, flags)
            writeParcelable(contract, flags)
            writeParcelable(priceType, flags)
            writeParcelable(discount, flags)
            writeParcelable(storage, flags)
            writeInt((if (passable) 1 else 0))
            writeString(clientAnketaForm)
            writeString(formAnswer)
            writeParcelable(paymentType, flags)
            writeString(bankCard)
            writeSerializable(uniqueId)
            // The row map is written as its size followed by key and row pairs in the map's own
            // iteration order.
            writeInt(table.size)
            table.forEach {
                writeString(it.key)
                writeParcelable(it.value, flags)
            }
        }

    // Rebuilds documents from parcels for the CREATOR field below.
    class Creator : Parcelable.Creator<BuyDocument55Parcelable> {
        // Reads the fields in the same order as writeToParcel writes them
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): BuyDocument55Parcelable {
            // Arguments are positional and follow the constructor's parameter order, which equals
            // the write order; every !! turns a null read for a non-null property into a
            // NullPointerException.
            return BuyDocument55Parcelable(
                parcel.readParcelable<DrariLixContext>(BuyDocument55Parcelable::class.java.classLoader)!!,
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
                run {
                    // Reading the count before the loop is required, since the strings carry no
                    // terminator.
                    val size = parcel.readInt()
                    // LinkedHashSet keeps the strings in the order they were written and is sized
                    // for the known count; the nullable element type is then cast unchecked to
                    // MutableSet<String>.
                    LinkedHashSet<String?>(size).apply {
                        for (i in 0 until size) {
                            add(parcel.readString())
                        }
                    }
                } as MutableSet<String>,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readSerializable() as Date?,
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readParcelable<Firm>(BuyDocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<Client>(BuyDocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<Contract>(BuyDocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<PriceType>(BuyDocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<Discount>(BuyDocument55Parcelable::class.java.classLoader)!!,
                parcel.readParcelable<Storage>(BuyDocument55Parcelable::class.java.classLoader)!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable<PaymentType>(BuyDocument55Parcelable::class.java.classLoader)!!,
                parcel.readString()!!,
                parcel.readSerializable() as UUID,
                run {
                    // The count drives how many key and row pairs are consumed; a LinkedHashMap
                    // keeps them in written order.
                    val size = parcel.readInt()
                    LinkedHashMap<String?, GoodRow?>(size).apply {
                        for (i in 0 until size) {
                            // The key and row are not null-checked here, so a null read from the
                            // parcel goes into the map despite the non-null MutableMap<String, GoodRow>
                            // cast.
                            this[parcel.readString()] =
                                parcel.readParcelable<GoodRow>(BuyDocument55Parcelable::class.java.classLoader)
                        }
                    }
                } as MutableMap<String, GoodRow>
            )
        }

        /**
         * Returns an array filled with nulls, as Parcelable.Creator requires for typed array
         * creation.
         */
        override fun newArray(size: Int): Array<BuyDocument55Parcelable?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BuyDocument55Parcelable> = Creator()
    }
}
