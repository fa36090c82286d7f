package ru.drarilix.print.fr_driver

/**
 * Texts for the result codes of the Shtrih-M driver. Negative codes come from the driver
 * (connection), positive ones from the register itself.
 */
object ShtrihMErrors {
    private val errors = mapOf(
        -1 to "Нет связи с ККТ",
        -2 to "Неверное состояние драйвера",
        -3 to "Порт недоступен",
        -4 to "Тайм-аут обмена с ККТ",
        0x45 to "Сумма всех типов оплаты меньше итога чека",
        0x46 to "Не хватает наличности в кассе",
        0x4F to "Команда не поддерживается в данном режиме ККТ",
        0x5F to "Неверный пароль"
    )

    @JvmStatic
    fun getErrorDescription(code: Int): String {
        return errors[code] ?: "Ошибка ККТ, код $code (0x%02X)".format(code)
    }
}
