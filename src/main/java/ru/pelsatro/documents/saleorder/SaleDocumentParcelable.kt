/*
 * Lets a SaleDocument travel through an Android Parcel. writeToParcel writes every constructor
 * value in one fixed sequence, and Creator.createFromParcel reads them back in the same sequence
 * and rebuilds the object through the same constructor. The two methods share no state, but they
 * depend on matching order, so adding, removing or reordering a value on one side without the
 * other shifts every later read. Nullable doubles carry a 1/0 presence flag, and the set and the
 * map are written as a count followed by their elements.
 */
package ru.pelsatro.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import java.util.LinkedHashMap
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
 * Every argument is passed unchanged to SaleDocument and also redeclared here, so writeToParcel
 * reads the same values the base class was built with.
 */
class SaleDocumentParcelable(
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
        override val categories: HashSet<String>,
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
        override var selfDeliver: Boolean,
        override var passable: Boolean,
        override var delivery: Date,
        override var clientAnketaForm: String?,
        override var formAnswer: String?,
        override var storage: Storage,
        override var paymentType: PaymentType,
        override var bankCard: String,
        override var table: Map<String, GoodRow>) :
        SaleDocument(drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate, categories, requisites,
        sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime, createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver,
        passable, delivery, clientAnketaForm, formAnswer, storage, paymentType, bankCard, table), Parcelable {

    // Returning 0 reports no special contents, such as file descriptors, in the parcel.
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.let {
            // Nested parcelables get the same flags, and the reader must supply a class loader to
            // restore them.
            it.writeParcelable(drarilixContext, flags)
            // Dates go through Java serialization, and the reader casts readSerializable back to
            // Date.
            it.writeSerializable(date)
            it.writeInt(number)
            it.writeString(numberSecondValue)
            it.writeString(extId)
            it.writeString(comment)
            // Booleans are stored as ints, and the reader treats any nonzero value as true.
            it.writeInt(if (sent) 1 else 0)
            // The enum is stored by its name, and BackgroundSend.valueOf on the read side throws
            // if the name matches no constant.
            it.writeString(backgroundSend.name)
            it.writeInt(if (printed) 1 else 0)
            it.writeString(printedCheck)
            it.writeSerializable(createDate)
            // The count comes first so the reader knows how many strings follow; two categories
            // give 2, then two strings.
            it.writeInt(categories.size)
            categories.forEach { category -> it.writeString(category) }
            it.writeString(requisites)
            it.writeString(sentMessage)
            it.writeString(taskId)
            it.writeString(receivedNumber)
            it.writeInt(workTimeCounter)
            // Unlike the other dates, this one may be null, and the reader casts to Date? to
            // accept that.
            it.writeSerializable(createDateTime)
            // Presence flag: a latitude of 55.75 writes 1 then 55.75, while null writes only 0 and
            // no double, so the reader must check the flag before reading.
            if (createLatitude != null) {
                it.writeInt(1)
                it.writeDouble(createLatitude!!)
            } else
                it.writeInt(0)
            if (createLongitude != null) {
                it.writeInt(1)
                it.writeDouble(createLongitude!!)
            } else
                it.writeInt(0)
            it.writeParcelable(firm, flags)
            it.writeParcelable(client, flags)
            it.writeParcelable(contract, flags)
            it.writeParcelable(priceType, flags)
            it.writeParcelable(discount, flags)
            it.writeInt(if (selfDeliver) 1 else 0)
            it.writeInt(if (passable) 1 else 0)
            it.writeSerializable(delivery)
            it.writeString(clientAnketaForm)
            it.writeString(formAnswer)
            it.writeParcelable(storage, flags)
            it.writeParcelable(paymentType, flags)
            it.writeString(bankCard)
            // The map is written as its size followed by key/value pairs in the map's iteration
            // order.
            it.writeInt(table.size)
            table.forEach { row ->
                it.writeString(row.key)
                it.writeParcelable(row.value, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<SaleDocumentParcelable> {

        override fun createFromParcel(parcel: Parcel): SaleDocumentParcelable {
            with(parcel) {
                // The class loader of this class is used to resolve nested Parcelable types, and
                // !! throws if null was stored.
                val drarilixContext = readParcelable<DrariLixContext>(SaleDocumentParcelable::class.java.classLoader)!!
                val date = readSerializable() as Date
                val number = readInt()
                val numberSecondValue = readString()
                val extId = readString()
                // These strings were non-null when written, so !! turns an unexpected null into an
                // exception instead of a bad document.
                val comment = readString()!!
                val sent = readInt() != 0
                val backgroundSend = BackgroundSend.valueOf(readString()!!)
                val printed = parcel.readInt() != 0
                val printedCheck = readString()!!
                val createDate = readSerializable() as Date
                // Reading the count first lets the HashSet be presized and tells repeat how many
                // strings to consume.
                val categoriesSize = readInt()
                val categories = HashSet<String>(categoriesSize)
                repeat(categoriesSize) { categories.add(readString()!!) }
                val requisites = readString()!!
                val sentMessage = readString()!!
                val taskId = readString()!!
                val receivedNumber = readString()!!
                val workTimeCounter = readInt()
                val createDateTime = readSerializable() as Date?
                val createLatitude = if (readInt() != 0) readDouble() else null
                val createLongitude = if (readInt() != 0) readDouble() else null
                val firm = readParcelable<Firm>(SaleDocumentParcelable::class.java.classLoader)!!
                val client = readParcelable<Client>(SaleDocumentParcelable::class.java.classLoader)!!
                val contract = readParcelable<Contract>(SaleDocumentParcelable::class.java.classLoader)!!
                val priceType = readParcelable<PriceType>(SaleDocumentParcelable::class.java.classLoader)!!
                val discount = readParcelable<Discount>(SaleDocumentParcelable::class.java.classLoader)!!
                val selfDeliver = parcel.readInt() != 0
                val passable = parcel.readInt() != 0
                val delivery = readSerializable() as Date
                val clientAnketaForm = readString()
                val formAnswer = readString()
                val storage = readParcelable<Storage>(SaleDocumentParcelable::class.java.classLoader)!!
                val paymentType = readParcelable<PaymentType>(SaleDocumentParcelable::class.java.classLoader)!!
                val bankCard = readString()!!
                val tableSize = readInt()
                // LinkedHashMap keeps the rows in the order they were written, so the restored
                // table iterates like the original.
                val table = LinkedHashMap<String, GoodRow>(tableSize)
                repeat(tableSize) {
                    // The key is read before its GoodRow because the writer put each key ahead of
                    // its value.
                    table.put(readString()!!, readParcelable<GoodRow>(SaleDocumentParcelable::class.java.classLoader)!!)
                }
                return SaleDocumentParcelable(drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate,
                        categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime, createLatitude, createLongitude, firm, client, contract, priceType,
                        discount, selfDeliver, passable, delivery, clientAnketaForm, formAnswer, storage, paymentType, bankCard, table)
            }
        }

        /**
         * Returns an array of nulls with the requested length, which the Parcelable.Creator
         * contract asks for.
         */
        override fun newArray(size: Int): Array<SaleDocumentParcelable?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaleDocumentParcelable> = Creator()
    }

}
