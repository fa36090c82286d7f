/*
 * Immutable pair of a goods filter and a boolean remember flag.
 */
package ru.pelsatro.documents

import ru.pelsatro.documents.saleorder.GoodsFilter

internal data class State(
    val filter: GoodsFilter,
    val remember: Boolean
)
