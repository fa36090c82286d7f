/*
 * Makes a BuyDocument54 transferable through an Android Parcel by redeclaring each constructor
 * property as an override and forwarding it to the base constructor, whose argument order differs:
 * uniqueId comes right after the coordinates there. writeToParcel emits the fields in a fixed
 * sequence, and the nested Creator reads them back in exactly that sequence, so adding, removing
 * or reordering a field means changing both methods together. Collections travel as a count
 * followed by their elements, and nested objects use their own Parcelable code, loaded with this
 * class's class loader. The companion CREATOR field is what Android uses to rebuild instances.
 */
package ru.pelsatro.documents

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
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
 * createLatitude and createLongitude default to null, so a caller may omit them only by passing
 * the later arguments by name.
 */
data class BuyDocument54Parcelable(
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
    override var createLatitude: Double? = null,
    override var createLongitude: Double? = null,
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
) : BuyDocument54(
    drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck,
    createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
    createLatitude, createLongitude, uniqueId, firm, client, contract, priceType, discount, storage, passable,
    clientAnketaForm, formAnswer, paymentType, bankCard, table
), Parcelable{
    // Returning 0 sets no bits in the contents mask, so the parcel declares no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // The field order here is the wire format that createFromParcel reads back.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(drarilixContext, flags)
        // Dates and the UUID go through Java serialization; writeSerializable also accepts null,
        // which createDateTime relies on.
        dest.writeSerializable(date)
        dest.writeInt(number)
        dest.writeString(numberSecondValue)
        dest.writeString(extId)
        dest.writeString(comment)
        // Booleans are stored as 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt((if (sent) 1 else 0).toInt())
        // The enum is stored by constant name, so reading a name that BackgroundSend lacks makes
        // valueOf throw IllegalArgumentException.
        dest.writeString(backgroundSend.name)
        dest.writeInt((if (printed) 1 else 0).toInt())
        dest.writeString(printedCheck)
        dest.writeSerializable(createDate)
        // The size comes first so the reader knows how many strings to consume; for example,
        // categories {"a", "b"} are written as 2, "a", "b".
        dest.writeInt(categories.size)
        for(category in categories) dest.writeString(category)
        dest.writeString(requisites)
        dest.writeString(sentMessage)
        dest.writeString(taskId)
        dest.writeString(receivedNumber)
        dest.writeInt(workTimeCounter)
        dest.writeSerializable(createDateTime)
        // Optional coordinates are preceded by a presence flag (0 = null, 1 = value follows)
        val latitude = createLatitude
        // createLatitude is a mutable property, so it is copied into a local val to let the null
        // check smart-cast it for writeDouble.
        if (latitude==null) dest.writeInt(0)
        else{
            dest.writeInt(1)
            dest.writeDouble(latitude)
        }
        val longitude = createLongitude
        if (longitude==null) dest.writeInt(0)
        else{
            dest.writeInt(1)
            dest.writeDouble(longitude)
        }
        // writeParcelable also records each object's class name, which is why the reader needs a
        // class loader to find that class.
        dest.writeParcelable(firm, flags)
        dest.writeParcelable(client, flags)
        dest.writeParcelable(contract, flags)
        dest.writeParcelable(priceType, flags)
        dest.writeParcelable(discount, flags)
        dest.writeParcelable(storage, flags)
        dest.writeInt((if (passable) 1 else 0))
        dest.writeString(clientAnketaForm)
        dest.writeString(formAnswer)
        dest.writeParcelable(paymentType, flags)
        dest.writeString(bankCard)
        dest.writeSerializable(uniqueId)
        // Each row is written as a key followed by its GoodRow; a table of 3 rows becomes 3, key1,
        // row1, key2, row2, key3, row3.
        dest.writeInt(table.size)
        for (row in table.entries){
            dest.writeString(row.key)
            dest.writeParcelable(row.value, flags)
        }
    }

    class Creator : Parcelable.Creator<BuyDocument54Parcelable> {
        override fun createFromParcel(inParcel: Parcel): BuyDocument54Parcelable {
            // The !! turns a null context read from the parcel into a NullPointerException rather
            // than a half-built document.
            val drarilixContext = inParcel.readParcelable<DrariLixContext>(BuyDocument54Parcelable::class.java.classLoader)!!
            val date = inParcel.readSerializable() as Date
            val number = inParcel.readInt()
            val numberSecondValue = inParcel.readString()
            val extId = inParcel.readString()
            // readString can return null, so !! is applied only to fields whose properties are
            // non-null.
            val comment = inParcel.readString()!!
            val sent = inParcel.readInt()!=0
            val backgroundSend = BackgroundSend.valueOf(inParcel.readString()!!)
            val printed = inParcel.readInt()!=0
            val printedCheck = inParcel.readString()!!
            val createDate = inParcel.readSerializable() as Date
            val categoriesSize = inParcel.readInt()
            // LinkedHashSet keeps the elements in the order they were written, and the size is
            // passed as a capacity hint.
            val categories = LinkedHashSet<String>(categoriesSize)
            for (i in 0 until categoriesSize) categories.add(inParcel.readString()!!)
            val requisites = inParcel.readString()!!
            val sentMessage = inParcel.readString()!!
            val taskId = inParcel.readString()!!
            val receivedNumber = inParcel.readString()!!
            val workTimeCounter = inParcel.readInt()
            // The cast to Date? accepts the null that writeToParcel may have written for
            // createDateTime.
            val createDateTime = inParcel.readSerializable() as Date?
            var latitude: Double? = null
            // A nonzero flag means a double follows; a zero flag leaves the value null and reads
            // nothing more.
            if (inParcel.readInt()!=0) latitude = inParcel.readDouble()
            var longitude: Double? = null
            if (inParcel.readInt()!=0) longitude = inParcel.readDouble()
            val firm = inParcel.readParcelable<Firm>(BuyDocument54Parcelable::class.java.classLoader)!!
            val client = inParcel.readParcelable<Client>(BuyDocument54Parcelable::class.java.classLoader)!!
            val contract = inParcel.readParcelable<Contract>(BuyDocument54Parcelable::class.java.classLoader)!!
            val priceType = inParcel.readParcelable<PriceType>(BuyDocument54Parcelable::class.java.classLoader)!!
            val discount = inParcel.readParcelable<Discount>(BuyDocument54Parcelable::class.java.classLoader)!!
            val storage = inParcel.readParcelable<Storage>(BuyDocument54Parcelable::class.java.classLoader)!!
            val passable = inParcel.readInt()!=0
            val clientAnketaForm = inParcel.readString()!!
            val formAnswer = inParcel.readString()!!
            val paymentType = inParcel.readParcelable<PaymentType>(BuyDocument54Parcelable::class.java.classLoader)!!
            val bankCard = inParcel.readString()!!
            val uniqueId = inParcel.readSerializable() as UUID
            val tableSize = inParcel.readInt()
            // LinkedHashMap restores the rows in their written order, and the keys cannot repeat
            // because they came from a map.
            val table = LinkedHashMap<String, GoodRow>(tableSize)
            for (i in 0 until tableSize){
                val key = inParcel.readString()!!
                table[key] = inParcel.readParcelable<GoodRow>(BuyDocument54Parcelable::class.java.classLoader)!!
            }
            // Arguments are positional in this class's constructor order, with uniqueId near the
            // end, not the base class order.
            return BuyDocument54Parcelable(drarilixContext, date, number,
                numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate,
                categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
                latitude, longitude, firm, client, contract, priceType, discount, storage, passable,
                clientAnketaForm, formAnswer, paymentType, bankCard, uniqueId, table)
        }

        /**
         * Android calls this to allocate typed arrays, and every slot starts as null.
         */
        override fun newArray(size: Int): Array<BuyDocument54Parcelable?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BuyDocument54Parcelable> = Creator()
    }
}
