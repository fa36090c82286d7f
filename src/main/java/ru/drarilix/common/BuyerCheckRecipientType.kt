package ru.drarilix.common

//Тип контактной информации покупателя, куда отправлять чек

enum class BuyerCheckRecipientType(val v: Int)
{
    /**
     * The numeric value v, not the ordinal, is the code stored or sent for each type.
     */
    NOWHERE(0),  // Никуда не отправлять чек
    SMS(1),      // Номер телефона для SMS
    EMAIL(2);    // Адрес E-mail для отправки чека
}
