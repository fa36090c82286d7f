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
 * Товар (строка таблицы Goods, TableID 4). Поля, которых нет в схеме версии базы (маркировка и
 * доступность для продажи есть только в 5.5), получают значения по умолчанию.
 */
class Good : DbObject, PhotoOwner {

    /** Признак маркируемого товара (Goods.IsMarkable в 5.5). */
    enum class Markable {
        NotMarkable, Markable, MarkableOptional;

        companion object {
            @JvmStatic
            fun fromInt(value: Int): Good.Markable = when (value) {
                1 -> Good.Markable.Markable
                2 -> Good.Markable.MarkableOptional
                else -> Good.Markable.NotMarkable
            }
        }
    }

    /** Клиент, для которого загружен товар ("" - без клиента). */
    var clientId: String = ""
    var groupId: String = ""
    var extra: String = ""
    var picture: String = ""
    var color: Int = 0
    var gtd: String = ""
    var country: String = ""
    var countryCode: String = ""
    var priceEditable: Boolean = false

    /** Вид цен строки можно менять: как и цену, его разрешает Goods.PriceEditable. */
    val typePriceEditable: Boolean
        get() = priceEditable

    /** Скидку строки можно менять: в Goods нет запрета скидки по товару. */
    val discountEditable: Boolean
        get() = true
    var vatValue: Double = 0.0
    var isAvailableForSale: Boolean = true
    /** Порядок товара в списках (Goods.Sort). */
    var sort: Int = 0

    /** Товар дробный (можно продавать нецелое количество). */
    @get:JvmName("fractValue")
    var fract: Boolean = false
    fun getFract(): Boolean = fract

    /** Полное наименование (или краткое, если полного нет). */
    @get:JvmName("fullNameValue")
    var fullName: String = ""
        get() = field.ifEmpty { Descr }
    fun getFullName(): String = fullName

    /** Подробное описание. */
    @get:JvmName("longDescrValue")
    var longDescr: String = ""
    fun getLongDescr(): String = longDescr

    @get:JvmName("markableValue")
    var isMarkable: Markable = Markable.NotMarkable
    fun isMarkable(): Markable = isMarkable

    fun getGTD(): String = gtd

