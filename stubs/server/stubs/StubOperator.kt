/*
 * STAND-IN for the operator's side, which can't be had here (see README, "Stand-ins"): an HTTP
 * server on this machine's loopback that serves one subscription, base64 share links with the
 * `subscription-userinfo` and `support-url` headers, and the servers those links point at: a TCP
 * listener on loopback for each live server, a closed port for each dead one. Used by the tests
 * and, through main(), by the README's start command.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Base64
import java.util.Collections
import kotlin.concurrent.thread

class StubOperator(
    /** Each server's name (the share link's fragment) and whether it answers. */
    servers: List<Pair<String, Boolean>>,
    /** The end of the subscription, epoch seconds. */
    var expire: Long = System.currentTimeMillis() / 1000 + 30 * 86_400,
    var supportUrl: String? = null,
    port: Int = 0,
) : AutoCloseable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val listeners = servers.map { ServerSocket(0, 50, loopback) }
    private val ports = listeners.map { it.localPort }
    private val http = HttpServer.create(InetSocketAddress(loopback, port), 0)

    /** The HTTP status the subscription answers with; anything but 200 sends no body. */
    @Volatile var status = 200
    /** The request headers of every download, oldest first. */
    val requests: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    val url get() = "http://${loopback.hostAddress}:${http.address.port}/sub"
    val shareLinks = servers.mapIndexed { i, (name, _) ->
        "vless://${java.util.UUID.randomUUID()}@${loopback.hostAddress}:${ports[i]}?security=none#" +
            URLEncoder.encode(name, "UTF-8").replace("+", "%20")
    }

    init {
        servers.forEachIndexed { i, (_, live) ->
            val listener = listeners[i]
            if (!live) listener.close()
            else thread(isDaemon = true) { runCatching { while (true) listener.accept().close() } }
        }
        http.createContext("/sub") { exchange ->
            requests.add(exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() })
            val body = Base64.getEncoder().encode(shareLinks.joinToString("\n").toByteArray())
            if (status == 200) {
                exchange.responseHeaders.add("subscription-userinfo", "upload=0; download=0; total=0; expire=$expire")
                supportUrl?.let { exchange.responseHeaders.add("support-url", it) }
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } else {
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
        }
        http.start()
    }

    override fun close() {
        http.stop(0)
        listeners.forEach { it.close() }
    }
}

/** Serves a sample subscription until stopped, on the HTTP port `-Dstub.port=` (default: any free one). */
fun main() {
    val operator = StubOperator(
        listOf("🇩🇪 Frankfurt" to true, "🇳🇱 Amsterdam" to true, "🇫🇮 Helsinki" to false, "🎮 Games" to true),
        supportUrl = "https://help.operator-one.example/anon",
        port = System.getProperty("stub.port")?.toInt() ?: 0,
    )
    println("Subscription link: ${operator.url}")
    Thread.currentThread().join()
}
