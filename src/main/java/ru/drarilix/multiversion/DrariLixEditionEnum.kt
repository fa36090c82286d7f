package ru.drarilix.multiversion

/**
 * Licence edition reported by the exchange server (CheckSN answer 0, 1, 2). Normal is the plain
 * licensed edition and shows no suffix in titles.
 */
enum class DrariLixEditionEnum(private val title: String) {
    Demo("Demo"),
    Pro("Pro"),
    Normal("");

    override fun toString(): String = title
}
