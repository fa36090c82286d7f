package ru.drarilix.communication.websocket

import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Proxy through which the relay (and the licence server) is reached.
 */
sealed class ProxyConfig(val host: String, val port: Int) {
    abstract fun toProxy(): Proxy
}

class HttpProxyConfig(host: String, port: Int) : ProxyConfig(host, port) {
    override fun toProxy(): Proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port))
}

/** SOCKS proxy; java.net.Proxy speaks SOCKS4 or 5 as the proxy answers. */
class Socks4ProxyConfig(host: String, port: Int) : ProxyConfig(host, port) {
    override fun toProxy(): Proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(host, port))
}
