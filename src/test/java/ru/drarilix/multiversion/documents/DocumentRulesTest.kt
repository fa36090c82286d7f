/*
 * Checks the document rules on 5.4 cash receipts (PKODocument54) and orders (OrderDocument) over
 * the reference data of DocumentsData.withReferences. pko() and order() build unsaved documents
 * with the reference client and contract. The receipt carries a sum, 100 by default. The order
 * carries one line of good G1 with price 10 and count 1. The tests save, load, send and delete
 * these documents and cover several rules: numbering, numerators, line sums, refusals on save,
 * reasons by firm, server answers, edit and delete locks, and backups.
 */
package ru.drarilix.multiversion.documents

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.documents.DocumentsData.client
import ru.drarilix.multiversion.documents.DocumentsData.contract
import ru.drarilix.multiversion.documents.DocumentsData.row
import ru.drarilix.multiversion.documents.DocumentsData.setting
import ru.drarilix.multiversion.documents.DocumentsData.value
import ru.drarilix.resources.R
import ru.pelsatro.documents.pko.PKODocument54
import ru.pelsatro.documents.saleorder.OrderDocument
import ru.pelsatro.documents.saleorder.SaleOrderController54
import ru.pelsatro.documents.saleorder.SaleOrderState54

/** The rules every document job rests on, kept by DrariLixDocument and the 5.4 documents. */
@RunWith(RobolectricTestRunner::class)
class DocumentRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun pko(ctx: DrariLixContext, sum: Double = 100.0): PKODocument54 {
        val pko = PKODocument54.New(ctx)
        pko.client = client(ctx)
        pko.contract = contract(ctx)
        pko.sum = sum
        return pko
    }

    private fun order(ctx: DrariLixContext): OrderDocument {
        val order = OrderDocument.New(ctx)
        order.client = client(ctx)
        order.contract = contract(ctx)
        // The last two row arguments are price and count, as the discount test below shows.
        order.table = linkedMapOf("G1" to row(ctx, "G1", 1, 10.0, 1.0))
        return order
    }

    @Test
    fun aNewDocumentTakesTheNumberAfterTheLastSavedOne() {
        val ctx = DocumentsData.withReferences()
        val first = pko(ctx)
        // With no saved receipt, numbering starts at 1.
        assertEquals(1, first.number)
        // An unsaved document holds no number
        assertEquals(1, PKODocument54.New(ctx).number)
        // false is a normal save. The backup case uses true.
        first.Save(false)
        val second = pko(ctx)
        assertEquals(2, second.number)
        second.Save(false)
        assertEquals(3, PKODocument54.New(ctx).number)
        // Each document type counts in its own table, and a backup (stored under the negated
        // number) holds no number
        val draft = order(ctx)
        assertEquals(1, draft.number)
        // The order is saved as a backup, stored under -1, so the next order still gets number 1.
        draft.Save(true)
        assertEquals(1, OrderDocument.New(ctx).number)
    }

    @Test
    fun theNumeratorOfItsTypeGivesTheDocumentItsReceivedNumber() {
        val ctx = DocumentsData.withReferences()
        val plain = pko(ctx)
        plain.Save(false)
        // Without a numerator the received number is empty, and formatDocNumber falls back to the
        // plain number.
        assertEquals("", plain.receivedNumber)
        assertEquals("1", plain.formatDocNumber(true))

        // With the prefix "ПК-" and the start number "100", the next receipt saved gets ПК-101,
        // although its own number is 2.
        setting(ctx.db, "Нумератор_PKO", "ПК-")
        setting(ctx.db, "НачНомер_PKO", "100")
        val numbered = pko(ctx)
        numbered.Save(false)
        assertEquals("ПК-101", numbered.receivedNumber)
        assertEquals("ПК-101", value(ctx.db, "SELECT ReceivedNumber FROM PKOs WHERE ID=?", numbered.number))
        // The received number is the third tab-separated field of the serialized receipt.
        assertEquals("ПК-101", numbered.Serialize().split("\t")[2])
        // Once given, the number stays when the numerator changes
        setting(ctx.db, "НачНомер_PKO", "500")
        // Reloading and saving again after the start number changes to 500 keeps ПК-101.
        val again = PKODocument54.Load(ctx, numbered.number)
        again.Save(false)
        assertEquals("ПК-101", again.formatDocNumber(false))
    }

    @Test
    fun orderLineSumsTakeTheirDiscountOffAndAddUpToTheDocumentSum() {
        val ctx = DocumentsData.withReferences()
        val order = order(ctx)
        // 9.99 × 3 = 29.97, 10 % off rounds to 3.00, so 26.97; 12.5 × 4 = 50
        val discounted = row(ctx, "G1", 1, 9.99, 3.0, "D10")
        assertEquals(3.0, discounted.discountSum, 0.0)
        assertEquals(26.97, discounted.sum, 0.0)
        order.table = linkedMapOf("G1" to discounted, "G2" to row(ctx, "G2", 2, 12.5, 4.0))
        // Adding the two line sums gives the document sum: 26.97 + 50 = 76.97.
        assertEquals(76.97, order.getDocSum(), 0.0)
        order.Save(false)

        // The sums are read back as stored text.
        assertEquals("76.97", value(ctx.db, "SELECT Sum FROM Orders WHERE ID=?", order.number))
        assertEquals("26.97", value(ctx.db, "SELECT Sum FROM OrderTables WHERE Doc=? AND Good='G1'", order.number))
        val loaded = OrderDocument.Load(ctx, order.number)
        // The discount comes back by its id, and its sum is recomputed to 3.00.
        assertEquals("D10", loaded.table["G1"]!!.discount.Id)
        assertEquals(3.0, loaded.table["G1"]!!.discountSum, 0.0)
        assertEquals(76.97, loaded.getDocSum(), 0.0)
        // A whole count: a good that is not fractional drops the fraction
        assertEquals(2.0, row(ctx, "G2", 3, 1.0, 2.7).count, 0.0)
    }

    @Test
    fun saveRefusesADocumentWithoutClientGoodsOrSum() {
        val ctx = DocumentsData.withReferences()
        val noClient = OrderDocument.New(ctx)
        noClient.table = linkedMapOf("G1" to row(ctx, "G1", 1, 10.0, 1.0))
        // An order with goods but no client is refused with msgClientEmpty.
        assertEquals(app.getString(R.string.msgClientEmpty), assertThrows(MessageException::class.java) { noClient.Save(false) }.message)
        val empty = order(ctx)
        // A line with count 0 leaves the order empty, so it is refused with msgDocumentEmpty.
        empty.table = linkedMapOf("G1" to row(ctx, "G1", 1, 10.0, 0.0))
        assertEquals(app.getString(R.string.msgDocumentEmpty), assertThrows(MessageException::class.java) { empty.Save(false) }.message)
        val zero = pko(ctx, 0.0)
        assertEquals(app.getString(R.string.msgZeroSum), assertThrows(MessageException::class.java) { zero.Save(false) }.message)
        // None of the refused saves wrote a row.
        assertEquals("0", value(ctx.db, "SELECT COUNT(*) FROM Orders"))
        assertEquals("0", value(ctx.db, "SELECT COUNT(*) FROM PKOs"))
    }

    @Test
    fun aCashReceiptTakesOnlyReasonsOfItsFirm() {
        val ctx = DocumentsData.withReferences()
        // R1 and R2 belong to firm F1, and R3 belongs to F2. All three share client C1 and
        // contract K1.
        for ((id, firm) in listOf("R1" to "F1", "R2" to "F1", "R3" to "F2")) {
            ctx.db.execSQL(
                "INSERT INTO DocReasons(ID,TableID,DESCR,Firm,Client,Contract,Sum) VALUES(?,?,?,?,?,?,?)",
                arrayOf<Any>(id, 12, "Накладная $id", firm, "C1", "K1", 50.0)
            )
        }
        val pko = pko(ctx)
        pko.docReasons = DocReasons.load(ctx, "R1\u001fR3")
        assertEquals(app.getString(R.string.msgInvalidFirm), assertThrows(MessageException::class.java) { pko.Save(false) }.message)
        assertEquals("0", value(ctx.db, "SELECT COUNT(*) FROM PKOs"))

        pko.docReasons = DocReasons.load(ctx, "R1\u001fR2")
        pko.Save(false)
        val loaded = PKODocument54.Load(ctx, pko.number)
        // The reasons load back in the order they were given.
        assertEquals(listOf("R1", "R2"), (0 until loaded.docReasons.count).map { loaded.docReasons.getDocReason(it).Id })
        // The same list is the seventh tab-separated field of the serialized receipt.
        assertEquals("R1\u001fR2", loaded.Serialize().split("\t")[6])
    }

    @Test
    fun anOkAnswerOfTheServerMarksTheDocumentSent() {
        val ctx = DocumentsData.withReferences()
        val order = order(ctx)
        order.backgroundSend = BackgroundSend.NotConfirmedSend
        order.Save(false)
        // An answer holding only the document number counts as OK.
        order.onDocumentSent(order.number.toString())
        assertTrue(order.sent)
        val loaded = OrderDocument.Load(ctx, order.number)
        assertTrue(loaded.sent)
        // After the OK answer, the pending NotConfirmedSend state is reset to None.
        assertEquals(BackgroundSend.None, loaded.backgroundSend)
    }

    @Test
    fun anErrorAnswerLeavesTheDocumentUnsentWithTheServersText() {
        val ctx = DocumentsData.withReferences()
        val pko = pko(ctx)
        pko.Save(false)
        val error = assertThrows(MessageException::class.java) {
            // The number, a tab and a text make an error answer, and the text is thrown as the
            // message.
            pko.onDocumentSent(pko.number.toString() + "\tКлиент не найден")
        }
        assertEquals("Клиент не найден", error.message)
        assertFalse(pko.sent)
        assertEquals("0", value(ctx.db, "SELECT Sent FROM PKOs WHERE ID=?", pko.number))

        // The reason a document could not be sent stays with it until it is saved again
        assertEquals("Клиент не найден", PKODocument54.Load(ctx, pko.number).sentMessage)
        // A fresh save clears the stored reason.
        pko.Save(false)
        assertEquals("", PKODocument54.Load(ctx, pko.number).sentMessage)
    }

    @Test
    fun aSentOrPrintedDocumentIsNeitherEditedNorDeleted() {
        val ctx = DocumentsData.withReferences()
        val order = order(ctx)
        order.Save(false)
        assertTrue(order.Editable())
        // Once sent, the order can no longer be edited.
        order.onDocumentSent(order.number.toString())
        assertFalse(order.Editable())
        val refusal = app.getString(R.string.msgDeleteSentDocument)
        assertEquals(refusal, assertThrows(MessageException::class.java) { order.Delete(false) }.message)
        // For an order, even a forced delete is refused, and the row stays.
        assertEquals(refusal, assertThrows(MessageException::class.java) { order.Delete(true) }.message)
        assertEquals(order.number.toString(), value(ctx.db, "SELECT ID FROM Orders WHERE ID=?", order.number))

        // A printed one, only where the settings forbid editing printed documents
        val printed = order(ctx)
        printed.printed = true
        printed.Save(false)
        assertTrue(printed.Editable())
        // The value "0" forbids editing printed documents, so the printed order becomes locked.
        setting(ctx.db, "РазрешитьРедактированиеДокументов", "0")
        assertFalse(printed.Editable())
        assertEquals(app.getString(R.string.msgDeletePrintedDocument),
            assertThrows(MessageException::class.java) { printed.Delete(false) }.message)

        // The base rule (a cash receipt): a sent document goes only when forced
        val pko = pko(ctx)
        pko.Save(false)
        pko.onDocumentSent(pko.number.toString())
        assertThrows(MessageException::class.java) { pko.Delete(false) }
        // true forces the delete of the sent receipt, which removes its row.
        pko.Delete(true)
        assertNull(value(ctx.db, "SELECT ID FROM PKOs WHERE ID=?", pko.number))
    }

    @Test
    fun aBackupKeepsTheUnsavedEditUntilTheDocumentIsSaved() {
        val ctx = DocumentsData.withReferences()
        val order = order(ctx)
        order.comment = "Сохранённый"
        order.Save(false)
        val number = order.number
        // 0 means the document has no backup.
        assertEquals(0, order.GetBackupId())

        order.comment = "Правка"
        order.table = linkedMapOf("G1" to row(ctx, "G1", 1, 10.0, 5.0), "G2" to row(ctx, "G2", 2, 10.0, 1.0))
        // The backup is stored under the negated number, while the saved document keeps its old
        // comment.
        order.Save(true)
        assertEquals(-number, order.GetBackupId())
        assertEquals("Сохранённый", OrderDocument.Load(ctx, number).comment)
        // The order screen opens the stored document and takes the backup in its place
        val controller = SaleOrderController54<SaleOrderState54>(ctx)
        val open = Intent("Open").putExtra("DocType", "Order").putExtra("ID", number)
        // createDoc opens the stored document from an "Open" intent. restoreBackup then puts the
        // backup in its place and marks it modified.
        val opened = controller.createDoc(ctx, GoodsTableAdapter.ListViewMode.List(0, 0, false, false), open).getOrThrow()
        assertEquals("Сохранённый", opened.doc.comment)
        val restored = controller.restoreBackup(opened)
        assertTrue(restored.isModified)
        val backup = restored.doc
        assertEquals(number, backup.number)
        assertEquals("Правка", backup.comment)
        assertEquals(setOf("G1", "G2"), backup.table.keys)
        assertEquals(5.0, backup.table["G1"]!!.count, 0.0)

        // Saving for real drops the backup and its lines
        backup.Save(false)
        assertEquals(0, backup.GetBackupId())
        // No order lines remain under the negated number.
        assertEquals("0", value(ctx.db, "SELECT COUNT(*) FROM OrderTables WHERE Doc=?", -number))
        assertEquals("Правка", OrderDocument.Load(ctx, number).comment)

        // A backup needs no client; ClearBackup drops it
        val draft = OrderDocument.New(ctx)
        // The draft has no client, yet saving it as a backup is not refused.
        draft.Save(true)
        assertEquals(-draft.number, draft.GetBackupId())
        draft.ClearBackup()
        assertEquals(0, draft.GetBackupId())
    }
}
