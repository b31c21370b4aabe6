/*
 * Renders one bonus entry from a JSON row as stacked text lines inside a column. It shows a bold
 * label and a type caption, then optional expiry and reward-status lines, then the formatted
 * creation time, and finally a note when the credit is reserved.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import info.melromex.app.data.ExpiryFormat
import org.json.JSONObject

@Composable
fun ColumnScope.BonusRowContent(row: JSONObject) {
    Text(row.optString("label"), fontWeight = FontWeight.Bold)
    // Only the three listed type codes get their own caption. Any other value, a missing key
    // included, shows the last caption.
    val type = when (row.optString("type")) { "wheel" -> "Колесо подарков"; "friend" -> "Промокод друга"; "card" -> "Карточка дня"; else -> "За посещения" }
    Text(type, color = muted, fontSize = 12.sp)
    if (row.has("expires_at")) Text("Скидка до " + ExpiryFormat.format(row.optString("expires_at")), color = muted, fontSize = 12.sp)
    // The status line appears only when the key exists. Statuses other than claimed and expired
    // show the available text.
    if (row.has("reward_status")) Text(
        when (row.optString("reward_status")) { "claimed" -> "Активирована"; "expired" -> "Срок истёк"; else -> "Доступна" },
        color = neon, fontSize = 12.sp
    )
    Text(ExpiryFormat.format(row.optString("created_at")), color = muted, fontSize = 12.sp)
    if (row.optString("credit_status") == "reserved") Text("Дни сохранены", color = muted, fontSize = 12.sp)
}
