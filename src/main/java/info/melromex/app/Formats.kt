package info.melromex.app

import info.melromex.app.data.ExpiryFormat
import java.util.Locale

/**
 * Byte counts in binary steps with one decimal from KB up, in Russian units: 1536 gives "1,5 КБ".
 * A negative count shows as zero.
 */
fun bytes(value: Long): String {
    var size = value.coerceAtLeast(0).toDouble()
    var unit = 0
    while (size >= 1024 && unit < BYTE_UNITS.lastIndex) { size /= 1024; unit++ }
    return if (unit == 0) "${size.toLong()} Б" else String.format(Locale.forLanguageTag("ru"), "%.1f %s", size, BYTE_UNITS[unit])
}

private val BYTE_UNITS = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")

// Cabinet timestamps are shown the way subscription dates are.
fun jsonDate(value: String): String = ExpiryFormat.format(value)
