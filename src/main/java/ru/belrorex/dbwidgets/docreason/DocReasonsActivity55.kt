/*
 * Turns a selected document reason into a new sale, order, purchase or PKO document and hands it
 * to the matching editing activity, or opens the reason or the journal document it points to.
 * createAdapter connects each callback of DocReasonsAdapter to one of the overrides here, so a row
 * action ends in one of the onEnter or onOpen methods. The document-building methods copy the
 * reason's header references and its goods into a fresh document, then start the editor with
 * action "Import" and the document in the "Doc" extra. Sale, order, purchase and open do nothing
 * unless the database protocol version is at least 5.5.67, while the PKO path has no such check.
 */
package ru.belrorex.dbwidgets.docreason

import android.content.Intent
import android.os.Parcelable
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.DocReason
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.PriceType
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.preferences.UserSettings
import ru.pelsatro.dbwidgets.docreason.DocReasonActivityState
import ru.pelsatro.dbwidgets.docreason.DocReasonsActivity
import ru.belrorex.documents.BuyActivity
import ru.belrorex.documents.BuyDocument55
import ru.belrorex.documents.DocInfoFactory
import ru.belrorex.documents.pko.PKOActivity
import ru.belrorex.documents.pko.PKODocument55
import ru.belrorex.documents.saleorder.OrderDocument
import ru.belrorex.documents.saleorder.SaleDocument
import ru.belrorex.documents.saleorder.SaleOrderActivity

class DocReasonsActivity55 : DocReasonsActivity() {

    /**
     * Builds the adapter from the passed activity state and routes each adapter callback to the
     * activity: row clicks go to onDocReasonClick, and the open and create actions go to the
     * overrides below; is_selected is passed through as the adapter's selectable flag.
     */
    override fun createAdapter(stateNew: DocReasonActivityState, is_selected: Boolean): DocReasonsAdapter =
        DocReasonsAdapter(contextDrarilix, stateNew.idTable, stateNew.idPko, stateNew.date, stateNew.client,
            stateNew.contract, stateNew.firm, stateNew.typeReason, is_selected).apply {
            // The activity label makes the call reach the activity's onDocReasonClick, since
            // inside apply the implicit receiver is the adapter.
            setOnClickListener { position: Int, docReason: DocReason ->
                this@DocReasonsActivity55.onDocReasonClick(position, docReason)
            }
            setListenerOpenDoc { docReason: DocReason ->
                onOpenDocReason(docReason)
            }
            setListenerCreatePKO { docReason: DocReason ->
                onEnterPKO(docReason)
            }
            setListenerCreateSale { docReason: DocReason ->
                onEnterSale(docReason)
            }
            setListenerCreateBuy { docReason: DocReason ->
                onEnterBuy(docReason)
            }
            setListenerCreateOrder { docReason: DocReason ->
                onEnterOrder(docReason)
            }
            // Copies the marked rows from the passed state into the new adapter.
            marks = stateNew.selected
        }

