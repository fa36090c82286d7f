@file:JvmName("GoodRestKt")

package ru.drarilix.multiversion.database

fun Collection<GoodRest>.sum(): GoodRest {
    // Empty collection gives Countable(0.0); one Uncountable makes the whole sum Uncountable.
    return fold<GoodRest, GoodRest>(Countable(0.0)) {x, y -> x + y }
}

fun Collection<GoodRest>.max(): GoodRest {
    // Seeding with Countable(0.0) means an empty collection, or only negative Countables, yields
    // Countable(0.0).
    return fold<GoodRest, GoodRest>(Countable(0.0)) {x, y -> x.max(y) }
}
