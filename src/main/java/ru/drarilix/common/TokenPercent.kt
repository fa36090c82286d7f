/*
 * Percent token with priority 0, below TokenMul and TokenDiv.
 */
package ru.drarilix.common

internal class TokenPercent : Token(0)
