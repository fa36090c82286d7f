/*
 * Client record filled from the Clients table, which also serves as a photo owner and is
 * Parcelable. load creates a client with the given id and copies every column of the matching row
 * through fill. It falls back to an empty client when the id is blank or no row matches. A parcel
 * carries only Id, Descr, the modified flag and the coordinates. The Parcel constructor uses
 * Globals.CurrentDatabase, rereads the row, and keeps the parceled coordinates when the client was
 * modified.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.PhotoOwner
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Клиент (строка таблицы Clients, TableID 1). Реквизиты читаются при загрузке; пустой клиент
 * (ID "") - клиент не выбран.
 */
class Client : DbObject, PhotoOwner {
    var address: String = ""
    var debt: String = ""
    var comment: String = ""
    var officialName: String = ""
    var gruzopoluchName: String = ""
    var paymentReq: String = ""
    var officialAddress: String = ""
    var inn: String = ""
    var kpp: String = ""
    var okpo: String = ""
    var phone: String = ""
    var email: String = ""
    var color: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var longDescr: String = ""
    var picture: String = ""
    var gruzAddress: String = ""
    var gruzOfficialAddress: String = ""
    var gruzPaymentReq: String = ""
    var priceTypeId: String = ""
    var discountId: String = ""
    var firmId: String = ""
    var priceTypeNotEditable: Boolean = false
    var discountNotEditable: Boolean = false

    /** Вид цен документа клиента можно менять. */
    val priceTypeEditable: Boolean
        get() = !priceTypeNotEditable

    /** Скидку документа клиента можно менять. */
    val discountEditable: Boolean
        get() = !discountNotEditable
    var isEndCustomer: Boolean = false
    /** Анкета клиента (Clients.Form, ID формы из Forms). */
    var form: String = ""

    /** Клиент изменён в документе (координаты и т.п.) и должен быть сохранён. */
    var isModified: Boolean = false

    /** Координаты, снятые агентом у клиента: клиент помечается изменённым. */
    fun setCoordinate(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
        isModified = true
    }

    /** Тип цен клиента. */
    val priceType: PriceType
        get() = PriceType.load(dbParams, db, priceTypeId)

    /** Скидка клиента. */
    val discount: Discount
        get() = Discount.load(dbParams, db, discountId)

    override val idPhotoOwner: String
        get() = Id

    override val descrPhotoOwner: String
        get() = Descr

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, TABLE_ID)

    /**
     * Both Globals.CurrentDatabase and its Database must be non-null here, otherwise !! throws
     * NullPointerException. The values are read in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        isModified = parcel.readInt() != 0
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        // An empty Id skips the query and leaves every other field at its default.
        if (Id.isNotEmpty()) readRow()
    }

    /**
     * Only these five values travel. Every other field is reread from Clients on the receiving
     * side.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeInt(if (isModified) 1 else 0)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    /** Дочитывает реквизиты из Clients (координаты, если клиент изменён, остаются свои). */
    private fun readRow() {
        // fill overwrites the coordinates from the row, so the parceled values are saved first.
        val lat = latitude
        val lon = longitude
        // If no row matches, all fields keep their defaults and Descr keeps its parceled value.
        db.rawQuery("SELECT * FROM Clients WHERE ID=?", arrayOf(Id)).use { c ->
            if (c.moveToNext()) fill(c)
        }
        if (isModified) {
            latitude = lat
            longitude = lon
        }
    }

    private fun fill(c: Cursor) {
        // These helpers map a missing column (index -1) or an SQL NULL to "", 0.0 or 0, so a table
        // without some column still loads.
        fun s(name: String): String = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) "" else c.getString(it) }
        fun d(name: String): Double = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) 0.0 else c.getDouble(it) }
        fun i(name: String): Int = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) 0 else c.getInt(it) }
        Descr = s("DESCR")
        address = s("Address")
        debt = s("Debt")
        comment = s("Comment")
        officialName = s("OfficialName")
        gruzopoluchName = s("Gruzopoluch")
        paymentReq = s("PaymentReq")
        officialAddress = s("OfficialAddress")
        // INN, KPP, OKPO and Phone are trimmed of surrounding spaces, while the other text columns
        // are kept as stored.
        inn = s("INN").trim()
        kpp = s("KPP").trim()
        okpo = s("OKPO").trim()
        phone = s("Phone").trim()
        email = s("Email")
        color = i("Color")
        latitude = d("Latitude")
        longitude = d("Longitude")
        longDescr = s("LongDescr")
        picture = s("Picture")
        gruzAddress = s("GruzAddress")
        gruzOfficialAddress = s("GruzOfficialAddress")
        gruzPaymentReq = s("GruzPaymentReq")
        priceTypeId = s("PriceType")
        discountId = s("Discount")
        firmId = s("Firm")
        // Flags are stored as integers, and any nonzero value counts as true.
        priceTypeNotEditable = i("PriceTypeNotEditable") != 0
        discountNotEditable = i("DiscountNotEditable") != 0
        isEndCustomer = i("IsEndCustomer") != 0
        form = s("Form")
    }

    /**
     * Минимальная сумма документа для клиента: значение свойства клиента nameMinSum (таблица
     * Properties), 0 - без ограничения.
     */
    fun getMinDocSumma(nameMinSum: String): Double {
        db.rawQuery(
            "SELECT Value FROM Properties WHERE TableID=? AND ObjectID=? AND PropertyID=?",
            arrayOf(TABLE_ID.toString(), Id, nameMinSum)
        ).use { c ->
            if (c.moveToNext()) {
                // A comma decimal separator is accepted, so " 1500,50 " becomes "1500.50" and then
                // 1500.5. NULL, empty or unparsable text gives 0.0, the same as a missing row.
                return c.getString(0)?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
            }
        }
        return 0.0
    }

    companion object {
        const val TABLE_ID = 1

        /** Подкаталог фотографий клиентов в каталоге фото базы. */
        const val staticPhotoSubdirectory = "Клиенты"

        @JvmField
        val CREATOR: Parcelable.Creator<Client> = object : Parcelable.Creator<Client> {
            override fun createFromParcel(source: Parcel): Client = Client(source)
            override fun newArray(size: Int): Array<Client?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?): Client {
            // A null id becomes "", and an empty id returns at once without a query.
            val res = Client(dbParams, db, id ?: "", "")
            if (res.Id.isEmpty()) return res
            var found = false
            db.rawQuery("SELECT * FROM Clients WHERE ID=?", arrayOf(res.Id)).use { c ->
                if (c.moveToNext()) {
                    res.fill(c)
                    found = true
                }
            }
            // An unknown id yields a fresh empty client, not one that carries the unknown Id.
            return if (found) res else getEmpty(dbParams, db)
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, id: String?): Client = load(contextDrariLix.dbParams, contextDrariLix.db, id)

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): Client = Client(contextDrariLix.dbParams, contextDrariLix.db, "", "")

        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): Client = Client(dbParams, db, "", "")
    }
}
