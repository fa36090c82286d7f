/*
 * Holds one shared composable row content lambda that renders the text "Закрыть" and nothing else.
 */
package ru.drarilix.multiversion.documents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$GostQrPayKt` {
    internal val `lambda$525999342`: @Composable RowScope.() -> Unit = {
      Text(text = "Закрыть")
    }
}
