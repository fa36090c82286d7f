package ru.belrorex.documents

import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R
import ru.belrorex.documents.pko.PKOActivity
import ru.belrorex.documents.pko.PKODocument55
import ru.belrorex.documents.pko.PKODocument55Parcelable
import ru.belrorex.documents.saleorder.OrderDocument
import ru.belrorex.documents.saleorder.OrderDocumentParcelable
import ru.belrorex.documents.saleorder.SaleDocument
import ru.belrorex.documents.saleorder.SaleDocumentParcelable
import ru.belrorex.documents.saleorder.SaleOrderActivity

/**
 * The documents of 5.5: the same kinds, tables and titles as in 5.4, with the 5.5 classes and
 * screens.
 */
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
                    docClass = OrderDocument::class.java,
                    new = OrderDocument.Companion::New,
                    load = OrderDocument.Companion::Load,
                    activityClass = SaleOrderActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.order),
                    exportPrefix = "Request",
                    headerTable = metadata.Tables["Orders"]!!,
                    tableTable = metadata.Tables["OrderTables"],
                    drawableId = R.drawable.doc_zayavka,
                    photoPrefix = "Заказ"
                )

            SaleDocument::class.java,
            SaleDocumentParcelable::class.java ->
                DocInfo(
                    docClass = SaleDocument::class.java,
                    new = SaleDocument.Companion::New,
                    load = SaleDocument.Companion::Load,
                    activityClass = SaleOrderActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.sale),
                    exportPrefix = "Invoice",
                    headerTable = metadata.Tables["Invoices"]!!,
                    tableTable = metadata.Tables["InvoiceTables"],
                    drawableId = R.drawable.doc_prodaja,
                    photoPrefix = "Продажа"
                )

            // A missing ReceiptInvoices table throws here even when only the list from getAll is
            // wanted, because getAll builds every entry.
            BuyDocument55::class.java,
            BuyDocument55Parcelable::class.java ->
                DocInfo(
                    docClass = BuyDocument55::class.java,
                    new = BuyDocument55.Companion::New,
                    load = BuyDocument55.Companion::Load,
                    activityClass = BuyActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.buy),
                    exportPrefix = "ReceiptInvoice",
                    headerTable = metadata.Tables["ReceiptInvoices"]!!,
                    tableTable = metadata.Tables["ReceiptInvoiceTables"],
                    drawableId = R.drawable.doc_pokupka,
                    photoPrefix = "Покупка"
                )

            // Only the plain class is matched here, so a Parcelable form of this document, if one
            // is passed, falls through to null.
            NewClientDocument::class.java ->
                DocInfo(
                    docClass = NewClientDocument::class.java,
                    new = NewClientDocument::New,
                    load = NewClientDocument::Load,
                    activityClass = NewClientActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.newClient),
                    exportPrefix = "NewClient",
                    headerTable = metadata.Tables["NewClients"]!!,
                    tableTable = null,
                    drawableId = R.drawable.new_client,
                    photoPrefix = "Новый клиент"
                )

            // DocClass is the Parcelable class here, unlike the other entries, so lookups by
            // either PKODocument55 or PKODocument55Parcelable yield a DocInfo whose DocClass is
            // PKODocument55Parcelable.
            PKODocument55::class.java,
            PKODocument55Parcelable::class.java ->
                DocInfo(
                    docClass = PKODocument55Parcelable::class.java,
                    new = PKODocument55.Companion::New,
                    load = PKODocument55.Companion::Load,
                    activityClass = PKOActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.pko),
                    exportPrefix = "PKO",
                    headerTable = metadata.Tables["PKOs"]!!,
                    tableTable = null,
                    drawableId = R.drawable.doc_pko,
                    photoPrefix = "ПКО"
                )

            AnketaDocument::class.java ->
                DocInfo(
                    docClass = AnketaDocument::class.java,
                    new = AnketaDocument::New,
                    load = AnketaDocument::Load,
                    activityClass = AnketaActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.anketa),
                    exportPrefix = "Anketa",
                    headerTable = metadata.Tables["Ankets"]!!,
                    tableTable = metadata.Tables["AnketaTables"],
                    drawableId = R.drawable.doc_ankets,
                    photoPrefix = "Анкета"
                )

            // The title comes straight from the string resource, unlike the other entries, so a
            // per-database title from UserSettings is not applied to task reports.
            TaskReportDocument::class.java ->
                DocInfo(
                    docClass = TaskReportDocument::class.java,
                    new = TaskReportDocument.Companion::New,
                    load = TaskReportDocument.Companion::Load,
                    activityClass = TaskReportActivity::class.java,
                    descr = Globals.context.getString(R.string.taskReport),
                    exportPrefix = "TaskReport",
                    headerTable = metadata.Tables["TaskReports"]!!,
                    tableTable = metadata.Tables["TaskReportPhotos"],
                    drawableId = R.drawable.doc_report,
                    photoPrefix = "Отчёт о выполнении"
                )

            // Inventory is stored in the Inventories table with rows in InventoryTables; its
            // Description differs from the DocumentName.
            InventoryDocument::class.java ->
                DocInfo(
                    docClass = InventoryDocument::class.java,
                    new = InventoryDocument.Companion::New,
                    load = InventoryDocument.Companion::Load,
                    activityClass = InventoryActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.inventory),
                    exportPrefix = "Inventory",
                    headerTable = metadata.Tables["Inventories"]!!,
                    tableTable = metadata.Tables["InventoryTables"],
                    drawableId = R.drawable.doc_inventory,
                    photoPrefix = "Наличие и цены"
                )

            // Van selling: movement, load and unload of the van (5.5 only).
            MovementDocument::class.java ->
                DocInfo(
                    docClass = MovementDocument::class.java,
                    new = MovementDocument.Companion::New,
                    load = MovementDocument.Companion::Load,
                    activityClass = MovementActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.movement),
                    exportPrefix = "Movement",
                    headerTable = metadata.Tables["Movements"]!!,
                    tableTable = metadata.Tables["MovementTables"],
                    drawableId = R.drawable.doc_movement,
                    photoPrefix = "Перемещение"
                )

            LoadDocument::class.java ->
                DocInfo(
                    docClass = LoadDocument::class.java,
                    new = LoadDocument.Companion::New,
                    load = LoadDocument.Companion::Load,
                    activityClass = LoadActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.load),
                    exportPrefix = "Load",
                    headerTable = metadata.Tables["Loads"]!!,
                    tableTable = metadata.Tables["LoadTables"],
                    drawableId = R.drawable.doc_load,
                    photoPrefix = "Загрузка"
                )

            UnloadDocument::class.java ->
                DocInfo(
                    docClass = UnloadDocument::class.java,
                    new = UnloadDocument.Companion::New,
                    load = UnloadDocument.Companion::Load,
                    activityClass = UnloadActivity::class.java,
                    descr = UserSettings.getDocumentTitle(dbParams.Database, R.string.unload),
                    exportPrefix = "Unload",
                    headerTable = metadata.Tables["Unloads"]!!,
                    tableTable = metadata.Tables["UnloadTables"],
                    drawableId = R.drawable.doc_unload,
                    photoPrefix = "Разгрузка"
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
            fromClass(dbParams, PKODocument55Parcelable::class.java)!!,
            fromClass(dbParams, AnketaDocument::class.java)!!,
            fromClass(dbParams, BuyDocument55::class.java)!!,
            fromClass(dbParams, TaskReportDocument::class.java)!!,
            fromClass(dbParams, InventoryDocument::class.java)!!,
            fromClass(dbParams, MovementDocument::class.java)!!,
            fromClass(dbParams, LoadDocument::class.java)!!,
            fromClass(dbParams, UnloadDocument::class.java)!!
        )
    }

}
