/*
 * Pure helpers that turn stored JSON settings and device state into app-routing plans, presets,
 * recent lists, Wi-Fi trust decisions, quality labels and device dates. Bad entries are dropped or
 * replaced with defaults, not thrown. The exception is applicationPlan, which requires a known
 * mode and a non-empty include set.
 */
package info.melromex.app.data

import org.json.JSONObject

object Personalization {
    fun applicationPlan(mode: String, chosen: Set<String>, installed: Set<String>, own: String): AppRoutingPlan {
        require(mode in setOf("all", "include", "exclude"))
        // Keeps only chosen packages that are installed, minus own. For example, chosen {a,b,own}
        // with installed {a,own} gives {a}.
        val cleaned = chosen.intersect(installed) - own
        // In include mode, cleaned goes in the first set. Exclude and all pass null and put own in
        // the second set.
        return when (mode) {
            "include" -> {
                require(cleaned.isNotEmpty())
                AppRoutingPlan(cleaned, emptySet())
            }
            "exclude" -> AppRoutingPlan(null, cleaned + own)
            else -> AppRoutingPlan(null, emptySet<String>() + own)
        }
    }

    /**
     * Collects non-blank strings from the array under key. A missing key gives an empty set.
     */
    fun strings(obj: JSONObject, key: String): Set<String> =
        obj.optJSONArray(key)?.let { items -> (0 until items.length()).mapNotNull { items.optString(it).ifBlank { null } }.toSet() }
            ?: emptySet()

    fun split(obj: JSONObject): String =
        obj.optString("split", "all").takeIf { it in setOf("all", "include", "exclude") } ?: "all"

    fun presets(obj: JSONObject): List<ConnectionPreset> {
        val presets = obj.optJSONArray("presets") ?: return emptyList()
        // A preset with a missing field or an unknown mode name is skipped by runCatching. At most
        // 20 valid presets are kept.
        return (0 until presets.length()).mapNotNull { index ->
            runCatching {
                val item = presets.getJSONObject(index)
                ConnectionPreset(
                    id = item.getString("id"),
                    title = item.getString("title"),
                    server = item.optString("server").takeIf { it.isNotBlank() && it != "null" },
                    mode = RoutingMode.valueOf(item.getString("mode")),
                    services = strings(item, "services"),
                    split = split(item),
                    packages = strings(item, "packages"),
                )
            }.getOrNull()
        }.take(20)
    }

    /**
     * Moves id to the front without duplicating it and keeps at most 12. For example, [b,a,c] with
     * a gives [a,b,c].
     */
    fun recent(current: List<String>, id: String) = (listOf(id) + current.filterNot { it == id }).take(12)

    /**
     * Strips surrounding quotes and returns null for blank or placeholder values.
     */
    fun ssid(value: String?) = value?.trim()?.removeSurrounding("\"")?.takeIf {
        it.isNotBlank() && it != "<unknown ssid>" && it != "0x"
    }

    /**
     * True only when enabled, no VPN is active, and the SSID is null or not trusted.
     */
    fun wifiDecision(enabled: Boolean, ssid: String?, trusted: Set<String>, vpnActive: Boolean) =
        enabled && !vpnActive && (ssid == null || ssid !in trusted)

    fun quality(checked: Boolean, online: Boolean, healthy: Boolean, millis: Long) = when {
        !checked -> "unknown"
        !online -> "offline"
        !healthy -> "recovering"
        // Checks run in order, so 3000 ms while online but not healthy gives recovering, not slow.
        millis >= 2500 -> "slow"
        else -> "good"
    }

    /**
     * Returns the first key with a usable value, paired with its label, so last_seen beats
     * updated_at. The literal string null counts as absent.
     */
    fun deviceDate(device: JSONObject): Pair<String, String>? =
        listOf(
            "last_seen" to "Последняя активность",
            "lastSeen" to "Последняя активность",
            "updated_at" to "Обновлено",
            "created_at" to "Привязка / обновление",
        ).firstNotNullOfOrNull { (key, label) ->
            device.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { label to it }
        }
}
