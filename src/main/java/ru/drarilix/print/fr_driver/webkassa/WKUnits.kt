/*
 * Holds a fixed table of measurement units keyed by numeric code, with each key repeated as the
 * first WKUnit argument beside three text labels.
 */
package ru.drarilix.print.fr_driver.webkassa

private val units = mapOf(
	796 to WKUnit(796, "шт", "дана", "PC"),
	166 to WKUnit(166, "кг", "кг", "kg"),
	112 to WKUnit(112, "литр", "литр", "liter"),
	6 to WKUnit(6, "м", "м", "m"),
	55 to WKUnit(55, "м2", "м2", "m2"),
	113 to WKUnit(113, "м3", "м3", "m3"),
	18 to WKUnit(18, "м.пог.", "м.пог.", "m.lin"),
	168 to WKUnit(168, "тонн.", "тонн.", "tons."),
	778 to WKUnit(778, "упак.", "орама", "pack"),
	5114 to WKUnit(5114, "одн.усл.", "бір қызмет", "one"),
	356 to WKUnit(356, "час", "сағат", "hour"),
	792 to WKUnit(792, "чел.", "адам", "people"),
	5111 to WKUnit(5111, "одн.пач", "бір бума", "one pack"))

/**
 * Returns the same map on every call, typed read-only; looking up a code not in the table gives
 * null.
 */
fun getUnits(): Map<Int, WKUnit> = units
