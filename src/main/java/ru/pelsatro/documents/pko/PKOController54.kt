package ru.pelsatro.documents.pko

import android.content.Intent
import android.os.Parcelable
import android.text.Html
import java.util.Date
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DrariLixContext

/**
 * Logic of the cash receipt screen. Each method takes the current state and returns the new one;
 * the document inside a state is never changed in place (changes go to a copy of it).
 */
open class PKOController54(protected val activity: PKOActivity) {

    /**
     * Creates the document from the intent: the action "New" creates an empty one (for the task in
     * the "Task" extra), "Open" loads the one with the "ID" extra and "Import" takes the document
     * prepared by the caller in the "Doc" extra (a receipt for basis documents).
     */
    open fun createDoc(contextDrariLix: DrariLixContext, intent: Intent): Result<PKOState54> {
        return try {
            val doc: PKODocument54 = when (intent.action) {
                "Open" -> PKODocument54.Load(contextDrariLix, intent.getIntExtra("ID", 0))
                "Import" -> intent.getParcelableExtra<Parcelable>("Doc") as PKODocument54
                else -> PKODocument54.New(contextDrariLix).also { doc ->
                    doc.New()
                    intent.getStringExtra("Task")?.let { doc.taskId = it }
                }
            }
            // An imported document is new and not saved yet.
            Result.success(newState(doc, intent.action == "Import"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    protected open fun newState(doc: PKODocument54, isModified: Boolean): PKOState54 =
        PKOState54(doc, isModified, "", null)

    /** Another client: his only contract with the firm is taken, otherwise none. */
    open fun changeClient(state: PKOState54, client: Client): PKOState54 {
        val db = activity.contextDrariLix
        val contracts = Contract.getAll(db.dbParams, db.db, state.doc.firm.Id, client.Id)
        val contract = if (contracts.size == 1) contracts[0] else Contract.getEmpty(db).also { it.firmId = state.doc.firm.Id }
        return updateClientInfo(
            state.with(
                doc = state.doc.copy {
                    it.client = client
                    it.contract = contract
                },
                isModified = true
            )
        )
    }

    /** Another firm: the contract must belong to it, so it is chosen again. */
    open fun changeFirm(state: PKOState54, firm: Firm): PKOState54 {
        val db = activity.contextDrariLix
        val contracts = Contract.getAll(db.dbParams, db.db, firm.Id, state.doc.client.Id)
        val contract = if (contracts.size == 1) contracts[0] else Contract.getEmpty(db).also { it.firmId = firm.Id }
        return state.with(
            doc = state.doc.copy {
                it.firm = firm
                it.contract = contract
            },
            isModified = true
        )
    }

    open fun changeContract(state: PKOState54, contract: Contract): PKOState54 =
        state.with(doc = state.doc.copy { it.contract = contract }, isModified = true)

    open fun changeDate(state: PKOState54, date: Date): PKOState54 =
        state.with(doc = state.doc.copy { it.date = date }, isModified = true)

    open fun changeSum(state: PKOState54, sum: Double): PKOState54 =
        state.with(doc = state.doc.copy { it.sum = sum }, isModified = true)

    open fun changePassable(state: PKOState54, passable: Boolean): PKOState54 =
        state.with(doc = state.doc.copy { it.passable = passable }, isModified = true)

    open fun changeComment(state: PKOState54, comment: String): PKOState54 =
        state.with(doc = state.doc.copy { it.comment = comment }, isModified = true)

    open fun changeReq(state: PKOState54, requisites: String): PKOState54 =
        if (requisites == state.doc.requisites) state
        else state.with(doc = state.doc.copy { it.requisites = requisites }, isModified = true)

    /** Basis documents: the sum becomes their outstanding debt. */
    open fun changeDocReasons(state: PKOState54, docReasons: DocReasons): PKOState54 =
        state.with(
            doc = state.doc.copy {
                it.docReasons = docReasons
                if (docReasons.count > 0) it.sum = docReasons.debt
            },
            isModified = true
        )

    /** The text about the client is his debt (it may hold HTML markup). */
    open fun updateClientInfo(state: PKOState54): PKOState54 {
        val debt = state.doc.client.debt
        val info = if (debt.isEmpty()) "" else Html.fromHtml(debt).toString()
        return state.with(clientInfo = info)
    }

    /** Saves the document; a refused save throws and leaves the state unchanged. */
    open fun save(state: PKOState54): PKOState54 {
        state.doc.doSave(false)
        return state.with(isModified = false)
    }
}
