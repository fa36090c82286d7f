/*
 * Represents one row of the Firms table: a Firm is built from its ID and DESCR, and all other
 * details are read from the database only when one of its properties is first used. Every public
 * property reads from internalProps, which runs one query on first access and keeps the result in
 * _internalProps. The query depends on dbParams.version: "5.5" also reads PaymentReqDetails as
 * JSON. The companion's factory methods build Firms from the table. Parcelling carries only Id and
 * Descr, so a Firm rebuilt from a Parcel reads its details again from Globals.CurrentDatabase.
 */
package ru.drarilix.multiversion.dbobjects

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable

import kotlin.math.roundToInt

import kotlinx.serialization.json.Json

import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext

class Firm : DbObject {
  /**
   * Holds all details of one firm. The default values are what a Firm reports when no row matches
   * its Id: empty strings, no bank details, UseVat.NotUse and a rate of 20.0.
   */
  private data class InternalProps (
    val officialName: String = "",
    val paymentReq: String = "",
    val paymentReqDetails: BankDetails? = null, // для 5.5
    val officialAddress: String = "",
    val inn: String = "",
    val kpp: String = "",
    val registrationCert: String = "",
    val rukovod: String = "",
    val predprin: String = "",
    val bookkeeper: String = "",
    val okpo: String = "",
    val gruzOfficialName: String = "",
    val gruzPaymentReq: String = "",
    val gruzOfficialAddress: String = "",
    val gruzINN : String = "",
    val gruzKPP: String = "",
    val gruzOKPO: String = "",
    val useVAT: UseVat = UseVat.NotUse,
    val vatDefault: Double = 20.0
  )

  /**
   * Null until the first property read. It is never cleared, so later database changes are not
   * seen by the same instance.
   */
  private var _internalProps: InternalProps? = null
  private val internalProps: InternalProps
    get() {
      if (_internalProps == null)
        // Only the exact string "5.5" selects the query with the JSON column. Any other version
        // uses the shorter query.
        _internalProps = if (dbParams.version == "5.5") loadReq55() else loadReq54()
      return _internalProps!!
    }

  /** Официальное наименование */
  val officialName: String
    get() = internalProps.officialName

  /** Описание платежных реквизитов */
  val paymentReq: String
    get() = internalProps.paymentReq

  /** Детализированные платежные реквизиты (только для версии 5.5) */
  val paymentReqDetailed: BankDetails?
    get() = internalProps.paymentReqDetails

  /** Юридический адрес */
  val officialAddress: String
    get() = internalProps.officialAddress

  /** ИНН */
  val inn: String
    get() = internalProps.inn

  /** КПП */
  val kpp: String
    get() = internalProps.kpp

  /** Свидетельство о постановке на учет (информация) */
  val registrationCert: String
    get() = internalProps.registrationCert

  /** Руководитель */
  val rukovod: String
    get() = internalProps.rukovod

  /** Предприниматель */
  val predprin: String
    get() = internalProps.predprin

  /** Бухгалтер */
  val bookkeeper: String
    get() = internalProps.bookkeeper

  /** ОКПО */
  val okpo: String
    get() = internalProps.okpo

  /** Грузоотправитель */
  val gruzOfficialName: String
    get() = internalProps.gruzOfficialName

  /** Платежные реквизиты грузоотправителя */
  val gruzPaymentReq: String
    get() = internalProps.gruzPaymentReq

  /** Адрес грузоотправителя */
  val gruzOfficialAddress: String
    get() = internalProps.gruzOfficialAddress

  /** ИНН грузоотправителя */
  val gruzINN: String
    get() = internalProps.gruzINN

  /** КПП грузоотправителя */
  val gruzKPP: String
    get() = internalProps.gruzKPP

  /** ОКПО грузоотправителя */
  val gruzOKPO: String
    get() = internalProps.gruzOKPO

  /** Использование НДС */
  val useVAT: UseVat
    get() = internalProps.useVAT

  /** Дефолтная ставка НДС */
  val vatDefault: Double
    get() = internalProps.vatDefault

  companion object {
    /** Загрузить юр.лицо */
    fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String): Firm {
      // Wraps the parameters and the connection, together with Globals.context, so both load
      // overloads share one query path.
      return load(DrariLixContext(Globals.context, dbParams, db), id)
    }

