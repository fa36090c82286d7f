/*
 * Edits a cash receipt through a state object: widget listeners ask PKOController54 for a changed
 * PKOState54, setNewState stores it, and render copies it back into the widgets. init must run
 * first, because it inflates the binding and creates the controller that the listeners use.
 * onCreate then prefers a state saved across recreation over the one built from the intent.
 * isRendering stops the listeners from reacting to values that render itself pushes. The printing
 * callbacks read the current state's document, and print results are kept by saving a modified
 * copy of that document.
 */
package ru.pelsatro.documents.pko

import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.text.InputType
import android.view.View
import java.util.Date
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils
import ru.drarilix.multiversion.documents.Warning
import ru.drarilix.print.PrintableDocument
import ru.drarilix.print.PrintableDocumentCheck
import ru.pelsatro.documents.DocumentActivity
import ru.pelsatro.documents.DocumentActivityHelper

/**
 * Cash receipt (ПКО) screen. The state ([PKOState54]) is made by [init] from the intent (actions
 * "New", "Open", "Import"), changed only through the [controller] and shown by [render]. The
 * document is printed (print forms, fiscal receipt) through [printable].
 */
open class PKOActivity : DocumentActivity() {

    /**
     * Created in init; every listener and print callback that changes the document goes through
     * it.
     */
    protected lateinit var controller: PKOController54

    /**
     * lateinit: any access before init has run throws.
     */
    lateinit var bindingLayout: PkoLayoutBinding54

    /**
     * Null until onCreate assigns it; every reader below returns early or does nothing on null.
     */
    open var state: PKOState54? = null

    /** Set while [render] fills the widgets, so their listeners ignore the values it sets. */
    private var isRendering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When init fails, the error is logged and shown, the activity finishes, and onCreate
        // returns before any listener is bound.
        val result = init()
        result.onFailure { e ->
            Log.logError(e)
            Log.alertError(this, e)
            finish()
            return
        }
        // After a recreation the saved state wins over the one built from the intent.
        state = if (savedInstanceState?.containsKey("State") == true) restoreState(savedInstanceState)
        else result.getOrNull()
        // The base class field doc is kept pointing at the current state's document; setNewState
        // keeps it in sync later.
        doc = state?.doc

