package ru.drarilix.print.fr_driver

import kotlinx.serialization.Serializable

/**
 * Версия формата фискальных документов (ФФД). The order matters: later versions compare greater.
 */
@Serializable
enum class VersionFfd(val title: String) {
    VERSION_1_05("1.05"),
    VERSION_1_1("1.1"),
    VERSION_1_2("1.2");

    override fun toString(): String = "ФФД $title"
}
