/*
 * Division token with priority 1, ranked above the priority-0 tokens.
 */
package ru.drarilix.common

internal class TokenDiv : Token(1)
