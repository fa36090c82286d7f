/*
 * A GoodRest whose amount always counts as sufficient for any count.
 */
package ru.drarilix.multiversion.database

class Many(val rest: Double) : GoodRest()
