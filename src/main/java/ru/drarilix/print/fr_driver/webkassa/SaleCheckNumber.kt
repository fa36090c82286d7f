/*
 * Invoking the instance hands its uuidCheck string straight to the document's onCheckNumber
 * callback.
 */
package ru.drarilix.print.fr_driver.webkassa

import ru.drarilix.print.PrintableDocumentCheck

internal class SaleCheckNumber(private val doc: PrintableDocumentCheck, private val uuidCheck: String) {

	suspend operator fun invoke() {
		doc.onCheckNumber(uuidCheck)
	}
}
