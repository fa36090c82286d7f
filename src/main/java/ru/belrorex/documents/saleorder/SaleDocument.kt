/*
 * Defines the sale document, a sale order bound to the invoice header and row tables that keeps
 * GoodActions stock rows in step with saving and deleting. Instances come only from the companion:
 * New fills in defaults and calls the base New, and Load builds such a default document and then
 * loads it by id. doSave and Delete run the base step first and then rewrite the stock rows
 * through makeActs. startActivity opens the shared order screen marked as a sale, and copy builds
 * a parcelable duplicate that a caller can adjust.
 */
package ru.belrorex.documents.saleorder

import android.app.Activity
import android.content.Intent

import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.belrorex.documents.DocInfoFactory

/**
 * The constructor is protected, so code outside this class and its subclasses gets a sale through
 * New or Load. Both return a SaleDocumentParcelable.
 */
open class SaleDocument protected constructor(override val drarilixContext: DrariLixContext, override var date: Date, override var number: Int, override var numberSecondValue: String?, override var extId: String?, override var comment: String, override var sent: Boolean, override var backgroundSend: BackgroundSend, override var printed: Boolean, override var printedCheck: String, override var createDate: Date, override val categories: HashSet<String>, override var requisites: String, override var sentMessage: String, override var taskId: String, override var receivedNumber: String, override var workTimeCounter: Int, override var createDateTime: Date?, override var createLatitude: Double?, override var createLongitude: Double?, override var firm: Firm, override var client: Client, override var contract: Contract, override var priceType: PriceType, override var discount: Discount, override var selfDeliver: Boolean, override var passable: Boolean, override var delivery: Date, override var clientAnketaForm: String?, override var formAnswer: String?, override var storage: Storage, override var idDocReason: String, override var paymentType: PaymentType, override var bankCard: String, override var uniqueId: UUID, override var table: Map<String, GoodRow>) : SaleOrderDocument(drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime, createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery, clientAnketaForm, formAnswer, storage, idDocReason, paymentType, bankCard, uniqueId, table) {

    // Both table lookups run when the object is built, so creating a sale with no open database or
    // without these tables throws a NullPointerException.
    override val headerTable = Globals.CurrentDatabase!!.metadata!!.Tables["Invoices"]!!

    override val tableTable = Globals.CurrentDatabase!!.metadata!!.Tables["InvoiceTables"]!!

    override val nameMinSum = "МинСуммаРеализации"

    // Built once, on first access, from the database parameters and this class; a null result from
    // the factory throws here.
    override val docInfo: DocInfo by lazy {
        val docInfo =  DocInfoFactory().fromClass(drarilixContext.dbParams, SaleDocument::class.java)
        docInfo!!
    }

    /** A real save replaces the sale's stock actions: in van selling the rows sold from the van leave it. */
    override fun doSave(backup: Boolean) {
        // makeActs reads the sale's rows from the row table, so it runs only after the base save
        // has finished.
        super.doSave(backup)
        if (!backup) makeActs(false)
    }

    override fun Delete(force: Boolean) {
        super.Delete(force)
        // With clear set, makeActs only deletes the sale's GoodActions rows, even when van selling
        // is off.
        makeActs(true)
    }

    /**
     * Replaces the GoodActions rows of the sale (under [fullId]), as the purchase does: only in van
     * selling, for the rows from the default storage, whose count with the bonus in base units
     * leaves that storage; with [clear] the rows are only removed.
     */
    private fun makeActs(clear: Boolean) {
        val db = drarilixContext.db
        // Runs on every call so a rewrite never leaves old rows beside new ones.
        db.execSQL("DELETE FROM GoodActions WHERE Doc=?", arrayOf(fullId))
        if (clear || !UserSettings.isVanSelling(db)) return
        // With no default storage the old rows are still deleted, but no new ones are written.
        val storageId = UserSettings.getDefaultStorage(drarilixContext.dbParams, db) ?: return
        // Rows are matched on the row table's Doc = number, while the new rows are keyed by fullId
        // and take the header firm. For example, two rows of one good, Count 2 with Bonus 1 and
        // Coef 10, and Count 1 with Bonus 0 and Coef 10, give one row of -(30+10) = -40.
        db.execSQL(
            "INSERT INTO GoodActions(Doc, Good, Storage, Firm, Count) SELECT ?, Good, Storage, ?, -SUM((Count+Bonus)*Coef)" +
                    " FROM ${tableTable.Name} WHERE Doc=? AND Storage=? GROUP BY Good, Storage",
            arrayOf<Any>(fullId, firm.Id, number, storageId)
        )
    }

    @Throws(MessageException::class)
    override fun startActivity(activity: Activity, id: Int) {
        // If the base step throws MessageException, the method stops and no screen opens.
        super.startActivity(activity, id)
        val intent = Intent()
        intent.setClass(Globals.context, SaleOrderActivity::class.java)
        intent.action = "Open"
        // The shared order screen reads DocType and ID from these extras.
        intent.putExtra("DocType", "Sale")
        intent.putExtra("ID", id)
        activity.startActivity(intent)
    }


    override fun copy(modifier: (ru.pelsatro.documents.saleorder.SaleOrderDocument) -> Unit): ru.pelsatro.documents.saleorder.SaleOrderDocument {
        val ret = SaleDocumentParcelable(drarilixContext, date, number, numberSecondValue, extId, comment, sent, backgroundSend, printed, printedCheck, createDate, categories, requisites, sentMessage, taskId, receivedNumber, workTimeCounter, createDateTime, createLatitude, createLongitude, firm, client, contract, priceType, discount, selfDeliver, passable, delivery, clientAnketaForm, formAnswer, storage, idDocReason, paymentType, bankCard, uniqueId, table)
        // The modifier gets the new object before it is returned. The current document is never
        // passed to it.
        modifier(ret)
        return ret
    }

    companion object {

        fun New(drarilixContext: DrariLixContext): SaleDocument {
            val client = Client.getEmpty(drarilixContext)
            val firm = Firm.getDefault(drarilixContext.dbParams, drarilixContext.db)
            val contract = Contract(drarilixContext.dbParams, drarilixContext.db)
            contract.setFirmId(firm.Id)

            // The defaults are number 1, delivery Date(0), passable true, a fresh random UUID and
            // an empty row map. A missing default price type throws.
            val ret = SaleDocumentParcelable(drarilixContext, Date(), 1, "", "", "", false, BackgroundSend.None, false, "", Date(), HashSet(), "", "", "", "", 0, null, null, null, firm,
                    client, contract, PriceType.getDefault(drarilixContext.dbParams, drarilixContext.db)!!, Discount.getDefault(drarilixContext.dbParams, drarilixContext.db), false, true, Date(0), "", "",
                    Storage.getDefault(drarilixContext.dbParams, drarilixContext.db), "", PaymentTypeEmpty(), "", UUID.randomUUID(), HashMap<String, GoodRow>())
            ret.New()
            return ret
        }

        fun Load(drarilixContext: DrariLixContext, id: Int): SaleDocument {
            // Loading first builds a full default document, so the default firm, price type,
            // discount and storage must all resolve even when an existing sale is opened.
            val ret = New(drarilixContext)
            ret.Load(id)
            return ret
        }
    }


}
