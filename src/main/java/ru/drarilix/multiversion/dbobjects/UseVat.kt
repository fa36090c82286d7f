package ru.drarilix.multiversion.dbobjects

/** Режим НДС фирмы (Firms.UseVAT): без НДС, 20% (ставка по умолчанию), 5%, 7%. */
enum class UseVat {
    NotUse, Use, Use5, Use7
}
