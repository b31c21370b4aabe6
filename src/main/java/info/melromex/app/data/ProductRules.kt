/*
 * Parses money strings into kopeks, and derives subscription labels and top-up amounts from JSON
 * quotes.
 */
package info.melromex.app.data

import java.math.BigDecimal
import java.math.RoundingMode

import org.json.JSONObject

object ProductRules {
    fun parseMoney(value: String): Long? = try {
        // Accepts a comma or a dot, so "12,5" gives 1250. More than two decimals, negatives or
        // junk give null.
        BigDecimal(value.trim().replace(',', '.')).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2)
            .longValueExact().takeIf { it >= 0L }
    } catch (e: Exception) {
        null
    }

    fun isTrial(item: JSONObject): Boolean = item.optBoolean("is_trial") || item.optString("status") == "trial"

    fun subscriptionTitle(item: JSONObject): String = if (isTrial(item)) "Тестовый период" else "MELROMEX Plus"

    /**
     * Uses the first non-null missing field. Otherwise it takes the total (or price) minus a
     * non-negative balance, never below zero: total 500 and balance 200 give 300.
     */
    fun missing(quote: JSONObject, balance: Long?): Long =
        listOf("missing_kopeks", "missing_amount", "missing_amount_kopeks")
            .firstNotNullOfOrNull { key -> quote.takeIf { it.has(key) && !it.isNull(key) }?.getLong(key) }
            ?.coerceAtLeast(0L)
            ?: (quote.optLong("total_kopeks", quote.optLong("price_kopeks")) - (balance ?: 0L).coerceAtLeast(0L))
                .coerceAtLeast(0L)

    /**
     * Null when nothing is missing, or when max is below min or below missing. Otherwise at least
     * min: missing 50, min 100 and max 1000 give 100.
     */
    fun topupAmount(missing: Long, min: Long, max: Long): Long? =
        if (missing > 0L && max >= min && max >= missing) maxOf(missing, min) else null
}
