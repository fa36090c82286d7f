/*
 * Base for tokens carrying an integer priority, which each subclass fixes.
 */
package ru.drarilix.common

open class Token(val priority: Int)
