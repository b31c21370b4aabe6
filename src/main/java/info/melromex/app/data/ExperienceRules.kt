/*
 * Holds pure helpers for screen data: a stable key for a news item, a favorites-first order of
 * profiles, and a load caption.
 */
package info.melromex.app.data

import org.json.JSONObject
import java.time.OffsetDateTime
import java.util.Locale

object ExperienceRules {
    fun newsKey(item: JSONObject): String {
        // A lowercase 64-hex revision takes priority; without one, the updated time is used, or
        // the published time if that is missing.
        val revision = item.optString("revision").takeIf { it.matches(Regex("[a-f0-9]{64}")) }
        if (revision != null) return "${item.getInt("id")}:$revision"
        val published = item.optString("updated_at").takeIf { it.isNotBlank() && it != "null" } ?: item.optString("published_at")
        // Converting to an Instant makes the same moment give the same key whatever its offset,
        // e.g. 12:00+03:00 and 09:00Z; unparsable text is kept as it is.
        val normalized = runCatching { OffsetDateTime.parse(published).toInstant().toString() }.getOrElse { published }
        return "${item.getInt("id")}:$normalized"
    }

    fun sortFavorites(items: List<Profile>, favorites: Set<String>): List<Profile> =
        items.sortedWith(compareBy<Profile> { it.id !in favorites })

    fun loadLabel(item: JSONObject?): String {
        if (item == null) return "Нагрузка: —"
        if (item.has("online") && !item.optBoolean("online")) return "Не в сети"
        if (!item.optBoolean("available") || !item.optDouble("percent").isFinite() || item.optDouble("percent") < 0) return "Нагрузка: —"
        val prefix = if (item.optBoolean("group")) "до " else ""
        return "Нагрузка: $prefix${"%.0f".format(Locale("ru"), item.optDouble("percent"))}%"
    }
}
