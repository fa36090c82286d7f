/*
 * Supplies the base DocReasonsAdapter with a lookup from header table id to DocInfo, built from
 * every DocInfo that DocInfoFactory returns for the current database parameters.
 */
package ru.belrorex.dbwidgets.docreason

import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.belrorex.documents.DocInfoFactory
import java.util.Date
import java.util.LinkedHashMap

class DocReasonsAdapter constructor(
    contextDrarilix: DrariLixContext, tableId: Int, idPko: Int, date: Date?, client: Client,
    contract: Contract, firm: Firm, typeReason: Int, isSelectable: Boolean
) : ru.pelsatro.dbwidgets.docreason.DocReasonsAdapter(
    contextDrarilix, tableId, idPko, date, client, contract, firm, typeReason, isSelectable
) {

    override fun prepareDocInfo(): MutableMap<Int, DocInfo> {
        val docInfoFactory = DocInfoFactory()
        val docInfos = docInfoFactory.getAll(contextDrarilix.dbParams)
        //Чтобы избежать перехеширования
        val size = kotlin.math.max((docInfos.size / 0.75 + 1).toInt(), 16)
        // LinkedHashMap keeps the factory's order; if two infos share a header table id, the later
        // one replaces the earlier.
        val docTypeDocInfoMap = LinkedHashMap<Int, DocInfo>(size)
        for (docInfo in docInfos) {
            docTypeDocInfoMap[docInfo.headerTable.Id] = docInfo
        }
        return docTypeDocInfoMap
    }

}
