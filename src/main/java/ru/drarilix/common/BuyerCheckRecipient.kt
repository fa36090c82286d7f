package ru.drarilix.common

//Реквизиты чеков из заказа

data class BuyerCheckRecipient(
    val type: BuyerCheckRecipientType, // Тип
    val address: String,                            // Адрес для отправки (номер телефона или e-mail)
    val isElectronicCheckOnly: Boolean,             // Только электронные
    val paymentType: ru.drarilix.common.PaymentType,   // Вид оплаты
    val paymentCard: String ) {}                    // Для вывода в информационном тексте
