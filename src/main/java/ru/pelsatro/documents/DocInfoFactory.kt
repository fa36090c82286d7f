package ru.pelsatro.documents

import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.pelsatro.documents.pko.PKOActivity
import ru.pelsatro.documents.pko.PKODocument54
import ru.pelsatro.documents.pko.PKODocument54Parcelable
import ru.pelsatro.documents.saleorder.OrderDocument
import ru.pelsatro.documents.saleorder.OrderDocumentParcelable
import ru.pelsatro.documents.saleorder.SaleDocument
import ru.pelsatro.documents.saleorder.SaleDocumentParcelable
import ru.pelsatro.documents.saleorder.SaleOrderActivity

class DocInfoFactory: ru.drarilix.multiversion.documents.DocInfoFactory {

    override fun fromClass(dbParams: DatabaseParams, cls: Class<*>): DocInfo? {
        // Without metadata no table can be resolved, so every class, known or not, yields null.
        val metadata = dbParams.metadata ?: return null
        // Matching is by exact Class identity, so a subclass of a listed document class falls
        // through to the else branch and gets null.
        return when (cls) {

            // The document class and its Parcelable form map to the same DocInfo, so a caller
            // holding either one gets the same table, activity and title.
            OrderDocument::class.java,
            OrderDocumentParcelable::class.java ->
                DocInfo(
                    DocClass = OrderDocument::class.java,
                    New = OrderDocument.Companion::New,
                    Load = OrderDocument.Companion::Load,
                    Activity = SaleOrderActivity::class.java,
                    DocumentTitle = UserSettings.getDocumentTitle(dbParams.Database, R.string.order),
                    DocumentName = "Request",
                    Table = metadata.Tables["Orders"]!!,
                    PartsTable = metadata.Tables["OrderTables"],
                    Icon = R.drawable.doc_zayavka,
                    Description = "Заказ"
                )

            SaleDocument::class.java,
            SaleDocumentParcelable::class.java ->
                DocInfo(
                    DocClass = SaleDocument::class.java,
                    New = SaleDocument.Companion::New,
                    Load = SaleDocument.Companion::Load,
                    Activity = SaleOrderActivity::class.java,
                    DocumentTitle = UserSettings.getDocumentTitle(dbParams.Database, R.string.sale),
                    DocumentName = "Invoice",
                    Table = metadata.Tables["Invoices"]!!,
                    PartsTable = metadata.Tables["InvoiceTables"],
                    Icon = R.drawable.doc_prodaja,
                    Description = "Продажа"
                )

            // A missing ReceiptInvoices table throws here even when only the list from getAll is
            // wanted, because getAll builds every entry.
            BuyDocument54::class.java,
            BuyDocument54Parcelable::class.java ->
                DocInfo(
                    DocClass = BuyDocument54::class.java,
                    New = BuyDocument54.Companion::New,
                    Load = BuyDocument54.Companion::Load,
                    Activity = BuyActivity::class.java,
                    DocumentTitle = UserSettings.getDocumentTitle(dbParams.Database, R.string.buy),
                    DocumentName = "ReceiptInvoice",
                    Table = metadata.Tables["ReceiptInvoices"]!!,
                    PartsTable = metadata.Tables["ReceiptInvoiceTables"],
                    Icon = R.drawable.doc_pokupka,
                    Description = "Покупка"
                )

            // Only the plain class is matched here, so a Parcelable form of this document, if one
            // is passed, falls through to null.
            NewClientDocument::class.java ->
                DocInfo(
                    DocClass = NewClientDocument::class.java,
                    New = NewClientDocument::New,
                    Load = NewClientDocument::Load,
                    Activity = NewClientActivity::class.java,
                    DocumentTitle = UserSettings.getDocumentTitle(dbParams.Database, R.string.newClient),
                    DocumentName = "NewClient",
                    Table = metadata.Tables["NewClients"]!!,
                    PartsTable = null,
                    Icon = R.drawable.new_client,
                    Description = "Новый клиент"
                )

            // DocClass is the Parcelable class here, unlike the other entries, so lookups by
            // either PKODocument54 or PKODocument54Parcelable yield a DocInfo whose DocClass is
            // PKODocument54Parcelable.
            PKODocument54::class.java,
            PKODocument54Parcelable::class.java ->
                DocInfo(
                    DocClass = PKODocument54Parcelable::class.java,
                    New = PKODocument54.Companion::New,
                    Load = PKODocument54.Companion::Load,
                    Activity = PKOActivity::class.java,
                    DocumentTitle = UserSettings.getDocumentTitle(dbParams.Database, R.string.pko),
                    DocumentName = "PKO",
                    Table = metadata.Tables["PKOs"]!!,
                    PartsTable = null,
                    Icon = R.drawable.doc_pko,
                    Description = "ПКО"
                )

            AnketaDocument::class.java ->
                DocInfo(
                    DocClass = AnketaDocument::class.java,
                    New = AnketaDocument::New,
                    Load = AnketaDocument::Load,
                    Activity = AnketaActivity::class.java,
                    DocumentTitle = UserSettings.getDocumentTitle(dbParams.Database, R.string.anketa),
                    DocumentName = "Anketa",
                    Table = metadata.Tables["Ankets"]!!,
                    PartsTable = metadata.Tables["AnketaTables"],
                    Icon = R.drawable.doc_ankets,
                    Description = "Анкета"
                )

            // The title comes straight from the string resource, unlike the other entries, so a
            // per-database title from UserSettings is not applied to task reports.
            TaskReportDocument::class.java ->
                DocInfo(
                    DocClass = TaskReportDocument::class.java,
                    New = TaskReportDocument::New,
                    Load = TaskReportDocument::Load,
                    Activity = TaskReportActivity::class.java,
                    DocumentTitle = Globals.context.getString(R.string.taskReport),
                    DocumentName = "TaskReport",
                    Table = metadata.Tables["TaskReports"]!!,
                    PartsTable = metadata.Tables["TaskReportPhotos"],
                    Icon = R.drawable.doc_report,
                    Description = "Отчёт о выполнении"
                )

            // Inventory is stored in the Inventories table with rows in InventoryTables; its
            // Description differs from the DocumentName.
            InventoryDocument::class.java ->
                DocInfo(
                    DocClass = InventoryDocument::class.java,
                    New = InventoryDocument.Companion::New,
                    Load = InventoryDocument.Companion::Load,
                    Activity = InventoryActivity::class.java,
                    DocumentTitle = UserSettings.getDocumentTitle(dbParams.Database, R.string.inventory),
                    DocumentName = "Inventory",
                    Table = metadata.Tables["Inventories"]!!,
                    PartsTable = metadata.Tables["InventoryTables"],
                    Icon = R.drawable.doc_inventory,
                    Description = "Наличие и цены"
                )

            else -> null

        }
    }

    /**
     * Every call uses !!, so a DatabaseParams with null metadata makes fromClass return null and
     * this throws a NullPointerException instead of returning an empty array. The order of the
     * array is the order the entries are listed in.
     */
    override fun getAll(dbParams: DatabaseParams): Array<DocInfo> {
        return arrayOf(
            fromClass(dbParams, NewClientDocument::class.java)!!,
            fromClass(dbParams, SaleDocument::class.java)!!,
            fromClass(dbParams, OrderDocument::class.java)!!,
            fromClass(dbParams, PKODocument54Parcelable::class.java)!!,
            fromClass(dbParams, AnketaDocument::class.java)!!,
            fromClass(dbParams, BuyDocument54::class.java)!!,
            fromClass(dbParams, TaskReportDocument::class.java)!!,
            fromClass(dbParams, InventoryDocument::class.java)!!
        )
    }

}
