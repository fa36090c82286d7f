/*
 * Shows the client's questionnaire form through an inflated view and keeps the answers in the
 * document. The view is set up again only when the form text, the client or the editability
 * changes. Each change of an answer writes the serialised answers into the document and puts in a
 * copied state flagged as modified.
 */
package ru.pelsatro.documents.saleorder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import android.view.LayoutInflater
import java.io.ByteArrayInputStream
import ru.drarilix.common.Log
import ru.pelsatro.R
import ru.pelsatro.dbwidgets.AnketaWidget

/**
 * The questionnaire tab of the sales order: the client's questionnaire form (doc.clientAnketaForm)
 * filled with the answers kept in the document (doc.formAnswer). Every change of an answer is
 * serialised back into the document.
 */
@Composable
fun TabAnketa54(state: MutableState<SaleOrderState54>, modifier: Modifier = Modifier) {
    val doc = state.value.doc
    val form = doc.clientAnketaForm ?: ""
    val client = doc.client
    val editable = doc.Editable()
    AndroidView(
        modifier = modifier,
        factory = { context ->
            LayoutInflater.from(context).inflate(R.layout.order_anketa_54, null)
        },
        update = remember(form, client, editable) {
            { view ->
                val anketa = view.findViewById<AnketaWidget>(R.id.anketaMain)!!
                // The listener is detached while loading, so any change events raised as the form
                // and answers are filled in do not mark the document as changed.
                anketa.setOnSomethingChanged(null)
                try {
                    anketa.loadForm(ByteArrayInputStream(form.toByteArray(Charsets.UTF_8)), client)
                    // Reading without observation keeps the state replacement in the listener from
                    // running this block again and reloading the form over the user's input.
                    anketa.load(Snapshot.withoutReadObservation { state.value.doc.formAnswer ?: "" })
                } catch (e: Exception) {
                    Log.logError(e)
                }
                anketa.isEnabled = editable
                anketa.setOnSomethingChanged {
                    state.value.doc.formAnswer = anketa.serialize()
                    state.value = state.value.copy(isModified = true, isAnketaChanged = true)
                }
            }
        }
    )
}