    override fun onEnterSale(docReason: DocReason) {
        // The whole sale path runs only when the database protocol version is at least 5.5.67; on
        // older versions the action is ignored without any message.
        if (UserSettings.getProtocolVersion(contextDrarilix.db) >= UserSettings.ProtocolVersion(5, 5, 67)) {
            val context = this@DocReasonsActivity55
            // A new DrariLixContext is built from this activity with the shared dbParams and db,
            // so the document works on the same database as the list.
            val doc = SaleDocument.New(DrariLixContext(context, contextDrarilix.dbParams, contextDrarilix.db))

            //Заполняем доп. свойства
            doc.taskId = docReason.Id
            // Header references are loaded by the ids stored on the reason; the contract lookup
            // also takes the client and firm ids, not just the contract id.
            doc.firm = Firm.load(contextDrarilix, docReason.firmId)
            doc.client = Client.load(contextDrarilix, docReason.clientId)
            doc.contract = Contract.load(contextDrarilix, docReason.clientId, docReason.contractId, docReason.firmId)
            doc.passable = true
            doc.comment = docReason.comment
            doc.priceType = PriceType.load(contextDrarilix, docReason.priceTypeId)
            doc.discount = Discount.load(contextDrarilix, docReason.discountId)
            // Only the sale path copies the reason's storage to the header; the order and purchase
            // paths leave it unset.
            doc.storage = Storage.load(contextDrarilix, docReason.storageId)

            //Заполняем таблицу товаров
            var rowNumber = 0
            // rowNumber advances for every reason line, skipped ones included, so row numbers
            // follow positions in docReason.goods: lines [A, no good id, B] give rows 0 and 2.
            for (docReasonGood in docReason.goods) {
                val goodId = docReasonGood.goodId
                if (goodId != null) {
                    val good = Good.load(contextDrarilix, goodId)
                    // Goods not available for sale are left out of the document without notice,
                    // but they still use up a row number.
                    if (good.isAvailableForSale) {
                        val saleGoodRow = GoodRow(contextDrarilix.dbParams, contextDrarilix.db, rowNumber)
                        saleGoodRow.good = good
                        saleGoodRow.count = docReasonGood.count
                        // Each kept line must carry non-null unit, price type, storage and
                        // discount ids, because the !! operators throw otherwise and stop the
                        // document from being built.
                        saleGoodRow.unit = GoodUnit.load(contextDrarilix, goodId, docReasonGood.unitId!!)
                        // The unit price is derived from the line total: a sum of 150 over a count
                        // of 3 gives a price of 50.
                        saleGoodRow.price = docReasonGood.sum / docReasonGood.count
                        saleGoodRow.priceType = PriceType.load(contextDrarilix, docReasonGood.priceTypeId!!)
                        saleGoodRow.storage = Storage.load(contextDrarilix, docReasonGood.storageId!!)
                        saleGoodRow.discount = Discount.load(contextDrarilix, docReasonGood.discountId!!)
                        // The table is keyed by good Id, so a later line for the same good
                        // replaces the earlier row.
                        doc.table += saleGoodRow.good.Id to saleGoodRow
                    }
                }
                rowNumber++
            }

            // Sale and order share SaleOrderActivity, and the DocType extra tells it which kind of
            // document arrives in Doc.
            val intent = Intent(context, SaleOrderActivity::class.java)
            intent.action = "Import"

            intent.putExtra("DocType", "Sale")
            // The cast picks the Parcelable overload of putExtra.
            intent.putExtra("Doc", doc as Parcelable)
            startActivity(intent)
        }
    }

