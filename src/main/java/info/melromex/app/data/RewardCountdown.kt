/*
 * Turns server and next-reward timestamps into remaining seconds and formats them as a clock.
 */
package info.melromex.app.data

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale

object RewardCountdown {
    private fun instant(value: String): Instant = OffsetDateTime.parse(value).toInstant()

    /**
     * Returns null if either string is not an offset date-time; a target already passed gives 0.
     */
    fun seconds(server: String, next: String): Long? =
        runCatching { Duration.between(instant(server), instant(next)).seconds.coerceAtLeast(0) }
            .getOrNull()

    fun format(seconds: Long): String {
        val value = seconds.coerceAtLeast(0)
        // Hours do not wrap at 24: 3725 gives 01:02:05, and 90000 gives 25:00:00.
        return String.format(
            Locale.ROOT,
            "%02d:%02d:%02d",
            value / 3_600,
            value % 3_600 / 60,
            value % 60,
        )
    }
}
