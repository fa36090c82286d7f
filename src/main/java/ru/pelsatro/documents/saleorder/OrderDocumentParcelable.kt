/*
 * Carries an order document through an Android Parcel by writing every constructor value of
 * OrderDocument in a fixed sequence and rebuilding the object from that same sequence.
 * writeToParcel defines the layout and Creator.createFromParcel reads it back positionally,
 * passing each value straight into the constructor. Booleans become 1/0 ints, nullable doubles get
 * a presence flag, and collections are preceded by their element count. Because nothing in the
 * stream is tagged, the write and read sequences must stay identical: adding, removing or
 * reordering a field in one place without the other shifts every later read.
 */
package ru.pelsatro.documents.saleorder

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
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
 * Заказ товара покупателем
 * @property storage                место хранения
 * @property date                   дата и время документа
 * @property selfDeliver            самовывоз
 * @property passable               признак проходной документ
 * @property delivery               дата доставки
 * @property clientAnketaForm       анкета регистрации клиента
 * @property formAnswer             анкета на заказ
 * @property paymentType            вид оплаты
 * @property table                  таблица товаров документа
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
        override var paymentType: PaymentType,
        override var bankCard: String,
        override var table: Map<String, GoodRow>


) : OrderDocument(drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck,
        createDate, categories, requisites, sentMessage, taskId, receivedNumber,
        workTimeCounter, createDateTime, createLatitude, createLongitude,
        firm, client, contract, priceType, discount,
        selfDeliver, passable, delivery, clientAnketaForm, formAnswer,
        storage, paymentType, bankCard, table), Parcelable {

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * ## May be 0 or PARCELABLE_WRITE_RETURN_VALUE
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {

        // The context goes first because createFromParcel reads it first; every following value is
        // located only by its position after this one.
        dest.writeParcelable(drarilixContext, flags)
        // Dates are written as Serializable and cast back to Date on reading; this one must be
        // non-null because the reader casts to non-null Date.
        dest.writeSerializable(date)
        dest.writeInt(number)
        // numberSecondValue and extId may be null, and the reader takes them without !!, while
        // comment and the later plain strings are read with !! and so must not be null here.
        dest.writeString(numberSecondValue)
        dest.writeString(extId)
        dest.writeString(comment)
        // Booleans are stored as 1 or 0; the reader treats any non-zero int as true.
        dest.writeInt(if (sent) 1 else 0)
        // The enum is stored by its constant name and restored with valueOf, which throws if the
        // name no longer matches a constant.
        dest.writeString(backgroundSend.name)
        dest.writeInt(if (printed) 1 else 0)
        dest.writeString(printedCheck)
        dest.writeSerializable(createDate)
        // The size prefix tells the reader how many strings follow, e.g. categories {"a","b"}
        // writes 2, "a", "b", and an empty set writes only 0.
        dest.writeInt(categories.size)
        for (category in categories)
            dest.writeString(category)
        dest.writeString(requisites)
        dest.writeString(sentMessage)
        dest.writeString(taskId)
        dest.writeString(receivedNumber)
        dest.writeInt(workTimeCounter)
        // createDateTime is nullable and the reader casts it to Date?, so null passes through
        // writeSerializable.
        dest.writeSerializable(createDateTime)
        // A nullable Double is written as a flag followed by the value only when present: 55.7
        // writes 1 then 55.7, null writes just 0, and the reader skips readDouble on 0. The
        // property is a var, so it is not smart-cast and needs !!.
        if (createLatitude == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(createLatitude!!)
        }
        if (createLongitude == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(createLongitude!!)
        }

        // Reference objects are nested Parcelables written with the same flags; the reader
        // requires each one to be non-null.
        dest.writeParcelable(firm, flags)
        dest.writeParcelable(client, flags)
        dest.writeParcelable(contract, flags)
        dest.writeParcelable(priceType, flags)
        dest.writeParcelable(discount, flags)

        // Same 1/0 encoding as sent and printed, read back in this order.
        dest.writeInt(if (selfDeliver) 1 else 0)
        dest.writeInt(if (passable) 1 else 0)
        dest.writeSerializable(delivery)
        // Both questionnaire strings are nullable and are read without !!.
        dest.writeString(clientAnketaForm)
        dest.writeString(formAnswer)

        dest.writeParcelable(storage, flags)
        // paymentType is read back with readParcelable, so it must be written as a Parcelable
        // rather than by name.
        dest.writeParcelable(paymentType, flags)
        dest.writeString(bankCard)

        // The table is written as its size followed by key/value pairs, e.g. two rows give 2,
        // key1, row1, key2, row2; the reader rebuilds a LinkedHashMap, so the rows keep the order
        // in which they were written.
        dest.writeInt(table.size)
        for (entry in table.entries) {

            dest.writeString(entry.key)
            dest.writeParcelable(entry.value, flags)
        }
    }

    /**
     * @return Bit mask indicating the set of special object types marshalled by the Parcelable.
     */
    override fun describeContents() = 0

    // Android finds CREATOR as a static field on the class; @JvmField exposes the property as that
    // field instead of a getter.
    companion object {
        /**
         * Создатель объектов OrderDocumentParcelable из Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<OrderDocumentParcelable> = Creator()
    }

    // Reads values positionally in the exact sequence produced by writeToParcel, using this
    // class's class loader to resolve the nested Parcelable types.
    class Creator : Parcelable.Creator<OrderDocumentParcelable> {

        /**
         * Читает поля в том же порядке, в каком их пишет writeToParcel.
         * Коллекции предваряются количеством элементов.
         */
        override fun createFromParcel(source: Parcel) = OrderDocumentParcelable(
                source.readParcelable<DrariLixContext>(OrderDocumentParcelable::class.java.classLoader)!!,
                source.readSerializable() as Date,
                source.readInt(),
                source.readString(),
                source.readString(),
                source.readString()!!,
                source.readInt() != 0,
                BackgroundSend.valueOf(source.readString()!!),
                source.readInt() != 0,
                source.readString()!!,
                source.readSerializable() as Date,
                source.readInt().let { count -> HashSet<String>(count).apply { for (i in 0 until count) add(source.readString()!!) } },
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readSerializable() as Date?,
                if (source.readInt() == 0) null else source.readDouble(),
                if (source.readInt() == 0) null else source.readDouble(),

                source.readParcelable<Firm>(OrderDocumentParcelable::class.java.classLoader)!!,
                source.readParcelable<Client>(OrderDocumentParcelable::class.java.classLoader)!!,
                source.readParcelable<Contract>(OrderDocumentParcelable::class.java.classLoader)!!,
                source.readParcelable<PriceType>(OrderDocumentParcelable::class.java.classLoader)!!,
                source.readParcelable<Discount>(OrderDocumentParcelable::class.java.classLoader)!!,

                source.readInt() != 0,
                source.readInt() != 0,
                source.readSerializable() as Date,
                source.readString(),
                source.readString(),

                source.readParcelable<Storage>(OrderDocumentParcelable::class.java.classLoader)!!,
                source.readParcelable<PaymentType>(OrderDocumentParcelable::class.java.classLoader)!!,
                source.readString()!!,

                source.readInt().let { count ->
                    LinkedHashMap<String, GoodRow>(count).apply {
                        // Exactly count pairs are read, matching the size written before the
                        // entries; a count of 0 yields an empty map.
                        for (i in 0 until count)
                            // The key is read before its row because writeToParcel writes the key
                            // first; a null row or key fails at !!.
                            put(source.readString()!!, source.readParcelable<GoodRow>(OrderDocumentParcelable::class.java.classLoader)!!)
                    }
                }
        )

        /**
         * Create a new array of the Parcelable class.
         * @param size Size of the array.
         * ## Parcelable[] Returns an array of the Parcelable class, with every entry initialized to null.
         */
        override fun newArray(size: Int): Array<out OrderDocumentParcelable?> = arrayOfNulls(size)
    }
}
