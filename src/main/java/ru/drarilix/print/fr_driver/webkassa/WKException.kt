/*
 * Carries Webkassa errors as one "code: text" line each.
 */
package ru.drarilix.print.fr_driver.webkassa

class WKException(val msg: String) : Exception(msg) {
    constructor(errors: Collection<Error>) : this(errors.joinToString("\n") { "${it.code}: ${it.text}" })
}
