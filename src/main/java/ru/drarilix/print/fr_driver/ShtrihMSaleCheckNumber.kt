/*
 * Coroutine job that passes its stored sale check number unchanged to the printable document's
 * onCheckNumber callback when invoked.
 */
package ru.drarilix.print.fr_driver

import kotlinx.coroutines.CoroutineScope
import ru.drarilix.print.PrintableDocumentCheck

internal class ShtrihMSaleCheckNumber(
    private val doc: PrintableDocumentCheck,
    private val numberCheck: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        doc.onCheckNumber(numberCheck)
    }
}
