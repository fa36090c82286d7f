/*
 * Multiplication token with priority 1, the same level as TokenDiv.
 */
package ru.drarilix.common

internal class TokenMul : Token(1)
