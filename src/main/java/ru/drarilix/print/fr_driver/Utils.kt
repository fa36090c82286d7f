package ru.drarilix.print.fr_driver

/**
 * Helpers for fiscal drivers.
 */
object Utils {
    /** OKEI unit codes mapped to the measure codes of tag 2108 (FFD 1.2). */
    private val okeiToMeasure = mapOf(
        "796" to 0, "163" to 10, "166" to 11, "168" to 12, "004" to 20, "005" to 21, "006" to 22,
        "051" to 30, "053" to 31, "055" to 32, "111" to 40, "112" to 41, "113" to 42,
        "245" to 50, "233" to 51, "359" to 70, "356" to 71, "355" to 72, "354" to 73,
        "256" to 80, "257" to 81, "2553" to 82, "2554" to 83
    )

    /** Unit names mapped to the same measure codes. */
    private val nameToMeasure = mapOf(
        "шт" to 0, "г" to 10, "гр" to 10, "кг" to 11, "т" to 12, "тн" to 12, "см" to 20, "дм" to 21,
        "м" to 22, "см2" to 30, "дм2" to 31, "м2" to 32, "мл" to 40, "л" to 41, "литр" to 41,
        "м3" to 42, "кВт·ч" to 50, "сут" to 70, "час" to 71, "ч" to 71, "мин" to 72, "с" to 73
    )

    /**
     * The measure code (tag 2108) of a unit: by its OKEI code, else by its name; otherwise 0
     * ("штука") for piece goods and 255 ("иные единицы") for fractional ones.
     */
    @JvmStatic
    fun getUnitCode(nameUnit: String, codeUnit: String, isFract: Boolean): UByte {
        val code = codeUnit.trim()
        okeiToMeasure[code]?.let { return it.toUByte() }
        okeiToMeasure[code.padStart(3, '0')]?.let { return it.toUByte() }
        val name = nameUnit.trim().trimEnd('.').lowercase()
        nameToMeasure[name]?.let { return it.toUByte() }
        return if (isFract) 255u else 0u
    }
}
