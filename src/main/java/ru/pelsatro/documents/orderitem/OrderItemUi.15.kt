package ru.pelsatro.documents.orderitem

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TableLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.collections.firstOrNull
import kotlin.text.replace
import ru.drarilix.common.MoneyUtils
import ru.drarilix.common.TextUtils
import ru.drarilix.common.ui.NumberInfoField
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.dbobjects.Discount
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

/**
 * Compose rows for the order item screen, grouped as companion functions.
 */
class OrderItemUi {
    companion object {

        @Composable
        internal fun SumRowPortrait(contextDrariLix: DrariLixContext, unit: GoodUnit, discount: Discount, count: Double?, priceBase: Double) {
            // The row only shows the sum. The entered count is not changed here.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Price per unit times count, rounded, then reduced by the discount
                val price = unit.coef * priceBase
                // A null count counts as zero, so the sum is zero before the discount. The
                // rounding happens before the discount is applied, e.g. coef 6, priceBase 10.5,
                // count 2 gives price 63.0 and sum 126.0.
                val sum = MoneyUtils.roundMoney(price * (count ?: 0.0))
                val discountValue = discount.discount
                val sumText = Formatter.formatSum(contextDrariLix, MoneyUtils.applyDiscount(sum, discountValue), true, false)
                NumberInfoField(modifier = Modifier
                    .weight(0.5f)
                    .semantics { contentDescription = "Sum" },
                    label = stringResource(id = R.string.labelSum) + ", " + contextDrariLix.currency.symbol,
                    value = sumText)
                // Keeps the sum field at half of the row width
                Box(Modifier.weight(0.5f))
            }
        }

        @Composable
        internal fun RequisitesRow(
            options: OrderItemActivityCompose.Companion.Options,
            good: Good,
            unit: GoodUnit,
            requisites: String?,
            onRequisitesChanged: (String) -> Unit
        ) {
            // With null requisites no widget is created at all.
            if (requisites != null) {
                val modifier = Modifier.fillMaxWidth()
                AndroidView(
                    modifier = modifier,
                    factory = { context ->
                        RequisitesWidget(context).apply {
                            layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                            setDisableKeyboardOnNumbers(false)
                            id = ru.pelsatro.R.id.requisitesInOrderItem
                            setOnSelectedListener {
                                // Reports the widget's current value back to the caller, which
                                // owns the requisites state.
                                onRequisitesChanged(get())
                            }
                        }
                    },
                    update = { widget ->
                        if (widget.tableID != options.idTable)
                            widget.tableID = options.idTable
                        if (widget.isEnabled != options.isEditable)
                            widget.isEnabled = options.isEditable
                        OrderItemActivityCompose.RequisiteBindObject(good, unit).apply {
                            // The update block runs on every recomposition, so each property is
                            // written only when it differs from what the widget already holds.
                            if (widget.linkedObject != this) {
                                widget.linkedObject = this
                            }
                        }
                        if (widget.get() != requisites)
                            widget.set(requisites)
                    },
                )
            }
        }

        @Composable
        internal fun LongDescrRow(context: Context, good: Good) {
            // Each occurrence of this character becomes a line break before the HTML is converted.
            val annotatedString = TextUtils.htmlToAnnotatedString(good.longDescr.replace("\u000f", "\n"))
            val modifier = Modifier
                .semantics { contentDescription = "LongDescr" }
            val style = MaterialTheme.typography.bodyMedium
                .copy(color = MaterialTheme.colorScheme.onBackground)
            ClickableText(text = annotatedString,
                modifier = modifier,
                style = style,
                onClick = {
                    annotatedString.getUrlAnnotations(it, it).firstOrNull()
                        ?.let {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.item.url))
                            context.startActivity(intent)
                        }
                })
        }
    }
}
