/*
 * Lets an order document travel through an Android Parcel by flattening every field in a fixed
 * sequence and rebuilding the object from that same sequence. The subclass takes each field
 * through its constructor, overrides it, and hands it on unchanged to OrderDocument. writeToParcel
 * emits the fields, and Creator.createFromParcel reads them back in exactly the same order. The
 * CREATOR companion field is how the Android framework locates that Creator. Any field added to,
 * removed from or reordered in one method must be changed identically in the other, or every later
 * read will misalign.
 */
package ru.belrorex.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashMap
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
 * Each constructor parameter overrides an OrderDocument property and is passed positionally to the
 * superclass constructor, so the two argument lists must stay in the same order.
 */
class OrderDocumentParcelable(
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
    override var idDocReason: String,
    override var paymentType: PaymentType,
    override var bankCard: String,
    override var uniqueId: UUID,
    override var table: Map<String, GoodRow>
) : OrderDocument(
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
    selfDeliver,
    passable,
    delivery,
    clientAnketaForm,
    formAnswer,
    storage,
    idDocReason,
    paymentType,
    bankCard,
    uniqueId,
    table
), Parcelable {

    // Returns 0, declaring that the parcel holds no file descriptors that need special handling.
    override fun describeContents(): Int = 0

    // Write order is the wire format: createFromParcel reads the same fields in the same sequence,
    // with no tags or names in between.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(drarilixContext, flags)
        dest.writeSerializable(date)
        dest.writeInt(number)
        dest.writeString(numberSecondValue)
        dest.writeString(extId)
        dest.writeString(comment)
        // Booleans go out as ints, 1 for true and 0 for false; the reader treats any nonzero value
        // as true.
        dest.writeInt(if (sent) 1 else 0)
        // The enum is stored by its constant name and restored with valueOf, which throws
        // IllegalArgumentException if the name no longer matches a constant.
        dest.writeString(backgroundSend.name)
        dest.writeInt(if (printed) 1 else 0)
        dest.writeString(printedCheck)
        dest.writeSerializable(createDate)
        // Collections are written as a count followed by the elements; categories {"a", "b"}
        // become 2, "a", "b", in the set's iteration order.
        dest.writeInt(categories.size)
        for (item in categories) dest.writeString(item)
        dest.writeString(requisites)
        dest.writeString(sentMessage)
        dest.writeString(taskId)
        dest.writeString(receivedNumber)
        dest.writeInt(workTimeCounter)
        dest.writeSerializable(createDateTime)
        // Each nullable Double is written as a presence flag followed by the value only when
        // present: null writes just 0, while 55.7 writes 1 and then 55.7.
        if (createLatitude == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeDouble(createLatitude!!)
        }
        if (createLongitude == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeDouble(createLongitude!!)
        }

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
        // The goods table is written as a row count followed by key/row pairs, in the map's
        // iteration order.
        dest.writeInt(table.size)
        for (item in table) {
            dest.writeString(item.key)
            dest.writeParcelable(item.value, flags)
        }
    }

    class Creator : Parcelable.Creator<OrderDocumentParcelable> {
        /**
         * Rebuilds the document by reading fields in the order writeToParcel wrote them; each !!
         * throws NullPointerException if a non-null field comes back null.
         */
        override fun createFromParcel(parcel: Parcel): OrderDocumentParcelable {
            // This class loader is passed to every readParcelable call so that the nested
            // Parcelable types can be resolved when they are unmarshalled.
            var classLoader = OrderDocumentParcelable::class.java.classLoader

            val vDrarilixContext: DrariLixContext = parcel.readParcelable(classLoader)!!
            val vDate = parcel.readSerializable() as Date
            val vNumber = parcel.readInt()
            val vNumberSecondValue = parcel.readString()
            val vExtId = parcel.readString()
            val vComment = parcel.readString()!!
            val vSent = parcel.readInt() != 0
            val vBackgroundSend = BackgroundSend.valueOf(parcel.readString()!!)
            val vPrinted = parcel.readInt() != 0
            val vPrintedCheck = parcel.readString()!!
            val vCreateDate = parcel.readSerializable() as Date
            val vCategoriesCount = parcel.readInt()
            // The set is presized to the written count; no entries are lost to duplicates because
            // they were written from a set.
            val vCategories = HashSet<String>(vCategoriesCount)
            var categoryIndex = 0
            // Reads exactly the number of strings announced by the preceding count; a count of 0
            // leaves the set empty.
            while (categoryIndex != vCategoriesCount) {
                vCategories.add(parcel.readString()!!)
                categoryIndex++
            }
            val vRequisites = parcel.readString()!!
            val vSentMessage = parcel.readString()!!
            val vTaskId = parcel.readString()!!
            val vReceivedNumber = parcel.readString()!!
            val vWorkTimeCounter = parcel.readInt()
            // The cast is to a nullable Date because this field may have been written as null,
            // unlike the non-null Date casts above.
            val vCreateDateTime = parcel.readSerializable() as Date?
            val vCreateLatitude = if ((parcel.readInt() == 0)) null else parcel.readDouble()
            val vCreateLongitude = if ((parcel.readInt() == 0)) null else parcel.readDouble()

            val vFirm = parcel.readParcelable<Firm>(classLoader)!!
            val vClient = parcel.readParcelable<Client>(classLoader)!!
            val vContract = parcel.readParcelable<Contract>(classLoader)!!
            val vPriceType = parcel.readParcelable<PriceType>(classLoader)!!
            val vDiscount = parcel.readParcelable<Discount>(classLoader)!!
            val vSelfDeliver = parcel.readInt() != 0
            val vPassable = parcel.readInt() != 0
            val vDelivery = parcel.readSerializable() as Date
            val vClientAnketaForm = parcel.readString()
            val vFormAnswer = parcel.readString()
            val vStorage = parcel.readParcelable<Storage>(classLoader)!!
            val vIdDocReason = parcel.readString()!!
            val vPaymentType = parcel.readParcelable<PaymentType>(classLoader)!!
            val vBankCard = parcel.readString()!!
            val vUniqueId = parcel.readSerializable() as UUID
            val vTableCount = parcel.readInt()
            // LinkedHashMap keeps rows in the order they were written, so the restored table
            // iterates in the same order as the original map.
            val vTable = LinkedHashMap<String, GoodRow>(vTableCount)
            var rowIndex = 0
            while (rowIndex != vTableCount) {
                val key = parcel.readString()!!
                val row = parcel.readParcelable<GoodRow>(classLoader)!!
                // Keys come from a Map and are unique, so no put overwrites an earlier row.
                vTable.put(key, row)
                rowIndex++
            }

            return OrderDocumentParcelable(
                vDrarilixContext,
                vDate,
                vNumber,
                vNumberSecondValue,
                vExtId,
                vComment,
                vSent,
                vBackgroundSend,
                vPrinted,
                vPrintedCheck,
                vCreateDate,
                vCategories,
                vRequisites,
                vSentMessage,
                vTaskId,
                vReceivedNumber,
                vWorkTimeCounter,
                vCreateDateTime,
                vCreateLatitude,
                vCreateLongitude,
                vFirm,
                vClient,
                vContract,
                vPriceType,
                vDiscount,
                vSelfDeliver,
                vPassable,
                vDelivery,
                vClientAnketaForm,
                vFormAnswer,
                vStorage,
                vIdDocReason,
                vPaymentType,
                vBankCard,
                vUniqueId,
                vTable
            )
        }

        /**
         * Supplies an empty array for Parcel's array-reading methods; each slot starts as null.
         */
        override fun newArray(size: Int): Array<OrderDocumentParcelable?> {
            return arrayOfNulls(size)
        }
    }

    // Android looks up a public static field named CREATOR to unparcel this type, and @JvmField
    // makes the companion property that field instead of a getter.
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderDocumentParcelable> = Creator()
    }
}
