/*
 * Keeps per-day traffic totals in SharedPreferences and a capped connection journal in Vault, both
 * stored as JSON text. Every method locks on one object shared by all instances, so
 * read-modify-write updates cannot interleave. Days are keyed by ISO local date, so sorting the
 * key strings also sorts them by date.
 */
package info.melromex.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class LocalHistory(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("melromex.history.v1", Context.MODE_PRIVATE)
    private val vault = Vault(context)

    fun traffic(down: Long, up: Long) = synchronized(lock) {
        // Missing or unparsable stored JSON falls back to an empty object, so the old tallies are
        // lost on this write.
        val days = runCatching { JSONObject(prefs.getString("days", null) ?: "{}") }.getOrNull() ?: JSONObject()
        val date = LocalDate.now().toString()
        val day = days.optJSONObject(date) ?: JSONObject()
        days.put(date, JSONObject()
            .put("down", TrafficTotals.add(day.optLong("down"), down.coerceAtLeast(0)))
            .put("up", TrafficTotals.add(day.optLong("up"), up.coerceAtLeast(0)))
        )
        // Keep only the 120 most recent days
        val keep = days.keys().asSequence().sortedDescending().take(120).toSet()
        // Keys are copied into a list before removing, so the object is not changed while its key
        // iterator is in use.
        days.keys().asSequence().toList().filterNot { it in keep }.forEach(days::remove)
        prefs.edit().putString("days", days.toString()).apply()
    }

    fun days(): JSONObject = synchronized(lock) {
        runCatching { JSONObject(prefs.getString("days", null) ?: "{}") }.getOrNull() ?: JSONObject()
    }

    fun event(kind: String, country: String? = null): Unit = synchronized(lock) {
        // Kinds that are not keys of labels are dropped silently.
        if (kind !in labels) return
        val old = runCatching { JSONArray(vault.get("connection.journal") ?: "[]") }.getOrDefault(JSONArray())
        val items = (0 until old.length()).map { old.getJSONObject(it) }
        // Skip a repeat of the same event within 30 seconds
        if (items.lastOrNull()?.optString("kind") == kind && System.currentTimeMillis() - (items.lastOrNull()?.optLong("time") ?: 0) < 30_000) return
        // Appends the new entry and keeps the last 120, so the 121st event evicts the oldest. The
        // country is stored only when it is two uppercase letters, such as DE.
        vault.put("connection.journal", JSONArray((items + JSONObject()
            .put("time", System.currentTimeMillis())
            .put("kind", kind)
            .apply { if (country != null && Regex("[A-Z]{2}").matches(country)) put("country", country) }
        ).takeLast(120)).toString())
    }

    /**
     * Returns entries newest first, and a journal that cannot be parsed gives an empty list.
     */
    fun journal(): List<JSONObject> = synchronized(lock) {
        runCatching { JSONArray(vault.get("connection.journal") ?: "[]") }.getOrNull()
            ?.let { old -> (0 until old.length()).map { old.getJSONObject(it) } }.orEmpty().asReversed()
    }

    companion object {
        private val lock = Any()
        /**
         * Maps each accepted event kind to its Russian display text. The keys also serve as the
         * whitelist that event checks.
         */
        val labels = mapOf(
            "connected" to "VPN подключён", "disconnected" to "VPN отключён", "network_lost" to "Сеть недоступна",
            "network_restored" to "Сеть восстановлена", "probe_failed" to "Проверка VPN не прошла",
            "recovered" to "Связь через VPN восстановлена", "failover" to "Автоматически выбрана другая локация",
            "connecting" to "Начато подключение",
        )
    }
}
