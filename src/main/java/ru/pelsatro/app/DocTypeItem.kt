/*
 * Per-document-type figures: description, sent and unsent counts, sum and weight.
 */
package ru.pelsatro.app

internal data class DocTypeItem(
    val descr: String,
    val countSent: Int,
    val countNotSent: Int,
    val sum: Double,
    val weight: Double
)