    /**
     * Builds a purchase document the same way as onEnterSale, but without the availability filter
     * and without a header storage, then opens BuyActivity.
     */
    override fun onEnterBuy(docReason: DocReason) {
        if (UserSettings.getProtocolVersion(this@DocReasonsActivity55.contextDrarilix.db) >= UserSettings.ProtocolVersion(5, 5, 67)
        ) {
            // Unlike sale and order, the document is created straight from the activity's
            // contextDrarilix instead of a newly built context.
            val doc = BuyDocument55.New(this@DocReasonsActivity55.contextDrarilix)

            //Заполняем доп. свойства
            doc.taskId = docReason.Id
            doc.firm = Firm.load(this@DocReasonsActivity55.contextDrarilix, docReason.firmId)
            doc.client = Client.load(this@DocReasonsActivity55.contextDrarilix, docReason.clientId)
            doc.contract =
                Contract.load(this@DocReasonsActivity55.contextDrarilix, docReason.clientId, docReason.contractId, docReason.firmId)
            doc.passable = true
            doc.comment = docReason.comment
            doc.priceType = PriceType.load(this@DocReasonsActivity55.contextDrarilix, docReason.priceTypeId)
            doc.discount = Discount.load(this@DocReasonsActivity55.contextDrarilix, docReason.discountId)

            //Заполняем таблицу товаров
            var rowNumber = 0
            // Every line with a good id is kept here, with the same row numbering, price
            // derivation and non-null id rules as in the sale path.
            for (docReasonGood in docReason.goods) {
                val goodId = docReasonGood.goodId
                if (goodId != null) {
                    val good = Good.load(this@DocReasonsActivity55.contextDrarilix, goodId)
                    val buyGoodRow = GoodRow(this@DocReasonsActivity55.contextDrarilix.dbParams, this@DocReasonsActivity55.contextDrarilix.db, rowNumber)
                    buyGoodRow.good = good
                    buyGoodRow.count = docReasonGood.count
                    buyGoodRow.unit = GoodUnit.load(this@DocReasonsActivity55.contextDrarilix, goodId, docReasonGood.unitId!!)
                    buyGoodRow.price = docReasonGood.sum / docReasonGood.count
                    buyGoodRow.priceType = PriceType.load(this@DocReasonsActivity55.contextDrarilix, docReasonGood.priceTypeId!!)
                    buyGoodRow.storage = Storage.load(this@DocReasonsActivity55.contextDrarilix, docReasonGood.storageId!!)
                    buyGoodRow.discount = Discount.load(this@DocReasonsActivity55.contextDrarilix, docReasonGood.discountId!!)
                    // Indexed assignment replaces any earlier row for the same good.
                    doc.table[buyGoodRow.good.Id] = buyGoodRow
                }
                rowNumber++
            }

            val intent = Intent(this@DocReasonsActivity55, BuyActivity::class.java)
            intent.action = "Import"

            // No DocType extra is sent; BuyActivity receives only the document.
            intent.putExtra("Doc", doc)
            this@DocReasonsActivity55.startActivity(intent)
        }
    }

    /**
     * Builds an order the same way as the sale path, except that New() is called again on the
     * fresh document, no header storage is set and DocType is "Order".
     */
    override fun onEnterOrder(docReason: DocReason) {
        if (UserSettings.getProtocolVersion(contextDrarilix.db) >= UserSettings.ProtocolVersion(5, 5, 67)) {
            val context = this@DocReasonsActivity55
            val doc = OrderDocument.New(DrariLixContext(context, contextDrarilix.dbParams, contextDrarilix.db))
            doc.New()

            //Заполняем доп. свойства
            doc.taskId = docReason.Id
            doc.firm = Firm.load(contextDrarilix, docReason.firmId)
            doc.client = Client.load(contextDrarilix, docReason.clientId)
            doc.contract = Contract.load(contextDrarilix, docReason.clientId, docReason.contractId, docReason.firmId)
            doc.passable = true
            doc.comment = docReason.comment
            doc.priceType = PriceType.load(contextDrarilix, docReason.priceTypeId)
            doc.discount = Discount.load(contextDrarilix, docReason.discountId)

            //Заполняем таблицу товаров
            var rowNumber = 0
            for (docReasonGood in docReason.goods) {
                val goodId = docReasonGood.goodId
                if (goodId != null) {
                    val good = Good.load(contextDrarilix, goodId)
                    // As with sales, only goods available for sale become order rows.
                    if (good.isAvailableForSale) {
                        val saleGoodRow = GoodRow(contextDrarilix.dbParams, contextDrarilix.db, rowNumber)
                        saleGoodRow.good = good
                        saleGoodRow.count = docReasonGood.count
                        saleGoodRow.unit = GoodUnit.load(contextDrarilix, goodId, docReasonGood.unitId!!)
                        saleGoodRow.price = docReasonGood.sum / docReasonGood.count
                        saleGoodRow.priceType = PriceType.load(contextDrarilix, docReasonGood.priceTypeId!!)
                        saleGoodRow.storage = Storage.load(contextDrarilix, docReasonGood.storageId!!)
                        saleGoodRow.discount = Discount.load(contextDrarilix, docReasonGood.discountId!!)
                        doc.table += saleGoodRow.good.Id to saleGoodRow
                    }
                }
                rowNumber++
            }

            val intent = Intent(context, SaleOrderActivity::class.java)
            intent.action = "Import"

            intent.putExtra("DocType", "Order")
            intent.putExtra("Doc", doc as Parcelable)
            startActivity(intent)
        }
    }

