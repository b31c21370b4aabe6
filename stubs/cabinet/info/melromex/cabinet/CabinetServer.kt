/*
 * Stand-in for the MELROMEX cabinet, which cannot be had here: the account API under /api/cabinet
 * (data/Repository.kt and the view model), the signed update release (data/AppUpdates.kt), the
 * https subscription and payment pages, loopback servers that accept the app's TCP pings, and the
 * metering relay of vpn/MeteredControl.kt. Everything is kept in memory and answered from that
 * state; mail (codes and tokens) goes to the console and to `outbox`. Start it alone with `main`
 * (see README) or in-process with `CabinetServer.start()`. Paths where the app's tree names none
 * are the ones AppViewModel calls; the rewards, support and extras are in CabinetFeatures.kt.
 */
package info.melromex.cabinet

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CabinetServer private constructor(port: Int, tlsPort: Int) {
    /** An error answer: {"detail": {"code": ..., ...extra}} with this status. */
    internal class Fail(val status: Int, val code: String, val extra: JSONObject = JSONObject()) : Exception(code)

    /** [paced]: the body is sent in 30 parts over about 3 s, as over a slow network. */
    internal class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap(), val paced: Boolean = false)

    internal inner class Call(val exchange: HttpExchange, val params: List<String>) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = exchange.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }
        val session = header("Authorization")?.removePrefix("Bearer ")?.let { token -> sessions.firstOrNull { it.getString("access") == token } }
        val user: JSONObject
            get() = session?.takeUnless { it.optBoolean("revoked") }?.let { user(it.getLong("user")) } ?: throw Fail(401, "not_authenticated")

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    private val loopback = InetAddress.getByName("127.0.0.1")
    internal val random = SecureRandom()
    internal val zone: ZoneId = ZoneId.of("Europe/Moscow")
    private val lock = Any()
    private val routes = mutableListOf<Triple<String, Regex, Call.() -> Any>>()
    private val mail = mutableListOf<JSONObject>()
    private var sequence = 0L

    internal val users = mutableListOf<JSONObject>()
    internal val sessions = mutableListOf<JSONObject>()
    internal val subscriptions = mutableListOf<JSONObject>()
    internal val ledger = mutableListOf<JSONObject>()
    private val devices = mutableMapOf<String, JSONObject>()
    private val challenges = mutableMapOf<String, JSONObject>()
    private val mailTokens = mutableMapOf<String, JSONObject>()
    private val presence = mutableMapOf<String, JSONObject>()
    private val payments = mutableMapOf<String, JSONObject>()
    private val quotes = mutableMapOf<String, JSONObject>()
    private val checkouts = mutableMapOf<String, JSONObject>()
    private val meterTickets = mutableMapOf<String, JSONObject>()
    private val billings = mutableMapOf<String, JSONObject>()
    private val pushTokens = mutableMapOf<String, Long>()
    private val pushes = mutableListOf<JSONObject>()
    private val news = mutableListOf<JSONObject>()
    internal val legal = listOf("public_offer", "privacy_policy")
    private val tariffs = listOf(
        JSONObject().put("id", 1).put("name", "MELROMEX Plus").put("device_limit", 3).put("extra_device_kopeks", 5_000)
            .put("periods", JSONArray().put(period(30, 19_900)).put(period(90, 53_900)).put(period(365, 199_000))),
        JSONObject().put("id", 2).put("name", "Трафик 100 ГБ").put("device_limit", 3).put("traffic_gb", 100)
            .put("bonus_days_per_stars", 1).put("bonus_stars_limit", 30).put("periods", JSONArray().put(period(30, 9_900))),
    )
    private val methods = JSONArray()
        .put(method("card", "Банковская карта", 10_000)).put(method("sbp", "СБП", 10_000))
        .put(method("crypto", "Криптовалюта", 50_000).put("crypto", true).put("options", JSONArray()
            .put(JSONObject().put("id", "usdt_trc20").put("name", "USDT · TRC-20"))
            .put(JSONObject().put("id", "usdt_ton").put("name", "USDT · TON"))))

    /** Hourly rate of the metered subscription, in kopeks. */
    private val rate = 500L
    private val executor = Executors.newCachedThreadPool { Thread(it, "cabinet").apply { isDaemon = true } }
    private val plain: HttpServer = HttpServer.create(InetSocketAddress(loopback, port), 0)
    private val secure: HttpsServer = HttpsServer.create(InetSocketAddress(loopback, tlsPort), 0)
    private val relay = ServerSocket(0, 50, loopback)
    // The VPN servers: loopback ports that accept a TCP connection (the app's ping) and close it.
    internal val nodes = listOf("nl-1" to "🇳🇱 Нидерланды", "de-1" to "🇩🇪 Германия", "fi-1" to "🇫🇮 Финляндия").map { (id, name) ->
        val socket = ServerSocket(0, 50, loopback)
        daemon { while (!socket.isClosed) runCatching { socket.accept().close() } }
        JSONObject().put("id", id).put("name", name).put("host", "127.0.0.1").put("port", socket.localPort) to socket
    }

    /** The API origin (plain HTTP): the value of the app's melromex.cabinet, melromex.updates and melromex.downloads. */
    val origin = "http://127.0.0.1:${plain.address.port}"
    /** The TLS origin of subscription and payment pages (certificate stubs/cabinet/tls.p12). */
    val secureOrigin = "https://127.0.0.1:${secure.address.port}"
    /** Every letter sent, oldest first: {to, subject, text, code?, token?}. */
    val outbox: List<JSONObject> get() = synchronized(lock) { mail.map { JSONObject(it.toString()) } }

    init {
        val password = "melromex".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(HOME, "tls.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        secure.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        routes()
        CabinetFeatures(this)
        seed()
        for (server in listOf(plain, secure)) {
            server.createContext("/") { exchange -> handle(exchange) }
            server.executor = executor
            server.start()
        }
        daemon { while (!relay.isClosed) runCatching { relay.accept() }.getOrNull()?.let { socket -> daemon { meter(socket) } } }
    }

    fun stop() {
        plain.stop(0); secure.stop(0); relay.close(); nodes.forEach { it.second.close() }; executor.shutdownNow()
    }

    // ---------------------------------------------------------------- plumbing

    internal fun on(method: String, path: String, action: Call.() -> Any) {
        routes += Triple(method, Regex(path.replace("{}", "([^/]+)")), action)
    }

    internal fun api(method: String, path: String, action: Call.() -> Any) = on(method, "/api/cabinet$path", action)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath
            val (route, match) = routes.firstNotNullOfOrNull { route ->
                route.second.matchEntire(path)?.takeIf { route.first == exchange.requestMethod }?.let { route to it }
            } ?: throw Fail(404, "not_found")
            // Double-submit CSRF: a non-GET call carries the same token in the header and the cookie.
            val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map(String::trim)
            if (exchange.requestMethod != "GET" && path.startsWith("/api/") &&
                "csrf_token=${exchange.requestHeaders.getFirst("X-CSRF-Token")}" !in cookie) throw Fail(403, "csrf_failed")
            synchronized(lock) {
                when (val result = route.third(Call(exchange, match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }))) {
                    is Reply -> result
                    else -> Reply(200, JSON, result.toString().toByteArray())
                }
            }
        } catch (failure: Exception) {
            val fail = failure as? Fail ?: if (failure is JSONException || failure is IllegalArgumentException) Fail(422, "invalid_request")
            else Fail(500, "server_error").also { failure.printStackTrace() }
            Reply(fail.status, JSON, JSONObject().put("detail", fail.extra.put("code", fail.code)).toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { out ->
            val part = if (reply.paced) reply.body.size / 30 + 1 else maxOf(reply.body.size, 1)
            for (at in reply.body.indices step part) {
                out.write(reply.body, at, minOf(part, reply.body.size - at))
                if (reply.paced) { out.flush(); Thread.sleep(100) }
            }
        }
    }

    private fun daemon(body: () -> Unit) = Thread(body, "cabinet").apply { isDaemon = true; start() }

    internal fun nextId() = ++sequence
    internal fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    internal fun sha(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
    internal fun sha(value: String) = sha(value.toByteArray())
    // Seconds that passed for the phones of a run (the start command's `later`) pass here too.
    @Volatile private var passed = 0L
    internal fun clock() = System.currentTimeMillis() / 1000 + passed
    internal fun now(): OffsetDateTime = OffsetDateTime.now(zone).plusSeconds(passed).truncatedTo(ChronoUnit.SECONDS)
    internal fun stamp(time: OffsetDateTime = now()): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time)
    internal fun rubles(kopeks: Long) = "${kopeks / 100} ₽"
    internal fun ok() = JSONObject().put("success", true)
    internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    internal fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
    private fun period(days: Int, price: Long) = JSONObject().put("days", days).put("price_kopeks", price)
    private fun method(id: String, name: String, min: Long) = JSONObject().put("id", id).put("name", name)
        .put("min_amount_kopeks", min).put("max_amount_kopeks", 10_000_000).put("options", JSONArray())
    private fun page(status: Int, text: String) =
        Reply(status, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>MELROMEX</title><p>$text</p>".toByteArray())

    // ---------------------------------------------------------------- accounts and sessions

    internal fun user(id: Long) = users.firstOrNull { it.getLong("id") == id }

    private fun newUser(email: String?, password: String?, authType: String): JSONObject {
        val id = nextId()
        var number: String
        do { number = (100_000 + random.nextInt(900_000)).toString() } while (users.any { it.getString("account_number") == number })
        val user = JSONObject().put("id", id).put("email", email).put("email_verified", false).put("auth_type", authType)
            .put("account_number", number).put("balance_kopeks", 0L).put("proxy_uuid", UUID.randomUUID().toString())
            .put("promo_code", "MELROMEX-$number").put("events", JSONArray())
        password?.let { user.put("password", sha("$id:$it")) }
        users += user
        // Every account has the hourly subscription; it is what the account uses while it has no plan.
        subscriptions += JSONObject().put("id", nextId()).put("user", id).put("kind", "metered").put("name", "Почасовой")
            .put("start_date", stamp()).put("device_limit", 0).put("devices", JSONArray())
        return user
    }

    internal fun publicUser(user: JSONObject) = JSONObject().put("id", user.getLong("id")).put("email", user.opt("email"))
        .put("email_verified", user.getBoolean("email_verified")).put("auth_type", user.getString("auth_type"))
        .put("username", user.getString("account_number")).put("account_number", user.getString("account_number"))

    internal fun newSession(user: JSONObject, hwid: String? = null): JSONObject {
        val session = JSONObject().put("user", user.getLong("id")).put("access", hex(32)).put("refresh", hex(32)).put("hwid", hwid)
        sessions += session
        return sessionReply(session)
    }

    private fun sessionReply(session: JSONObject) = JSONObject().put("access_token", session.getString("access"))
        .put("refresh_token", session.getString("refresh")).put("token_type", "bearer").put("expires_in", 30 * 86_400)
        .put("user", publicUser(user(session.getLong("user"))!!))

    private fun revoke(user: JSONObject, hwid: String) =
        sessions.filter { it.getLong("user") == user.getLong("id") && it.optString("hwid") == hwid }.forEach { it.put("revoked", true) }

    private fun consent(body: JSONObject) {
        if (!strings(body.optJSONArray("accepted_legal_documents")).containsAll(legal))
            throw Fail(428, "legal_consent_required", JSONObject().put("documents", JSONArray(legal)))
    }

    private fun letter(user: JSONObject, subject: String, text: String, extra: JSONObject) {
        mail += extra.put("to", user.getString("email")).put("subject", subject).put("text", text).put("sent_at", stamp())
        println("[cabinet mail] to ${user.getString("email")}: $subject\n$text")
    }

    private fun mailToken(user: JSONObject, kind: String) = hex(24).also {
        mailTokens[it] = JSONObject().put("user", user.getLong("id")).put("kind", kind).put("expires", clock() + 3_600)
    }

    private fun consume(token: String, kind: String): JSONObject {
        val entry = mailTokens[token]?.takeIf { it.getString("kind") == kind } ?: throw Fail(422, "invalid_token")
        if (entry.optBoolean("used") || entry.getLong("expires") < clock()) throw Fail(410, "token_expired")
        entry.put("used", true)
        return user(entry.getLong("user")) ?: throw Fail(422, "invalid_token")
    }

    private fun sendVerification(user: JSONObject) {
        val code = "%06d".format(random.nextInt(1_000_000))
        user.put("code", code).put("code_expires", clock() + 900)
        val token = mailToken(user, "verify")
        letter(user, "Подтверждение почты", "Код подтверждения: $code\nСсылка: https://portal.example/verify-email?token=$token\n" +
            "Ключ для приложения: $token", JSONObject().put("code", code).put("token", token))
    }

    private fun verify(user: JSONObject) {
        if (user.getBoolean("email_verified")) return
        user.put("email_verified", true).remove("code")
        // The start bonus for a confirmed address (the registration screen promises 10 ₽).
        user.put("welcome_bonus_kopeks", 1_000)
        credit(user, 1_000, "bonus", "Стартовый бонус")
    }

    internal fun credit(user: JSONObject, amount: Long, type: String, description: String, extra: JSONObject = JSONObject()): JSONObject {
        user.put("balance_kopeks", user.getLong("balance_kopeks") + amount)
        return extra.put("id", nextId()).put("user", user.getLong("id")).put("amount_kopeks", amount).put("type", type)
            .put("description", description).put("created_at", stamp()).also { ledger += it }
    }

    internal fun event(user: JSONObject, category: String, text: String, panel: String, extra: JSONObject = JSONObject()) {
        user.getJSONArray("events").put(extra.put("id", "e${nextId()}").put("category", category).put("text", text).put("panel", panel))
        // The same event goes to the account's phones as a push message (data values are strings);
        // Google's messaging, which the start command's host plays, takes them from GET /pushes.
        pushes += JSONObject(extra.toString()).put("user_id", user.getLong("id").toString())
    }

    // ---------------------------------------------------------------- subscriptions

    internal fun subscriptionsOf(user: JSONObject) = subscriptions.filter { it.getLong("user") == user.getLong("id") }

    internal fun active(subscription: JSONObject) =
        subscription.optString("end_date").let { it.isEmpty() || OffsetDateTime.parse(it).isAfter(now()) }

    /** A plan (trial or paid) that is still running; days go to it, and without one the account is metered. */
    internal fun plan(user: JSONObject) = subscriptionsOf(user).filter { it.getString("kind") != "metered" && active(it) }
        .maxByOrNull { OffsetDateTime.parse(it.getString("end_date")) }

    private fun subscription(user: JSONObject, id: String?) =
        subscriptionsOf(user).firstOrNull { it.getLong("id").toString() == id } ?: throw Fail(404, "subscription_not_found")

    private fun newPlan(user: JSONObject, name: String, days: Long, limit: Int, trial: Boolean, tariff: Int?) = JSONObject()
        .put("id", nextId()).put("user", user.getLong("id")).put("kind", "remnawave").put("name", name).put("tariff_id", tariff)
        .put("is_trial", trial).put("start_date", stamp()).put("end_date", stamp(now().plusDays(days))).put("device_limit", limit)
        .put("token", hex(16)).put("devices", JSONArray()).also { subscriptions += it }

    private fun view(subscription: JSONObject) = JSONObject(subscription, arrayOf("id", "kind", "name", "tariff_id", "is_trial",
        "start_date", "end_date", "device_limit", "traffic_limit_gb", "traffic_used_gb")).apply {
        put("label", subscription.getString("name"))
        put("status", if (!active(subscription)) "expired" else if (subscription.optBoolean("is_trial")) "trial" else "active")
        put("devices_count", subscription.getJSONArray("devices").length())
        subscription.optString("token").takeIf(String::isNotEmpty)?.let { put("subscription_url", "$secureOrigin/sub/$it") }
    }

    // Plans come before the hourly subscription.
    private fun list(items: List<JSONObject>) = JSONObject().put("subscriptions", JSONArray(items.sortedBy { it.getString("kind") == "metered" }.map(::view)))

    private fun deviceView(user: JSONObject, device: JSONObject): JSONObject {
        val seen = presence["${user.getLong("id")}/${device.getString("hwid")}"]
        return JSONObject(device.toString()).put("device_model", device.optString("model"))
            .put("online", seen?.getBoolean("connected") == true && seen.getLong("seen") > clock() - 90)
            .put("account_last_seen_at", seen?.optString("seen_at") ?: device.optString("last_seen"))
            .put("last_connected_at", seen?.opt("last_connected_at"))
            .put("can_sign_out", sessions.any { it.getLong("user") == user.getLong("id") && it.optString("hwid") == device.getString("hwid") && !it.optBoolean("revoked") })
    }

    private fun vless(node: JSONObject, user: JSONObject) = "vless://${user.getString("proxy_uuid")}@${node.getString("host")}:${node.getInt("port")}" +
        "?type=tcp&security=tls&sni=localhost&fp=chrome#" + URLEncoder.encode(node.getString("name"), "UTF-8").replace("+", "%20")

    private fun outbound(node: JSONObject, user: JSONObject, network: String) = JSONObject().put("protocol", "vless")
        .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", node.getString("host")).put("port", node.getInt("port"))
            .put("users", JSONArray().put(JSONObject().put("id", user.getString("proxy_uuid")).put("encryption", "none"))))))
        .put("streamSettings", JSONObject().put("network", network).put("security", "tls")
            .put("tlsSettings", JSONObject().put("serverName", "localhost"))
            .apply { if (network == "ws") put("wsSettings", JSONObject().put("path", "/vless")) })

    // ---------------------------------------------------------------- money

    private fun quote(user: JSONObject, tariffId: Int, days: Int, limit: Int?): JSONObject {
        val tariff = tariffs.firstOrNull { it.getInt("id") == tariffId } ?: throw Fail(404, "tariff_not_found")
        val price = tariff.getJSONArray("periods").objects().firstOrNull { it.getInt("days") == days }
            ?.getLong("price_kopeks") ?: throw Fail(422, "period_not_found")
        val base = tariff.getInt("device_limit")
        val effective = (limit ?: base).coerceIn(base, 10)
        val discount = discount(user)
        val full = price + (effective - base) * tariff.optLong("extra_device_kopeks") * days / 30
        val total = full - full * (discount?.getInt("percent") ?: 0) / 100
        val balance = user.getLong("balance_kopeks")
        return JSONObject().put("quote_id", hex(8)).put("tariff_id", tariffId).put("period_days", days).put("price_kopeks", full)
            .put("total_kopeks", total).put("discount_percent", discount?.getInt("percent") ?: 0).put("balance_kopeks", balance)
            .put("missing_kopeks", maxOf(0L, total - balance)).put("expires_at", stamp(now().plusMinutes(15)))
            .put("device_selection", JSONObject().put("base_limit", base).put("max_limit", 10).put("effective_limit", effective))
            .also { quotes[it.getString("quote_id")] = JSONObject(it.toString()).put("user", user.getLong("id")) }
    }

    private fun purchase(user: JSONObject, quote: JSONObject): JSONObject {
        val total = quote.getLong("total_kopeks")
        val balance = user.getLong("balance_kopeks")
        if (balance < total) throw Fail(402, "insufficient_funds", JSONObject().put("missing_kopeks", total - balance)
            .put("total_kopeks", total).put("balance_kopeks", balance))
        val tariff = tariffs.first { it.getInt("id") == quote.getInt("tariff_id") }
        val days = quote.getLong("period_days")
        discount(user)?.put("status", "used")
        credit(user, -total, "purchase", "${tariff.getString("name")} · $days дн.", JSONObject().put("days", days))
        // Bonus days kept for the first usable plan are added to it now.
        val extra = user.optLong("reserved_days").also { user.put("reserved_days", 0) }
        val limit = quote.getJSONObject("device_selection").getInt("effective_limit")
        val current = subscriptionsOf(user).filter { it.optInt("tariff_id") == tariff.getInt("id") }.maxByOrNull { it.getString("end_date") }
        val subscription = current?.apply {
            val from = OffsetDateTime.parse(getString("end_date")).takeIf { active(this) } ?: now()
            put("end_date", stamp(from.plusDays(days + extra))).put("device_limit", limit)
        } ?: newPlan(user, tariff.getString("name"), days + extra, limit, false, tariff.getInt("id"))
        tariff.optInt("traffic_gb").takeIf { it > 0 }?.let { subscription.put("traffic_limit_gb", it).put("traffic_used_gb", 0.0) }
        return ok().put("subscription", view(subscription))
    }

    /** The discount the account has activated for its next purchase, if it is still valid. */
    internal fun discount(user: JSONObject) = user.optJSONObject("rewards")?.getJSONArray("offers")?.objects()
        ?.firstOrNull { it.getString("status") == "claimed" && OffsetDateTime.parse(it.getString("expires_at")).isAfter(now()) }

    // ---------------------------------------------------------------- metering relay (vpn/MeteredControl.kt)

    private fun meter(socket: Socket) = socket.use {
        runCatching {
            it.soTimeout = 12_000
            val input = DataInputStream(it.getInputStream())
            val output = it.getOutputStream()
            val ticket = ByteArray(32).also(input::readFully).joinToString("") { byte -> "%02x".format(byte) }
            val grant = synchronized(lock) { meterTickets.remove(ticket)?.takeIf { entry -> entry.getLong("expires") >= clock() } }
                ?: return@runCatching
            val user = synchronized(lock) { user(grant.getLong("user"))!! }
            var billing: JSONObject? = null
            var last = System.currentTimeMillis()
            while (true) {
                val nonce = ByteArray(16).also(random::nextBytes)
                output.write(nonce); output.flush()
                it.soTimeout = 12_000
                if (input.read() != 1 || !ByteArray(16).also(input::readFully).contentEquals(nonce)) break
                val clock = System.currentTimeMillis()
                val funded = synchronized(lock) {
                    billing?.let { session -> charge(user, session, clock - last) }
                    user.getLong("balance_kopeks") > 0
                }
                last = clock
                if (billing == null) {
                    if (!funded) { output.write(0); break }
                    val id = UUID.randomUUID()
                    billing = synchronized(lock) { open(user, id, grant) }
                    output.write(ByteBuffer.allocate(17).put(1).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array())
                    output.flush()
                }
                // The balance ran out: access ends here.
                if (!funded) break
                // The next nonce comes after five quiet seconds; 0x02 (the client's stop) or EOF ends the session.
                it.soTimeout = 5_000
                try { input.read().let { byte -> if (byte == 2 || byte < 0) return@runCatching } } catch (_: SocketTimeoutException) {}
            }
        }
    }

    private fun open(user: JSONObject, id: UUID, grant: JSONObject): JSONObject {
        val operation = credit(user, 0, "metered", "Почасовой VPN · ${grant.getString("server_name")}", JSONObject().put("session", id.toString()))
        return JSONObject().put("id", id.toString()).put("user", user.getLong("id")).put("operation", operation.getLong("id"))
            .put("start_at", stamp()).put("verified_ms", 0L).put("charged_kopeks", 0L).put("rate", rate)
            .also { billings[id.toString()] = it }
    }

    /** Bills the verified time: the charge follows the seconds at the hourly rate, never past the balance. */
    private fun charge(user: JSONObject, billing: JSONObject, elapsed: Long) {
        val verified = billing.getLong("verified_ms") + elapsed
        val due = verified / 1000 * rate / 3_600 - billing.getLong("charged_kopeks")
        val taken = minOf(due, user.getLong("balance_kopeks"))
        user.put("balance_kopeks", user.getLong("balance_kopeks") - taken)
        billing.put("verified_ms", verified).put("charged_kopeks", billing.getLong("charged_kopeks") + taken).put("end_at", stamp())
        ledger.first { it.getLong("id") == billing.getLong("operation") }.put("amount_kopeks", -billing.getLong("charged_kopeks"))
    }

    // ---------------------------------------------------------------- the release

    /** Whether 2.4.27 is out (publish); until then the release is the installed version. */
    private var published = false

    /**
     * The update release: version 2.4.26 (code 49, the installed one), whose file is the app's packaged
     * resources; once published, 2.4.27 (code 50), the build's target/update-50.apk signed with
     * apk-signing.p12, whose certificate it names as the signer that the app compares with its own.
     */
    private fun release(): Pair<JSONObject, ByteArray>? {
        val (name, code) = if (published) "2.4.27" to 50 else "2.4.26" to 49
        val file = File(if (published) "target/update-50.apk" else "target/resources.ap_").takeIf { it.isFile }?.readBytes() ?: return null
        return JSONObject().put("filename", "EXAMPLEAPP-$name.apk").put("sha256", sha(file)).put("size", file.size)
            .put("version_code", code).put("version_name", name).put("min_sdk", 26)
            .put("notes", if (published) "Исправления и улучшения стабильности" else "Текущая версия MELROMEX").apply {
                if (published) put("apk_signer_sha256", sha(KeyStore.getInstance("PKCS12")
                    .apply { File(HOME, "apk-signing.p12").inputStream().use { load(it, "melromex".toCharArray()) } }.getCertificate("melromex").encoded))
            } to file
    }

    /** Publishes 2.4.27 (the start command's `release`, through POST /release). */
    fun publish() = synchronized(lock) { published = true }

    // ---------------------------------------------------------------- routes

    private fun routes() {
        api("POST", "/native/account/register-password") {
            val email = body.getString("email").trim().lowercase()
            val password = body.getString("password")
            require(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) && password.length in 8..128)
            consent(body)
            if (users.any { it.optString("email") == email }) throw Fail(409, "email_taken")
            val user = newUser(email, password, "email").put("legal", body.getJSONArray("accepted_legal_documents"))
            sendVerification(user)
            newSession(user).put("email", email).put("verification_required", true)
        }
        api("POST", "/native/account/login") {
            val email = body.getString("email").trim().lowercase()
            val user = users.firstOrNull { it.optString("email") == email && it.optString("password") == sha("${it.getLong("id")}:${body.getString("password")}") }
                ?: throw Fail(401, "invalid_credentials")
            newSession(user)
        }
        api("POST", "/native/account/email-code/send") {
            if (user.getBoolean("email_verified") || !user.has("email")) throw Fail(409, "already_verified")
            sendVerification(user); ok()
        }
        api("POST", "/native/account/email-code/verify") {
            val user = user
            if (!user.has("code") || user.getString("code") != body.getString("code")) throw Fail(422, "invalid_code")
            if (user.getLong("code_expires") < clock()) throw Fail(410, "code_expired")
            verify(user)
            JSONObject().put("user", publicUser(user))
        }
        api("POST", "/auth/email/verify") { consume(body.getString("token"), "verify").let { verify(it); newSession(it) } }
        api("POST", "/auth/password/forgot") {
            // The answer is the same whether or not the address is known.
            users.firstOrNull { it.optString("email") == body.getString("email").trim().lowercase() }?.let { user ->
                val token = mailToken(user, "reset")
                letter(user, "Сброс пароля", "Ссылка: https://portal.example/reset-password?token=$token\nКлюч для приложения: $token",
                    JSONObject().put("token", token))
            }
            ok()
        }
        api("POST", "/auth/password/reset") {
            val password = body.getString("password")
            require(password.length in 8..128)
            consume(body.getString("token"), "reset").let { it.put("password", sha("${it.getLong("id")}:$password")) }
            ok()
        }
        api("POST", "/auth/logout") { sessions.filter { it.getString("refresh") == body.getString("refresh_token") }.forEach { it.put("revoked", true) }; ok() }
        api("POST", "/auth/refresh") {
            val token = body.getString("refresh_token")
            val session = sessions.firstOrNull { it.getString("refresh") == token || it.optString("previous") == token }
                ?.takeUnless { it.optBoolean("revoked") } ?: throw Fail(401, "invalid_refresh_token")
            // Both tokens rotate; a replay of the previous refresh token (its answer was lost) gets the current pair again.
            if (session.getString("refresh") == token) session.put("previous", token).put("access", hex(32)).put("refresh", hex(32))
            sessionReply(session)
        }
        api("GET", "/auth/miniapp/me") { publicUser(user) }
        api("GET", "/auth/me") { publicUser(user) }
        api("GET", "/auth/status") { JSONObject().put("authenticated", true).put("account_id", user.getString("account_number")) }
        api("GET", "/native/account/number") { JSONObject().put("account_number", user.getString("account_number")) }
        api("GET", "/native/legal/requirements") { JSONObject().put("required", true).put("documents", JSONArray(legal)) }

        api("GET", "/native/device/registration-policy") { JSONObject().put("automatic_enrollment", true) }
        api("POST", "/native/device/challenge") {
            val hash = body.getString("device_hash")
            require(Regex("[a-f0-9]{64}").matches(hash))
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("public_key"))))
            val id = hex(16)
            val nonce = hex(32)
            challenges[id] = JSONObject().put("device_hash", hash).put("public_key", body.getString("public_key")).put("nonce", nonce)
                .put("expires", clock() + 300)
            JSONObject().put("challenge_id", id).put("nonce", nonce)
                .put("legal_consent", JSONObject().put("required", true).put("documents", JSONArray(legal)))
        }
        api("POST", "/native/device/enroll") {
            val proof = proven(body)
            consent(body)
            val hash = proof.getString("device_hash")
            val known = devices[hash]
            // One trial per device: a known device gets its account back only with its restore token.
            val user = if (known == null) newUser(null, null, "device").also { newPlan(it, "Пробный период", 5, 1, true, null) }
            else if (sha(body.optString("restore_token")) != known.getString("restore")) throw Fail(409, "device_already_registered")
            else user(known.getLong("user")) ?: throw Fail(403, "device_account_unavailable")
            user.put("legal", body.getJSONArray("accepted_legal_documents"))
            val restore = hex(32)
            devices[hash] = JSONObject().put("user", user.getLong("id")).put("public_key", proof.getString("public_key")).put("restore", sha(restore))
            JSONObject().put("device_registered", true).put("trial_days", 5).put("trial_status", "active")
                .put("auth", newSession(user, hash)).put("restore_token", restore).put("welcome_bonus_kopeks", 0)
        }
        api("POST", "/native/device/recover") {
            val user = user
            val device = devices[proven(body).getString("device_hash")]?.takeIf { it.getLong("user") == user.getLong("id") }
                ?: throw Fail(403, "device_account_unavailable")
            val restore = hex(32)
            device.put("restore", sha(restore))
            JSONObject().put("restore_token", restore)
        }
        api("POST", "/native/device-session") {
            val session = session ?: sessions.firstOrNull { sha(it.getString("refresh")) == body.getString("refresh_hash") }
                ?: throw Fail(401, "not_authenticated")
            if (session.optBoolean("revoked")) throw Fail(401, "device_session_revoked")
            session.put("hwid", body.getString("hwid"))
            if (!session.has("key")) session.put("key", body.getString("session_key"))
            JSONObject().put("active", true)
        }
        api("POST", "/native/device-presence") {
            val user = user
            val hwid = body.getString("hwid")
            session!!.put("hwid", hwid)
            val entry = presence.getOrPut("${user.getLong("id")}/$hwid") { JSONObject() }
            entry.put("connected", body.getBoolean("connected")).put("metered", body.optBoolean("metered")).put("model", body.optString("device_model"))
                .put("subscription_id", body.opt("subscription_id")).put("seen", clock()).put("seen_at", stamp())
            if (body.getBoolean("connected")) entry.put("last_connected_at", stamp())
            ok()
        }

        api("GET", "/balance") { JSONObject().put("balance_kopeks", user.getLong("balance_kopeks")) }
        api("GET", "/balance/payment-methods") { JSONObject().put("methods", methods) }
        api("POST", "/balance/topup") {
            val method = methods.objects().firstOrNull { it.getString("id") == body.getString("method") } ?: throw Fail(422, "unknown_method")
            val amount = body.getLong("amount_kopeks")
            require(amount in method.getLong("min_amount_kopeks")..method.getLong("max_amount_kopeks"))
            val options = method.getJSONArray("options").objects().map { it.getString("id") }
            require(options.isEmpty() || body.optString("option") in options)
            val id = hex(12)
            payments[id] = JSONObject().put("user", user.getLong("id")).put("amount", amount).put("method", method.getString("id"))
                .put("status", "pending").put("created_at", stamp())
            JSONObject().put("payment_id", id).put("payment_url", "$secureOrigin/pay/$id").put("amount_kopeks", amount)
        }
        // The payment provider's page: opening it pays the top-up.
        on("GET", "/pay/{}") {
            val payment = payments[params[0]] ?: return@on page(404, "Платёж не найден")
            if (payment.getString("status") != "pending") return@on page(200, "Платёж уже зачислен.")
            val user = user(payment.getLong("user"))!!
            payment.put("status", "paid")
            credit(user, payment.getLong("amount"), "topup", "Пополнение баланса")
            event(user, "payments", "Баланс пополнен на ${rubles(payment.getLong("amount"))}", "account")
            page(200, "Оплата ${rubles(payment.getLong("amount"))} прошла. Вернитесь в приложение MELROMEX.")
        }

        api("GET", "/subscriptions") { list(subscriptionsOf(user)) }
        api("GET", "/subscriptions/{}") { list(subscriptionsOf(user).filter { it.getString("kind") == params[0] }) }
        api("GET", "/subscription") { JSONObject().put("subscription", subscriptionsOf(user).firstOrNull()?.let(::view)) }
        api("GET", "/subscription/tariffs") { JSONObject().put("tariffs", JSONArray(tariffs)) }
        api("POST", "/subscription/quote") {
            quote(user, body.getInt("tariff_id"), body.getInt("period_days"), body.optInt("device_limit").takeIf { it > 0 })
        }
        api("POST", "/subscription/purchase-tariff") {
            val user = user
            val key = "${user.getLong("id")}/${body.getString("checkout_id")}"
            // A repeated checkout (its answer was lost) gets the first answer and is not charged again.
            checkouts[key]?.let { return@api it }
            val quote = body.optString("quote_id").takeIf(String::isNotEmpty)?.let { id ->
                quotes[id]?.takeIf { it.getLong("user") == user.getLong("id") && OffsetDateTime.parse(it.getString("expires_at")).isAfter(now()) }
                    ?: throw Fail(410, "quote_expired")
            } ?: quote(user, body.getInt("tariff_id"), body.getInt("period_days"), body.optInt("selected_device_limit").takeIf { it > 0 })
            purchase(user, quote).also { checkouts[key] = it }
        }
        api("GET", "/subscription/devices") {
            val user = user
            val subscription = subscription(user, query["subscription_id"])
            JSONObject().put("device_limit", subscription.getInt("device_limit"))
                .put("devices", JSONArray(subscription.getJSONArray("devices").objects().map { deviceView(user, it) }))
        }
        fun Call.device(): Pair<JSONArray, Int> {
            val devices = subscription(user, query["subscription_id"]).getJSONArray("devices")
            val index = devices.objects().indexOfFirst { it.getString("hwid") == params[0] }
            if (index < 0) throw Fail(404, "device_not_found")
            return devices to index
        }
        api("PATCH", "/subscription/devices/{}") {
            val (devices, index) = device()
            val name = body.getString("name").trim()
            require(name.length <= 60)
            deviceView(user, devices.getJSONObject(index).put("local_name", name.ifEmpty { null }))
        }
        api("POST", "/subscription/devices/{}/sign-out") { device(); revoke(user, params[0]); ok() }
        api("DELETE", "/subscription/devices/{}") {
            // The removed device is signed out too; it learns so on its next session check.
            val (devices, index) = device()
            devices.remove(index)
            revoke(user, params[0])
            ok()
        }
        api("POST", "/subscription/{}/detach") {
            val hwid = session?.optString("hwid")?.takeIf(String::isNotEmpty) ?: throw Fail(409, "device_unknown")
            val devices = subscription(user, params[0]).getJSONArray("devices")
            devices.objects().indexOfFirst { it.getString("hwid") == hwid }.takeIf { it >= 0 }?.let(devices::remove)
            ok()
        }
        api("DELETE", "/subscription/{}") { subscriptions.remove(subscription(user, params[0])); ok() }
        api("GET", "/subscription/{}/link") {
            JSONObject().put("url", view(subscription(user, params[0])).optString("subscription_url").ifEmpty { throw Fail(404, "no_link") })
        }
        // The subscription itself, fetched by the app with its device headers: here the device takes a slot.
        on("GET", "/sub/{}") {
            val subscription = subscriptions.firstOrNull { it.optString("token") == params[0] } ?: throw Fail(404, "not_found")
            if (!active(subscription)) throw Fail(403, "subscription_expired")
            val hwid = header("x-hwid")?.takeIf { Regex("[a-f0-9]{64}").matches(it) } ?: throw Fail(400, "hwid_required")
            val devices = subscription.getJSONArray("devices")
            val limit = subscription.getInt("device_limit")
            val device = devices.objects().firstOrNull { it.getString("hwid") == hwid } ?: run {
                if (limit > 0 && devices.length() >= limit) throw Fail(403, "device_limit_reached", JSONObject().put("limit", limit))
                JSONObject().put("hwid", hwid).put("created_at", stamp()).also(devices::put)
            }
            device.put("platform", header("x-device-os")).put("os_version", header("x-ver-os")).put("model", header("x-device-model")).put("last_seen", stamp())
            val user = user(subscription.getLong("user"))!!
            Reply(200, "text/plain; charset=utf-8", nodes.joinToString("\n") { vless(it.first, user) }.toByteArray(), mapOf("subscription-userinfo" to
                "upload=0; download=0; total=0; expire=${OffsetDateTime.parse(subscription.getString("end_date")).toEpochSecond()}"))
        }

        api("GET", "/native/metered/status") {
            val user = user
            val hourly = subscriptionsOf(user).first { it.getString("kind") == "metered" }
            val traffic = tariffs[1]
            JSONObject().put("metered", plan(user) == null)
                .put("tariff", JSONObject().put("subscription_id", hourly.getLong("id")).put("kopeks_per_hour", rate).put("available", true).put("name", hourly.getString("name")))
                .put("servers", JSONArray(nodes.map { it.first }))
                .put("available_seconds", user.getLong("balance_kopeks") * 3_600 / rate)
                .put("welcome_bonus_kopeks", user.optInt("welcome_bonus_kopeks"))
                // The traffic tariff that the account screen reads from the same answer (METERED_API).
                .put("enabled", true).put("tariff_id", traffic.getInt("id")).put("traffic_gb", traffic.getInt("traffic_gb"))
                .put("price_kopeks", traffic.getJSONArray("periods").getJSONObject(0).getLong("price_kopeks"))
                .put("bonus_days_per_stars", traffic.getInt("bonus_days_per_stars")).put("bonus_stars_limit", traffic.getInt("bonus_stars_limit"))
                .put("payment_amount_kopeks", maxOf(0L, traffic.getJSONArray("periods").getJSONObject(0).getLong("price_kopeks") - user.getLong("balance_kopeks")))
        }
        api("POST", "/native/metered/ticket") {
            val user = user
            if (user.getLong("balance_kopeks") <= 0) throw Fail(402, "insufficient_funds", JSONObject().put("missing_kopeks", rate))
            val node = body.optString("server_id").takeIf(String::isNotEmpty)
                ?.let { id -> nodes.firstOrNull { it.first.getString("id") == id } ?: throw Fail(404, "server_not_found") } ?: nodes.first()
            val server = node.first
            val ticket = hex(32)
            meterTickets[ticket] = JSONObject().put("user", user.getLong("id")).put("server_name", server.getString("name")).put("expires", clock() + 60)
            JSONObject().put("name", server.getString("name")).put("server_id", server.getString("id"))
                .put("control_host", "127.0.0.1").put("control_port", relay.localPort).put("control_ticket", ticket)
                .put("data_outbound", outbound(server, user, "ws")).put("control_outbound", outbound(server, user, "tcp"))
        }
        api("GET", "/native/metered/sessions/{}") {
            val billing = billings[params[0]]?.takeIf { it.getLong("user") == user.getLong("id") } ?: throw Fail(404, "session_not_found")
            JSONObject().put("verified_seconds", billing.getLong("verified_ms") / 1000).put("charged_kopeks", billing.getLong("charged_kopeks"))
        }
        api("GET", "/native/metered/transactions/{}/session") {
            val operation = ledger.firstOrNull { it.getLong("id").toString() == params[0] && it.getLong("user") == user.getLong("id") }
                ?: throw Fail(404, "transaction_not_found")
            val billing = billings[operation.optString("session")] ?: throw Fail(404, "no_session")
            JSONObject().put("operation_kopeks", operation.getLong("amount_kopeks")).put("start_at", billing.getString("start_at"))
                .put("end_at", billing.optString("end_at", billing.getString("start_at"))).put("hourly_rubles", rate / 100).put("ip", "127.0.0.1")
        }

        api("GET", "/native/news-index") { JSONObject().put("items", JSONArray(news.map { JSONObject(it, arrayOf("id", "revision", "title", "published_at", "updated_at")) })) }
        api("GET", "/native/news/{}") { news.firstOrNull { it.getInt("id").toString() == params[0] } ?: throw Fail(404, "not_found") }
        api("GET", "/native/events") {
            val user = user
            val items = JSONArray()
            news.forEach { items.put(JSONObject().put("id", "news-${it.getInt("id")}-${it.getString("revision").take(12)}").put("category", "news").put("text", it.getString("title")).put("panel", "news")) }
            subscriptionsOf(user).filter { it.getString("kind") != "metered" && active(it) && OffsetDateTime.parse(it.getString("end_date")).isBefore(now().plusDays(3)) }.forEach {
                items.put(JSONObject().put("id", "expiry-${it.getLong("id")}-${it.getString("end_date")}").put("category", "expiry")
                    .put("text", "Подписка «${it.getString("name")}» скоро закончится").put("panel", "account"))
            }
            user.getJSONArray("events").objects().forEach(items::put)
            JSONObject().put("user_id", user.getLong("id")).put("items", items)
        }
        api("GET", "/native/push-config") { JSONObject().put("configured", false) }
        api("POST", "/native/push/register") { pushTokens[body.getString("token")] = user.getLong("id"); ok() }
        api("POST", "/native/push/unregister") { user; pushTokens.remove(body.getString("token")); ok() }

        api("GET", "/native/app-release") {
            val (payload, _) = release() ?: throw Fail(404, "no_release")
            val bytes = payload.toString().toByteArray()
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(File(HOME, "update-private.der").readBytes()))
            val signature = Signature.getInstance("SHA256withECDSA").run { initSign(key); update("EXAMPLEAPP_ANDROID_UPDATE_V1\n".toByteArray() + bytes); sign() }
            val encoder = Base64.getUrlEncoder().withoutPadding()
            JSONObject().put("payload", encoder.encodeToString(bytes)).put("signature", encoder.encodeToString(signature))
        }
        api("GET", "/native/app-download") {
            val (payload, file) = release()?.takeIf { it.first.getInt("version_code").toString() == query["version_code"] } ?: throw Fail(404, "no_release")
            // At a slow network's pace, so that the app's download progress can be watched.
            Reply(200, "application/vnd.android.package-archive", file, mapOf("Content-Disposition" to "attachment; filename=${payload.getString("filename")}"), paced = true)
        }
        // No fixed release file is published, so the app takes the signed release above.
        on("GET", "/download/{}") { throw Fail(404, "not_found") }
        on("POST", "/release") { publish(); ok() }
        on("GET", "/outbox") { JSONArray(mail) }
        on("GET", "/pushes") { JSONArray(pushes) }
        // Moves clock() and now() forward by the given number of seconds for every later expiry,
        // trial and day check. The live cabinet follows real time and has no route for moving it.
        on("POST", "/later") { passed += body.getLong("seconds"); ok() }
    }

    private fun proven(body: JSONObject): JSONObject {
        val id = body.getString("challenge_id")
        val challenge = challenges.remove(id)?.takeIf { it.getLong("expires") >= clock() } ?: throw Fail(410, "challenge_expired")
        val key = Base64.getDecoder().decode(challenge.getString("public_key"))
        val message = "MELROMEX_DEVICE_V1\n$id\n${challenge.getString("nonce")}\n${challenge.getString("device_hash")}\n${sha(key)}"
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(key)))
                update(message.toByteArray())
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) throw Fail(403, "invalid_signature")
        return challenge
    }

    /** What the server holds at start (README): two accounts, news, tariffs and the promo code START. */
    private fun seed() {
        // The demo's plan was bought on the site before: its purchase is in the account's history.
        newUser("demo@melromex.test", "melromex", "email").put("email_verified", true).put("balance_kopeks", 69_900L)
            .let { credit(it, -19_900L, "purchase", "MELROMEX Plus · 30 дн.", JSONObject().put("days", 30)); newPlan(it, "MELROMEX Plus", 30, 3, false, 1) }
        newUser("hourly@melromex.test", "melromex", "email").put("email_verified", true).put("balance_kopeks", 1_000L)
        listOf(
            "Новые серверы в Финляндии" to "<p>Добавили серверы в Хельсинки: ниже задержка для Северо-Запада.</p>",
            "Почасовой доступ" to "<p>Без подписки VPN работает с оплатой по секундам: ${rubles(rate)} в час с баланса.</p>",
        ).forEachIndexed { index, (title, body) ->
            val published = stamp(now().minusDays(2L - index))
            news += JSONObject().put("id", index + 1).put("title", title).put("body", body).put("published_at", published)
                .put("updated_at", published).put("revision", sha("$title\n$body"))
        }
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        /** Where tls.p12, update-private.der and apk-signing.p12 are: this folder, from the project's root. */
        private val HOME = File("stubs/cabinet")

        // The JDK's server drops a connection after 30 idle seconds, while the app's OkHttp keeps
        // it pooled for 5 minutes and sends GETs on it unchecked: after a pause, its parallel reads
        // met only dropped connections. The stand-in keeps them open longer than the app does.
        init { System.setProperty("sun.net.httpserver.idleInterval", "600") }

        fun start(port: Int = 0, tlsPort: Int = 0) = CabinetServer(port, tlsPort)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 8443)
            println("Cabinet stand-in: API ${server.origin}, pages ${server.secureOrigin}, mail ${server.origin}/outbox")
            println("Point the app at it: -Dmelromex.cabinet=${server.origin} -Dmelromex.updates=${server.origin} -Dmelromex.downloads=${server.origin}")
            Thread.currentThread().join()
        }
    }
}
