/*
 * Converts a subscription end into whole days left and a label for that day count.
 */
package info.melromex.app.data

import java.time.OffsetDateTime

internal object SubscriptionDays {
  // Whole days left, a started day counts as a full one.
  fun remaining(end: String?, epochSeconds: Long?, now: Long = System.currentTimeMillis()): Long? {
    val endMs = end?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
    // Parsed text wins over epoch seconds; seconds are range-checked so that multiplying by 1000
    // cannot overflow; with neither, the result is null.
    val millis = endMs ?: epochSeconds?.takeIf { it in 1..(Long.MAX_VALUE / 1_000 - 1) }?.times(1_000) ?: return null
    val left = (millis - now).coerceAtLeast(0)
    val day = 86_400_000L
    // A past end gives 0, while 90,000,000 ms left is one full day plus a remainder, so 2.
    return left / day + if (left % day > 0) 1 else 0
  }

  fun label(days: Long): String {
    val mod100 = days % 100
    val form = when {
      mod100 in 11..14 -> ""
      days % 10 == 1L -> ""
      days % 10 in 2..4 -> ""
      else -> ""
    }
    return "$days $form"
  }
}
