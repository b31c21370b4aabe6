/*
 * Keeps the signed-in session, a per-session marker and the imported subscription in the vault,
 * and talks to the cabinet API and to subscription hosts through one OkHttp client. Cabinet calls
 * go through api, which picks the stored bearer token. request then builds the call, and checked
 * turns any non-2xx reply into an ApiException with a user-facing message. Writes to session
 * entries share authWriteLock so the marker, account cache and session change together. importLock
 * serializes every subscription read-modify-write, so that imported and store never interleave.
 * Imports fetch the list, parse it into profiles, reconcile the selection and store the result as
 * JSON.
 */
package info.melromex.app.data

import android.content.Context
import android.content.Intent
import android.os.Build
import info.melromex.app.vpn.MelromexService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Repository(private val context: Context) {
    val vault = Vault(context.applicationContext)
    private val identity = DeviceIdentity(context.applicationContext)
    /**
     * Redirects that switch between HTTP and HTTPS are not followed, and failed connections are
     * not retried, so such cases reach the caller as they are; a whole call is capped at 45
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    private val transport = HttpTransport(client)
    /**
     * Exposes the companion's single Mutex, so every Repository instance serializes on the same
     * lock.
     */
    internal val refreshLock = authRefreshLock
    // The system property melromex.cabinet points the app at another cabinet (the replacement
    // server of stubs/ in runs and tests); by default it is the production host.
    private val origin = System.getProperty("melromex.cabinet") ?: "https://cabinet.provider.example"
    private val apiBase = "$origin/api/cabinet"
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Parses the stored JSON on every call and gives null when no session is stored.
     */
    internal fun session() = vault.get("session")?.let { JSONObject(it) }
    /**
     * Prefers the account cache, decoded against the current marker, and falls back to the user
     * object inside the session; an id of zero or below counts as absent.
     */
    internal fun historyAccountId(): Long? {
        synchronized(authWriteLock) {
            val marker = sessionMarker() ?: return null
            val account = AccountCache.decode(vault.get("account.cache"), marker)
            val user = account?.user ?: session()?.optJSONObject("user") ?: return null
            return user.optLong("id").takeIf { it > 0 }
        }
    }

    /**
     * A session counts only when access_token is non-blank, so a missing session gives an empty
     * string and false.
     */
    fun hasSession() = !session()?.optString("access_token").orEmpty().isBlank()
    /**
     * Creates a random marker on first use while signed in and keeps it until logout or revocation
     * clears it; the lock stops two threads from storing different markers.
     */
    fun sessionMarker(): String? = synchronized(authWriteLock) {
        if (!hasSession()) return null
        vault.get("session.marker") ?: UUID.randomUUID().toString().also { vault.put("session.marker", it) }
    }

    internal suspend fun request(path: String, body: JSONObject?, token: String?, method: String? = null): Pair<Int, String> {
        // The path must start with a slash and carry no scheme, so the call can only go to
        // apiBase.
        require(path.startsWith("/") && !path.contains("://"))
        val csrf = UUID.randomUUID().toString().replace("-", "")
        val request = Request.Builder().url("$apiBase$path").header("Accept", "application/json")
            .header("User-Agent", "MELROMEX-Android/2.4.26")
        token?.let { request.header("Authorization", "Bearer $it") }
        // With no explicit method, a body means POST and no body means GET; for example,
        // request("/x", JSONObject(), token) posts.
        val requestMethod = method ?: if (body == null) "GET" else "POST"
        require(requestMethod in setOf("GET", "POST", "DELETE", "PATCH"))
        // GET needs no builder call because it is the default, while PATCH and POST with a null
        // body send an empty JSON object.
        when (requestMethod) {
            "DELETE" -> request.delete()
            "PATCH" -> request.patch((body ?: JSONObject()).toString().toRequestBody(jsonType))
            "POST" -> request.post((body ?: JSONObject()).toString().toRequestBody(jsonType))
        }
        // Every non-GET call sends the same random value as both a header and a cookie, along with
        // the Origin.
        if (requestMethod != "GET") request.header("X-CSRF-Token", csrf).header("Cookie", "csrf_token=$csrf")
            .header("Origin", origin)
        return transport.execute(request.build()).let { it.code to it.text }
    }

    /**
     * Returns the body for a 2xx reply. Otherwise a server detail.code picks the message first and
     * the status second: a 402 with no detail code gives the balance message, and a 503 gives the
     * outage message.
     */
    internal fun checked(result: Pair<Int, String>): String {
        if (result.first !in 200..299) {
            val code = runCatching {
                JSONObject(result.second).optJSONObject("detail")?.optString("code")
            }.getOrNull()?.takeIf(String::isNotBlank)
            val message = when (code) {
                "device_already_registered" -> "Устройство уже зарегистрировано. Войдите через привязанную почту или Telegram"
                "device_account_unavailable" -> "Аккаунт устройства недоступен. Обратитесь в поддержку"
                else -> when (result.first) {
                    428 -> "Подтвердите согласие с документами сервиса"
                    401 -> "Проверьте почту и пароль или войдите заново"
                    402 -> "Недостаточно средств на балансе"
                    403 -> "Доступ ограничен. Проверьте аккаунт в кабинете"
                    404 -> "Функция недоступна в этой версии кабинета"
                    410 -> "Время подтверждения истекло. Повторите вход"
                    422 -> "Проверьте введённые данные"
                    429 -> "Слишком много запросов. Попробуйте позже"
                    in 500..599 -> "Сервис временно недоступен. Попробуйте позже"
                    else -> "Запрос не выполнен. Проверьте данные в кабинете"
                }
            }
            // The detail object is parsed again so that the exception carries it; a body that is
            // not JSON yields null.
            val detail = runCatching {
                JSONObject(result.second).optJSONObject("detail")
            }.getOrNull()
            throw ApiException(result.first, message, code, detail)
        }
        return result.second
    }

    /**
     * Runs on the IO dispatcher. An authorized call with a missing or blank token still goes out,
     * just without an Authorization header.
     */
    suspend fun api(path: String, body: JSONObject? = null, authorized: Boolean = true, method: String? = null): String = withContext(Dispatchers.IO) {
        val token = if (authorized) session()?.optString("access_token")?.takeIf { it.isNotBlank() } else null
        checked(request(path, body, token, method))
    }

    /**
     * Sends hashes of the marker and the refresh token rather than the raw values, plus the device
     * hash; a 2xx reply means the session is still valid. Only device_session_revoked is absorbed
     * here, and every other ApiException propagates.
     */
    suspend fun checkRemoteSession(): Boolean {
        // Lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters.
        fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        if (!hasSession()) return false
        val marker = sessionMarker() ?: return false
        val refresh = session()?.optString("refresh_token").orEmpty()
        try {
            api("/native/device-session", JSONObject()
                .put("session_key", hash(marker))
                .put("hwid", DeviceIdentity(context).deviceHash())
                .put("refresh_hash", hash(refresh)))
            return true
        } catch (failure: ApiException) {
            if (failure.code != "device_session_revoked") throw failure
        }
        // Only wipe the local session if it is still the one that was checked
        val cleared = synchronized(authWriteLock) {
            // If a new login happened in the meantime, the marker differs and the newer session is
            // left intact.
            if (sessionMarker() != marker) return@synchronized false
            vault.put("session", null)
            vault.put("session.marker", null)
            vault.put("account.cache", null)
            vault.put("device.auto_disabled", "true")
            vault.put("device.session", null)
            true
        }
        // When another session replaced the one that was checked, nothing is torn down, and the
        // result reports whether that session exists.
        if (!cleared) return hasSession()
        // Drops the imported subscription and asks the VPN service to stop, so a revoked account
        // leaves no profile or running tunnel behind.
        clearImport()
        context.startService(Intent(context, MelromexService::class.java).setAction("info.melromex.app.STOP"))
        return false
    }

    suspend fun login(email: String, password: String) {
        val response = api("/native/account/login", JSONObject()
            .put("email", email.trim()).put("password", password), authorized = false)
        saveSession(JSONObject(response))
        withContext(Dispatchers.IO) {
            // A password login clears the device session entry after the new session is saved.
            vault.put("device.session", null)
        }
    }

    /**
     * Stores nothing; the caller gets the parsed server response, and only verifyEmail saves a
     * session.
     */
    suspend fun registerEmail(email: String, password: String, accepted: Set<String>): JSONObject {
        val response = api("/native/account/register-password", JSONObject()
            .put("email", email.trim()).put("password", password)
            .put("language", "ru").put("verification_method", "code")
            .put("accepted_legal_documents", JSONArray(accepted.toList())), authorized = false)
        return JSONObject(response)
    }

    suspend fun verifyEmail(token: String) {
        saveSession(JSONObject(api("/auth/email/verify", JSONObject().put("token", token), authorized = false)))
    }

    suspend fun forgotPassword(email: String) {
        api("/auth/password/forgot", JSONObject().put("email", email.trim()), authorized = false)
    }

    suspend fun resetPassword(token: String, password: String) {
        api("/auth/password/reset", JSONObject().put("token", token).put("password", password), authorized = false)
    }

    suspend fun resendVerificationCode() {
        api("/native/account/email-code/send", JSONObject())
    }

    suspend fun confirmVerificationCode(code: String) {
        api("/native/account/email-code/verify", JSONObject().put("code", code))
    }

    // Local credentials are wiped even when the server call fails
    suspend fun logout(): String? = withContext(Dispatchers.IO) {
        try {
            // With no stored session this returns null without calling the server, yet the finally
            // block still wipes the local entries.
            val refresh = session()?.optString("refresh_token") ?: return@withContext null
            api("/auth/logout", JSONObject().put("refresh_token", refresh), authorized = false)
        } finally {
            // The same entries are cleared, and device.auto_disabled is set, as on a revoked
            // session in checkRemoteSession.
            synchronized(authWriteLock) {
                vault.put("session.marker", null); vault.put("account.cache", null)
                vault.put("session", null)
                vault.put("device.auto_disabled", "true"); vault.put("device.session", null)
            }
        }
    }

    /**
     * Rebuilds Imported from the stored JSON. A blank selected or routingHeader and an expiry of 0
     * read back as null, the inverse of store.
     */
    fun imported(): Imported? = vault.get("subscription")?.let { raw ->
        val stored = JSONObject(raw)
        val array = stored.getJSONArray("profiles")
        Imported(stored.optString("url"), List(array.length()) {
            val item = array.getJSONObject(it); Profile(item.getString("id"),
                item.getString("name"), item.getString("outbound"))
        }, stored.optString("selected").ifBlank { null }, stored.optLong("updated"),
            stored.optLong("expiry").takeIf { it > 0 },
            stored.optString("routingHeader").ifBlank { null })
    }

    /**
     * Writes null selection and expiry as an empty string and 0 so imported can map them back;
     * org.json drops the key for a null routingHeader. Callers hold importLock.
     */
    private fun store(value: Imported) {
        val array = JSONArray()
        value.profiles.forEach { array.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("outbound", it.outbound)) }
        vault.put("subscription", JSONObject().put("url", value.url).put("profiles", array)
            .put("routingHeader", value.routingHeader)
            .put("selected", value.selectedId ?: "").put("updated", value.updated)
            .put("expiry", value.expiry ?: 0L)
            .toString())
    }

    /**
     * Throws when nothing is imported or when the id is not among the current profiles, leaving
     * the stored selection unchanged in both cases.
     */
    suspend fun select(id: String) = withContext(Dispatchers.IO) {
        importLock.withLock {
            val current = imported() ?: throw IllegalStateException("Добавьте подписку")
            if (current.profiles.none { it.id == id }) {
                throw IllegalArgumentException("Сервер больше не доступен")
            }
            store(current.copy(selectedId = id))
        }
    }

    suspend fun clearImport() = withContext(Dispatchers.IO) {
        importLock.withLock { vault.put("subscription", null) }
    }

    suspend fun importSubscription(input: String): Imported = withContext(Dispatchers.IO) {
        importLock.withLock {
            val url = input.trim()
            // Passing the current import lets fetchAndStore keep the selection when the same URL
            // is imported again.
            fetchAndStore(url, imported())
        }
    }

    // A free link must resolve to exactly one server
    suspend fun importFree(url: String): Imported = withContext(Dispatchers.IO) {
        importLock.withLock { fetchAndStore(url, imported(), expectedCount = 1) }
    }

    private suspend fun fetchAndStore(url: String, previous: Imported?, expectedCount: Int? = null): Imported {
        val plain: String
        val expiry: Long?
        val routing: String?
        if (url.startsWith("vless://")) {
            plain = url; expiry = null; routing = null  // no Subscription-Userinfo on a direct profile
        } else {
            val response = fetchSubscriptionResponse(url)
            // The routing header is kept only when it yields at least one domain.
            routing = response.headers[SubscriptionRouting.header]
                ?.takeIf { SubscriptionRouting.domains(it).isNotEmpty() }
            expiry = SubscriptionMetadata.expiry(response.headers["subscription-userinfo"].orEmpty())
            plain = response.text
        }
        val parsed = Profiles.parse(plain)
        // Checked before store, so a free link that yields 0 or 2 servers leaves the earlier
        // import in place.
        if (expectedCount != null && parsed.size != expectedCount) {
            throw IllegalArgumentException("Ожидался один бесплатный сервер")
        }
        // Re-importing the same subscription keeps the previous selection where possible
        val selected = if (previous != null && previous.url == url)
            ProfileSelection.reconcile(previous.selectedId, parsed)
        else parsed.firstOrNull()?.id
        val value = Imported(url, parsed, selected, System.currentTimeMillis(), expiry, routing)
        store(value)
        return value
    }

    // Shared fetch for first-time import and refresh.
    private suspend fun fetchSubscriptionResponse(url: String): HttpReply {
        val uri = URI(url)
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null) {
            "Нужна HTTPS-ссылка подписки или ссылка VLESS"
        }
        val response = transport.execute(Request.Builder().url(url)
            .header("User-Agent", "v2rayNG/1.10.0 MELROMEX/2.4.26")
            .header("Accept", "application/json, text/plain")
            .header("x-hwid", identity.deviceHash())
            .header("x-device-os", "Android")
            .header("x-ver-os", Build.VERSION.RELEASE.take(64))
            .header("x-device-model", Build.MODEL.filter { it.code in 32..126 }.take(100)).build())
        // The device-limit check runs before the status check, so it takes precedence even on a
        // non-2xx reply.
        if (SuiteRules.deviceLimit(response.code, response.text)) throw DeviceLimitException()
        if (response.code !in 200..299) throw IOException("Подписка недоступна (${response.code})." +
                " Проверьте доступ")
        return response
    }

    suspend fun refreshSubscription(): Imported? = withContext(Dispatchers.IO) {
        importLock.withLock {
            val current = imported() ?: return@withLock null
            if (current.url.startsWith("vless://")) return@withLock current
            fetchAndStore(current.url, current)
        }
    }

    companion object {
        /**
         * The locks live in the companion so that separate Repository instances still exclude each
         * other.
         */
        internal val authWriteLock = Any()
        private val authRefreshLock = Mutex()
        private val importLock = Mutex()

        /**
         * Returns the stream as text when it holds at most max bytes; a null stream or a longer
         * one throws. With max 10 and 25 bytes available, reading stops once 11 bytes are held,
         * and the size check then throws.
         */
        fun readBounded(stream: InputStream?, max: Int): String {
            val bytes = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                // Reads at most one byte past the limit so oversized responses are detected
                while (output.size() <= max) {
                    val read = input.read(buffer, 0, minOf(buffer.size, max + 1 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: throw IllegalArgumentException("Пустой ответ сервера")
            if (bytes.size > max) throw IllegalArgumentException("Ответ сервера слишком большой")
            return String(bytes)
        }
    }
}
