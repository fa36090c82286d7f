package ru.drarilix.multiversion.database

/** Координаты клиента (строка ClientsGPS), ожидающие отправки на сервер. */
data class ClientGPS(val id: String, val latitude: Double, val longitude: Double)
