/*
 * Operator token with priority 0, sharing that level with TokenPlus.
 */
package ru.drarilix.common

internal class TokenPlusPerc : Token(0)
