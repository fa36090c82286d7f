package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.TextUtils
import ru.drarilix.common.ui.NumberInfoField
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.R

class OrderItemUi {

    companion object {

        /**
         * Portrait view: plan row.
         */
        @Composable
        internal fun PlanRowPortrait(
            contextDrariLix: DrariLixContext,
            planExpr: String,
            clientRest: String,
            good: Good,
            unit: GoodUnit,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // remember keeps one evaluator for this row across recompositions instead of
                // building a new one on each pass.
                val evaluator = remember { ExpressionEvaluator(null) }
                // The plan is recomputed on every recomposition from the plan expression and the
                // client rest, in the given unit.
                val calculatedPlan = OrderItemUtils.getPlan(
                    contextDrariLix,
                    planExpr,
                    clientRest,
                    good,
                    unit,
                    evaluator
                )
                NumberInfoField(
                    value = calculatedPlan,
                    text = stringResource(id = R.string.labelPlan) + ", " + unit.Descr,
                    modifier = Modifier
                        .weight(1f / 2)
                        .semantics {
                        // This description is a fixed, untranslated string, unlike the visible
                        // localized label.
                        contentDescription = "Plan"
                    },
                )
                // The empty Box takes the other half of the row. Without it, the plan field would
                // be the only weighted child and would fill the whole width.
                Box(
                    modifier = Modifier.weight(1f / 2),
                )
            }
        }

        /**
         * History row.
         */
        @Composable
        internal fun HistoryRow(
            history: String,
        ) {
            // The history arrives as HTML and is converted so its markup shows as styling rather
            // than raw tags.
            Text(
                text = TextUtils.htmlToAnnotatedString(history),
                modifier = Modifier
                    .semantics { contentDescription = "History" },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
