/*
 * Makes a sale document that can travel through an Android Parcel. The constructor hands every
 * argument straight on to SaleDocument. writeToParcel flattens the fields in a fixed order, and
 * the nested Creator reads them back in that same order to build a new instance. Booleans travel
 * as ints, the enum travels by its name, and the nullable doubles carry a presence flag. The
 * category set and the goods table are written as a count followed by their entries. Any change to
 * the write order must be mirrored in createFromParcel, or every later read picks up the wrong
 * value.
 */
package ru.belrorex.documents.saleorder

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
 * Each parameter overrides a SaleDocument property and is also passed positionally to the
 * SaleDocument constructor, in the same order as declared here.
 */
class SaleDocumentParcelable (
    override val drarilixContext: DrariLixContext, override var date: Date, override var number: Int,
    override var numberSecondValue: String?, override var extId: String?, override var comment: String,
    override var sent: Boolean, override var backgroundSend: BackgroundSend, override var printed: Boolean,
    override var printedCheck: String, override var createDate: Date, override val categories: HashSet<String>,
    override var requisites: String, override var sentMessage: String, override var taskId: String,
    override var receivedNumber: String, override var workTimeCounter: Int, override var createDateTime: Date?,
    override var createLatitude: Double?, override var createLongitude: Double?, override var firm: Firm,
    override var client: Client, override var contract: Contract, override var priceType: PriceType,
    override var discount: Discount, override var selfDeliver: Boolean, override var passable: Boolean,
    override var delivery: Date, override var clientAnketaForm: String?, override var formAnswer: String?,
    override var storage: Storage, override var idDocReason: String, override var paymentType: PaymentType,
    override var bankCard: String, override var uniqueId: UUID, override var table: Map<String, GoodRow>
): SaleDocument(drarilixContext, date, number, numberSecondValue, extId, comment,
    sent, backgroundSend, printed, printedCheck, createDate, categories,
    requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime,
    createLatitude, createLongitude, firm, client, contract, priceType,
    discount, selfDeliver, passable, delivery, clientAnketaForm, formAnswer,
    storage, idDocReason, paymentType, bankCard, uniqueId, table), Parcelable {

    // Returns 0, declaring that the flattened contents hold no file descriptors.
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(drarilixContext, flags)
        dest.writeSerializable(date)
        dest.writeInt(number)
        dest.writeString(numberSecondValue)
        dest.writeString(extId)
        dest.writeString(comment)
        // Booleans become 1 or 0; the reader tests != 0, so any non-zero int reads back as true.
        dest.writeInt(if (sent) 1 else 0)
        // The enum is stored by name, and the reader calls valueOf, which throws
        // IllegalArgumentException if the name is not a constant of BackgroundSend.
        dest.writeString(backgroundSend.name)
        dest.writeInt(if (printed) 1 else 0)
        dest.writeString(printedCheck)
        dest.writeSerializable(createDate)
        // The count comes first so the reader's repeat knows how many strings follow; an empty set
        // writes only 0.
        dest.writeInt(categories.size)
        for (cat in categories) {
            dest.writeString(cat)
        }
        dest.writeString(requisites)
        dest.writeString(sentMessage)
        dest.writeString(taskId)
        dest.writeString(receivedNumber)
        dest.writeInt(workTimeCounter)
        dest.writeSerializable(createDateTime)
        // A presence flag precedes each coordinate. A latitude of 55.7 writes 1 then 55.7, while
        // null writes only 0, and the reader skips readDouble when it sees 0.
        createLatitude?.let {
            dest.writeInt(1)
            dest.writeDouble(it)
        } ?: dest.writeInt(0)
        createLongitude?.let {
            dest.writeInt(1)
            dest.writeDouble(it)
        } ?: dest.writeInt(0)
        dest.writeParcelable(firm, flags)
        dest.writeParcelable(client, flags)
        dest.writeParcelable(contract, flags)
        dest.writeParcelable(priceType, flags)
        dest.writeParcelable(discount, flags)
        dest.writeInt(if (selfDeliver) 1 else 0)
        dest.writeInt(if (passable) 1 else 0)
        dest.writeSerializable(delivery)
        dest.writeString(clientAnketaForm)
        dest.writeString(formAnswer)
        dest.writeParcelable(storage, flags)
        dest.writeString(idDocReason)
        dest.writeParcelable(paymentType, flags)
        dest.writeString(bankCard)
        dest.writeSerializable(uniqueId)
        // The size is written, then one key/value pair per entry in the map's iteration order. The
        // reader fills a LinkedHashMap, which keeps the order in which the pairs were read.
        dest.writeInt(table.size)
        for (row in table) {
            dest.writeString(row.key)
            dest.writeParcelable(row.value, flags)
        }
    }

    // Reads the fields in the same order as writeToParcel writes them.
    class Creator : Parcelable.Creator<SaleDocumentParcelable> {
        /**
         * Rebuilds the document by constructor position. Each !! turns a null read into a
         * NullPointerException, and each readSerializable result is cast to Date or UUID. Object
         * reads use this class's class loader.
         */
        override fun createFromParcel(parcel: Parcel) = SaleDocumentParcelable(
            parcel.readParcelable<DrariLixContext?>(SaleDocumentParcelable::class.java.classLoader)!!,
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
            HashSet<String>().also { categories ->
                repeat(parcel.readInt()) {
                    // No entries are lost on reading, because the written strings came from a set
                    // and so hold no duplicates.
                    categories.add(parcel.readString()!!)
                }
            },
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readSerializable() as Date?,
            if (parcel.readInt() != 0) parcel.readDouble() else null,
            if (parcel.readInt() != 0) parcel.readDouble() else null,
            parcel.readParcelable<Firm?>(SaleDocumentParcelable::class.java.classLoader)!!,
            parcel.readParcelable<Client?>(SaleDocumentParcelable::class.java.classLoader)!!,
            parcel.readParcelable<Contract?>(SaleDocumentParcelable::class.java.classLoader)!!,
            parcel.readParcelable<PriceType?>(SaleDocumentParcelable::class.java.classLoader)!!,
            parcel.readParcelable<Discount?>(SaleDocumentParcelable::class.java.classLoader)!!,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readSerializable() as Date,
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable<Storage?>(SaleDocumentParcelable::class.java.classLoader)!!,
            parcel.readString()!!,
            parcel.readParcelable<PaymentType?>(SaleDocumentParcelable::class.java.classLoader)!!,
            parcel.readString()!!,
            parcel.readSerializable() as UUID,
            LinkedHashMap<String, GoodRow>().also { table ->
                repeat(parcel.readInt()) {
                    // Keys came from a Map, so each assignment adds a new entry rather than
                    // overwriting an earlier one.
                    table[parcel.readString()!!] = parcel.readParcelable(SaleDocumentParcelable::class.java.classLoader)!!
                }
            }
        )

        /**
         * Fills the array with nulls for the Parcelable framework to populate.
         */
        override fun newArray(size: Int) = arrayOfNulls<SaleDocumentParcelable>(size)

    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SaleDocumentParcelable> = Creator()
    }
}
