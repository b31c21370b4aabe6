package info.melromex.app.ui

import info.melromex.app.data.ExpiryFormat
import org.json.JSONObject
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale

private val ru = Locale.forLanguageTag("ru")

/**
 * Kopeks as roubles: whole sums without decimals ("1 500 ₽"), others with two ("12,34 ₽").
 */
fun money(kopeks: Long): String =
    if (kopeks % 100 == 0L) String.format(ru, "%,d ₽", kopeks / 100) else String.format(ru, "%,.2f ₽", kopeks / 100.0)

// optDouble gives NaN for a missing speed, which shows as a dash.
fun mbps(value: Double): String = if (value.isNaN()) "—" else String.format(ru, "%.1f Мбит/с", value)

// optString turns a JSON null into the text "null"; here it becomes an empty string.
fun JSONObject.jsonText(key: String): String = if (isNull(key)) "" else optString(key)

fun JSONObject.prettyTime(key: String): String = jsonText(key).ifEmpty { null }?.let(ExpiryFormat::format) ?: "—"

/**
 * Time from start_at to end_at as "1 ч 05 мин" ("4 мин 10 с" under an hour); "—" while either is
 * missing or unreadable.
 */
fun JSONObject.duration(): String = runCatching {
    val seconds = Duration.between(OffsetDateTime.parse(getString("start_at")), OffsetDateTime.parse(getString("end_at"))).seconds.coerceAtLeast(0)
    if (seconds >= 3600) String.format(ru, "%d ч %02d мин", seconds / 3600, seconds % 3600 / 60)
    else String.format(ru, "%d мин %02d с", seconds / 60, seconds % 60)
}.getOrDefault("—")

/**
 * Drops the leading flag emoji (a pair of regional-indicator symbols) that server names start with;
 * a name that is only a flag stays as it is.
 */
fun String.serverNameWithoutFlag(): String {
    var rest = trimStart()
    while (rest.isNotEmpty() && rest.codePointAt(0) in 0x1F1E6..0x1F1FF) rest = rest.substring(Character.charCount(rest.codePointAt(0)))
    return rest.trimStart().ifEmpty { this }
}
