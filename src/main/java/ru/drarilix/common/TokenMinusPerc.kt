/*
 * Operator token with priority 0, the same level as TokenPlus and TokenMinus.
 */
package ru.drarilix.common

internal class TokenMinusPerc : Token(0)
