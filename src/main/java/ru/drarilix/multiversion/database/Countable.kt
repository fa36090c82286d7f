/*
 * A GoodRest carrying an exact numeric rest, compared and summed by value.
 */
package ru.drarilix.multiversion.database

class Countable(val rest: Double) : GoodRest()
