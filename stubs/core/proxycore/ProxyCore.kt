/*
 * STAND-IN for the native proxy core, which can't be had here (see README, "Stand-ins").
 * It does what the app asks of the core and no more: it starts with one server (refusing a config
 * it can't use), holds the VPN interface it is handed, stops, and measures a server's delay by
 * really opening a TCP connection to its host and port. It forwards no traffic.
 */
package proxycore

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Start and stop are synchronized over one volatile outbound: start first clears any previous one,
 * isRunning is its presence, and the no-argument delay check reuses its host and port.
 */
object ProxyCore {
    private val PROTOCOLS = setOf("vless", "vmess", "trojan", "ss", "socks", "hysteria2", "tuic")

    private class Outbound(val host: String, val port: Int, val tun: Closeable?)

    @Volatile private var outbound: Outbound? = null

    val isRunning: Boolean get() = outbound != null

    /** Starts with the server at [host]:[port]; false (and [tun] closed) when the core can't use it. */
    @Synchronized
    fun start(protocol: String, host: String, port: Int, tun: Closeable?): Boolean {
        stop()
        if (protocol.lowercase() !in PROTOCOLS || host.isBlank() || port !in 1..65535) {
            tun?.close()
            return false
        }
        outbound = Outbound(host, port, tun)
        return true
    }

    @Synchronized
    fun stop() {
        outbound?.tun?.close()
        outbound = null
    }

    /** The running server's delay, or null when the core is not running. */
    fun measureDelay(): Long? = outbound?.let { measureDelay(it.host, it.port) }

    /** Milliseconds to open a TCP connection to [host]:[port] (at least 1), or -1 when it fails. */
    fun measureDelay(host: String, port: Int, timeoutMillis: Int = 3000): Long {
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMillis) }
            maxOf(1L, (System.nanoTime() - start) / 1_000_000)
        } catch (e: IOException) {
            -1L
        }
    }
}
