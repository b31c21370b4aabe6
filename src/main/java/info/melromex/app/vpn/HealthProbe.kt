/*
 * Checks internet reachability and inspects the network exit by sending every request through an
 * HTTP proxy on a loopback port, authenticating with credentials generated per instance. healthy()
 * answers yes or no from generate_204 endpoints. inspectExit() runs a fixed series of probes in
 * order: reachability, latency, public IPv4 and IPv6, country and a DNS-over-HTTPS lookup. Each
 * probe writes its own key into one JSONObject, and a failing probe only leaves its key out or
 * false/null. close() cancels in-flight calls and drops pooled connections.
 */
package info.melromex.app.vpn

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class HealthProbe(private val cleanDns: Boolean = false) {
    /**
     * Binds an ephemeral loopback port, reads its number and closes the socket at once, so the
     * port is not held open by this class.
     */
    val port: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    /**
     * Both credentials are fresh random UUIDs per instance, and the client sends them as Basic
     * proxy authorization.
     */
    val user: String = UUID.randomUUID().toString()
    val password: String = UUID.randomUUID().toString()

    private val client = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        .proxyAuthenticator { _, response ->
            if (response.request.header("Proxy-Authorization") != null) null else
                response.request.newBuilder().header("Proxy-Authorization", Credentials.basic(user, password)).build()
        }
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .callTimeout(7, TimeUnit.SECONDS)
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * any() short-circuits, so the second endpoint is tried only when the first fails. With
     * redirects off, a portal answering 302 or 200 counts as unhealthy.
     */
    fun healthy(): Boolean =
        listOf("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204").any { url ->
            try {
                client.newCall(Request.Builder().url(url).header("User-Agent", "MELROMEX-Health/0.4").build()).execute().use { it.code == 204 }
            } catch (_: IOException) {
                false
            }
        }

    fun inspectExit(): JSONObject {
        val result = JSONObject()
            .put("internet", healthy())
            .put("checked_at", Instant.now().toString())
        // The timer covers a whole second request, including any connection set-up. For example,
        // 153,000,000 ns elapsed gives latency_ms 153.
        val startedAt = System.nanoTime()
        // runCatching swallows the require failure and any I/O error, so latency_ms is simply
        // absent then.
        runCatching {
            client.newCall(Request.Builder().url("https://www.gstatic.com/generate_204").build()).execute().use { response ->
                require(response.code == 204)
                result.put("latency_ms", (System.nanoTime() - startedAt) / 1_000_000L)
            }
        }
        // Both keys are always written, either as the address string or as JSON null.
        for ((field, url) in listOf(
            "ipv4" to "https://api4.ipify.org?format=json",
            "ipv6" to "https://api6.ipify.org?format=json",
        )) {
            val address = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    require(response.isSuccessful)
                    // The body is cut to 2048 characters before parsing; a cut JSON text throws
                    // and ends up as null.
                    val ip = JSONObject(response.body!!.string().take(2 * 1024)).getString("ip")
                    // Only hex digits, dots and colons up to 45 characters pass, so HTML or error
                    // text is never stored as an address.
                    require(ip.length <= 45 && ip.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' })
                    ip
                }
            } catch (_: Exception) {
                null
            }
            if (address == null) result.put(field, JSONObject.NULL) else result.put(field, address)
        }
        try {
            client.newCall(Request.Builder().url("https://www.cloudflare.com/cdn-cgi/trace").build()).execute().use { response ->
                require(response.isSuccessful)
                // Country is stored only from a loc= line holding exactly two uppercase letters.
                response.body!!.string().take(8 * 1024).lineSequence()
                    .firstOrNull { it.startsWith("loc=") }
                    ?.substringAfter('=')
                    ?.takeIf { it.matches(Regex("[A-Z]{2}")) }
                    ?.let { result.put("country", it) }
            }
        } catch (_: Exception) {
            // Country is left out when the trace cannot be read.
        }
        val resolver = if (cleanDns) "dns.adguard-dns.com" else "cloudflare-dns.com"
        // DNS wire-format query for the A record of example.com
        val query = Base64.getUrlEncoder().withoutPadding().encodeToString(
            byteArrayOf(0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 7) +
                "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0, 0, 1, 0, 1),
        )
        // Written before the query so the chosen resolver is reported even when the lookup fails.
        result.put("dns_resolver", resolver)
        try {
            // A DoH GET: the dns parameter holds the binary message in unpadded base64url.
            client.newCall(
                Request.Builder()
                    .url("https://$resolver/dns-query?dns=$query")
                    .header("Accept", "application/dns-message")
                    .build(),
            ).execute().use { response ->
                val message = response.body?.bytes() ?: byteArrayOf()
                // Successful answer: NOERROR rcode and at least one answer record
                result.put(
                    "dns_ok",
                    response.isSuccessful && message.size >= 12 && message[3].toInt() and 0x0f == 0 &&
                        ((message[6].toInt() and 0xff) shl 8) + (message[7].toInt() and 0xff) > 0,
                )
            }
        } catch (_: Exception) {
            // dns_ok is thus always present.
            result.put("dns_ok", false)
        }
        return result
    }

    fun close() {
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }
}
