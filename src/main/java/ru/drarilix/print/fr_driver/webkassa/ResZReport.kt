/*
 * Reuses the X-report fields unchanged, which ResXReport allows by being open.
 */
package ru.drarilix.print.fr_driver.webkassa

class ResZReport : ResXReport()
