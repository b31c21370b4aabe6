package info.melromex.app.data

import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns what an import reads into profiles: a single vless:// link, a core config
 * {"remarks", "outbounds"} or a JSON array of them, or a subscription body of vless:// links, one
 * a line, plain or in base64. Each profile's outbound is the config's first proxy outbound, tagged
 * "proxy" because the routing rules name that tag.
 */
object Profiles {
    private val local = setOf("freedom", "blackhole", "dns", "loopback")

    fun parse(text: String): List<Profile> {
        val body = text.trim()
        val profiles = when {
            body.startsWith("[") -> JSONArray(body).let { array -> (0 until array.length()).mapNotNull { config(array.getJSONObject(it)) } }
            body.startsWith("{") -> listOfNotNull(config(JSONObject(body)))
            else -> links(body.takeIf { "://" in it } ?: String(Base64.decode(body, Base64.DEFAULT)))
        }.distinctBy { it.id }
        require(profiles.isNotEmpty()) { "В подписке нет серверов" }
        return profiles
    }

    private fun config(config: JSONObject): Profile? {
        val outbounds = config.optJSONArray("outbounds") ?: return null
        val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .firstOrNull { it.optString("protocol") !in local } ?: return null
        return profile(config.optString("remarks"), proxy)
    }

    private fun links(text: String) = text.lineSequence().map(String::trim)
        .filter { it.startsWith("vless://") }.map(::vless).toList()

    private fun vless(link: String): Profile {
        val uri = URI(link)
        require(!uri.userInfo.isNullOrBlank() && !uri.host.isNullOrBlank() && uri.port in 1..65535) { "Некорректная ссылка VLESS" }
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val network = query["type"] ?: "tcp"
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        val fingerprint = query["fp"]
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", query["sni"] ?: uri.host)
                .put("fingerprint", fingerprint).put("alpn", query["alpn"]?.let { JSONArray(it.split(',')) }))
            "reality" -> stream.put("realitySettings", JSONObject().put("serverName", query["sni"])
                .put("fingerprint", fingerprint ?: "chrome").put("publicKey", query["pbk"])
                .put("shortId", query["sid"].orEmpty()).put("spiderX", query["spx"].orEmpty()))
        }
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", query["path"] ?: "/")
                .put("headers", JSONObject().put("Host", query["host"])))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"].orEmpty()))
        }
        val user = JSONObject().put("id", uri.userInfo).put("encryption", query["encryption"] ?: "none")
            .put("flow", query["flow"].orEmpty())
        val outbound = JSONObject().put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", uri.host).put("port", uri.port).put("users", JSONArray().put(user)))))
            .put("streamSettings", stream)
        val name = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        return profile(name, outbound)
    }

    /** The id is a digest of the server itself, so it stays the same across refreshes of one subscription. */
    private fun profile(remarks: String, outbound: JSONObject): Profile {
        val proxy = JSONObject(outbound.toString()).put("tag", "proxy")
        val server = proxy.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)
        val name = remarks.ifBlank { server?.optString("address").orEmpty() }.ifBlank { "Сервер" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$name\n${proxy.optString("protocol")}\n${server?.optString("address")}:${server?.optInt("port")}".toByteArray())
        return Profile(digest.take(8).joinToString("") { "%02x".format(it) }, name, proxy.toString())
    }
}
