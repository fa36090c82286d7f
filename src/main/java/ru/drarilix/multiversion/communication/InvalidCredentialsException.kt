package ru.drarilix.multiversion.communication

import java.io.IOException

/**
 * The server refused the connection password.
 */
class InvalidCredentialsException(message: String?) : IOException(message)
