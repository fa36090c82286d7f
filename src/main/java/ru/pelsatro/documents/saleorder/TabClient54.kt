/*
 * Builds the client tab of a sale order screen in Compose, showing the document title and its
 * header fields, a line with client debt and address, and the document action buttons. Each field
 * handler passes the current state and the new value to the controller and stores the returned
 * state back in the shared MutableState, which recomposes the tab. Firm, client and contract
 * changes run in a coroutine from a remembered scope, while the other handlers write to the state
 * directly. The action buttons call into the hosting SaleOrderActivity.
 */
package ru.pelsatro.documents.saleorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.drarilix.common.TextUtils
import ru.drarilix.common.ui.DateField
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbwidgets.ClientField
import ru.drarilix.multiversion.dbwidgets.ContractField
import ru.drarilix.multiversion.dbwidgets.DiscountField
import ru.drarilix.multiversion.dbwidgets.FirmField
import ru.drarilix.multiversion.dbwidgets.PricetypeField
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.resources.R

/**
 * Stateless apart from the scroll state and coroutine scope: everything shown comes from
 * state.value.doc, and every edit goes back through the controller.
 */
@Composable
fun TabClient54(
    modifier: Modifier = Modifier,
    contextDrariLix: DrariLixContext,
    state: MutableState<SaleOrderState54>,
    controller: SaleOrderController54<SaleOrderState54>,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(4.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Read once per composition for display, while the handlers read state.value at event
        // time, so each change is applied to the latest state rather than to this snapshot.
        val doc = state.value.doc

        Text(
            "${doc.docInfo.descr} ${stringResource(R.string.numberSymbol)} ${doc.number}",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        // Coroutines launched here are cancelled when the tab leaves composition, so a pending
        // firm, client or contract update is then never written to state.
        val scope = rememberCoroutineScope()
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DateField(
                modifier = Modifier,
                label = stringResource(R.string.date),
                value = doc.date,
                readOnly = !doc.Editable(),
                onChange = { value ->
                    state.value = controller.setDocDate(state.value, value)
                }
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unlike the other inputs, the checkbox gets no readOnly or enabled flag from
                // doc.Editable(), so it can still be toggled.
                Checkbox(
                    checked = doc.passable,
                    onCheckedChange = { value ->
                        state.value = controller.setPassable(state.value, value)
                    },
                )
                Text(stringResource(R.string.checkOther))
            }
        }
        FirmField(
            modifier = Modifier.fillMaxWidth(),
            context = contextDrariLix,
            readOnly = !doc.Editable(),
            value = doc.firm,
            onValueChanged = { value ->
                scope.launch {
                    // The assignment happens when the coroutine finishes, after the callback has
                    // returned.
                    state.value = controller.setFirm(state.value, value)
                }
            }
        )
        ClientField(
            modifier = Modifier.fillMaxWidth(),
            context = contextDrariLix,
            readOnly = !doc.Editable(),
            value = doc.client,
            onChanged = { value ->
                scope.launch {
                    state.value = controller.setClient(state.value, value, "")
                }
            }
        )
        // getClientInfo runs its queries during composition, so they run again every time this tab
        // recomposes.
        Text(
            text = getClientInfo(contextDrariLix, doc.client, doc.contract),
            style = MaterialTheme.typography.bodySmall
        )
        // The firm and client Ids are passed along with the contract, so the contract field
        // follows whatever firm and client the document currently holds.
        ContractField(
            modifier = Modifier.fillMaxWidth(),
            contextDrariLix = contextDrariLix,
            readOnly = !doc.Editable(),
            idFirm = doc.firm.Id,
            idClient = doc.client.Id,
            value = doc.contract,
            onChanged = { value ->
                scope.launch {
                    state.value = controller.setContract(state.value, value)
                }
            }
        )
        PricetypeField(
            modifier = Modifier.fillMaxWidth(),
            contextDrariLix = contextDrariLix,
            readOnly = !doc.Editable(),
            value = doc.priceType,
            onChanged = { value ->
                state.value = controller.setPriceType(state.value, value)
            }
        )
        DiscountField(
            modifier = Modifier.fillMaxWidth(),
            context = contextDrariLix,
            readOnly = !doc.Editable(),
            value = doc.discount,
            onValueChanged = { value ->
                state.value = controller.setDiscount(state.value, value)
            }
        )
        // A safe cast: if the context is not a SaleOrderActivity, screen is null and all three
        // button actions do nothing.
        val screen = contextDrariLix.context as? SaleOrderActivity
        DocButtons(doc, { screen?.sendDoc() }, { screen?.reactivateDoc() }, { screen?.backgroundSendDoc() })

    }

}

/**
 * Shows buttons only; the actions are the lambdas supplied by the caller.
 */
@Composable
private fun DocButtons(document: DrariLixDocument, onSend: () -> Unit, onReactivate: () -> Unit, onBackgroundSend: () -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceAround
    ) {
        // None means the document is sent in the foreground, so send and reactivate are offered
        // together (a sent document offers only reactivate). Any other mode shows only the
        // parallel send button.
        when (document.backgroundSend) {
            BackgroundSend.None -> {
                // A document already marked sent offers no send button in this mode.
                if (!document.sent) Button(
                    onClick = onSend
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
                }
                // Enabled only when the document is no longer editable, so reactivation is
                // possible only for a locked document.
                Button(
                    onClick = onReactivate,
                    enabled = !document.Editable(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) {
                    Text(stringResource(R.string.reactivate))
                    Icon(Icons.Default.LockOpen, contentDescription = stringResource(R.string.docOpen))
                }
            }

            else -> {
                Button(
                    onClick = onBackgroundSend,
                    enabled = (document.backgroundSend != BackgroundSend.NotConfirmedSend)
                ) {
                    Text(stringResource(R.string.parallelSend))
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
                }
            }
        }
    }
}

/**
 * Информация о клиенте: долг и адрес
 */
private fun getClientInfo(contextDrariLix: DrariLixContext, client: Client, contract: Contract): AnnotatedString {
    // With a void client, no query is run and the text is empty.
    if (client.isVoid()) return AnnotatedString("")
    val cursor = contextDrariLix.db.rawQuery("SELECT Debt,Address FROM Clients WHERE ID=?",
        arrayOf<String?>(client.Id)
    )
    var debt = ""
    var address = ""
    // Only the first row is read; if the client is not found, debt and address stay empty strings.
    if (cursor.moveToNext()) {
        debt = cursor.getString(0)
        address = cursor.getString(1)
    }
    cursor.close()
    // The contract query also filters on the client, so a contract that belongs to another client
    // finds no row and leaves the client's debt in place.
    if (!contract.isVoid()) {
        // Долг по договору заменяет долг клиента
        val cur2 = contextDrariLix.db.rawQuery("SELECT Debt FROM Contracts WHERE ID=? AND Client=?",
            arrayOf<String?>(contract.Id, client.Id)
        )
        if (cur2.moveToNext()) {
            debt = cur2.getString(0)
        }
        cur2.close()
    }

    // 63 = Html.FROM_HTML_MODE_COMPACT
    return TextUtils.htmlToAnnotatedString("<p>$debt</p>$address", 63)
}
