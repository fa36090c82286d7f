package ru.belrorex

import ru.drarilix.multiversion.documents.DocumentsData
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Test data of a 5.5 database (schema ru.belrorex.database.Metadata): firm F1, price type P1,
 * discount D0, client C1 (address "ул. Ленина, 1") with contract K1, storages S1 "Склад" and S2 "Машина", groups GR1 "Напитки"
 * and GR2 "Сладости", goods G1 "Чай" (GR1; rests 5 + 7 in S1, S2) and G2 "Конфеты" (GR2; rest 4 in S1),
 * each with unit U1 "шт" (base unit) and price 10.
 */
object Data55 {
    fun withReferences(): DrariLixContext {
        val ctx = DocumentsData.newDatabase(false)
        val db = ctx.db
        db.execSQL("INSERT INTO Firms(ID,DESCR,Sort) VALUES(?,?,?)", arrayOf<Any>("F1", "ООО Ромашка", 1))
        db.execSQL("INSERT INTO PriceTypes(ID,DESCR) VALUES(?,?)", arrayOf<Any>("P1", "Оптовая"))
        db.execSQL("INSERT INTO Discounts(ID,DESCR,Discount) VALUES(?,?,?)", arrayOf<Any>("D0", "Без скидки", 0.0))
        db.execSQL(
            "INSERT INTO Clients(ID,DESCR,Sort,IsGroup,PriceType,Discount,Firm,Comment,Debt,Address) VALUES(?,?,?,?,?,?,?,?,?,?)",
            arrayOf<Any>("C1", "ИП Иванов", 1, 0, "P1", "D0", "F1", "", "", "ул. Ленина, 1")
        )
        db.execSQL(
            "INSERT INTO Contracts(ID,Client,Firm,DESCR,PriceType,Discount,Sort,Debt) VALUES(?,?,?,?,?,?,?,?)",
            arrayOf<Any>("K1", "C1", "F1", "Договор 1", "P1", "D0", 1, "")
        )
        for ((id, descr, sort) in listOf(Triple("S1", "Склад", 1), Triple("S2", "Машина", 2)))
            db.execSQL("INSERT INTO Storages(ID,DESCR,Sort) VALUES(?,?,?)", arrayOf<Any>(id, descr, sort))
        for ((id, descr, sort) in listOf(Triple("GR1", "Напитки", 1), Triple("GR2", "Сладости", 2)))
            db.execSQL("INSERT INTO GoodGroups(ID,DESCR,Sort,PARENT,HasItems) VALUES(?,?,?,?,?)", arrayOf<Any>(id, descr, sort, "", 0))
        for ((id, descr, group) in listOf(Triple("G1", "Чай", "GR1"), Triple("G2", "Конфеты", "GR2"))) {
            db.execSQL(
                "INSERT INTO Goods(ID,DESCR,Sort,Extra,FullName,Fract,Color,LongDescr,IsAvailableForSale) VALUES(?,?,?,?,?,?,?,?,?)",
                arrayOf<Any>(id, descr, 1, descr, descr, 0, 0, "", 1)
            )
            db.execSQL(
                "INSERT INTO Units(ID,Good,DESCR,Type,Coef,BarCode,Weight,Code) VALUES(?,?,?,?,?,?,?,?)",
                arrayOf<Any>("U1", id, "шт", 2, 1.0, "", 0.0, "796")
            )
            db.execSQL("INSERT INTO Prices(Good,PriceType,Price) VALUES(?,?,?)", arrayOf<Any>(id, "P1", 10.0))
            db.execSQL("INSERT INTO GoodGroupAssign(Good,GoodGroup) VALUES(?,?)", arrayOf<Any>(id, group))
        }
        for ((good, storage, rest) in listOf(Triple("G1", "S1", 5.0), Triple("G1", "S2", 7.0), Triple("G2", "S1", 4.0)))
            db.execSQL(
                "INSERT INTO GoodRests(Good,Firm,Storage,Rest,Type) VALUES(?,?,?,?,?)",
                arrayOf<Any>(good, "F1", storage, rest, 0)
            )
        return ctx
    }
}
