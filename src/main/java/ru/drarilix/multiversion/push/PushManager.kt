package ru.drarilix.multiversion.push

/**
 * Keys read from the push data map.
 */
private const val KEY_TYPE = "type"
private const val KEY_VERSION = "version"
private const val KEY_BODY = "body"
