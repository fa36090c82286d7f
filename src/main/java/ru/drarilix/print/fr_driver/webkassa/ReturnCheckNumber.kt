/*
 * Calling the instance like a function forwards uuidCheck unchanged to doc.onCheckNumber.
 */
package ru.drarilix.print.fr_driver.webkassa

import ru.drarilix.print.PrintableDocumentCheck

internal class ReturnCheckNumber(private val doc: PrintableDocumentCheck, private val uuidCheck: String) {

	suspend operator fun invoke() {
		doc.onCheckNumber(uuidCheck)
	}
}