        // Listeners are bound before the first render; isRendering keeps them quiet while that
        // render fills the widgets.
        bindListeners()
        render()
    }

    /** Inflates the layout, makes the controller and the state of the document from the intent. */
    protected open fun init(): Result<PKOState54> {
        bindingLayout = PkoLayoutBinding54(layoutInflater)
        setContentView(bindingLayout.root)
        controller = PKOController54(this)

        // map runs only on success, so a failed createDoc reaches onCreate unchanged.
        return controller.createDoc(contextDrariLix, intent).map { created ->
            var state = created
            // The flag is taken before the client and requisite defaults are applied and put back
            // at the end, so those automatic changes do not count as user edits.
            val isModified = state.isModified
            // A new receipt for the client passed by the caller.
            val idClient = intent.getStringExtra("Client")
            // The Client extra is honoured only for the New action; Open and Import ignore it.
            if (idClient != null && intent.action == "New") {
                // Both !! throw when no current database is set.
                state = controller.changeClient(state, Client.load(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, idClient))
            }
            // Requisites get their default values for this document and header table before the
            // first render.
            state = controller.changeReq(
                state, RequisitesUtils.updateDefaultValues(dbParams, db, state.doc.requisites, state.doc, state.doc.headerTable.Id)
            )
            // updateClientInfo fills the client text shown under the fields.
            controller.updateClientInfo(state.with(isModified = isModified))
        }
    }

    /**
     * The cast throws if the bundle holds another Parcelable under "State".
     */
    protected open fun restoreState(savedInstanceState: Bundle): PKOState54 =
        savedInstanceState.getParcelable<Parcelable>("State")!! as PKOState54

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is stored when no state was ever built.
        state?.let { outState.putParcelable("State", it) }
    }

    /** Stores the new state and shows it. */
    protected open fun setNewState(newState: PKOState54) {
        // The state, doc and modified flag are all updated before render, so the base class sees
        // the same document that is shown.
        state = newState
        doc = newState.doc
        this.isModified = newState.isModified
        render()
    }

    protected open fun bindListeners() {
        val b = bindingLayout
        b.widgetSum.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        b.widgetDocDate.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            // A cleared date becomes the current time.
            if (!isRendering) setNewState(controller.changeDate(s, b.widgetDocDate.get() ?: Date()))
        }
        b.widgetFirm.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            val firm = b.widgetFirm.get()
            // An empty selection is ignored, and the document keeps its firm.
            if (!isRendering && firm != null) setNewState(controller.changeFirm(s, firm))
        }
        b.widgetClient.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            val client = b.widgetClient.get()
            if (isRendering || client == null) return@setOnSelectedListener
            try {
                // When the location check throws, the state stays as it was, and render puts the
                // old client back into the widget.
                helper.checkClientLocation(contextDrariLix, client)
                setNewState(controller.changeClient(s, client))
            } catch (e: MessageException) {
                Log.alertError(this, e.message)
                render()
            }
        }
        b.widgetContract.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            val contract = b.widgetContract.get()
            if (!isRendering && contract != null) setNewState(controller.changeContract(s, contract))
        }
        b.widgetDocReason.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            // A value that is not DocReasons is ignored.
            val reasons = b.widgetDocReason.get() as? DocReasons
            if (!isRendering && reasons != null) setNewState(controller.changeDocReasons(s, reasons))
        }
        b.widgetSum.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            if (isRendering) return@setOnSelectedListener
            // Unparsable or empty text counts as 0.0. A new state is made only when the sum really
            // differs, so an empty field over a zero sum changes nothing.
            val sum = Formatter.parseDoubleOrNull(b.widgetSum.text.toString()) ?: 0.0
            if (sum != s.doc.sum) setNewState(controller.changeSum(s, sum))
        }
        b.widgetPassable.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            // A null check state counts as false.
            if (!isRendering) setNewState(controller.changePassable(s, b.widgetPassable.get() == true))
        }
        b.widgetComment.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            val comment = b.widgetComment.text.toString()
            // Comparing first avoids marking the document modified for events that leave the text
            // unchanged.
            if (!isRendering && comment != s.doc.comment) setNewState(controller.changeComment(s, comment))
        }
        b.widgetReq.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            // A null value is stored as an empty requisite string.
            if (!isRendering) setNewState(controller.changeReq(s, b.widgetReq.get() ?: ""))
        }
        // A photo taken or deleted changes the receipt; its Photos rows are written when the receipt is saved.
        b.widgetPhotos.setOnSelectedListener {
            val s = state ?: return@setOnSelectedListener
            // Only the modified flag changes; the photos are written by saveDoc or trySaveDoc.
            if (!isRendering) setNewState(s.with(isModified = true))
        }
        // Sending starts only after a successful save; saveDoc also returns true when there is
        // nothing to save.
        b.buttonSend.setOnClickListener { if (saveDoc()) onSendClick.onClick(it) }
        b.buttonBackgroundSend.setOnClickListener { if (saveDoc()) onBackgroundSendClick.onClick(it) }
        // Stopping a background send needs no save.
        b.buttonStopBackgroundSend.setOnClickListener(onStopBackgroundSendClick)
    }

    /** Shows the state: the fields of the document, the text about the client, the error. */
    protected open fun render() {
        val state = this.state ?: return
        val document = state.doc
        val b = bindingLayout
        // try/finally clears the flag even when a widget throws, otherwise every listener would
        // stay muted.
        isRendering = true
        try {
            // Heading text: the document kind, then its number.
            b.textDocNum.text = document.docInfo.descr + " №" + document.formatDocNumber(true)
            b.widgetDocDate.set(document.date)
            b.widgetFirm.set(document.firm)
            b.widgetClient.set(document.client)
            // The contract widget is narrowed to the firm and client before its value is set.
            b.widgetContract.setFirmId(document.firm.Id)
            b.widgetContract.setClientId(document.client.Id)
            b.widgetContract.set(document.contract)
            b.widgetDocReason.set(document.docReasons)
            // A zero sum shows as an empty field.
            val sumText = if (document.sum == 0.0) "" else Formatter.formatSum(resources, document.sum, false, false)
            // The field is rewritten only when its text parses to a different sum. For example, a
            // typed "100" over a sum of 100.0 is left as the user wrote it.
            if (Formatter.parseDoubleOrNull(b.widgetSum.text.toString()) != document.sum) b.widgetSum.set(sumText)
            b.widgetPassable.set(document.passable)
            // The same comparison keeps typed comment text in place when it already matches.
            if (b.widgetComment.text.toString() != document.comment) b.widgetComment.set(document.comment)
            b.widgetReq.linkedObject = document
            b.widgetReq.set(document.requisites)
            b.widgetPhotos.set(document)
            b.textAboutClient.text = state.clientInfo
            b.textAboutClient.visibility = if (state.clientInfo.isEmpty()) View.GONE else View.VISIBLE

            // A document that is no longer editable gets the listed fields and the send button
            // disabled.
            val editable = document.Editable()
            listOf<View>(b.widgetDocDate, b.widgetFirm, b.widgetClient, b.widgetContract, b.widgetDocReason,
                b.widgetSum, b.widgetPassable, b.widgetComment, b.widgetReq, b.buttonSend)
                .forEach { it.isEnabled = editable }
        } finally {
            isRendering = false
        }
        // The error is cleared from the state before the alert, so a later render does not show it
        // again. It is assigned directly to avoid another render.
        state.error?.let {
            this.state = state.with(error = null)
            Log.alertError(this, it)
        }
    }

    /**
     * Saves a changed document before it is sent; false (after telling the user why) when it
     * cannot be saved. Closing the screen asks to save (DocumentActivity.finish).
     */
    protected open fun saveDoc(): Boolean {
        // With no state there is nothing to save, and sending may go on.
        val state = this.state ?: return true
        // Unchanged or no longer editable documents are not saved.
        if (!state.isModified || !state.doc.Editable()) return true
        return try {
            // controller.save throws MessageException on failed checks; the photos are written
            // only after the document itself is saved.
            setNewState(controller.save(state))
            bindingLayout.widgetPhotos.save()
            true
        } catch (e: MessageException) {
            Log.alertError(this, e.message)
            false
        }
    }

    /** Saving from the close question or before printing writes the photos taken too. */
    override fun trySaveDoc(warnings: MutableList<Warning>) {
        // The base save runs first, then the photos taken are written.
        super.trySaveDoc(warnings)
        bindingLayout.widgetPhotos.save()
    }

    // ---- printing ------------------------------------------------------------------------------

    /** Number of printed rows: one per basis document. */
    open val rowCount: Int
        get() = state?.doc?.docReasons?.count ?: 0

    /**
     * Prints the document type and the agent name. A failed agent query is only logged, so
     * printing goes on without it.
     */
    open fun onStartDocument(calc: ExpressionEvaluator, filterRow: String?) {
        val document = state?.doc ?: return
        calc.setVariable("Doc", "Type", document.headerTable.Id)
        try {
            db.rawQuery("SELECT DESCR FROM Agents WHERE ID=?", arrayOf(dbParams.agentCode.toString())).use { cursor ->
                if (cursor.moveToNext()) calc.setVariable("Agent", "Descr", cursor.getString(0))
            }
        } catch (e: Exception) {
            Log.logError(e)
        }
    }

    /**
     * Header variables for the print forms; a void contract prints an empty name.
     */
    open fun setDocHeaderVariables(calc: ExpressionEvaluator) {
        val document = state?.doc ?: return
        calc.setVariable("Doc", "Descr", document.docInfo.descr)
        calc.setVariable("Doc", "Number", document.formatDocNumber(true))
        calc.setVariable("Doc", "Date", Formatter.formatDate(this, document.date))
        calc.setVariable("Doc", "DateLong", Formatter.formatDateLong(this, document.date))
        calc.setVariable("Doc", "Sum", document.sum)
        calc.setVariable("Doc", "Comment", document.comment)
        calc.setVariable("Doc", "NumberBarcode", document.getNumberBarcode())
        calc.setVariable("Contract", "Name", if (document.contract.isVoid) "" else document.contract.Descr)

        val client = document.client
        calc.setVariable("Client", "OfficialName", client.officialName)
        calc.setVariable("Client", "Address", client.address)
        calc.setVariable("Client", "OfficialAddress", client.officialAddress)
        calc.setVariable("Client", "PaymentReq", client.paymentReq)
        calc.setVariable("Client", "INN", client.inn)
        calc.setVariable("Client", "KPP", client.kpp)

        val firm = document.firm
        calc.setVariable("Firm", "OfficialName", firm.officialName)
        calc.setVariable("Firm", "OfficialAddress", firm.officialAddress)
        calc.setVariable("Firm", "PaymentReq", firm.paymentReq)
        calc.setVariable("Firm", "INN", firm.inn)
        calc.setVariable("Firm", "KPP", firm.kpp)
        calc.setVariable("Firm", "Rukovod", firm.rukovod)
        calc.setVariable("Firm", "Bookkeeper", firm.bookkeeper)

        // The document requisites are added under the Doc prefix as well.
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, document.requisites, document.headerTable.Id, calc, "Doc")
    }

    open fun setDocRowVariables(rowIndex: Int, calc: ExpressionEvaluator) {
        // When there are no basis documents or no reason at this index, no row variables are set.
        val reason = state?.doc?.docReasons?.getDocReason(rowIndex) ?: return
        calc.setVariable("Row", "Descr", reason.Descr)
        calc.setVariable("Row", "Number", reason.number)
        calc.setVariable("Row", "Date", reason.date)
        calc.setVariable("Row", "Sum", reason.sum)
        calc.setVariable("Row", "Debt", reason.debt)
    }

    /** The receipt reached the buyer this way; 5.4 keeps nothing of it. */
    open fun onRecipient(recipient: BuyerCheckRecipient) {}

    /** The fiscal number of the receipt is kept in the document, which is saved. */
    open fun onCheckNumber(checkNumber: String) {
        val state = this.state ?: return
        try {
            // On a save error the alert is shown, and the state keeps the document without the
            // check number.
            setNewState(controller.save(state.with(doc = state.doc.copy { it.printedCheck = checkNumber })))
        } catch (e: MessageException) {
            Log.alertError(this, e.message)
        }
    }

    /** A printed document is saved as printed. */
    open fun onPrintComplete() {
        // Marks the current document as printed and saves it, the same way as onCheckNumber.
        val state = this.state ?: return
        try {
            setNewState(controller.save(state.with(doc = state.doc.copy { it.printed = true })))
        } catch (e: MessageException) {
            Log.alertError(this, e.message)
        }
    }

    /**
     * The base printing code uses this object to fill the forms and the fiscal receipt.
     */
    override fun getPrintableDocument(): PrintableDocument = printable

    /** The receipt is printed from the menu (its print forms and the buyer's check). */
    override fun createOptionsMenu(menu: Menu): Menu {
        // All items of the anketa_54 menu are hidden except menuPrint.
        menuInflater.inflate(ru.pelsatro.R.menu.anketa_54, menu)
        for (i in 0 until menu.size()) menu.getItem(i).isVisible = menu.getItem(i).itemId == ru.pelsatro.R.id.menuPrint
        return menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ru.pelsatro.R.id.menuPrint) {
            // Starts printing; the printing code then calls the printable callbacks below.
            printDocument()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The document as the printer and the fiscal register see it. */
    val printable: PrintableDocumentCheck = object : PrintableDocumentCheck {
        // The document type passed in goes to the filterRow parameter, which onStartDocument does
        // not read.
        override fun onStartDocument(evaluator: ExpressionEvaluator, docType: String?) =
            this@PKOActivity.onStartDocument(evaluator, docType)
        // Page-level hooks do nothing; only document, header and row variables are filled.
        override fun onStartPage(pageNumber: Int, evaluator: ExpressionEvaluator) {}
        override fun getRowCount(): Int = this@PKOActivity.rowCount
        override fun setDocHeaderVariables(evaluator: ExpressionEvaluator) =
            this@PKOActivity.setDocHeaderVariables(evaluator)
        override fun setDocRowVariables(rowIndex: Int, evaluator: ExpressionEvaluator) =
            this@PKOActivity.setDocRowVariables(rowIndex, evaluator)
        override fun setDocFooterVariables(evaluator: ExpressionEvaluator) {}
        override fun setPageHeaderVariables(evaluator: ExpressionEvaluator) {}
        override fun setPageFooterVariables(evaluator: ExpressionEvaluator) {}
        // Completion saves the document as printed through onPrintComplete.
        override fun onComplete() = onPrintComplete()
        // An empty string means no fiscal check number is stored yet.
        override fun getCheckNumber(): String = state?.doc?.printedCheck ?: ""
        override fun onCheckNumber(checkNumber: String) = this@PKOActivity.onCheckNumber(checkNumber)
        override fun onRecipient(buyerCheckRecipient: BuyerCheckRecipient) =
            this@PKOActivity.onRecipient(buyerCheckRecipient)
    }
}
