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

data class BuyDocument55Parcelable(
    override val drarilixContext: DrariLixContext,
    override var Date: Date,
    override var Number: Int,
    override var numberSecondValue: String?,
    override var ExtId: String?,
    override var Comment: String,
    override var Sent: Boolean,
    override var backgroundSend: BackgroundSend,
    override var Printed: Boolean,
    override var PrintedCheck: String,
    override var createDate: Date,
    override var Categories: Set<String>,
    override var Requisites: String,
    override var sentMessage: String,
    override var TaskId: String,
    override var ReceivedNumber: String,
    override var workTimeCounter: Int,
    override var CreateDateTime: Date?,
    override var CreateLatitude: Double?,
    override var CreateLongitude: Double?,
    override var Firm: Firm,
    override var Client: Client,
    override var Contract: Contract,
    override var PriceType: PriceType,
    override var Discount: Discount,
    override var storage: Storage,
    override var Passable: Boolean,
    override var ClientAnketaForm: String,
    override var FormAnswer: String,
    override var paymentType: PaymentType,
    override var bankCard: String,
    override var uniqueId: UUID,
    override var Table: Map<String, GoodRow>
) :
    BuyDocument55(
        drarilixContext,
        Date,
        Number,
        numberSecondValue,
        ExtId,
        Comment,
        Sent,
        backgroundSend,
        Printed,
        PrintedCheck,
        createDate,
        Categories,
        Requisites,
        sentMessage,
        TaskId,
        ReceivedNumber,
        workTimeCounter,
        CreateDateTime,
        CreateLatitude,
        CreateLongitude,
        Firm,
        Client,
        Contract,
        PriceType,
        Discount,
        storage,
        Passable,
        ClientAnketaForm,
        FormAnswer,
        paymentType,
        bankCard,
        uniqueId,
        Table
    ), Parcelable {

    // Zero means the parcel carries no file descriptors.
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) =
        with(dest) {
            writeParcelable(drarilixContext, flags)
            writeSerializable(Date)
            writeInt(Number)
            writeString(numberSecondValue)
            writeString(ExtId)
            writeString(Comment)
            // Booleans are stored as ints, 1 for true and 0 for false; reading treats any non-zero
            // value as true.
            writeInt((if (Sent) 1 else 0))
            // The enum is stored by name, so renaming a BackgroundSend constant makes valueOf
            // throw on data written before the rename.
            writeString(backgroundSend.name)
            writeInt((if (Printed) 1 else 0))
            writeString(PrintedCheck)
            writeSerializable(createDate)
            // The set is written as a count followed by that many strings, so an empty set takes
            // only the single int 0.
            writeInt(Categories.size)
            Categories.forEach {
                writeString(it)
            }
            writeString(Requisites)
            writeString(sentMessage)
            writeString(TaskId)
            writeString(ReceivedNumber)
            writeInt(workTimeCounter)
            writeSerializable(CreateDateTime)
            // Nullable doubles are written as a presence flag (0 or 1) followed by the value only
            // when present, so a null latitude takes one int and a set one takes an int plus a
            // double.
            if (CreateLatitude == null) writeInt(0)
            else {
                writeInt(1)
                writeDouble(CreateLatitude!!)
            }
            if (CreateLongitude == null) writeInt(0)
            else {
                writeInt(1)
                writeDouble(CreateLongitude!!)
            }
            writeParcelable(Firm, flags)
            writeParcelable(Client, flags)
            writeParcelable(Contract, flags)
            writeParcelable(PriceType, flags)
            writeParcelable(Discount, flags)
            writeParcelable(storage, flags)
            writeInt((if (Passable) 1 else 0))
            writeString(ClientAnketaForm)
            writeString(FormAnswer)
            writeParcelable(paymentType, flags)
            writeString(bankCard)
            writeSerializable(uniqueId)
            // The table is written as a count followed by key and row pairs in map iteration
            // order, e.g. two rows take one int, then key, row, key, row.
            writeInt(Table.size)
            Table.forEach {
                writeString(it.key)
                writeParcelable(it.value, flags)
            }
        }

    class Creator : Parcelable.Creator<BuyDocument55Parcelable> {
        // Reads the fields in the same order as writeToParcel writes them
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): BuyDocument55Parcelable {
            // Fields are read in exactly the order writeToParcel writes them, so adding, removing
            // or reordering a field in one method without the other shifts every later read.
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
                    val size = parcel.readInt()
                    // LinkedHashSet keeps the written order of the categories; a duplicate string
                    // read from the parcel would collapse and leave the set smaller than the
                    // stored count.
                    LinkedHashSet<String?>(size).apply {
                        for (i in 0 until size) {
                            add(parcel.readString())
                        }
                    }
                } as Set<String>,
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
                    val size = parcel.readInt()
                    // LinkedHashMap restores the rows in the order they were written; a repeated
                    // key would keep only the last row read.
                    LinkedHashMap<String?, GoodRow?>(size).apply {
                        for (i in 0 until size) {
                            // The key and row are not null-checked here, so a null read from the
                            // parcel goes into the map despite the non-null Map<String, GoodRow>
                            // cast.
                            this[parcel.readString()] =
                                parcel.readParcelable<GoodRow>(BuyDocument55Parcelable::class.java.classLoader)
                        }
                    }
                } as Map<String, GoodRow>
            )
        }

        override fun newArray(size: Int): Array<BuyDocument55Parcelable?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for it when
         * unparcelling this class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BuyDocument55Parcelable> = Creator()
    }
}
