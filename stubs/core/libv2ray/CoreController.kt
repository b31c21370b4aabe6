/* Stand-in for the native core's controller (see Libv2ray.kt for what the stand-in does). */
package libv2ray

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning = false
        private set

    /** The config this core was started with. */
    @Volatile
    var config: JSONObject? = null
        private set

    private val listeners = mutableListOf<ServerSocket>()
    private val open = ConcurrentHashMap.newKeySet<Socket>()
    private val counters = ConcurrentHashMap<String, AtomicLong>()

    fun startLoop(configJson: String, tunFd: Int) {
        check(!isRunning) { "core already running" }
        val config = JSONObject(configJson).also { this.config = it }
        val rules = config.optJSONObject("routing")?.optJSONArray("rules")
        val outbounds = config.getJSONArray("outbounds")
        val inbounds = config.getJSONArray("inbounds")
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(index)
            if (inbound.optString("protocol") != "http") continue
            val tag = inbound.optString("tag")
            // The outbound that a rule names for this inbound, else the first (the default route).
            val outbound = (0 until (rules?.length() ?: 0)).map { rules!!.getJSONObject(it) }
                .firstOrNull { rule -> rule.optJSONArray("inboundTag")?.let { tags -> (0 until tags.length()).any { tags.optString(it) == tag } } == true }
                ?.optString("outboundTag") ?: outbounds.getJSONObject(0).optString("tag")
            val account = inbound.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0)
            val expected = "Basic " + Base64.getEncoder().encodeToString("${account.getString("user")}:${account.getString("pass")}".toByteArray())
            val server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress(InetAddress.getByName(inbound.optString("listen", "127.0.0.1")), inbound.getInt("port")))
            listeners += server
            // The outbound's server, through which its traffic rides (none for direct routes).
            val via = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.firstOrNull { it.optString("tag") == outbound }
                ?.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)?.let { it.getString("address") to it.getInt("port") }
            Thread({ accept(server, expected, outbound, via) }, "core-inbound-$tag").apply { isDaemon = true }.start()
        }
        isRunning = true
        // The real core's process ends after each session; here the next core ends the last one.
        running?.takeIf { it !== this }?.stopLoop()
        running = this
        handler.startup()
        handler.onEmitStatus(0, "started")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        if (running === this) running = null
        listeners.forEach { runCatching { it.close() } }
        listeners.clear()
        open.forEach { runCatching { it.close() } }
        open.clear()
        handler.shutdown()
    }

    /** "tag,direction,bytes;" for every counter that moved since the last call, which resets them. */
    fun queryAllOutboundTrafficStats(): String = buildString {
        counters.forEach { (key, value) ->
            val bytes = value.getAndSet(0)
            if (bytes > 0) append(key).append(',').append(bytes).append(';')
        }
    }

    private fun accept(server: ServerSocket, expected: String, outbound: String, via: Pair<String, Int>?) {
        // Listeners start before isRunning is set, so only the closing of the listener (stopLoop)
        // ends this loop.
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            open += client
            Thread({ serve(client, expected, outbound, via) }, "core-connection").apply { isDaemon = true }.start()
        }
    }

    private fun serve(client: Socket, expected: String, outbound: String, via: Pair<String, Int>?) {
        var target: Socket? = null
        try {
            val input = client.getInputStream()
            val head = readHead(input) ?: return
            val lines = head.split("\r\n")
            val (method, address) = lines[0].split(' ').let { it[0] to it.getOrElse(1) { "" } }
            val authorization = lines.drop(1).firstOrNull { it.startsWith("Proxy-Authorization:", true) }
                ?.substringAfter(':')?.trim()
            val output = client.getOutputStream()
            if (authorization != expected) {
                output.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"core\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                return
            }
            // With the outbound's server unreachable nothing passes, as through the real core.
            via?.let { (host, port) -> Socket(host, port).close() }
            val forwarded: ByteArray?
            if (method == "CONNECT") {
                target = Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                forwarded = null
            } else {
                // A plain HTTP request through the proxy: forwarded with its origin-form path.
                val uri = URI(address)
                target = Socket(uri.host, if (uri.port > 0) uri.port else 80)
                val path = (uri.rawPath.ifEmpty { "/" }) + (uri.rawQuery?.let { "?$it" } ?: "")
                forwarded = (listOf("$method $path ${lines[0].substringAfterLast(' ')}") +
                    lines.drop(1).filterNot { it.startsWith("Proxy-", true) || it.isEmpty() })
                    .joinToString("\r\n", postfix = "\r\n\r\n").toByteArray()
            }
            open += target
            val uplink = counters.getOrPut("$outbound,uplink") { AtomicLong() }
            val downlink = counters.getOrPut("$outbound,downlink") { AtomicLong() }
            forwarded?.let { target.getOutputStream().write(it); uplink.addAndGet(it.size.toLong()) }
            val up = Thread({ pipe(input, target.getOutputStream(), uplink, target) }, "core-uplink").apply { isDaemon = true; start() }
            pipe(target.getInputStream(), output, downlink, client)
            up.join(1_000)
        } catch (_: Exception) {
        } finally {
            runCatching { client.close() }
            target?.let { runCatching { it.close() }; open -= it }
            open -= client
        }
    }

    private fun pipe(from: InputStream, to: OutputStream, counter: AtomicLong, closeAfter: Socket) {
        val buffer = ByteArray(16 * 1024)
        try {
            while (true) {
                val read = from.read(buffer)
                if (read < 0) break
                to.write(buffer, 0, read)
                to.flush()
                counter.addAndGet(read.toLong())
            }
        } catch (_: Exception) {
        } finally {
            runCatching { closeAfter.shutdownOutput() }
        }
    }

    companion object {
        /** The core that runs in this process, whose inbounds the host can reach. */
        @Volatile
        var running: CoreController? = null
            private set
    }

    /** The request head up to the blank line, read byte by byte so nothing after it is consumed. */
    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (head.length < 16 * 1024) {
            val next = input.read()
            if (next < 0) return null
            head.append(next.toChar())
            if (head.endsWith("\r\n\r\n")) return head.removeSuffix("\r\n\r\n").toString()
        }
        return null
    }
}
