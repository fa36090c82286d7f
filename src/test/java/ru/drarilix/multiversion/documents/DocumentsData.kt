package ru.drarilix.multiversion.documents

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import java.util.UUID

/**
 * Test data for the document tests: a new database selected as the program selects one, and the
 * reference rows that a document refers to (firm F1, client C1 with contract K1, price type P1,
 * discounts D0 (0 %), D5 (5 %), D10 (10 %), goods G1 and G2 with unit "шт", flagged as the stand-in's
 * data flags its units).
 */
object DocumentsData {

    /** Registers a new database under a fresh name, selects it and returns its context. */
    fun newDatabase(is54: Boolean = true): DrariLixContext {
        val name = "Тест " + UUID.randomUUID()
        DatabaseParams.RegisterNewDatabase(name, is54)
        assertTrue(Globals.selectDatabase(name))
        val params = Globals.CurrentDatabase!!
        return DrariLixContext(RuntimeEnvironment.getApplication(), params, params.Database!!)
    }

    /** A new 5.4 database with the reference rows. */
    fun withReferences(): DrariLixContext {
        val ctx = newDatabase(true)
        val db = ctx.db
        db.execSQL("INSERT INTO Firms(ID,DESCR,Sort) VALUES(?,?,?)", arrayOf<Any>("F1", "ООО Ромашка", 1))
        db.execSQL("INSERT INTO PriceTypes(ID,DESCR) VALUES(?,?)", arrayOf<Any>("P1", "Оптовая"))
        db.execSQL("INSERT INTO Discounts(ID,DESCR,Discount) VALUES(?,?,?)", arrayOf<Any>("D0", "Без скидки", 0.0))
        db.execSQL("INSERT INTO Discounts(ID,DESCR,Discount) VALUES(?,?,?)", arrayOf<Any>("D5", "5%", 5.0))
        db.execSQL("INSERT INTO Discounts(ID,DESCR,Discount) VALUES(?,?,?)", arrayOf<Any>("D10", "10%", 10.0))
        db.execSQL(
            "INSERT INTO Clients(ID,DESCR,Sort,IsGroup,PriceType,Discount,Firm,Comment) VALUES(?,?,?,?,?,?,?,?)",
            arrayOf<Any>("C1", "ИП Иванов", 1, 0, "P1", "D0", "F1", "")
        )
        db.execSQL(
            "INSERT INTO Contracts(ID,Client,Firm,DESCR,PriceType,Discount,Sort) VALUES(?,?,?,?,?,?,?)",
            arrayOf<Any>("K1", "C1", "F1", "Договор 1", "P1", "D0", 1)
        )
        for ((id, descr) in listOf("G1" to "Чай", "G2" to "Кофе")) {
            db.execSQL(
                "INSERT INTO Goods(ID,DESCR,Sort,Fract,Rest,Acts) VALUES(?,?,?,?,?,?)",
                arrayOf<Any>(id, descr, 1, 0, 100.0, 0.0)
            )
            db.execSQL(
                "INSERT INTO Units(ID,Good,DESCR,Type,Coef,BarCode,Weight,Code) VALUES(?,?,?,?,?,?,?,?)",
                arrayOf<Any>("U1", id, "шт", 3, 1.0, "", 0.0, "796") // base unit (1) listed by the goods lists (2)
            )
            db.execSQL("INSERT INTO Prices(Good,PriceType,Price) VALUES(?,?,?)", arrayOf<Any>(id, "P1", 10.0))
        }
        return ctx
    }

    fun client(ctx: DrariLixContext): Client = Client.load(ctx, "C1")

    fun contract(ctx: DrariLixContext): Contract = Contract.load(ctx, "C1", "K1", "F1")

    /** A goods line as the goods table of a document holds it. */
    fun row(ctx: DrariLixContext, goodId: String, index: Int, price: Double, count: Double, discountId: String = "D0"): GoodRow {
        val row = GoodRow(ctx.dbParams, ctx.db, index)
        row.good = Good.load(ctx, goodId)
        row.unit = GoodUnit.load(ctx, goodId, "U1")
        row.price = price
        row.count = count
        row.applyDiscount(Discount.load(ctx, discountId))
        return row
    }

    /** The requisites of firm F1, as the full load brings them (printing and the register read them). */
    fun firmRequisites(db: SQLiteDatabase, officialName: String = "ООО Ромашка", address: String = "", inn: String = "") {
        db.execSQL(
            "UPDATE Firms SET UseVAT=0, OfficialName=?, PaymentReq='', OfficialAddress=?, INN=?, KPP='', RegistrationCert='', " +
                "Rukovod='', Predprin='', Bookkeeper='', OKPO='', GruzOfficialName='', GruzPaymentReq='', GruzOfficialAddress='', " +
                "GruzINN='', GruzKPP='', GruzOKPO='' WHERE ID=?",
            arrayOf<Any>(officialName, address, inn, "F1")
        )
    }

    fun setting(db: SQLiteDatabase, id: String, value: String) {
        db.execSQL("INSERT OR REPLACE INTO Settings(ID,Value) VALUES(?,?)", arrayOf<Any>(id, value))
    }

    /** One value of a stored row, as text. */
    fun value(db: SQLiteDatabase, sql: String, vararg args: Any): String? =
        db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }
}
