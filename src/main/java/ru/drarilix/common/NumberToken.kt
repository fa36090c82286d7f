/*
 * Holds a numeric operand as a Token with priority zero.
 */
package ru.drarilix.common

internal class NumberToken(val v: Double) : Token(0)
