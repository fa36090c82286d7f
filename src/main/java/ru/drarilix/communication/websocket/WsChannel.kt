package ru.drarilix.communication.websocket

import android.content.Context
import java.nio.charset.Charset

/**
 * Relay connection without a proxy, to the relay host and port of the settings.
 */
class WsChannel(
    context: Context,
    charset: Charset,
    timeout: Int,
    host: String,
    port: Int,
    login: String,
    deviceId: String,
    password: String?
) : WsChannel3(context, charset, timeout, "$host:$port", login, deviceId, password, null)
