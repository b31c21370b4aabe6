/*
 * Normalizes app preferences into a versioned settings JSON for export and validates imports the
 * same way. Unknown option values fall back to defaults, services are limited to known routing
 * services, and preset or package entries failing their checks throw IllegalArgumentException from
 * require. parseSettings only checks size, format and version before delegating to settings, so
 * imported text always comes back in the exported shape.
 */
package info.melromex.app.data

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

internal object SuiteRules {
  val homeCards = listOf("map", "quality", "recent", "traffic", "subscription")

  /**
   * Keeps known card names once each, in the given order; an absent array yields all cards, an
   * empty array yields none.
   */
  fun cards(preferences: JSONObject): List<String> =
    preferences.optJSONArray("home_cards")?.let { (0 until it.length()).map(it::optString).filter(homeCards::contains).distinct() }
      ?: homeCards

  fun deviceLimit(status: Int, body: String): Boolean {
    // Only the first 8,192 characters are lowercased and scanned, and a marker counts only
    // alongside one of the listed statuses.
    val text = body.take(8_192).lowercase()
    return status in setOf(200, 403, 409, 429) && listOf(
      "hwid_device_limit_reached",
      "device_limit_reached",
      "device limit exceeded",
      "hwid limit exceeded",
      "лимит устройств",
    ).any(text::contains)
  }

  fun settings(preferences: JSONObject): JSONObject = JSONObject()
    .put("format", "melromex-settings")
    .put("version", 1)
    .put("theme", preferences.optString("theme", "dark").takeIf { it in setOf("dark", "light", "auto") } ?: "dark")
    .put("animations", preferences.optString("animations", "full").takeIf { it in setOf("full", "reduced", "off") } ?: "full")
    .put("accent", preferences.optString("accent", "ocean").takeIf { it in setOf("ocean", "arctic", "aurora") } ?: "ocean")
    .put("home_compact", preferences.optBoolean("home_compact"))
    .put("home_cards", JSONArray(cards(preferences)))
    .put("mode", preferences.optString("mode", "SMART").takeIf { it in RoutingMode.entries.map(RoutingMode::name) } ?: "SMART")
    .put("services", JSONArray(Personalization.strings(preferences, "services").intersect(RoutingConfig.services.keys).toList()))
    .put("split", Personalization.split(preferences))
    .put("packages", JSONArray(packages(preferences).toList()))
    .put("presets", JSONArray(Personalization.presets(preferences).map {
      require(it.title.length in 1..40 && Regex("").matches(it.id))
      require(it.server == null || Regex("").matches(it.server))
      require(it.packages.size <= 1_000 && it.packages.all { name -> name.length <= 255 && Regex("").matches(name) })
      // Preset services are intersected with the known keys, like the top-level services list,
      // before serialisation.
      it.copy(services = it.services.intersect(RoutingConfig.services.keys)).json()
    }))

  private fun packages(preferences: JSONObject) =
    Personalization.strings(preferences, "packages").also {
      require(it.size <= 1_000 && it.all { name -> name.length <= 255 && Regex("").matches(name) })
    }

  fun parseSettings(text: String): JSONObject {
    // The limit counts UTF-8 bytes, 262,144 at most, not characters.
    require(text.toByteArray().size <= 256 * 1024)
    val value = JSONObject(text)
    require(value.optString("format") == "melromex-settings" && value.optInt("version") == 1)
    return settings(value)
  }

  // Share of the period between start_date and end_date that is still left.
  fun progress(item: JSONObject, now: Long): Float? = runCatching {
    val start = OffsetDateTime.parse(item.getString("start_date")).toInstant().toEpochMilli()
    val end = OffsetDateTime.parse(item.getString("end_date")).toInstant().toEpochMilli()
    // Example: start 0, end 100 and now 25 give 0.75; a time before start clamps to 1 and one
    // after end clamps to 0; bad dates or end not after start give null.
    require(end > start)
    ((end - now).toDouble() / (end - start)).coerceIn(0.0, 1.0).toFloat()
  }.getOrNull()
}
