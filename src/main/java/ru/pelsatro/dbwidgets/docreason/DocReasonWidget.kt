/*
 * Shows a DocReasons value in an outlined field and lets the user change it from a multi-choice
 * dialog. The dialog's options come from the document of the enclosing DocumentActivity, found by
 * walking the context chain. The ticked ids are joined into one id and loaded back as a
 * DocReasons, which goes to the before-select listener and is then stored and reported. The value
 * reaches its binding through either a reflected field or a setter, whichever Bind was called
 * last.
 */
package ru.pelsatro.dbwidgets.docreason

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import java.lang.reflect.Field
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Formatter
import ru.drarilix.common.widgets.DrariLixWidget
import ru.drarilix.common.widgets.OnBeforeSelectListener
import ru.drarilix.common.widgets.OnSelectedListener
import ru.drarilix.common.widgets.OutlinedFieldWidget
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DocUtil
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.resources.R
import ru.pelsatro.documents.DocumentActivity

/**
 * The basis documents of a document (a PKO, for example): the names of the chosen bases are shown
 * in one field, and a tap offers the bases of the document's table for its client, contract and
 * firm (taken from the document of the screen) to tick. The value is a [DocReasons]. A choice of
 * the user is written to the binding and reported through OnSelectedListener.
 */
class DocReasonWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), DrariLixWidget {

    private val field = OutlinedFieldWidget(context)
    /**
     * The shown value; null shows an empty field.
     */
    private var value: DocReasons? = null

    private var selectedListener: OnSelectedListener? = null
    private var beforeSelectListener: OnBeforeSelectListener? = null
    private var bindObject: Any? = null
    private var bindField: Field? = null
    /**
     * Set only by the getter/setter form of Bind; while it is set, store uses it instead of the
     * reflected field.
     */
    private var bindSetter: ((Any) -> Unit)? = null

    init {
        addView(field, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        field.setOnClickListener { choose() }
    }

    /**
     * Walks the ContextWrapper chain, since the view's context may wrap the activity; outside a
     * DocumentActivity there is no document and choose does nothing.
     */
    private fun document(): DrariLixDocument? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is DocumentActivity) return c.getDoc()
            c = c.baseContext
        }
        return null
    }

    private fun choose() {
        if (!isEnabled) return
        val params = Globals.CurrentDatabase ?: return
        val ctx = DrariLixContext(context, params, params.Database!!)
        val doc = document() ?: return
        // Header fields that are missing or of another type become empty objects, so they do not
        // restrict the bases offered.
        val client = DocUtil.getDocumentField(doc, "Client") as? Client ?: Client.getEmpty(ctx)
        val contract = DocUtil.getDocumentField(doc, "Contract") as? Contract ?: Contract.load(ctx, "", "", "")
        val firm = DocUtil.getDocumentField(doc, "Firm") as? Firm ?: Firm.load(ctx, "")
        val reasons = DocReasons.getAll(ctx, doc.headerTable.Id, doc.date, client, contract, firm, 0)
        // The current id holds the chosen ids joined by the separator; splitting it gives the set
        // that pre-ticks the dialog.
        val current = (value?.Id ?: "").split(DocReasons.SEPARATOR).toSet()
        val checked = BooleanArray(reasons.size) { current.contains(reasons[it].Id) }
        val titles = reasons.map {
            "${it.Descr} (${Formatter.formatSum(resources, it.debt, true, false)})" as CharSequence
        }.toTypedArray()
        val builder = AlertDialogBuilder(context)
        builder.setMultiChoiceItems(titles, checked) { _, which, isChecked -> checked[which] = isChecked }
        builder.setPositiveButton(R.string.ok) { _, _ ->
            val id = reasons.indices.filter { checked[it] }.joinToString(DocReasons.SEPARATOR.toString()) { reasons[it].Id }
            val newValue = DocReasons.load(ctx, id)
            // Only an explicit false from the listener cancels; with no listener the choice goes
            // ahead.
            if (beforeSelectListener?.onBeforeSelect(this, newValue) == false) return@setPositiveButton
            set(newValue)
            selectedListener?.onSelected(this)
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun show() {
        field.setText(value?.Descr ?: "")
    }

    private fun store() {
        val v = value ?: return
        try {
            // Invoking the setter returns Unit, which is non-null, so the reflected field is
            // written only when there is no setter.
            bindSetter?.invoke(v) ?: bindField?.set(bindObject, v)
        } catch (e: Exception) {
            // A field of another type is left as it was.
        }
    }

    override fun Bind(obj: Any, field: Field) {
        bindObject = obj
        bindField = field
        bindSetter = null
        // A field holding anything but a DocReasons shows as empty.
        value = field.get(obj) as? DocReasons
        show()
    }

    override fun Bind(getter: () -> Any, setter: (Any) -> Unit) {
        // Each Bind clears the other form's target, so store writes to one place only.
        bindObject = null
        bindField = null
        bindSetter = setter
        value = getter() as? DocReasons
        show()
    }

    /** Shows the bases (a DocReasons) and writes them to the binding, without reporting it. */
    override fun set(obj: Any?) {
        value = obj as? DocReasons
        show()
        store()
    }

    override fun get(): Any? = value

    override fun setOnSelectedListener(listener: OnSelectedListener) {
        selectedListener = listener
    }

    override fun setOnBeforeSelectListener(listener: OnBeforeSelectListener) {
        beforeSelectListener = listener
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The inner field is disabled as well, and choose also checks isEnabled.
        field.isEnabled = enabled
    }

    override fun setHint(hint: String) {
        field.setHint(hint)
    }

    override fun setError(error: String) {
        field.setError(error)
    }
}