    fun load(contextDrariLix: DrariLixContext, id: String): Firm {
      // Only DESCR is read here. The other details wait until a property is used.
      val cursor = contextDrariLix.db.rawQuery(
        """SELECT DESCR FROM Firms WHERE ID=?""", arrayOf(id)
      )
      // An unknown id yields an empty Firm with Id and Descr set to "" rather than null, so
      // callers never need a null check.
      val res = if (cursor.moveToNext()) {
        Firm(contextDrariLix.dbParams, contextDrariLix.db, id, cursor.getString(0))
      }
      else
        getEmpty(contextDrariLix)
      // The Firm keeps the db but not the cursor, so closing it here does not affect later lazy
      // loads.
      cursor.close()
      return res
    }

    /** Фирма с пустыми значениями */
    fun getEmpty(contextDrariLix: DrariLixContext): Firm {
      return Firm(contextDrariLix.dbParams, contextDrariLix.db, "", "")
    }
    fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): Firm {
      return Firm(dbParams, db, "", "")
    }


    /** Получить фирму по умолчанию (первую в списке) */
    @JvmStatic
    fun getDefault(dbParams: DatabaseParams, db: SQLiteDatabase): Firm {
      // Kept if the table has no rows.
      var result = Firm(dbParams, db)
      // There is no ORDER BY, so "first" means the first row SQLite happens to return.
      val query = "SELECT ID,DESCR FROM Firms"
      val cursor = db.rawQuery(query, null)
      if (cursor.moveToNext())
        result = Firm(dbParams, db, cursor.getString(0), cursor.getString(1))
      cursor.close()
      return result
    }

    /** Извлечь все доступные фирмы */
    fun getAll(dbParams: DatabaseParams, db: SQLiteDatabase): Array<Firm> {
      // The result keeps cursor order. An empty table gives an empty array.
      val resultList = ArrayList<Firm>()
      val query = "SELECT ID,DESCR FROM Firms"
      val cursor = db.rawQuery(query, null)
      while (cursor.moveToNext()) {
        resultList.add(
          Firm(dbParams, db, cursor.getString(0), cursor.getString(1))
        )
      }
      cursor.close()
      return resultList.toTypedArray()
    }

    /**
     * Android looks up this static field by name to rebuild Firms from a Parcel, so it must stay
     * public and static.
     */
    @Suppress("UNUSED")
    @JvmField
    val CREATOR = object : Parcelable.Creator<Firm> {
      override fun createFromParcel(source: Parcel): Firm {
        return Firm(source)
      }

      override fun newArray(size: Int): Array<out Firm?> {
        return arrayOfNulls<Firm>(size)
      }
    }
  }

  /**
   * Only these two strings are written. The order must match the reads in the Parcel constructor.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(Id)
    dest.writeString(Descr)
  }

  override fun describeContents(): Int {
    return 0
  }

  constructor(dbParams: DatabaseParams, db: SQLiteDatabase, id: String, descr: String)
          : super(dbParams, db, id, descr, 0)
  constructor(dbParams: DatabaseParams, db: SQLiteDatabase)
          : super(dbParams, db, 0)
  /**
   * Needs Globals.CurrentDatabase and its Database to be set in the receiving process, or the !!
   * operators throw. A null string read from the Parcel becomes "".
   */
  constructor(parcel: Parcel)
          : super(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database!!, 0) {
    Id = parcel.readString() ?: ""
    Descr = parcel.readString() ?: ""
  }

  /**
   * Reads every detail except the JSON bank details. Columns are indexed in the same order as in
   * the SELECT list.
   */
  private fun loadReq54(): InternalProps {
    val query = """
            SELECT
                UseVAT, OfficialName, PaymentReq, OfficialAddress, INN, KPP, RegistrationCert, Rukovod, Predprin, Bookkeeper, OKPO,
                GruzOfficialName, GruzPaymentReq, GruzOfficialAddress, GruzINN, GruzKPP, GruzOKPO
            FROM Firms
            WHERE ID=?"""
    val cursor = db.rawQuery(query, arrayOf(Id))
    // The UseVAT column (index 0) is read twice: once as the default VAT rate and once as the VAT
    // mode. For example, 1.0 gives vatDefault 20.0 and mode Use; 0.05 gives 0.0 and NotUse; 7.0
    // gives 7.0 and Use7; 10.0 gives 10.0 and, since 10 matches no branch, Use.
    val res = if (cursor.moveToNext()) {
      // Значение от 0 до 0.1 означает ставку 0%,
      // от 0.9 до 1.1 — ставку 20%, иначе значение берется как есть
      val rawVatRate = cursor.getDouble(0)
      val vatRate =
        if (0.0 <= rawVatRate && rawVatRate <= 0.1) 0.0
        else if (0.9 <= rawVatRate && rawVatRate <= 1.1) 20.0
        else rawVatRate
      // Rounding means 0.4 maps to NotUse and 4.6 maps to Use5. The rate above keeps 0.4 and 4.6
      // unchanged.
      val useVat = when (cursor.getDouble(0).roundToInt()) {
        0 -> UseVat.NotUse
        1 -> UseVat.Use
        5 -> UseVat.Use5
        7 -> UseVat.Use7
        else -> UseVat.Use // по умолчанию
      }

      // Index 0 is UseVAT, so the text fields start at index 1.
      InternalProps(
        officialName = cursor.getString(1),
        paymentReq = cursor.getString(2),
        // paymentReqDetails - только для 5.5
        officialAddress = cursor.getString(3),
        inn = cursor.getString(4),
        kpp = cursor.getString(5),
        registrationCert = cursor.getString(6),
        rukovod = cursor.getString(7),
        predprin = cursor.getString(8),
        bookkeeper = cursor.getString(9),
        okpo = cursor.getString(10),
        gruzOfficialName = cursor.getString(11),
        gruzPaymentReq = cursor.getString(12),
        gruzOfficialAddress = cursor.getString(13),
        gruzINN = cursor.getString(14),
        gruzKPP = cursor.getString(15),
        gruzOKPO = cursor.getString(16),
        useVAT = useVat,
        vatDefault = vatRate
      )
    } else InternalProps()
    // Closed after the data class is built, because every getString call needs the open cursor.
    cursor.close()
    return res
  }

  /**
   * Differs from loadReq54 only in column 17 and in how its JSON is decoded.
   */
  private fun loadReq55(): InternalProps {
    // То же, что loadReq54, плюс детализированные платежные реквизиты (JSON)
    val query = """
            SELECT
                UseVAT, OfficialName, PaymentReq, OfficialAddress, INN, KPP, RegistrationCert, Rukovod, Predprin, Bookkeeper, OKPO,
                GruzOfficialName, GruzPaymentReq, GruzOfficialAddress, GruzINN, GruzKPP, GruzOKPO, PaymentReqDetails
            FROM Firms
            WHERE ID=?"""
    val cursor = db.rawQuery(query, arrayOf(Id))
    val res = if (cursor.moveToNext()) {
      val rawVatRate = cursor.getDouble(0)
      val vatRate =
        if (0.0 <= rawVatRate && rawVatRate <= 0.1) 0.0
        else if (0.9 <= rawVatRate && rawVatRate <= 1.1) 20.0
        else rawVatRate
      val useVat = when (cursor.getDouble(0).roundToInt()) {
        0 -> UseVat.NotUse
        1 -> UseVat.Use
        5 -> UseVat.Use5
        7 -> UseVat.Use7
        else -> UseVat.Use // по умолчанию
      }

      // A NULL column becomes "", which fails to decode and gives null without logging. Non-empty
      // invalid JSON is logged and also gives null. Valid JSON becomes a BankDetails.
      val payReqDetailed = try {
        Json.decodeFromString(
          BankDetails.serializer(),
          cursor.getString(17) ?: ""
        )
      } catch (e: Exception) {
        // Пустое значение означает отсутствие детализации, ошибку не логируем
        if ((cursor.getString(17)?.length ?: 0) > 0)
          Log.logError(e)
        null
      }

      InternalProps(
        officialName = cursor.getString(1),
        paymentReq = cursor.getString(2),
        paymentReqDetails = payReqDetailed,
        officialAddress = cursor.getString(3),
        inn = cursor.getString(4),
        kpp = cursor.getString(5),
        registrationCert = cursor.getString(6),
        rukovod = cursor.getString(7),
        predprin = cursor.getString(8),
        bookkeeper = cursor.getString(9),
        okpo = cursor.getString(10),
        gruzOfficialName = cursor.getString(11),
        gruzPaymentReq = cursor.getString(12),
        gruzOfficialAddress = cursor.getString(13),
        gruzINN = cursor.getString(14),
        gruzKPP = cursor.getString(15),
        gruzOKPO = cursor.getString(16),
        useVAT = useVat,
        vatDefault = vatRate
      )
    } else InternalProps()
    // Closed on both the found and not-found paths, since both reach this line.
    cursor.close()
    return res
  }
}