    /**
     * The PKO path has no protocol version check and no goods table: it carries the header
     * references, the reason set loaded for this reason's Id, and the reason's debt as the sum.
     */
    override fun onEnterPKO(docReason: DocReason) {
        val context = this@DocReasonsActivity55
        val doc = PKODocument55.New(DrariLixContext(context, contextDrarilix.dbParams, contextDrarilix.db))
        doc.New()
        doc.taskId = docReason.Id
        doc.firm = Firm.load(contextDrarilix, docReason.firmId)
        doc.client = Client.load(contextDrarilix, docReason.clientId)
        doc.contract = Contract.load(contextDrarilix, docReason.clientId, docReason.contractId, docReason.firmId)
        doc.docReasons = DocReasons.load(contextDrarilix, docReason.Id)
        doc.sum = docReason.debt
        doc.passable = true
        doc.comment = docReason.comment
        val intent = Intent(context, PKOActivity::class.java)
        intent.action = "Import"
        intent.putExtra("Doc", doc)
        startActivity(intent)
    }

    /**
     * Ids shaped as "DrariLixInternalId_<type>_<id>" point to a document in the local journal, e.g.
     * "DrariLixInternalId_3_42" means header table 3, document 42. Returns false when the caller
     * should fall back to the generic view.
     */
    fun openDocumentFromJournal(contextDrariLix: DrariLixContext, docReason: DocReason): Boolean {
        if (!docReason.Id.startsWith("DrariLixInternalId_")) {
            return false
        }
        // Splitting on '_' yields the prefix, the header table id and the document id; any parts
        // after the third are ignored.
        val structuredId = docReason.Id.split('_')
        // A type or id that is not a number returns false, so the caller falls back to the generic
        // view.
        val docType = structuredId[1].toIntOrNull() ?: return false
        val docId = structuredId[2].toIntOrNull() ?: return false
        val docInfos = DocInfoFactory().getAll(contextDrariLix.dbParams)
        var docInfo: DocInfo? = null
        // Linear search: the first DocInfo whose header table id matches the parsed type is used.
        for (curDocInfo in docInfos) {
            if (curDocInfo.headerTable.Id == docType) {
                docInfo = curDocInfo
                break
            }
        }
        // An id naming an unknown header table also leads to the fallback.
        if (docInfo == null) {
            return false
        }
        // The matching DocInfo's loader reads the document, which then opens its own editor with
        // this activity and its number; returning true tells the caller not to fall back.
        val doc = docInfo.load.invoke(contextDrariLix, docId)
        doc.startActivity(this, doc.number)
        return true
    }

    /**
     * Fallback view: opens SaleOrderActivity with DocType "DocReason" and only the reason's Id,
     * with no Import action set.
     */
    fun openDocReason(docReason: DocReason) {
        val intent = Intent()
        intent.setClass(this@DocReasonsActivity55, SaleOrderActivity::class.java)
        intent.putExtra("DocType", "DocReason")
        intent.putExtra("DocReasonId", docReason.Id)
        this@DocReasonsActivity55.startActivity(intent)
    }

    /**
     * Tries the journal document first and opens the reason itself only when
     * openDocumentFromJournal returns false; below protocol 5.5.67 nothing opens.
     */
    override fun onOpenDocReason(docReason: DocReason) {
        if (UserSettings.getProtocolVersion(contextDrarilix.db) >= UserSettings.ProtocolVersion(5, 5, 67)) {
            if (!openDocumentFromJournal(contextDrarilix, docReason)) {
                openDocReason(docReason)
            }
        }
    }

}
