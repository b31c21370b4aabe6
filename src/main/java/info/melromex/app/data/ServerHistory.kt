/*
 * Keeps per-server ok, fail and unstable counters as JSON in private SharedPreferences. get
 * returns zeros when an entry is missing or unparseable, and record rewrites it.
 */
package info.melromex.app.data

import android.content.Context
import org.json.JSONObject

class ServerHistory(context: Context) {
    private val prefs = context.getSharedPreferences("melromex.server.reliability", Context.MODE_PRIVATE)
    fun get(id: String): ServerRecord = runCatching {
        val o = JSONObject(prefs.getString(id, "{}").orEmpty())
        ServerRecord(o.optInt("ok"), o.optInt("fail"), o.optInt("unstable"))
    }.getOrDefault(ServerRecord())
    @Synchronized
    fun record(id: String, success: Boolean, unstable: Boolean = false) {
        val r = get(id)
        // Halve older counts once enough samples exist so recent results weigh more.
        val decay = if (r.successes + r.failures >= 100) 0.5 else 1.0
        // Example: 80 ok plus 20 fail halve to 40 and 10 before the new result is added.
        prefs.edit().putString(id, JSONObject()
            .put("ok", (r.successes * decay).toInt() + if (success) 1 else 0)
            .put("fail", (r.failures * decay).toInt() + if (success) 0 else 1)
            .put("unstable", if (unstable) (r.unstable + 1).coerceAtMost(10) else if (success) (r.unstable - 1).coerceAtLeast(0) else r.unstable)
            .toString()).apply()
    }
}