    /** Коды ТН ВЭД товара (свойство товара "ТНВЭД" в Properties, значения через ";"). */
    val ListTNVED: List<String>
        get() {
            val result = ArrayList<String>()
            db.rawQuery(
                "SELECT Value FROM Properties WHERE TableID=? AND ObjectID=? AND PropertyID=?",
                arrayOf(TABLE_ID.toString(), Id, "ТНВЭД")
            ).use { c ->
                while (c.moveToNext())
                    c.getString(0)?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }?.let { result.addAll(it) }
            }
            return result
        }

    /** Фотографии товара из справочника: пути относительно каталога фото базы. */
    val staticPhotos: Array<String>
        get() = if (picture.isBlank()) arrayOf() else arrayOf(staticPhotoSubdirectory + "/" + picture.trim())

    /** Базовая единица товара (с коэффициентом 1, иначе первая). */
    val defaultUnit: GoodUnit
        get() = GoodUnit.loadBase(dbParams, db, Id)

    override val idPhotoOwner: String
        get() = Id

    override val descrPhotoOwner: String
        get() = Descr

    constructor(dbParams: DatabaseParams, db: SQLiteDatabase) : super(dbParams, db, TABLE_ID)
    constructor(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) : super(dbParams, db, Id, Descr, TABLE_ID)

    constructor(parcel: Parcel) : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, TABLE_ID) {
        Id = parcel.readString() ?: ""
        Descr = parcel.readString() ?: ""
        clientId = parcel.readString() ?: ""
        if (Id.isNotEmpty())
            db.rawQuery("SELECT * FROM Goods WHERE ID=?", arrayOf(Id)).use { c -> if (c.moveToNext()) fill(c) }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Id)
        dest.writeString(Descr)
        dest.writeString(clientId)
    }

    private fun fill(c: Cursor) {
        fun s(name: String): String = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) "" else c.getString(it) }
        fun d(name: String): Double = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) 0.0 else c.getDouble(it) }
        fun i(name: String, def: Int = 0): Int = c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) def else c.getInt(it) }
        Descr = s("DESCR")
        groupId = s("PARENT")
        sort = i("Sort")
        extra = s("Extra")
        fullName = s("FullName")
        fract = i("Fract") != 0
        priceEditable = i("PriceEditable") != 0
        vatValue = d("VATValue")
        picture = s("Picture")
        color = i("Color")
        country = s("Country")
        gtd = s("GTD")
        longDescr = s("LongDescr")
        countryCode = s("CountryCode").trim()
        isMarkable = Markable.fromInt(i("IsMarkable"))
        isAvailableForSale = i("IsAvailableForSale", 1) != 0
    }

    /** Группа товара (5.4 - Goods.PARENT, 5.5 - первая группа из GoodGroupAssign). */
    fun getGroup(): GoodGroup {
        var id = groupId
        if (id.isEmpty() && dbParams.getMetadata().Tables.containsKey("GoodGroupAssign")) {
            db.rawQuery("SELECT GoodGroup FROM GoodGroupAssign WHERE Good=?", arrayOf(Id)).use { c ->
                if (c.moveToNext()) id = c.getString(0) ?: ""
            }
        }
        return GoodGroup.load(dbParams, db, id)
    }

    /** Цена товара за базовую единицу по типу цен (0, если цены нет). */
    fun getBasePrice(priceTypeId: String): Double {
        db.rawQuery("SELECT Price FROM Prices WHERE Good=? AND PriceType=?", arrayOf(Id, priceTypeId)).use { c ->
            if (c.moveToNext()) return c.getDouble(0)
        }
        return 0.0
    }

    /**
     * Минимальное количество продажи в единице unit (свойство товара "МинЕдПрод" в базовых
     * единицах); 0 - без ограничения.
     */
    fun getMinEdProd(unit: GoodUnit): Double {
        db.rawQuery(
            "SELECT Value FROM Properties WHERE TableID=? AND ObjectID=? AND PropertyID=?",
            arrayOf(TABLE_ID.toString(), Id, "МинЕдПрод")
        ).use { c ->
            if (c.moveToNext()) {
                val base = c.getString(0)?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
                return if (base <= 0.0) 0.0 else if (unit.coef > 0.0) base / unit.coef else base
            }
        }
        return 0.0
    }

    /** Ставка НДС товара для фирмы: 0, если фирма без НДС; иначе ставка товара или фирмы. */
    fun getFirmVatRate(firm: Firm): Double {
        if (firm.useVAT == UseVat.NotUse) return 0.0
        return if (vatValue > 0.0) vatValue else firm.vatDefault
    }

    companion object {
        const val TABLE_ID = 4

        /** Подкаталог фотографий товаров в каталоге фото базы. */
        const val staticPhotoSubdirectory = "Товары"

        @JvmField
        val CREATOR: Parcelable.Creator<Good> = object : Parcelable.Creator<Good> {
            override fun createFromParcel(source: Parcel): Good = Good(source)
            override fun newArray(size: Int): Array<Good?> = arrayOfNulls(size)
        }

        @JvmStatic
        @JvmOverloads
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?, clientId: String? = ""): Good {
            val res = Good(dbParams, db, id ?: "", "")
            res.clientId = clientId ?: ""
            if (res.Id.isEmpty()) return res
            var found = false
            db.rawQuery("SELECT * FROM Goods WHERE ID=?", arrayOf(res.Id)).use { c ->
                if (c.moveToNext()) {
                    res.fill(c)
                    found = true
                }
            }
            return if (found) res else getEmpty(dbParams, db)
        }

        @JvmStatic
        @JvmOverloads
        fun load(contextDrariLix: DrariLixContext, id: String?, clientId: String? = ""): Good =
            load(contextDrariLix.dbParams, contextDrariLix.db, id, clientId)

        @JvmStatic
        fun getEmpty(contextDrariLix: DrariLixContext): Good = Good(contextDrariLix.dbParams, contextDrariLix.db, "", "")

        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): Good = Good(dbParams, db, "", "")
    }
}
