/*
 * Builds the document descriptors (DocInfo) for version 5.5 from a document class. Most kinds
 * reuse the 5.4 descriptor for title, export prefix, tables, icon and photo prefix, and swap in
 * the 5.5 document class, constructors and screen. Movement, load and unload are described here in
 * full from the database metadata. getAll looks up each kind through fromClass, so both depend on
 * the same metadata and 5.4 factory results.
 */
package ru.belrorex.documents

import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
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
 * The documents of 5.5: the kinds of 5.4, with their tables and titles, with the 5.5 classes and
 * screens, and the van-selling documents of 5.5.
 */
class DocInfoFactory: ru.drarilix.multiversion.documents.DocInfoFactory {

    /**
     * A 5.4 factory held for the life of this one; only from54 calls it, to fetch the 5.4
     * descriptor that the 5.5 entries copy.
     */
    private val factory54 = ru.pelsatro.documents.DocInfoFactory()

    /** The 5.4 entry of [cls54] (title, export prefix, tables, icon) for a 5.5 class and screen. */
    private fun from54(dbParams: DatabaseParams, cls54: Class<*>, docClass: Class<*>,
                       new: (DrariLixContext) -> DrariLixDocument, load: (DrariLixContext, Int) -> DrariLixDocument,
                       activityClass: Class<*>): DocInfo? =
        factory54.fromClass(dbParams, cls54)?.let {
            // Every field except the class, the two constructors and the screen is taken from the
            // 5.4 entry. If the 5.4 factory returns null for that class, the 5.5 lookup returns
            // null as well.
            DocInfo(docClass, new, load, activityClass, it.descr, it.exportPrefix, it.headerTable, it.tableTable,
                it.drawableId, it.photoPrefix)
        }

    /**
     * Both the document class and its Parcelable class map to one entry. Any class not listed here
     * gives null.
     */
    override fun fromClass(dbParams: DatabaseParams, cls: Class<*>): DocInfo? {
        // Without metadata every kind gives null, including those copied from 5.4, even though
        // only movement, load and unload read metadata directly.
        val metadata = dbParams.metadata ?: return null
        return when (cls) {

            // The 5.4 order class is the key into the old factory. The 5.5 class is the DocClass
            // that is returned.
            OrderDocument::class.java, OrderDocumentParcelable::class.java ->
                from54(dbParams, ru.pelsatro.documents.saleorder.OrderDocument::class.java, OrderDocument::class.java,
                    OrderDocument.Companion::New, OrderDocument.Companion::Load, SaleOrderActivity::class.java)

            // Sale and order share one screen, SaleOrderActivity, and differ only in their
            // document class and constructors.
            SaleDocument::class.java, SaleDocumentParcelable::class.java ->
                from54(dbParams, ru.pelsatro.documents.saleorder.SaleDocument::class.java, SaleDocument::class.java,
                    SaleDocument.Companion::New, SaleDocument.Companion::Load, SaleOrderActivity::class.java)

            // The 5.5 buy document takes its title and tables from the 5.4 BuyDocument54 entry.
            BuyDocument55::class.java, BuyDocument55Parcelable::class.java ->
                from54(dbParams, ru.pelsatro.documents.BuyDocument54::class.java, BuyDocument55::class.java,
                    BuyDocument55.Companion::New, BuyDocument55.Companion::Load, BuyActivity::class.java)

            // Here and in the next three entries, only the plain document class is matched.
            // Looking up any other class for these kinds gives null.
            NewClientDocument::class.java ->
                from54(dbParams, ru.pelsatro.documents.NewClientDocument::class.java, NewClientDocument::class.java,
                    NewClientDocument::New, NewClientDocument::Load, NewClientActivity::class.java)

            // DocClass is the Parcelable class here, unlike the other entries, so lookups by
            // either PKODocument55 or PKODocument55Parcelable yield a DocInfo whose DocClass is
            // PKODocument55Parcelable.
            PKODocument55::class.java, PKODocument55Parcelable::class.java ->
                from54(dbParams, ru.pelsatro.documents.pko.PKODocument54::class.java, PKODocument55Parcelable::class.java,
                    PKODocument55.Companion::New, PKODocument55.Companion::Load, PKOActivity::class.java)

            // The constructors are referenced on the class itself, not on a Companion as for the
            // order and sale documents.
            AnketaDocument::class.java ->
                from54(dbParams, ru.pelsatro.documents.AnketaDocument::class.java, AnketaDocument::class.java,
                    AnketaDocument::New, AnketaDocument::Load, AnketaActivity::class.java)

            // The task report keeps the 5.4 title and tables, paired with the 5.5 screen.
            TaskReportDocument::class.java ->
                from54(dbParams, ru.pelsatro.documents.TaskReportDocument::class.java, TaskReportDocument::class.java,
                    TaskReportDocument.Companion::New, TaskReportDocument.Companion::Load, TaskReportActivity::class.java)

            // The inventory works the same way: 5.4 descriptor, 5.5 document and screen.
            InventoryDocument::class.java ->
                from54(dbParams, ru.pelsatro.documents.InventoryDocument::class.java, InventoryDocument::class.java,
                    InventoryDocument.Companion::New, InventoryDocument.Companion::Load, InventoryActivity::class.java)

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

            // As with movement, the header table is required and `!!` throws if metadata has no
            // Loads table. The row table may be null.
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

            // This entry has the same shape as load: it throws without an Unloads table and allows
            // a null UnloadTables.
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
     * Lists all eleven kinds in this order. Because of `!!`, missing metadata or any missing 5.4
     * entry makes the call throw instead of returning a shorter array.
     */
    override fun getAll(dbParams: DatabaseParams): Array<DocInfo> {
        // PKO is looked up by its Parcelable class. That class is also the DocClass the PKO entry
        // returns.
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
