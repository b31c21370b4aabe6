/*
 * Formats an expiry as Russian text in the given zone. A timestamp with an offset gives the day,
 * month name, year and time; a bare date gives only the date; any other input is cut to 32
 * characters.
 */
package info.melromex.app.data

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ExpiryFormat {
    fun format(value: String, zone: ZoneId = ZoneId.systemDefault()): String =
        try {
            OffsetDateTime.parse(value).atZoneSameInstant(zone)
                .format(DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale("ru")))
        } catch (e: Exception) {
            runCatching {
                LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))
            }.getOrElse { value.take(32) }
        }
}
