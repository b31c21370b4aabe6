/*
 * Builds an Xray-style JSON configuration string from a profile, a routing mode and optional
 * health and metering listeners. A fixed table maps service names to domain suffixes. make
 * assembles inbounds, outbounds, routing rules and DNS. Rules are appended in a fixed order so
 * earlier ones win, and the first outbound catches whatever no rule matches.
 */
package info.melromex.app.data

import org.json.JSONArray
import org.json.JSONObject

object RoutingConfig {
    /**
     * Insertion order is kept. Keys are the names make looks up in enabled, and unknown names add
     * no domains.
     */
    val services: LinkedHashMap<String, List<String>> = linkedMapOf(
        "YouTube" to listOf("youtube.com", "youtu.be", "googlevideo.com", "ytimg.com", "youtubei.googleapis.com"),
        "Telegram" to listOf("telegram.org", "t.me", "telegra.ph", "telegram.me"),
        "WhatsApp" to listOf("whatsapp.com", "whatsapp.net"),
        "Discord" to listOf("discord.com", "discord.gg", "discordapp.com", "discordapp.net"),
        "Instagram" to listOf("instagram.com", "cdninstagram.com", "facebook.com", "fbcdn.net"),
        "TikTok" to listOf("tiktok.com", "tiktokcdn.com", "byteoversea.com", "tiktokv.com"),
        "ChatGPT" to listOf("chatgpt.com", "openai.com", "oaistatic.com", "oaiusercontent.com"),
    )

    fun make(
        profile: Profile,
        mode: RoutingMode,
        enabled: Set<String>,
        tun: Boolean = true,
        healthPort: Int? = null,
        healthUser: String? = null,
        healthPassword: String? = null,
        cleanDns: Boolean = false,
        meteredProxy: MeteredProxy? = null,
        subscriptionDomains: List<String> = emptyList(),
    ): String {
        val proxy = JSONObject(profile.outbound)
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject())
        // Subscription mode only differs from proxying everything when it has domains. With an
        // empty list it behaves like proxy-by-default.
        val profileRouted = mode == RoutingMode.SUBSCRIPTION && subscriptionDomains.isNotEmpty()
        // The first outbound handles all traffic not matched by a rule.
        val outbounds = if (mode == RoutingMode.SITES || profileRouted) JSONArray().put(direct).put(proxy) else JSONArray().put(proxy).put(direct)
        val rules = JSONArray()
        if (meteredProxy != null) {
            // It is appended after proxy and direct, so it is never the default, and its tag is
            // overwritten to match the rule below.
            outbounds.put(JSONObject(meteredProxy.outbound.outbound).put("tag", "meter-control"))
            // This rule comes first, so traffic from the meter listener reaches meter-control
            // before any domain or IP rule can claim it.
            rules.put(rule("inboundTag", listOf("meter"), "meter-control"))
        }
        // Health-check requests always leave through the proxy, even in SITES mode where the
        // default is direct.
        if (healthPort != null) rules.put(rule("inboundTag", listOf("health"), "proxy"))
        // Both DoH hosts the dns block can choose are forced through the proxy, as is any port 53
        // traffic on the next line.
        rules.put(rule("domain", listOf("full:dns.adguard-dns.com", "full:cloudflare-dns.com"), "proxy"))
        rules.put(JSONObject().put("type", "field").put("port", "53").put("outboundTag", "proxy"))
        rules.put(rule("ip", listOf("geoip:private"), "direct"))
        if (profileRouted) {
            // Each host becomes a domain: pattern, which also matches its subdomains.
            rules.put(rule("domain", subscriptionDomains.map { "domain:$it" }, "proxy"))
        }
        if (mode == RoutingMode.SMART) {
            // SMART defaults to proxy, so these top-level domains and geoip:ru addresses are the
            // exceptions sent direct.
            rules.put(rule("domain", listOf("domain:ru", "domain:su", "domain:xn--p1ai"), "direct"))
            rules.put(rule("ip", listOf("geoip:ru"), "direct"))
        }
        if (mode == RoutingMode.SITES) {
            // For example, enabled {WhatsApp} yields [domain:whatsapp.com, domain:whatsapp.net].
            // An empty result adds no rule.
            val domains = enabled.flatMap { services[it] ?: emptyList() }.map { "domain:$it" }
            if (domains.isNotEmpty()) rules.put(rule("domain", domains, "proxy"))
            // These address ranges are proxied alongside Telegram's domains for connections that
            // match by IP rather than by name.
            if ("Telegram" in enabled) {
                rules.put(
                    rule(
                        "ip",
                        listOf(
                            "91.108.4.0/22",
                            "91.108.8.0/22",
                            "91.108.12.0/22",
                            "91.108.16.0/22",
                            "91.108.20.0/22",
                            "91.108.56.0/22",
                            "149.154.160.0/20",
                        ),
                        "proxy",
                    ),
                )
            }
        }
        val primary = if (tun) {
            JSONObject()
                .put("tag", "tun")
                .put("protocol", "tun")
                .put("settings", JSONObject().put("name", "melromex0").put("MTU", 1500).put("userLevel", 0))
        } else {
            JSONObject()
                .put("tag", "socks")
                .put("listen", "127.0.0.1")
                .put("port", 10808)
                .put("protocol", "socks")
                .put("settings", JSONObject().put("udp", true))
        }
        // Sniffing recovers HTTP, TLS and QUIC host names so domain rules can match IP
        // connections. routeOnly uses them for routing without rewriting the destination.
        primary.put("sniffing", JSONObject().put("enabled", true).put("routeOnly", true).put("destOverride", JSONArray(listOf("http", "tls", "quic"))))
        val inbounds = JSONArray().put(primary)
        if (healthPort != null) {
            // Throws IllegalArgumentException if the port is outside 1..65535 or either credential
            // is null or blank.
            require(healthPort in 1..65535 && !healthUser.isNullOrBlank() && !healthPassword.isNullOrBlank())
            inbounds.put(
                JSONObject()
                    .put("tag", "health")
                    .put("listen", "127.0.0.1")
                    .put("port", healthPort)
                    .put("protocol", "http")
                    .put("settings", JSONObject().put("accounts", JSONArray().put(JSONObject().put("user", healthUser).put("pass", healthPassword)))),
            )
        }
        meteredProxy?.let {
            // The meter port must differ from the health port. With no health port the second
            // check always passes, and credentials are not checked.
            require(it.port in 1..65535 && it.port != healthPort)
            inbounds.put(
                JSONObject()
                    .put("tag", "meter")
                    .put("listen", "127.0.0.1")
                    .put("port", it.port)
                    .put("protocol", "http")
                    .put("settings", JSONObject().put("accounts", JSONArray().put(JSONObject().put("user", it.user).put("pass", it.password)))),
            )
        }
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system", JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", if (mode == RoutingMode.SMART) "IPIfNonMatch" else "AsIs").put("rules", rules))
            .put("dns", JSONObject().put("servers", JSONArray(listOf(if (cleanDns) "https://dns.adguard-dns.com/dns-query" else "https://cloudflare-dns.com/dns-query"))).put("queryStrategy", "UseIPv4"))
            .toString()
    }

    /**
     * Builds a field rule that matches key against values and sends matches to outboundTag.
     */
    private fun rule(key: String, values: List<String>, outboundTag: String) =
        JSONObject().put("type", "field").put(key, JSONArray(values)).put("outboundTag", outboundTag)
}
