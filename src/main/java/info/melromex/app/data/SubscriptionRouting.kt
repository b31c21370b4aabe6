/*
 * Parses a comma-separated domain list header into lowercase, trimmed, de-duplicated domains.
 */
package info.melromex.app.data

internal object SubscriptionRouting {
  const val header = "x-melromex-proxy-domains"
  private val domain = Regex("")

  fun domains(value: String?): List<String> {
    if (value.isNullOrBlank() || value.length > 4096) return emptyList()
    val parsed = value.lowercase().split(',').map(String::trim)
    // All-or-nothing: one bad entry empties the whole result, and distinct keeps first-seen order.
    return if (parsed.all { it.length <= 253 && domain.matches(it) && it.substringAfterLast('.').first().isLetter() }) {
      parsed.distinct()
    } else {
      emptyList()
    }
  }
}
