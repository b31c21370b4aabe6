/*
 * Reads a positive expire=digits value from a semicolon-separated header, else null.
 */
package info.melromex.app.data

internal object SubscriptionMetadata {
  fun expiry(header: String): Long? =
    Regex("""(?:^|;)\s*expire=(\d+)""").find(header)?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it > 0 }
}
