/*
 * Recomputes the rest of every goods row through the context's database model, passing the firm,
 * the document id to skip and the storage-in-table flag through unchanged.
 */
package ru.drarilix.multiversion.utils

import ru.drarilix.multiversion.database.DbModel
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext

object DataBaseUtils {

    fun updateSaleOrderRests(contextDrariLix: DrariLixContext, storage: Storage?, firm: Firm?, skipDocId: String,
                             isStorageInTable: Boolean, rows: Collection<GoodRow>) {
        val contextRest = DbModel.ContextRest(contextDrariLix.db)
        for (row in rows) {
            // A non-null storage argument overrides each row's own storage; with null, each row is
            // looked up in the storage it already carries.
            row.rest = if (storage != null) contextDrariLix.dbModel.getRest(row.good, storage, firm, skipDocId, isStorageInTable)
            else contextDrariLix.dbModel.getRest(row.good, row.storage, firm, skipDocId, isStorageInTable)
        }
    }


}
