/*
 * Plus operator token with priority 0, the same level as TokenMinus.
 */
package ru.drarilix.common

internal class TokenPlus : Token(0)
