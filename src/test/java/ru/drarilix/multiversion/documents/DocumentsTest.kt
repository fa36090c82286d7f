/*
 * Each test builds a fresh 5.4 database with the reference rows from DocumentsData and fills a
 * document made by New. It calls Save(false), loads the document back by its number and compares
 * the fields. It then splits the Serialize text into lines at CRLF and each line into fields at
 * tabs. Header fields are checked by index, so these asserts fix the field order of each record.
 * The free-text tests check that line breaks and tabs inside a value come out as U+001E and
 * U+001F, which keeps the header on one line.
 */
package ru.drarilix.multiversion.documents

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.documents.DocumentsData.client
import ru.drarilix.multiversion.documents.DocumentsData.contract
import ru.drarilix.multiversion.documents.DocumentsData.row
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.pelsatro.documents.BuyDocument54
import ru.pelsatro.documents.InventoryDocument
import ru.pelsatro.documents.pko.PKODocument54
import ru.pelsatro.documents.saleorder.OrderDocument

/**
 * The 5.4 document jobs as their screens call them: New, fill, Save, Load by number, Serialize
 * (the text the exchange sends).
 */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {

    @Test
    fun aCashReceiptIsSavedLoadedBackAndSerialized() {
        val ctx = DocumentsData.withReferences()
        // New takes the firm from the database; F1 is the only firm withReferences inserts.
        val pko = PKODocument54.New(ctx)
        assertEquals("F1", pko.firm.Id)
        pko.client = client(ctx)
        pko.contract = contract(ctx)
        pko.sum = 150.5
        pko.comment = "Оплата по счёту"
        pko.passable = false
        pko.requisites = "Строка1\r\nA\tB"
        pko.categories.add("CAT1")
        pko.Save(false)

        // The receipt is read back by the number it holds after Save.
        val loaded = PKODocument54.Load(ctx, pko.number)
        assertEquals(pko.number, loaded.number)
        assertEquals("C1", loaded.client.Id)
        assertEquals("K1", loaded.contract.Id)
        assertEquals("F1", loaded.firm.Id)
        assertEquals(150.5, loaded.sum, 0.0)
        assertEquals("Оплата по счёту", loaded.comment)
        assertFalse(loaded.passable)
        // Nothing has been exchanged, so the loaded receipt is not marked sent.
        assertFalse(loaded.sent)
        assertEquals(setOf("CAT1"), loaded.categories)

        val lines = loaded.Serialize().split("\r\n")
        val header = lines[0].split("\t")
        assertEquals(pko.number.toString(), header[1])
        // Header fields 3 to 5 are firm, client and contract; field 8 holds passable as "0" and
        // field 9 holds the sum.
        assertEquals(listOf("F1", "C1", "K1"), header.subList(3, 6))
        assertEquals("Оплата по счёту", header[7])
        assertEquals("0", header[8])
        assertEquals("150.5", header[9])
        // Multi-line requisites stay one field of the one-line record
        assertEquals("Строка1\u001eA\u001fB", header[11])
        assertEquals("CAT1", lines[1])
    }

    @Test
    fun aPurchaseIsSavedWithItsLinesAndSerialized() {
        val ctx = DocumentsData.withReferences()
        val buy = BuyDocument54.New(ctx)
        buy.client = client(ctx)
        buy.contract = contract(ctx)
        // The document discount is D5, while the line itself keeps D0 from row().
        buy.discount = Discount.load(ctx, "D5")
        buy.comment = "Закупка"
        buy.table["G1"] = row(ctx, "G1", 1, 10.333, 3.0)
        buy.Save(false)

        // 10.333 × 3 = 31.00 after rounding, less the document's 5 % = 29.45
        assertEquals("29.45", value(ctx.db, "SELECT Sum FROM ReceiptInvoices WHERE ID=?", buy.number))

        // After loading, getDocSum recomputes the sum from the stored line and reaches the same
        // 29.45 that Save wrote.
        val loaded = BuyDocument54.Load(ctx, buy.number)
        assertEquals("C1", loaded.client.Id)
        assertEquals("D5", loaded.discount.Id)
        assertEquals("Закупка", loaded.comment)
        val line = loaded.table["G1"]!!
        assertEquals(3.0, line.count, 0.0)
        assertEquals(10.333, line.price, 0.0)
        assertEquals("U1", line.unit.Id)
        assertEquals(29.45, loaded.getDocSum(), 0.001)

        val lines = loaded.Serialize().split("\r\n")
        val header = lines[0].split("\t")
        assertEquals(buy.number.toString(), header[1])
        // Fields 3 to 7 are firm, client, contract, price type and comment; P1 comes in without
        // being set on the purchase.
        assertEquals(listOf("F1", "C1", "K1", "P1", "Закупка"), header.subList(3, 8))
        assertEquals("D5", header[10])
        val goods = lines[2].split("\t")
        // The count 3.0 is written as "3" and the price keeps its three decimals unrounded.
        assertEquals(listOf("G1", "3", "U1", "1", "10.333"), goods.subList(0, 5))
        // An empty line follows the last goods line.
        assertEquals("", lines[3])
    }

    @Test
    fun anOrderIsSavedWithItsLinesAndSerialized() {
        val ctx = DocumentsData.withReferences()
        val order = OrderDocument.New(ctx)
        // New fills the price type from the database; P1 is the only one inserted.
        assertEquals("P1", order.priceType.Id)
        order.client = client(ctx)
        order.contract = contract(ctx)
        order.comment = "Доставить утром"
        order.selfDeliver = true
        order.table = linkedMapOf("G1" to row(ctx, "G1", 1, 12.5, 4.0), "G2" to row(ctx, "G2", 2, 10.0, 2.0))
        order.Save(false)

        val loaded = OrderDocument.Load(ctx, order.number)
        assertEquals(order.number, loaded.number)
        assertEquals("C1", loaded.client.Id)
        assertEquals("K1", loaded.contract.Id)
        assertEquals("Доставить утром", loaded.comment)
        assertTrue(loaded.selfDeliver)
        assertEquals(listOf("G1", "G2"), loaded.table.keys.toList())
        assertEquals(4.0, loaded.table["G1"]!!.count, 0.0)
        assertEquals(12.5, loaded.table["G1"]!!.price, 0.0)
        // 12.5 × 4 = 50 plus 10 × 2 = 20 gives 70.
        assertEquals(70.0, loaded.getDocSum(), 0.001)

        val lines = loaded.Serialize().split("\r\n")
        val header = lines[0].split("\t")
        assertEquals(order.number.toString(), header[1])
        assertEquals(listOf("F1", "C1", "K1", "1", "Доставить утром", "P1"), header.subList(3, 9))
        // The sixth field is the line sum, 12.5 × 4 = 50; whole prices are written without
        // decimals, so 10.0 becomes "10".
        assertEquals(listOf("G1", "4", "U1", "1", "12.5", "50"), lines[2].split("\t").subList(0, 6))
        assertEquals(listOf("G2", "2", "U1", "1", "10", "20"), lines[3].split("\t").subList(0, 6))
        // Two empty lines end the order text.
        assertEquals(listOf("", ""), lines.subList(4, 6))
    }

    @Test
    fun aMultiLineOrderCommentStaysOneFieldOfTheOneLineRecord() {
        val ctx = DocumentsData.withReferences()
        val order = OrderDocument.New(ctx)
        order.client = client(ctx)
        order.contract = contract(ctx)
        // A lone LF and a tab inside the comment.
        order.comment = "Доставить утром\nвход\tсо двора"
        order.table = linkedMapOf("G1" to row(ctx, "G1", 1, 12.5, 4.0))
        order.Save(false)

        val lines = OrderDocument.Load(ctx, order.number).Serialize().split("\r\n")
        val header = lines[0].split("\t")
        // P1 still sits at index 8, so the converted comment did not add any fields to the header.
        assertEquals(listOf("Доставить утром\u001eвход\u001fсо двора", "P1"), header.subList(7, 9))
        assertEquals(listOf("G1", "4", "U1", "1", "12.5", "50"), lines[2].split("\t").subList(0, 6))
    }

    @Test
    fun anInventoryWithATwoLineCommentIsSerializedAsOneHeaderLine() {
        val ctx = DocumentsData.withReferences()
        // The setting is stored before InventoryDocument.New is called.
        DocumentsData.setting(ctx.db, "ИспользоватьДокументИнвентаризация", "1")
        val inventory = InventoryDocument.New(ctx)
        // The client of an inventory goes into Client_2 and is serialized at header field 5.
        inventory.Client_2 = client(ctx)
        inventory.comment = "Витрина\nу кассы"
        inventory.Table["G1"] = row(ctx, "G1", 1, 10.0, 2.0)
        inventory.Save(false)

        val lines = InventoryDocument.Load(ctx, inventory.number).Serialize().split("\r\n")
        val header = lines[0].split("\t")
        assertEquals("C1", header[5])
        // The line break of the comment stays inside its field of the one-line record
        assertEquals("Витрина\u001eу кассы", header[7])
    }
}
