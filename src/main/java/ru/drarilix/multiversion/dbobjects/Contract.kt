/*
 * Turns rows of the Contracts table into Contract objects keyed by client, ID and firm, and
 * carries them between components through Parcel. The companion's load and getAll run SQL with the
 * COLUMNS list and build each object in fromCursor, which reads columns by position. Price type
 * and discount are kept only as IDs. They are loaded again through PriceType.load and
 * Discount.load on every read of priceType or discount. Equality and hash use ID, client and firm
 * together, not the ID-only rule of DbObject.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Договор клиента с фирмой (строка таблицы Contracts, TableID 2; ключ - клиент, ID и фирма).
 * Договор без ID (пустой) задаёт только клиента и фирму.
 */
class Contract : DbObject {
    @JvmField
    var ClientId: String = ""
    @JvmField
    var FirmId: String = ""
    var priceTypeId: String = ""
    var discountId: String = ""
    /**
     * Kept as the raw string of column 6, not parsed to a number.
     */
    var debt: String = ""

    /**
     * The getter is renamed for the JVM so the explicit getClientId() can exist without a
     * signature clash.
     */
    var clientId: String
        @JvmName("getClientIdValue")
        get() = ClientId
        set(value) { ClientId = value }

    fun getClientId(): String = ClientId

    /**
     * The setter is renamed for the JVM to free the name for setFirmId(); both routes write
     * FirmId.
     */
    var firmId: String
        get() = FirmId
        @JvmName("setFirmIdValue")
        set(value) { FirmId = value }

    fun setFirmId(value: String) {
        FirmId = value
    }

    /** Тип цен договора (null, если договор его не задаёт). */
    val priceType: PriceType?
        get() = if (priceTypeId.isEmpty()) null else PriceType.load(dbParams, db, priceTypeId)

    /** Скидка договора (null, если договор её не задаёт). */
    val discount: Discount?
        get() = if (discountId.isEmpty()) null else Discount.load(dbParams, db, discountId)

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, TABLE_ID)

    /**
     * Reads in exactly the order writeToParcel writes; a null string becomes "". The database
     * comes from Globals.CurrentDatabase, and !! throws if it or its Database is null.
     */
    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        ClientId = parcel.readString() ?: ""
        FirmId = parcel.readString() ?: ""
        priceTypeId = parcel.readString() ?: ""
        discountId = parcel.readString() ?: ""
        debt = parcel.readString() ?: ""
    }

    /**
     * Replaces the two-field DbObject version with all seven fields; the order must match the
     * Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeString(ClientId)
        dest.writeString(FirmId)
        dest.writeString(priceTypeId)
        dest.writeString(discountId)
        dest.writeString(debt)
    }

    /**
     * Two empty contracts of the same client and firm are equal, because an empty contract has Id
     * "".
     */
    override fun equals(other: Any?): Boolean =
        other is Contract && other.Id == Id && other.ClientId == ClientId && other.FirmId == FirmId

    /**
     * Combines the same three fields as equals, so equal contracts hash alike.
     */
    override fun hashCode(): Int = (Id.hashCode() * 31 + ClientId.hashCode()) * 31 + FirmId.hashCode()

    companion object {
        const val TABLE_ID = 2

        // The column order here fixes the indexes 0..6 used in fromCursor.
        private const val COLUMNS = "ID, DESCR, Client, Firm, PriceType, Discount, Debt"

        @JvmField
        val CREATOR: Parcelable.Creator<Contract> = object : Parcelable.Creator<Contract> {
            override fun createFromParcel(source: Parcel): Contract = Contract(source)
            override fun newArray(size: Int): Array<Contract?> = arrayOfNulls(size)
        }

        // A NULL column becomes "", so no field of the result is null.
        private fun fromCursor(dbParams: DatabaseParams, db: SQLiteDatabase, c: android.database.Cursor): Contract =
            Contract(dbParams, db, c.getString(0) ?: "", c.getString(1) ?: "").also {
                it.ClientId = c.getString(2) ?: ""
                it.FirmId = c.getString(3) ?: ""
                it.priceTypeId = c.getString(4) ?: ""
                it.discountId = c.getString(5) ?: ""
                it.debt = c.getString(6) ?: ""
            }

        /** Договор клиента с фирмой по ID; если его нет - пустой договор этого клиента и фирмы. */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, clientId: String?, id: String?, firmId: String?): Contract {
            // Null arguments are sent as "", so a null id matches only rows whose ID is ''.
            db.rawQuery(
                "SELECT $COLUMNS FROM Contracts WHERE Client=? AND ID=? AND Firm=?",
                arrayOf(clientId ?: "", id ?: "", firmId ?: "")
            ).use { c ->
                if (c.moveToNext()) return fromCursor(dbParams, db, c)
            }
            // With no row, the empty contract still carries the requested client and firm.
            return Contract(dbParams, db).also {
                it.ClientId = clientId ?: ""
                it.FirmId = firmId ?: ""
            }
        }

        @JvmStatic
        fun load(contextDrariLix: DrariLixContext, clientId: String?, id: String?, firmId: String?): Contract =
            load(contextDrariLix.dbParams, contextDrariLix.db, clientId, id, firmId)

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): Contract = Contract(contextDrariLix.dbParams, contextDrariLix.db)

        // Unlike the empty result of load, this has no client and no firm.
        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): Contract = Contract(dbParams, db)

        /** Договоры клиента с фирмой в порядке сортировки. */
        @JvmStatic
        fun getAll(dbParams: DatabaseParams, db: SQLiteDatabase, firmId: String?, clientId: String?): Array<Contract> {
            // The parameter order is firm, then client, the reverse of load. The result is an
            // empty array when nothing matches.
            val result = ArrayList<Contract>()
            db.rawQuery(
                "SELECT $COLUMNS FROM Contracts WHERE Firm=? AND Client=? ORDER BY Sort",
                arrayOf(firmId ?: "", clientId ?: "")
            ).use { c ->
                while (c.moveToNext()) result.add(fromCursor(dbParams, db, c))
            }
            return result.toTypedArray()
        }
    }
}
