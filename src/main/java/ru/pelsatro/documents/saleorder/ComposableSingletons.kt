/*
 * Holds four top-level composable lambdas, created once and reused, each rendering one Text with a
 * localized string from the shared resources module.
 */
package ru.pelsatro.documents.saleorder

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.drarilix.resources.R

/**
 * The ColumnScope receiver means callers must invoke these inside a column scope, though the
 * bodies use nothing from it.
 */
internal val clientLabel: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(id = R.string.client))
}
internal val goodsLabel: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(id = R.string.goods))
}
internal val otherLabel: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(id = R.string.other))
}
internal val anketaLabel: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(id = R.string.anketa))
}
